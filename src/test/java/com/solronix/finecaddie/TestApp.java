/*
 * Shared setup for the Robolectric tests: start() clears static state left by an earlier test,
 * brings the app into the state a device has after launch, and returns the Application. The idle
 * helpers then drive the paused main looper in place of real time, and waitFor bridges work done
 * on other threads. Each test class shown calls start() before it builds any activity. Reflection
 * is used because the fields it clears are private statics of app and library classes.
 */
package com.solronix.finecaddie;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.os.Looper;

import com.kakao.auth.Session;
import com.solronix.finecaddie.db.RecordDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app's host as a device would, and clears the singletons that outlive a test's Application. */
public final class TestApp {
    /**
     * Granted in start(); StartTest denies the same list so the intro asks for it.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    public static Application start() {
        // Reset runs before the Application is fetched, so no singleton still holds the previous
        // test's context.
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // a device creates the manifest's providers at start; Robolectric when first resolved
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient("com.solronix.finecaddie.FacebookInitProvider");
        // Only the creation is wanted, so the client is released at once.
        client.close();
        // Screens built directly in a test thus find these permissions granted.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // the service that MainActivity binds
        UartService service = Robolectric.setupService(UartService.class);
        // Binding to UartService then hands back the binder of this service instance, which
        // Robolectric has created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        return app;
    }

    /** Signs in through the Kakao stand-in, so that MainActivity stays open. */
    static void signIn() {
        Session.getCurrentSession().open();
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock; delayed work
        // waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward and runs the tasks falling due on the way: idleFor(1900)
        // leaves a task posted with a 2000 ms delay waiting until a further idleFor(100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // The deadline is 10 s of real time; each round advances the looper clock 10 ms and sleeps
        // 10 ms so background threads get to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test instead of letting it hang when the condition never comes true.
                throw new AssertionError("timed out");
            }
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void reset() {
        try {
            // The instance is closed before the field is cleared, so its open handle does not
            // outlive the reference to it.
            Field db = RecordDB.class.getDeclaredField("instance");
            db.setAccessible(true);
            if (db.get(null) != null) {
                ((RecordDB) db.get(null)).close();
            }
            set(RecordDB.class, "instance", null);
            set(com.solronix.finecaddie.db.RecordRepository.class, "instance", null);
            set(AppPrefs.class, "instance", null);
            set(WebAppInterface.class, "instance", null);
            set(WebAppInterface.class, "progressDialog", null);
            set(WebAppInterface.class, "context", null);
            set(SocialLoginManager.class, "instance", null);
            set(MainActivity.class, "instance", null);
            set(MainActivity.class, "bleState", 21);
            set(MainActivity.class, "bluetoothDevice", null);
            set(MainActivity.class, "uartService", null);
            set(MainActivity.class, "connectedDeviceName", "");
            set(FineCaddieActivity.class, "instance", null);
            // its receivers would be an earlier test's activities
            set(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
            set(DeviceListActivity.class, "instance", null);
            // Each test starts signed out; only those that call signIn open the session again.
            Session.getCurrentSession().close();
            // an earlier test's login screens
            Field callbacks = Session.class.getDeclaredField("callbacks");
            callbacks.setAccessible(true);
            ((java.util.List<?>) callbacks.get(Session.getCurrentSession())).clear();
            // FileProvider keeps its roots per authority; each test has other folders
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here rather than leaving stale state
            // behind.
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a static field by name, whatever its access; the null owner works only for static
     * fields.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
