/*
 * Process-wide helper that checks whether the user is signed in through Facebook, Kakao or Naver,
 * and signs out of Facebook or Naver. The Naver client is set up lazily with the client id, client
 * secret and service name. Because the field is static, that setup happens once per process, done
 * by whichever of isNaverLoggedIn or logoutNaver runs first.
 */
package com.solronix.finecaddie;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.facebook.Profile;

class SocialLoginManager {

    private static SocialLoginManager instance;

    public static SocialLoginManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, which the Naver calls later use for init, token and
            // state lookups.
            instance = new SocialLoginManager(context.getApplicationContext());
        }
        return instance;
    }

    private static final String TAG = SocialLoginManager.class.getSimpleName();
    private static String serviceName = "네이버 아이디로 로그인";
    private static com.nhn.android.naverlogin.OAuthLogin naverOAuth;
    private Context context;

    private SocialLoginManager(Context context){
        this.context = context;
    }

    void logoutFacebook(){
        LoginManager
                .getInstance()
                .logOut();
        AppLog.debug(TAG, "facebookLogout");
    }

    /**
     * 페이스북 로그인 여부 확인 (페이스북 프로필 정보 수신 가능 여부)
     *
     * @return true - 로그인 가능
     */
    boolean isFacebookLoggedIn() {
        boolean isLoggedin = false;
        // A null current token means no Facebook session; any non-null token counts as logged in,
        // whether or not it has expired.
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            AppLog.debug(TAG, accessToken.getToken());
            AppLog.debug(TAG, Profile.getCurrentProfile().getName());
            isLoggedin = true;
        } else {
            isLoggedin = false;
        }
        return isLoggedin;
    }

    boolean isKakaoLoggedIn(){

        // Reads the current Kakao session; the result is true only when it is open.
        return com.kakao.auth.Session.getCurrentSession().isOpened();
    }

    /**
     * 네이버 로그인 여부 확인
     *
     * @return true - 로그인 되어 있음
     */
    boolean isNaverLoggedIn() {
        boolean isLoggedIn = false;
        if (naverOAuth == null) {

            naverOAuth = com.nhn.android.naverlogin.OAuthLogin.getInstance();
            naverOAuth.init(context, context.getString(R.string.naver_client_id),
                    context.getString(R.string.naver_client_secret), SocialLoginManager.serviceName);
        }
        String accessToken = naverOAuth.getAccessToken(context);
        // Logs only whether a token exists, never its value.
        AppLog.debug(TAG, "accessToken naver : " + (accessToken != null && !accessToken.isEmpty() ? "present" : "none"));
        com.nhn.android.naverlogin.data.OAuthLoginState state = naverOAuth.getState(context);
        // Only the OK state counts as logged in; every other state returns false.
        if (state == com.nhn.android.naverlogin.data.OAuthLoginState.OK) {
            isLoggedIn = true;
        } else {
            isLoggedIn = false;
        }
        return isLoggedIn;
    }

    void logoutNaver(){
        if (naverOAuth == null) {

            naverOAuth = com.nhn.android.naverlogin.OAuthLogin.getInstance();
            naverOAuth.init(context, context.getString(R.string.naver_client_id),
                    context.getString(R.string.naver_client_secret), SocialLoginManager.serviceName);
        }
        AppLog.debug(TAG, "naverLogout");
        naverOAuth.logout(context);
    }
}
