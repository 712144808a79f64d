/*
 * Offers login through three social accounts, where each visible layout forwards its tap to the
 * matching SDK login button. Naver and Kakao report success through naverLoginCallback and
 * SessionCallback. Both save the user type and access token in AppPrefs and then call
 * sendLoginToServer. That method posts the token and type as JSON on a worker thread, keeps any
 * Set-Cookie headers, and then opens MainActivity whether or not the request succeeded. onCreate
 * must run before any callback, because it sets the static appContext and naverLoginInstance that
 * those callbacks use.
 */
package com.solronix.finecaddie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.widget.LoginButton;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashSet;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static String loginLabel = "네이버 아이디로 로그인";
	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Static and set in onCreate to the activity itself; the callbacks use it for AppPrefs and
	 * toasts.
	 */
	private static Context appContext;
	private static com.nhn.android.naverlogin.OAuthLogin naverLoginInstance;

	/* 카카오톡 */
	private SessionCallback sessionCallback;

	/* 네이버 */
	private com.nhn.android.naverlogin.OAuthLoginHandler naverLoginCallback = new com.nhn.android.naverlogin.OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                // The token is saved before sendLoginToServer, which reads it back from AppPrefs
                // to build the request body.
                String token = naverLoginInstance.getAccessToken(appContext);
                AppPrefs.getInstance(appContext).setUserType("naver");
                AppPrefs.getInstance(appContext).setUserToken(token);
                sendLoginToServer();
            } else {
                // On failure the SDK's last error code and description are shown, and nothing is
                // saved or sent to the server.
                String errorCode = naverLoginInstance.getLastErrorCode(appContext).getCode();
                String errorDesc = naverLoginInstance.getLastErrorDesc(appContext);
                Toast.makeText(appContext, "errorCode:" + errorCode + ", errorDesc:" + errorDesc, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private RelativeLayout facebookLayout;
    private RelativeLayout naverLayout;
    private RelativeLayout kakaoLayout;
    private LoginButton facebookLoginButton;
    private OAuthLoginButton naverLoginButton;
    private com.kakao.usermgmt.LoginButton kakaoLoginButton;
    private ProgressDialog progressDialog;

	/**
	 * Blocks until the response arrives, so it must run off the main thread; network failures
	 * reach the caller as IOException.
	 */
	private String postJsonAndGetBody(String url, String json) throws IOException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(requestBody);
		Request request = requestBuilder.build();

        // A new client is built for each call.
        Response response = new OkHttpClient().newBuilder()
                .build()
                .newCall(request)
                .execute();
		// Cookies are stored only when at least one Set-Cookie header came back, and the HashSet
		// keeps one copy of each identical header value.
		if (!response.headers("Set-Cookie").isEmpty()) {
			HashSet<String> cookies = new HashSet<String>();
			for (String cookie : response.headers("Set-Cookie")) {
				cookies.add(cookie);
			}
			AppPrefs.getInstance(appContext).setCookies(cookies);
		}

		// string() reads the whole body and closes the response; the text is returned whatever the
		// status code.
		return response.body().string();
	}

	/* 서버전달관련 처리 */
	private void sendLoginToServer() {
		// The request blocks, so it runs off the main thread; the screen changes on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// For example, type naver and token abc give { "token" : "abc","serverType" :
				// "naver" }.
				String postContent = "{ \"token\" : \"" + AppPrefs.getInstance(appContext).getUserToken() +
						"\",\"serverType\" : \"" + AppPrefs.getInstance(appContext).getUserType() + "\" }";
				try {
					String urlLoginString = "https://api.login-server.example/caddie/login";
					com.kakao.util.helper.log.Logger.d(TAG, "url : " + urlLoginString);
					String responServer = postJsonAndGetBody(urlLoginString, postContent);
					com.kakao.util.helper.log.Logger.d(TAG, "response : " + responServer);
				}
				catch (IOException e) {
					// A failed request is only printed, and the flow still goes on to MainActivity
					// below.
					e.printStackTrace();
				}

				// startActivity and finish run back on the main thread, after the request has
				// returned or failed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}
		}).start();
	}
	
	@Override
    protected void onDestroy() {
        // 종료될 때 세션 콜백 삭제
        super.onDestroy();
        com.kakao.util.helper.log.Logger.d(TAG, "onDestroy");
        if (progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
        // Removing the callback stops the shared Kakao session from calling into this destroyed
        // activity.
        com.kakao.auth.Session.getCurrentSession().removeCallback(sessionCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The Kakao session sees each result first; if it handles the result, the result is not
    	// passed on to the superclass.
    	if (com.kakao.auth.Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 카카오 세션 콜백
     */
    private class SessionCallback implements com.kakao.auth.ISessionCallback {
        @Override
        public void onSessionOpened() {
            AppPrefs.getInstance(appContext).setUserType("kakao");
            // The access token is taken from the current Kakao session once that session has
            // opened.
            AppPrefs.getInstance(appContext).setUserToken(com.kakao.auth.Session.getCurrentSession().getAccessToken());
            sendLoginToServer();
        }

        @Override
        public void onSessionOpenFailed(com.kakao.util.exception.KakaoException exception) {
            // A failed open only shows a toast, and the user stays on this screen.
            Toast.makeText(appContext, "errorDesc:" + exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		appContext = this;
		naverLoginInstance = com.nhn.android.naverlogin.OAuthLogin.getInstance();
		// Initialises the Naver SDK with the client id and secret from resources; this must happen
		// before naverLoginButton can be used.
		naverLoginInstance.init(this, getString(R.string.naver_client_id), getString(R.string.naver_client_secret), loginLabel);

		/* 카카오 세션 초기화 */
		sessionCallback = new SessionCallback();
        // Registered here and removed in onDestroy, so the callback lives as long as this
        // activity.
        com.kakao.auth.Session.getCurrentSession().addCallback(sessionCallback);

		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setMessage("Loading...");

		facebookLayout = findViewById(R.id.facebookLayout);
        naverLayout = findViewById(R.id.naverLayout);
        kakaoLayout = findViewById(R.id.kakaoLayout);
        facebookLayout.setOnClickListener(LoginActivity.this);
        naverLayout.setOnClickListener(LoginActivity.this);
        kakaoLayout.setOnClickListener(LoginActivity.this);
        facebookLoginButton = findViewById(R.id.facebookLogin);
        naverLoginButton = findViewById(R.id.naverLogin);
        // Attaches the handler above, so the Naver button's result reaches naverLoginCallback.
        naverLoginButton.setOAuthLoginHandler(naverLoginCallback);
        kakaoLoginButton = findViewById(R.id.kakaoLogin);
	}

    @Override
    public void onClick(View view) {
        // Compares view references, so only these three layouts start a login.
        if (view == facebookLayout) {
            facebookLoginButton.performClick();
        } else if (view == naverLayout) {
            naverLoginButton.performClick();
        } else if (view == kakaoLayout) {
            kakaoLoginButton.performClick();
        }
    }
}
