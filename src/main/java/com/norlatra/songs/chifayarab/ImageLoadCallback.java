package com.norlatra.songs.chifayarab;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded drawable into its view, unless the view has since been bound to another path.
 */
public class ImageLoadCallback {

    private final ImageView imageView;

    private final String path;

    public ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /**
     * Called on the main thread with the drawable, or null when the image could not be read.
     */
    public void imageLoaded(BitmapDrawable drawable) {
        if (drawable != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
