/*
 * A Robolectric test that resolves the launcher activity from the manifest and starts it through
 * AppHost. It then checks the static state that PtAndroidJniActivity exposes once it is resumed:
 * the instance it keeps, its visibility flag and the API level it reports.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherFromManifestStartsAndResumes() {
        Intent launch = AppHost.launchIntent();
        // The manifest's launcher entry has to name PtAndroidJniActivity, because AppHost.start
        // loads whatever class the launch intent names.
        assertEquals(PtAndroidJniActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<PtAndroidJniActivity> controller = AppHost.start();
        Activity activity = controller.get();

        // The activity keeps the created instance in the static m_instance; the static helpers
        // used in the other tests depend on it.
        assertSame(activity, PtAndroidJniActivity.m_instance);
        assertFalse(activity.isFinishing());
        assertEquals(true, PtAndroidJniActivity.currentlyVisible);
        assertEquals(35, PtAndroidJniActivity.getApiLevel());
    }
}
