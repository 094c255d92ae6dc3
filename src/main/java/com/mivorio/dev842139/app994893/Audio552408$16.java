package com.mivorio.dev842139.app994893;

/**
 * Download callback for one item; hands results back to the outer activity.
 */
final class Audio552408$16
	implements Downloader.Listener
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$16(Audio552408 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only parse and read errors record the URL; other codes are ignored.
		if ((code == TrackInfoTask.ERROR_PARSE) || (code == TrackInfoTask.ERROR_READ))
			outer.lastBadHtml = url;
	}
}
