package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

/** Stand-in for the Kakao SDK (not served here): a listener that the app registers on the session. */
public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
