/*
 * Told which position in the gallery was clicked.
 */
package com.norlatra.songs.chifayarab;

public interface PhotoClickListener {
    void onPhotoClicked(int position);
}
