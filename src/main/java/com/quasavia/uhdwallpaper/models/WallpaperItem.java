/*
 * Holds four strings fixed at construction, with getters for the name and the UHD marker only.
 * Because every field is a String, Java serialization of a list of these needs nothing beyond this
 * class.
 */
package com.quasavia.uhdwallpaper.models;

import java.io.Serializable;

/**
 * One wallpaper of a server list. Lists of it travel between screens as intent extras, so it is
 * Serializable. The name is the server's id, which also names the image files.
 */
public class WallpaperItem implements Serializable {
    private String name;
    private String catname;
    private String viewcount;
    private String uhd;

    public WallpaperItem(String name, String catname, String viewcount, String uhd) {
        this.name = name;
        this.catname = catname;
        this.viewcount = viewcount;
        this.uhd = uhd;
    }

    public String getName() {
        return name;
    }

    /**
     * "yes" when a 4K rendition exists.
     */
    public String getUhdAvailable() {
        return uhd;
    }
}
