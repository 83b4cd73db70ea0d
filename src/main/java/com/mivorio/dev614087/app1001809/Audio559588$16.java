package com.mivorio.dev614087.app1001809;

final class Audio559588$16
implements MetadataFetchTask.Listener
{
 final Audio559588 this$0;
 final AudioItem val$item;

 Audio559588$16(Audio559588 audio559588, AudioItem audioitem)
 {
     this.this$0 = audio559588;
     this.val$item = audioitem;
 }

 @Override
 public final void onError(String html, int flags)
 {
     // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code leaves the field
     // unchanged.
     if (flags == -3 || flags == -1) {
         this.this$0.lastBadHtml = html;
     }
 }

 @Override
 public final void onResult(ShoutcastInfo info)
 {
     this.this$0.showTrackInfo(this.val$item, info);
 }
}
