package com.quasavia.uhdwallpaper.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

/**
 * Re-registers the daily and weekly notification alarms after a reboot, since the system drops
 * AlarmManager alarms when the device restarts.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    public DeviceBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast is handled; any other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent i = new Intent(context.getApplicationContext(), Notification_Receiver.class);
            // Code 100 with Notification_Receiver as the target is the daily alarm that the main
            // screen also registers; the receiver's retry alarm uses code 101. The cancel clears
            // whatever was registered under 100.
            PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm2 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(alarm2 != null){
                alarm2.cancel(pending);
            }
            Calendar alarmStartTime = Calendar.getInstance();
            Random hour = new Random();
            // Start hour is 18, 19 or 20. Minute is 1 to 60; Calendar is lenient, so 60 rolls
            // over, e.g. 20:60 becomes 21:00.
            alarmStartTime.set(Calendar.HOUR_OF_DAY, (hour.nextInt(3) + 18));
            Random minute = new Random();
            alarmStartTime.set(Calendar.MINUTE, (minute.nextInt(60) + 1));
            alarmStartTime.set(Calendar.SECOND, 0);
            if(alarm2 != null){
                // A time already past today starts one day later, e.g. 19:10 chosen at 22:00 first
                // fires tomorrow at 19:10.
                if (alarmStartTime.after(Calendar.getInstance())) {
                    // Below API 19 repeating alarms are exact; from 19 the inexact form lets the
                    // system batch deliveries.
                    if (Build.VERSION.SDK_INT < 19) {
                        alarm2.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
                    }
                    if (Build.VERSION.SDK_INT >= 19) {
                        alarm2.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 19) {
                        alarm2.setRepeating(AlarmManager.RTC_WAKEUP, (alarmStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY, pending);
                    }
                    if (Build.VERSION.SDK_INT >= 19) {
                        alarm2.setInexactRepeating(AlarmManager.RTC_WAKEUP, (alarmStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY, pending);
                    }
                }
            }


            ///////////////////////Weekly Notifications
            Intent a = new Intent(context.getApplicationContext(), Weekly_Notification_Receiver.class);
            // Code 200 is the weekly alarm, the same way code 100 is the daily one above; the
            // weekly retry alarm uses code 201.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 200, a, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(alarm != null){
                alarm.cancel(pendingIntent);
            }
            Calendar alarmsTartTime = Calendar.getInstance();
            // Moves the date to Saturday of the current week, which may be earlier than today.
            alarmsTartTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            Random hours = new Random();
            alarmsTartTime.set(Calendar.HOUR_OF_DAY, (hours.nextInt(3) + 18));
            Random minutes = new Random();
            alarmsTartTime.set(Calendar.MINUTE, (minutes.nextInt(60) + 1));
            alarmsTartTime.set(Calendar.SECOND, 0);
            if(alarm != null){
                if (alarmsTartTime.after(Calendar.getInstance())){
                    if(Build.VERSION.SDK_INT<19){
                        // Repeats every 7 days.
                        alarm.setRepeating(AlarmManager.RTC_WAKEUP , alarmsTartTime.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7, pendingIntent);
                    }
                    if(Build.VERSION.SDK_INT<19){
                        return;
                    }else{
                        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP , alarmsTartTime.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7, pendingIntent);
                    }
                } else {
                    if(Build.VERSION.SDK_INT<19){
                        alarm.setRepeating(AlarmManager.RTC_WAKEUP , (alarmsTartTime.getTimeInMillis()+AlarmManager.INTERVAL_DAY*7), (AlarmManager.INTERVAL_DAY)*7, pendingIntent);
                    }
                    if(Build.VERSION.SDK_INT<19){
                        return;
                    }else{
                        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP , (alarmsTartTime.getTimeInMillis()+AlarmManager.INTERVAL_DAY*7), (AlarmManager.INTERVAL_DAY)*7, pendingIntent);
                    }
                }
            }
        }

    }
}
