/*
 * Posts one notification described by the extras of its start intent and then stops itself.
 * NotificationBroadcastReceiver starts it when an alarm fires. Title, message and priority come
 * from those extras, as do an optional default sound, an optional vibration pattern and an
 * optional tap action that brings PtAndroidJniActivity to the front.
 */
package de.talbetec.meineapotheke;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;

  public class NotificationAlarmService extends Service {
 
    private NotificationManager mManager;
 
    public void onCreate() {
        super.onCreate();
    }
    
    @Override    
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
        // The start intent must carry extras; missing int keys read as 0, which turns sound,
        // vibration and the tap action off.
        Bundle b = intent.getExtras();
        String title = b.getString("title");
        String message = b.getString("message");
        int priority = b.getInt("priority");
        int playsound = b.getInt("playsound");
        int startafter = b.getInt("startafter");
        int stopafter = b.getInt("stopafter");
        int startptapp = b.getInt("startptapp");

        Context context = getApplicationContext();
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.icon_silhouette);
        builder.setContentTitle(title);
        builder.setContentText(message);
        
        // PRIORIRY_DEFAULT       (0)
        // PRIORITY_MAX           (2)
        // PRIORITY_HIGH          (1)
        // PRIORITY_LOW           (-1)
        // PRIORITY_MIN           (-2)

        builder.setPriority(priority);

        if (playsound != 0) {
            builder.setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );
        }

        // The two values form a vibration pattern: wait startafter ms, then vibrate for stopafter
        // ms, so {500, 1000} waits half a second and buzzes for one.
        if (startafter != 0 || stopafter != 0) {
            long vibrate[] = {startafter, stopafter};
            builder.setVibrate(vibrate);
        }

        if (startptapp > 0) {
            Intent launchIntent = new Intent(getApplicationContext(), PtAndroidJniActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent intentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE );
            builder.setContentIntent(intentPendingIntent);
        }

      	Notification notification = builder.build();

        // Every notification uses id 1, so a new one replaces any earlier one still shown.
        mManager.notify(1, notification);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent notificationIntent) {
		return null;
	}
}
