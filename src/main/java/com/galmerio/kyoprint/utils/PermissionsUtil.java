package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galmerio.kyoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a function once the app holds the permissions it needs. Permissions it holds already let
 * the function run at once; otherwise they are requested (after a word of explanation when the
 * user refused them before) and the function waits under its request code until the host
 * activity passes the result to onRequestPermissionsResult.
 */
public class PermissionsUtil {

    public interface PermissionFunction {
        void allowedFunction();
    }

    private static final SparseArray<PermissionFunction> sWaiting = new SparseArray<>();

    public static void requestPermission(Activity activity, String[] permissions, int requestCode, PermissionFunction function) {
        List<String> missing = new ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            function.allowedFunction();
            return;
        }
        sWaiting.put(requestCode, function);
        PermissionRequestOnClickListener request = new PermissionRequestOnClickListener(activity, missing, requestCode);
        if (explain) {
            new AlertDialog.Builder(activity).setMessage(R.string.permission_rationale)
                    .setPositiveButton(R.string.ok, request).show();
        } else {
            request.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Runs the function waiting under requestCode when every permission was granted. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionFunction function = sWaiting.get(requestCode);
        sWaiting.remove(requestCode);
        if (function == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        function.allowedFunction();
    }
}
