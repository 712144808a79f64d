/*
 * Hosts the camera screen locked to portrait, adds CameraFragment on a fresh start only, and
 * reapplies immersive system-UI flags on every resume. Back presses go to a registered listener,
 * so the hosted screen decides what back does.
 */
package com.solronix.finecaddie.camera;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solronix.finecaddie.R;

public class FineCameraActivity extends AppCompatActivity {
    public static final String TAG = FineCameraActivity.class.getSimpleName();

    private OnBackPressedListener backPressedListener;

    /**
     * Receives back presses in place of the activity's default handling.
     */
    public interface OnBackPressedListener {
        public void onBackRequested();
    }

    // Current UI flags plus hidden navigation, fullscreen and sticky immersive mode where supported.
    public int getSystemUiFlags() {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }

    public void setBackPressedListener(OnBackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only notifies the listener; with no listener set, a back
        // press has no effect.
        if (backPressedListener !=null) backPressedListener.onBackRequested();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fine_camera);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // On restore the fragment manager brings the fragment back itself, so adding it here only
        // on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance())
                    .commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume, so the fullscreen state is set again whenever the activity
        // returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
    }


}
