package com.mivorio.dev842139.app994893;

final class Audio552417$16 implements Downloader.Listener {
	final Audio552417 audio;
	final AudioItem item;

	Audio552417$16(Audio552417 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL; other error codes are ignored.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
}
