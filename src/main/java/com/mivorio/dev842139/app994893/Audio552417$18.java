package com.mivorio.dev842139.app994893;

final class Audio552417$18 implements Runnable {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$18(Audio552417 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that still shows dialog 2 with only the title and location, the other fields
		// cleared.
		audio.removeDialog(3);

		Audio552417.access$5300(audio);
		Audio552417.access$5500(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";

		audio.infoDescription = item.description;

		Audio552417.access$5100(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

}
