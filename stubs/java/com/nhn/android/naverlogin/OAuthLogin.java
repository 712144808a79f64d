package com.nhn.android.naverlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

/**
 * Stand-in for the Naver login SDK (not served here). No Naver server is reached: a sign-in with
 * a client id issues a new random access token, kept in the app's preferences like the SDK's own
 * store; without a client id it fails with an error code and description.
 */
public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private String clientId;

    public static OAuthLogin getInstance() {
        return instance;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("naver_oauth_login", Context.MODE_PRIVATE);
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    /** What OAuthLoginButton runs when clicked. */
    public void startOauthLoginActivity(Context context, OAuthLoginHandler handler) {
        SharedPreferences.Editor editor = store(context).edit();
        boolean success = !TextUtils.isEmpty(clientId);
        if (success) {
            editor.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
            editor.putString("error_code", OAuthErrorCode.NONE.name()).putString("error_desc", "");
        } else {
            OAuthErrorCode code = clientId == null ? OAuthErrorCode.NOT_INITIALIZED : OAuthErrorCode.CLIENT_ID_MISSING;
            editor.putString("error_code", code.name()).putString("error_desc", "login without a client id");
        }
        editor.commit();
        if (handler != null) {
            handler.run(success);
        }
    }

    public String getAccessToken(Context context) {
        return store(context).getString("access_token", null);
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.valueOf(store(context).getString("error_code", OAuthErrorCode.NONE.name()));
    }

    public String getLastErrorDesc(Context context) {
        return store(context).getString("error_desc", "");
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return getAccessToken(context) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public void logout(Context context) {
        store(context).edit().remove("access_token").commit();
    }
}
