/*
 * Shows the intro screen, logs a digest of each app signing certificate, and then opens
 * MainActivity after a 2-second delay posted on handler. On Android 6.0 (API 23) and later, the
 * delay starts only once the permission flow settles. A notice dialog that cannot be dismissed
 * leads to one system request for every listed permission not yet granted.
 * onRequestPermissionsResult then either asks again for the refused ones, when the system still
 * allows a rationale, or moves on. Every path that moves on posts the same launchMainRunnable, so
 * pressing back can remove a pending launch.
 */
package com.solronix.finecaddie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.security.MessageDigest;
import java.util.ArrayList;

public class IntroActivity extends AppCompatActivity {

    /**
     * Created while the activity is built on the main thread, so it uses that thread's looper and
     * runs launchMainRunnable there when the delay ends.
     */
    private Handler handler = new Handler();

    /**
     * Shared by every path that leaves the intro screen, so the one removeCallbacks call in
     * onBackPressed cancels whichever delayed launch is pending.
     */
    Runnable launchMainRunnable = new Runnable() {
        @Override
        public void run() {
            // 메인화면으로 이동
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            // finish drops the intro from the back stack, so pressing back from MainActivity does
            // not return here.
            finish();

            // fade 애니메이션
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels a launch still waiting out its 2-second delay; without this, MainActivity would
        // open after the user had already left the intro.
        handler.removeCallbacks(launchMainRunnable);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Locks the screen to portrait; the SuppressLint on onCreate silences lint's warning about
        // fixing orientation in code.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*
         * 서명 키의 SHA 해시를 로그에 출력
         */
        try {
            // Logs a Base64 SHA digest of each signing certificate. Base64.DEFAULT ends the text
            // with a newline. Any exception is swallowed, so a failure here only skips the log.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.solronix.finecaddie",
                    PackageManager.GET_SIGNATURES);
            // info.signatures holds each certificate the package was signed with, and each one
            // gets its own digest line, so two certificates log two hashes.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                AppLog.debug("FineCaddie Intro", keyHash);
            }
        }
        catch (Exception e) {
        }

        // get permission for Android M and Higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Here the 2-second launch is posted later by the permission flow, not directly.
            requestRuntimePermissions();
        }
        else {
            // 2초 대기후 메인화면으로 이동
            handler.postDelayed(launchMainRunnable, 2000);
        }
    }

    /**
     * Request runtime permission if version is marshmallow or higher.
     */
    ArrayList<String> permissionsList = new ArrayList<String>();
    /**
     * Set in requestRuntimePermissions and read again in onRequestPermissionsResult, which
     * re-checks each of these permissions instead of reading grantResults.
     */
    ArrayList<String> permissionsToRequest;
    /**
     * Cleared and refilled on every result with the permissions from permissionsToRequest that are
     * still not granted; its first entry decides whether the rationale dialog is shown.
     */
    ArrayList<String> rejectedPermissions = new ArrayList<String>();
    @TargetApi(23)
    private void requestRuntimePermissions() {
        // Five permissions are asked for below Android 12 (API 31), and seven from it on.
        permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.CAMERA);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 Bluetooth 권한 변경
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // Keeps only the permissions not yet granted, in list order; for example, on API 31 with
        // only CAMERA already granted, six of the seven remain.
        permissionsToRequest = filterUngrantedPermissions(permissionsList); // Empty sets filtered
        AppLog.verbose("FineCaddie Intro", "## permissionsToRequest.size() : " + permissionsToRequest.size());

        if (permissionsToRequest.size() > 0 ) { // If have some ungranted permissions.
            // The notice is passed cancelable false, so its OK button is the only way forward from
            // here.
            showNoticeDialog(this
                    , getString(R.string.permission_notice_title)
                    , getString(R.string.permission_notice)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 101 is the only case handled in
                            // onRequestPermissionsResult, so a change here needs the same change
                            // there.
                            requestPermissions(permissionsToRequest.toArray(new
                                    String[permissionsToRequest.size()]), 101);
                        }
                    }, false);
        }
        else {
            // 2초 대기후 메인화면으로 이동
            handler.postDelayed(launchMainRunnable, 2000);
        }
    }

    /**
     * Returns a raw ArrayList, which Java accepts into the ArrayList<String> field with an
     * unchecked warning; only Strings are ever added to it.
     */
    private ArrayList filterUngrantedPermissions(ArrayList<String> permissions){
        ArrayList<String> resultPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                resultPermissions.add(permission);
            }
        }
        return resultPermissions;
    }

    private boolean isMarshmallowOrLater() {
        // An API level above 22 (LOLLIPOP_MR1) means API 23 (M) or later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private boolean isPermissionGranted(String permission) {
        // Starts true so that below API 23, where permissions are granted at install time, every
        // permission counts as granted.
        boolean granted = true;
        if (isMarshmallowOrLater()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppLog.verbose("FineCaddie Intro", "## " + permission + " : " + checkSelfPermission(permission));
                granted = checkSelfPermission(permission) ==  PackageManager.PERMISSION_GRANTED;
            }
        }
        return granted;
    }

    /**
     * Show runtime permission rationale dialog.
     * @param message message.
     * @param okListener listener on ok.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The positive button runs okListener, which in this class asks again for the refused
        // permissions.
        builder.setPositiveButton(getString(R.string.notice_ok), okListener);
        // Cancel moves on without the permissions, as a refusal for good does.
        builder.setNegativeButton(getString(R.string.notice_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.postDelayed(launchMainRunnable, 2000);
            }
        });
        // Not cancelable, so the user must pick OK or Cancel, and the flow cannot stall with no
        // launch posted.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Request runtime permission result
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                AppLog.debug("FineCaddie Intro", "onRequestPermissionsResult");
                // Cleared first so refusals from an earlier round with the same request code do
                // not linger.
                rejectedPermissions.clear();
                // Re-checks the live grant state rather than grantResults, so a permission granted
                // in an earlier round counts as granted here.
                for (String perms : permissionsToRequest) {
                    if (!isPermissionGranted(perms)) {
                        rejectedPermissions.add(perms);
                    }
                }

                if (rejectedPermissions.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first refused permission decides the branch. After a plain
                        // refusal the rationale check is true and the flow loops through the
                        // dialog and another request with code 101; after "don't ask again" it is
                        // false and the app moves on.
                        if (shouldShowRequestPermissionRationale(rejectedPermissions.get(0))) {
                            showRationaleDialog(getString(R.string.noti_permission_agree_all), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks only for the permissions still refused, and the answer
                                    // comes back to this same case.
                                    requestPermissions(rejectedPermissions.toArray(new String[rejectedPermissions.size()]), 101);
                                }
                            });
                        } else {
                            AppLog.debug("FineCaddie Intro", "Some permissions rejected. (Don't show again)");
                            // 2초 대기후 메인화면으로 이동
                            handler.postDelayed(launchMainRunnable, 2000);
                        }
                    }
                } else {
                    AppLog.debug("FineCaddie Intro", "No rejected permissions.");
                    // 2초 대기후 메인화면으로 이동
                    handler.postDelayed(launchMainRunnable, 2000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog with only a positive button; with cancelable false, neither back nor a tap
     * outside closes it.
     */
    protected void showNoticeDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.notice_ok), positiveListener);
        builder.setCancelable(cancelable);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.show();
    }
}
