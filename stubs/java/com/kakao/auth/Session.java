package com.kakao.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.kakao.util.exception.KakaoException;

/**
 * Stand-in for the Kakao SDK (not served here). No Kakao server is reached: the login button opens
 * the session at once with a new random access token, so no activity result ever belongs to it.
 * A test may have the user cancel the next login instead.
 */
public class Session {
    private static final Session currentSession = new Session();
    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean opened;
    private String accessToken;
    private boolean cancelNextLogin;

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** What the login button runs; tells every registered callback how it went. */
    public void open() {
        boolean cancelled = cancelNextLogin;
        cancelNextLogin = false;
        if (!cancelled) {
            opened = true;
            accessToken = UUID.randomUUID().toString().replace("-", "");
        }
        for (ISessionCallback callback : new ArrayList<>(callbacks)) {
            if (cancelled) {
                callback.onSessionOpenFailed(new KakaoException("login cancelled by the user"));
            } else {
                callback.onSessionOpened();
            }
        }
    }

    public void cancelNextLogin() {
        cancelNextLogin = true;
    }

    public void close() {
        opened = false;
        accessToken = null;
    }
}
