package com.mivorio.dev614087.app1001809;

/**
 * Shows the item's own title and description with every other info field empty.
 */
final class Audio559589$18
        implements Runnable
{
    final Audio559589 this$0;
    final AudioItem item;

    Audio559589$18(Audio559589 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingAudioItem = null;
        // The finished task is dropped before the fields are set.
        this$0.infoTask = null;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
