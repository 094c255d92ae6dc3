/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552408$19
	implements Runnable
{
	final Audio552408 outer;

	Audio552408$19(Audio552408 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
