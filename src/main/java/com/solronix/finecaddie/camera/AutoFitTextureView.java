/*
 * A TextureView that sizes itself to a stored preview aspect ratio and, once a zoom listener is
 * attached, passes two-finger touches to it. setPreviewSize stores the ratio and asks for a new
 * layout. onMeasure then scales the offered size to that ratio. onTouchEvent forwards pinch events
 * to the listener.
 */
package com.solronix.finecaddie.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * Width and height are used only as a ratio; if either is zero, onMeasure uses the offered
     * size unchanged.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    private CameraZoomListener zoomListener;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPreviewSize(int width, int height) {
        // Zero is accepted and turns ratio fitting off.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mPreviewWidth = width;
        mPreviewHeight = height;
        requestLayout();
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mPreviewWidth || 0 == mPreviewHeight) {
            setMeasuredDimension(width, height);
        } else {
            // One side grows to keep the ratio, so the view can exceed the offered space. Offered
            // 1080x1920 with ratio 3x4 gives 1920*3/4 = 1440, which is above 1080, so the result
            // is 1440x1920. Offered 1080x1200 gives 900, which is not above 1080, so the result is
            // 1080x1080*4/3 = 1080x1440. Integer division truncates.
            if (width < height * mPreviewWidth / mPreviewHeight) {
                setMeasuredDimension(height * mPreviewWidth / mPreviewHeight, height);
            } else {
                setMeasuredDimension(width, width * mPreviewHeight / mPreviewWidth);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, touch handling is left to TextureView.
        if (zoomListener == null) return super.onTouchEvent(event);

        int action = event.getActionMasked();
        // Only events with exactly two pointers reach the listener; one of the two fingers lifting
        // ends the zoom.
        if (event.getPointerCount() == 2) {
            switch (action) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    zoomListener.onZoomEnd();
                    break;
                default:
                    zoomListener.onZoom(event);
            }
        }
        // Returning true keeps the gesture coming to this view while a listener is set, even
        // though one-finger events are dropped.
        return true;
    }

    public void setCameraZoomListener(CameraZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    interface CameraZoomListener {
        boolean onZoom(MotionEvent event);
        void onZoomEnd();
    }
}
