/*
 * Runnable tied to one screen and one item: run swaps dialog 3 for dialog 2 and fills the screen's
 * info fields from the item alone.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Shows dialog 2 with only the item's title and description; track fields are cleared.
 */
final class Audio559587_ShowBasicTrackInfo
    implements Runnable
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587_ShowBasicTrackInfo(Audio559587 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Both the pending item and the task are cleared, so neither field still refers to this
        // request once dialog 2 opens.
        audio.pendingInfoItem = null;
        audio.metadataTask = null;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
