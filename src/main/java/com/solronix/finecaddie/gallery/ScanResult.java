/*
 * Carries one scan's output from ImageScanner to its listener: every image file, the folders
 * holding them and each folder's images. The setters keep the references they are given.
 */
package com.solronix.finecaddie.gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanResult {
    private List<File> images;
    private List<File> folders;
    /**
     * Keyed by a folder's absolute path; each list holds that folder's images, newest first.
     */
    private Map<String, ArrayList<File>> imagesByFolder;

    public List<File> getFolders() {
        return this.folders;
    }

    public List<File> getImages() {
        return this.images;
    }

    public Map<String, ArrayList<File>> getImagesByFolder() {
        return this.imagesByFolder;
    }

    public void setFolders(List<File> folders) {
        this.folders = folders;
    }

    public void setImages(List<File> images) {
        this.images = images;
    }

    public void setImagesByFolder(Map<String, ArrayList<File>> imagesByFolder) {
        this.imagesByFolder = imagesByFolder;
    }
}
