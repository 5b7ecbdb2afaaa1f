/*
 * Re-registers the app's two repeating notification alarms after the device finishes booting. For
 * each alarm it first cancels whatever is registered under the same request code. It then picks a
 * random evening start time and moves that time one period later if it has already passed. Last,
 * it registers a repeating wall-clock broadcast that wakes the device: daily to
 * Notification_Receiver and weekly to Weekly_Notification_Receiver.
 */
package com.quasavia.uhdwallpaper.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

public class DeviceBootReceiver extends BroadcastReceiver {

    public DeviceBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored, so nothing is scheduled unless the system
        // delivers the boot-completed action.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent dailyIntent = new Intent(context.getApplicationContext(), Notification_Receiver.class);
            // Code 100 with Notification_Receiver as the target is the daily alarm that the main
            // screen also registers; the receiver's retry alarm uses code 101. The cancel clears
            // whatever was registered under 100.
            PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, dailyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager dailyAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(dailyAlarmManager != null){
                // Drops the alarm still registered with this PendingIntent before a new start time
                // is chosen, so only one daily schedule is left.
                dailyAlarmManager.cancel(dailyPendingIntent);
            }
            Calendar alarmStartTime = Calendar.getInstance();
            // The hour is 18, 19 or 20, because nextInt(3) returns 0 to 2.
            alarmStartTime.set(Calendar.HOUR_OF_DAY, (new Random().nextInt(3) + 18));
            // The minute is 1 to 60. Calendar is lenient by default, so a minute of 60 rolls over
            // to minute 0 of the next hour; for example, 20:60 becomes 21:00.
            alarmStartTime.set(Calendar.MINUTE, (new Random().nextInt(60) + 1));
            alarmStartTime.set(Calendar.SECOND, 0);
            if(dailyAlarmManager != null){
                // If today's chosen time is still ahead, the first alarm fires today. Otherwise
                // the else branch starts it one day later: a boot at 21:30 with 19:12 picked gives
                // a first alarm at 19:12 tomorrow.
                if (alarmStartTime.after(Calendar.getInstance())) {
                    // The two SDK checks exclude each other, so exactly one registration runs.
                    // Below KitKat the alarm repeats exactly; from KitKat on it repeats inexactly,
                    // and the system may shift or batch the delivery.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        dailyAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dailyPendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dailyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dailyPendingIntent);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        dailyAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (alarmStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY, dailyPendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dailyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, (alarmStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY, dailyPendingIntent);
                    }
                }
            }


            ///////////////////////Weekly Notifications
            Intent weeklyIntent = new Intent(context.getApplicationContext(), Weekly_Notification_Receiver.class);
            // Code 200 is the weekly alarm, the same way code 100 is the daily one above; the
            // weekly retry alarm uses code 201.
            PendingIntent weeklyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 200, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager weeklyAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(weeklyAlarmManager != null){
                weeklyAlarmManager.cancel(weeklyPendingIntent);
            }
            Calendar weeklyStartTime = Calendar.getInstance();
            // Moves the date to Saturday of the current calendar week. Week boundaries follow the
            // default locale's first day of week, so the date can land before or after today.
            weeklyStartTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            weeklyStartTime.set(Calendar.HOUR_OF_DAY, (new Random().nextInt(3) + 18));
            weeklyStartTime.set(Calendar.MINUTE, (new Random().nextInt(60) + 1));
            weeklyStartTime.set(Calendar.SECOND, 0);
            if(weeklyAlarmManager != null){
                // A Saturday time that is already past is pushed one week (INTERVAL_DAY*7) ahead.
                // For example, on a Sunday just after the week's Saturday, the first alarm falls
                // on the coming Saturday.
                if (weeklyStartTime.after(Calendar.getInstance())){
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                        weeklyAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP , weeklyStartTime.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7, weeklyPendingIntent);
                    }
                    // Below KitKat the method returns here, right after the exact registration
                    // above. From KitKat on, the else branch registers the inexact alarm instead,
                    // so one registration happens either way.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                        return;
                    }else{
                        weeklyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP , weeklyStartTime.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7, weeklyPendingIntent);
                    }
                } else {
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                        weeklyAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP , (weeklyStartTime.getTimeInMillis()+AlarmManager.INTERVAL_DAY*7), (AlarmManager.INTERVAL_DAY)*7, weeklyPendingIntent);
                    }
                    // Same version split as above, applied to the start time pushed one week
                    // later.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                        return;
                    }else{
                        weeklyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP , (weeklyStartTime.getTimeInMillis()+AlarmManager.INTERVAL_DAY*7), (AlarmManager.INTERVAL_DAY)*7, weeklyPendingIntent);
                    }
                }
            }
        }

    }
}
