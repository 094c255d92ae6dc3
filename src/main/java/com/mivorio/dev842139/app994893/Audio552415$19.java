package com.mivorio.dev842139.app994893;

import android.widget.Toast;

final class Audio552415$19 implements Runnable {
    final Audio552415 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed on this failure path too, as on the success paths.
        this$0.removeDialog(3);
        // A flag of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio552415$19(Audio552415 audio552415_1)
    {
        this$0 = audio552415_1;
    }
}
