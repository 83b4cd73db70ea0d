/*
 * Listener made for one item's metadata fetch. Success goes to activity.showTrackInfo together
 * with that item, and the error path only touches activity.lastFailedUrl.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Listens for metadata fetched for one item and shows the track info on success.
 */
final class Audio559589_StreamInfoListener
        implements MetadataFetchTask.Listener
{
    final Audio559589 activity;
    final AudioItem item;

    Audio559589_StreamInfoListener(Audio559589 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only a bad or unreachable status page records the URL; other errors are ignored here.
        if ((errorCode == MetadataFetchTask.ERROR_BAD_PAGE) || (errorCode == MetadataFetchTask.ERROR_UNREACHABLE)) {
            // This overwrites any earlier URL, so the field holds only the most recent failure of
            // these two kinds.
            activity.lastFailedUrl = url;
        }
    }
}
