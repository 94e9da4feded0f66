/*
 * Robolectric tests that drive PtAndroidJniActivity's static entry points for permissions,
 * location, NFC, SMS consent and biometrics, and check what reached native code in the call log
 * kept by ShadowPtJavaNativeMethods. Each test begins with start(), which launches the app through
 * AppHost and drops the activity started at launch. A permission that is not yet granted is
 * requested through a relaunch: the activity starts an intent for itself, AppHost.deliverRelaunch
 * hands it to onNewIntent, and only then does the system request appear on the shadow. Answers
 * come back either through a direct onRequestPermissionsResult call or through
 * answerPermissionScreen.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Entries read like "processPermission(android.permission.CAMERA, allowed)";
     * AppHost.prepareDevice resets the log on each start, so a test sees only calls made since its
     * own start.
     */
    private static List<String> calls() {
        return ShadowPtJavaNativeMethods.calls();
    }

    /** Starts the app and lets the user dismiss the start's push permission request. */
    private static ActivityController<PtAndroidJniActivity> start() {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        // Without this, a later deliverRelaunch would hand onNewIntent the launch's own relaunch
        // instead of the one the test triggered.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    @Test
    public void grantedIsReportedAndMissingGoesThroughTheRelaunchedRequest() {
        ActivityController<PtAndroidJniActivity> controller = start();
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the check reports "allowed" at once; no relaunch is
        // involved.
        PtAndroidJniActivity.checkPermission(Manifest.permission.CAMERA, "");
        assertTrue(calls().contains("processPermission(android.permission.CAMERA, allowed)"));

        shadowOf(application()).denyPermissions(Manifest.permission.CAMERA);
        PtAndroidJniActivity.checkPermission(Manifest.permission.CAMERA, "");
        // After the denial the check starts a relaunch, and the request under code 236 is only
        // made once onNewIntent has run.
        AppHost.deliverRelaunch(controller);
        assertEquals(236, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        controller.get().onRequestPermissionsResult(236, new String[]{Manifest.permission.CAMERA}, new int[]{DENIED});
        assertTrue(calls().contains("processPermission(android.permission.CAMERA, denied)"));
    }

    @Test
    public void eachPermissionIsRequestedUnderItsOwnCode() {
        ActivityController<PtAndroidJniActivity> controller = start();
        // Each row holds the name passed in, the expected request code and the permissions
        // actually requested, joined by commas; for example, fine location asks for fine and
        // coarse together under 238, and PUSH_NOTIFICATIONS becomes POST_NOTIFICATIONS under 244.
        String[][] cases = {
                {Manifest.permission.ACCESS_FINE_LOCATION, "238", Manifest.permission.ACCESS_FINE_LOCATION + "," + Manifest.permission.ACCESS_COARSE_LOCATION},
                {Manifest.permission.ACCESS_COARSE_LOCATION, "238", Manifest.permission.ACCESS_COARSE_LOCATION},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, "239", Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {Manifest.permission.RECORD_AUDIO, "240", Manifest.permission.RECORD_AUDIO},
                {Manifest.permission.READ_MEDIA_IMAGES, "245", Manifest.permission.READ_MEDIA_IMAGES},
                {Manifest.permission.RECEIVE_SMS, "254", Manifest.permission.RECEIVE_SMS},
                {Manifest.permission.NFC, "253", Manifest.permission.NFC},
                {"android.permission.PUSH_NOTIFICATIONS", "244", Manifest.permission.POST_NOTIFICATIONS},
        };
        for (String[] c : cases) {
            PtAndroidJniActivity.forcePermissionRequest(c[0], "");
            AppHost.deliverRelaunch(controller);
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            // The row's permission is the assertion message, so a failure names the row.
            assertEquals(c[0], Integer.parseInt(c[1]), request.requestCode);
            assertEquals(c[0], c[2], String.join(",", request.requestedPermissions));
        }
        controller.get().onRequestPermissionsResult(240, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED});
        // An empty results array, as when the request is cancelled, is reported to native code as
        // "denied".
        controller.get().onRequestPermissionsResult(254, new String[]{Manifest.permission.RECEIVE_SMS}, new int[0]);
        assertTrue(calls().contains("processPermission(android.permission.RECORD_AUDIO, allowed)"));
        assertTrue(calls().contains("processPermission(android.permission.RECEIVE_SMS, denied)"));
    }

    /** The user answers the system permission screen that the relaunched request opened. */
    private static void answerPermissionScreen(PtAndroidJniActivity app, String permission, int result) {
        // The shadow's permission request starts this screen for a result; answering it with the
        // names and results extras turns it into the activity's permission answer.
        IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.intent.getAction());
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void readMediaImagesAndPushAnswersReachNativeCode() {
        ActivityController<PtAndroidJniActivity> controller = start();
        // Each pair holds the name given to checkPermission and the name the screen is answered
        // under; the push answer comes back as POST_NOTIFICATIONS but is reported as
        // PUSH_NOTIFICATIONS.
        String[][] asked = {{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_IMAGES},
                {"android.permission.PUSH_NOTIFICATIONS", Manifest.permission.POST_NOTIFICATIONS}};
        for (String[] permission : asked) {
            // The shadow's grant state never changes here, so every round goes through a new
            // relaunch and screen, which answerPermissionScreen asserts.
            for (int result : new int[]{GRANTED, DENIED}) {
                PtAndroidJniActivity.checkPermission(permission[0], "");
                AppHost.deliverRelaunch(controller);
                answerPermissionScreen(controller.get(), permission[1], result);
            }
        }
        // The four answers must be the last four log entries, in this order.
        assertEquals(List.of("processPermission(android.permission.READ_MEDIA_IMAGES, allowed)",
                "processPermission(android.permission.READ_MEDIA_IMAGES, denied)",
                "processPermission(android.permission.PUSH_NOTIFICATIONS, allowed)",
                "processPermission(android.permission.PUSH_NOTIFICATIONS, denied)"), calls().subList(calls().size() - 4, calls().size()));
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationGrantReportsTheFixThenUpdatesAndCoarseUsesFused() {
        // Clearing the static field makes the activity obtain its LocationManager again from this
        // test's application, so the shadow set up below is the one it uses.
        ReflectionHelpers.setStaticField(PtAndroidJniActivity.class, "locationManager", null);
        PtAndroidJniActivity app = start().get();
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = application().getSystemService(LocationManager.class);
        // GPS and fused get different fixes, 52.5/13.4 and 48.1/11.6, so the logged coordinates
        // show which provider was used.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 52.5, 13.4));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(LocationManager.FUSED_PROVIDER, 48.1, 11.6));
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // With both granted, the last GPS fix is reported and GPS updates are subscribed; the
        // simulated fix 52.6/13.5 reaches native code only after the main looper is idled.
        app.onRequestPermissionsResult(238, both, new int[]{GRANTED, GRANTED});
        assertTrue(calls().contains("processStandort(52.5, 13.4)"));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.6, 13.5));
        AppHost.idle();
        assertTrue(calls().contains("processStandort(52.6, 13.5)"));

        // Fine denied and coarse granted switches to the fused provider: its last fix 48.1/11.6 is
        // reported and a fused update request is registered.
        app.onRequestPermissionsResult(238, both, new int[]{DENIED, GRANTED});
        assertTrue(calls().contains("processStandort(48.1, 11.6)"));
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());

        // With both denied, no fix is reported, only a permission answer with an empty name.
        app.onRequestPermissionsResult(238, both, new int[]{DENIED, DENIED});
        assertTrue(calls().contains("processPermission(, denied)"));
    }

    @Test
    public void nfcAnswersFollowTheDeviceAndATagReachesNativeCode() {
        // Feature and hardware are set before start so that the activity sees NFC from its launch
        // on.
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<PtAndroidJniActivity> controller = start();
        PtAndroidJniActivity app = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);

        // The answers are ints: 1 for yes and 0 for no; the permission and enabled answers follow
        // later changes to the grant and the adapter state.
        assertEquals(1, PtAndroidJniActivity.hasNfcAdapter());
        assertEquals(1, PtAndroidJniActivity.nfcAdapterAktiviert());
        assertEquals(1, PtAndroidJniActivity.hasNfcFeature());
        assertEquals(0, PtAndroidJniActivity.nfcPermissionGranted());
        shadowOf(application()).grantPermissions(Manifest.permission.NFC);
        assertEquals(1, PtAndroidJniActivity.nfcPermissionGranted());
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, PtAndroidJniActivity.nfcAdapterAktiviert());

        // The adapter records this activity as enabled while it is resumed and as disabled after
        // pause.
        assertEquals(app, shadowOf(adapter).getEnabledActivity());
        controller.pause();
        assertEquals(app, shadowOf(adapter).getDisabledActivity());

        // A tech-discovered intent with a tag, delivered after resume, reaches native code as
        // processEgkEvent with NFC_KARTE_ENTDECKT_SIMULATION and an empty second argument.
        controller.resume().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertTrue(calls().contains("processEgkEvent(NFC_KARTE_ENTDECKT_SIMULATION, )"));
    }

    @Test
    public void withoutNfcHardwareTheAnswersSaySo() {
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        start();
        assertEquals(0, PtAndroidJniActivity.hasNfcAdapter());
        // -1 sets this case apart from the 0 given above for an adapter that is switched off.
        assertEquals(-1, PtAndroidJniActivity.nfcAdapterAktiviert());
        assertEquals(0, PtAndroidJniActivity.hasNfcFeature());
    }

    @Test
    public void smsConsentDeliversTheCode() {
        ActivityController<PtAndroidJniActivity> controller = start();
        PtAndroidJniActivity app = controller.get();
        // Idling lets the receiver registration that this command triggers run before the check.
        PtAndroidJniActivity.egkProcessUnitCall("LAUSCHE_AUF_SMSEINGANG", "", "");
        AppHost.idle();
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        assertTrue(shadowOf(application()).hasReceiverForIntent(retrieved));

        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // A SUCCESS status with a consent intent makes the receiver start that intent for a
        // result.
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        app.smsBroadcastReceiver.onReceive(app, retrieved);
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(consent, started.intent);
        // From "Ihr Code 123456 gilt 10 Minuten" only 123456 is passed on; "10" is too short to
        // count as a code.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Ihr Code 123456 gilt 10 Minuten"));
        assertTrue(calls().contains("processSms(, 123456)"));

        // Pausing the activity unregisters the SMS receiver.
        controller.pause();
        assertFalse(shadowOf(application()).hasReceiverForIntent(retrieved));
    }

    @Test
    public void verificationCodeIsTheFirstStandaloneSixDigitRun() throws Exception {
        PtAndroidJniActivity app = start().get();
        // The method is private, so it is reached by reflection.
        Method extract = PtAndroidJniActivity.class.getDeclaredMethod("extractVerificationCode", String.class);
        extract.setAccessible(true);
        assertEquals("123456", extract.invoke(app, "Code 123456 gilt"));
        // A seven-digit run yields "" rather than its first six digits.
        assertEquals("", extract.invoke(app, "Code 1234567"));
        // "12345" is too short, so the first standalone six-digit run, 654321, wins over the later
        // 111111.
        assertEquals("654321", extract.invoke(app, "12345 und 654321 und 111111"));
    }

    private static void waitFor(String call) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time, because a
        // result can arrive after the triggering call has returned; on failure the message lists
        // every logged call.
        for (int i = 0; i < 100 && !calls().contains(call); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertTrue(calls().toString(), calls().contains(call));
    }

    private static BiometricActivity openPrompt(PtAndroidJniActivity app) {
        PtAndroidJniActivity.biometricAuth();
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The prompt is started for a result under code 243; Robolectric does not launch it, so
        // the test builds BiometricActivity itself from the started intent.
        assertEquals(243, started.requestCode);
        BiometricActivity prompt = Robolectric.buildActivity(BiometricActivity.class, started.intent).setup().get();
        AppHost.idle();
        return prompt;
    }

    @Test
    public void biometricsCapabilitiesEnrolAndPromptResults() throws Exception {
        PtAndroidJniActivity app = start().get();
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, PtAndroidJniActivity.biometricCapabilities());

        PtAndroidJniActivity.biometricEnroll();
        IntentForResult enrol = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, enrol.intent.getAction());

        // Each openPrompt opens a fresh session: success logs an empty argument, a user cancel
        // logs the app's own text "Abbruch durch Benutzer" rather than the given "Abbruch", and
        // lockout logs a separate call.
        openPrompt(app);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor("processBiometricAuth()");

        openPrompt(app);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abbruch");
        waitFor("processBiometricAuth(Abbruch durch Benutzer)");

        openPrompt(app);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Gesperrt");
        waitFor("processBiometricAuthTooManyTries()");

        BiometricActivity timedOut = openPrompt(app);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Zeit abgelaufen");
        // For a timeout the given message is passed on unchanged.
        waitFor("processBiometricAuth(Zeit abgelaufen)");
        // Waits up to about 1 s for the prompt activity to close itself after the timeout.
        for (int i = 0; i < 100 && !timedOut.isFinishing(); i++) Thread.sleep(10);
        assertTrue(timedOut.isFinishing());
    }
}
