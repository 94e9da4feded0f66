/*
 * Registers the app's two notification channels and schedules, cancels and lists JobScheduler jobs
 * that run NotificationJobService. scheduleNotificationJob reads everything from a
 * NotificationJob: its job id becomes the JobScheduler id, and a copy of its bundle becomes the
 * job's extras. The time until the event becomes the minimum delay, with a deadline ten seconds
 * after it. The channels must be registered before the service posts to them, because on Android 8
 * and later a notification for an unknown channel is not shown. The channel ids here are the
 * values the service passes to NotificationCompat.Builder.
 */
package de.talbetec.meineapotheke.notificationsbyjobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.List;

public class NotificationJobManager
{
    public static final String NOTIFICATION_CHANNEL_EINNAHMEN = "ptChannelEinnahmen";
    public static final String NOTIFICATION_CHANNEL_PUSHMITTEILUNGEN = "ptChannelPushMitteilungen";

    /**
     * Log tag shared with NotificationJob and NotificationJobService.
     */
    public static final String TAG = "[PTNOTIFICATION]";
    public static final boolean DEBUG = false;

    /*
     * Für die Benachrichtigungen müssen NotificationChannels angelegt werden
     */
    private static void createNotificationChannelEinnahmen(Context context)
    {
        String name = "Einnahmehinweise";
        String descriptionText = "Sofern Ihr Einnahmeplan Medikamente enthält und Sie zudem die Erinnerungsfunktion für den Einnahmeplan aktiviert haben, so erhalten Sie Mitteilungen, sobald ein Medikament eingenommen werden muss.";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_EINNAHMEN, name, importance);
        channel.setDescription(descriptionText);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private static void createNotificationChannelPushMitteilungen(Context context)
    {
        String name = "Nachrichten aus der Apotheke";
        String descriptionText = "Anzeige von persönlichen Nachrichten aus Ihrer Apotheke. Beispielsweise, um Sie über den aktuellen Status zu einer Bestellung zu informieren.";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_PUSHMITTEILUNGEN, name, importance);
        channel.setDescription(descriptionText);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creating a channel whose id already exists creates no duplicate, so this can run on every
     * start.
     */
    public static void createNotificationChannels(Context context)
    {
        createNotificationChannelEinnahmen(context);
        createNotificationChannelPushMitteilungen(context);
    }

    /**
     * Does not call valid(), so callers must pass a complete job with a future event. Scheduling
     * an id that is already pending replaces that job.
     */
    public static void scheduleNotificationJob(Context context, NotificationJob params)
    {
        ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(params.getExtras().getInt(NotificationJob.JOBID), serviceName);
        // Extras mitgeben
        builder.setExtras(new PersistableBundle(params.getExtras()));
        // Each of the two calls reads the clock on its own. Example: for an event 60 s away, the
        // minimum delay is about 60000 ms and the deadline about 70000 ms.
        builder.setMinimumLatency(params.getMillisecsToEvent()); // Verzögerung in Millisekunden (kleinste Latenzzeit)
        builder.setOverrideDeadline((params.getMillisecsToEvent() + 10 * 1000)); // eine kurze Toleranz explizit angeben (Annahme Uhrzeit wurde gleich gesetzt)
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    public static void cancelAll(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Cancels every job this app has scheduled, not only notification jobs.
        jobScheduler.cancelAll();
    }

    /**
     * The id is the JOBID the job was scheduled with; the service calls this once it has posted.
     */
    public static void cancelJob(Context context, int id)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(id);
    }

    /**
     * Wraps each pending job's extras in a NotificationJob; valid() skips jobs with missing keys
     * or an event already past.
     */
    public static void printActiveJobs(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> list = jobScheduler.getAllPendingJobs();
        for(int i = 0; i < list.size(); i++)
        {
            JobInfo jobInfo = list.get(i);
            if(jobInfo != null)
            {
                NotificationJob jobParams = new NotificationJob(jobInfo.getExtras());
                if(jobParams.valid())
                {
                    jobParams.print();
                }
            }
        }
    }
}
