/*
 * Bridge between the app's WebView pages and the native side: methods marked @JavascriptInterface
 * can be called from page scripts, and the rest are for native code. All state is static, so every
 * instance shares one context, one progress dialog, the last known location and one timeout
 * handler. A golf database or firmware request goes through receiveGolfJson, which shows a
 * progress dialog, starts a 7-second timeout and hands the JSON to MainActivity. dismissProgress
 * must then close the dialog and cancel the timeout; otherwise the timeout closes it and shows an
 * error toast. Other calls forward to MainActivity, AppPrefs or local broadcasts.
 */
package com.solronix.finecaddie;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solronix.finecaddie.web.GolfDbFragment;
import com.solronix.finecaddie.packet.PacketBuilder;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;

public class WebAppInterface {

    private static final String TAG = WebAppInterface.class.getSimpleName();
    private static WebAppInterface instance;

    public static WebAppInterface getInstance(Context context) {
        if (instance == null) {
            // getInstance passes the application context, which the constructor keeps only when no
            // context is stored yet.
            instance = new WebAppInterface(context.getApplicationContext());
        }
        return instance;
    }

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static ProgressDialog progressDialog;
    private static double longitude;
    private static double latitude;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that first loads
     * this class.
     */
    private static Handler handler = new Handler();
    private static Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("web", "run");
            if (progressDialog != null) {
                AppLog.debug("web", "run2");
                // The dialog is dismissed but the field is not cleared. Since it no longer shows,
                // the next receiveGolfJson call can still open a new one.
                progressDialog.dismiss();
                Toast.makeText(context, R.string.error_timeout_device_response, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Instantiate the interface and set the context; an application context never replaces the
     * activity that FineCaddieActivity gave.
     */
    WebAppInterface(Context c) {
        // An activity or any other non-Application context always replaces the stored one, while
        // an Application context is taken only when none is stored. Example: after an activity was
        // stored, getInstance's application context leaves it in place.
        if (context == null || !(c instanceof android.app.Application)) context = c;
    }

    @JavascriptInterface
    public void checkWritePermission() {
        AppLog.debug("Web", "checkWritePermission ");
        MainActivity.requestStoragePermission();
    }

    /**
     * Not exposed to JavaScript. Clears the dialog reference and removes any pending timeout, so a
     * late timeout cannot show its toast after a successful reply.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        AppLog.debug("web", "mHandler.removeCallbacks(mTimeoutRunnable)");
        handler.removeCallbacks(timeoutRunnable);
    }

    public double getLatitude() {
        AppLog.debug("WebAppInterface", String.format("%.6f", latitude));
        return latitude;
    }

    /**
     * A null location leaves the previous coordinates; until the first update both stay 0.0.
     */
    public void updateLocation(Location newLocation) {
        if (newLocation != null) {
            latitude = newLocation.getLatitude();
            longitude = newLocation.getLongitude();

            AppLog.debug("WebAppInterface", String.format("%.6f", latitude));
            AppLog.debug("WebAppInterface", String.format("%.6f", longitude));
        }
    }

    /**
     * Get last stored BLE status and return the value
     * 앱에 저장된 마지막 BLE 상태값 반환
     *
     * @return true : BLE on / false : BLE off
     */
    @JavascriptInterface
    public boolean getBleAutoStart() {
        return AppPrefs.getInstance(context).isBleEnabled();
    }

    /**
     * 기기와의 연결 상태 확인
     *
     * @return true : 연결 상태 / false : 비연결 상태
     */
    @JavascriptInterface
    public boolean getConnectionState() {
        // 20: connected state
        return MainActivity.getBleState() == 20;
    }

    @JavascriptInterface
    public String getCurrentLatitude() {
        AppLog.debug("WebAppInterface", "getCurrentLatitude " + String.format("%.6f", latitude));
        // Locale.US forces a dot as the decimal separator for the page, so 37.5 becomes
        // '37.500000'; the log line above uses the default locale.
        return String.format(Locale.US, "%.6f", latitude);
    }

    @JavascriptInterface
    public String getCurrentLongitude() {
        AppLog.debug("WebAppInterface", "getCurrentLongitude " + String.format("%.6f", longitude));
        return String.format(Locale.US, "%.6f", longitude);
    }

    /**
     * Return the caddy application's current version.
     * 캐디 어플리케이션 버전 Return
     *
     * @return version text ex) 1.0.0
     */
    @JavascriptInterface
    public String getCurrentVersion() {
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Fallback when there is no context or the package lookup fails.
        return "1.0.0";
    }

    /**
     * Return the connected device's name prefix.
     * 연결된 장치명 Return
     *
     * @return Device name part before '_'
     */
    @JavascriptInterface
    public String getDeviceName() {
        String deviceName = MainActivity.connectedDeviceName;
        String deviceNickname = "";

        if (deviceName != null) {
            try {
                // Takes the text before the first underscore: 'UPX1000_A1' gives 'UPX1000'.
                // Without an underscore, indexOf returns -1 and substring throws; the caught
                // exception leaves the empty string. A null name also gives an empty string.
                deviceNickname = deviceName.substring(0, deviceName.indexOf("_"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceNickname;
    }

    /**
     * Return the device's firmware version.
     * 기기의 펌웨어 버전 Return
     *
     * @return firmware version
     */
    @JavascriptInterface
    public int getFirmwareVersion() {
        // 21: disconnected state
        if (MainActivity.getBleState() == 21) {
            return 0;
        } else {
            // Any state other than disconnected returns the last version saved in preferences,
            // which is 0 if none was stored.
            return AppPrefs.getInstance(context).getFirmwareVersion();
        }
    }

    /**
     * 본체 도움말 띄우기 및 FineCaddieActivity 종료
     */
    @JavascriptInterface
    public void openHelfWindow() {
        FineCaddieActivity.instance.finish();
        MainActivity.getInstance().showHelpDialog();
    }

    /**
     * 전달받은 URL을 열 수 있는 App을 열도록 요청
     *
     * @param URL 데이터 출처
     */
    @JavascriptInterface
    public void openUrl(String URL) {
        AppLog.debug("Web", "openUrl " + URL);
        // ACTION_VIEW lets the system pick an app that handles the URL's scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void receiveFwJson(String fwJson) {
        AppLog.debug("Web", "fwjson " + fwJson);
    }

    /**
     * 기기에 골프장 업데이트 정보를 전달
     *
     * @param golfInfoArray 골프장 정보 배열
     */
    @JavascriptInterface
    public void receiveGolfId(String[] golfInfoArray) {
        for (String element : golfInfoArray) {
            AppLog.debug("Web", element);
        }

        // These class-name checks only affect logging.
        if (context.getClass().getSimpleName().equals(GolfDbFragment.class.getSimpleName())) {
            AppLog.debug("Web", "GolfdbFragment");
        } else if (context.getClass().getSimpleName().equals(FineCaddieActivity.class.getSimpleName())){
            AppLog.debug("Web", "FineCaddieActivity");
        }

        AppLog.debug("Web", context.getClass().getSimpleName());

        // The update command packet is sent before the names are queued on MainActivity.
        MainActivity.getInstance().sendPacket(PacketBuilder.buildPacket(PacketBuilder.CMD_UPDATE, (byte) 0));
        MainActivity.getInstance().setFileNameQueue(golfInfoArray);
    }

    @JavascriptInterface
    public void receiveGolfJson(String golfInfoJson) throws JSONException {
        // 21: disconnected state
        if(MainActivity.getBleState() == 21){
            Toast.makeText(context, R.string.notice_try_connect, Toast.LENGTH_SHORT).show();
            return;
        }


        // Only one request runs at a time: a call arriving while the dialog is showing is ignored.
        if(progressDialog != null && progressDialog.isShowing()){
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        // JSON containing 'club_id' is treated as a golf database search and anything else as a
        // firmware search; this only changes the message shown.
        if (golfInfoJson.contains("club_id")) {
            progressDialog.setMessage(context.getString(R.string.notice_search_golfdb));
        } else {
            progressDialog.setMessage(context.getString(R.string.notice_search_fw));
        }
        progressDialog.show();

        // If no dismissProgress call arrives within 7000 ms, timeoutRunnable closes the dialog and
        // shows the timeout toast.
        handler.postDelayed(timeoutRunnable, 7000L);

        MainActivity.getInstance().parseGolfDbJson(golfInfoJson);
    }

    @JavascriptInterface
    public void resetBleInfo() {
        Intent removeDeviceIntent = new Intent();
        removeDeviceIntent.setAction("action.remove.device");
        // Local broadcasts reach only receivers registered in this process for the same action
        // string.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(removeDeviceIntent);
    }

    @JavascriptInterface
    public void runLogout() {
        Intent logoutIntent = new Intent();
        logoutIntent.setAction("action.logout");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);
    }

    @JavascriptInterface
    public void sendLog() {

        // Posting defers the zip and share work until after this call returns, running it on the
        // looper of the thread this method runs on.
        Handler exitHandler = new Handler();
        exitHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.debug(TAG, "sendLog - zip file");
                    String logDir = Environment.getExternalStorageDirectory() + File.separator + "com.solronix.finedev";
                    String outputDir = Environment.getExternalStorageDirectory() + File.separator + "finelog.zip";
                    LogFileSharer logFileSharer = new LogFileSharer(MainActivity.getInstance());
                    // The archive is shared only when zipping succeeded; it is written to the root
                    // of external storage.
                    if(logFileSharer.zipFile(logDir, outputDir)){
                        logFileSharer.shareFile(outputDir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setBleAutoStart(boolean value) {
        AppLog.debug("web", "bleAutoStart "+ String.valueOf(value));
        AppPrefs.getInstance(context).setBleEnabled(value);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
}
