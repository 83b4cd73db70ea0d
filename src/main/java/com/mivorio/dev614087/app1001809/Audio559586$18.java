package com.mivorio.dev614087.app1001809;

/**
 * Shows dialog 2 with only the item's title and description; track fields are cleared.
 */
final class Audio559586$18
    implements Runnable
{
    final Audio559586 audio;
    final AudioItem item;

    Audio559586$18(Audio559586 audio559586, AudioItem audioitem)
    {
        audio = audio559586;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio559586.access$5300(audio);
        Audio559586.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoName = "";
        audio.infoSummary = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio559586.access$5100(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
