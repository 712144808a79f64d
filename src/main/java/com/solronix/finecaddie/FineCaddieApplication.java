/*
 * Application subclass that provides a static accessor and installs multidex. At startup it
 * initialises AppPrefs and file logging, and it caches the most accurate last known location.
 * updateLastLocation scans the enabled providers, keeps the fix with the smallest accuracy radius,
 * pushes it to WebAppInterface and stores a copy that getLastLocation returns.
 */
package com.solronix.finecaddie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.List;

public class FineCaddieApplication extends MultiDexApplication {
    @SuppressLint("StaticFieldLeak")
    private static volatile FineCaddieApplication instance = null;

    private static Location lastLocation = null;

    /**
     * Throws IllegalStateException before onCreate has run or after onTerminate.
     */
    public static FineCaddieApplication getInstance() {
        if (instance == null)
            throw new IllegalStateException("appliaction illegalState");
        return instance;
    }

    /**
     * On Android M and later it does nothing unless fine location is granted. When no provider has
     * a fix, it returns and keeps the previously cached location. A smaller getAccuracy radius
     * wins: a 40 m network fix is replaced by an 8 m GPS fix.
     */
    public void updateLastLocation() {
        int permission;
        Location location;
        Location bestLocation = null;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> arrProviders = lm.getProviders(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permission == PackageManager.PERMISSION_GRANTED) {
                for (String strProvider : arrProviders) {
                    location = lm.getLastKnownLocation(strProvider);
                    if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                        bestLocation = location;
                    }
                }
                if (bestLocation == null) {
                    return;
                }
                WebAppInterface wai = WebAppInterface.getInstance(this);
                wai.updateLocation(bestLocation);
                // A copy is cached, so later changes to the provider's Location object do not
                // alter the stored fix.
                lastLocation = new Location(bestLocation);
            }
        } else {
            for (String strProvider : arrProviders) {
                location = lm.getLastKnownLocation(strProvider);
                if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = location;
                }
            }
            if (bestLocation == null) {
                return;
            }
            WebAppInterface wai = WebAppInterface.getInstance(this);
            wai.updateLocation(bestLocation);
            lastLocation =new Location(bestLocation);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.getInstance(this);
        // Logging, including the file log, is switched on for the whole process here, and the log
        // directory is placed on external storage.
        AppLog.enabled = true;
        AppLog.fileLogging = true;
        AppLog.startFileLogging(Environment.getExternalStorageDirectory() + File.separator + "com.solronix.finedev");

    }

    @Override
    public void onTerminate() {

        // Cleared so that getInstance throws after termination.
        instance = null;
        super.onTerminate();
    }
}
