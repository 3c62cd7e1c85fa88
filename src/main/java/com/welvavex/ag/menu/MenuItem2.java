/*
 * Holds one menu entry: an icon reference, a title, a target class, an int extra, and how the icon
 * is drawn. The two constructors differ only in their last argument. One sets the type and leaves
 * the typeface null. The other sets the typeface and leaves the type at its TYPE_TEXT default.
 */
package com.welvavex.ag.menu;

import android.graphics.Typeface;

/**
 * Menu data structure.
 *
 */

public class MenuItem2 {

    /**
     * For TYPE_IMAGE this is a drawable resource id. For TYPE_TEXT the adapter passes it to
     * TextView.setText(int), so there it is read as a string resource id.
     */
    private int imageResId;
    private String title;
    private Class<?> targetClass = null;
    private int extra = 0;
    private int type = TYPE_TEXT;
    private Typeface typeface = null;

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;

    public MenuItem2(int imageResId, String title, Class<?> targetClass, int extra, int type) {
        this.imageResId = imageResId;
        this.title = title;
        this.targetClass = targetClass;
        this.extra = extra;
        this.type = type;
    }

    /**
     * Items built here are always drawn as text icons in the given typeface.
     */
    public MenuItem2(int imageResId, String title, Class<?> targetClass, int extra, Typeface typeface) {
        this.imageResId = imageResId;
        this.title = title;
        this.targetClass = targetClass;
        this.extra = extra;
        this.typeface = typeface;
    }

    public int getType() {
        return type;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public int getExtra() {
        return extra;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
