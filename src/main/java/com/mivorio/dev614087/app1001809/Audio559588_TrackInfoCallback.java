/*
 * Callback bound to one screen and one item. onTrackInfo writes the item's title and description
 * and the result's artist, album and year into the screen's info fields, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev614087.app1001809;

final class Audio559588_TrackInfoCallback
implements TrackInfoCallback
{
 final Audio559588 activity;
 final AudioItem item;

 Audio559588_TrackInfoCallback(Audio559588 activity, AudioItem item)
 {
     this.activity = activity;
     this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
     // Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and year are
     // cleared so that values from an earlier track are not displayed.
     activity.removeDialog(3);
     activity.pendingItem = null;
     activity.infoTitle = item.title;
     if (info != null) {
         activity.infoArtist = info.artist;
         activity.infoAlbum = info.album;
         activity.infoYear = info.year;
     } else {
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoYear = "";
     }
     // Always cleared, with or without a lookup result.
     activity.infoShoutcast = "";
     activity.infoDescription = item.description;
     // The scroll position is reset to 0 so dialog 2 opens at the top, and infoTask is dropped
     // before showDialog(2).
     activity.infoScrollY = 0;
     activity.showingTrackInfo = true;
     activity.infoTask = null;
     activity.showDialog(2);
 }
}
