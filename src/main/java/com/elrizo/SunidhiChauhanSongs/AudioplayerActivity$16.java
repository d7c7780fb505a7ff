package com.elrizo.SunidhiChauhanSongs;

/**
 * Listener tied to one activity and one audio item. A loaded track is handed on together with that
 * item.
 */
final class AudioplayerActivity$16
    implements TrackLoader.TrackLoadListener
{

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }


    @Override
    public final void onTrackLoaded(Track t)
    {
        AudioplayerActivity.access$3300(owner, item, t);
    }

    @Override
    public final void onError(String msg, int id)
    {
        // Only ids -3 and -1 store the message in errorMessage. Every other id is dropped without
        // effect.
        switch (id)
        {
            case -3:
            case -1:
                owner.errorMessage = msg;
                break;
        }
    }
}
