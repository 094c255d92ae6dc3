package com.mivorio.dev842139.app994893;

final class Audio552408$17
	implements DetailsListener
{
	final Audio552408 outer;
	final AudioItem item;

	Audio552408$17(Audio552408 paramAudio, AudioItem paramAudioItem)
	{
		outer = paramAudio;
		item = paramAudioItem;
	}

	/**
	 * When no details are available, the fields are filled with empty strings so the info dialog
	 * shows no stale values from an earlier track.
	 */
	@Override
	public final void onTrackInfoReceived(TrackDetails paramTrackDetails)
	{
		// The progress dialog is closed before the info dialog is opened.
		outer.removeDialog(3);
		Audio552408.access$5300(outer);
		outer.infoTitle = item.title;
		if (paramTrackDetails != null)
		{
			outer.infoArtist = paramTrackDetails.artist;
			outer.infoAlbum = paramTrackDetails.album;
			outer.infoGenre = paramTrackDetails.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared because TrackDetails supplies none here.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio552408.access$5100(outer);
		outer.trackInfoShown = true;
		Audio552408.access$5500(outer);
		outer.showDialog(2);
	}
}
