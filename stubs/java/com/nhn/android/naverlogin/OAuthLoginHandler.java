package com.nhn.android.naverlogin;

/** Stand-in for the Naver login SDK (not served here): what runs when a sign-in ends. */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
