/*
 * Fallback that shows only the item's title and description, blanks the other info fields, and
 * opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev842139.app994893;

final class Audio552408$18
	implements Runnable
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$18(Audio552408 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio552408.clearTrackInfoTask(outer);
		Audio552408.clearPendingTrackInfoItem(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio552408.resetTrackInfoScroll(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
