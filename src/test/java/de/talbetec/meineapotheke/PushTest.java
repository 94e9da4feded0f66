/*
 * Exercises push handling under Robolectric: token storage, turning incoming messages into
 * notifications, and routing messages to native code. Each message goes through deliver, which
 * starts the listener service and hands it an intent shaped like an FCM receive broadcast. The
 * state of the activity controller from AppHost.start decides the expected path. When paused, a
 * notification is posted and a tap on it later reaches native code. When resumed, native code is
 * called at once and no notification appears.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** A message as FCM hands it to the service; collapseKey null for a message without one. */
    private static void deliver(String collapseKey, String message) {
        // The collapse key is added only when it is non-null, so the null case delivers an intent
        // with no such extra at all, which the keyless case in the second test relies on.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000")
                .putExtra("message", message)
                .putExtra("erfasst", "2026-12-17 10:00");
        if (collapseKey != null) {
            intent.putExtra("collapse_key", collapseKey);
        }
        Robolectric.setupService(PtFcmListenerService.class).handleIntent(intent);
    }

    @Test
    public void tokenIsStoredAndReadBack() {
        AppHost.start();
        // A new token "abc" must be stored with the "Android:" prefix and logged under the app's
        // tag. The refresh through the instance ID service cannot choose the token value, so only
        // the prefix is checked.
        Robolectric.setupService(PtFcmListenerService.class).onNewToken("abc");
        assertEquals("Android:abc", PtAndroidJniActivity.getPushToken());
        PtAndroidJniActivity.printPushToken();
        // get(0) takes the first log entry for the tag, so the token line must be the first thing
        // logged there.
        assertTrue(ShadowLog.getLogsForTag("MeineApothekeApp").get(0).msg.contains("Push-Token: Android:abc"));

        Robolectric.setupService(PtInstanceIDListenerService.class).onTokenRefresh();
        assertTrue(PtAndroidJniActivity.getPushToken().startsWith("Android:"));
    }

    @Test
    public void messagesBecomeNotificationsKeyedByTheirCollapseKeyWhoseTapsReachNativeCode() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        // Pausing makes the app not visible, so both messages must become notifications rather
        // than native calls.
        controller.pause();
        deliver("1765100000000", "Bestellung%20eingegangen");
        deliver("1765100001000", "Bestellung%20abholbereit");

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<Integer, Notification> posted = new HashMap<>();
        for (StatusBarNotification active : shadowOf(manager).getActiveNotifications()) {
            posted.put(active.getId(), active.getNotification());
        }
        // The id is the collapse key read as milliseconds and divided by 1000, so "1765100001000"
        // gives 1765100001. The %20 escapes in the message are decoded to spaces in the content
        // text.
        assertEquals(Set.of(1765100000, 1765100001), posted.keySet());
        assertEquals("ptChannelPushMitteilungen", posted.get(1765100001).getChannelId());
        assertEquals("Bestellung abholbereit", shadowOf(posted.get(1765100001)).getContentText().toString());

        // The taps come in the reverse of delivery order, and the expected call list follows tap
        // order. Each entry carries the decoded text, the message's erfasst value and the
        // NOTIFICATION_GEKLICKT source.
        controller.resume().newIntent(shadowOf(posted.get(1765100001).contentIntent).getSavedIntent());
        controller.newIntent(shadowOf(posted.get(1765100000).contentIntent).getSavedIntent());
        assertEquals(List.of(
                "processPushMessage(Bestellung abholbereit, 2026-12-17 10:00, NOTIFICATION_GEKLICKT)",
                "processPushMessage(Bestellung eingegangen, 2026-12-17 10:00, NOTIFICATION_GEKLICKT)"),
                ShadowPtJavaNativeMethods.calls().stream().filter(c -> c.startsWith("processPushMessage")).collect(Collectors.toList()));

        // Without a key the id is the current second
        controller.pause();
        deliver(null, "Neu");
        // A tolerance of 10 seconds is allowed because the service reads the clock at a slightly
        // different moment than the test.
        assertTrue(Arrays.stream(shadowOf(manager).getActiveNotifications())
                .anyMatch(active -> Math.abs(active.getId() - System.currentTimeMillis() / 1000) < 10));
    }

    @Test
    public void messageWhileVisibleGoesToNativeCode() {
        AppHost.start();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The controller stays resumed here, so the message must go straight to native code with
        // PUSH_WAEHREND_GEOEFFNET and no notification may be posted.
        deliver("1765100000000", "Ihre%20Bestellung%20ist%20da");
        assertTrue(ShadowPtJavaNativeMethods.calls().contains(
                "processPushMessage(Ihre Bestellung ist da, 2026-12-17 10:00, PUSH_WAEHREND_GEOEFFNET)"));
        assertEquals(0, shadowOf(manager).size());
    }
}
