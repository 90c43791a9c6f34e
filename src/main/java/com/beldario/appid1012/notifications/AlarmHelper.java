/*
 * Schedules one wake-up alarm for the next day at 16:00 plus a random minute and second, delivered
 * as an ALARM_ACTION broadcast to AlarmReceiver. The PendingIntent always has the same target,
 * action and request code, so a new alarm set with it replaces any earlier one rather than
 * stacking. Exact timing is requested on KitKat and later, and a plain set() is used before.
 */
package com.beldario.appid1012.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {


    final String logTag = "AlarmHelper";
    public static String ALARM_ACTION = "com.beldario.alarm_action";

    Context context;
    AlarmManager alarmManager;

    /**
     * Fixed so every call builds a PendingIntent that matches the previous one.
     */
    final int requestCode = 146;


    public AlarmHelper(Context context) {
        Log.d(logTag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private int randomInRange(int min, int max) {
        // Both ends are included: randomInRange(0, 45) calls nextInt(46) and returns 0 to 45.
        return new Random().nextInt((max - min) + 1) + min;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager,
                               long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);

    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, //flag for earlier pending intent
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }


    private Calendar createNextDayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,16);
        calendar.set(Calendar.MINUTE, randomInRange(0, 45));
        // This can return 60, which the lenient Calendar rolls into the next minute, e.g. 16:45:60
        // becomes 16:46:00.
        calendar.set(Calendar.SECOND, randomInRange(0, 60));
        // Adding one to DAY_OF_WEEK advances the date by a day, so the alarm is always tomorrow
        // even if 16:00 today is still ahead.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }

    public void scheduleNextDay() {
        Log.d(logTag, "setNextDayTask call");

        Calendar alarmTime = createNextDayCalendar();
        PendingIntent pendingBrIntent = createPendingIntent();
        // setExact exists only from KitKat; on later releases set() may be delivered inexactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, alarmTime.getTimeInMillis(), pendingBrIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingBrIntent);
        }
        Log.d(logTag, "Set alarm at: " + alarmTime.get(Calendar.HOUR_OF_DAY)
                + ":" + alarmTime.get(Calendar.MINUTE) + ", " + alarmTime.get(Calendar.DAY_OF_WEEK));
    }

}
