/*
 * Runs a repeating wake-up alarm that, while Wi-Fi is on, queues a background
 * SubscriptionAudiosToDownloadJob for each stored SubscriptionDownload whose settings allow
 * downloading. The schedule helpers identify the alarm by request code 0 and this receiver class.
 * setAlarm schedules only when isAlarmOff finds no pending intent. cancelAlarmIfNoDownloads turns
 * the alarm off once no subscription still asks for downloads.
 */
package com.galtetro.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.SubscriptionAudiosToDownloadJob;
import com.galtetro.app.model.DownloadSettings;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.util.GaltetroUtils;

import java.util.List;

public class SubscriptionDownloadAlarm extends WakefulBroadcastReceiver {

    /**
     * 1000 * 60 * 60 * 2 = 7200000 ms, a two-hour period; the int product fits without overflow
     * before it is widened to long.
     */
    private static final long ALARM_PERIOD = 1000 * 60 * 60 * 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        // When Wi-Fi is off this firing does nothing, and the next attempt comes one period later.
        if (GaltetroUtils.isWifiOn(context)) {

            List<SubscriptionDownload> subscriptionDownloads = new Select()
                    .from(SubscriptionDownload.class)
                    .execute();

            for (SubscriptionDownload subscription : subscriptionDownloads) {
                // Subscriptions set to NO_DOWNLOAD are skipped, so three rows with one of them
                // NO_DOWNLOAD queue two jobs.
                if (subscription.getDownloadSettings() == DownloadSettings.NO_DOWNLOAD) continue;
                GaltetroJobManager.getInstance(context).addJobInBackground(new SubscriptionAudiosToDownloadJob(context, subscription));
            }
        }
    }

    /**
     * @param context
     * @return true if alarm is off or false if it is on
     */
    public static boolean isAlarmOff(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, SubscriptionDownloadAlarm.class),
                PendingIntent.FLAG_NO_CREATE) == null;
    }

    public static void setAlarm(Context context) {

        // Checking first stops repeated calls, such as those from the network receiver, from
        // restarting the two-hour period each time.
        if (isAlarmOff(context)) {
            // Get the alarm manager
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // Create an intent to fire when an alert is received
            Intent intent = new Intent(context, SubscriptionDownloadAlarm.class);

            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    intent, 0);

            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    ALARM_PERIOD, pi);

            Log.d("ALARM", "Alarm scheduled");
        } else {
            Log.d("ALARM", "Alarm is already active");
        }
    }


    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, SubscriptionDownloadAlarm.class);
        // Flags 0 return the existing matching PendingIntent, so the alarm set by setAlarm is the
        // one cancelled. Cancelling the intent itself makes isAlarmOff return true.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
    }

    /**
     * Cancels the alarm when no stored SubscriptionDownload row asks for downloads.
     */
    public static void cancelAlarmIfNoDownloads(Context context) {
        List<SubscriptionDownload> subscriptionDownloads = new Select().from(SubscriptionDownload.class).execute();
        // Returns at the first row that still downloads. An empty table, or one with only
        // NO_DOWNLOAD rows, falls through to the cancel.
        for (SubscriptionDownload subscription : subscriptionDownloads) {
            if (subscription.getDownloadSettings() != DownloadSettings.NO_DOWNLOAD) return;
        }
        cancelAlarm(context);
    }
}
