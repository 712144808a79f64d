/*
 * A model of the golf device for Robolectric tests. A GATT connection to its address is caught by
 * the interceptor, and accept() builds the UART service and wraps the app's callback. Each write
 * the app makes is passed on to the app and then fed to receive(), which assembles packets, stores
 * finished files and calls answer(). Answers go back through send() as characteristic changes.
 * Unlike a device over the air, it replies on the same thread within the write callback, and the
 * link comes up only when the main looper runs.
 */
package com.solronix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.solronix.finecaddie.UartService;
import com.solronix.finecaddie.packet.PacketBuilder;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the golf GPS device (a device is not rebuilt): a BLE peripheral with the Nordic
 * UART service at UartService's UUIDs, driven through Robolectric's Bluetooth shadows. A scan finds
 * it; it speaks PacketBuilder's framing: answers its firmware version and how many score cards it
 * holds, sends a score card on request, takes course and firmware files (kept byte for byte) and
 * acks each; a firmware file sets its version from its first two bytes.
 */
public class GolfDevice {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The score cards it holds, in the form it sends them (resources /scorecards/). */
    public static final String[] SCORE_CARDS = {"SC0001.TXT", "SC0002.TXT", "SC0003.TXT", "SC0004.TXT"};

    public final BluetoothDevice device;
    public final Map<String, byte[]> receivedFiles = new LinkedHashMap<>();
    public final List<String> scoreCards = new ArrayList<>();
    public int firmwareVersion = 100;
    /** false: a device that takes what it is sent and never answers. */
    public boolean answering = true;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private final PacketBuilder.Reader reader = new PacketBuilder.Reader();
    private final PacketBuilder.FileReceiver fileReceiver = new PacketBuilder.FileReceiver();

    /** Switches the device on: it advertises (a scan finds it) and takes connections. */
    public GolfDevice(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        for (String card : SCORE_CARDS) {
            scoreCards.add(card);
        }
    }

    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        });
        // the link comes up after connectGatt has returned, as it does over the air
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    private void send(byte[] packet) {
        tx.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    private void receive(byte[] bytes) {
        for (PacketBuilder.Packet packet : reader.feed(bytes)) {
            byte[] file = fileReceiver.accept(packet);
            if (packet.cmd == PacketBuilder.CMD_FILE_END && file != null) {
                receivedFiles.put(fileReceiver.name, file);
                if (fileReceiver.name.equals(PacketBuilder.FIRMWARE_FILE)) {
                    firmwareVersion = (file[0] & 0xFF) | (file[1] & 0xFF) << 8;
                }
            }
            if (answering) {
                answer(packet, file);
            }
        }
    }

    private void answer(PacketBuilder.Packet packet, byte[] file) {
        switch (packet.cmd) {
            case PacketBuilder.CMD_VERSION:
                sendVersion();
                break;
            case PacketBuilder.CMD_SCORE_LIST:
                send(PacketBuilder.buildPacket(PacketBuilder.CMD_SCORE_LIST, (byte) scoreCards.size()));
                break;
            case PacketBuilder.CMD_SCORE_FILE:
                String name = scoreCards.get(packet.payload[0]);
                for (byte[] frame : PacketBuilder.buildFile(name, read("/scorecards/" + name))) {
                    send(frame);
                }
                break;
            case PacketBuilder.CMD_UPDATE:
                send(PacketBuilder.buildPacket(PacketBuilder.CMD_ACK, new byte[]{PacketBuilder.CMD_UPDATE, 0}));
                break;
            case PacketBuilder.CMD_FILE_END:
                send(PacketBuilder.buildPacket(PacketBuilder.CMD_ACK, new byte[]{PacketBuilder.CMD_FILE_END, (byte) (file != null ? 0 : 1)}));
                if (file != null && fileReceiver.name.equals(PacketBuilder.FIRMWARE_FILE)) {
                    sendVersion();
                }
                break;
            default:
                break;
        }
    }

    private void sendVersion() {
        send(PacketBuilder.buildPacket(PacketBuilder.CMD_VERSION, new byte[]{(byte) firmwareVersion, (byte) (firmwareVersion >> 8)}));
    }

    private static byte[] read(String resource) {
        try (InputStream in = GolfDevice.class.getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
