/*
 * Runs a Camera2 preview whose callbacks run on a background HandlerThread that lives from
 * onResume to onPause. openCamera picks a camera, sets up a one-image JPEG ImageReader and opens
 * the device. The open callback starts a session with both the preview surface and the reader
 * surface, then a repeating preview request. Pinch events from the texture view change a zoom
 * factor, which becomes a centered crop of the sensor's active area for both the preview and the
 * still. A finished JPEG is copied off the reader, saved on the main thread, and the host activity
 * finishes with the file's Uri.
 */
package com.solronix.finecaddie.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.packet.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 preview on an AutoFitTextureView with pinch zoom. The shutter takes a JPEG, saves it in
 * the app's pictures folder and finishes FineCameraActivity with RESULT_OK and the photo's Uri;
 * Back cancels.
 */
public class CameraFragment extends Fragment implements View.OnClickListener, FineCameraActivity.OnBackPressedListener,
        AutoFitTextureView.CameraZoomListener {
    public static final String TAG = CameraFragment.class.getSimpleName();

    private AutoFitTextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequest;
    private ImageReader imageReader;
    private HandlerThread backgroundThread;
    /**
     * Created in onResume and set to null in onPause. Camera callbacks, session callbacks and
     * image callbacks all run on it.
     */
    private Handler backgroundHandler;
    /**
     * The sensor's active array; zoomRegion crops it. While it is null, zoom is ignored.
     */
    private Rect sensorArea;
    /**
     * Upper limit for zoom; it stays 1 when the camera reports no digital zoom, so pinching has no
     * effect.
     */
    private float maxZoom = 1f;
    private float zoom = 1f;
    /**
     * Distance between the two fingers at the last pinch event; 0 means no earlier event in this
     * gesture.
     */
    private float fingerSpacing = 0f;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        textureView = view.findViewById(R.id.texture);
        textureView.setCameraZoomListener(this);
        view.findViewById(R.id.btn_shutter).setOnClickListener(this);
        ((FineCameraActivity) getActivity()).setBackPressedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // After a resume the surface may already exist, and then no availability callback will
        // come, so the camera opens at once.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed while the background thread still runs, since its callbacks are
        // posted to that thread.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /** Opens the first back-facing camera (else the first), with a JPEG reader at its largest size. */
    void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return;
            }
            // If no camera reports LENS_FACING_BACK, the first listed id is used.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // The view size, or 1280x960 when a side is 0, is used only if the camera lists no
            // JPEG sizes. Otherwise the first size listed is taken.
            Size photoSize = new Size(width > 0 ? width : 1280, height > 0 ? height : 960);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null && map.getOutputSizes(ImageFormat.JPEG).length > 0) {
                photoSize = map.getOutputSizes(ImageFormat.JPEG)[0];
            }
            Float zoomLimit = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            maxZoom = zoomLimit != null ? zoomLimit : 1f;
            sensorArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // portrait: the sensor's landscape size turned
            textureView.setPreviewSize(photoSize.getHeight(), photoSize.getWidth());
            // With maxImages 1, each image must be closed before the reader can give the next one.
            imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();
                    // The bytes are copied and the image is closed at once, which frees the
                    // reader's only slot before the file is written.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    final byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    // savePhoto uses the activity, so it runs on the main thread and not on the
                    // camera thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            savePhoto(jpeg);
                        }
                    });
                }
            }, backgroundHandler);
            // A SecurityException here means the camera permission is not granted; it is logged
            // and no preview starts.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            AppLog.error(TAG, "openCamera: " + e);
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            // With cameraDevice null, takePicture does nothing until the camera opens again.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    private void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer size comes from the preview size stored on the view in openCamera.
            texture.setDefaultBufferSize(textureView.getPreviewHeight(), textureView.getPreviewWidth());
            Surface surface = new Surface(texture);
            previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            // Both surfaces must be in the session; the preview uses one, and takePicture sends
            // stills to the reader.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    captureSession = session;
                    repeatPreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    AppLog.error(TAG, "preview session failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            AppLog.error(TAG, "startPreview: " + e);
        }
    }

    private void repeatPreview() {
        try {
            // Replaces any earlier repeating request, so calling it again after a crop change
            // applies the new zoom to the preview.
            captureSession.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            AppLog.error(TAG, "preview: " + e);
        }
    }

    private Rect zoomRegion() {
        // Sensor 4000x3000 at zoom 2 gives 2000x1500, left 1000, top 750: Rect(1000, 750, 3000,
        // 2250), centered. Zoom 1 gives the full area.
        int width = (int) (sensorArea.width() / zoom);
        int height = (int) (sensorArea.height() / zoom);
        int left = (sensorArea.width() - width) / 2;
        int top = (sensorArea.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private void takePicture() {
        // Before the session is configured, or after the camera has closed, the shutter does
        // nothing.
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder capture = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            capture.addTarget(imageReader.getSurface());
            // The orientation is fixed at 90 degrees and does not follow how the device is held.
            capture.set(CaptureRequest.JPEG_ORIENTATION, 90);
            if (sensorArea != null) {
                // The same crop as the preview, so the photo matches the zoom on screen.
                capture.set(CaptureRequest.SCALER_CROP_REGION, zoomRegion());
            }
            captureSession.capture(capture.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            AppLog.error(TAG, "takePicture: " + e);
        }
    }

    /** Writes the JPEG and finishes the activity with its Uri. */
    void savePhoto(byte[] jpeg) {
        Activity activity = getActivity();
        // The millisecond time in the name keeps photos from overwriting each other.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        } catch (IOException e) {
            AppLog.error(TAG, "savePhoto: " + e);
            // After a write error the activity stays open and no result is set.
            return;
        }
        activity.setResult(Activity.RESULT_OK, new Intent().setData(AppUtils.getFileUri(activity, photo)));
        activity.finish();
    }

    private void closeCamera() {
        // The session is closed first, then the device, then the reader whose surface the session
        // used.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_shutter) {
            takePicture();
        }
    }

    @Override
    public void onBackRequested() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /** Two fingers apart zoom in, together zoom out, between 1 and the camera's digital zoom. */
    @Override
    public boolean onZoom(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must hold two pointers.
        float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (fingerSpacing != 0f && sensorArea != null && previewRequest != null) {
            // Each 200 px of change in spacing changes zoom by 1. Example: 300 px to 400 px at
            // zoom 1 gives 1.5, kept between 1 and maxZoom.
            zoom = Math.max(1f, Math.min(maxZoom, zoom + (spacing - fingerSpacing) / 200f));
            previewRequest.set(CaptureRequest.SCALER_CROP_REGION, zoomRegion());
            repeatPreview();
        }
        // The first event of a gesture only records the spacing, so zoom does not jump from the
        // spacing of an earlier pinch.
        fingerSpacing = spacing;
        return true;
    }

    @Override
    public void onZoomEnd() {
        // Resetting to 0 makes the next pinch start from its own first spacing.
        fingerSpacing = 0f;
    }
}
