/*
 * Runnable tied to one screen and one item. run swaps the DIALOG_TRACK_INFO_LOADING dialog for
 * DIALOG_TRACK_INFO after writing the screen's info fields, so the info dialog opens without any
 * lookup result.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Shows the item's own title and description with every other info field empty.
 */
final class Audio559589_ShowBasicTrackInfo
        implements Runnable
{
    final Audio559589 activity;
    final AudioItem item;

    Audio559589_ShowBasicTrackInfo(Audio559589 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio559589.DIALOG_TRACK_INFO_LOADING);
        // Clearing pendingAudioItem ends the request for this item.
        activity.pendingAudioItem = null;
        // The finished task is dropped before the fields are set.
        activity.infoTask = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio559589.DIALOG_TRACK_INFO);
    }
}
