package com.elrizo.SunidhiChauhanSongs;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.title = item.title;
        // A null result still readies the track. Artist, album and genre are blanked so they do
        // not keep the previous track's values.
        if(ti != null)
        {
            owner.artist = ti.artist;
            owner.album = ti.album;
            owner.genre = ti.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.subtitle = "";
        owner.url = item.url;
        AudioplayerActivity.access$5100(owner);
        owner.trackReady = true;
        AudioplayerActivity.access$5500(owner);
        // showDialog(2) runs only after trackReady is set.
        owner.showDialog(2);
    }
}
