package com.kakao.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kakao SDK (not served here). No Kakao server is reached: the login button opens
 * the session at once, so no activity result ever belongs to it.
 */
public class Session {
    private static final Session currentSession = new Session();
    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean opened;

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

    /** What the login button runs. */
    public void open() {
        opened = true;
    }

    public void close() {
        opened = false;
    }
}
