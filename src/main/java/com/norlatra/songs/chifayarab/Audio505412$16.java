package com.norlatra.songs.chifayarab;

/**
 * Load listener bound to one item; hands a loaded playlist to the activity.
 */
final class Audio505412$16 implements Callbacks.LoadListener {
	final Audio505412 outer;
	final AudioItem item;

	Audio505412$16(final Audio505412 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
    public final void onLoaded(PlaylistResult playlistResult) {
		Audio505412.access$3300(this.outer, this.item, playlistResult);
    }

    @Override
    public final void onError(String identifier, int errorCode) {
        // Codes -1 and -3 record the identifier in errorItemId. -2 and any other code are ignored.
        switch (errorCode) {
            case -1: {
                this.outer.errorItemId = identifier;
            } break;
            case -3: {
                this.outer.errorItemId = identifier;
            } break;
            case -2: break;
            default: {
                break;
            }
        }
    }
}
