/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552415$19 implements Runnable {
    final Audio552415 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552415$19(Audio552415 activity)
    {
        audio = activity;
    }
}
