package com.solronix.finecaddie;

import android.content.Context;

import com.facebook.login.m;
import com.facebook.w;

class SocialLoginManager {

    private static SocialLoginManager instance;

    public static SocialLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocialLoginManager(context.getApplicationContext());
        }
        return instance;
    }

    private static final String TAG = "b";
    private static String serviceName = "네이버 아이디로 로그인";
    private static c.d.a.a.a_2 naverOAuth;
    private Context context;

    private SocialLoginManager(Context context){
        this.context = context;
    }

    void logoutFacebook(){
        m
                .c()
                .o();
        AppLog.debug(TAG, "facebookLogout");
    }

    /**
     * 페이스북 로그인 여부 확인 (페이스북 프로필 정보 수신 가능 여부)
     *
     * @return true - 로그인 가능
     */
    boolean isFacebookLoggedIn() {
        boolean isLoggedin = false;
        com.facebook.a_2 accessToken = com.facebook.a_2.g();

        if (accessToken != null) {
            AppLog.debug(TAG, accessToken.o());
            AppLog.debug(TAG, w.c().d());
            isLoggedin = true;
        } else {
            isLoggedin = false;
        }
        return isLoggedin;
    }

    boolean isOtherLoggedIn(){

        c.c.a.i.c().e();

        // unconditionally throws NullPointerException
        throw null;
    }

    /**
     * 네이버 로그인 여부 확인
     *
     * @return true - 로그인 되어 있음
     */
    boolean isNaverLoggedIn() {
        boolean isLoggedIn = false;
        if (naverOAuth == null) {

            naverOAuth = c.d.a.a.a_2.b();
            naverOAuth.h(context, context.getString(R.string.naver_client_id),
                    context.getString(R.string.naver_client_secret), SocialLoginManager.serviceName);
        }
        String accessToken = naverOAuth.a(context);
        AppLog.debug(TAG, "accessToken naver : " + (accessToken != null && !accessToken.isEmpty() ? "present" : "none"));
        c.d.a.a.e.d_2 state = naverOAuth.f(context);
        if (state == c.d.a.a.e.d_2.OK) {
            isLoggedIn = true;
        } else {
            isLoggedIn = false;
        }
        return isLoggedIn;
    }

    void logoutNaver(){
        if (naverOAuth == null) {

            naverOAuth = c.d.a.a.a_2.b();
            naverOAuth.h(context, context.getString(R.string.naver_client_id),
                    context.getString(R.string.naver_client_secret), SocialLoginManager.serviceName);
        }
        AppLog.debug(TAG, "naverLogout");
        naverOAuth.j(context);
    }
}
