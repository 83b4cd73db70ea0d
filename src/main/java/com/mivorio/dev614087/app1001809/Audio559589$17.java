package com.mivorio.dev614087.app1001809;

/**
 * Shows track info for one item. A null trackInfo leaves artist, album and year as empty strings
 * rather than null.
 */
final class Audio559589$17
        implements DialogCallback
{
    final Audio559589 this$0;
    final AudioItem item;

    Audio559589$17(Audio559589 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audio559589.clearPendingTrackInfo(this$0);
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

        // Views are updated from the fields first and cleared afterwards; this order differs from
        // Audio559589$18.
        Audio559589.updateInfoViews(this$0);

        this$0.showingTrackInfo = true;
        Audio559589.clearInfoViews(this$0);
        this$0.showDialog(2);
    }
}
