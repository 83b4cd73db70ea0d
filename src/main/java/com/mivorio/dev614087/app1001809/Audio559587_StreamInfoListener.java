/*
 * Listener made for one item's metadata fetch. A result goes to audio.showTrackInfo together with
 * that item, while an error only records the failing URL on audio for two of the codes and
 * otherwise has no effect.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Forwards track info requests for one item back to its Audio559587.
 */
final class Audio559587_StreamInfoListener
    implements MetadataFetchTask.Listener
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587_StreamInfoListener(Audio559587 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only an unreachable or bad status page stores the URL; every other code is dropped.
        switch(errorCode)
        {
        case MetadataFetchTask.ERROR_NO_STATUS_URL:
        default:
            return;

        case MetadataFetchTask.ERROR_UNREACHABLE:
        case MetadataFetchTask.ERROR_BAD_PAGE:
            // An earlier URL is overwritten, so the field holds only the latest failure of these
            // two kinds.
            audio.lastFailedUrl = url;
            break;
        }
    }
}
