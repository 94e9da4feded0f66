/*
 * Tests the medication-reminder paths. Reminders registered through PtAndroidJniActivity are
 * stored by DatabaseHandler and scheduled as JobScheduler jobs, while NotificationRegisterService
 * schedules AlarmManager alarms from intent extras. Each path is driven to its end by hand. A due
 * job is run by calling NotificationJobService.onStartJob with built parameters. A due alarm is
 * run by passing its saved intent to NotificationBroadcastReceiver and then starting the service
 * it launched. Boot handling, deletion and repeat intervals are checked against the shadows of the
 * system services that startApp fetches before every test.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PersistableBundle;

import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJob;
import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJobService;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application context;
    private JobScheduler jobs;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void startApp() {
        AppHost.start();
        context = RuntimeEnvironment.getApplication();
        jobs = context.getSystemService(JobScheduler.class);
        notifications = context.getSystemService(NotificationManager.class);
        alarms = context.getSystemService(AlarmManager.class);
    }

    /**
     * Keeps the current seconds and milliseconds, so such a time is rarely on a whole minute;
     * comparisons of times therefore work at second resolution.
     */
    private static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    /** Native code's call: the month is 1-based. */
    private static void register(int id, String title, Calendar at) {
        register(id, title, at, 1, 0);
    }

    /**
     * The time is passed as separate fields down to the second, so anything below a second is
     * lost: a Calendar at 10:03:07.450 arrives as 10:03:07.
     */
    private static void register(int id, String title, Calendar at, int alarmFunction, int interval) {
        PtAndroidJniActivity.registerNotification(id, title, "1 Tablette", 1, 0, 0, 0, 1, alarmFunction, interval,
                at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), 1);
    }

    /** What JobScheduler hands the service when the job is due. */
    private static JobParameters paramsFor(JobInfo job) throws Exception {
        // JobParameters has no public constructor, so the test takes the declared constructor with
        // the most parameters and fills every argument by its type.
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) constructor = c;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            // The first int parameter is taken to be the job id, and every later int gets 0.
            // Parameters of any type not listed here stay null.
            if (types[i] == int.class) { args[i] = idSet ? 0 : job.getId(); idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    @Test
    public void reminderByJobIsStoredScheduledAndPosted() throws Exception {
        // One minute ahead is in the future, so the reminder must be both stored as a row and
        // scheduled as a job under its own id 7.
        register(7, "Aspirin", minutesFromNow(1));

        List<TNotification> rows = new DatabaseHandler(context).getAllNotifications();
        assertEquals(1, rows.size());
        assertEquals("Aspirin", rows.get(0).get_TitleText());
        JobInfo job = jobs.getPendingJob(7);
        assertNotNull(job);

        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // Running the job by hand must post notification 7 on the ptChannelEinnahmen channel and
        // leave no pending job behind.
        service.onStartJob(paramsFor(job));

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Aspirin", shadowOf(posted).getContentTitle().toString());
        assertEquals("ptChannelEinnahmen", posted.getChannelId());
        assertNull(jobs.getPendingJob(7));
    }

    @Test
    public void pastDateKeepsTheRowOnlyBootReschedulesAndDeleteRemoves() {
        register(7, "Aspirin", minutesFromNow(5));
        // Five minutes in the past: the row is still stored, giving a count of 2, but no job is
        // scheduled.
        register(8, "Vergangen", minutesFromNow(-5));
        assertEquals(2, new DatabaseHandler(context).getNotificationsCount());
        assertNull(jobs.getPendingJob(8));

        // Cancelling all jobs first shows that the boot receiver schedules again from the stored
        // rows, skipping the past reminder 8.
        jobs.cancelAll();
        new BootUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(jobs.getPendingJob(7));
        assertNull(jobs.getPendingJob(8));

        // Only the id is filled in. The delete must both cancel job 7 and remove its row, dropping
        // the count from 2 to 1.
        PtAndroidJniActivity.deleteNotification(7, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertNull(jobs.getPendingJob(7));
        assertEquals(1, new DatabaseHandler(context).getNotificationsCount());
    }

    @Test
    public void jobValidityNeedsEveryFieldAndAFutureTime() {
        // Unlike register, these setters receive Calendar's 0-based month directly.
        NotificationJob job = new NotificationJob(1, "ptChannelEinnahmen");
        Calendar at = minutesFromNow(1);
        job.setYear(at.get(Calendar.YEAR));
        job.setMonth(at.get(Calendar.MONTH));
        job.setDay(at.get(Calendar.DAY_OF_MONTH));
        job.setHour(at.get(Calendar.HOUR_OF_DAY));
        job.setMinute(at.get(Calendar.MINUTE));
        job.setSecond(at.get(Calendar.SECOND));
        job.setMsgHeadline("A");
        // A headline without a message is not enough. Once both are set the job is valid, and
        // moving the year back by one makes the time past and the job invalid again.
        assertFalse(job.valid());
        job.setMsgMessage("B");
        assertTrue(job.valid());
        job.setYear(at.get(Calendar.YEAR) - 1);
        assertFalse(job.valid());
        // A job built with the one-argument constructor and null is not valid either.
        assertFalse(new NotificationJob(null).valid());
    }

    /**
     * Builds the extras that NotificationRegisterService reads; like register, it sends a 1-based
     * month.
     */
    private static Intent alarmIntent(String action, int id, int type, int function, int interval, Calendar at) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationRegisterService.class)
                .putExtra("action", action).putExtra("id", id).putExtra("title", "Ibuprofen").putExtra("message", "400 mg")
                .putExtra("alarmtype", type).putExtra("alarmfunction", function).putExtra("interval", interval)
                .putExtra("year", at.get(Calendar.YEAR)).putExtra("month", at.get(Calendar.MONTH) + 1)
                .putExtra("day", at.get(Calendar.DAY_OF_MONTH)).putExtra("hour", at.get(Calendar.HOUR_OF_DAY))
                .putExtra("minute", at.get(Calendar.MINUTE)).putExtra("second", at.get(Calendar.SECOND))
                .putExtra("startptapp", 1);
    }

    private static void startRegisterService(Intent intent) {
        // create followed by startCommand(0, 1) delivers the intent with flags 0 and start id 1,
        // as a first start would.
        Robolectric.buildService(NotificationRegisterService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void reminderByAlarmFiresIntoANotificationAndDeleteCancels() {
        Calendar at = minutesFromNow(3);
        // Id 3 is registered twice for the same time. The fired notification must show the second
        // message, "600 mg", so the second registration replaces the first.
        startRegisterService(alarmIntent("registerNew", 3, 1, 1, 0, at));
        startRegisterService(alarmIntent("registerNew", 3, 1, 1, 0, at).putExtra("message", "600 mg"));

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Alarm type 1 with alarm function 1 must give an RTC_WAKEUP alarm. The trigger time is
        // compared in whole seconds because the extras carry no milliseconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

        // The alarm's saved intent is delivered to the receiver by hand. Started services without
        // a component are skipped until the explicit start of NotificationAlarmService is found.
        new NotificationBroadcastReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        Intent serviceIntent = shadowOf(context).getNextStartedService();
        while (serviceIntent.getComponent() == null) serviceIntent = shadowOf(context).getNextStartedService();
        assertEquals(NotificationAlarmService.class.getName(), serviceIntent.getComponent().getClassName());
        Robolectric.buildService(NotificationAlarmService.class, serviceIntent).create().startCommand(0, 1);
        // The test expects the notification under id 1, not under the reminder id 3.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Ibuprofen", shadowOf(posted).getContentTitle().toString());
        assertEquals("600 mg", shadowOf(posted).getContentText().toString());

        startRegisterService(alarmIntent("registerNew", 4, 0, 0, 0, at));
        startRegisterService(alarmIntent("delete", 4, 0, 0, 0, at));
        // getNextScheduledAlarm already removed the id 3 alarm from the shadow's list, so an empty
        // list here means the delete cancelled the id 4 alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmFunctionChoosesRepeatingAndBootRenewsWithTheStoredInterval() {
        Calendar at = minutesFromNow(10);
        // Alarm function 2 with interval 60000 must give a repeating alarm of type RTC, without
        // wakeup, at that interval.
        startRegisterService(alarmIntent("registerNew", 5, 0, 2, 60000, at));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(60000, alarm.interval);
        // The month goes out 1-based and must come back as Calendar's 0-based month of the trigger
        // time, so the +1 is undone exactly once.
        assertEquals(at.get(Calendar.MONTH), monthOf(alarm.triggerAtTime));

        startRegisterService(alarmIntent("registerNew", 6, 0, 9, 0, at));
        // Alarm function 9 schedules nothing. peekNextScheduledAlarm, unlike
        // getNextScheduledAlarm, leaves the list untouched.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // This reminder is stored through the native-call path with function 3 and interval
        // 120000. The bootUpRegisterNew action must rebuild it as an RTC_WAKEUP alarm with the
        // stored interval.
        register(9, "Renew", at, 3, 120000);
        startRegisterService(new Intent(context, NotificationRegisterService.class).putExtra("action", "bootUpRegisterNew"));
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(120000, alarm.interval);
    }

    /**
     * Returns Calendar's 0-based month, so a trigger time in January gives 0.
     */
    private static int monthOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.MONTH);
    }
}
