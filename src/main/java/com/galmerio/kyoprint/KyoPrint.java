/*
 * Builds the home screen with one card per MENU_MAP entry. Each card's title comes from
 * CARD_TITLES by its place in the map's key order, and its icon comes from the entry. Clicking a
 * card replaces the detail container's fragment with a MenuItemDetailFragment for that key. The
 * print card is shown on first creation only, and a list item picked in the print menu makes the
 * host switch menus by the item's icon.
 */
package com.galmerio.kyoprint;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.kyoprint.items.MenuItem;
import com.galmerio.kyoprint.print.PrintMenuFragment;

/**
 * The home screen: the print, scan, copy and fax cards, and the chosen card's menu below them.
 * It opens on the print card.
 */
public class KyoPrint extends MenuBaseActivity implements PrintMenuFragment.OnListFragmentInteractionListener {

    /**
     * Read by position in MENU_MAP's key order, so both must list the cards in the same order.
     */
    private static final int[] CARD_TITLES = {R.string.home_print, R.string.home_scan, R.string.home_copy, R.string.home_fax};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar(findViewById(R.id.toolbar_home));

        LinearLayout cards = findViewById(R.id.homeCards);
        int i = 0;
        for (final String id : MenuItem.MENU_MAP.keySet()) {
            TextView card = new TextView(this);
            card.setText(CARD_TITLES[i++]);
            card.setGravity(Gravity.CENTER);
            card.setCompoundDrawablesWithIntrinsicBounds(0, MenuItem.MENU_MAP.get(id).getIcon(), 0, 0);
            // id is the card's MENU_MAP key, captured per card by the lambda.
            card.setOnClickListener(v -> showCard(id));
            cards.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        // Only on a fresh start; after recreation the fragment manager restores the shown card's
        // fragment, and replacing it would discard its state.
        if (savedInstanceState == null) {
            showCard("print");
        }
    }

    /**
     * Shows the card's menu through MenuItemDetailFragment.
     */
    public void showCard(String id) {
        Bundle args = new Bundle();
        // "itemIDs" carries the card's MENU_MAP key to the fragment.
        args.putString("itemIDs", id);
        MenuItemDetailFragment fragment = new MenuItemDetailFragment();
        fragment.setArguments(args);
        // replace keeps a single card menu in the container; the transaction is not added to the
        // back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, fragment, MenuItemDetailFragment.TAG)
                .commit();
    }

    @Override
    public void onListFragmentInteraction(MenuItem item) {
        // The chosen item is passed on to the host by its icon resource id.
        switchToMenu(item.getIcon());
    }
}
