/*
 * Callback bound to one screen and one item. onTrackInfo closes dialog 3 and writes the title and
 * description from the item into the screen's info fields, with artist, album and year from the
 * result, then opens dialog 2.
 */
package com.mivorio.dev614087.app1001809;

/**
 * Fills the info fields for one item from the track info, then shows dialog 2.
 */
final class Audio559587_TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio559587 audio;
    final AudioItem item;

    Audio559587_TrackInfoCallback(Audio559587 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        audio.infoTitle = item.title;
        // A null info clears artist, album and year, so nothing from an earlier track stays.
        if(info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The shoutcast field is blanked on both branches, so an earlier value never carries into
        // this view.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(2);
    }
}
