/*
 * Launches the Main activity on any broadcast it receives, adding FLAG_ACTIVITY_NEW_TASK because a
 * receiver's context has no activity task to join.
 */
package com.example.scorepti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent main = new Intent(context, Main.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(main);
    }
}
