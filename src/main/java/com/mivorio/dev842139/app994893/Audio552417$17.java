package com.mivorio.dev842139.app994893;

final class Audio552417$17 implements DetailsListener {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$17(Audio552417 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackDetails trackdetails) {
		// Closes dialog 3 before dialog 2 is shown with the loaded details.
		audio.removeDialog(3);

		Audio552417.access$5300(audio);

		audio.infoTitle = item.title;

		if (trackdetails != null) {
			audio.infoArtist = trackdetails.artist;
			audio.infoAlbum = trackdetails.album;
			audio.infoYear = trackdetails.year;
		} else {
			// Without details the fields are cleared so values from an earlier track are not
			// shown.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";

		audio.infoDescription = item.description;

		Audio552417.access$5100(audio);

		// Set before dialog 2 is shown, after all the track info fields are filled.
		audio.showingTrackInfo = true;

		Audio552417.access$5500(audio);

		audio.showDialog(2);
	}

}
