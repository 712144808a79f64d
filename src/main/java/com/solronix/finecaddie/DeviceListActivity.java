/*
 * Starts a BLE scan when the screen is created and stops it when the screen is destroyed. Each new
 * device found is appended to two lists at once: the devices kept here and the text rows of the
 * adapter. A tap maps the row position back to the device by that shared order. The scan only runs
 * if the default adapter gives a scanner.
 */
package com.solronix.finecaddie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices and lists each one's name and address. A tap returns RESULT_OK with the
 * device's address in BluetoothDevice.EXTRA_DEVICE.
 */
public class DeviceListActivity extends AppCompatActivity {
    public static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no list screen exists.
     */
    private static DeviceListActivity instance = null;

    /**
     * Kept in step with deviceAdapter: both get one entry per device, in the same order, so a row
     * position is also an index here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothLeScanner scanner;

    public static DeviceListActivity getInstance() {
        return instance;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality compares addresses, so a device that keeps advertising is
            // listed only once.
            if (!devices.contains(device)) {
                devices.add(device);
                // A device without a name shows only its address. Otherwise the row shows the name
                // and the address on two lines.
                deviceAdapter.add(device.getName() == null ? device.getAddress() : device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        instance = this;

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.lv_devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // Only the address goes back to the caller, not the BluetoothDevice.
                result.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position).getAddress());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // getBluetoothLeScanner gives null while Bluetooth is off; then no scan starts and the
        // list stays empty.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same callback object must be passed to stopScan that started the scan.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        instance = null;
    }
}
