/*
 * Drives the print menu's BLE badge screen under Robolectric. Each test opens PrintMenuActivity
 * with chosen Bluetooth, location and permission states, then plays the reader through the shadow
 * scanner, devices and GATT server. The fragment's BleController and its GATT server are reached
 * by reflection, so the checks cover both what the screen shows and the controller's internal
 * state. The tests cover the published service, scan filtering, RSSI-driven connection, the GATT
 * reply, prompts when radios are off, scan failure, the permission request path, and closing the
 * old server when Bluetooth turns on again.
 */
package com.galmerio.kyoprint.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.print.PrintMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.UUID;

/** The BLE badge screen (print menu position 14), with the printer's reader played through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleFragmentTest {
    /**
     * The service and write characteristic that the controller is expected to publish on its GATT
     * server. The two UUIDs differ only in their last digit.
     */
    private static final UUID SERVICE = UUID.fromString("0000b81d-0000-1000-8000-00805f9b34f0");
    private static final UUID WRITE = UUID.fromString("0000b81d-0000-1000-8000-00805f9b34f1");

    private PrintMenuActivity activity;
    private BleFragment fragment;

    /**
     * Sets permissions, the adapter state and the GPS provider before the activity is built,
     * because the screen reads them while starting. Every permission is granted first and the
     * denied ones are then withdrawn, so a denial wins. The main looper is idled so queued
     * fragment transactions finish before the fragment is looked up in R.id.frameLayout, where the
     * cast fails if another fragment is shown.
     */
    private void open(boolean bluetoothOn, boolean locationOn, String... denied) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(app).denyPermissions(denied);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        Intent intent = new Intent(app, PrintMenuActivity.class).putExtra("print-menu", 14);
        activity = Robolectric.buildActivity(PrintMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (BleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Gives null when the screen made no controller, as it does with both radios off.
     */
    private BleController controller() {
        return ReflectionHelpers.getField(fragment, "bleController");
    }

    /**
     * Takes the first callback registered with the shadow scanner. The screen must have started a
     * scan, or iterator().next() throws NoSuchElementException.
     */
    private ScanCallback scanCallback() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    @Test
    public void openingTheScreenServesTheBadgeAndScansForTheReader() {
        open(true, true);
        BluetoothGattServer server = ReflectionHelpers.getField(controller(), "mBluetoothGattServer");
        // Compared with equality, so this fails if the characteristic carries any property bit
        // besides PROPERTY_WRITE.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE,
                server.getService(SERVICE).getCharacteristic(WRITE).getProperties());
        ScanFilter filter = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0);
        // Only the first filter of the first active scan is checked, and its manufacturer id must
        // match.
        assertEquals(1874, filter.getManufacturerId());
        ImageView icon = fragment.getView().findViewById(R.id.ble_icon);
        // getCreatedFromResId tells which drawable resource the icon was loaded from, so this
        // checks the active badge image rather than just any image.
        assertEquals(R.drawable.ico_ble_badge_active, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.ble_badge), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aStrongScanResultConnectsToTheReaderAndShowsAuthenticating() {
        open(true, true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // At -60 dBm the reader is only reported: the RSSI text updates, but no GATT connection is
        // made and no dialog opens. Idling runs whatever the callback queued on the main looper
        // before the view is read.
        scanCallback().onScanResult(1, new ScanResult(reader, null, -60, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-60dBm", ((TextView) fragment.getView().findViewById(R.id.currentRSSI)).getText().toString());
        assertTrue(shadowOf(reader).getBluetoothGatts().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        // At -40 dBm the same reader gets exactly one GATT connection and the authenticating
        // dialog, so the threshold for connecting lies above -60 and at or below -40.
        scanCallback().onScanResult(1, new ScanResult(reader, null, -40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(reader).getBluetoothGatts().size());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.authenticating), dialog.getContentText());
    }

    @Test
    public void theReadersFirstWriteGetsAGattResponse() {
        open(true, true);
        BluetoothGattServer server = ReflectionHelpers.getField(controller(), "mBluetoothGattServer");
        BluetoothGattCharacteristic characteristic = server.getService(SERVICE).getCharacteristic(WRITE);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothGattServer shadowServer = shadowOf(server);
        // The connection is announced first, so the server knows the reader when the write
        // arrives.
        shadowServer.notifyConnection(reader);
        // A write with request id 1, not prepared, response needed, offset 0 and 16 zero bytes.
        // The first response the server sends must carry the two bytes 1, 2.
        shadowServer.notifyOnCharacteristicWriteRequest(reader, 1, characteristic, false, true, 0, new byte[16]);
        assertArrayEquals(new byte[]{1, 2}, shadowServer.getResponses().get(0));
    }

    @Test
    public void withBluetoothAndLocationOffTheScreenAsksForThem() {
        open(false, false);
        // mDialog holds the location prompt and mBTDialog the Bluetooth prompt. With both radios
        // off, both show at once rather than one after the other.
        AlertDialog location = ReflectionHelpers.getField(fragment, "mDialog");
        AlertDialog bluetooth = ReflectionHelpers.getField(fragment, "mBTDialog");
        assertTrue(location.isShowing() && bluetooth.isShowing());
        assertEquals(activity.getString(R.string.location_not_enabled),
                ((TextView) location.findViewById(android.R.id.message)).getText().toString());
        assertNull(controller());
    }

    @Test
    public void aFailedScanReportsScannerFault() {
        open(true, true);
        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleController.ConnectionStatus.ScannerFault, ReflectionHelpers.getField(controller(), "mCurrentStatus"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutTheScanPermissionTheScreenAsksForItAndStaysOnceGranted() {
        // Scan and nearby-devices access are withheld, so opening the screen must end in a
        // permission request that includes BLUETOOTH_SCAN.
        open(true, true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so the result reports every
        // requested permission as granted. The shadow is granted BLUETOOTH_SCAN beforehand so
        // later permission checks agree with that result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutTheConnectPermissionNoScanStarts() {
        open(true, true, Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothComingOnAgainClosesTheEarlierGattServer() {
        open(true, true);
        // The server created at open time is kept, so its closed flag can be checked after the
        // broadcast.
        BluetoothGattServer earlier = ReflectionHelpers.getField(controller(), "mBluetoothGattServer");
        // An ACTION_STATE_CHANGED broadcast with STATE_ON plays Bluetooth being switched on again
        // while the screen is open. The earlier server must be closed in response.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(earlier).isClosed());
    }
}
