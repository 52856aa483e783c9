/*
 * Runs a Bluetooth LE badge screen that is gated behind runtime permissions, GPS and the Bluetooth
 * adapter state, then builds a BleController that starts a GATT server, scans, and reports
 * connection status and RSSI back to the view. The lifecycle sets the order: onAttach stores the
 * host activity, onCreate registers an adapter-state receiver, and onResume checks permissions by
 * API level and launches requests, then checks GPS and Bluetooth before calling startOperation.
 * The receiver restarts everything when the adapter turns on and stops the scan when it turns off;
 * onStop stops the server and scan, and onDetach unregisters the receiver. The controller field
 * and the isSuccess flag are shared between the status callbacks and displayMessage, which picks
 * the result dialog shown after a disconnect.
 */
package com.galmerio.kyoprint.ble;

import analytics.FirebaseGoogleAnalytics;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.utils.Common;

public class BleFragment extends MenuBaseFragment {
    public static final String TAG = "BleFragment";

    /**
     * Set in onAttach and used by every other method, including registerReceiver in onCreate; this
     * works because the fragment lifecycle runs onAttach before onCreate.
     */
    private AppCompatActivity mActivity;
    /**
     * Holds the GPS-disabled dialog built by showLocPermissionDialog; onResume and onPause dismiss
     * it when it is showing.
     */
    private AlertDialog mDialog;

    private TextView mConnectionStatus;
    private TextView mCurrentRssi;
    /**
     * Holds the Bluetooth-enable prompt from showBTPermissionDialog; onActivityResult dismisses it
     * when request code 31 returns RESULT_OK.
     */
    private AlertDialog mBTDialog;

    /**
     * Stays null until startOperation passes its checks, and each later successful call replaces
     * it, so every lifecycle method null-checks it before use.
     */
    private BleController bleController;
    /**
     * The SweetAlertDialog currently shown by displayMessage; each new call dismisses the previous
     * one before replacing it.
     */
    protected SweetAlertDialog alertDialog;
    private ImageView mImageView;

    /**
     * Set by the AuthenticationSucceeded status, then read and reset by the next disconnect
     * message to choose between the info dialog and the error dialog.
     */
    private boolean isSuccess = false;

    /**
     * Single-permission launcher, used only from the coarse-only branch below to ask for fine
     * location; a denial finishes the host activity.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    Toast.makeText(mActivity, "Please enable Location Permissions to use this feature.", Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }
            });

    /**
     * The callback reads each permission's result from the map, then re-checks the actual grant
     * state with checkSelfPermission, and only then picks one of four branches.
     */
    private final ActivityResultLauncher<String[]> blePermissionsRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                // Each value stays null when its API-level guard skips the read, and the branches
                // below treat null the same as not granted.
                Boolean fineLocationGranted = null;
                Boolean coarseLocationGranted = null;
                Boolean nearbyDevicesGranted = null;
                Boolean bluetoothConnectGranted = null;
                Boolean bluetoothGranted = null;

