package com.mivorio.dev614087.app1001809;

import android.widget.Toast;

final class Audio559588$19
implements Runnable
{
 final Audio559588 this$0;

 Audio559588$19(Audio559588 audio559588)
 {
     this.this$0 = audio559588;
 }

 @Override
 public final void run()
 {
     this.this$0.removeDialog(3);
     // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
     Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
 }
}
