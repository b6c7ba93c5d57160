/*
 * Schedules a repeating wake-up alarm; on each firing it queues a ServerStatusJob on the app's job
 * manager to refresh the stored server status. setAlarm, cancelAlarm and isAlarmOff each build a
 * PendingIntent from request code UNIQUE_ID and this receiver class, which is how they all refer
 * to the same alarm.
 */
package com.galtetro.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.ServerStatusJob;

/**
 * Repeating alarm that queues a server status check
 */
public class ServerStatusAlarm extends WakefulBroadcastReceiver {

    private static final int UNIQUE_ID = 22;

    /**
     * 1000 * 60 * 5 = 300000 ms, so the check repeats every five minutes.
     */
    private static final long ALARM_PERIOD = 1000 * 60 * 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ALARM", "Server status");
        // The cast requires the application context to be a GaltetroApplication.
        ServerStatusJob status = new ServerStatusJob((GaltetroApplication) context.getApplicationContext());
        GaltetroJobManager.getInstance(context.getApplicationContext()).addJob(status);
    }

    /**
     * @param context
     * @return true if alarm is off or false if it is on
     */
    public static boolean isAlarmOff(Context context) {
        return PendingIntent.getBroadcast(context, UNIQUE_ID,
                new Intent(context, ServerStatusAlarm.class),
                PendingIntent.FLAG_NO_CREATE) == null;
    }

    public static void setAlarm(Context context) {
        // Get the alarm manager
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Create an intent to fire when an alert is received
        Intent intent = new Intent(context, ServerStatusAlarm.class);

        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, so calling this again replaces
        // the schedule rather than adding a second alarm. The first firing is immediate.
        PendingIntent sender = PendingIntent.getBroadcast(context, UNIQUE_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                ALARM_PERIOD, sender);

        Log.d("ALARM", "Alarm scheduled ServerStatus");
    }


    public static void cancelAlarm(Context context) {
        Log.d("ALARM", "Cancel Alarm ServerStatus");
        Intent intent = new Intent(context, ServerStatusAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, UNIQUE_ID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        // Cancelling the PendingIntent as well makes isAlarmOff report true afterwards, since
        // FLAG_NO_CREATE then finds nothing.
        sender.cancel();
    }
}
