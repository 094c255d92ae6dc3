package com.mivorio.dev842139.app994893;

/**
 * Download callback for one item; hands results back to the outer activity.
 */
final class Audio552408$16
	implements Downloader.Listener
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$16(Audio552408 paramAudio, AudioItem paramAudioItem)
	{
		outer = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata paramDownloadResult)
	{
		Audio552408.access$3300(outer, item, paramDownloadResult);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 set the message; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			outer.errorMessage = paramString;
	}
}
