/*
 * STAND-IN host: plays the device around the app under Robolectric. It sets up what Android and
 * the device would have ready (the keystore provider, Play services, Android's start policy,
 * Firebase's init provider, which Robolectric does not start) and launches the manifest's launcher
 * activity.
 */
package de.talbetec.meineapotheke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ShadowGooglePlayServicesUtilLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {
    }

    /** The device's answers before the app starts: with or without Play services. */
    public static void prepareDevice(boolean playServices) {
        ShadowPtJavaNativeMethods.reset();
        // The policy Android sets at every app's start (for this target: a file:// Uri leaving the app is fatal).
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ClassParameter.from(ApplicationInfo.class, RuntimeEnvironment.getApplication().getApplicationInfo()));
        InMemoryAndroidKeyStore.install();
        // Each run gets a fresh data directory; FileProvider keeps the roots it resolved in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowGooglePlayServicesUtilLight.availability =
                playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        // Play services here have no advertising-id service: its bind is refused, as on a device without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "de.talbetec.meineapotheke.firebaseinitprovider");
    }

    /** The intent the launcher sends, resolved through the manifest. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the launcher activity on a device with Play services. */
    public static ActivityController<PtAndroidJniActivity> start() {
        return start(launchIntent(), true);
    }

    /** Creates, starts and resumes the launcher activity with the given intent. */
    public static ActivityController<PtAndroidJniActivity> start(Intent intent, boolean playServices) {
        prepareDevice(playServices);
        Class<PtAndroidJniActivity> launcher;
        try {
            @SuppressWarnings("unchecked")
            Class<PtAndroidJniActivity> named = (Class<PtAndroidJniActivity>) Class.forName(intent.getComponent().getClassName());
            launcher = named;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<PtAndroidJniActivity> controller =
                Robolectric.buildActivity(launcher, intent).create().start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    /**
     * Android hands an intent the app started for its running singleTop launcher to onNewIntent;
     * returns that intent.
     */
    public static Intent deliverRelaunch(ActivityController<PtAndroidJniActivity> controller) {
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        controller.newIntent(next);
        idle();
        return next;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
