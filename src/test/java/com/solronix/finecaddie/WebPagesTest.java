/*
 * Robolectric tests of FineCaddieActivity's web pages and the bridge their scripts call: drawer
 * navigation, back handling, JavaScript alerts, and the transfers the bridge starts. setUp starts
 * the app signed in with Bluetooth on, switches on a simulated golf device that a scan finds,
 * starts the local servers and builds MainActivity. Tests open the pages with
 * ConnectionTest.openPages, after which the bridge finds no connection, or connectThroughPages,
 * after which it reports one. Bridge methods are called directly, as a page's script would call
 * them, with data fetched from the servers; results are checked on the device's received files,
 * the dialogs and the toasts.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.solronix.standin.GolfDevice;
import com.solronix.standin.Servers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private Application app;
    private GolfDevice device;
    private Servers servers;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        TestApp.signIn();
        // The adapter is switched on before GolfDevice is made, which puts its scan result on this
        // adapter's scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new GolfDevice("UPX1000_0001", ConnectionTest.ADDRESS);
        servers = new Servers().start();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the servers so the next test can start its own.
        servers.shutdown();
    }

    /** What a page reads from the golf server. */
    private static String get(String url) throws Exception {
        // Blocks until the whole response body is read; the tests hand the text on to the bridge
        // as a page would.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    private static WebAppInterface bridge(FineCaddieActivity pages) {
        // The bridge is the object the activity registered on its WebView under the script name
        // finecaddie.
        return (WebAppInterface) shadowOf((WebView) pages.findViewById(R.id.wv_fine_main)).getJavascriptInterface("finecaddie");
    }

    private static byte[] serverFile(String path) throws Exception {
        // The path is relative to the working folder; these are the bytes the server serves, to
        // compare with what reached the device.
        return Files.readAllBytes(new File("stubs/server/data/files/" + path).toPath());
    }

    private static JsResult jsResult(final boolean[] confirmed) {
        // JsResult calls the receiver once the result is finished, whether confirmed or cancelled,
        // so the flag shows only that the dialog completed it.
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = true;
            }
        });
    }

    @Test
    public void drawerLoadsPagesBackWalksHistoryAndAlertsShow() {
        FineCaddieActivity pages = ConnectionTest.openPages("scorecard");
        WebView webView = pages.findViewById(R.id.wv_fine_main);
        TextView title = pages.findViewById(R.id.tv_toolbar_title);
        assertEquals("file:///android_asset/scorecard-main.html", shadowOf(webView).getLastLoadedUrl());
        // the page's scripts, which reach the bridge, may not read other files or other origins
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        NavigationView nav = pages.findViewById(R.id.nav_view);
        // Each row pairs a menu entry with the toolbar title it must set; row i goes with urls[i].
        int[][] entries = {{R.id.nav_golf_db_download, R.string.title_toolbar_download_db},
                {R.id.nav_fw_download, R.string.title_toolbar_download_fw}, {R.id.nav_etc, R.string.title_toolbar_more}};
        String[] urls = {"golfclublist.html", "firmware.html", "etc.html"};
        for (int i = 0; i < entries.length; i++) {
            pages.onNavigationItemSelected(nav.getMenu().findItem(entries[i][0]));
            assertEquals("file:///android_asset/" + urls[i], shadowOf(webView).getLastLoadedUrl());
            assertEquals(app.getString(entries[i][1]), title.getText().toString());
        }

        // With history, back steps back once in the WebView and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        pages.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(pages.isFinishing());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] confirmed = {false};
        // An ordinary alert text becomes the dialog's message; its positive button finishes the
        // JsResult.
        chrome.onJsAlert(webView, "", "저장했습니다", jsResult(confirmed));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("저장했습니다", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(confirmed[0]);

        // With GPS off, the alert text gps brings up the location-settings prompt instead, and its
        // positive button opens the system location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        chrome.onJsAlert(webView, "", "gps", jsResult(new boolean[1]));
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.setting_message_gps), ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(pages).getNextStartedActivity().getAction());

        // Without history, back closes the pages.
        shadowOf(webView).setCanGoBack(false);
        pages.onBackPressed();
        assertTrue(pages.isFinishing());
    }

    @Test
    public void coursesChosenOnThePageReachTheDeviceByteForByte() throws Exception {
        // The last known fix is set before the pages open; updateLastLocation then makes the
        // bridge report these coordinates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.40);
        here.setLongitude(127.11);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FineCaddieActivity pages = ConnectionTest.connectThroughPages("golfDb");
        FineCaddieApplication.getInstance().updateLastLocation();
        WebAppInterface bridge = bridge(pages);

        // The server answers three clubs for this position, 1101 first; the test picks the first
        // and third, so the files are 1101.gdb and the third club's id followed by .gdb.
        JSONArray near = new JSONObject(get("http://api.golf-portal.example/caddie/clubs?lat=" + bridge.getCurrentLatitude()
                + "&lon=" + bridge.getCurrentLongitude())).getJSONArray("data");
        assertEquals(3, near.length());
        assertEquals(1101, near.getJSONObject(0).getInt("club_id"));
        JSONArray chosen = new JSONArray().put(near.get(0)).put(near.get(2));
        String first = chosen.getJSONObject(0).getInt("club_id") + ".gdb";
        String second = chosen.getJSONObject(1).getInt("club_id") + ".gdb";

        // File names go first, then the JSON; the progress dialog shows during the transfer and
        // closes once both files have arrived.
        bridge.receiveGolfId(new String[]{first, second});
        bridge.receiveGolfJson(new JSONObject().put("code", 200).put("data", chosen).toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestApp.waitFor(() -> device.receivedFiles.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(serverFile("gdb/" + first), device.receivedFiles.get(first));
        assertArrayEquals(serverFile("gdb/" + second), device.receivedFiles.get(second));
    }

    @Test
    public void firmwareUpdateSetsTheDevicesNewVersion() throws Exception {
        FineCaddieActivity pages = ConnectionTest.connectThroughPages("firmware");
        WebAppInterface bridge = bridge(pages);
        // 100 is the version GolfDevice starts with; the firmware file's first two bytes set it to
        // 120 once the device has taken the file.
        assertEquals(100, bridge.getFirmwareVersion());
        String latest = get("http://api.golf-portal.example/caddie/firmware?model=" + bridge.getDeviceName());
        bridge.receiveGolfJson(latest);
        TestApp.waitFor(() -> bridge.getFirmwareVersion() == 120 && !ShadowDialog.getLatestDialog().isShowing());
        // The device stores the file under the name it was sent with, firmware.bin.
        assertArrayEquals(serverFile("firmware/UPX1000_120.bin"), device.receivedFiles.get("firmware.bin"));
    }

    @Test
    public void notConnectedShowsTheToastAndSendsNothing() throws Exception {
        FineCaddieActivity pages = ConnectionTest.openPages("golfDb");
        WebAppInterface bridge = bridge(pages);
        // The club list is read from disk, not fetched, so any request counted below would have
        // come from the app.
        String clubs = new String(Files.readAllBytes(new File("stubs/server/data/clubs.json").toPath()), "UTF-8");
        bridge.receiveGolfId(new String[]{"1101.gdb"});
        bridge.receiveGolfJson("{\"code\":200,\"data\":" + clubs + "}");
        TestApp.idle();
        // Without a connection the bridge shows notice_try_connect, asks the server nothing and
        // sends nothing.
        assertEquals(app.getString(R.string.notice_try_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, servers.requestCount());
        assertTrue(device.receivedFiles.isEmpty());
    }

    @Test
    public void aDeviceThatNeverAnswersLeavesTheTimeoutToast() throws Exception {
        // The device takes the file but sends no ack, so the app's wait for an answer runs out.
        device.answering = false;
        FineCaddieActivity pages = ConnectionTest.connectThroughPages("firmware");
        bridge(pages).receiveGolfJson(get("http://api.golf-portal.example/caddie/firmware?model=UPX1000"));
        // The dialog is still up once the file has arrived; 7000 ms more of looper time passes the
        // app's wait, which closes it and shows the timeout toast.
        TestApp.waitFor(() -> device.receivedFiles.size() == 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestApp.idleFor(7000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_timeout_device_response), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void morePageCallsDoTheirJobs() {
        FineCaddieActivity pages = ConnectionTest.connectThroughPages("etc");
        WebAppInterface bridge = bridge(pages);
        assertEquals("1.0.0", bridge.getCurrentVersion());
        assertEquals("UPX1000", bridge.getDeviceName());
        assertTrue(bridge.getConnectionState());
        // The auto-start setting reads back what was set.
        bridge.setBleAutoStart(true);
        assertTrue(bridge.getBleAutoStart());
        // a location fix or a finished transfer builds the singleton on the Application; the notes still open
        WebAppInterface.getInstance(app);
        // openUrl starts an ACTION_VIEW from the pages activity, even with the singleton built on
        // the Application.
        bridge.openUrl("http://api.golf-portal.example/caddie/firmware/UPX1000/notes");
        assertEquals(Intent.ACTION_VIEW, shadowOf(pages).getNextStartedActivity().getAction());
        // The help call closes the pages and shows the help dialog, whose pager has three pages.
        bridge.openHelfWindow();
        assertTrue(pages.isFinishing());
        assertEquals(3, ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.vp_main_help)).getAdapter().getCount());
    }

    @Test
    public void golfDbDataReadsTheServersFieldsAndStopsAtAMissingOne() throws Exception {
        JSONArray clubs = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/data/clubs.json").toPath()), "UTF-8"));
        // Copied through its text, so removing gps_lat leaves the list read from disk unchanged.
        JSONObject partial = new JSONObject(clubs.getJSONObject(1).toString());
        partial.remove("gps_lat");
        GolfDbData data = new GolfDbData(200, new JSONArray().put(clubs.get(0)).put(partial));
        GolfDbData.ClubDbItem full = data.items.get(0);
        assertEquals(1101, full.clubId);
        assertEquals("솔로닉스 CC", full.clubName);
        // binDataUri holds the server's address for the file, and binGdbSize matches that file's
        // length.
        assertEquals("http://api.service.example/files/gdb/1101.gdb", full.binDataUri);
        assertEquals(serverFile("gdb/1101.gdb").length, full.binGdbSize);
        // The cut item keeps its id and hole count, 27, while gpsLat and binDataUri stay null:
        // reading ends at the missing gps_lat, and later fields are not set.
        GolfDbData.ClubDbItem cut = data.items.get(1);
        assertEquals(1102, cut.clubId);
        assertEquals(27, cut.holeCount);
        assertNull(cut.gpsLat);
        assertNull(cut.binDataUri);
    }
}
