/*
 * Runnable that closes dialog 3 and then shows a long toast with the unable-to-get-track-info
 * message, leaving every info field unchanged.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552413$19
    implements Runnable
{
	
    final  Audio552413 audio;

    Audio552413$19(Audio552413 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
