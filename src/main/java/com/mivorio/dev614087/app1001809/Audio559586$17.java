package com.mivorio.dev614087.app1001809;

/**
 * Fills the info fields for one item from the track info, then shows dialog 2.
 */
final class Audio559586$17
    implements TrackInfoCallback
{
    final Audio559586 audio;
    final AudioItem item;

    Audio559586$17(Audio559586 audio559586, AudioItem audioitem)
    {
        audio = audio559586;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio559586.access$5300(audio);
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
        Audio559586.access$5100(audio);
        audio.infoDialogRequested = true;
        Audio559586.access$5500(audio);
        audio.showDialog(2);
    }
}