                // Map.getOrDefault is only available from API 24, hence the guard; a permission
                // missing from the results map reads as false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fineLocationGranted = results.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    coarseLocationGranted = results.getOrDefault(
                            Manifest.permission.ACCESS_COARSE_LOCATION, false);
                }

                // BLUETOOTH_SCAN is only read from the results on API 33+, so on 31/32
                // nearbyDevicesGranted is filled from the connect result further down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    nearbyDevicesGranted = results.getOrDefault(
                            Manifest.permission.BLUETOOTH_SCAN, false);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bluetoothConnectGranted = results.getOrDefault(
                            Manifest.permission.BLUETOOTH_CONNECT, false);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // This read only happens on API 31+, so below 31 bluetoothGranted is still
                    // null when it is copied into nearbyDevicesGranted.
                    bluetoothGranted = results.getOrDefault(
                            Manifest.permission.BLUETOOTH, false);
                }

                // Holds whether every permission this API level needs is granted right now, as
                // reported by checkSelfPermission and not by the dialog results; any missing one
                // gives false.
                final boolean[] isPermissionGranted = {false};

                // On 33+ the check needs SCAN, CONNECT and FINE_LOCATION; the ternary turns "any
                // one missing" into false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // For API Level 33 and above
                    isPermissionGranted[0] = ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? false : true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // For API Level 31/32
                    isPermissionGranted[0] = ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? false : true;
                    // On API 31/32 the device-permission slot is filled with the BLUETOOTH_CONNECT
                    // result, so the first branch below tests that instead of BLUETOOTH_SCAN.
                    nearbyDevicesGranted = bluetoothConnectGranted;
                } else {
                    // For API Levels less than 31
                    isPermissionGranted[0] = ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? false : true;
                    // Below 31 bluetoothGranted is null here, so the device branch below is
                    // skipped and the decision falls to the location results.
                    nearbyDevicesGranted = bluetoothGranted;
                }

                // nearbyDevicesGranted holds the result of the API-level specific device permission
                if ((nearbyDevicesGranted != null && nearbyDevicesGranted)) {
                    // The device permission was granted but something else the check above needs
                    // is missing, for example fine location, so the location message is shown and
                    // the host activity is closed.
                    if (!isPermissionGranted[0]) {
                        Toast.makeText(mActivity, "Please enable Location Permissions to use this feature.", Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }
                } else if ((fineLocationGranted != null && fineLocationGranted)) {
                    // Fine location was granted but the device check failed; on 31+ the screen
                    // closes with the nearby-devices message, while below 31 this branch does
                    // nothing.
                    if (!isPermissionGranted[0] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Toast.makeText(mActivity, "Please enable Nearby Devices Permissions to use this feature.",
                                Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }
                } else if ((coarseLocationGranted != null && coarseLocationGranted)) {
                    // Only coarse location was granted; if fine location is still missing, it
                    // alone is requested through requestPermissionLauncher, whose denial finishes
                    // the activity.
                    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionLauncher.launch(
                                Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    // Medium location access granted.
                } else {
                    // Nothing usable was granted, so the activity is finished; the message
                    // mentions nearby devices only on API levels that have that permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // If all permissions are denied
                        mActivity.finish();
                        Toast.makeText(mActivity, "Please enable Location and Nearby Devices Permissions to use this feature.",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mActivity.finish();
                        Toast.makeText(mActivity, "Please enable Location Permission to use this feature.",
                                Toast.LENGTH_SHORT).show();
                    }
                    // No location access granted.
                }
            });

    /**
     * Factory that attaches an empty argument bundle; no code here reads any arguments.
     */
    public static BleFragment newInstance() {
        BleFragment fragment = new BleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reacts to adapter state broadcasts for as long as it is registered, from onCreate until
     * onDetach.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the adapter reports disabled, every broadcast only hides the status and shows
            // the inactive icon, and the state switch is skipped.
            if (BleController.isBluetoothEnabled()) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the fallback when the extra is absent; it matches no case, so
                    // nothing happens.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            break;
                        // On STATE_ON the UI is marked active and startOperation builds a fresh
                        // controller, which starts the GATT server and the scan.
                        case BluetoothAdapter.STATE_ON:
                            mConnectionStatus.setVisibility(View.VISIBLE);
                            mImageView.setImageResource(R.drawable.ico_ble_badge_active);
                            startOperation();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        // Only the scan is stopped here; the GATT server keeps running until
                        // onStop or the next startOperation stops it.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            mConnectionStatus.setVisibility(View.INVISIBLE);
                            mImageView.setImageResource(R.drawable.ico_ble_badge_inactive);
                            bleController.stopScan();
                            break;
                    }
                }
            } else {
                mConnectionStatus.setVisibility(View.INVISIBLE);
                mImageView.setImageResource(R.drawable.ico_ble_badge_inactive);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity rather than on the view, so broadcasts keep arriving while
        // the view is gone, until onDetach unregisters the receiver.
        mActivity.registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mConnectionStatus = view.findViewById(R.id.connectionStatus);
        mCurrentRssi = view.findViewById(R.id.currentRSSI);
        mImageView = view.findViewById(R.id.ble_icon);
        setPreferenceListener(0);
        initToolbar(getString(R.string.ble_badge), 14);
        // When the view is recreated, this stops the scan left by the previous controller;
        // onResume later starts a fresh one through startOperation.
        if (bleController != null) {
            bleController.stopScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The GATT server is always stopped here, but the scan is stopped only while the adapter
        // is still reported enabled.
        if (bleController != null) {
            bleController.stopBleGattServer();
            if (BleController.isBluetoothEnabled()) {
                bleController.stopScan();
            }
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (AppCompatActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        Log.d(TAG, "onResume: [DEBUG] calls onResume");

        // The API 33 and API 31 arrays request the same four permissions; below 31 the legacy
        // BLUETOOTH permission takes the place of CONNECT and SCAN.
        String[] bleLocationPermissionsApi33 =
                {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                };
        String[] bleLocationPermissionsApi31 =
                {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                };
        String[] bleLocationPermissionsLessThanApi31 =
                {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH
                };

        // On 31+ the already-granted path only dismisses the location dialog; scanning is started
        // by the Bluetooth check further down. Below 31 the granted path calls startOperation
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission_group.NEARBY_DEVICES)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onResume: [DEBUG] Already allowed and should be running");
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } else {
                // The launcher result lands in the blePermissionsRequestLauncher callback, which
                // may finish the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    blePermissionsRequestLauncher.launch(bleLocationPermissionsApi33);
                } else {
                    blePermissionsRequestLauncher.launch(bleLocationPermissionsApi31);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onResume: [DEBUG] Already allowed and should be running");
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                startOperation();
            } else {
                blePermissionsRequestLauncher.launch(bleLocationPermissionsLessThanApi31);
            }
        }

        // GPS is checked whatever the permission outcome, so the settings dialog can appear on top
        // of a permission request.
        if (!checkLocationEnabled()) {
            showLocPermissionDialog();
        }

        // check if bluetooth is enabled on device
        if (!BleController.isBluetoothEnabled()) {
            // On 33+ with CONNECT granted the in-app enable prompt is shown; without it CONNECT is
            // requested with code 2, and onRequestPermissionsResult acts only on code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED) {
                        showBTPermissionDialog();
                        // Pauses the current thread for 500 ms after showing the prompt; an
                        // interruption finishes the host activity.
                        Thread.sleep(500);
                    } else {
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    }
                } catch (InterruptedException e) {
                    mActivity.finish();
                    e.printStackTrace();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    BleController.enableBluetoothIfDisabled(mActivity);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    mActivity.finish();
                    e.printStackTrace();
                }
            }
        } else {
            // The adapter is on, so startOperation runs; on older APIs this can follow the earlier
            // call, and startOperation stops the previous controller first.
            startOperation();
        }
    }

    /**
     * Rechecks GPS itself: when GPS is off it shows the settings dialog, and when GPS is on at
     * call time it shows the allow-location toast and finishes the activity.
     */
    public void showLocPermissionDialog() {
        if (!checkLocationEnabled()) {
            // The dialog cannot be cancelled, so the user must press a button: Yes opens the
            // system location settings and No only shows a snackbar.
            mDialog = new AlertDialog.Builder(mActivity)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setMessage(getResources().getString(R.string.location_not_enabled))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.no),
                            (dialog, which) -> Common.showSnackBar(R.string.allow_location, getView()))
                    .show();
        } else {
            Toast.makeText(mActivity, getString(R.string.allow_location),
                    Toast.LENGTH_LONG).show();
            mActivity.finish();
        }
    }

    public void showBTPermissionDialog() {
        // Does nothing below API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!BleController.isBluetoothEnabled()) {
                mBTDialog = new AlertDialog.Builder(mActivity)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                (dialog, which) -> {
                                    // The enable request is launched only when BLUETOOTH_CONNECT
                                    // is granted; otherwise pressing Yes just closes the dialog.
                                    if (ContextCompat.checkSelfPermission(requireActivity(),
                                            Manifest.permission.BLUETOOTH_CONNECT)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                                    }

                                })
                        .setMessage("To use this feature please allow Bluetooth permission in Settings.")
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.no),
                                (dialog, which) -> {
                                    mActivity.finish();
                                    Toast.makeText(mActivity, "To use this feature, please allow Bluetooth permission in Settings.",
                                            Toast.LENGTH_SHORT).show();

                                })
                        .show();
            } else {
                // The adapter is already on, so the user is told to check the permission in
                // Settings and the activity closes.
                Toast.makeText(mActivity, "To use this feature, please allow Bluetooth permission in Settings.",
                        Toast.LENGTH_LONG).show();
                mActivity.finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from leaking; onResume builds a new one if GPS is still
        // off.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is acted on, and only its first grant result is read; other codes
        // pass through with no effect.
        switch (requestCode) {
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.d("onCreate", "permission.ACCESS_COARSE_LOCATION denied");
                    // stop the process and tell the user they must go to Settings and manually enable the permission for this position to work
                    mActivity.finish();
                    Toast.makeText(mActivity,
                            getString(R.string.allow_location),
                            Toast.LENGTH_LONG).show();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("onCreate", "permission.ACCESS_COARSE_LOCATION granted");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For code 31, a cancel finishes the activity, while OK closes the Bluetooth prompt and
        // confirms with a toast.
        if (requestCode == 31 && resultCode == Activity.RESULT_CANCELED) {
            mActivity.finish();
            Toast.makeText(mActivity, "To use this feature, please allow Bluetooth permission in Settings.", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            if (mBTDialog.isShowing()) {
                mBTDialog.dismiss();
            }
            Toast.makeText(mActivity, "Connected!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the GPS provider counts, and a missing LocationManager is treated as location disabled.
     */
    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        return (lm != null ? lm.isProviderEnabled(LocationManager.GPS_PROVIDER) : false);
    }

    private void startOperation() {
        // Stops any scan and GATT server from a previous controller before a new one is created,
        // since onResume can call this more than once.
        if (bleController != null) {
            bleController.stopScan();
            bleController.stopBleGattServer();
        }

        LocationManager mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // On API 31 and below, asks the controller to enable the adapter and waits 500 ms before
        // the compatibility check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            try {
                BleController.enableBluetoothIfDisabled(mActivity);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                mActivity.finish();
                e.printStackTrace();
            }
        }

        // On API 31+ the coarse location permission (when a context exists) and GPS are required
        final boolean compatibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (getContext() == null
                || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Below 31 the controller is always built; on 31+ it is built only when the compatibility
        // flag holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || compatibility) {
            // A new controller replaces any earlier one; the earlier scan and GATT server were
            // already stopped at the top of this method.
            bleController = new BleController(mActivity);

            // Passes -43 to the controller's threshold setter before any listener is attached or
            // the scan starts.
            bleController.setDeviceThresholdRSSIAt15cm(-43);
            // Each status is handled inside runOnUiThread because it changes views and opens
            // dialogs.
            bleController.setConnectionStatusListener(connectionStatus -> mActivity.runOnUiThread(() -> {
                Log.d(TAG, "startOperation: [DEBUG] " + connectionStatus.name());
                // Switches on the enum constant's name; statuses not listed fall to default and
                // are ignored.
                switch (connectionStatus.name()) {
                    case "ScanStarted":
                        mConnectionStatus.setVisibility(View.VISIBLE);
                        mImageView.setImageResource(R.drawable.ico_ble_badge_active);
                        break;
                    case "BleConnectionRequested":
                        displayMessage(true);
                        break;
                    case "AuthenticationSucceeded":
                        // Records success so that the next BleDisconnected shows the info dialog
                        // instead of the error dialog.
                        isSuccess = true;
                        FirebaseGoogleAnalytics.sendBLEBadgeAuthenticationEvent(mActivity);
                        break;
                    case "BleDisconnected":
                        displayMessage(false);
                        break;
                    default:
                        break;
                }
            }));
            bleController.setCurrentRSSIListener(currentRSSI -> {
                // Formats the reading for display, for example -50 becomes "-50dBm", then sets the
                // text on the UI thread.
                String rssi = currentRSSI + "dBm";
                mActivity.runOnUiThread(() -> mCurrentRssi.setText(rssi));
            });

            // Scan only once the Bluetooth GATT server has started.
            if (bleController.startBleGattServer()) {
                // The scan starts only when startBleGattServer returns true; otherwise the
                // controller exists but does not scan.
                bleController.startScan();
            }
        } else {
            Log.d(TAG, "startOperation: [DEBUG] returned before start Operation!");
        }
    }

    /**
     * With true it shows a progress dialog that cannot be cancelled; with false it shows a result
     * dialog that dismisses itself after 2 s.
     */
    private void displayMessage(boolean isConnect) {
        // No context means the fragment is detached, so no dialog can be built and the call
        // returns.
        if (getContext() == null) {
            return;
        }

        // Keeps at most one dialog on screen: the progress dialog stays up until the next call
        // replaces it.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }

        // DARK_STYLE is a static field, so this setting applies to every SweetAlertDialog created
        // after this point.
        SweetAlertDialog.DARK_STYLE = Common.isDarkModeEnabled(getContext());

        if (isConnect) {
            this.alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
            this.alertDialog.setContentText(getString(R.string.authenticating));
            this.alertDialog.setCancelable(false);
            this.alertDialog.show();
        } else {
            SweetAlertDialog alertDialog = null;
            // Clearing the flag means a later disconnect without a fresh authentication shows the
            // error dialog.
            if (isSuccess) {
                alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE).setTitleText(getString(R.string.information))
                        .setContentText(getString(R.string.check_panel_message))
                        .setCustomImage(R.drawable.ico_list_info_q);
                // The listener reads the field, which is assigned this dialog before show() runs,
                // so it hides a button on this same dialog.
                alertDialog.setOnShowListener(dialog -> this.alertDialog.getButton(2).setVisibility(View.GONE));
                isSuccess = false;
            } else {
                alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setContentText(getString(R.string.error_auth));
                alertDialog.setOnShowListener(dialog -> this.alertDialog.getButton(1).setVisibility(View.GONE));
            }
            this.alertDialog = alertDialog;
            this.alertDialog.show();

            // The no-argument Handler binds to the current thread's looper, which here is the UI
            // thread because displayMessage is reached through runOnUiThread.
            final Handler handler = new Handler();
            // The method reference binds the dialog shown here, so 2 s later it dismisses only this
            // one and leaves a newer dialog that replaced it in the meantime.
            handler.postDelayed(this.alertDialog::dismissWithAnimation, 2000); // 2 seconds
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreate and uses the same activity instance.
        mActivity.unregisterReceiver(bluetoothReceiver);
    }
}
