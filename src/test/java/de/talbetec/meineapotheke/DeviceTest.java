package de.talbetec.meineapotheke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;

import de.prinotor.cardlink.api.models.Erx;
import de.prinotor.cardlink.api.models.ErxRoot;
import de.talbetec.meineapotheke.cardlink.ErxRootDto;
import de.talbetec.meineapotheke.cardlink.ErxRootDtoKt;
import de.talbetec.meineapotheke.cardlink.JsonhelperKt;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private PtAndroidJniActivity app;

    @Before
    public void startApp() {
        app = AppHost.start().get();
        shadowOf(app).clearNextStartedActivities();
    }

    private IntentForResult startedForResult() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    private static List<String> calls() {
        return ShadowPtJavaNativeMethods.calls();
    }

    @Test
    public void speechResultsAndCancelReachNativeCode() {
        PtAndroidJniActivity.speechRecognition();
        IntentForResult started = startedForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("de-DE", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("a", "b", "c", "d"))));
        assertTrue(calls().contains("processSpeech(a, b, c)"));

        PtAndroidJniActivity.speechRecognition();
        shadowOf(app).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(calls().contains("processSpeechNoSuccess()"));
    }

    /** Plays the gallery's document provider and MediaStore: the picked image and its path. */
    public static final class Gallery extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean media = "media".equals(uri.getAuthority());
            MatrixCursor cursor = new MatrixCursor(new String[]{media ? MediaStore.Images.Media.DATA : "document_id"});
            if (!media) cursor.addRow(new Object[]{"image:" + uri.getLastPathSegment()});
            else if (args != null && args[0].equals("77")) cursor.addRow(new Object[]{path});
            return cursor;
        }
    }

    private static Uri picked(String path) {
        Gallery.path = path;
        Gallery gallery = new Gallery();
        ShadowContentResolver.registerProviderInternal("media", gallery);
        ShadowContentResolver.registerProviderInternal("com.android.providers.media.documents", gallery);
        return Uri.parse("content://com.android.providers.media.documents/document/77");
    }

    @Test
    public void pictureSelectionGivesPathOrItsErrorCodes() throws Exception {
        File image = new File(app.getCacheDir(), "rezept.jpg");
        assertTrue(image.createNewFile());
        PtAndroidJniActivity.selectPicture("");
        assertEquals(-1, PtAndroidJniActivity.getPictureResult());
        shadowOf(app).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(picked(image.getPath())));
        assertEquals(1, PtAndroidJniActivity.getPictureResult());
        assertEquals(image.getPath(), PtAndroidJniActivity.getPicturePath());

        PtAndroidJniActivity.selectPicture("");
        shadowOf(app).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(picked("/nicht/da.jpg")));
        assertEquals(10003, PtAndroidJniActivity.getPictureResult());

        PtAndroidJniActivity.selectPicture("");
        shadowOf(app).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, PtAndroidJniActivity.getPictureResult());
        assertEquals("", PtAndroidJniActivity.getPicturePath());
    }

    @Test
    public void imagePathTakesTheIdAfterTheColonAndRewritesTheMissingEmulatedRoot() throws Exception {
        Method imagePath = PtAndroidJniActivity.class.getDeclaredMethod("getImagePath", Uri.class);
        imagePath.setAccessible(true);
        assertEquals("/storage/emulated/legacy/DCIM/a.jpg", imagePath.invoke(app, picked("/storage/emulated/0/DCIM/a.jpg")));
    }

    @Test
    public void emailCarriesTheAttachmentThroughTheFileProvider() throws Exception {
        File attachment = new File(app.getFilesDir(), "plan.pdf");
        assertTrue(attachment.createNewFile());
        PtAndroidJniActivity.sendEmail("a@b.de", "Plan", "Anbei", "text/plain", attachment.getPath(), "");
        Intent mail = startedForResult().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("content://de.talbetec.meineapotheke.fileprovider/files/plan.pdf", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Plan", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(-1, PtAndroidJniActivity.getEmailResult());
        shadowOf(app).receiveResult(mail, Activity.RESULT_OK, null);
        assertEquals(1, PtAndroidJniActivity.getEmailResult());

        PtAndroidJniActivity.sendEmail("a@b.de", "Plan", "Anbei", "text/plain", "", "");
        mail = startedForResult().intent;
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(app).receiveResult(mail, Activity.RESULT_CANCELED, null);
        assertEquals(0, PtAndroidJniActivity.getEmailResult());
    }

    @Test
    public void otherAppsGetTheirIntents() throws Exception {
        PtAndroidJniActivity.showOnGoogleMaps("Apo", "13.4", "52.5");
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("geo:52.5,13.4?q=52.5%2C13.4(Apo)&z=16", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        File pdf = new File(app.getFilesDir(), "info.pdf");
        assertTrue(pdf.createNewFile());
        PtAndroidJniActivity.openPdf(pdf.getPath());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://de.talbetec.meineapotheke.fileprovider/files/info.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        PtAndroidJniActivity.openPdf(new File(app.getFilesDir(), "fehlt.pdf").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        PtAndroidJniActivity.openAppInStore();
        assertEquals("market://details?id=de.talbetec.meineapotheke", shadowOf(app).getNextStartedActivity().getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.talbetec.meineapotheke"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PtAndroidJniActivity.openAppInStore();
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        PtAndroidJniActivity.showApplicationPermissions();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        PtAndroidJniActivity.moveTaskToBack();
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        assertEquals(35, PtAndroidJniActivity.getApiLevel());
        assertEquals(Build.VERSION.RELEASE, PtAndroidJniActivity.getAndroidRelease());
        assertEquals(Build.MODEL, PtAndroidJniActivity.getBuildModel());
        assertEquals(Build.MANUFACTURER, PtAndroidJniActivity.getBuildManufacturer());
        assertEquals("a1b2c3", PtAndroidJniActivity.ptGetDeviceId());
        assertEquals(120, PtAndroidJniActivity.getScreenBrightness());
        assertEquals(1, PtAndroidJniActivity.isLocationEnabled());
        assertEquals(app.getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo().getMacAddress(), PtAndroidJniActivity.getMacAddress());

        Resources resources = app.getResources();
        int statusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        int navigationBar = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertEquals(statusBar, PtAndroidJniActivity.getAreaInsetsTop());
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        assertEquals(0, PtAndroidJniActivity.getAreaInsetsBottom());
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertEquals(navigationBar, PtAndroidJniActivity.getAreaInsetsBottom());

        assertEquals(Surface.ROTATION_0, PtAndroidJniActivity.getDeviceOrientation());
        shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, PtAndroidJniActivity.getDeviceOrientation());
    }

    @Test
    public void eventsBeepAndBackKey() throws Exception {
        List<Intent> flushes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flushes.add(intent);
            }
        }, new IntentFilter(AppEventsLogger.ACTION_APP_EVENTS_FLUSHED));
        PtAndroidJniActivity.logEvent("ApothekeVerbunden");
        PtAndroidJniActivity.logEvent("RezeptGescannt");
        // The SDK adds and flushes on its own thread; each logEvent flushes
        for (int i = 0; i < 300 && flushes.size() < 2; i++) {
            Thread.sleep(100);
            AppHost.idle();
        }
        assertEquals(2, flushes.stream().filter(f -> f.getIntExtra(AppEventsLogger.APP_EVENTS_EXTRA_NUM_EVENTS_FLUSHED, 0) > 0).count());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PtAndroidJniActivity.APPTAG);
        assertTrue(logs.stream().anyMatch(l -> l.msg.contains("EVENT_NAME_COMPLETED_REGISTRATION")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.contains("'RezeptGescannt'")));

        PtAndroidJniActivity.playBeep();
        SoundPool pool = ReflectionHelpers.getStaticField(PtAndroidJniActivity.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));

        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(calls().contains("backButton()"));
    }

    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    @Test
    public void directCardReadSendsTheThreeCommandsAndLogsTheAnswers() {
        Tag tag = ShadowEgkCard.present(hex("90 00"), hex("6A 82"), hex("01 02 41 42 90 00"));
        new Egk().readEGK(tag, "123123");
        List<byte[]> sent = ShadowEgkCard.commands(tag);
        assertEquals(3, sent.size());
        assertArrayEquals(hex("00 A4 04 0C 06 D2 76 00 00 01 02"), sent.get(0));
        assertArrayEquals(hex("00 20 00 00 06 31 32 33 31 32 33"), sent.get(1));
        assertArrayEquals(hex("00 B0 8C 00 00 00 00"), sent.get(2));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PTAPP");
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("EGK-Command command1_a erfolgreich")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.contains("6A82 | FileNotFound")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("Tag: 01, Value: AB")));

        // A reply that leaves a lone tag byte at its end is read up to that byte.
        Tag loneTag = ShadowEgkCard.present(hex("90 00"), hex("90 00"), hex("00 01 90 00"));
        new Egk().readEGK(loneTag, "654321");
        assertArrayEquals(hex("00 20 00 00 06 36 35 34 33 32 31"), ShadowEgkCard.commands(loneTag).get(1));
        assertEquals(3, ShadowEgkCard.commands(loneTag).size());
    }

    @Test
    public void cardHelpersParseCommandsAndNameStatusWords() {
        Egk egk = new Egk();
        assertArrayEquals(hex("00 A4 FF"), egk.stringCommandToByteArray("0x00 0xA4 0xFF"));
        assertEquals("NoError - erfolgreiche Leseoperation", egk.getEgkFehlertext("9000 "));
        assertEquals("SecurityStatusNotSatisfied - Zugriffsregel nicht erfüllt", egk.getEgkFehlertext("6982"));
        assertEquals("", egk.getEgkFehlertext("01026A82"));
    }

    @Test
    public void prescriptionsBecomeJsonWithRisingIds() {
        ErxRoot root = new ErxRoot(Arrays.asList(
                new Erx("ac1", null, "160.000.1", null, "Task/160.000.1/$accept?ac=ac1"),
                new Erx("ac2", null, "160.000.2", null, null)), "session-1");
        ErxRootDto dto = ErxRootDtoKt.toDto(root);
        assertEquals(dto.getErx().get(0).getId() + 1, dto.getErx().get(1).getId());
        assertEquals("session-1", dto.getCardSessionId());
        String json = JsonhelperKt.jsonFormat().encodeToString(ErxRootDto.Companion.serializer(), dto);
        assertTrue(json, json.contains("\"id\": " + dto.getErx().get(1).getId()));
        assertTrue(json.contains("\"taskId\": \"160.000.2\""));
        assertFalse(json.contains("eprescription"));
        assertTrue(ErxRootDtoKt.toDto(root).getErx().get(0).getId() > dto.getErx().get(1).getId());
    }
}
