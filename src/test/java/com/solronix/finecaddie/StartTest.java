/*
 * Robolectric tests of the first run: the intro screen is started with the launcher intent, shows
 * a notice, asks for permissions, and after the permission result starts MainActivity and
 * finishes. Each test first lets TestApp.start reset static state and grant TestApp.PERMISSIONS,
 * then denies them again so the intro has something to ask. The tests differ only in how the
 * request ends: all granted, all refused, or granted in the result while a rationale is still due
 * and then cancelled. Each path must still reach MainActivity about two seconds later.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /**
     * Builds IntroActivity with the package manager's launch intent, so it sees the same intent as
     * when started from the launcher; setup() runs create, start and resume, after which the
     * notice is the latest dialog.
     */
    private IntroActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
    }

    @Test
    public void startsFromLauncherAndOpensMainScreen() {
        // Only this test goes on into MainActivity, so only it opens the session first.
        TestApp.signIn();
        // Undoes the grant made in TestApp.start; with the permissions missing, the intro shows
        // its notice.
        shadowOf(app).denyPermissions(TestApp.PERMISSIONS);
        IntroActivity intro = launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Intro asks: " + ((TextView) notice.findViewById(android.R.id.message)).getText());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        System.out.println("Permissions granted: " + String.join(", ", asked));
        // Taken off the queue so that the next call returns the intro's own start of MainActivity.
        shadowOf(intro).getNextStartedActivity(); // the system's permission screen
        shadowOf(app).grantPermissions(asked);
        // An all-zero array means PERMISSION_GRANTED for each entry, and the app side now holds
        // them too.
        intro.onRequestPermissionsResult(101, asked, new int[asked.length]);
        // The hand-off is delayed: nothing has started 1900 ms after the result, and MainActivity
        // has started after another 100 ms, so the delay lies between 1900 and 2000 ms.
        TestApp.idleFor(1900);
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        TestApp.idleFor(100);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        // Prints the texts of the device label and the six buttons; only the device label is
        // checked, and with no device connected it reads main_not_connected.
        for (int id : new int[]{R.id.tv_main_device, R.id.btn_main_scorecard, R.id.btn_main_record, R.id.btn_main_golf_db,
                R.id.btn_main_firmware, R.id.btn_main_more, R.id.btn_main_help}) {
            screen.append(((TextView) main.findViewById(id)).getText()).append('\n');
        }
        System.out.println("Main screen:\n" + screen);
        assertEquals(app.getString(R.string.main_not_connected), ((TextView) main.findViewById(R.id.tv_main_device)).getText().toString());
    }

    @Test
    public void askedPermissionsRefusedForGoodStillMovesOn() {
        shadowOf(app).denyPermissions(TestApp.PERMISSIONS);
        IntroActivity intro = launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked.length >= 5);
        int[] denied = new int[asked.length];
        // -1 is PERMISSION_DENIED, and the app side still denies them as well.
        java.util.Arrays.fill(denied, -1);
        intro.onRequestPermissionsResult(101, asked, denied);
        TestApp.idleFor(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rationaleCancelledStillMovesOn() {
        shadowOf(app).denyPermissions(TestApp.PERMISSIONS);
        IntroActivity intro = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        shadowOf(intro).getNextStartedActivity(); // the system's permission screen
        // Unlike the first test, the app side still denies the permissions, and the rationale flag
        // on the first one makes the intro show the agree-all dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        intro.onRequestPermissionsResult(101, asked, new int[asked.length]);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.noti_permission_agree_all), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Cancelling leaves the permissions refused; idle runs the dismissal, and 2000 ms covers
        // the hand-off delay seen in the first test.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        TestApp.idleFor(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
