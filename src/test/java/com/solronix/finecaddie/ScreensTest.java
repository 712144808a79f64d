/*
 * A smoke test that every screen opens with its main view present. setUp signs in and starts
 * MainActivity first, which some screens rely on being set up. open copies the given extras into
 * an explicit intent for the screen, builds it, lets pending work run and asserts the view.
 * sampleRecord is the nine-hole card that the photo and score-card tests also store and read.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solronix.finecaddie.camera.FineCameraActivity;
import com.solronix.finecaddie.gallery.FineGalleryActivity;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.record.ProfileActivity;
import com.solronix.finecaddie.record.RecordDetailsActivity;
import com.solronix.finecaddie.record.RecordExtensionActivity;
import com.solronix.finecaddie.record.RecordListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        TestApp.start();
        TestApp.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private <T extends Activity> T open(Class<T> type, Intent extras, int viewId) {
        // new Intent(extras) copies the extras, then the component is set so the copy targets the
        // screen under test.
        Intent intent = new Intent(extras).setClassName("com.solronix.finecaddie", type.getName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        // The screen's simple name is the failure message, so a failure tells which screen lacked
        // its view.
        assertNotNull(type.getSimpleName(), activity.findViewById(viewId));
        return activity;
    }

    static Record sampleRecord() {
        // Nine OUT holes with hole 3 unplayed; the eight played holes sum to 35.
        return MainActivity.parseScoreCard("SC0001.TXT", "DATE=2026-11-02 08:10\nCLUB_KR=솔로닉스 CC\n"
                + "HOLE=OUT,1,4,5\nHOLE=OUT,2,3,3\nHOLE=OUT,3,5,-\nHOLE=OUT,4,4,4\nHOLE=OUT,5,4,6\n"
                + "HOLE=OUT,6,3,3\nHOLE=OUT,7,4,4\nHOLE=OUT,8,5,5\nHOLE=OUT,9,4,5\n");
    }

    @Test
    public void eachScreenOpensWithItsLayout() throws Exception {
        Intent none = new Intent();
        FineCaddieActivity pages = open(FineCaddieActivity.class, new Intent().putExtra("startPage", "etc").putExtra("bleState", 21), R.id.wv_fine_main);
        // the title's outline attributes are read at AttrIds' ids
        Field outlined = OutlineTextView.class.getDeclaredField("outlined");
        // getDeclaredField reaches the field whatever its access, and setAccessible lets get read
        // it.
        outlined.setAccessible(true);
        assertTrue((Boolean) outlined.get(pages.findViewById(R.id.tv_toolbar_title)));

        open(LoginActivity.class, none, R.id.naverLayout);
        open(DeviceListActivity.class, none, R.id.lv_devices);
        open(LogViewActivity.class, none, R.id.List);
        open(RecordListActivity.class, none, R.id.recycler_record);
        Intent record = new Intent().putExtra("record_details", sampleRecord()).putExtra("position", 0);
        open(RecordDetailsActivity.class, record, R.id.layout_table);
        open(RecordExtensionActivity.class, record, R.id.layout_extension_table);
        // The profile URI points at no file, and the screen must still open with its image view.
        open(ProfileActivity.class, new Intent().putExtra("image_profile", "file:///nonexistent.jpg"), R.id.iv_profile);
        open(FineGalleryActivity.class, none, R.id.fragment_container);
        FineCameraActivity camera = open(FineCameraActivity.class, none, R.id.container);
        // The camera screen's container must be visible as well as present.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.container).getVisibility());
    }
}
