/*
 * Reads and writes the app's persisted settings in one private SharedPreferences file through a
 * process-wide singleton. Every setter puts one key on a single shared editor and commits it
 * synchronously, so the value is on disk when the setter returns. Getters return fixed defaults
 * for missing keys: empty strings, 0, false, or null for the cookie set.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

class AppPrefs {
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is reused by all setters, and each commit writes every change pending on it.
     */
    private SharedPreferences.Editor editor;
    private static AppPrefs instance;


    private AppPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("finecaddie_info", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to whichever
            // activity called first; later calls ignore their context argument.
            instance = new AppPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public Set<String> getCookies() {
        // Returns null, not an empty set, when no cookies were saved.
        return prefs.getStringSet("cookie", null);
    }

    public boolean isBleEnabled() {
        return prefs.getBoolean("ble_enable", false);
    }

    public String getDeviceAddress() {
        // Returns an empty string when no address has been saved.
        return prefs.getString("device_address", "");
    }

    public String getDeviceName() {
        return prefs.getString("device_name", "");
    }

    public int getFirmwareVersion() {
        return prefs.getInt("firmware_version", 0);
    }

    public boolean isNoticeModel() {
        return prefs.getBoolean("notice_model", false);
    }

    public boolean isUsageTipShown() {
        return prefs.getBoolean("KEY_SHOW_USAGE_POPUP", false);
    }

    public String getUserToken() {
        return prefs.getString("user_token", "");
    }

    public String getUserType() {
        return prefs.getString("user_type", "");
    }

    public void setCookies(Set<String> cookies) {
        editor.putStringSet("cookie", cookies);
        // cookies must be non-null, because its size is logged before the commit.
        Log.d("", "cookie count " + cookies.size());
        editor.commit();
    }

    public void setBleEnabled(boolean isEnabled) {
        editor.putBoolean("ble_enable", isEnabled);
        editor.commit();
    }

    public void setDeviceAddress(String address) {
        editor.putString("device_address", address);
        editor.commit();
    }

    public void setDeviceName(String name) {
        editor.putString("device_name", name);
        editor.commit();
    }

    public void setFirmwareVersion(int version) {
        editor.putInt("firmware_version", version);
        editor.commit();
    }

    public void setNoticeModel(boolean noticeModel) {
        editor.putBoolean("notice_model", noticeModel);
        editor.commit();
    }

    public void setFirstHelpShown(boolean isFisrtHelpShown) {
        editor.putBoolean("first_help", isFisrtHelpShown);
        editor.commit();
    }

    public void setUsageTipShown(boolean isUsageTipShown) {
        editor.putBoolean("KEY_SHOW_USAGE_POPUP", isUsageTipShown);
        editor.commit();
    }

    /**
     * 사용자 토큰 정보 저장. null 이면 빈 문자열로 저장
     *
     * @param userToken 사용자 토큰
     */
    public void setUserToken(String userToken) {
        if (userToken == null) {
            editor.putString("user_token", "");
        } else {
            editor.putString("user_token", userToken);
        }
        editor.commit();
    }

    public void setUserType(String type) {
        editor.putString("user_type", type);
        editor.commit();
    }


}
