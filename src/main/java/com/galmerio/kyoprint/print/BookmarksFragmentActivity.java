/*
 * Lists the kept bookmarks, lets the user add the page the web screen passed in, and returns the
 * position of the tapped bookmark. The list and the add button are built in code and stacked
 * vertically, with the button on top. The add button appends to the list from
 * Globals.getBookmarks(), saves it and refreshes the adapter.
 */
package com.galmerio.kyoprint.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;

/**
 * The web screen's bookmarks (request 7): lists Globals.getBookmarks(), adds the page given in
 * the extras "webTitle" and "webUrl" (once "webLoading" is false), and returns the chosen
 * bookmark's position as the int extra "bookmarkIndex".
 */
public class BookmarksFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bookmarks);
        final String title = getIntent().getStringExtra("webTitle");
        final String url = getIntent().getStringExtra("webUrl");

        final ArrayAdapter<Bookmark> adapter = new ArrayAdapter<Bookmark>(this,
                android.R.layout.simple_list_item_1, Globals.getBookmarks());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list as the adapter shows it, so the caller looks the
                // bookmark up by index; no title or URL is returned.
                setResult(RESULT_OK, new Intent().putExtra("bookmarkIndex", position));
                finish();
            }
        });

        Button add = new Button(this);
        add.setText(R.string.add_bookmark);
        // A page still loading has no title yet.
        add.setEnabled(url != null && !url.isEmpty() && !getIntent().getBooleanExtra("webLoading", false));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title may be null; Bookmark.toString then shows the URL in the list instead.
                Globals.getBookmarks().add(new Bookmark(title, url));
                Globals.saveBookmarks();
                adapter.notifyDataSetChanged();
                // Disabling the button stops a second tap from adding the same page twice;
                // onCreate works out the enabled state again on the next visit.
                v.setEnabled(false);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The button goes in before the list, so it sits above it.
        layout.addView(add);
        layout.addView(list);
        setContentView(layout);
    }
}
