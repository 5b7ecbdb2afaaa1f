/*
 * Holds three strings, fixed at construction and exposed only through getters. CategoriesFragment
 * fills the title with the id when the name is missing and the package name with an empty string
 * for plain categories.
 */
package com.quasavia.uhdwallpaper.models;

/**
 * A wallpaper category, or an app entry when packageName is not empty.
 */
public class Category {
    private String id;
    private String title;
    private String packageName;

    public Category(String id, String title, String packageName) {
        this.id = id;
        this.title = title;
        this.packageName = packageName;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }
}
