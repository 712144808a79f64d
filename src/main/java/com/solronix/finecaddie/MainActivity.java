/*
 * Binds UartService, listens on LocalBroadcastManager for its GATT and data events, and keeps the
 * connection state in static fields that other screens read. Bytes from the device go through one
 * PacketBuilder.Reader, and each packet goes to onPacket, which dispatches by command. A version
 * reply is stored. A score-list reply starts the card requests. A file-end ACK releases the next
 * outgoing file. Any other packet feeds the FileReceiver. Course and firmware files are fetched on
 * a worker thread, queued on the main thread and written one file at a time. Score cards are asked
 * for by index and stored as Records one by one.
 */
package com.solronix.finecaddie;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.solronix.finecaddie.db.RecordRepository;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.packet.PacketBuilder;
import com.solronix.finecaddie.record.RecordListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * The main screen and the app's hub: entries to the pages and the round records, the help, and
 * the connection to the device through UartService. Each connection change (20 connected, 21 not)
 * is sent as "action.bleState" and told to the ConnectionListener. What the device sends is read
 * in PacketBuilder's framing.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Assigned only after the login check passes in onCreate. It is cleared only by the onDestroy
     * of that same object.
     */
    public static MainActivity instance = null;
    public static String connectedDeviceName = "";
    /**
     * Starts as 21 (not connected). It becomes 20 only after GATT services are discovered, and is
     * reset to 21 in onDestroy.
     */
    private static int bleState = 21;
    private static BluetoothDevice bluetoothDevice;
    private static UartService uartService;

    private ConnectionListener connectionListener;
    private TextView deviceText;
    /**
     * Brings work from the download thread back to the main thread, where the outgoing queue and
     * the packet handling also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves the whole connection. Each notification's bytes are passed to feed, and
     * each packet it returns is handled in order.
     */
    private final PacketBuilder.Reader packetReader = new PacketBuilder.Reader();
    /**
     * accept returns a finished file or null; after a non-null result, name holds that file's
     * name.
     */
    private final PacketBuilder.FileReceiver fileReceiver = new PacketBuilder.FileReceiver();

    // course and firmware files on their way to the device: names from the page, then the files
    private final LinkedList<String> fileNameQueue = new LinkedList<>();
    /**
     * Each element holds one file's packets. Only the head is written at a time; the next waits
     * for a file-end ACK.
     */
    private final LinkedList<List<byte[]>> outgoingFiles = new LinkedList<>();

    // score cards on their way from the device
    private AlertDialog scoreDialog;
    private TextView scoreProgressText;
    private ProgressBar scoreProgressBar;
    /**
     * Set from the device's score-list reply and used as the divisor for the progress.
     */
    private int scoreCount;
    /**
     * Counts the cards stored so far. It is also the index of the next card to request.
     */
    private int scoreReceived;

    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public static int getBleState() {
        return bleState;
    }

    public static void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    public static BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public static UartService getUartService() {
        return uartService;
    }

    /** The screen in front: the pages when they are open, else the main screen. */
    private static Activity frontActivity() {
        // Permission requests are shown on this activity, and their results come back to it.
        return FineCaddieActivity.instance != null ? FineCaddieActivity.instance : instance;
    }

    public static void requestLocationPermission() {
        // 1002 and 1003 are request codes that let the activity's result callback tell these two
        // requests apart.
        ActivityCompat.requestPermissions(frontActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
    }

    public static void requestStoragePermission() {
        ActivityCompat.requestPermissions(frontActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void showHelpDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_main_help, null);
        ViewPager pager = view.findViewById(R.id.vp_main_help);
        pager.setAdapter(new HelpPagerAdapter(getLayoutInflater()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(R.string.notice_ok, null);
        builder.create().show();
    }

    public void sendPacket(byte[] packet) {
        // Outside state 20 the packet is dropped, not queued.
        if (bleState == 20) {
            uartService.writeRxCharacteristic(packet);
        }
    }

    public void setFileNameQueue(String[] fileNames) {
        // Replaces any earlier names. parseGolfDbJson takes them from the front, one per course
        // file.
        fileNameQueue.clear();
        for (String fileName : fileNames) {
            fileNameQueue.add(fileName);
        }
    }

    /**
     * Takes the JSON that the course or firmware page sends (the golf server's answer: "code" and
     * "data"), fetches each file it names and sends the files to the device one after another.
     * Course files take their names from the queue the page set; a firmware file goes as
     * firmware.bin.
     */
    public void parseGolfDbJson(String json) {
        final List<Call<ResponseBody>> calls = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(json);
            JSONArray data = object.getJSONArray("data");
            // The choice rests on the raw text: any occurrence of "club_id" anywhere in the JSON
            // means course files, otherwise one firmware file.
            if (json.contains("club_id")) {
                GolfDbData golfDbData = new GolfDbData(object.optInt("code"), data);
                for (GolfDbData.ClubDbItem item : golfDbData.items) {
                    calls.add(ApiClientFactory.getApi().fetchGolfDb(item.binDataUri));
                    // Names are taken in item order. With two items and one queued name, the first
                    // file gets that name and the second gets "<clubId>.gdb".
                    names.add(fileNameQueue.isEmpty() ? item.clubId + ".gdb" : fileNameQueue.poll());
                }
            } else {
                // Only the first element of "data" is used for firmware.
                calls.add(ApiClientFactory.getApi().fetchFirmware(data.getJSONObject(0).getString("fw_data_uri")));
                names.add(PacketBuilder.FIRMWARE_FILE);
            }
        } catch (JSONException e) {
            // On a parse error nothing is fetched or sent.
            AppLog.error(TAG, "parseGolfDbJson: " + e);
            return;
        }
        // Retrofit's execute blocks, so the downloads run on their own thread, one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<List<byte[]>> files = new ArrayList<>();
                try {
                    for (int i = 0; i < calls.size(); i++) {
                        // A null body makes bytes() throw NullPointerException, which is caught
                        // below with network errors.
                        ResponseBody body = calls.get(i).execute().body();
                        files.add(PacketBuilder.buildFile(names.get(i), body.bytes()));
                    }
                } catch (IOException | NullPointerException e) {
                    AppLog.error(TAG, "fetch failed: " + e);
                    // A single failure drops the whole batch: nothing is posted, so no file of
                    // this batch reaches the queue.
                    return;
                }
                // The queue is changed only on the main thread, the same thread that handles the
                // ACKs which pull from it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        outgoingFiles.addAll(files);
                        sendNextFile();
                    }
                });
            }
        }).start();
    }

    private void sendNextFile() {
        if (outgoingFiles.isEmpty()) {
            // An empty queue means the batch is done, so the page's progress is closed here.
            WebAppInterface.getInstance(this).dismissProgress();
            return;
        }
        // The head file is removed and all of its packets are written back to back. The next file
        // is sent only on the ACK handled in onPacket.
        for (byte[] packet : outgoingFiles.poll()) {
            sendPacket(packet);
        }
    }

    /**
     * Shows the dialog, asks the device for its score cards one by one, stores each as a Record
     * and moves the progress from 0 to 100; closes the dialog when all have come.
     */
    public void requestScoreCard(AlertDialog dialog, TextView progressText, ProgressBar progressBar) {
        scoreDialog = dialog;
        scoreProgressText = progressText;
        scoreProgressBar = progressBar;
        // scoreCount is not reset here; it comes from the device's reply to the list request
        // below.
        scoreReceived = 0;
        dialog.show();
        // Asks for the number of cards. onPacket then requests card 0, or finishes at once if the
        // count is 0.
        sendPacket(PacketBuilder.buildPacket(PacketBuilder.CMD_SCORE_LIST, (byte) 0));
    }

    private void onScoreCard(String fileName, byte[] data) {
        // The card bytes are read as UTF-8 text. Whether a duplicate is skipped is decided by the
        // repository.
        RecordRepository.getInstance(this).insertRecordIfAbsent(parseScoreCard(fileName, new String(data, StandardCharsets.UTF_8)));
        scoreReceived++;
        // Integer division: with 3 cards the progress shows 33, 66, then 100.
        showScoreProgress(scoreReceived * 100 / scoreCount);
        if (scoreReceived < scoreCount) {
            // The cast keeps the low 8 bits, so an index up to 254 goes out as the same unsigned
            // byte the count arrived in.
            sendPacket(PacketBuilder.buildPacket(PacketBuilder.CMD_SCORE_FILE, (byte) scoreReceived));
        } else {
            finishScoreCards();
        }
    }

    private void showScoreProgress(int percent) {
        scoreProgressText.setText(String.valueOf(percent));
        scoreProgressBar.setProgress(percent);
    }

    private void finishScoreCards() {
        if (scoreDialog != null) {
            scoreDialog.dismiss();
            scoreDialog = null;
        }
    }

    /**
     * A score card as the device keeps it: "KEY=value" lines (DATE, CLUB_KR, CLUB_EN, ZONE, AREA,
     * MAP_VER, USER_DATA_VER) and a "HOLE=course,hole,par,score" line per hole, "-" where none.
     */
    static Record parseScoreCard(String fileName, String text) {
        Record record = new Record();
        record.setFileName(fileName);
        // LinkedHashMap keeps the courses in the order their first HOLE line appears.
        Map<String, List<RecordDetails>> courses = new LinkedHashMap<>();
        // A "\r\n" ending leaves "\r" at the end of each line, and trim removes it.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' are skipped, and keys not listed below are ignored.
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "DATE": record.setClubVisitDate(value); break;
                case "CLUB_KR": record.setClubNameKr(value); break;
                case "CLUB_EN": record.setClubNameEn(value); break;
                case "ZONE": record.setZone(value); break;
                case "AREA": record.setArea(value); break;
                case "MAP_VER": record.setMapVer(value); break;
                case "USER_DATA_VER": record.setUserDataVer(value); break;
                case "HOLE":
                    // "A,1,4,5" puts hole 1, par 4, score 5 under course "A". A value with fewer
                    // than four fields throws ArrayIndexOutOfBoundsException.
                    String[] hole = value.split(",");
                    if (!courses.containsKey(hole[0])) {
                        courses.put(hole[0], new ArrayList<RecordDetails>());
                    }
                    courses.get(hole[0]).add(new RecordDetails(hole[0], hole[1], hole[2], hole[3]));
                    break;
                default:
                    break;
            }
        }
        record.setClubDetailsMap(courses);
        return record;
    }

    private void onPacket(PacketBuilder.Packet packet) {
        switch (packet.cmd) {
            case PacketBuilder.CMD_VERSION:
                // The two bytes are little-endian: payload {0x05, 0x01} gives 0x0105 = 261. Shift
                // binds tighter than |, so no extra parentheses are needed.
                AppPrefs.getInstance(this).setFirmwareVersion((packet.payload[0] & 0xFF) | (packet.payload[1] & 0xFF) << 8);
                break;
            case PacketBuilder.CMD_SCORE_LIST:
                // The count is one unsigned byte, 0 to 255. With 0 the dialog closes at 100% and
                // no card is requested.
                scoreCount = packet.payload[0] & 0xFF;
                if (scoreCount == 0) {
                    showScoreProgress(100);
                    finishScoreCards();
                } else {
                    sendPacket(PacketBuilder.buildPacket(PacketBuilder.CMD_SCORE_FILE, (byte) 0));
                }
                break;
            case PacketBuilder.CMD_ACK:
                // Only an ACK whose first byte is CMD_FILE_END and whose second is 0 advances the
                // queue. Any other ACK leaves the queue waiting.
                if (packet.payload[0] == PacketBuilder.CMD_FILE_END && packet.payload[1] == 0) {
                    sendNextFile();
                }
                break;
            default:
                // A finished file counts as a score card only while the score dialog is open.
                // Otherwise it is dropped.
                byte[] file = fileReceiver.accept(packet);
                if (file != null && scoreDialog != null) {
                    onScoreCard(fileReceiver.name, file);
                }
                break;
        }
    }

    private void setBleState(int state) {
        bleState = state;
        if (state == 20) {
            // State 20 needs bluetoothDevice to be set, because its name is read here.
            connectedDeviceName = bluetoothDevice.getName();
            AppPrefs.getInstance(this).setDeviceName(connectedDeviceName);
            deviceText.setText(connectedDeviceName);
        } else {
            connectedDeviceName = "";
            deviceText.setText(R.string.main_not_connected);
        }
        // Screens that are registered for "action.bleState" get the new state as the "bleState"
        // int extra.
        Intent intent = new Intent("action.bleState");
        intent.putExtra("bleState", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(state == 20);
        }
    }

    /** Closes the link; with closeDialog, a score-card transfer under way stops and its dialog closes. */
    public void disconnect(boolean closeDialog) {
        if (closeDialog) {
            // Clearing the dialog reference also makes any file that arrives later be dropped
            // instead of stored.
            finishScoreCards();
        }
        // The queue is always emptied, so an ACK after a reconnect cannot send a file left from
        // before.
        outgoingFiles.clear();
        if (uartService != null) {
            uartService.disconnect();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            uartService = ((UartService.LocalBinder) binder).getService();
            // If initialization fails, the service is kept but no connection is tried.
            if (!uartService.initialize()) {
                AppLog.error(TAG, "Unable to initialize Bluetooth");
                return;
            }
            String address = AppPrefs.getInstance(MainActivity.this).getDeviceAddress();
            // Reconnects on its own only when BLE is enabled in the prefs and an address is saved.
            // The device is set before connect so that setBleState can read its name.
            if (AppPrefs.getInstance(MainActivity.this).isBleEnabled() && !address.isEmpty()) {
                setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
                uartService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uartService = null;
        }
    };

    private final BroadcastReceiver uartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.debug(TAG, action);
            // Notifications on the TX characteristic are turned on before the state becomes
            // connected. The first packet asks for the firmware version.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                uartService.enableTxNotification();
                setBleState(20);
                sendPacket(PacketBuilder.buildPacket(PacketBuilder.CMD_VERSION, (byte) 0));
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                // close runs before the state change, so listeners see 21 only after the GATT is
                // closed.
                uartService.close();
                setBleState(21);
            } else if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                uartService.disconnect();
            } else if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                byte[] data = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                if (data != null) {
                    for (PacketBuilder.Packet packet : packetReader.feed(data)) {
                        onPacket(packet);
                    }
                }
            } else if (action.equals("action.remove.device")) {
                // With the saved address empty, the next service connection does not reconnect.
                AppPrefs.getInstance(MainActivity.this).setDeviceAddress("");
                AppPrefs.getInstance(MainActivity.this).setDeviceName("");
                disconnect(false);
            } else if (action.equals("action.logout")) {
                SocialLoginManager socialLoginManager = SocialLoginManager.getInstance(MainActivity.this);
                socialLoginManager.logoutFacebook();
                socialLoginManager.logoutNaver();
                com.kakao.auth.Session.getCurrentSession().close();
                // Every provider session is closed and the token is cleared before this screen is
                // replaced by the login screen.
                AppPrefs.getInstance(MainActivity.this).setUserToken(null);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocialLoginManager socialLoginManager = SocialLoginManager.getInstance(this);
        // Without a login this screen finishes before instance is set or anything is registered or
        // bound; onDestroy relies on that.
        if (!(socialLoginManager.isFacebookLoggedIn() || socialLoginManager.isNaverLoggedIn() || socialLoginManager.isKakaoLoggedIn())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        instance = this;

        deviceText = findViewById(R.id.tv_main_device);
        findViewById(R.id.btn_main_scorecard).setOnClickListener(this);
        findViewById(R.id.btn_main_record).setOnClickListener(this);
        findViewById(R.id.btn_main_golf_db).setOnClickListener(this);
        findViewById(R.id.btn_main_firmware).setOnClickListener(this);
        findViewById(R.id.btn_main_more).setOnClickListener(this);
        findViewById(R.id.btn_main_help).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        filter.addAction("action.remove.device");
        filter.addAction("action.logout");
        // The receiver is registered before the bind, so broadcasts caused by the auto-reconnect
        // in onServiceConnected are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, filter);
        bindService(new Intent(this, UartService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips the cleanup for a screen that finished at the login check, since it registered and
        // bound nothing, and for any object that is no longer the current instance.
        if (instance != this) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uartReceiver);
        unbindService(serviceConnection);
        uartService = null;
        // The static state outlives the activity, so it is reset here for the next MainActivity.
        bleState = 21;
        instance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_log_view, Menu.NONE, R.string.main_log_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_log_view) {
            startActivity(new Intent(this, LogViewActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPage(String startPage) {
        Intent intent = new Intent(this, FineCaddieActivity.class);
        intent.putExtra("startPage", startPage);
        // The page gets the state as it was when opened. Later changes reach it through the
        // "action.bleState" broadcast.
        intent.putExtra("bleState", bleState);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_scorecard:
                openPage("scorecard");
                break;
            case R.id.btn_main_golf_db:
                openPage("golfDb");
                break;
            case R.id.btn_main_firmware:
                openPage("firmware");
                break;
            case R.id.btn_main_more:
                openPage("etc");
                break;
            case R.id.btn_main_record:
                startActivity(new Intent(this, RecordListActivity.class));
                break;
            case R.id.btn_main_help:
                showHelpDialog();
                break;
        }
    }
}
