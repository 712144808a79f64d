/*
 * Robolectric tests of the photo paths: the in-app gallery listing MediaStore images, a cropped
 * photo attached to a stored record, and the file chooser opened by the page WebView. image
 * inserts a MediaStore row, writes a real JPEG at the path MediaStore gives back and sets its
 * modification time, so tests control which picture counts as newest. shown reads the list that
 * FineGalleryActivity handed to its current fragment, whether photos or albums. setUp signs a user
 * in before every test.
 */
package com.solronix.finecaddie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.db.RecordDB;
import com.solronix.finecaddie.gallery.FineGalleryActivity;
import com.solronix.finecaddie.model.Album;
import com.solronix.finecaddie.model.Photo;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.packet.AppUtils;
import com.solronix.finecaddie.record.ProfileActivity;
import com.solronix.finecaddie.record.RecordDetailsActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.start();
        TestApp.signIn();
    }

    /** A JPEG of the given size in the folder, with its modification time, known to MediaStore. */

    private File image(String folder, String name, int width, int height, long modified) throws Exception {
        // The row gives only the relative folder and display name; for "DCIM/Camera" and "a.jpg"
        // the path is "DCIM/Camera/" plus the name. The file path itself is read back from the
        // DATA column below.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        // The folder may not exist yet, so it is created before ImageIO writes the black picture
        // of width by height.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The gallery's newest-first order is tested through this timestamp, not through insertion
        // order.
        file.setLastModified(modified);
        return file;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> shown(FineGalleryActivity gallery) {
        // The gallery passes its list to the fragment as the Serializable argument "param1". The
        // unchecked cast lets the caller choose Photo or Album, so this must be called only after
        // a fragment is in the container.
        return (List<T>) gallery.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getSerializable("param1");
    }

    @Test
    public void galleryShowsFoldersNewestFirstAndReturnsThePickedPhotosUri() throws Exception {
        long now = System.currentTimeMillis();
        // Modified 30 s, 10 s and 20 s ago, so b.jpg comes first and a.jpg third at index 2,
        // although they are inserted a, b, c.
        File old = image("DCIM/Camera", "a.jpg", 40, 30, now - 30000);
        File newest = image("Pictures/Golf", "b.jpg", 40, 30, now - 10000);
        image("DCIM/Camera", "c.jpg", 40, 30, now - 20000);
        FineGalleryActivity gallery = Robolectric.buildActivity(FineGalleryActivity.class).setup().get();
        TestApp.waitFor(() -> gallery.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        List<Photo> photos = shown(gallery);
        assertEquals(newest, photos.get(0).getFile());
        assertEquals(old, photos.get(2).getFile());

        // A toolbar tap switches to the album list; the tap below switches back to the photo grid.
        gallery.findViewById(R.id.layout_toolbar_contents).performClick();
        TestApp.idle();
        List<Album> albums = shown(gallery);
        // The first album holds all three photos. The other two are Golf with one and Camera with
        // two, in an order the test does not fix, hence the map by name.
        assertEquals(3, albums.size());
        assertEquals(3, albums.get(0).getPhotos().size());
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (Album album : albums.subList(1, 3)) {
            counts.put(album.getName(), album.getPhotos().size());
        }
        assertEquals(Integer.valueOf(1), counts.get("Golf"));
        assertEquals(Integer.valueOf(2), counts.get("Camera"));
        gallery.findViewById(R.id.layout_toolbar_contents).performClick();
        TestApp.idle();

        RecyclerView grid = gallery.findViewById(R.id.recycler_gallery_image);
        TestApp.waitFor(() -> grid.getChildCount() == 3);
        // The confirm button stays hidden until a photo is chosen.
        assertEquals(View.GONE, gallery.findViewById(R.id.btn_toolbar_confirm).getVisibility());
        // a tap on the first, the second, then the first again leaves the first alone chosen
        for (int tap : new int[]{0, 1, 0}) {
            grid.getChildAt(tap).performClick();
            TestApp.idle();
        }
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.iv_photo_sel).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.btn_toolbar_confirm).getVisibility());
        gallery.findViewById(R.id.btn_toolbar_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The chosen first grid item is the newest photo, so the result carries b.jpg's file URI.
        assertEquals(AppUtils.getFileUri(app, newest), shadowOf(gallery).getResultIntent().getData());
    }

    @Test
    public void aRecordGetsACroppedPhotoThatStaysAndCanBeDeleted() throws Exception {
        // The record is read back by file name and date so the activity gets the stored row with
        // its database id.
        RecordDB.getInstance(app).getRecordDao().insertRecord(ScreensTest.sampleRecord());
        Record record = RecordDB.getInstance(app).getRecordDao().findRecord("SC0001.TXT", "2026-11-02 08:10");
        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent().putExtra("record_details", record)).setup().get();
        details.findViewById(R.id.btn_insert_image).performClick();
        // The insert button opens a dialog whose image icon starts the gallery for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_icon_img).performClick();
        Intent galleryRequest = shadowOf(details).getNextStartedActivity();
        assertEquals(FineGalleryActivity.class.getName(), galleryRequest.getComponent().getClassName());

        Uri picked = AppUtils.getFileUri(app, image("DCIM/Camera", "wide.jpg", 80, 40, System.currentTimeMillis()));
        // Handing back the gallery's pick makes the details screen start the crop activity.
        shadowOf(details).receiveResult(galleryRequest, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropRequest = shadowOf(details).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // Under this setup the crop activity finishes with RESULT_OK as soon as it is built.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri cropped = CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri();
        BufferedImage square = ImageIO.read(new File(cropped.getPath()));
        // The 80 by 40 picture comes back 40 by 40, so the crop is square and bounded by the
        // shorter side.
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());

        shadowOf(details).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_image).getVisibility());
        // The image layout shows at once, but the URI reaches the database later, so the test
        // waits for it.
        TestApp.waitFor(() -> cropped.toString().equals(RecordDB.getInstance(app).getRecordDao().findRecord("SC0001.TXT", "2026-11-02 08:10").getImgUri()));

        // Reopening from the stored row shows that the image comes from the database rather than
        // from the first activity's state.
        RecordDetailsActivity reopened = Robolectric.buildActivity(RecordDetailsActivity.class, new Intent().putExtra("record_details",
                RecordDB.getInstance(app).getRecordDao().findRecord("SC0001.TXT", "2026-11-02 08:10"))).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.layout_image).getVisibility());
        reopened.findViewById(R.id.image_profile).performClick();
        Intent profile = shadowOf(reopened).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the photo opens ProfileActivity with the cropped URI as a string extra.
        assertEquals(cropped.toString(), profile.getStringExtra("image_profile"));

        reopened.findViewById(R.id.btn_delete_image).performClick();
        // Delete asks for confirmation first; only the confirm button hides the image and clears
        // the stored URI to null.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.GONE, reopened.findViewById(R.id.layout_image).getVisibility());
        TestApp.waitFor(() -> RecordDB.getInstance(app).getRecordDao().findRecord("SC0001.TXT", "2026-11-02 08:10").getImgUri() == null);
    }

    @Test
    public void pageFileChooserHandsBackThePickAndNullOnCancel() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a camera resolves and the chooser can
        // carry a capture intent, as checked below.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.buildActivity(MainActivity.class).setup();
        FineCaddieActivity pages = ConnectionTest.openPages("scorecard");
        WebView webView = pages.findViewById(R.id.wv_fine_main);
        // An array of arrays lets the anonymous callback write a value that the test reads
        // afterwards.
        final Uri[][] handed = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                handed[0] = value;
            }
        };
        // Drains every activity started so far, so the next started activity is the chooser.
        while (shadowOf(pages).getNextStartedActivity() != null) {
            // the location permission request of the page's start
        }
        // The file chooser params are null; the page code builds the chooser from its own
        // settings.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(pages).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        Uri pick = Uri.parse("content://media/external/images/media/7");
        shadowOf(pages).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pick));
        // An OK result with data reaches the callback as an array whose first element is the pick.
        assertEquals(pick, handed[0][0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // The same callback is used again: a cancel with no data hands it null, overwriting the
        // earlier pick.
        shadowOf(pages).receiveResult(shadowOf(pages).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(handed[0]);
        assertTrue(pages.findViewById(R.id.wv_fine_main) != null);
    }
}
