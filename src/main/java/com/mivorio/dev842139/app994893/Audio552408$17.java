/*
 * Handles received track details by closing dialog 3 and filling the outer activity's info fields,
 * using blank artist, album and genre when details are null, then opening dialog 2.
 */
package com.mivorio.dev842139.app994893;

final class Audio552408$17
	implements DetailsListener
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$17(Audio552408 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackDetails details)
	{
		// The pending task and item are cleared before the info dialog is shown.
		outer.removeDialog(3);
		Audio552408.clearTrackInfoTask(outer);
		outer.infoTitle = item.title;
		if (details != null)
		{
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;
			outer.infoGenre = details.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio552408.resetTrackInfoScroll(outer);
		outer.trackInfoShown = true;
		Audio552408.clearPendingTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
