package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.kakao.auth.Session;

/** Stand-in for the Kakao SDK's login button (not served here): a click opens the session. */
public class LoginButton extends Button implements View.OnClickListener {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Session.getCurrentSession().open();
    }
}
