package com.nhn.android.naverlogin.data;

/** Stand-in for the Naver login SDK (not served here): why the last sign-in failed. */
public enum OAuthErrorCode {
    NONE("none"), CLIENT_ID_MISSING("client_id_missing"), NOT_INITIALIZED("not_initialized");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
