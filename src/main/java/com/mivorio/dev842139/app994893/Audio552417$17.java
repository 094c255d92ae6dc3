package com.mivorio.dev842139.app994893;

final class Audio552417$17 implements DetailsListener {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$17(Audio552417 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackdetails) {
		// Closes dialog 3 before dialog 2 is shown with the loaded details.
		audio.removeDialog(3);

		Audio552417.access$5300(audio);

		audio.trackInfoTitle = item.title;

		if (trackdetails != null) {
			audio.trackInfoArtist = trackdetails.artist;
			audio.trackInfoAlbum = trackdetails.album;
			audio.trackInfoDescription = trackdetails.description;
		} else {
			// Without details the fields are cleared so values from an earlier track are not
			// shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoDescription = "";
		}
		audio.trackInfoComment = "";

		audio.trackInfoLocation = item.location;

		Audio552417.access$5100(audio);

		// Set before dialog 2 is shown, after all the track info fields are filled.
		audio.trackInfoRequested = true;

		Audio552417.access$5500(audio);

		audio.showDialog(2);
	}

}
