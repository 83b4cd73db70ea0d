/*
 * Runnable tied to one screen that ends an info request by removing DIALOG_TRACK_INFO_LOADING and
 * showing the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1001809;

import android.widget.Toast;

final class Audio559589_TrackInfoErrorToast
        implements Runnable
{
    final Audio559589 activity;

    Audio559589_TrackInfoErrorToast(Audio559589 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio559589.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
