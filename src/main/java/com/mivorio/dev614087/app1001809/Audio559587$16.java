package com.mivorio.dev614087.app1001809;

/**
 * Forwards track info requests for one item back to its Audio559587.
 */
final class Audio559587$16
    implements MetadataFetchTask.Listener
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587$16(Audio559587 audio559587, AudioItem audioitem)
    {
        audio = audio559587;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only -1 and -3 store the message; -2 and every other code are dropped.
        switch(i)
        {
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadHtml = s;
            break;
        }
    }
}
