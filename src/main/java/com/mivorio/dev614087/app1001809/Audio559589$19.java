package com.mivorio.dev614087.app1001809;

import android.widget.Toast;

final class Audio559589$19
        implements Runnable
{
    final Audio559589 this$0;

    Audio559589$19(Audio559589 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
