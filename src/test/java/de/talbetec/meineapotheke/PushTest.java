package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static RemoteMessage message(String collapseKey) {
        return new RemoteMessage.Builder("000000000000@gcm.googleapis.com")
                .addData("message", "Ihre%20Bestellung%20ist%20da")
                .addData("collapse_key", collapseKey)
                .addData("erfasst", "2026-12-17 10:00")
                .build();
    }

    @Test
    public void tokenIsStoredAndReadBack() {
        AppHost.start();
        Robolectric.setupService(PtFcmListenerService.class).onNewToken("abc");
        assertEquals("Android:abc", PtAndroidJniActivity.getPushToken());
        PtAndroidJniActivity.printPushToken();
        assertTrue(ShadowLog.getLogsForTag("MeineApothekeApp").get(0).msg.contains("Push-Token: Android:abc"));

        Robolectric.setupService(PtInstanceIDListenerService.class).onTokenRefresh();
        assertTrue(PtAndroidJniActivity.getPushToken().startsWith("Android:"));
    }

    @Test
    public void messageBecomesANotificationWhoseTapReachesNativeCode() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        controller.pause();
        Robolectric.setupService(PtFcmListenerService.class).onMessageReceived(message("1700000000000"));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // FCM keeps collapse_key out of getData(), so the id falls back to the current second
        StatusBarNotification active = shadowOf(manager).getActiveNotifications()[0];
        assertTrue(Math.abs(active.getId() - System.currentTimeMillis() / 1000) < 10);
        Notification posted = active.getNotification();
        assertEquals("ptChannelPushMitteilungen", posted.getChannelId());
        assertEquals("Ihre Bestellung ist da", shadowOf(posted).getContentText().toString());

        controller.resume().newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertTrue(ShadowPtJavaNativeMethods.calls().contains(
                "processPushMessage(Ihre Bestellung ist da, 2026-12-17 10:00, NOTIFICATION_GEKLICKT)"));
    }

    @Test
    public void messageWhileVisibleGoesToNativeCode() {
        AppHost.start();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Robolectric.setupService(PtFcmListenerService.class).onMessageReceived(message("1700000000000"));
        assertTrue(ShadowPtJavaNativeMethods.calls().contains(
                "processPushMessage(Ihre Bestellung ist da, 2026-12-17 10:00, PUSH_WAEHREND_GEOEFFNET)"));
        assertEquals(0, shadowOf(manager).size());
    }
}
