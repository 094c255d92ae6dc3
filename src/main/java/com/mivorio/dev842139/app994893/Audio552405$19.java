/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552405$19 implements Runnable {
    Audio552405$19(Audio552405 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }

    private final Audio552405 owner;
}
