/*
 * A BroadcastReceiver whose onReceive body is empty, so any intent delivered to it triggers no
 * work.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    public AudioIntentReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // ignores all broadcasts
    }
}
