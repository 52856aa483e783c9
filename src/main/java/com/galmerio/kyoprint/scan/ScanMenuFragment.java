package com.galmerio.kyoprint.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;

/**
 * The scan card, or the copy card when built with the copy flag.
 */
public class ScanMenuFragment extends MenuBaseFragment {

    public static final String TAG = "ScanMenuFragment";

    public static ScanMenuFragment newInstance(boolean copy) {
        ScanMenuFragment fragment = new ScanMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("copy", copy);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isCopy() {
        return requireArguments().getBoolean("copy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_menu, container, false);
        ((TextView) view.findViewById(R.id.scanTitle)).setText(isCopy() ? R.string.home_copy : R.string.home_scan);
        return view;
    }
}
