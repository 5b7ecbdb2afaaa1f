/*
 * Handles the daily alarm broadcast. It reads the notification switches from the "WALL"
 * preferences and acts only when the main and daily switches are both on and the hour is between
 * 16 and 23. It then POSTs to the daily top-image script. The JSON reply fills the wallpapers
 * list, the first item's small image is downloaded, and that image is shown as a big-picture
 * notification; tapping it opens ImageDisplayActivity with the whole list. If the request or the
 * download fails, a one-off retry alarm (code 101) is set ten minutes later, and it delivers back
 * to this same receiver.
 */
package com.quasavia.uhdwallpaper.broadcastReceiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quasavia.uhdwallpaper.ImageDownloader;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.activities.ImageDisplayActivity;
import com.quasavia.uhdwallpaper.models.WallpaperItem;
import com.quasavia.uhdwallpaper.network.VolleySingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Receiver extends BroadcastReceiver {
    /**
     * Keys looked up in the "WALL" preferences at the start of onReceive; the boot and weekly
     * receivers use the same key strings.
     */
    private static String mainKey = "MAINNOTIFICATION";
    private static String dailyKey = "DAILYNOTIFICATION";
    private static String weeklyKey = "WEEKLYNOTIFICATION";
    private static String soundKey = "NOTIFICATIONSOUND";
    private static String vibrateKey = "NOTIFICATIONVIBRATION";
    SharedPreferences prefs;
    /**
     * Filled by the response parser and then handed whole to ImageDisplayActivity as the "ARRAY"
     * extra. Items are appended and never cleared within this instance.
     */
    ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
    /**
     * These defaults match those passed to getBoolean. onReceive overwrites all four flags before
     * anything reads them.
     */
    boolean sound =true;
    boolean mainNotification=true;
    boolean daily=true;
    boolean vibrate = false;

    public Notification_Receiver() {
    }

    /**
     * Lollipop and later get a dedicated drawable, because the system draws small icons there as
     * white silhouettes; older versions use the launcher icon.
     */
    public int getIconResource() {
        int res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             res = R.drawable.ic_photo_white_24dp;
        } else {
            res = R.mipmap.ic_launcher;
        }
        return res;
    }

    /**
     * Reached only from a successful image download, once wallpapers has been filled. The tap
     * intent therefore carries the same list whose first item supplied the picture.
     */
    public void showNotification(Context context, Bitmap wall) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set Intent
        Intent i = new Intent(context, ImageDisplayActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("ARRAY", wallpapers);
        // Index 0 opens the viewer on the item whose image the notification shows.
        b.putInt("IMAGENUM", 0);
        b.putBoolean("NETWORKAVAILABLE", true);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier activity PendingIntent with code 100, so the new
        // extras are the ones delivered, and FLAG_ONE_SHOT lets a tap use it once. PendingIntent
        // identity includes its type, so this code does not clash with the broadcast alarm that
        // also uses 100.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,100,i,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_UPDATE_CURRENT);

        //Set RingTone
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Build Notifications
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DAILY");

        // Each post picks one of four titles at random.
        String[] titles={"Today's Top Wallpaper!","View Today's Best Wallpaper!","Wallpaper of the Day!",
                "Have you seen Today's Top Wallpaper?",};
        int titleIndex = new Random().nextInt(titles.length);

        // The builder's channel id "DAILY" must match the channel created below before notify on
        // Android O and later. setOnlyAlertOnce keeps a re-post from alerting again while the
        // earlier one is still shown.
        builder.setContentTitle(titles[titleIndex])
                .setSmallIcon(getIconResource())
                .setContentIntent(pendingIntent)
                .setContentText(pickTapText())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(wall))
                .setOnlyAlertOnce(true);

        // From Android O the channel's settings decide sound and vibration, so these builder calls
        // take effect only on older versions.
        if(sound){
            builder.setSound(alarmSound);
        }

        if(vibrate){
            // Starts at once, vibrates 300 ms, pauses 200 ms, then vibrates 300 ms.
            long[] pattern = {0, 300, 200, 300};
            builder.setVibrate(pattern);
        }

        if(notificationManager!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves its importance and the user's
                // settings as they are, so calling this on every post is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel("DAILY", "Daily", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The fixed id 100 makes each new daily notification replace the previous one instead
            // of stacking.
            notificationManager.notify(100, builder.build());
        }

    }

    /**
     * Picks the notification body line at random from three texts.
     */
    public String pickTapText() {
        String[] texts = {"Click here to View!", "TAP HERE TO VIEW!","Tap to see Best Wallpapers of the Day"};
        int pick = new Random().nextInt(texts.length);
        return texts[pick];

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        //Retrieve Preferences
        prefs = context.getSharedPreferences("WALL",Context.MODE_PRIVATE);
        // Missing keys count as on, except vibration, which counts as off.
        sound = prefs.getBoolean(soundKey,true);
        mainNotification = prefs.getBoolean(mainKey,true);
        daily = prefs.getBoolean(dailyKey,true);
        vibrate = prefs.getBoolean(vibrateKey, false);

        // Both the main switch and the hour window must pass; HOUR_OF_DAY 16 to 23 means 16:00 to
        // 23:59. Retry alarms arrive here too and face the same checks, so an alarm delivered
        // after midnight shows nothing.
        if (mainNotification) {
            // Check time
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
                // With the daily switch off, the broadcast ends here and no request is made.
                if (daily) {
                    // POST with no form fields (see getParams). The reply is handled
                    // asynchronously by the two listeners below.
                    StringRequest request = new StringRequest(Request.Method.POST,
                            "http://api-mirror.example/data/uhdwallpapers/script/get_dailyTopImage.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String string) {
                                    parseResponse(string);
                                }

                                // Expects a JSON array of objects, and entries without "id" are
                                // skipped. A missing "catname" or "uhd" becomes "", and a missing
                                // "viewcount" becomes "1000". For example, {"id":"7","uhd":"1"}
                                // yields WallpaperItem("7", "", "1000", "1").
                                public void parseResponse(String string) {
                                    try {
                                        JSONArray responseArray = new JSONArray(string);
                                        for (int i = 0; i < responseArray.length(); ++i) {
                                            // A malformed entry skips only itself. The outer catch
                                            // handles a body that is not a JSON array and leaves
                                            // the list as it was.
                                            try {
                                                JSONObject response = responseArray.getJSONObject(i);
                                                if (response.has("id")) {
                                                    if (response.has("catname")) {
                                                        if (response.has("viewcount")) {
                                                            if (response.has("uhd")) {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), response.getString("catname"), response.getString("viewcount"), response.getString("uhd")));
                                                            } else {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"),
                                                                        response.getString("catname"), response.getString("viewcount"), ""));
                                                            }
                                                        } else {
                                                            if (response.has("uhd")) {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), response.getString("catname"), "1000", response.getString("uhd")));
                                                            } else {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), response.getString("catname"), "1000", ""));
                                                            }
                                                        }
                                                    } else {
                                                        if (response.has("viewcount")) {
                                                            if (response.has("uhd")) {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), "", response.getString("viewcount"), response.getString("uhd")));
                                                            } else {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"),
                                                                        "", response.getString("viewcount"), ""));
                                                            }
                                                        } else {
                                                            if (response.has("uhd")) {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), "", "1000", response.getString("uhd")));
                                                            } else {
                                                                wallpapers.add(new WallpaperItem(response.getString("id"), "", "1000", ""));
                                                            }
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // With no usable entries, nothing is downloaded or shown and
                                    // no retry is scheduled.
                                    if (wallpapers.size() != 0) {
                                        // Only the first parsed item's image is fetched, and its
                                        // getName() value forms the file name.
                                        String url = "http://img-host.example/images/small/" + wallpapers.get(0).getName() + ".jpg";
                                        ImageDownloader downloader=new ImageDownloader(new ImageDownloader.DownloadListener() {
                                            @Override
                                            public void onProgress(int progress) {
                                            }

                                            @Override
                                            public void onDownloaded(Bitmap bitmap) {
                                                // The notification is posted only once the bitmap
                                                // has arrived, so it always carries a picture.
                                                showNotification(context, bitmap);
                                            }

                                            @Override
                                            public void onError(ImageDownloader.DownloadError failReason) {
                                                // Set new Alarm
                                                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                                    Calendar retryTime = Calendar.getInstance();
                                                    retryTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                                    // Adding 10 can push the minute past 59; the lenient
                                                    // Calendar carries it into the next hour, so 22:55
                                                    // becomes 23:05.
                                                    retryTime.set(Calendar.MINUTE, (Calendar.getInstance().get(Calendar.MINUTE) + 10));
                                                    retryTime.set(Calendar.SECOND, 0);

                                                    Intent i = new Intent(context, Notification_Receiver.class);
                                                    // AlarmManager replaces any alarm already set with
                                                    // an equal PendingIntent. Code 101 keeps this retry
                                                    // apart from the repeating daily alarm (code 100),
                                                    // so only an earlier retry is replaced.
                                                    PendingIntent pending = PendingIntent.getBroadcast(context, 101, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                                    AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                                                    if(alarm != null){
                                                        // One-off alarm with no action on its Intent, so the
                                                        // retry enters onReceive and runs the whole flow
                                                        // again, including the preference and hour checks.
                                                        alarm.set(AlarmManager.RTC_WAKEUP, retryTime.getTimeInMillis(), pending);
                                                    }
                                                }
                                            }
                                        });
                                        downloader.download(url, true);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // A failed request follows the same rule as a failed download:
                                    // before 23:00 it retries ten minutes later through the code
                                    // 101 PendingIntent, which replaces any retry still pending.
                                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                        Calendar retryTime = Calendar.getInstance();
                                        retryTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                        retryTime.set(Calendar.MINUTE, (Calendar.getInstance().get(Calendar.MINUTE) + 10));
                                        retryTime.set(Calendar.SECOND, 0);

                                        Intent i = new Intent(context, Notification_Receiver.class);
                                        PendingIntent pending = PendingIntent.getBroadcast(context, 101, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                                        if(alarm != null){
                                            alarm.set(AlarmManager.RTC_WAKEUP, retryTime.getTimeInMillis(), pending);
                                        }
                                    }
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            // An empty map means the POST carries no form parameters.
                            return new HashMap<>();
                        }

                    };
                    // Queued on the shared Volley queue; onReceive returns without waiting for the
                    // reply.
                    VolleySingleton.getInstance(context).addToRequestQueue(request);

                }
            }

        }

    }
}
