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
		// Only error codes -3 and -1 record the URL; other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = url;
	}
}
