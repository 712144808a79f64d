/*
 * Robolectric tests of the camera screen. One registers a back camera, opens the preview, presses
 * the shutter and saves a JPEG, which the activity returns as a content Uri with RESULT_OK. The
 * other checks that back returns RESULT_CANCELED. The fragment's private fields are read by
 * reflection to see when the capture session is ready.
 */
package com.solronix.finecaddie.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;

import com.solronix.finecaddie.R;
import com.solronix.finecaddie.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.InputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Reads a private field of CameraFragment by name; the owner must be a CameraFragment.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = CameraFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void previewOpensShutterCapturesAndThePhotoComesBackAsAJpegUri() throws Exception {
        Application app = TestApp.start();
        // The camera faces back, has a 4000x3000 active array and 4x maximum digital zoom, and is
        // registered as id 0 on the camera manager.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf((CameraManager) app.getSystemService(CameraManager.class)).addCamera("0", back);

        FineCameraActivity activity = Robolectric.buildActivity(FineCameraActivity.class).setup().get();
        final CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        AutoFitTextureView texture = activity.findViewById(R.id.texture);
        // A surface texture is attached before opening, so the preview has a surface to draw to.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        fragment.openCamera(1080, 1440);
        // The device and the session open through callbacks posted back to the main looper, so the
        // test idles until the session is set.
        TestApp.waitFor(() -> {
            try {
                return field(fragment, "captureSession") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotNull(field(fragment, "cameraDevice"));
        activity.findViewById(R.id.btn_shutter).performClick();

        // the host sends no frame: the JPEG that the reader would hand on goes to the saving step
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        fragment.savePhoto(jpeg);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri photo = shadowOf(activity).getResultIntent().getData();
        assertEquals("content", photo.getScheme());
        // Reading back through the content resolver checks that the Uri resolves to the saved
        // bytes; the single read returns all nine.
        try (InputStream in = app.getContentResolver().openInputStream(photo)) {
            byte[] read = new byte[jpeg.length];
            assertEquals(jpeg.length, in.read(read));
            assertArrayEquals(jpeg, read);
        }
    }

    @Test
    public void backCancels() {
        TestApp.start();
        FineCameraActivity activity = Robolectric.buildActivity(FineCameraActivity.class).setup().get();
        // Back without a photo finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
