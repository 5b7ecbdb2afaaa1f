/*
 * Checks the daily and weekly notification receivers and the alarms that trigger them. setUp moves
 * the JVM's default time zone so it is 18:xx locally, inside the evening hours in which the
 * receivers work. restoreTimeZone puts the saved zone back after each test. Receivers are
 * triggered by broadcasting an explicit intent. Their network calls are read from the server's
 * request log starting at a remembered index, and their notifications and alarms through
 * Robolectric's shadows.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quasavia.uhdwallpaper.activities.ImageDisplayActivity;
import com.quasavia.uhdwallpaper.activities.MainActivity;
import com.quasavia.uhdwallpaper.broadcastReceiver.Notification_Receiver;
import com.quasavia.uhdwallpaper.broadcastReceiver.Weekly_Notification_Receiver;
import com.quasavia.uhdwallpaper.models.WallpaperItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends ServerTest {
    /**
     * Held so restoreTimeZone can undo setLocalHour, whose change applies to the whole JVM.
     */
    private TimeZone saved;
    private Application app;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        // Hour 18 lies in the window the boot test expects alarms in. Hour 10, used later, lies
        // outside it.
        setLocalHour(18);
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(saved);
    }

    /** Picks a whole-hour zone in which it is now hour:xx. */
    private static void setLocalHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is (hour - utc + 36) % 24 - 12, always from -12 to +11; the + 36 keeps the
        // dividend positive. For hour 18 at 03 UTC: (18 - 3 + 36) % 24 - 12 = -9, so GMT-09:00,
        // where it is 18:xx. "%+03d" gives a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utc + 36) % 24 - 12)));
    }

    /** Sends the receiver its broadcast and waits for the notification with that id. */
    private Notification notified(Class<?> receiver, int id) throws Exception {
        app.sendBroadcast(new Intent(app, receiver));
        // waitFor fails the test after 15 s if no notification with this id appears.
        waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void dailyReceiverPostsTheTopWallpaperAndItsTapOpensTheViewer() throws Exception {
        // Index of the first request this test sends, so earlier tests' requests are left out.
        int from = server.requests().size();
        Notification n = notified(Notification_Receiver.class, 100);
        assertEquals("DAILY", n.getChannelId());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // The content intent is a PendingIntent; its saved intent shows what a tap opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ImageDisplayActivity.class.getName(), tap.getComponent().getClassName());
        // The first wallpaper's name is the id in the thumbnail path the receiver fetched.
        String id = ((ArrayList<WallpaperItem>) tap.getSerializableExtra("ARRAY")).get(0).getName();
        List<String> sent = server.requests().subList(from, server.requests().size());
        // The daily receiver posts to the daily-top script, then fetches that wallpaper's small
        // image.
        assertTrue(sent.contains("POST http://api-mirror.example/data/uhdwallpapers/script/get_dailyTopImage.php"));
        assertTrue(sent.contains("GET http://img-host.example/images/small/" + id + ".jpg"));
    }

    @Test
    public void weeklyReceiverPostsTheWeeksTopWallpaper() throws Exception {
        int from = server.requests().size();
        Notification n = notified(Weekly_Notification_Receiver.class, 200);
        assertEquals("WEEKLY", n.getChannelId());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(ImageDisplayActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(server.requests().subList(from, server.requests().size())
                .contains("POST http://www.api-mirror.example/data/uhdwallpapers/script/get_weeklyTopImage.php"));
    }

    @Test
    public void failureRetriesTenMinutesLaterBesideTheRepeatingAlarmsAndNothingRunsOutsideTheEveningOrWhenOff() throws Exception {
        // Boot registers the two repeating alarms. With both API hosts down, each receiver's
        // failure adds a one-shot retry: four alarms in all.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String[] hosts = {"api-mirror.example", "www.api-mirror.example"};
        try {
            for (String host : hosts) server.setDown(host, true);
            app.sendBroadcast(new Intent(app, Notification_Receiver.class));
            app.sendBroadcast(new Intent(app, Weekly_Notification_Receiver.class));
            waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 4);
        } finally {
            // Hosts come back up even if the wait times out, since the server is shared.
            for (String host : hosts) server.setDown(host, false);
        }
        Set<String> retried = new HashSet<>();
        Set<Long> repeating = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // A non-zero interval marks a repeating alarm; a zero one marks a retry.
            if (alarm.getIntervalMs() != 0) {
                repeating.add(alarm.getIntervalMs());
                continue;
            }
            long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // A retry is due in 10 minutes. The lower bound, 538000 ms, leaves room for time spent
            // since it was scheduled.
            assertTrue(in > 9 * 60000 - 2000 && in <= 10 * 60000);
            retried.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // Exactly one retry per receiver: both class names and no other.
        assertEquals(new HashSet<>(Arrays.asList(Notification_Receiver.class.getName(), Weekly_Notification_Receiver.class.getName())), retried);
        assertEquals(new HashSet<>(Arrays.asList(AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY)), repeating);
        // A failed fetch posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        int from = server.requests().size();
        // With daily notifications off, the broadcast must not fetch anything.
        app.getSharedPreferences("WALL", 0).edit().putBoolean("DAILYNOTIFICATION", false).commit();
        app.sendBroadcast(new Intent(app, Notification_Receiver.class));
        app.getSharedPreferences("WALL", 0).edit().putBoolean("DAILYNOTIFICATION", true).commit();
        // Back on, but at 10:xx, outside the evening hours, the receiver must not fetch either.
        setLocalHour(10);
        app.sendBroadcast(new Intent(app, Notification_Receiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // There is nothing to wait for here, so a short sleep between idles gives any background
        // request time to reach the server before the log is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // "TopImage" matches both the daily and the weekly script, so neither was requested.
        assertFalse(server.requests().subList(from, server.requests().size()).toString().contains("TopImage"));
    }

    @Test
    public void bootRegistersTheDailyAndTheSaturdayAlarms() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        Set<String> targets = new HashSet<>();
        for (ScheduledAlarm alarm : scheduled) {
            String target = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            targets.add(target);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Every first trigger lies in the future, between 18:00 and 21:59 local time.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 18 && at.get(Calendar.HOUR_OF_DAY) <= 21);
            if (target.equals(Notification_Receiver.class.getName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            } else {
                assertEquals(Weekly_Notification_Receiver.class.getName(), target);
                assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                assertEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));
            }
        }
        // Two distinct targets, so neither receiver was registered twice.
        assertEquals(2, targets.size());
    }

    @Test
    public void mainScreenSchedulesTheDailyAt2030AndTheSaturdayAt2115() throws Exception {
        // Creating the main screen registers the same two receivers at fixed times.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
            assertEquals(2, scheduled.size());
            for (ScheduledAlarm alarm : scheduled) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
                if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(Notification_Receiver.class.getName())) {
                    // Hour, minute and interval are compared as one string, so a failure shows
                    // them together. Minutes are not zero-padded, which is fine for 30 and 15.
                    assertEquals("20:30 " + AlarmManager.INTERVAL_DAY, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + " " + alarm.getIntervalMs());
                } else {
                    assertEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));
                    assertEquals("21:15 " + 7 * AlarmManager.INTERVAL_DAY, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + " " + alarm.getIntervalMs());
                }
            }
        } finally {
            // Destroyed even on failure, so the activity does not outlive the test.
            main.destroy();
        }
    }
}
