package com.mivorio.dev614087.app1001809;

/**
 * Listens for metadata fetched for one item and shows the track info on success.
 */
final class Audio559589$16
        implements MetadataFetchTask.Listener
{
    final Audio559589 this$0;
    final AudioItem item;

    Audio559589$16(Audio559589 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record the URL; other errors are ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastFailedUrl = url;
        }
    }
}
