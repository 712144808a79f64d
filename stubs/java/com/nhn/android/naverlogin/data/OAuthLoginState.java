package com.nhn.android.naverlogin.data;

/** Stand-in for the Naver login SDK (not served here): the sign-in state. */
public enum OAuthLoginState {
    NEED_INIT, NEED_LOGIN, OK
}
