/*
 * Handles two jobs: rescheduling retention alarms and posting a notification when one fires. Boot,
 * time, time zone and package-replaced broadcasts rebuild up to three daily repeating alarms from
 * the ret_ keys in the preferences file "ags_starfall_bastion_v1". Any other broadcast counts as a
 * fired alarm. It posts the notification for its slot unless notifications are muted, the player
 * played within three hours, or it is quiet hours. RetentionEngine also calls scheduleAll directly
 * whenever its hours or streak change.
 */
package com.zentavel.starfallbastion;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class RetentionNotificationReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "ags_starfall_retention";
    /**
     * BASE_REQ_CODE + slot (6100..6102) is used both as the PendingIntent request code and as the
     * notification id. Each slot therefore has one alarm, and its notification replaces the
     * previous one.
     */
    private static final int BASE_REQ_CODE = 6100;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;

        SharedPreferences sp = context.getSharedPreferences("ags_starfall_bastion_v1", Context.MODE_PRIVATE);

        int notifPerDay = sp.getInt("ret_notif_per_day", 3);
        int[] prefHours = new int[3];
        prefHours[0] = sp.getInt("ret_pref_h0", 9);
        prefHours[1] = sp.getInt("ret_pref_h1", 13);
        prefHours[2] = sp.getInt("ret_pref_h2", 20);

        int unlockedStage = Math.max(1, sp.getInt("unlocked_stage", 1));
        int currentStreak = sp.getInt("ret_streak_cur", 0);
        String dailyClaimedDay = sp.getString("ret_daily_claimed_day", "");
        String todayKey = RetentionEngine.localDayKey(0);
        // Availability is recomputed from the stored claim day rather than read from the
        // "dailyReady" extra, which may be a day old.
        boolean dailyAvailable = !todayKey.equals(dailyClaimedDay);

        // Reschedule after boot, time or timezone changes and app updates
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
            Intent.ACTION_TIME_CHANGED.equals(action) ||
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            
            scheduleAll(context, notifPerDay, prefHours, unlockedStage, currentStreak, dailyAvailable);
            return;
        }

        // Process active alarm trigger
        if (notifPerDay <= 0) return;

        long lastPlayedMs = sp.getLong("ret_last_played_ms", 0);
        long idleMs = System.currentTimeMillis() - lastPlayedMs;
        // 3 * 3600 * 1000 = 10,800,000 fits in an int. A stored value of 0, meaning never played,
        // gives a huge idle time, so the notification still goes out.
        if (idleMs < 3 * 3600 * 1000) return; // Don't alert if played in the last 3 hours!

        // Quiet hours between 22:00 and 07:00
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // scheduleAll clamps hours to 7..21, but inexact delivery can still land inside this
        // window, so it is checked again here.
        if (hour >= 22 || hour < 7) return;

        // Falls back to slot 0 when the extra is missing; any value other than 0 or 1 gets the
        // boss text.
        int slot = intent != null ? intent.getIntExtra("notif_slot", 0) : 0;
        String title, text;

        if (slot == 0) {
            // Slot 0: Daily Crate / Streaks
            if (dailyAvailable) {
                title = "Your Orbital Supply Crate is Ready!";
                // Advertises the largest entry in STREAK_REWARDS, the last one in the 7-day loop.
                text = "Claim up to +" + RetentionEngine.STREAK_REWARDS[RetentionEngine.STREAK_REWARDS.length - 1] + " AGS & upgrade your 3D Meteor Cannon for Sector " + unlockedStage + ".";
            } else {
                title = "Starfall Bastion: Keep Your " + Math.max(1, currentStreak) + "-Day Streak!";
                text = "Claim up to +" + RetentionEngine.STREAK_REWARDS[RetentionEngine.STREAK_REWARDS.length - 1] + " AGS & upgrade your 3D Meteor Cannon for Sector " + unlockedStage + ".";
            }
        } else if (slot == 1) {
            // Slot 1: Daily Quests
            title = "3 Daily Bastion Missions Reset & Ready";
            text = "Shatter orbiting meteors & draft turret upgrades on Sector " + unlockedStage + " for bonus AGS!";
        } else {
            // Slot 2: Boss alert
            title = "Monolith Meteor Alert · Sector " + unlockedStage;
            text = "Your Bastion turrets await! Defend the citadel in a quick orbital wave before tonight's reset.";
        }

        showNotification(context, BASE_REQ_CODE + slot, slot, title, text);
    }

    public static void scheduleAll(Context context, int notifPerDay, int[] prefHours, int unlockedStage, int currentStreak, boolean dailyAvailable) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Frequency 0 cancels every slot, 1 uses the first hour, 2 uses the first and last hours,
        // and 3 uses all three.
        int count = Math.max(0, Math.min(3, notifPerDay));
        int[] activeHours;
        if (count <= 0) {
            activeHours = new int[0];
        } else if (count == 1) {
            activeHours = new int[] { prefHours[0] };
        } else if (count == 2) {
            // Space them out: first & last preferred hour
            activeHours = new int[] { prefHours[0], prefHours[2] };
        } else {
            activeHours = new int[] { prefHours[0], prefHours[1], prefHours[2] };
        }

        for (int i = 0; i < 3; i++) {
            Intent intent = new Intent(context, RetentionNotificationReceiver.class);
            intent.putExtra("notif_slot", i);
            intent.putExtra("stage", unlockedStage);
            intent.putExtra("streak", currentStreak);
            intent.putExtra("dailyReady", dailyAvailable);

            // The same request code and component identify the existing alarm for slot i.
            // FLAG_UPDATE_CURRENT refreshes its extras, and cancelling the slots beyond the active
            // count removes stale alarms, so going from 3 to 2 cancels slot 2.
            PendingIntent pi = PendingIntent.getBroadcast(
                context, BASE_REQ_CODE + i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            if (i >= activeHours.length) {
                am.cancel(pi);
                continue;
            }

            // Calendar build: triggers daily at the specific local hour
            Calendar cal = Calendar.getInstance();
            int h = activeHours[i];
            // Enforce valid active hours (7 AM to 9 PM local)
            h = Math.max(7, Math.min(21, h));
            cal.set(Calendar.HOUR_OF_DAY, h);
            // Slots fire at minutes 0, 17 and 34 past their hour.
            cal.set(Calendar.MINUTE, (i * 17) % 60); // Scramble minutes slightly
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // A time that has passed, or is less than a minute away, moves to tomorrow. At 13:10,
            // slot 1 at hour 13 is set for 13:17 today.
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60000) {
                cal.add(Calendar.DAY_OF_YEAR, 1); // Trigger tomorrow if already passed today
            }
            long triggerTime = cal.getTimeInMillis();

            // A wall-clock alarm that repeats roughly daily and can wake the device; delivery time
            // may drift because it is inexact.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pi);
        }
    }

    @SuppressWarnings("deprecation")
    private static void showNotification(Context context, int notifId, int slot, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel whose id already exists does not add a second one, so it is created
        // again on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Starfall Bastion Daily Ops & Rewards";
            String description = "Daily streak alerts, orbital crates & mission reminders tuned to your timezone.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            nm.createNotificationChannel(channel);
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks the launch as coming from a notification and records which slot it was.
        mainIntent.putExtra("ags_from_notif", true);
        mainIntent.putExtra("notif_slot", slot);

        PendingIntent mainPi = PendingIntent.getActivity(
            context, notifId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.drawable.ic_launcher)
               .setContentTitle(title)
               .setContentText(text)
               .setAutoCancel(true)
               .setContentIntent(mainPi);

        try {
            // A SecurityException, such as when posting is not permitted, is swallowed so the
            // receiver does not crash.
            nm.notify(notifId, builder.build());
        } catch (SecurityException ignored) {}
    }
}
