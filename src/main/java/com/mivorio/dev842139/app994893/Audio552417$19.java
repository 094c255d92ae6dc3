/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552417$19 implements Runnable {
	final Audio552417 audio;

	Audio552417$19(Audio552417 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
