/*
 * Builds a two-entry fax menu as a list or a grid, as chosen by the arguments from newInstance.
 * Taps go to the hosting activity only when it implements the print menu's listener. The fragment
 * must be made through newInstance, since onCreateView reads its arguments with requireArguments
 * and fails without them.
 */
package com.galmerio.kyoprint.fax;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.adapters.PrintMainRecyclerViewAdapter;
import com.galmerio.kyoprint.items.MenuItem;
import com.galmerio.kyoprint.print.PrintMenuFragment.OnListFragmentInteractionListener;

import java.util.Arrays;
import java.util.List;

/**
 * The fax menu: scan to fax and fax notifications. A tap goes to the host, which opens the
 * entry's screen by its icon.
 */
public class FaxMenuFragment extends MenuBaseFragment {

    public static final String TAG = "FaxMenuFragment";

    /**
     * The layout choices go into the arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static FaxMenuFragment newInstance(int columnCount, boolean listView) {
        FaxMenuFragment fragment = new FaxMenuFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putBoolean("list-view", listView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.print_main, container, false);
        RecyclerView list = view.findViewById(R.id.print_main_list);
        Context context = view.getContext();
        boolean listView = requireArguments().getBoolean("list-view");
        // In grid mode the column count comes from the gridCount integer resource, so it can
        // differ per screen configuration.
        list.setLayoutManager(listView ? new LinearLayoutManager(context)
                : new GridLayoutManager(context, getResources().getInteger(R.integer.gridCount)));
        // The entries appear on screen in the order of this list.
        List<MenuItem> items = Arrays.asList(
                new MenuItem(getString(R.string.scan_to_fax), R.drawable.ico_top_fax_01, getString(R.string.desc_scan_to_fax)),
                new MenuItem(getString(R.string.fax_notifications), R.drawable.ico_top_fax_notif_00, getString(R.string.desc_fax_notifications)));
        // When the host doesn't implement the listener, the adapter gets null.
        OnListFragmentInteractionListener listener = context instanceof OnListFragmentInteractionListener
                ? (OnListFragmentInteractionListener) context : null;
        list.setAdapter(new PrintMainRecyclerViewAdapter(items, listener, listView, false, true));
        return view;
    }
}
