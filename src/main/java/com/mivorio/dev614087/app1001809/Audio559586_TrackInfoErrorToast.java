/*
 * Runnable tied to one screen that ends an info request by removing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app1001809;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info.
 */
final class Audio559586_TrackInfoErrorToast
    implements Runnable
{

    final Audio559586 audio;

    Audio559586_TrackInfoErrorToast(Audio559586 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
