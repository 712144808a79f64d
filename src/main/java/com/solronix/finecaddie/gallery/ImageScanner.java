/*
 * Queries the external image store through a CursorLoader, reads each image's file path and groups
 * the files by parent folder. The folders, the full image list and each folder's images are sorted
 * newest first by last-modified time, packed into a ScanResult and handed to the ScanListener
 * through a Handler. Once a result arrives, buildAlbumList and buildPhotoList turn it into the
 * Album and Photo lists that the gallery adapters display.
 */
package com.solronix.finecaddie.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.model.Album;
import com.solronix.finecaddie.model.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ImageScanner.class.getSimpleName();

    /**
     * 모든 이미지를 조회하며, 파일 경로 정보를 근거로 2 개의 리스트로 만듭니다.<br>
     * 1. folderList : 이미지를 포함하는 폴더들의 리스트 <br>
     * 2. imageMap : 폴더별 이미지들을 관리하는 Map. key 는 폴더의 경로, value 는 해당 폴더에 포함된 이미지의 목록 <br>
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA
            , MediaStore.Images.Media.DISPLAY_NAME
            , MediaStore.Images.Media.TITLE};

    private Context context;
    private ScanListener listener;

    /**
     * Created with no Looper argument, so it runs on the thread that built the scanner. A message
     * carrying a null object is dropped here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ScanResult scanResult = (ScanResult) msg.obj;
            if (listener != null && scanResult != null) {
                listener.onScanComplete(scanResult);
            }
        }
    };


    public ImageScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        AppLog.info(TAG, "ImageScan onCreateLoader");
        // No selection is given, so every image row comes back. Ordering by bucket display name
        // sets the starting order, which equal timestamps keep after sorting.
        return new androidx.loader.content.CursorLoader(
                this.context
                , MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , PROJECTION
                , null
                , null
                , MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        );
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // An empty store is reported at once with a null result instead of a ScanResult, so a
        // listener takes null to mean no images.
        if (data.getCount() == 0) {
            if (listener != null) listener.onScanComplete(null);
            return;
        }

        final int dataColumnIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);

        AppLog.info(TAG, "ImageScan onLoadFinished dataColumnIndex : " + dataColumnIndex
                + ", data.MoveToNext"
                + data.moveToNext());
        // 로그 출력 중 이동한 커서를 첫 행 이전으로 되돌림
        data.moveToPosition(-1);

        ArrayList<File> imageList = new ArrayList<>();
        ArrayList<File> folderList = new ArrayList<>();
        Map<String, ArrayList<File>> imageMap = new HashMap<>();
        for (; data.moveToNext(); ) {
            // 현재 위치의 이미지 파일의 상대 경로(이미지가 속한 폴더포함)를 추출
            File img = new File(data.getString(dataColumnIndex));

            // folderList : 파일이 속한 폴더(parent folder)만 리스트로 관리
            File folder = img.getParentFile();
            // File equality compares paths, so each folder is listed once, in the order its first
            // image appears.
            if (!folderList.contains(folder)) {
                folderList.add(folder);
            }

            // imageMap : 부모 폴더별로 이미지를 분류. key : 폴더의 전체 경로, value : 이미지 경로의 List.
            String key = folder.getAbsolutePath();
            ArrayList<File> folderFiles = imageMap.get(key);
            if (folderFiles == null) {
                imageMap.put(key, (folderFiles = new ArrayList<>()));
            }
            folderFiles.add(img);
            // 모든 파일 리스트
            imageList.add(img);

        }

        // store images
        if (imageList.size() > 0 && folderList.size() > 0) {
            sortByModifiedDesc(folderList);
            sortByModifiedDesc(imageList);

            // Sorting each folder's list puts its newest image at index 0, which buildAlbumList
            // uses as that folder's cover.
            for (String key : imageMap.keySet()) {
                ArrayList<File> imgs = imageMap.get(key);
                sortByModifiedDesc(imgs);
            }

            AppLog.debug(TAG, "imageList: " + imageList.toString());
            AppLog.debug(TAG, "folderList: " + folderList.toString());

            ScanResult result = new ScanResult();
            result.setImages(imageList);
            result.setFolders(folderList);
            result.setImagesByFolder(imageMap);

            // Delivery goes through the handler, so onScanComplete runs in a later pass of its
            // message loop, after this method has returned.
            Message msg = handler.obtainMessage();
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        AppLog.error(TAG, "-----onLoaderReset-----");
    }

    public interface ScanListener {
        void onScanComplete(ScanResult result);
    }

    /**
     * Returns an all-photos album first, then one album per folder in the scanned folder order, or
     * null when the result has no folders or no map. Example: folders A and B holding 3 and 2
     * images give three albums, the first with 5 photos.
     */
    public List<Album> buildAlbumList(ScanResult result) {
        List<File> folders = result.getFolders();
        Map<String, ArrayList<File>> imageMap = result.getImagesByFolder();

        if (folders != null && folders.size() > 0 && imageMap != null) {

            List<Album> albums = new ArrayList<>();

            Album totalAlbum = buildAlbum(imageMap);
            if (totalAlbum != null) albums.add(totalAlbum);

            for (int i = 0, imax = folders.size(); i < imax; i++) {
                File f = folders.get(i);
                Album album = new Album();
                album.setName(f.getName());

                List<File> images = imageMap.get(f.getAbsolutePath());
                // Each folder was listed together with an image, so its list is never empty here,
                // and index 0 is its newest image.
                album.setFile(images.get(0));

                List<Photo> photos = Photo.fromFiles(images);
                album.setPhotos(photos);
                // Photos are appended folder by folder, so the all-photos album is grouped by
                // folder rather than sorted across folders.
                totalAlbum.getPhotos().addAll(photos);

                albums.add(album);
            }

            return albums;
        }
        return null;
    }

    /**
     * Returns one unselected Photo per scanned image, newest first, or null when there are no
     * images.
     */
    public List<Photo> buildPhotoList(ScanResult result) {
        List<File> images = result.getImages();
        if (images != null && images.size() > 0) {
            List<Photo> photos = new ArrayList<>();
            for (File image : images) {
                Photo p = new Photo();
                p.setFile(image);
                p.setSelected(false);
                photos.add(p);
            }
            return photos;
        }
        return null;
    }

    /**
     * Builds the all-photos album with an empty list for buildAlbumList to fill. Its cover is the
     * first image of whichever folder the HashMap yields first, and the loop takes nothing after
     * that first key.
     */
    private Album buildAlbum(Map<String, ArrayList<File>> folders) {
        if (folders != null) {
            Album album = new Album();
            album.setName(context.getString(R.string.gallery_album_title));
            album.setPhotos(new ArrayList<Photo>());

            boolean bOnce = true;
            for (String folder : folders.keySet()) {
                ArrayList<File> folderImages = folders.get(folder);
                if (bOnce) {
                    album.setFile(folderImages.get(0));
                    bOnce = false;
                    continue;
                }
            }
            return album;
        }
        return null;
    }

    /**
     * 최신 이미지가 상위(the top of list)로 올 수 있게 재정렬합니다.
     * 수정일(last modified date) 기준의 내림차순(desc) 정렬입니다.
     */
    private void sortByModifiedDesc(List<File> imageList) {
        Collections.sort(imageList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // The larger timestamp sorts first. Equal times return 0, and because
                // Collections.sort is stable, tied files keep their earlier order. Missing files
                // report 0 and sink to the end.
                return (o1.lastModified() > o2.lastModified()) ? -1 :
                        (o1.lastModified() < o2.lastModified()) ? 1 : 0;
            }
        });
    }
}
