/*
 * Robolectric tests of the sign-in flow, from MainActivity's start with nobody signed in through a
 * provider click on LoginActivity to the login server call, the cookies it returns and logout from
 * the pages. loginScreen reproduces the redirect and builds LoginActivity from the intent
 * MainActivity actually started. signInReachesTheLoginServer builds on it: it clicks a provider
 * layout, checks the token and type kept in AppPrefs, then checks the JSON body the Servers helper
 * recorded and the stored cookies. Each test that needs a login server starts its own Servers and
 * shuts it down in a finally block, so a failed assertion does not leave it running.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import com.facebook.FacebookActivity;
import com.kakao.auth.Session;
import com.nhn.android.naverlogin.OAuthLogin;
import com.solronix.standin.Servers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Fresh per test from setUp; it is the context passed to the AppPrefs and SocialLoginManager
     * singletons.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /** MainActivity's start with nobody signed in: it opens the login screen instead. */
    private LoginActivity loginScreen() {
        // setUp here does not call TestApp.signIn, unlike the other test classes, which is why
        // MainActivity finishes right after setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Signs in through a provider's layout; the login server gets its token and type, and the main screen opens. */
    private LoginActivity signInReachesTheLoginServer(Servers servers, int layout, String type) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(layout).performClick();
        TestApp.idle();
        // Callers pass only "naver" or "kakao"; any other type would read the Kakao session's
        // token.
        String token = type.equals("naver") ? OAuthLogin.getInstance().getAccessToken(app) : Session.getCurrentSession().getAccessToken();
        assertNotNull(token);
        assertEquals(type, AppPrefs.getInstance(app).getUserType());
        assertEquals(token, AppPrefs.getInstance(app).getUserToken());

        // Waiting for the finish first means the login request has been made by the time it is
        // taken from the server.
        TestApp.waitFor(login::isFinishing);
        RecordedRequest sent = servers.takeLoginRequest();
        JSONObject body = new JSONObject(sent.getBody().readUtf8());
        assertEquals(token, body.getString("token"));
        assertEquals(type, body.getString("serverType"));
        // The login response leaves two cookies in AppPrefs; the Naver test then finds
        // caddie_login and caddie_session among them in the WebView cookie store.
        assertEquals(2, AppPrefs.getInstance(app).getCookies().size());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        return login;
    }

    @Test
    public void naverSignInReachesTheLoginServerAndItsCookiesReachThePages() throws Exception {
        Servers servers = new Servers().start();
        try {
            signInReachesTheLoginServer(servers, R.id.naverLayout, "naver");
            // Now that a user is signed in, MainActivity stays open instead of redirecting.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertFalse(main.isFinishing());
            ConnectionTest.openPages("scorecard");
            String cookies = CookieManager.getInstance().getCookie("http://api.golf-portal.example/caddie/");
            assertTrue(cookies, cookies.contains("caddie_login=naver"));
            assertTrue(cookies, cookies.contains("caddie_session="));
            // what the score-card page asks: the golf server answers the session, and nobody else
            Request cards = new Request.Builder().url("http://api.golf-portal.example/caddie/scorecards").header("Cookie", cookies).build();
            // The same request is sent twice, with and without the Cookie header: 200 against 401
            // shows the session cookie alone admits the caller.
            assertEquals(200, new OkHttpClient().newCall(cards).execute().code());
            assertEquals(401, new OkHttpClient().newCall(cards.newBuilder().removeHeader("Cookie").build()).execute().code());
        } finally {
            servers.shutdown();
        }
    }

    @Test
    public void kakaoSignInReachesTheLoginServer() throws Exception {
        Servers servers = new Servers().start();
        try {
            signInReachesTheLoginServer(servers, R.id.kakaoLayout, "kakao");
            assertTrue(SocialLoginManager.getInstance(app).isKakaoLoggedIn());
        } finally {
            servers.shutdown();
        }
    }

    @Test
    public void failedSignInShowsTheErrorAndStays() {
        LoginActivity login = loginScreen();
        // Re-initialising OAuthLogin with these arguments makes the next Naver click fail, and its
        // toast starts with client_id_missing.
        OAuthLogin.getInstance().init(login, "", "", "");
        login.findViewById(R.id.naverLayout).performClick();
        TestApp.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:client_id_missing"));
        // Makes the next Kakao attempt end as a cancellation, so the second toast carries the
        // cancel description.
        Session.getCurrentSession().cancelNextLogin();
        login.findViewById(R.id.kakaoLayout).performClick();
        TestApp.idle();
        assertEquals("errorDesc:login cancelled by the user", ShadowToast.getTextOfLatestToast());
        assertFalse(SocialLoginManager.getInstance(app).isKakaoLoggedIn());
        // After both failures the login screen stays open and no token is stored.
        assertFalse(login.isFinishing());
        assertEquals("", AppPrefs.getInstance(app).getUserToken());
    }

    @Test
    public void unreachableLoginServerStillOpensTheMainScreen() throws Exception {
        LoginActivity login = loginScreen();
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            login.findViewById(R.id.naverLayout).performClick();
            TestApp.idle();
            // the request waits off the main thread: the screen stays while the server says nothing
            assertFalse(login.isFinishing());
            // Accepting and closing at once ends the hanging request without a response.
            silent.accept().close();
        }
        // Even with the server failing, the login screen finishes and opens the main screen.
        TestApp.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A failed login stores no cookie set at all: null rather than an empty list.
        assertTrue(AppPrefs.getInstance(app).getCookies() == null);
    }

    @Test
    public void facebookOpensItsLoginScreen() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.facebookLayout).performClick();
        // Facebook is handed to its own activity; no login server call is checked here.
        assertEquals(FacebookActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromTheMorePageReturnsToTheLoginScreen() {
        // The user is already signed in, so the Naver click finishes the login screen without a
        // Servers helper started in this test.
        TestApp.signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.naverLayout).performClick();
        TestApp.waitFor(login::isFinishing);
        assertTrue(SocialLoginManager.getInstance(app).isNaverLoggedIn());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FineCaddieActivity pages = ConnectionTest.openPages("etc");
        // The bridge is the object registered on the page WebView under the JavaScript name
        // "finecaddie"; calling runLogout directly does what the page's script would.
        WebAppInterface bridge = (WebAppInterface) shadowOf((android.webkit.WebView) pages.findViewById(R.id.wv_fine_main)).getJavascriptInterface("finecaddie");
        bridge.runLogout();
        TestApp.idle();
        // Logout finishes the page activity and MainActivity, and MainActivity starts
        // LoginActivity.
        assertTrue(pages.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SocialLoginManager manager = SocialLoginManager.getInstance(app);
        // All three providers are signed out and the stored token is cleared to an empty string.
        assertFalse(manager.isFacebookLoggedIn() || manager.isNaverLoggedIn() || manager.isKakaoLoggedIn());
        assertEquals("", AppPrefs.getInstance(app).getUserToken());
    }
}
