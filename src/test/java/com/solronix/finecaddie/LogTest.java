/*
 * Robolectric tests of the app's logging. Lines written through AppLog must land in finelog0.txt
 * under a folder on external storage. The log view lists system log lines minus filtered ones and
 * toggles auto-scroll on a tap. sendLog, called through the web page's JavaScript interface, zips
 * the folder and offers it through a mail chooser. setUp starts the test application signed in and
 * locates that folder, which the last test deletes to check that nothing is shared.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private Application app;
    private File logDir;

    @Before
    public void setUp() {
        app = TestApp.start();
        TestApp.signIn();
        logDir = new File(Environment.getExternalStorageDirectory(), "com.solronix.finedev");
    }

    @Test
    public void appLogLinesGoToTheLogFolder() throws Exception {
        AppLog.debug("FineTest", "first line");
        AppLog.verbose("FineTest", "second line");
        // The file is read right after the calls, so AppLog must have written both lines before
        // returning.
        String text = new String(Files.readAllBytes(new File(logDir, "finelog0.txt").toPath()), "UTF-8");
        assertTrue(text, text.contains("FineTest: first line"));
        assertTrue(text, text.contains("FineTest: second line"));
    }

    @Test
    public void logViewListsTheLogWithoutSilencedTagsAndTapTogglesAutoScroll() throws Exception {
        // The nanoTime suffix makes this run's line unique; the AbsListView tag and any line
        // mentioning ViewRootImpl must be left out of the view.
        Log.d("FineTest", "shown " + System.nanoTime());
        Log.d("AbsListView", "silenced line");
        Log.d("FineTest", "ViewRootImpl line dropped");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_log_view);
        Intent logView = shadowOf(main).getNextStartedActivity();
        LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, logView).setup().get();
        ListView list = view.findViewById(R.id.List);
        ListAdapter lines = list.getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            all.append(lines.getItem(i)).append('\n');
        }
        assertTrue(all.toString(), all.toString().contains("D/FineTest("));
        assertFalse(all.toString().contains("silenced line"));
        assertFalse(all.toString().contains("ViewRoot"));

        // autoScroll is private, so reflection reads it: true at start, false after a click on a
        // row.
        Field autoScroll = LogViewActivity.class.getDeclaredField("autoScroll");
        autoScroll.setAccessible(true);
        assertTrue((Boolean) autoScroll.get(view));
        list.performItemClick(null, 0, 0);
        assertFalse((Boolean) autoScroll.get(view));
    }

    private static WebAppInterface morePage() {
        FineCaddieActivity pages = ConnectionTest.openPages("etc");
        // Gets the object the pages' WebView exposes to JavaScript under the name finecaddie, the
        // one page scripts call.
        return (WebAppInterface) shadowOf((WebView) pages.findViewById(R.id.wv_fine_main)).getJavascriptInterface("finecaddie");
    }

    @Test
    public void sendLogZipsTheFolderAndOffersItByMail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLog.debug("FineTest", "line to send");
        morePage().sendLog();
        TestApp.idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Other activities may start before the chooser, so started intents are skipped until it
        // appears; if none does, chooser becomes null and the loop throws.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail must name a fixed first recipient and attach the zip as a content Uri readable
        // through the app's ContentResolver.
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().endsWith("finelog0.txt")) {
                    // Lines are joined without separators, so the check only needs the text to
                    // fall within one line.
                    String text = new BufferedReader(new InputStreamReader(in, "UTF-8")).lines().reduce("", String::concat);
                    found = text.contains("FineTest: line to send");
                }
            }
        }
        assertTrue(found);
    }

    @Test
    public void sendLogWithoutTheFolderSharesNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This loop needs the folder to exist already, since listFiles returns null when it does
        // not.
        for (File file : logDir.listFiles()) {
            file.delete();
        }
        logDir.delete();
        morePage().sendLog();
        TestApp.idle();
        // Every intent started after the call is checked, and none may be a chooser.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }
}
