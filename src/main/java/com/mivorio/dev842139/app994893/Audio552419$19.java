/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552419$19 implements Runnable {
    final Audio552419 activity;
    
    Audio552419$19(final Audio552419 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
