package com.elrizo.SunidhiChauhanSongs;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }


    /**
     * Readies the track the same way as the track-info callback, but never with metadata. As in
     * that callback, access$5500 runs after trackReady is set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.subtitle = "";
        owner.url = item.url;
        AudioplayerActivity.access$5100(owner);
        owner.trackReady = true;
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }
}
