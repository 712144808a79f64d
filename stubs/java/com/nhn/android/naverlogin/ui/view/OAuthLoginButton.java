package com.nhn.android.naverlogin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

/** Stand-in for the Naver login SDK's button (not served here): a click signs in and runs the handler. */
public class OAuthLoginButton extends Button implements View.OnClickListener {
    private OAuthLoginHandler handler;

    public OAuthLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOAuthLoginHandler(OAuthLoginHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        OAuthLogin.getInstance().startOauthLoginActivity(getContext(), handler);
    }
}
