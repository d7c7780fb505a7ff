package com.elrizo.SunidhiChauhanSongs;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    final AudioplayerActivity owner;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        owner = activity;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 without readying a track. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
