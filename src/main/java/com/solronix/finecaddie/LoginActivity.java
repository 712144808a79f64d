package com.solronix.finecaddie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.widget.LoginButton;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;

import e.b0;
import e.c0;
import e.d0;
import e.w;
import e.y;

import java.io.IOException;
import java.util.HashSet;

/**
 * Login screen. Tapping a provider's layout forwards the click to that provider's own login
 * button.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static String loginLabel = "네이버 아이디로 로그인";
	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Set in onCreate and read by the callbacks and by sendLoginToServer, so it holds the current
	 * activity instance.
	 */
	private static Context appContext;
	private static c.d.a.a.a_2 naverLoginInstance;

	/* 카카오톡 */
	private SessionCallback sessionCallback;

	/* 네이버 */
	private c.d.a.a.c_2 naverLoginCallback = new c.d.a.a.c_2() {
        @Override
        public void a(boolean success) {
            // Type and token are stored before sendLoginToServer, because it reads both back from
            // AppPrefs to build the request body.
            if (success) {
                String token = naverLoginInstance.a(appContext);
                AppPrefs.getInstance(appContext).setUserType("naver");
                AppPrefs.getInstance(appContext).setUserToken(token);
                sendLoginToServer();
            } else {
                String errorCode = naverLoginInstance.c(appContext).h();
                String errorDesc = naverLoginInstance.d(appContext);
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
	 * Posts the JSON and returns the response body as a string. Set-Cookie values are stored only
	 * when the response has at least one, with duplicates merged by the HashSet. Throws
	 * IOException when the request fails.
	 */
	private String postJsonAndGetBody(String url, String json) throws IOException {
        c0 requestBody = c0.d(w.d("application/json; charset=utf-8"), json);
        b0.a_2 requestBuilder = new b0.a_2();
        requestBuilder.i(url);
        requestBuilder.g(requestBody);
		b0 request = requestBuilder.b();

        d0 response = new y().x()
                .b()
                .b(request)
                .e();
		if (!response.B("Set-Cookie").isEmpty()) {
			HashSet<String> cookies = new HashSet<String>();
			for (String cookie : response.B("Set-Cookie")) {
				cookies.add(cookie);
			}
			AppPrefs.getInstance(appContext).setCookies(cookies);
		}

		return response.a().P();
	}

	/* 서버전달관련 처리 */
	private void sendLoginToServer() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Body sends the stored token and user type, e.g. { "token" :
				// "<token>","serverType" : "naver" }.
				String postContent = "{ \"token\" : \"" + AppPrefs.getInstance(appContext).getUserToken() +
						"\",\"serverType\" : \"" + AppPrefs.getInstance(appContext).getUserType() + "\" }";
				try {
					String urlLoginString = "https://api.login-server.example/caddie/login";
					c.c.d.b.b.a_2.b(TAG, "url : " + urlLoginString);
					String responServer = postJsonAndGetBody(urlLoginString, postContent);
					c.c.d.b.b.a_2.b(TAG, "response : " + responServer);
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// MainActivity opens whether or not the server call succeeded, because IOException
				// is caught above.
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
    protected void onDestroy() {
        // 종료될 때 세션 콜백 삭제
        super.onDestroy();
        c.c.d.b.b.a_2.b(TAG, "onDestroy");
        if (progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
        c.c.a.i.c().i(sessionCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A true result means the result was handled here, so super is skipped.
    	if (c.c.a.i.c().d(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 카카오 세션 콜백
     */
    private class SessionCallback implements c.c.a.b_2 {
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must be set before any login callback runs, since they all go through appContext.
		appContext = this;

		/* 카카오 세션 초기화 */
		sessionCallback = new SessionCallback();
        c.c.a.i.c().a(sessionCallback);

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
        naverLoginButton.setOAuthLoginHandler(naverLoginCallback);
        kakaoLoginButton = findViewById(R.id.kakaoLogin);
	}

    @Override
    public void onClick(View view) {
        if (view == facebookLayout) {
            facebookLoginButton.performClick();
        } else if (view == naverLayout) {
            naverLoginButton.performClick();
        } else if (view == kakaoLayout) {
            kakaoLoginButton.performClick();
        }
    }
}
