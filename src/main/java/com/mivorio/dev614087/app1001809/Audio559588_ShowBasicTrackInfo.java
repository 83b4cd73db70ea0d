/*
 * Runnable tied to one screen and one item: run closes dialog 3, fills the screen's info fields
 * from the item alone and opens dialog 2.
 */
package com.mivorio.dev614087.app1001809;

final class Audio559588_ShowBasicTrackInfo
implements Runnable
{
 final Audio559588 activity;
 final AudioItem item;

 Audio559588_ShowBasicTrackInfo(Audio559588 activity, AudioItem item)
 {
     this.activity = activity;
     this.item = item;
 }

 @Override
 public final void run()
 {
     // Shows dialog 2 in the same way as the null-result path of Audio559588_TrackInfoCallback:
     // only title and description are filled, and every other field is blank.
     activity.removeDialog(3);
     // Clearing pendingItem and infoTask first means neither still refers to this request once
     // dialog 2 is up.
     activity.pendingItem = null;
     activity.infoTask = null;
     activity.infoTitle = item.title;
     activity.infoArtist = "";
     activity.infoAlbum = "";
     activity.infoYear = "";
     activity.infoShoutcast = "";
     activity.infoDescription = item.description;
     activity.infoScrollY = 0;
     activity.showingTrackInfo = true;
     activity.showDialog(2);
 }
}
