/*
 * The README's start: Robolectric launches the manifest's launcher activity (create, start,
 * resume), waits for onCreate's delayed intent replay and prints what the native-side stand-in
 * received.
 */
package de.talbetec.meineapotheke;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        Activity activity = controller.get();
        System.out.println("started " + activity.getComponentName().getClassName()
                + ": created, started, resumed (Android API " + PtAndroidJniActivity.getApiLevel() + ")");
        Thread.sleep(5500);
        AppHost.idle();
        System.out.println("native side received: " + ShadowPtJavaNativeMethods.calls());
    }
}
