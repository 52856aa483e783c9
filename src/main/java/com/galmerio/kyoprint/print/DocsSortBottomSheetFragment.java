package com.galmerio.kyoprint.print;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The sort orders of the Documents list (index as in the "docsSortIndex" preference: 0 date new
 * to old, 1 date old to new, 2 name A to Z, 3 name Z to A). The current one is marked; a choice
 * re-sorts the list of the Documents screen under it.
 */
public class DocsSortBottomSheetFragment extends BottomSheetDialogFragment {

    private static final int[] ORDERS = {R.id.sortDateNewest, R.id.sortDateOldest, R.id.sortNameAZ, R.id.sortNameZA};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.docs_sort, container, false);
        Fragment screen = requireActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        for (int i = 0; i < ORDERS.length; i++) {
            final int index = i;
            TextView order = view.findViewById(ORDERS[i]);
            if (screen instanceof DocumentsFragment && ((DocumentsFragment) screen).m_docsSortIndex == i) {
                order.setTextColor(getResources().getColor(R.color.colorIrisBlue));
            }
            order.setOnClickListener(v -> {
                if (screen instanceof DocumentsFragment) {
                    ((DocumentsFragment) screen).updateAdapter(index);
                }
                dismiss();
            });
        }
        return view;
    }
}
