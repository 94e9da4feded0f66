/*
 * Runs when a scheduled notification job fires. It reads the headline, message and channel that
 * NotificationJobManager copied into the job's extras and posts a notification under the job's id.
 * Tapping that notification opens PtAndroidJniActivity. After posting, or when the extras are
 * missing, it cancels the job by id through the manager.
 */
package de.talbetec.meineapotheke.notificationsbyjobs;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.talbetec.meineapotheke.PtAndroidJniActivity;
import de.talbetec.meineapotheke.R;

public class NotificationJobService extends JobService
{
    /**
     * Using the job id as the notification id means a later notification with the same id replaces
     * the one shown before.
     */
    private void executeNotification(String headline, String message, int jobId, String channel)
    {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(getApplicationContext(), PtAndroidJniActivity.class);
        // Brings an already running instance of the activity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Every notification uses request code 0 and an equal intent, so they all share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext(),
                       0,
                       intent,
                       PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
            .setContentTitle(headline)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.icon_silhouette);
        NotificationManagerCompat.from(this).notify(jobId, notificationBuilder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        if(params != null)
        {
            PersistableBundle extras = params.getExtras();
            if(extras != null)
            {
                executeNotification(extras.getString(NotificationJob.HEADLINE),
                        extras.getString(NotificationJob.MESSAGE),
                        params.getJobId(),
                        extras.getString(NotificationJob.CHANNEL));
            }
            else
            {
                Log.e(NotificationJobManager.TAG, "Job-Ausführung wird abgebrochen. 'extras' nicht vorhanden!");
            }
            // Runs whether or not the extras were present, so a job is removed from the scheduler
            // after its first run.
            NotificationJobManager.cancelJob(this, params.getJobId());
        }
        else
        {
            Log.e(NotificationJobManager.TAG, "Job-Ausführung wird abgebrochen. 'params' nicht vorhanden!");
        }

        // True if the service is still working on the job (for example, it may have started a thread to perform the work).
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Rückgabewert true: der gestoppte Job soll neu geplant werden
        return true;
    }
}
