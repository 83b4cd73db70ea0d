package com.mivorio.dev614087.app1001809;

/**
 * Fills the info fields for one item from the track info, then shows dialog 2.
 */
final class Audio559587$17
    implements TrackInfoCallback
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587$17(Audio559587 audio559587, AudioItem audioitem)
    {
        audio = audio559587;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio559587.access$5300(audio);
        audio.infoTitle = item.title;
        // A null info clears name, summary and details, so nothing from an earlier track stays.
        if(info != null)
        {
            audio.infoName = info.name;
            audio.infoSummary = info.summary;
            audio.infoDetails = info.details;
        } else
        {
            audio.infoName = "";
            audio.infoSummary = "";
            audio.infoDetails = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio559587.access$5100(audio);
        audio.infoDialogRequested = true;
        Audio559587.access$5500(audio);
        audio.showDialog(2);
    }
}
