package com.pridavo.lormerex.core.ui.inflater.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns the image paths of script UIs into drawables; the installed instance serves every UI.
 * Paths are file paths here; subclasses resolve others.
 */
public class Drawables {
    private static volatile Drawables installed = new Drawables();

    public static Drawables getDefault() {
        return installed;
    }

    public static void setDefault(Drawables drawables) {
        installed = drawables;
    }

    public Drawable decodeImage(Resources resources, String path) {
        return new BitmapDrawable(resources, BitmapFactory.decodeFile(path));
    }
}
