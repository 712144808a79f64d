package com.kakao.auth;

/** Stand-in for the Kakao SDK (not served here): a listener that the app registers on the session. */
public interface ISessionCallback {
}
