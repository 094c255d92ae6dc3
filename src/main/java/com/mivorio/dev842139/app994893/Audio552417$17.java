/*
 * Receives the track details for one item: it closes dialog 3, clears the pending task and item,
 * fills the activity's info fields from the item and the details, and then opens dialog 2.
 */
package com.mivorio.dev842139.app994893;

final class Audio552417$17 implements DetailsListener {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$17(Audio552417 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackDetails details) {
		audio.removeDialog(3);

		Audio552417.clearTrackInfoTask(audio);

		audio.infoTitle = item.title;

		// Null details leave artist, album and year empty, so the dialog still opens with the
		// title and description.
		if (details != null) {
			audio.infoArtist = details.artist;
			audio.infoAlbum = details.album;
			audio.infoYear = details.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";

		audio.infoDescription = item.description;

		Audio552417.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;

		Audio552417.clearPendingTrackInfoItem(audio);

		audio.showDialog(2);
	}

}
