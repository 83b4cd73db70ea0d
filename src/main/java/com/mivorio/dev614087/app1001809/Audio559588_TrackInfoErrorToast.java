/*
 * Runnable tied to one screen: run closes dialog 3 and shows the unable_to_get_track_info message
 * as a long toast, leaving the info fields untouched.
 */
package com.mivorio.dev614087.app1001809;

import android.widget.Toast;

final class Audio559588_TrackInfoErrorToast
implements Runnable
{
 final Audio559588 activity;

 Audio559588_TrackInfoErrorToast(Audio559588 activity)
 {
     this.activity = activity;
 }

 @Override
 public final void run()
 {
     activity.removeDialog(3);
     Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
