package com.mivorio.dev614087.app1001809;

/**
 * Shows track info for one item. A null trackInfo leaves artist, album and year as empty strings
 * rather than null.
 */
final class Audio559589$17
        implements TrackInfoCallback
{
    final Audio559589 this$0;
    final AudioItem item;

    Audio559589$17(Audio559589 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.pendingAudioItem = null;
        // Title and description always come from the item, not from trackInfo.
        this$0.infoTitle = item.title;
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Shoutcast text is always blanked in this path.
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;

        // The info dialog starts scrolled to the top; the finished task is dropped.
        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;
        this$0.infoTask = null;
        this$0.showDialog(2);
    }
}
