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
		// Only parse and read errors record the URL; other error codes are ignored.
		if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_READ) {
			audio.lastBadHtml = url;
		}
	}
}
