/*
 * Receives Firebase push messages and token updates for the app. onNewToken stores the new token,
 * prefixed with "Android:", under the same preference key that PtInstanceIDListenerService writes.
 * onMessageReceived takes the "message" and "erfasst" entries from the data payload, URL-decodes
 * the text and hands it with the collapse key to sendNotification. That method either forwards it
 * to native code while PtAndroidJniActivity reports itself visible, or posts a notification whose
 * tap reopens that activity with the message in its extras.
 */
package de.talbetec.meineapotheke;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJobManager;

import java.net.URLDecoder;
import java.util.Map;

public class PtFcmListenerService extends FirebaseMessagingService  {
    public static final String TAG = "[PUSHNOTIFICATION]";
    public static final boolean DEBUG = false;

    @Override
    public void onNewToken(String refreshedToken)
    {
        super.onNewToken(refreshedToken);
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("de.talbetec.meineapotheke", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("de.talbetec.meineapotheke.PUSHTOKEN", "Android:" + refreshedToken);
        // commit writes synchronously and returns only after the value is stored, so the token is
        // saved before the callback ends.
        editor.commit();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String message;
        String erfasst;

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        message = data.get("message");
        try {
            // A missing or malformed "message" makes decode throw, and the catch leaves the raw
            // value, or null, in message; decoding turns "%C3%A4" into "ä" and "+" into a space.
            message = URLDecoder.decode(data.get("message"), "UTF-8");
        } catch (Exception urlex) {
            // keep the undecoded message
        }
        String collapse_key = remoteMessage.getCollapseKey();
        // Passed on unchanged and may be null when the payload has no "erfasst" entry.
        erfasst = data.get("erfasst");

        sendNotification(message, collapse_key, erfasst);
    }

    // Shows the message as a notification, or hands it to the native code while the app is visible
    private void sendNotification(String message, String collapse_key, String erfasst) {
        // Fallback id is the current time in whole seconds, kept when the collapse key is not a
        // number.
        long idasl=System.currentTimeMillis()/1000L;
        int id = (int)idasl;

        try {
            // A numeric collapse key is read as milliseconds and cut to seconds, so
            // "1700000000123" gives id 1700000000; a null or non-numeric key throws
            // NumberFormatException and the fallback stays.
            idasl = Long.parseLong(collapse_key, 10) / 1000L;
            id = (int) (Long.parseLong(collapse_key, 10) / 1000L);
        }
        catch (NumberFormatException ex)
        {
            Log.e(TAG, "Konvertierung von '" + collapse_key + "' zu Long gescheitert!");
        }

        Intent intent = new Intent(this, PtAndroidJniActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gcm_message", message);
        intent.putExtra("request_code", PtAndroidJniActivity.REQUEST_GCM_NOTIF_CLICKED);
        intent.putExtra("erfasst", erfasst);

        // Using the id as request code gives each message its own PendingIntent; with an equal
        // code and equal intent an existing one would be reused with its old extras, since
        // FLAG_UPDATE_CURRENT is not set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NotificationJobManager.NOTIFICATION_CHANNEL_PUSHMITTEILUNGEN)
                        .setSmallIcon(R.drawable.icon_silhouette)
                        .setContentTitle("Meine Apotheke")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // While visible, the message goes straight to native code and the built notification is
        // never posted; otherwise it is posted under tag collapse_key and the id, so a later
        // message with the same key and id replaces it.
        if (PtAndroidJniActivity.currentlyVisible) {
            PtJavaNativeMethods.processPushMessage(message, erfasst, "PUSH_WAEHREND_GEOEFFNET");
        }
        else
            notificationManager.notify(collapse_key, id /* ID of notification */, notificationBuilder.build());
    }
}
