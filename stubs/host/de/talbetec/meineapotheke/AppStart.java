/*
 * The README's start: Robolectric launches the manifest's launcher activity (create, start,
 * resume), hands the activity's relaunch for the push permission to onNewIntent as Android would,
 * waits for onCreate's delayed intent replay and prints the permission request and what the
 * native-side stand-in received.
 */
package de.talbetec.meineapotheke;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        Activity activity = controller.get();
        System.out.println("started " + activity.getComponentName().getClassName()
                + ": created, started, resumed (Android API " + PtAndroidJniActivity.getApiLevel() + ")");
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            AppHost.deliverRelaunch(controller);
            System.out.println("permission request: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        Thread.sleep(5500);
        AppHost.idle();
        System.out.println("native side received: " + ShadowPtJavaNativeMethods.calls());
    }
}
