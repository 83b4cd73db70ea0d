package com.mivorio.dev614087.app1001809;

/**
 * Shows dialog 2 with only the item's title and description; track fields are cleared.
 */
final class Audio559587$18
    implements Runnable
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587$18(Audio559587 audio559587, AudioItem audioitem)
    {
        audio = audio559587;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio559587.access$5300(audio);
        Audio559587.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoName = "";
        audio.infoSummary = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio559587.access$5100(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
