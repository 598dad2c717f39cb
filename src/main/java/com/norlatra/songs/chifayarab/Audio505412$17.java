package com.norlatra.songs.chifayarab;

/**
 * Fills the activity's info fields for the item, closes dialog 3 and opens dialog 2.
 */
final class Audio505412$17 implements TrackInfoCallback {
	final Audio505412 outer;
	final AudioItem item;

	Audio505412$17(final Audio505412 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio505412.access$5300(this.outer);
		this.outer.infoItemTitle = this.item.title;
		// A null trackInfo leaves the title, artist and album empty, so only the item's title and
		// subtitle show.
		if(trackInfo!=null){
			this.outer.infoTitle = trackInfo.title;
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
		}else{
			this.outer.infoTitle = "";
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
		}
        this.outer.infoExtra = "";
        this.outer.infoItemSubtitle = this.item.subtitle;
        Audio505412.access$5100(this.outer);
        // infoReady is set after the fields are filled.
        this.outer.infoReady = true;
        Audio505412.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
