package com.mivorio.dev842139.app994893;

final class Audio552417$16 implements Downloader.Listener {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$16(Audio552417 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata result0) {
		Audio552417.access$3300(audio, item, result0);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}
}
