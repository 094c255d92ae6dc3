package com.mivorio.dev842139.app994893;

final class Audio552408$18
	implements Runnable
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$18(Audio552408 paramAudio, AudioItem paramAudioItem)
	{
		outer = paramAudio;
		item = paramAudioItem;
	}

	/**
	 * Fallback used when details cannot be fetched: shows the info dialog with only the item's
	 * title and description.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio552408.access$5300(outer);
		Audio552408.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio552408.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
