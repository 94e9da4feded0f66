/*
 * Receives the broadcast of an alarm scheduled by NotificationRegisterService and starts
 * NotificationAlarmService with a new intent. Only the id and the display settings are copied
 * across; scheduling extras such as date, alarm type and interval are left behind.
 */
package de.talbetec.meineapotheke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras();

    	Log.i("[PTNOTIFICATION]", "NotificationBroadcastReceiver.java onReceive");

    	Intent i = new Intent(context, NotificationAlarmService.class);
        i.putExtra("id", b.getInt("id"));
        i.putExtra("title", b.getString("title"));
        i.putExtra("message", b.getString("message"));
        i.putExtra("priority", b.getInt("priority"));
        i.putExtra("playsound", b.getInt("playsound"));
        i.putExtra("startafter", b.getInt("startafter"));
        i.putExtra("stopafter", b.getInt("stopafter"));
        i.putExtra("startptapp", b.getInt("startptapp"));
        context.startService(i);
    }
}
