/*
 * Offers the places where scan results can be saved and, on a tap, makes that place the current
 * printer's single scan destination. The rows are built in code from CHOICES. choose builds a
 * Destination, replaces the printer's destination list with it, and tells the preview, if it is
 * open, to show the choice in its footer.
 */
package com.galmerio.kyoprint.scan;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.PreviewFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.Destination;

import java.io.File;
import java.util.ArrayList;

/**
 * Where scan results are saved: Documents (the "fileLocation" folder) or a cloud storage service.
 * The choice becomes the current printer's only scan destination and shows in the preview's
 * footer.
 */
public class ScanBottomSheetFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    // Destination types with their names.
    private static final int[][] CHOICES = {{11, R.string.documents}, {6, R.string.dropbox},
            {12, R.string.drive}, {5, R.string.evernote}, {10, R.string.onedrive}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // 48 density-independent pixels in pixels: at density 2.0 each row is 96 px high, and the
        // side padding, a third of that, is 32 px.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        for (int[] choice : CHOICES) {
            TextView item = new TextView(getContext());
            item.setText(choice[1]);
            item.setPadding(height / 3, 0, height / 3, 0);
            item.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // The first number of the pair becomes the destination type; the resolved string
            // becomes the name used for cloud services.
            item.setOnClickListener(v -> choose(choice[0], getString(choice[1])));
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        return list;
    }

    private void choose(int type, String name) {
        Destination destination = new Destination();
        destination.setType(type);
        // Type 11 (Documents) is named by the absolute path of the "fileLocation" folder, or of
        // Defines.DEFAULT_FILE_LOCATION when that preference is unset; any other type keeps the
        // service's display name.
        destination.setName(type == 11 ? new File(PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("fileLocation", Defines.DEFAULT_FILE_LOCATION)).getAbsolutePath() : name);
        ArrayList<Destination> destinations = Globals.getCurrentPrinter().getScanSettings().getDestinationNameList();
        // Clearing before the add leaves exactly one destination in the list, so an earlier choice
        // is dropped.
        destinations.clear();
        destinations.add(destination);
        Fragment preview = requireActivity().getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        // With no fragment under the preview's tag, the destination is only stored.
        if (preview instanceof PreviewFragment) {
            ((PreviewFragment) preview).updateDestinationToolbar(destination);
        }
        dismiss();
    }
}
