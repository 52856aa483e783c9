/*
 * Runs two Bluetooth LE roles side by side. A scanner watches for advertisements that carry a
 * fixed manufacturer id and opens a GATT client connection to the first one whose signal is above
 * a threshold. A local GATT server exposes one writable characteristic on which a three-step
 * challenge–response runs: the peer's random number is AES-encrypted and notified back, then a
 * fresh random number is notified, then the peer's encrypted copy of it is decrypted and compared,
 * and on a match an id from UUIDController is notified. Every stage reports through
 * updateCurrentStatus to a single registered listener; callers set the threshold and listeners
 * before startBleGattServer and startScan.
 */
package com.galmerio.kyoprint.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Crypt;
import com.galmerio.kyoprint.utils.UUIDController;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class BleController {

    /**
     * Called synchronously from updateCurrentStatus, so it runs on the thread of whichever
     * Bluetooth callback raised the status.
     */
    public interface ConnectionStatusListener {
        void onConnectionStatusChanged(ConnectionStatus currentConnectionStatus);
    }

    /**
     * Receives the raw RSSI in dBm of every filtered scan result, before the threshold check
     * decides whether to connect.
     */
    public interface CurrentRSSIListener {
        void onUpdateRSSI(int rssi);
    }

    public enum ConnectionStatus {
        ScanStarted,
        ScanStopped,
        DeviceDiscoveredByScanning,
        ScannerFault,
        BleConnectionRequested,
        BleConnectionSuccessful,
        BleDisconnected,
        GattServerConnected,
        GattServerDisconnected,
        AuthenticationStarted,
        AuthenticationSucceeded,
        AuthenticationFailed,
        ProcedureSucceessful,
        ProcedureFailed,
        TimeoutStarted
    }

    /**
     * Order of the server-side state machine; each accepted write on the characteristic handles
     * the current step and, on success, moves to the next one.
     */
    private enum AuthenticationSteps {
        Step1RandomNumberTWN,
        Step2RandomNumberPhone,
        Step3EncryptedRandomNumberPhone
    }

    private static final String DEVICE_NAME = "TWN4 BLE";
    private static final String TAG = "BleController";
    private static final String MASTER_KEY = "REPLACE_WITH_MASTER_KEY_HEX";
    private static final ParcelUuid Service_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34f0");
    private static final ParcelUuid Write_Characteristic_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34f1");
    /**
     * Used only in the scan filter; the null data argument makes any manufacturer payload under
     * this id match.
     */
    private static final int MANUFACTURER_ID = 1874;
    /**
     * Length in bytes of the phone's challenge, which is one AES block.
     */
    private static final int DATA_SIZE = 16;
    private final Context mContext;
    private CurrentRSSIListener mCurrentRSSIListener;
    private ConnectionStatus mCurrentStatus;
    private ConnectionStatusListener mConnectionStatusListener;
    /**
     * Compared strictly: a result connects only if its RSSI is greater than this value. It stays 0
     * until setDeviceThresholdRSSIAt15cm is called, so readings such as -40 dBm would not connect.
     */
    private int mDeviceThresholdRssiAt15cm;
    private AlertDialog mDialog;
    private BluetoothGattServer mBluetoothGattServer;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Shared between step 2, which generates it, and step 3, which compares the peer's decrypted
     * answer against it; each step 2 overwrites the previous value.
     */
    private byte[] rand_phone;
    private BluetoothGattServerCallback mBtGattServerCallback = new BluetoothGattServerCallback() {
        // Built once per callback instance from the hex constant through Crypt.getAsByteArray and
        // used for both encryption in step 1 and decryption in step 3.
        private final SecretKeySpec key = new SecretKeySpec(Crypt.getAsByteArray(MASTER_KEY), "AES");
        // Holds the current step for the connected peer; it is only assigned when a peer connects
        // or a step completes.
        private AuthenticationSteps authenticationState;
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice GattServerConnected: " + device);
                    updateCurrentStatus(ConnectionStatus.GattServerConnected);
                    // Resetting on every connection means a new peer always starts at step 1,
                    // whatever state a previous session ended in.
                    authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice DISCONNECTED: " + device);
                    // The step is left as is on disconnect; the next connection resets it.
                    updateCurrentStatus(ConnectionStatus.GattServerDisconnected);
                    break;
                default:
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice " + device + ", status " + status + ", newState " + newState);
                    break;
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            boolean notificationSent = false;
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // Only writes to the write characteristic drive the state machine; writes to any other
            // characteristic report ProcedureFailed and get a GATT_FAILURE response.
            if (Write_Characteristic_UUID.getUuid().equals(characteristic.getUuid())) {
                Log.d(TAG, "Write request received with responseNeeded = " + responseNeeded);
                // The acknowledgement is sent before the step runs, so the peer sees success
                // regardless of the authentication outcome; a missing permission returns before
                // the state machine is reached.
                if (responseNeeded) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{1,2});
                    Log.d(TAG, "Response to write request sent");
                }
                Log.d(TAG, "Characteristic Write request: " + Arrays.toString(value));

                switch (authenticationState) {
                    case Step1RandomNumberTWN:
                        Log.d(TAG, "Write rand_twn requested (Step 1 authentication)" + Arrays.toString(value));
                        try {
                            // Step 1: the written bytes are the peer's own random number;
                            // encrypting it with the shared key and notifying it back lets the
                            // peer check that this side holds the same key.
                            byte[] encryptedData = Crypt.encryptData(value, key);
                            characteristic.setValue(encryptedData);
                            notificationSent = mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                            Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 1 authentication) succeeded: " + notificationSent);
                            Log.d(TAG, "notifyCharacteristicChanged with e_rand_twn (Step 1 authentication)" + Arrays.toString(encryptedData));
                            // The step advances only after encryption succeeds; after a
                            // GeneralSecurityException the state stays at step 1, so the next
                            // write is again treated as the peer's random number.
                            authenticationState = AuthenticationSteps.Step2RandomNumberPhone;
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }
                        break;

                    case Step2RandomNumberPhone:
                        // Step 2 treats the write purely as a request; its content is not used.
                        Log.d(TAG, "Get rand_phone requested (Step 2 authentication), write value ignored: " + Arrays.toString(value));
                        // A new random value on every pass, so a replayed answer from an earlier
                        // session will not match in step 3.
                        rand_phone = Common.generateRandom(DATA_SIZE);
                        characteristic.setValue(rand_phone);
                        notificationSent = mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                        Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 2 authentication) succeeded: " + notificationSent);
                        Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 2 authentication)" + Arrays.toString(rand_phone));
                        authenticationState = AuthenticationSteps.Step3EncryptedRandomNumberPhone;
                        break;

                    case Step3EncryptedRandomNumberPhone:
                        try {
                            // Step 3: the written bytes are expected to be rand_phone encrypted by
                            // the peer; a successful decrypt that equals rand_phone shows the peer
                            // holds the key.
                            byte[] decryptedRandomNumberPhone = Crypt.decryptData(value, key);
                            if (Arrays.equals(rand_phone, decryptedRandomNumberPhone)) {
                                Log.d(TAG, "Write e_rand_twn requested (Step 3 authentication)" + Arrays.toString(rand_phone));
                                // The id is notified only after the challenge matched; it is
                                // converted from its hex string form with
                                // Common.HexStringToByteArray before sending.
                                String UUID = UUIDController.getUUID(mContext);
                                if (UUID != null) {
                                    byte[] UUIDArray = Common.HexStringToByteArray(UUID);
                                    characteristic.setValue(UUIDArray);
                                    mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                                    Log.d(TAG, "Phone Id sent");
                                    updateCurrentStatus(ConnectionStatus.AuthenticationSucceeded);
                                    // Reset state machine for next authentication attempt
                                    authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
                                } else {
                                    updateCurrentStatus(ConnectionStatus.AuthenticationFailed);
                                }
                            } else {
                                // A mismatch reports failure and resets to step 1, so the peer
                                // must restart from its own random number.
                                updateCurrentStatus(ConnectionStatus.AuthenticationFailed);
                                authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
                            }
                        } catch (GeneralSecurityException e) {
                            // A decryption error reports ProcedureFailed without changing the
                            // step, so the next write is again decrypted as a step 3 answer.
                            e.printStackTrace();
                            updateCurrentStatus(ConnectionStatus.ProcedureFailed);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Log.e(TAG, "Invalid Characteristic Write: " + characteristic.getUuid());
                updateCurrentStatus(ConnectionStatus.ProcedureFailed);
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }
    };

    /**
     * The client side only tracks the connection state of the device connected from the scan
     * callback.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    updateCurrentStatus(ConnectionStatus.BleConnectionSuccessful);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "onConnectionStateChange:" + "gatt " + gatt + ", status " + status + ", newState " + "STATE_DISCONNECTED" + ", connectedGatt " + mBluetoothGatt);
                    updateCurrentStatus(ConnectionStatus.BleDisconnected);
                    // The close is posted to the main looper and repeats the permission check
                    // there, because the posted lambda runs after this callback has returned.
                    new Handler(mContext.getMainLooper()).post(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        gatt.close();
                    });
                    // Clearing the handle re-arms the scan callback, so the next strong enough
                    // advertisement opens a new connection.
                    mBluetoothGatt = null;
                    break;
                default:
                    Log.d(TAG, "onConnectionStateChange: gatt " + gatt + ", status " + status + ", newState " + newState + ", connectedGatt " + mBluetoothGatt);
                    break;
            }
        }
    };
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (mCurrentRSSIListener != null) {
                mCurrentRSSIListener.onUpdateRSSI(result.getRssi());
            }
            Log.d("RSSI", ": " + result.getRssi() + "dBm");
            // Three conditions must all hold: an RSSI below 127, an RSSI above the threshold, and
            // no existing connection. With a threshold of -50, a result at -45 connects while one
            // at -60 only updates the listener; the null check keeps at most one connection open.
            if(result.getRssi() < 127 && result.getRssi() > mDeviceThresholdRssiAt15cm && mBluetoothGatt == null) {
                updateCurrentStatus(ConnectionStatus.BleConnectionRequested);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Storing the handle at once makes later scan results skip the connection branch
                // until the disconnect callback clears it; autoConnect is false and the LE
                // transport is forced.
                mBluetoothGatt =  result.getDevice()
                    .connectGatt(mContext,
                            false,
                            mBluetoothGattCallback,
                            BluetoothDevice.TRANSPORT_LE);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "onScanFailed: " + errorCode);
            updateCurrentStatus(ConnectionStatus.ScannerFault);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * The scanner is fetched once here; when the adapter is off, getBluetoothLeScanner returns
     * null, which startScan and stopScan check.
     */
    BleController(Context context) {
        mContext = context;
        mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * When the runtime permission is missing, this only requests it with request code 2 and
     * returns, so the caller has to call again once it is granted.
     */
    static void enableBluetoothIfDisabled(Activity activity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    return;
                }
            }
            bluetoothAdapter.enable();
        }
    }

    /**
     * Returns false when the permission has to be requested or openGattServer returns null, and
     * true otherwise, including when no BluetoothManager is available. On Android 12 and above the
     * context must be an Activity for the permission request cast.
     */
    boolean startBleGattServer() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
                    return false;
                } else {
                    mBluetoothGattServer = bluetoothManager.openGattServer(mContext, mBtGattServerCallback);
                    if (mBluetoothGattServer == null) return false;
                    // Builds a primary service holding the single write characteristic whose UUID
                    // the server callback checks.
                    BluetoothGattService service = new BluetoothGattService(Service_UUID.getUuid(),
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    BluetoothGattCharacteristic writeCharacteristic =
                            new BluetoothGattCharacteristic(Write_Characteristic_UUID.getUuid(),
                                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                    service.addCharacteristic(writeCharacteristic);
                    mBluetoothGattServer.addService(service);
                }
            } else {
                // Below Android 12 no runtime Bluetooth permission exists, so the server is opened
                // directly with the same service layout.
                mBluetoothGattServer = bluetoothManager.openGattServer(mContext, mBtGattServerCallback);
                if (mBluetoothGattServer == null) return false;
                BluetoothGattService service = new BluetoothGattService(Service_UUID.getUuid(),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic writeCharacteristic =
                        new BluetoothGattCharacteristic(Write_Characteristic_UUID.getUuid(),
                                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                service.addCharacteristic(writeCharacteristic);
                mBluetoothGattServer.addService(service);
            }
        }
        return true;
    }

    /**
     * Closes the server opened by startBleGattServer; without the permission on Android 12 and
     * above it returns without closing.
     */
    void stopBleGattServer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.close();
        }
    }

    void startScan() {
        // Only scan for devices advertising the expected manufacturer id
        List<ScanFilter> filter = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, null).build();
        filter.add(scanFilter);

        // Low power mode trades scan latency for battery; results still arrive through
        // mScanCallback.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        if (mBluetoothLeScanner != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            mBluetoothLeScanner.startScan(filter, settings, mScanCallback);
        } else return;
        // ScanStarted is reported only after startScan was issued, not when the scanner is null or
        // the permission is missing.
        updateCurrentStatus(ConnectionStatus.ScanStarted);
    }

    /**
     * Stops delivery to mScanCallback, which also stops new connections from being opened; an
     * existing GATT connection is left open.
     */
    void stopScan() {
        Log.d(TAG, "scanForBleDevices: scan disabled");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    void setCurrentRSSIListener(CurrentRSSIListener listener) {
        mCurrentRSSIListener = listener;
    }

    void setConnectionStatusListener(ConnectionStatusListener listener) {
        mConnectionStatusListener = listener;
    }

    /**
     * Value in dBm, compared against each scan result's RSSI in the scan callback.
     */
    void setDeviceThresholdRSSIAt15cm(int rssiThreshold) {
        mDeviceThresholdRssiAt15cm = rssiThreshold;
    }

    /**
     * Central reporting point used by the scanner, client and server callbacks; the status is
     * stored and then forwarded to the listener if one is set.
     */
    private void updateCurrentStatus(ConnectionStatus status) {
        mCurrentStatus = status;
        Log.d(TAG, "Connection Status: " + mCurrentStatus.name());
        if (mConnectionStatusListener != null) {
            mConnectionStatusListener.onConnectionStatusChanged(status);
        }
    }
}
