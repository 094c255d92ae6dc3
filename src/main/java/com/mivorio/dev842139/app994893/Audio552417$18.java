/*
 * Runnable bound to one activity and audio item; when run, it drops the pending track info task
 * and item before filling the activity's info fields and reopening the info dialog.
 */
package com.mivorio.dev842139.app994893;

final class Audio552417$18 implements Runnable {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$18(Audio552417 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that still shows dialog 2 with only the title and description, the rest
		// cleared.
		audio.removeDialog(3);

		Audio552417.clearTrackInfoTask(audio);
		Audio552417.clearPendingTrackInfoItem(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";

		audio.infoDescription = item.description;

		// Resets the scroll so the new text starts at the top.
		Audio552417.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

}
