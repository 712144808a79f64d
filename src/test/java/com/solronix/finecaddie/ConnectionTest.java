/*
 * Robolectric tests of connecting to and forgetting a Bluetooth golf device from the app's
 * screens. setUp starts the test application signed in, switches the shadow Bluetooth adapter on
 * and creates a GolfDevice with a fixed name and address. connectThroughPages follows the user's
 * path: the toolbar connect button, the device list activity and its first row. It then hands the
 * list's result back to the pages activity. The tests then check BLE state, saved preferences, the
 * toolbar image and other screens. LogTest reuses openPages.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.solronix.finecaddie.record.RecordListActivity;
import com.solronix.standin.GolfDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static final String ADDRESS = "00:11:22:33:AA:01";
    private Application app;
    private GolfDevice device;

    @Before
    public void setUp() {
        app = TestApp.start();
        TestApp.signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new GolfDevice("UPX1000_0001", ADDRESS);
    }

    /**
     * Reads which drawable resource the connect button's background came from, which tells the
     * connect and disconnect images apart.
     */
    private static int connectDrawable(FineCaddieActivity pages) {
        return shadowOf(pages.findViewById(R.id.btn_toolbar_connect).getBackground()).getCreatedFromResId();
    }

    static FineCaddieActivity openPages(String startPage) {
        // Passes the requested start page and MainActivity's current BLE state as extras.
        Intent intent = new Intent().setClassName("com.solronix.finecaddie", FineCaddieActivity.class.getName())
                .putExtra("startPage", startPage).putExtra("bleState", MainActivity.getBleState());
        return Robolectric.buildActivity(FineCaddieActivity.class, intent).setup().get();
    }

    /** Connects the stand-in as a user does: the toolbar's connect, the device list, the pick. */
    static FineCaddieActivity connectThroughPages(String startPage) {
        FineCaddieActivity pages = openPages(startPage);
        // Empties the queue of started activities, so the next one read after the click is the
        // device list.
        while (shadowOf(pages).getNextStartedActivity() != null) {
            // the location permission request of the page's start
        }
        pages.findViewById(R.id.btn_toolbar_connect).performClick();
        Intent listIntent = shadowOf(pages).getNextStartedActivity();
        ActivityController<DeviceListActivity> listController = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup();
        DeviceListActivity list = listController.get();
        ListView devices = list.findViewById(R.id.lv_devices);
        // Each row shows the name and address on two lines; the first row must be the created
        // device.
        assertEquals("UPX1000_0001\n" + ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertTrue(list.isFinishing());
        // Robolectric does not route the list's result by itself, so it is delivered to the pages
        // by hand before the list is destroyed.
        shadowOf(pages).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        listController.destroy();
        TestApp.idle();
        return pages;
    }

    @Test
    public void connectsAndDisconnectsThroughTheToolbar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        // The record list's bottom bar is hidden before any connection, must show once connected
        // and must hide again after disconnecting.
        assertEquals(View.GONE, records.findViewById(R.id.layout_bottom).getVisibility());

        FineCaddieActivity pages = connectThroughPages("etc");
        // Once connected, the test expects BLE state 20, the device's name and address saved in
        // AppPrefs, and the disconnect image on the toolbar.
        assertEquals(20, MainActivity.getBleState());
        assertEquals("UPX1000_0001", MainActivity.connectedDeviceName);
        assertEquals(ADDRESS, AppPrefs.getInstance(app).getDeviceAddress());
        assertEquals("UPX1000_0001", AppPrefs.getInstance(app).getDeviceName());
        assertEquals(R.drawable.btn_disconnect_small, connectDrawable(pages));
        assertEquals(View.VISIBLE, records.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals("UPX1000_0001", ((TextView) main.findViewById(R.id.tv_main_device)).getText().toString());
        // A firmware version of 100 must be saved by the time the connection settles.
        assertEquals(100, AppPrefs.getInstance(app).getFirmwareVersion());

        // Clicking the same button while connected disconnects; state 21 and the connect image are
        // expected after.
        pages.findViewById(R.id.btn_toolbar_connect).performClick();
        TestApp.idle();
        assertEquals(21, MainActivity.getBleState());
        assertEquals(R.drawable.btn_connect_small, connectDrawable(pages));
        assertEquals(View.GONE, records.findViewById(R.id.layout_bottom).getVisibility());
    }

    @Test
    public void reconnectsToTheSavedDeviceAtStartWhenAutoStartIsOn() {
        AppPrefs.getInstance(app).setDeviceAddress(ADDRESS);
        // With the BLE preference off, a saved address leaves the state at 21; with it on, a fresh
        // MainActivity must reconnect to that address.
        AppPrefs.getInstance(app).setBleEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        TestApp.idle();
        assertEquals(21, MainActivity.getBleState());

        AppPrefs.getInstance(app).setBleEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        assertEquals(20, MainActivity.getBleState());
        assertEquals(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), MainActivity.getBluetoothDevice());
    }

    @Test
    public void refusedBluetoothShowsTheNotice() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Bluetooth is switched off after MainActivity starts, so the connect click asks to enable
        // it instead of opening the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FineCaddieActivity pages = openPages("etc");
        while (shadowOf(pages).getNextStartedActivity() != null) {
            // the location permission request of the page's start
        }
        pages.findViewById(R.id.btn_toolbar_connect).performClick();
        Intent request = shadowOf(pages).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the enable request must show a dialog whose message is the
        // permission_message_ble string.
        shadowOf(pages).receiveResult(request, Activity.RESULT_CANCELED, null);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_message_ble),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void forgettingTheDeviceDisconnectsAndClosesThePages() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        FineCaddieActivity pages = connectThroughPages("etc");
        // Forgetting the device through the JavaScript interface must disconnect, clear the saved
        // address to an empty string and finish the pages.
        WebAppInterface.getInstance(app).resetBleInfo();
        TestApp.idle();
        assertEquals(21, MainActivity.getBleState());
        assertEquals("", AppPrefs.getInstance(app).getDeviceAddress());
        assertTrue(pages.isFinishing());
    }

    @Test
    public void helpShowsThreePagesOfTheConnectedModel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_main_help).performClick();
        ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.vp_main_help);
        // The help dialog opened from the main screen must hold exactly three pages.
        assertEquals(3, pager.getAdapter().getCount());
    }
}
