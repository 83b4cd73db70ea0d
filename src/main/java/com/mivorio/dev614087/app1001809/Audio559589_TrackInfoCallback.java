/*
 * Callback bound to one screen and one item. onTrackInfo replaces the DIALOG_TRACK_INFO_LOADING
 * dialog with DIALOG_TRACK_INFO after writing the screen's info fields, taking some fields from
 * the item and the artist, album and year from the result.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Shows track info for one item. A null trackInfo leaves artist, album and year as empty strings
 * rather than null.
 */
final class Audio559589_TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio559589 activity;
    final AudioItem item;

    Audio559589_TrackInfoCallback(Audio559589 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio559589.DIALOG_TRACK_INFO_LOADING);
        // Clearing pendingAudioItem marks the request for this item as handled before the fields
        // are rewritten.
        activity.pendingAudioItem = null;
        // Title and description always come from the item, not from trackInfo.
        activity.infoTitle = item.title;
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Shoutcast text is always blanked in this path.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;

        // The info dialog starts scrolled to the top; the finished task is dropped.
        activity.trackInfoScrollY = 0;

        // showingTrackInfo is set and infoTask dropped before showDialog, so both are already in
        // place when the dialog opens.
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(Audio559589.DIALOG_TRACK_INFO);
    }
}
