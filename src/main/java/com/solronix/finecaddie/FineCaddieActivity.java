/*
 * Hosts the app's web-based screens (scorecard, golf course database, firmware and a general page)
 * in one WebView inside a toolbar and drawer shell, and connects those pages to Bluetooth device
 * selection, image uploads and location prompts. onCreate sets up the toolbar, the drawer, cookies
 * restored from AppPrefs, the WebView clients and a local broadcast receiver, then loads the page
 * named by the launching intent's "startPage" extra. Drawer selections load other asset pages and
 * set clearHistoryPending, so that the next finished load wipes the back history. Device-list,
 * Bluetooth-enable and image-chooser results all return through onActivityResult, which routes
 * them by request code. BLE state and the selected device live in MainActivity statics, and the
 * connect button's drawable mirrors that state.
 */
package com.solronix.finecaddie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.finecaddie.packet.UriUtils;
import com.solronix.finecaddie.web.FirmwareFragment;
import com.solronix.finecaddie.web.GolfDbFragment;
import com.solronix.finecaddie.web.ScorecardFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class FineCaddieActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ScorecardFragment.ScorecardListener, FirmwareFragment.FirmwareListener, GolfDbFragment.GolfDbListener, View.OnClickListener {
    public static final String TAG = FineCaddieActivity.class.getSimpleName();
    /**
     * Static handle to the live activity, set in onCreate and set back to null in finish().
     */
    public static FineCaddieActivity instance = null;
    /**
     * Also used as the location permission request code, so a grant arriving in
     * onRequestPermissionsResult goes straight on to open the device list.
     */
    private static final int REQUEST_SELECT_DEVICE = 1000;
    private static final int REQUEST_ENABLE_BT = 2000;
    /**
     * Always the same object as this; anonymous listeners and dialogs use it as their Context and
     * Activity.
     */
    private FineCaddieActivity activity;
    private OutlineTextView titleText;
    private NavigationView navigationView;
    private ImageView navHeaderImage;
    private Toolbar toolbar;
    private ImageButton burgerButton;
    ActionBarDrawerToggle drawerToggle;
    private ImageButton connectButton;
    /**
     * Set just before a drawer page is loaded and consumed once in onPageFinished, so the section
     * the user left is not reachable with Back.
     */
    private boolean clearHistoryPending = false;
    /**
     * Created in onCreate and added by attachGolfDb without a container view; the 1001 and 1002
     * permission results call into it.
     */
    private GolfDbFragment golfDbFragment;
    private CustomWebview webView;
    /**
     * Pending callback from onShowFileChooser; each one is answered exactly once, with results or
     * with null, and then set to null so it is not answered twice.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Single-Uri callback served by the pre-Lollipop branch of the chooser result handling.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * "file:" path of the temp file handed to the camera; parseResultUri falls back to it when the
     * result intent carries no data string. It is not cleared after use.
     */
    private String cameraImagePath;
    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile appends a
     * random number and ".jpg", so two calls within the same second still get distinct files. It
     * throws IOException when the Pictures directory cannot be written.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        AppLog.debug(TAG, "imageFileName : " + imageFileName);
        // The file is created on disk immediately, so the camera has an existing target to write
        // into.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Reduces a chooser result to one Uri. When the intent is null or has an empty data string,
     * which is the case after a camera capture to EXTRA_OUTPUT, it returns the prepared camera
     * path, or null if none was prepared. Otherwise it uses the data string directly on Lollipop
     * and later, and on older versions it resolves a filesystem path through UriUtils and prefixes
     * "file:".
     */
    private Uri parseResultUri(Intent data) {
        Uri results = null;
        String dataString = null;
        if ((data == null || TextUtils.isEmpty(data.getDataString()))) {
            if (cameraImagePath != null) {
                dataString = cameraImagePath;
            }
            if (dataString == null) {
                return null;
            }
            results = Uri.parse(dataString);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dataString = data.getDataString();
            } else {
                dataString = "file:" + UriUtils.getPath(this, data.getData());
            }
            results = Uri.parse(dataString);
        }

        return results;
    }

    /**
     * Needs the activity field to be set first, because WebAppInterface and the dialogs use it. It
     * must also run before any loadUrl, so the JS bridge and clients are in place for the first
     * page.
     */
    private void setupWebView() {
        webView = findViewById(R.id.wv_fine_main);

        WebSettings webSettings = webView.getSettings();
        WebAppInterface webAppInterface = new WebAppInterface(activity);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);

        // Page scripts reach the bridge as the global object "finecaddie"; the name must match
        // what the asset pages call.
        webView.addJavascriptInterface(webAppInterface, "finecaddie");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The cookie is only read for logging here; it does not change the load.
                String cookie = CookieManager.getInstance().getCookie(url);
                AppLog.debug(TAG, "url : " + url);
                AppLog.debug(TAG, "cookie : " + cookie);

                // Clearing only after the new page has finished leaves that page as the only
                // history entry. onBackPressed then finds no web history and falls through to the
                // activity.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                    AppLog.debug(TAG, "clearHistory");
                }

                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbacks, FileChooserParams fileChooserParams) {
                // An earlier request that is still pending is answered with null before the new
                // callback replaces it, so the WebView's previous file input is released.
                if (FineCaddieActivity.this.filePathCallbacks != null) {
                    FineCaddieActivity.this.filePathCallbacks.onReceiveValue(null);
                }
                FineCaddieActivity.this.filePathCallbacks = filePathCallbacks;

                startChooser();
                // Returning true tells the WebView that the app owns this request and will answer
                // the callback later from onActivityResult.
                return true;
            }

            private void startChooser() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;

                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                        AppLog.debug(TAG, "1");
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                        AppLog.error("erorr", ex.toString());
                    }
                    if (photoFile != null) {
                        AppLog.debug(TAG, "2");
                        // The recorded path lets parseResultUri recover the photo when the camera
                        // returns no data; the same file is passed as EXTRA_OUTPUT so the capture
                        // is written there.
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        AppLog.debug(TAG, "3");
                        // With no file there is nowhere for the camera to write, so the camera
                        // option is dropped from the chooser.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    AppLog.debug(TAG, "4");
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    AppLog.debug(TAG, "5");
                    // An empty array leaves only the content picker in the chooser.
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Request code 1 is matched by the chooser case in onActivityResult.
                startActivityForResult(chooserIntent, 1);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                AppLog.debug(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                if (message.equals("gps")) {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(R.string.permission_title_gps);
                        alertDialog.setMessage(R.string.setting_message_gps);
                        alertDialog.setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert is confirmed before the settings screen opens, so the
                                // page is not left blocked while the user is away.
                                result.confirm();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.setting_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        // GPS is already on; release the pending alert
                        result.confirm();
                    }
                } else {
                    try {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setMessage(message);
                        alertDialog.setPositiveButton(R.string.notice_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                        // The dialog cannot be cancelled, so the user must press OK, and that
                        // button is what confirms this alert.
                        alertDialog.setCancelable(false);
                        alertDialog.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.error("erorr", e.toString());
                    }
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirm dialogs keep the WebView's default handling.
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Restores the cookie strings saved in AppPrefs into the WebView's CookieManager for the API
     * base URL. On Lollipop and later they are added on top of any existing cookies. Older
     * versions first remove all cookies, including session cookies, through CookieSyncManager and
     * then set the saved ones. A null set adds nothing. onCreate calls this before the first page
     * loads, so that request carries the cookies.
     */
    private void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        Set<String> cookieSet = AppPrefs.getInstance(activity).getCookies();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (cookieSet != null) {
                for (String cookie : cookieSet) {
                    cookieManager.setCookie("http://api.golf-portal.example/caddie/", cookie);
                    AppLog.debug(TAG, "cookie1 : " + cookie);
                }
            }
        } else {
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
            if (cookieSet != null) {
                for (String cookie : cookieSet) {
                    cookieManager.setCookie("http://api.golf-portal.example/caddie/", cookie);
                    AppLog.debug(TAG, "cookie2 : " + cookie);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
        AppLog.debug(TAG, "finish()");
        instance = null;
    }

    /** GolfDbFragment runs its location-permission flow where the golf-course page is shown. */
    private void attachGolfDb() {
        if (!golfDbFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(golfDbFragment, GolfDbFragment.TAG).commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_golf_db_download) {
            attachGolfDb();
            clearHistoryPending = true;
            titleText.setText(R.string.title_toolbar_download_db);
            webView.loadUrl(getString(R.string.assets_golf_clublist_html));
        } else if (id == R.id.nav_fw_download) {
            clearHistoryPending = true;
            titleText.setText(R.string.title_toolbar_download_fw);
            webView.loadUrl(getString(R.string.assets_firmware_html));
        } else if (id == R.id.nav_etc) {
            clearHistoryPending = true;
            titleText.setText(R.string.title_toolbar_more);
            webView.loadUrl(getString(R.string.assets_etc_html));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.debug(TAG, "requestCode : " + requestCode);
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == RESULT_OK && intent != null) {
                    // DeviceListActivity returns the chosen address as a String under the
                    // EXTRA_DEVICE key.
                    String deviceAddress = intent.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    AppLog.debug(TAG, "deviceAddress : " + deviceAddress);

                    // The device is stored in MainActivity's static state. After that, the address
                    // is saved to AppPrefs and the UART service connects to it.
                    MainActivity.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress));

                    if (MainActivity.getBluetoothDevice() != null) {
                        AppPrefs.getInstance(this).setDeviceAddress(deviceAddress);
                        MainActivity.getUartService().connect(deviceAddress);
                    } else {
                        Log.e(TAG, "BluetoothAdapter.getDefaultAdapter().getRemoteDevice(" + deviceAddress + ") == null");
                    }
                }

                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                } else {
                    // User did not enable Bluetooth or an error occurred
                    AppLog.debug(TAG, "BT not enabled");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage(R.string.permission_message_ble);
                    alertDialog.setPositiveButton(getString(R.string.notice_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.create().show();
                }
                break;
            // Answers the WebView's pending file request. The Lollipop and later path wraps the
            // single parsed Uri in an array, and the older path passes it directly. When there is
            // no pending callback, the result is handed to super. On cancel or failure, both
            // callbacks are answered with null, so the page's file input can be used again.
            case 1:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (filePathCallbacks == null) {
                            super.onActivityResult(requestCode, resultCode, intent);
                            return;
                        }
                        Uri[] results = new Uri[]{parseResultUri(intent)};
                        AppLog.debug(TAG, "openFileChooser results : " + results);
                        filePathCallbacks.onReceiveValue(results);
                        // Cleared after answering, so the null-release in onShowFileChooser does
                        // not fire on an already answered callback.
                        filePathCallbacks = null;
                    } else {
                        if (uploadCallback == null) {
                            super.onActivityResult(requestCode, resultCode, intent);
                            return;
                        }
                        Uri result = parseResultUri(intent);
                        AppLog.debug(TAG, "openFileChooser : " + result);
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                } else {

                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(null);
                    }
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(null);
                    }
                    filePathCallbacks = null;
                    uploadCallback = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack()) {
                AppLog.debug(TAG, "goback");
                webView.goBack();
            } else {
                AppLog.debug(TAG, "back");
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toolbar_burger:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.btn_toolbar_connect:
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // 21 is also the value that makes onCreate and the receiver show the connect
                    // drawable, so the button opens the device list while it shows that drawable.
                    if (MainActivity.getBleState() == 21) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Android M Permission check
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                // When the system says a rationale is due, an explanation dialog
                                // comes first and OK then requests the permission. Cancel does
                                // nothing.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle(R.string.permission_title_gps);
                                    alertDialog.setMessage(R.string.permission_message_gps);
                                    alertDialog.setPositiveButton(R.string.notice_ok, new DialogInterface.OnClickListener() {
                                        @SuppressLint("NewApi")
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Requested under REQUEST_SELECT_DEVICE, so a grant
                                            // continues in onRequestPermissionsResult by opening
                                            // the device list.
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_SELECT_DEVICE);
                                        }
                                    });
                                    alertDialog.setNegativeButton(R.string.notice_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    alertDialog.create().show();
                                } else {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_SELECT_DEVICE);
                                }
                            } else {
                                // GPS permission is granted
                                if (DeviceListActivity.getInstance() != null) {
                                    return;
                                }
                                Intent newIntent = new Intent(FineCaddieActivity.this, DeviceListActivity.class);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                            }
                        } else {
                            if (DeviceListActivity.getInstance() != null) {
                                return;
                            } else {
                                Intent newIntent = new Intent(FineCaddieActivity.this, DeviceListActivity.class);
                                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                            }
                        }
                    } else {
                        //Disconnect button pressed
                        if (MainActivity.getBluetoothDevice() != null) {
                            AppLog.debug(TAG, "disconnect() 1");
                            MainActivity.getUartService().disconnect();
                        }
                    }

                } else {
                    // bt disable
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fine_caddie);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity = this;
        instance = this;

        toolbar = findViewById(R.id.toolbar_finecaddie);
		Drawable connectBtnDrawable = getResources().getDrawable(R.drawable.main_btn_connect_n, getTheme());
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // The toolbar height is the connect drawable's height plus a tenth of it, using integer
        // division; for example 120 px gives 120 + 12 = 132.
        params.height = connectBtnDrawable.getIntrinsicHeight() + (connectBtnDrawable.getIntrinsicHeight() / 10);

        setSupportActionBar(toolbar);
        try {
            // The action bar title is hidden because titleText shows the title. A failure here is
            // only logged.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle("");
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("erorr", ex.toString());
        }

        syncCookies();

        golfDbFragment = GolfDbFragment.newInstance("", "");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be opened by swiping, but openDrawer still opens it
        // when the burger button or the toolbar navigation is tapped.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle's own hamburger icon is hidden; the separate burger ImageButton takes that
        // role.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        drawerToggle.syncState();

        Intent bleIntent = getIntent();
        titleText = findViewById(R.id.tv_toolbar_title);
        burgerButton = findViewById(R.id.btn_toolbar_burger);
        burgerButton.setOnClickListener(this);
        connectButton = findViewById(R.id.btn_toolbar_connect);
        connectButton.setOnClickListener(this);

        // A missing extra defaults to 21, which shows the connect drawable.
        if (bleIntent.getIntExtra("bleState", 21) == 21) {
            connectButton.setBackgroundResource(R.drawable.btn_connect_small);
        } else {
            connectButton.setBackgroundResource(R.drawable.btn_disconnect_small);
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View navHeaderView = navigationView.getHeaderView(0);
        navHeaderImage = navHeaderView.findViewById(R.id.img_nav_header);
        navHeaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header image closes this activity through finish().
                finish();
            }
        });

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location permission is requested through MainActivity only when the GPS provider is
        // enabled.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MainActivity.requestLocationPermission();

        }

        AppLog.debug(TAG, "cur cookie : " + CookieManager.getInstance().getCookie("http://api.golf-portal.example/caddie/"));

        setupWebView();

        // Four local actions are handled: logout, device removal and the finish action close the
        // activity, and bleState updates the connect button.
        IntentFilter notiIntentFilter = new IntentFilter();
        notiIntentFilter.addAction("action.logout");
        notiIntentFilter.addAction("action.bleState");
        notiIntentFilter.addAction("action.remove.device");
        notiIntentFilter.addAction("action.caddieActivityFinish");
        LocalBroadcastManager.getInstance(this).registerReceiver(bleStateReceiver, notiIntentFilter);


        // "scorecard", "golfDb" and "firmware" select their pages, and any other value loads the
        // general page. Only golfDb attaches the fragment, and scorecard checks no drawer item.
        // clearHistoryPending is not set, because this is the first load and there is no history
        // yet.
        String strStartFragment = bleIntent.getStringExtra("startPage");
        AppLog.debug(TAG, "strStartFragment : " + strStartFragment);
        if (strStartFragment.equals("scorecard")) {
            titleText.setText(R.string.title_toolbar_scorecard);
            webView.loadUrl("file:///android_asset/scorecard-main.html");
        } else if (strStartFragment.equals("golfDb")) {
            attachGolfDb();
            navigationView.setCheckedItem(R.id.nav_golf_db_download);
            titleText.setText(R.string.title_toolbar_download_db);
            webView.loadUrl(getString(R.string.assets_golf_clublist_html));
        } else if (strStartFragment.equals("firmware")) {
            navigationView.setCheckedItem(R.id.nav_fw_download);
            titleText.setText(R.string.title_toolbar_download_fw);
            webView.loadUrl(getString(R.string.assets_firmware_html));
        } else {
            navigationView.setCheckedItem(R.id.nav_etc);
            titleText.setText(R.string.title_toolbar_more);
            webView.loadUrl(getString(R.string.assets_etc_html));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true keeps the default menu handling from running.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLog.debug(TAG, "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLog.debug(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SELECT_DEVICE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(FineCaddieActivity.this, DeviceListActivity.class), REQUEST_SELECT_DEVICE);
        }
        if (requestCode == 1001) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                golfDbFragment.requestAroundClubs(true);

            }
        }
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                golfDbFragment.requestAroundClubs(true);

            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.debug(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        // Before Lollipop, the CookieSyncManager created in syncCookies is stopped on each resume,
        // before super runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug(TAG, "onStop");
    }

    private BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A bleState intent without the extra defaults to 21 and shows the connect drawable,
            // as in onCreate.
            if (intent.getAction().equals("action.logout")) {
                AppLog.debug(TAG, "action.logout");
                finish();
            } else if (intent.getAction().equals("action.bleState")) {
                AppLog.debug(TAG, "action.bleState");
                if (intent.getIntExtra("bleState", 21) == 21) {
                    connectButton.setBackgroundResource(R.drawable.btn_connect_small);
                } else {
                    connectButton.setBackgroundResource(R.drawable.btn_disconnect_small);
                }
            } else if (intent.getAction().equals("action.remove.device")) {
                AppLog.debug(TAG, "action.remove.device");
                finish();
            } else if (intent.getAction().equals("action.caddieActivityFinish")) {
                AppLog.debug(TAG, "action.caddieActivityFinish");
                finish();
            }
        }
    };
}
