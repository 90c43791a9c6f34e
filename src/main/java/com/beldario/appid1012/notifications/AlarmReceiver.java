/*
 * Handles the reminder alarm broadcast and device boot: for either action it schedules the next
 * day's alarm, sends a reminders analytics event, and starts InvitationService. Rescheduling on
 * every firing keeps a daily chain going, and scheduling on boot restores it because alarms do not
 * survive a reboot.
 */
package com.beldario.appid1012.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1012.MyApplication;
import com.beldario.appid1012.TrackerName;
import com.beldario.appid1012.invitation.InvitationService;

public class AlarmReceiver extends BroadcastReceiver {


    final String logTag = "AlarmReceiver";
    AlarmHelper alarmHelper;

    final int receiverCode = 45323;


    final int startCode = 3444;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored without side effects.
        if (AlarmHelper.ALARM_ACTION.equals(action)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            alarmHelper = new AlarmHelper(context);
            // Done first, so the next alarm is set even if tracking or the service start later
            // throws.
            alarmHelper.scheduleNextDay();

            // Get the reminders tracker:
            Tracker tracker = ((MyApplication) context.getApplicationContext())
                    .getTracker(TrackerName.ANALYTICS_FOR_REMINDERS);
            // Record an "action":
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("reminders")
                    .setAction("alarm receive")
                    .setLabel("loads")
                    .build());
            Log.d(logTag, "Start service");
            context.startService(new Intent(context, InvitationService.class));
        }
    }
}
