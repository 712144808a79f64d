/*
 * Wraps image files as gallery entries with a picked flag that starts false; fromFiles builds them
 * in bulk.
 */
package com.solronix.finecaddie.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An image file of the gallery and whether it is picked. */
public class Photo implements Serializable {
    private File file;
    private boolean selected;

    /**
     * Makes one unselected Photo per file, in the list's order; an empty list gives an empty list.
     */
    public static List<Photo> fromFiles(List<File> files) {
        List<Photo> photos = new ArrayList<>();
        for (File file : files) {
            Photo photo = new Photo();
            photo.setFile(file);
            photos.add(photo);
        }
        return photos;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
