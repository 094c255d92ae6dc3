/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552381$19 implements  Runnable
{
    final Audio552381 activity;

    Audio552381$19(Audio552381 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
