/*
 * Reacts to a broadcast by re-arming the subscription download alarm when any SubscriptionDownload
 * rows are stored. It then posts the current network state as a sticky EventBus event, so
 * subscribers that register later still receive it.
 */
package com.galtetro.app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.player.Action;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NetworkManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        List<SubscriptionDownload> subscriptionDownloads = new Select()
                .from(SubscriptionDownload.class)
                .execute();

        // setAlarm skips scheduling by itself when the alarm is already pending.
        if (subscriptionDownloads != null && subscriptionDownloads.size() > 0) {
            SubscriptionDownloadAlarm.setAlarm(context);
        }

        if (GaltetroUtils.isNetworkAvailable(context)) {
            EventBus.getDefault().postSticky(Action.NETWORK_AVAILABLE);
        } else {
            EventBus.getDefault().postSticky(Action.NETWORK_UNAVAILABLE);
        }

    }
}
