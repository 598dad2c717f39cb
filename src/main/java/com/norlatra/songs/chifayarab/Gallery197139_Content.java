/*
 * Shows one gallery photo, picked by the index_position extra, which defaults to the first entry.
 * The photo comes from the image loader's cache at once, or from the callback when a background
 * decode finishes.
 */
package com.norlatra.songs.chifayarab;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery, entry index_position of the photo files, at its own aspect.
 */
public class Gallery197139_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery197139_activity_title);

        // The index must lie within the photo file array; a value out of range throws.
        int position = getIntent().getIntExtra("index_position", 0);
        String path = "Gallery197139/gallery_946319_833090_197139/"
                + getResources().getStringArray(R.array.Gallery197139_photo_files)[position];
        ImageView photo = findViewById(R.id.photo);
        // The tag records the path the view waits for, and ImageLoadCallback fills the view only
        // while the tag still equals it. Clearing the tag after a cache hit marks the view as
        // filled.
        photo.setTag(path);
        BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(path,
                new ImageLoadCallback(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {Gallery197139.class.getName()};
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.gallery_content);
    }
}
