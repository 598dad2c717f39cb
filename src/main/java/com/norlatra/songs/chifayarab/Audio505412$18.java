package com.norlatra.songs.chifayarab;

/**
 * Fallback that fills the same info fields as the track-info callback, but with empty track
 * details. Unlike that callback, access$5500 runs before the fields are set.
 */
final class Audio505412$18 implements Runnable {
	final Audio505412 outer;
	final AudioItem item;

	Audio505412$18(final Audio505412 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
    public final void run() {
		this.outer.removeDialog(3);
		Audio505412.access$5300(this.outer);
		Audio505412.access$5500(this.outer);
		this.outer.infoItemTitle = this.item.title;
		this.outer.infoTitle = "";
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoExtra = "";
		this.outer.infoItemSubtitle = this.item.subtitle;
		Audio505412.access$5100(this.outer);
		this.outer.infoReady = true;
		this.outer.showDialog(2);
    }
}
