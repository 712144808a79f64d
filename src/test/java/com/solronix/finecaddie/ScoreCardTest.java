/*
 * Robolectric tests of score-card records: loading a device's cards into the list with its round
 * count and average, the details table's sums and padding, score edits saved and sent back, the
 * list following the database, write order of repository updates, row headers and RecordJson round
 * trips. Records are always looked up by file name and date through stored. load clicks the load
 * button and waits for the progress dialog to close. parceled copies an intent through a Parcel as
 * delivery between activities would, and shortCourse builds a five-hole card with one unplayed
 * hole.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.db.RecordDB;
import com.solronix.finecaddie.db.RecordRepository;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.model.RecordJson;
import com.solronix.finecaddie.record.RecordDetailsActivity;
import com.solronix.finecaddie.record.RecordExtensionActivity;
import com.solronix.finecaddie.record.RecordListActivity;
import com.solronix.standin.GolfDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoreCardTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.start();
        TestApp.signIn();
        // Bluetooth is reported as enabled, so the screens that check it go on to connect and
        // load.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Record stored(String fileName, String date) {
        return RecordDB.getInstance(app).getRecordDao().findRecord(fileName, date);
    }

    private void load(RecordListActivity list) {
        list.findViewById(R.id.btn_load_file).performClick();
        // The bar is taken while the dialog is showing; once the dialog closes it must stand at
        // 100.
        final ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.load_progress);
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void loadsTheDevicesScoreCardsOnceAndListsCountAndAverage() {
        // The device named UPX1000_0001 at ConnectionTest.ADDRESS is created before MainActivity
        // connects through the "etc" page.
        new GolfDevice("UPX1000_0001", ConnectionTest.ADDRESS);
        Robolectric.buildActivity(MainActivity.class).setup();
        ConnectionTest.connectThroughPages("etc");
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();

        load(list);
        TestApp.waitFor(() -> ((RecyclerView) list.findViewById(R.id.recycler_record)).getAdapter().getItemCount() == 4);
        // 41, 79, 120 and 24 (five holes played): 264 / 4 = 66
        assertEquals("4", text(list, R.id.tv_total_round));
        assertEquals("66", text(list, R.id.tv_avg_score));
        Record partial = stored("SC0004.TXT", "2026-11-15 12:30");
        // The partial round still keeps nine OUT entries; the ninth, at index 8, holds "-" for a
        // hole not played.
        assertEquals("-", partial.getClubDetailsMap().get("OUT").get(8).getScore());
        // This card's map has three course keys.
        assertEquals(3, stored("SC0003.TXT", "2026-11-01 06:55").getClubDetailsMap().size());

        load(list);
        // A second load must add nothing: after 500 ms the count is still 4.
        TestApp.idleFor(500);
        assertEquals("4", text(list, R.id.tv_total_round));
    }

    /** An intent as another activity gets it on a device: marshalled, so its extras are copies. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading, or createFromParcel would start at the end
        // of the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static Record shortCourse() {
        // Five par-3 holes with scores 4, 3, "-", 5 and 2.
        return MainActivity.parseScoreCard("SC0009.TXT", "DATE=2026-12-01 09:00\nCLUB_KR=파3 파크\n"
                + "HOLE=PAR3,1,3,4\nHOLE=PAR3,2,3,3\nHOLE=PAR3,3,3,-\nHOLE=PAR3,4,3,5\nHOLE=PAR3,5,3,2\n");
    }

    @Test
    public void detailsSumTheRowsAndPadAShortCourse() {
        Intent intent = new Intent().putExtra("record_details", shortCourse()).putExtra("position", 0);
        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class, intent).setup().get();
        // 4 + 3 + 5 + 2 = 14; the unplayed hole adds nothing.
        assertEquals("14", text(details, R.id.tv_total_score));
        LinearLayout summary = details.findViewById(R.id.layout_details_total_score);
        assertEquals("14", ((TextView) summary.getChildAt(0)).getText().toString());
        TableRow row = (TableRow) ((TableLayout) details.findViewById(R.id.layout_table)).getChildAt(0);
        // Eleven cells: the course header at 0, holes 1 to 9 at 1 to 9, and the total at 10. Holes
        // 6 to 9 are padded because only five were played.
        assertEquals(11, row.getChildCount());
        LinearLayout ninth = (LinearLayout) row.getChildAt(9);
        assertEquals("9H", ((TextView) ninth.getChildAt(0)).getText().toString());
        assertEquals("-", ((TextView) ninth.getChildAt(4)).getText().toString());
        LinearLayout total = (LinearLayout) row.getChildAt(10);
        // Par counts all five holes, 5 x 3 = 15, the unplayed one included, while the score stays
        // 14.
        assertEquals("15", ((TextView) total.getChildAt(2)).getText().toString());
        assertEquals("14", ((TextView) total.getChildAt(4)).getText().toString());
    }

    @Test
    public void extensionScoreRulesAreSavedAndShownInTheDetails() throws Exception {
        // Pars sum to 36 and scores to 5+3+6+4+5+3+4+6+5 = 41.
        Record record = MainActivity.parseScoreCard("SC0001.TXT", "DATE=2026-10-03 07:40\nCLUB_KR=솔로닉스 CC\n"
                + "HOLE=OUT,1,4,5\nHOLE=OUT,2,3,3\nHOLE=OUT,3,5,6\nHOLE=OUT,4,4,4\nHOLE=OUT,5,4,5\n"
                + "HOLE=OUT,6,3,3\nHOLE=OUT,7,4,4\nHOLE=OUT,8,5,6\nHOLE=OUT,9,4,5\n");
        RecordDB.getInstance(app).getRecordDao().insertRecord(record);
        // Read back so the record carries its database id, which the edit is saved under.
        record = stored("SC0001.TXT", "2026-10-03 07:40");
        ActivityController<RecordDetailsActivity> detailsController = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent().putExtra("record_details", record).putExtra("position", 0)).setup();
        RecordDetailsActivity details = detailsController.get();
        assertEquals("41", text(details, R.id.tv_total_score));
        details.findViewById(R.id.btn_score_modify).performClick();
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        // Parceled so the edit screen works on copies and cannot change the details screen's
        // record object in memory.
        Intent delivered = parceled(editIntent);
        assertTrue(editIntent.getBooleanExtra("type_edit", false));

        RecordExtensionActivity edit = Robolectric.buildActivity(RecordExtensionActivity.class, delivered).setup().get();
        // the first hole (par 4, score 5) is selected in edit mode
        String[] presses = {"+", "+", "+", "+", "+", "+", "+", "+", "-", "0", "-", "-", "-", "-", "-", "btn_minus_one"};
        // The expected first-hole score after each press. Plus stops at 12 and zero sets par 4.
        // Minus stops at 1, and the last button sets 3, one under par. The other eight holes sum
        // to 41 - 5 = 36, hence TOTAL 36 + score.
        int[] expected = {6, 7, 8, 9, 10, 11, 12, 12, 11, 4, 3, 2, 1, 1, 1, 3};
        for (int i = 0; i < presses.length; i++) {
            int id = presses[i].equals("+") ? R.id.btn_plus : presses[i].equals("-") ? R.id.btn_minus
                    : presses[i].equals("0") ? R.id.btn_zero : R.id.btn_minus_one;
            edit.findViewById(id).performClick();
            assertEquals(presses[i], "TOTAL " + (36 + expected[i]), text(edit, R.id.tv_toolbar_score_total));
        }
        // The final 3 reaches the database on its own schedule, so the test waits for it.
        TestApp.waitFor(() -> "3".equals(stored("SC0001.TXT", "2026-10-03 07:40").getClubDetailsMap().get("OUT").get(0).getScore()));

        edit.onBackPressed();
        // Back press returns the result, which is parceled too; details shows 41 - 5 + 3 = 39.
        shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, parceled(shadowOf(edit).getResultIntent()));
        assertEquals("39", text(details, R.id.tv_total_score));

        RecordDetailsActivity reopened = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent().putExtra("record_details", stored("SC0001.TXT", "2026-10-03 07:40"))).setup().get();
        // Reopening from the stored row shows the 39 was saved.
        assertEquals("39", text(reopened, R.id.tv_total_score));
    }

    @Test
    public void listClearsWhenTheLastRecordIsGone() {
        Robolectric.buildActivity(MainActivity.class).setup();
        RecordDB.getInstance(app).getRecordDao().insertRecord(ScreensTest.sampleRecord());
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        // The list follows the database: clearing every table brings the round count and average
        // to 0 and empties the adapter.
        TestApp.waitFor(() -> "1".equals(text(list, R.id.tv_total_round)));
        RecordDB.getInstance(app).clearAllTables();
        TestApp.waitFor(() -> "0".equals(text(list, R.id.tv_total_round)));
        assertEquals("0", text(list, R.id.tv_avg_score));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_record)).getAdapter().getItemCount());
    }

    @Test
    public void successiveEditsAreSavedInTheOrderMade() throws Exception {
        RecordDB.getInstance(app).getRecordDao().insertRecord(ScreensTest.sampleRecord());
        int id = stored("SC0001.TXT", "2026-11-02 08:10").getId();
        // a long edit, slow to write, then a short one: the short one is the last word
        Map<String, List<RecordDetails>> longEdit = ScreensTest.sampleRecord().getClubDetailsMap();
        // 20,000 extra OUT holes make the first write large.
        for (int i = 0; i < 20000; i++) {
            longEdit.get("OUT").add(new RecordDetails("OUT", "10", "4", "4"));
        }
        Map<String, List<RecordDetails>> lastEdit = ScreensTest.sampleRecord().getClubDetailsMap();
        lastEdit.get("OUT").get(0).setScore("1");
        RecordRepository.getInstance(app).updateClubDetails(id, longEdit);
        RecordRepository.getInstance(app).updateClubDetails(id, lastEdit);
        // The wait ends when the short edit's score of 1 is stored. The sleep then gives the long
        // write time to land if it ran later, and nine holes show it did not.
        TestApp.waitFor(() -> "1".equals(stored("SC0001.TXT", "2026-11-02 08:10").getClubDetailsMap().get("OUT").get(0).getScore()));
        Thread.sleep(1000);
        assertEquals(9, stored("SC0001.TXT", "2026-11-02 08:10").getClubDetailsMap().get("OUT").size());
    }

    @Test
    public void detailsAndExtensionHeadEachRowWithItsOwnCourse() {
        List<RecordDetails> holes = new java.util.ArrayList<>();
        for (int i = 0; i < 18; i++) {
            // 18 holes, nine OUT then nine IN; i = 10 gives IN hole 2.
            holes.add(new RecordDetails(i < 9 ? "OUT" : "IN", String.valueOf(i % 9 + 1), "4", "4"));
        }
        Record record = shortCourse();
        // A single map key holds both courses, so each row's header must come from its holes'
        // course name, not from the key.
        record.setClubDetailsMap(java.util.Collections.singletonMap("솔로닉스 CC", holes));
        Intent intent = new Intent().putExtra("record_details", record).putExtra("position", 0);
        // The same intent is given to both screens, and each table's first two rows must read OUT
        // and IN.
        TableLayout[] tables = {Robolectric.buildActivity(RecordDetailsActivity.class, intent).setup().get().findViewById(R.id.layout_table),
                Robolectric.buildActivity(RecordExtensionActivity.class, intent).setup().get().findViewById(R.id.layout_extension_table)};
        for (TableLayout table : tables) {
            for (int row = 0; row < 2; row++) {
                View header = ((TableRow) table.getChildAt(row)).getChildAt(0);
                assertEquals(row == 0 ? "OUT" : "IN", ((TextView) header.findViewById(R.id.tv_tab_hole)).getText().toString());
            }
        }
    }

    @Test
    public void recordJsonRoundTripsTheMapWithAnUnplayedHole() {
        Map<String, List<RecordDetails>> map = shortCourse().getClubDetailsMap();
        Map<String, List<RecordDetails>> back = RecordJson.stringToMap(RecordJson.mapToString(map));
        // Map to string, back to a map and to a string again must give the same text.
        assertEquals(RecordJson.mapToString(map), RecordJson.mapToString(back));
        // Index 2 is hole 3, the one scored "-", which must come back with every field intact.
        RecordDetails unplayed = back.get("PAR3").get(2);
        assertEquals("PAR3", unplayed.getCourseName());
        assertEquals("3", unplayed.getHoleNumber());
        assertEquals("3", unplayed.getPar());
        assertEquals("-", unplayed.getScore());
        assertFalse(back.isEmpty());
        assertNotNull(back.get("PAR3"));
    }
}
