package com.mivorio.dev614087.app1001809;

final class Audio559588$18
implements Runnable
{
 final Audio559588 this$0;
 final AudioItem val$item;

 Audio559588$18(Audio559588 audio559588, AudioItem audioitem)
 {
     this.this$0 = audio559588;
     this.val$item = audioitem;
 }

 @Override
 public final void run()
 {
     // Shows dialog 2 in the same way as the null-result path of Audio559588$17: only title and
     // description are filled, and every other field is blank.
     this.this$0.removeDialog(3);
     this.this$0.pendingItem = null;
     this.this$0.infoTask = null;
     this.this$0.infoTitle = this.val$item.title;
     this.this$0.infoArtist = "";
     this.this$0.infoAlbum = "";
     this.this$0.infoYear = "";
     this.this$0.infoShoutcast = "";
     this.this$0.infoDescription = this.val$item.description;
     this.this$0.infoScrollY = 0;
     this.this$0.showingTrackInfo = true;
     this.this$0.showDialog(2);
 }
}
