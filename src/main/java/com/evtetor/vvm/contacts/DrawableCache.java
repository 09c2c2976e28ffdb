package com.evtetor.vvm.contacts;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Process-wide cache of contact pictures, keyed by lookup key and contact id.
 */
public final class DrawableCache {

    /**
     * Stored for a contact that has no picture, so that it is not looked up again.
     */
    public static final Drawable NULL_DRAWABLE = new ColorDrawable(0);

    private static final DrawableCache INSTANCE = new DrawableCache();

    private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();

    private DrawableCache() {
    }

    public static DrawableCache getInstance() {
        return INSTANCE;
    }

    public synchronized Drawable get(String key) {
        return drawables.get(key);
    }

    public synchronized void put(String key, Drawable drawable) {
        drawables.put(key, drawable);
    }

    public synchronized void clear() {
        drawables.clear();
    }
}
