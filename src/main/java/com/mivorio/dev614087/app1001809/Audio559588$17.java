package com.mivorio.dev614087.app1001809;

final class Audio559588$17
implements TrackInfoCallback
{
 final Audio559588 this$0;
 final AudioItem val$item;

 Audio559588$17(Audio559588 audio559588, AudioItem audioitem)
 {
     this.this$0 = audio559588;
     this.val$item = audioitem;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
     // Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and year are
     // cleared so that values from an earlier track are not displayed.
     this.this$0.removeDialog(3);
     this.this$0.pendingItem = null;
     this.this$0.infoTitle = this.val$item.title;
     if (info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoYear = info.year;
     } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
     }
     // Always cleared, with or without a lookup result.
     this.this$0.infoShoutcast = "";
     this.this$0.infoDescription = this.val$item.description;
     this.this$0.infoScrollY = 0;
     this.this$0.showingTrackInfo = true;
     this.this$0.infoTask = null;
     this.this$0.showDialog(2);
 }
}
