/*
 * Serializable holder for an album's name, its File and its list of Photo entries; each setter
 * stores the reference it is given and each getter returns it, so callers share the same list.
 */
package com.solronix.finecaddie.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/** A gallery folder: its name, its cover image and its photos. */
public class Album implements Serializable {
    private String name;
    private File file;
    private List<Photo> photos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}
