/*
 * Lets the user pick one image from the device and returns it to the caller as a URI. An
 * ImageScanner loader (id 1000) scans images and calls onScanComplete, which builds a photo list
 * and an album list and wraps each in a new fragment. The mode field decides which of the two
 * fragments fills the container, and tapping the toolbar flips it. The child fragments call back
 * into showFolder and setSelectedFile. The confirm button sets RESULT_OK with the file URI and
 * finishes.
 */
package com.solronix.finecaddie.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.OutlineTextView;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.model.Album;
import com.solronix.finecaddie.model.Photo;
import com.solronix.finecaddie.packet.AppUtils;

import java.io.File;
import java.util.List;

/**
 * 파인갤러리 구현
 */
public class FineGalleryActivity extends AppCompatActivity implements View.OnClickListener, ImageScanner.ScanListener {
    public static final String TAG = FineGalleryActivity.class.getSimpleName();

    private Context context;

    private ImageScanner imageScanner;
    private androidx.loader.app.LoaderManager loaderManager;

    private Button confirmButton;
    private ImageView arrowImage;
    private LinearLayout toolbarLayout;
    private OutlineTextView titleText;

    private List<Photo> photos;
    private List<Album> albums;

    private ImageGridFragment imageGridFragment;
    private FolderListFragment folderListFragment;

    private int mode = 0; // 0 : 이미지 그리드, 1 : 폴더 리스트
    /**
     * Last file reported by ImageGridFragment; the confirm button is shown only while it is
     * non-null, and the confirm click acts only on it.
     */
    private File selectedFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fine_gallery);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        arrowImage = findViewById(R.id.iv_arrow_up_down);
        titleText = findViewById(R.id.tv_toolbar_title);
        titleText.setText(getString(R.string.gallery_album_title));

        toolbarLayout = findViewById(R.id.layout_toolbar_contents);
        toolbarLayout.setOnClickListener(this);
        confirmButton = findViewById(R.id.btn_toolbar_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.btn_toolbar_back).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_confirm).setOnClickListener(this);

        imageScanner = new ImageScanner(context, this);
        loaderManager = androidx.loader.app.LoaderManager.getInstance(this);
        loaderManager.initLoader(1000, null, imageScanner);
    }


    // 프래그먼트 교체
    private void switchFragment(Fragment f) {
        // Both fragment fields are set only in onScanComplete, so a null fragment means no scan
        // result has arrived yet. In that case the loader is torn down and restarted, and the next
        // result shows the fragment for the current mode.
        if (f != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, f);
            transaction.commit();
            updateArrowIcon();
        } else {
            AppLog.error(TAG, "switchFragment fragment is null, reload IMAGE File");
            // Example: a toolbar tap before the first scan sets mode to 1 and lands here; the
            // restarted scan then reaches onScanComplete, which opens the folder list.
            loaderManager.destroyLoader(1000);
            if (!loaderManager.hasRunningLoaders())
                loaderManager.restartLoader(1000, null, imageScanner);
        }
    }

    /**
     * Only mode 1 changes the title and hides the confirm button. Returning to mode 0 just flips
     * the arrow, so the title stays as it was and confirm visibility is left to setSelectedFile.
     */
    public void updateArrowIcon() {
        switch (mode) {
            case 0: // 이미지 그리드 뷰
                arrowImage.setBackgroundResource(R.drawable.img_arrow_down);
                break;
            case 1: // 폴더 리스트 뷰
                titleText.setText(getString(R.string.gallery_default_folder_name));
                confirmButton.setVisibility(View.GONE);
                arrowImage.setBackgroundResource(R.drawable.img_arrow_up);
                break;
        }
    }

    public void setSelectedFile(File f) {
        selectedFile = f;
        confirmButton.setVisibility(selectedFile != null ? View.VISIBLE : View.GONE);
    }


    /**
     * Called from FolderListFragment when a folder is tapped. The grid fragment field is replaced
     * by one for that folder, so toggling back from the folder list later shows this folder, not
     * all photos, until the next scan rebuilds both fragments.
     */
    public void showFolder(String path, List<Photo> images) {
        mode = 0;
        titleText.setText(path);
        imageGridFragment = ImageGridFragment.newInstance(images);
        switchFragment(imageGridFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh scan unless a load is still running, so both lists are
        // rebuilt after returning to the activity.
        if (!loaderManager.hasRunningLoaders())
            loaderManager.restartLoader(1000, null, imageScanner);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loader is destroyed only when the activity is really finishing; a plain pause keeps
        // it so onResume can decide whether to restart it.
        if (isFinishing()) {
            loaderManager.destroyLoader(1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loaderManager = null;
    }

    @Override
    public void onScanComplete(ScanResult result) {
        AppLog.error(TAG, "ImageScan onFinished: " + result);
        if (result == null) return;

        photos = imageScanner.buildPhotoList(result);
        albums = imageScanner.buildAlbumList(result);

        imageGridFragment = ImageGridFragment.newInstance(photos);
        folderListFragment = FolderListFragment.newInstance(albums);

        // The fragment matching the current mode is shown, so a rescan keeps the current view type
        // but drops any folder chosen through showFolder.
        if (mode == 1) {
            switchFragment(folderListFragment);
        } else {
            switchFragment(imageGridFragment);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_toolbar_contents:
                Fragment f = null;
                if (mode == 0) {
                    mode = 1;
                    f = folderListFragment;
                } else {
                    mode = 0;
                    f = imageGridFragment;
                }
                switchFragment(f);
                break;
            case R.id.btn_toolbar_back:
                onBackPressed();
                break;
            case R.id.btn_toolbar_confirm:
                // Nothing happens without a selection. finish runs from finally, so if building
                // the URI throws, the activity still closes but no result has been set.
                if (selectedFile != null) {
                    try {
                        Uri u = AppUtils.getFileUri(getApplicationContext(), selectedFile);

                        Intent i = new Intent();
                        i.setData(u);
                        setResult(RESULT_OK, i);
                    } catch (Exception e) {
                        AppLog.error(TAG, "getUriFile Exception: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        finish();
                    }
                }
                break;
        }
    }
}
