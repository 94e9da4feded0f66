/*
 * Schedules, reschedules and cancels alarms that later show notifications. Each start command
 * names an "action" extra: "bootUpRegisterNew" rebuilds every alarm from notifications stored
 * through DatabaseHandler, and "delete" cancels one alarm. "backtocpp" does nothing, and any other
 * value schedules one alarm from the intent's own extras. Every alarm is a broadcast PendingIntent
 * to NotificationBroadcastReceiver whose request code is the notification id, so a later register
 * or delete with that id reaches it. The service stops itself after each command.
 */
package de.talbetec.meineapotheke;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

  public class NotificationRegisterService extends Service {

	private final String dbName = "ptapp.db";
	private final String tabRegisteredNotifications = "TNotification";

    public void onCreate() {
        super.onCreate();
    }

    @Override    
    public int onStartCommand(Intent intent, int flags, int startId) {

    	Log.e("PTAPP", "NotificationRegisterService onStartCommand");
    	
        // Every start intent must carry an "action" string extra; without it equals is called on
        // null and the command fails.
        if (intent.getExtras().getString("action").equals("bootUpRegisterNew")) {
			Log.i("PTAPP", "renewAlarmRegistration(...)");
			intent.putExtra("action", "registerNew");
			renewAlarmRegistrations(intent);
        } else if (intent.getExtras().getString("action").equals("delete")) {
			Log.i("PTAPP", "deleteNotification(...)");
			// Rewriting the extra changes only extras, which PendingIntent matching does not
			// compare, so the delete still finds the alarm with this id.
			intent.putExtra("action", "registerNew");
	    	deleteNotification(intent);
        } else if (intent.getExtras().getString("action").equals("backtocpp")) {
           	// do nothing!
        } else {
			Log.i("PTAPP", "registerNotification(...)");
			registerNotification(intent);
		}
        stopSelf();
        
        return START_STICKY_COMPATIBILITY;
    }

    // renew after boot up devices
    private void renewAlarmRegistrations(Intent intent) {

		Log.e("PTAPP", "renewAlarmRegistrations");

		// Each stored notification is copied into the same extras that registerNotification reads,
		// so after a reboot every alarm is scheduled again with its stored date, type and
		// function. An exception from the database or a getter ends the loop and skips the rest;
		// failures inside registerNotification are caught there.
		try {
        	// read all registered notification from database
        	DatabaseHandler dbHandler = new DatabaseHandler(this);
        	List<TNotification> allNotifications = dbHandler.getAllNotifications();
			
			// renew all notifications
			for (TNotification oNotification : allNotifications) {
				
				Log.e("PTAPP", "renew " + String.valueOf(oNotification.get_Nr()));
			
				Intent registerIntent = new Intent(this, NotificationBroadcastReceiver.class);
		        registerIntent.putExtra("id", oNotification.get_Nr());
		        registerIntent.putExtra("title", oNotification.get_TitleText());
		        registerIntent.putExtra("message", oNotification.get_MessageText());
		        registerIntent.putExtra("priority", oNotification.get_Priority());
		        registerIntent.putExtra("playsound", oNotification.get_PlaySound());
		        registerIntent.putExtra("startafter", oNotification.get_StartAfter());
		        registerIntent.putExtra("stopafter", oNotification.get_StopAfter());
		        registerIntent.putExtra("alarmtype", oNotification.get_AlarmType());
		        registerIntent.putExtra("alarmfunction", oNotification.get_AlarmFunction());
		        registerIntent.putExtra("interval", oNotification.get_Interval());
		        registerIntent.putExtra("year", oNotification.get_AlarmYear());
		        registerIntent.putExtra("month", oNotification.get_AlarmMonth());
		        registerIntent.putExtra("day", oNotification.get_AlarmDay());
		        registerIntent.putExtra("hour", oNotification.get_AlarmHour());
		        registerIntent.putExtra("minute", oNotification.get_AlarmMinute());
		        registerIntent.putExtra("second", oNotification.get_AlarmSecond());
		        registerIntent.putExtra("startptapp", oNotification.get_StartPtApp());
		        
		        registerNotification(registerIntent);
			}
	       
		} catch (Exception e) {
			Log.e("PTAPP", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
    }
    
    private void registerNotification(Intent intent) {

		try {
	        Bundle b = intent.getExtras();

			// Missing keys read as 0; interval is in milliseconds for the repeating functions, for
			// example 86400000 for one day.
			int id = b.getInt("id");
			int interval = b.getInt("interval");

	        int alarmtype = b.getInt("alarmtype");
	        int alarmfunction = b.getInt("alarmfunction");

			int year = b.getInt("year");
			int month = b.getInt("month");
			int day = b.getInt("day");
			int hour = b.getInt("hour");
			int minute = b.getInt("minute");
			int second = b.getInt("second");

			// Callers count months from 1 while Calendar counts from 0, so month 3 becomes 2,
			// Calendar.MARCH.
			month = month - 1;

		    // The calendar starts at the current time, so fields not set, such as milliseconds,
		    // keep their current values. AlarmManager fires an alarm whose time has already passed
		    // at once, as happens to one-shot alarms renewed after their time.
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(Calendar.YEAR, year);
		    calendar.set(Calendar.MONTH, month);
		    calendar.set(Calendar.DAY_OF_MONTH, day);
		    calendar.set(Calendar.HOUR_OF_DAY, hour);
		    calendar.set(Calendar.MINUTE, minute);
		    calendar.set(Calendar.SECOND, second);
	
		    // Pointing the intent at the receiver makes all its extras, this whole registration
		    // included, travel with the broadcast.
		    intent.setClass(this, NotificationBroadcastReceiver.class);

		    // The id is the request code. A PendingIntent with the same id and receiver is reused
		    // with this intent's extras, and setting an alarm with it replaces that alarm's earlier
		    // schedule.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(
		    						this, 
		    						id, 
		    						intent, 
		    						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT // immuable PendingIntent: updates will fail for subscribers on Android 12 and above
		    						);

		    // AT_RTC_WAKEUP selects RTC_WAKEUP. Any other value selects RTC, which does not wake the
		    // device.
		    if (alarmtype == TNotification.AT_RTC_WAKEUP) {
		    	alarmtype = AlarmManager.RTC_WAKEUP;
		    } else {
		    	alarmtype = AlarmManager.RTC;
		    }
		    
		    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    
		    // Only the four TNotification function codes schedule anything; any other value is
		    // logged and no alarm is set.
		    if (alarmfunction == TNotification.AF_SET) { 
		        // Eine ungenaue Methode
		    	SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		    	System.out.println("service registernotification set " + fmt.format(calendar.getTime()));
		    	alarm.set(alarmtype, calendar.getTimeInMillis(), pendingIntent);
		    } else if (alarmfunction == TNotification.AF_SET_EXACT) { 
		        // Genaueste Methode
		    	
		    	System.out.println("service registernotification set_exact");
	        	System.out.println("service registernotification set_exact >= 19");
	    		alarm.setExact(alarmtype, calendar.getTimeInMillis(), pendingIntent);
		    } else if (alarmfunction == TNotification.AF_SET_REPEATING) { 
		        // wiederholt
		    	System.out.println("service registernotification set_repeating");
		    	alarm.setRepeating(alarmtype, calendar.getTimeInMillis(), interval, pendingIntent);
		    } else if (alarmfunction == TNotification.AF_SET_INEXACT_REPEATING) { 
		        // Wiederholt inexact
		    	System.out.println("service registernotification set_inexact_repeating");
		    	alarm.setInexactRepeating(alarmtype, calendar.getTimeInMillis(), interval, pendingIntent);
		    } else {
		    	System.out.println("service registernotification unknown");
		    }

	    } catch (Exception e) {
			Log.e("PTAPP", "something went wrong!");
			e.printStackTrace();
	    }
    }

    public void deleteNotification(Intent intent) {
		try {
	        Bundle b = intent.getExtras();
	        int id = b.getInt("id");

		    // setClass gives the intent the receiver component used at registration. With the same
		    // request code the PendingIntent matches the scheduled one, since extras are not
		    // compared, and cancel removes its alarm. An id with no alarm cancels nothing.
		    intent.setClass(this, NotificationBroadcastReceiver.class);

		    PendingIntent pendingIntent = PendingIntent.getBroadcast(
		    						this, 
		    						id, 
		    						intent, 
		    						PendingIntent.FLAG_IMMUTABLE 	// immuable PendingIntent: updates will fail for subscribers on Android 12 and above
		    						);

		    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pendingIntent);
			
		} catch (Exception e) {
			Log.e("PTAPP", "something went wrong in deleteNotification!");
			e.printStackTrace();
		}
    }

	@Override
	public IBinder onBind(Intent notificationIntent) {
		return null;
	}

}
