/*
 * Holds the settings for one scheduled notification in a single PersistableBundle: the job id, the
 * channel, the event date and time fields, the headline and the message. Callers fill the bundle
 * through the setters and check it with valid(). The date fields are turned into the milliseconds
 * left until the event, which NotificationJobManager uses as the scheduling delay. The same keys
 * are read back by NotificationJobService when the job runs, and by the manager when it wraps a
 * pending job's extras.
 */
package de.talbetec.meineapotheke.notificationsbyjobs;

import android.os.PersistableBundle;
import android.util.Log;

import java.util.Calendar;

public class NotificationJob
{
    public static final String JOBID = "jobid";
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String HOUR = "hour";
    public static final String MINUTE= "minute";
    public static final String SECOND = "second";
    public static final String HEADLINE = "headline";
    public static final String MESSAGE = "message";
    public static final String CHANNEL = "notificationchannel";

    /**
     * The only state: every setter writes into it and every check reads it. The second constructor
     * can leave it null, which valid() guards against.
     */
    PersistableBundle extras = null;

    /**
     * The job id is used later both as the JobScheduler job id and as the notification id.
     */
    public NotificationJob(int jobId, String channel)
    {
        super();
        extras = new PersistableBundle();
        extras.putInt(JOBID, jobId);
        extras.putString(CHANNEL, channel);
    }

    /**
     * Keeps the given bundle itself, so the setters would write into the caller's bundle.
     */
    public NotificationJob(PersistableBundle extras)
    {
        super();
        this.extras = extras;
    }

    public void setYear(int year)
    {
        extras.putInt(YEAR, year);
    }

    /**
     * The value goes straight to Calendar.set, whose month field counts from 0, so January must be
     * passed as 0.
     */
    public void setMonth(int month)
    {
        extras.putInt(MONTH, month);
    }

    public void setDay(int day)
    {
        extras.putInt(DAY, day);
    }

    public void setHour(int hour)
    {
        extras.putInt(HOUR, hour);
    }

    public void setMinute(int minute)
    {
        extras.putInt(MINUTE, minute);
    }

    public void setSecond(int second)
    {
        extras.putInt(SECOND, second);
    }

    public void setMsgHeadline(String headline)
    {
        extras.putString(HEADLINE, headline);
    }

    public void setMsgMessage(String message)
    {
        extras.putString(MESSAGE, message);
    }

    public boolean valid()
    {
        if(extras == null)
        {
            Log.e(NotificationJobManager.TAG, "extras is null!");
            return false;
        }

        // All ten keys must be present and the event must lie in the future. The time check runs
        // last, so it only reads the date keys once they are known to exist. An event exactly now
        // gives 0 and is rejected.
        if(extras.containsKey(YEAR)
        && extras.containsKey(MONTH)
        && extras.containsKey(DAY)
        && extras.containsKey(HOUR)
        && extras.containsKey(MINUTE)
        && extras.containsKey(SECOND)
        && extras.containsKey(HEADLINE)
        && extras.containsKey(MESSAGE)
        && extras.containsKey(JOBID)
        && extras.containsKey(CHANNEL)
        && getMillisecsToEvent() > 0)
        {
            return true;
        }

        return false;
    }

    private long getEventUnixTimestamp()
    {
        // Calendar.getInstance starts at the current instant in the default time zone. set()
        // replaces year through second, but the millisecond field keeps the current instant's
        // value.
        Calendar eventCal = Calendar.getInstance();
        eventCal.set(extras.getInt(YEAR),
                extras.getInt(MONTH),
                extras.getInt(DAY),
                extras.getInt(HOUR),
                extras.getInt(MINUTE),
                extras.getInt(SECOND));
        return eventCal.getTimeInMillis();
    }

    public long getMillisecsToEvent()
    {
        long currentTimeStamp = System.currentTimeMillis();
        // Example: event at 10:00:00 and now 09:59:30 gives 30000.
        return (getEventUnixTimestamp() - currentTimeStamp); // Vergangenheit: negative Zeit
    }

    /**
     * Returns the live bundle; the manager copies it before handing it to the scheduler.
     */
    public PersistableBundle getExtras()
    {
        return extras;
    }

    public void print()
    {
    }
}
