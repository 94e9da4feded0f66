/*
 * Robolectric tests of the static storage and start-up paths of PtAndroidJniActivity, each
 * starting the activity through AppHost, which also clears the callbacks recorded by
 * ShadowPtJavaNativeMethods. They check that secure preferences and files round-trip while the
 * file on disk does not hold the plaintext. They check that a dynamic link's signup and teilnehmer
 * parameters are stored as "signup#teilnehmer", and when processWerbeqrcode reaches the native
 * side. They also check that the push-permission request depends on whether Play services is
 * available.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /** A dynamic link as Play services hands it to the app. */
    private static Intent withLink(Intent intent, String deepLink) {
        // Packs the link under the extra key from which the Firebase dynamic-links library reads
        // it, so the activity sees the intent as if Play services had delivered a clicked link.
        SafeParcelableSerializer.serializeToIntentExtra(
                new DynamicLinkData("https://apo.page.link/x", deepLink, 0, System.currentTimeMillis(), null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    private static boolean reported() {
        // Only callbacks since the last reset count; each AppHost.start clears the list, so a true
        // here comes from the current test.
        return ShadowPtJavaNativeMethods.calls().contains("processWerbeqrcode()");
    }

    @Test
    public void secureStringsAndFilesAreStoredEncrypted() throws Exception {
        PtAndroidJniActivity app = AppHost.start().get();
        // An empty string is the success result, and a key never set also reads back as "" rather
        // than null.
        assertEquals("", PtAndroidJniActivity.setSecPreferencesString("k", "v"));
        assertEquals("v", PtAndroidJniActivity.getSecPreferencesString("k"));
        assertEquals("", PtAndroidJniActivity.getSecPreferencesString("fehlt"));

        assertEquals("", PtAndroidJniActivity.writeEncryptedFile("a\r\nb", "f.txt"));
        // The round trip normalises line ends: "a\r\nb" comes back as "a\nb\n", with every line
        // ended by "\n".
        assertEquals("a\nb\n", PtAndroidJniActivity.readDecryptedFile("f.txt"));
        byte[] onDisk = Files.readAllBytes(new File(app.getFilesDir(), "f.txt").toPath());
        // ISO_8859_1 maps each byte to exactly one char, so this searches the raw file bytes for
        // the plaintext.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("a\r\nb"));
        assertEquals("", PtAndroidJniActivity.readDecryptedFile("fehlt.txt"));
    }

    @Test
    public void referralLinkIsStoredAtStartAndReportedByTheDelayedReplay() throws Exception {
        AppHost.start(withLink(AppHost.launchIntent(), "https://apo.example/start?signup=A12&teilnehmer=T7"), true);
        assertEquals("A12#T7", PtAndroidJniActivity.getWerbeQrcode());
        // Storing happens at start, but the report does not; it waits for the delayed replay.
        assertFalse(reported());

        // Waits 5.5 s of real time, then idle() runs whatever the main looper has queued by then.
        Thread.sleep(5500);
        AppHost.idle();
        assertTrue(reported());

        PtAndroidJniActivity.resetWerbeQrcode();
        assertEquals("", PtAndroidJniActivity.getWerbeQrcode());
    }

    @Test
    public void signupAloneIsReportedTeilnehmerAloneOnlyStored() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        // newIntent hands the link to the already running activity instead of starting a new one.
        controller.newIntent(withLink(new Intent(), "https://apo.example/start?signup=B1"));
        AppHost.idle();
        assertEquals("B1", PtAndroidJniActivity.getWerbeQrcode());
        assertTrue(reported());

        // Clears the earlier processWerbeqrcode entry so that the next check sees only what the
        // second link causes.
        ShadowPtJavaNativeMethods.reset();
        controller.newIntent(withLink(new Intent(), "https://apo.example/start?teilnehmer=T9"));
        AppHost.idle();
        // With no signup, the stored value keeps the separator with an empty first part, "#T9",
        // and nothing is reported.
        assertEquals("#T9", PtAndroidJniActivity.getWerbeQrcode());
        assertFalse(reported());
    }

    @Test
    public void withPlayServicesThePushPermissionIsRequested() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        Intent relaunch = AppHost.deliverRelaunch(controller);
        // The activity starts itself again with this extra; deliverRelaunch feeds that intent back
        // through onNewIntent, which then requests the permission.
        assertEquals("android.permission.PUSH_NOTIFICATIONS", relaunch.getStringExtra("androidPermissionId"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNothingIsRequested() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start(AppHost.launchIntent(), false);
        assertNotNull(ShadowDialog.getLatestDialog());
        // Without Play services no relaunch intent is started, so no permission request follows.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
