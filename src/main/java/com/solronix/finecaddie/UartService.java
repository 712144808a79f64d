/*
 * Bound service that holds one BLE GATT connection to a UART-style device and turns its events
 * into local broadcasts. Clients bind, call initialize, then call connect with an address. The
 * connected broadcast follows, service discovery starts at once, and a services-discovered
 * broadcast tells the client to call enableTxNotification. After that, each TX notification
 * arrives as a data-available broadcast carrying the bytes, and writeRxCharacteristic sends bytes
 * to the RX characteristic. bluetoothGatt and bluetoothDeviceAddress are the shared state, and
 * close clears both on unbind and when the task is removed.
 */
package com.solronix.finecaddie;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class UartService extends Service {
    private final static String TAG = UartService.class.getSimpleName();

    /**
     * The standard Client Characteristic Configuration descriptor; writing it on the TX
     * characteristic asks the device to send notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both characteristics below live under this one service: writes go to RX_CHAR_UUID, and
     * notifications come from TX_CHAR_UUID.
     */
    public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connect creates it, and null again after close; methods that use it without a
     * null check must run only while it is set.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Address of the device bluetoothGatt belongs to; connect compares against it to decide
     * whether to reuse the existing GATT.
     */
    private String bluetoothDeviceAddress;
    /**
     * Set only by the connection callback, to STATE_CONNECTED or STATE_DISCONNECTED.
     */
    private int connectionState;

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it,
        // and they run on the main thread.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Only TX characteristic values get the byte extra; a read of any other characteristic
        // still sends the action, but without data.
        if (TX_CHAR_UUID.equals(characteristic.getUuid()))  {
        	intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
	private void logError(String msg) {
        Log.e(TAG, msg);
	}

    public class LocalBinder extends Binder {
        /**
         * Package-private, so clients in the same package that bind get this service object and
         * call its methods directly.
         */
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        close();
        // The default result of false means onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");

        // Removing the app from recents closes the GATT and stops the service, so the link does
        // not outlive the app.
        close();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is cached across calls, while the adapter lookup below runs every time.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                FirebaseCrashlytics.getInstance().log("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter, connect refuses to run because bluetoothAdapter stays null.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            FirebaseCrashlytics.getInstance().log("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Other states, such as connecting, are ignored, and so is the status argument.
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 2
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
                // Discovery starts right away and its result arrives in onServicesDiscovered.
                connectionState = BluetoothProfile.STATE_CONNECTED;

                broadcastAction(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // discoverServices is called inside this log expression, so removing the log line
                // would also stop discovery; the printed boolean only says whether the request
                // started.
                Log.i(TAG, "Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 0
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so clients waiting for the services-discovered
            // broadcast receive nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "mBluetoothGatt = " + bluetoothGatt );
                broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads that fail are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
    	        broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
	        // Fires for each notification once enableTxNotification has run, and the bytes travel
	        // in the broadcast extra.
	        broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        // Returns false without trying when initialize has not produced an adapter.
        if (bluetoothAdapter == null || address == null) {
        	String errorMsg = "BluetoothAdapter not initialized or unspecified address.";
            Log.w(TAG, errorMsg);
            FirebaseCrashlytics.getInstance().log(errorMsg);
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
                && bluetoothGatt != null) {
            AppLog.debug(TAG,"Trying to use an existing mBluetoothGatt for connection.");
            FirebaseCrashlytics.getInstance().log("Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the same GATT object for the same address; connect only asks to reconnect,
            // and the outcome still arrives through the callback.
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
        	String errorMsg = "Device not found.  Unable to connect.";
        	
            Log.w(TAG, errorMsg);
            FirebaseCrashlytics.getInstance().log(errorMsg);
            return false;
        }
        // Connect directly to the device (autoConnect = false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, TRANSPORT_LE forces a low-energy link even on dual-mode devices, while
            // the older overload leaves the choice to the system.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            AppLog.debug(TAG, "Trying to create a new connection.");
        } else {
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            AppLog.debug(TAG, "Trying to create a new connection.");
        }
        // Stored only after the GATT object exists, so the reuse check above matches this
        // connection on the next call.
        bluetoothDeviceAddress = address;

        // true means only that a connection attempt began; whether it connected is reported later
        // by broadcast.
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The disconnected broadcast follows from onConnectionStateChange, and the GATT object is
        // kept so that connect can reuse it.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
		Log.w(TAG, "mBluetoothGatt closed");
        // Clearing the address and then the GATT makes the next connect build a new connection
        // instead of reusing this one.
        bluetoothDeviceAddress = null;
        bluetoothGatt.disconnect();
        // Releases the client's GATT resources; bluetoothGatt is set to null right after, so the
        // closed object is not used again here.
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void writeRxCharacteristic(byte[] value)
    {
            // Requires a connected GATT whose services have been discovered; before discovery,
            // getService returns null and the write is skipped with a log.
            BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
            if (RxService == null) {
                logError("Rx service not found!2");
                return;
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                logError("Rx charateristic not found!2");
                return;
            }

            RxChar.setValue(value);
            // Queues the write; callers learn neither whether it started nor when it completed.
            bluetoothGatt.writeCharacteristic(RxChar);
    }

    public void enableTxNotification()
    {
        // Call this after the services-discovered broadcast; if the service or characteristic is
        // missing, it sends DEVICE_DOES_NOT_SUPPORT_UART instead.
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            logError("Tx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // Turns on local delivery of TX changes to onCharacteristicChanged; the device itself
        // starts sending only after the descriptor write below.
        bluetoothGatt.setCharacteristicNotification(TxChar,true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // ENABLE_NOTIFICATION_VALUE selects notifications rather than indications.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }
}
