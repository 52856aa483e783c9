/*
 * Dialog click listener that asks the system for the listed permissions, with accessType as the
 * request code, whichever dialog button was pressed.
 */
package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import java.util.List;

class PermissionRequestOnClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final List permissionList;
    final int accessType;

    PermissionRequestOnClickListener(Activity act, List permList, int type) {
        activity = act;
        permissionList = permList;
        accessType = type;
    }

    /**
     * The raw list must hold only Strings; any other element makes the array copy throw
     * ArrayStoreException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request the listed permissions when the dialog button is clicked
        ActivityCompat.requestPermissions(activity, (String[]) permissionList.toArray(new String[permissionList.size()]), accessType);
    }
}
