/*
 * Robolectric tests of launch and device plumbing: the splash leading to onboarding or HOME, raw
 * sounds and the bundled config asset, reminder alarms and notifications from
 * RetentionNotificationReceiver, and music and effects from SoundEngine. One test changes the
 * default time zone, so restoreZone puts the saved zone back after each test.
 */
package com.zentavel.starfallbastion;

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
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * JUnit makes a new instance for each test, so this holds the zone from before that test ran.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After public void restoreZone() { TimeZone.setDefault(savedZone); }

    @Test public void firstLaunchShowsSplashThenOnboardingAndSeenOnboardingGoesHome() throws Exception {
        GameHarness g = GameHarness.launch();
        assertEquals(StarfallWorld.SCREEN_SPLASH, g.world.screen);
        // Real-time frames, because the renderer measures time with System.nanoTime: the splash is
        // still up at 0.6 s and gone by 1.8 s.
        g.frames(0.6f);
        assertEquals(StarfallWorld.SCREEN_SPLASH, g.world.screen);
        g.frames(1.2f);
        assertEquals(StarfallWorld.SCREEN_ONBOARDING, g.world.screen);

        g.controller.pause().stop().destroy();
        // Onboarding marked done and 777 coins saved before the second launch; it should reach
        // HOME and load that wallet.
        GameHarness.prefs().edit().putBoolean("onboarding_done", true).putInt("wallet_coins", 777).commit();
        g = GameHarness.launch();
        g.frames(1.7f);
        assertEquals(StarfallWorld.SCREEN_HOME, g.world.screen);
        assertEquals(777, g.world.walletCoins);
    }

    @Test public void resourceApkServesRawSoundsAndTheConfigAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream raw = app.getResources().openRawResource(R.raw.bgm_starfall)) { assertTrue(raw.read() >= 0); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The raw JSON is read so GameConfig.load can be compared with the asset field by field.
        try (InputStream in = app.getAssets().open("game-config.json")) { in.transferTo(out); }
        JSONObject asset = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        GameConfig cfg = GameConfig.load(app);
        assertEquals(asset.getString("version"), cfg.version);
        assertEquals(asset.getJSONObject("ads").getInt("rewardedAdDailyCap"), cfg.rewardedAdDailyCap);
        assertEquals(asset.getJSONObject("economy").getInt("reviveCoinsCost"), cfg.reviveCoinsCost);
        assertEquals(asset.getJSONObject("gameplay").getInt("handcraftedLevels"), cfg.handcraftedLevels);
    }

    @Test public void bootArmsRemindersAndADaytimeAlarmPostsANotificationThatOpensTheGame() throws Exception {
        // A zone where it is now about noon, so the receiver's quiet hours do not apply.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 12 - utcHour;
        // The offset makes the local hour 12: at 20:00 UTC the offset is -8 and the zone becomes
        // GMT-08:00; %+03d always gives a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        Application app = RuntimeEnvironment.getApplication();
        RetentionNotificationReceiver receiver = new RetentionNotificationReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Boot schedules three reminder alarms.
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());

        // An alarm intent for slot 1 posts exactly one notification.
        receiver.onReceive(app, new Intent(app, RetentionNotificationReceiver.class).putExtra("notif_slot", 1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's tap intent opens MainActivity and marks the launch as coming from a
        // notification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("ags_from_notif", false));
    }

    @Test public void musicLoopsWhileTheGameRunsAndEffectsPlayThroughSoundPool() throws Exception {
        // Every media source reports 5000 ms and no preparation delay, so the music player can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        GameHarness g = GameHarness.launchHome();
        MediaPlayer bgm = soundField(g, "bgmPlayer");
        assertNotNull(bgm);
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());
        g.controller.pause();
        // Pausing the activity stops the music and resuming starts it again.
        assertFalse(bgm.isPlaying());
        g.controller.resume();
        assertTrue(bgm.isPlaying());

        g.tap("ARMORY");
        SoundPool pool = soundField(g, "pool");
        // The ARMORY tap plays the click effect through SoundPool.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sfx_click));
    }

    @SuppressWarnings("unchecked")
    private static <T> T soundField(GameHarness g, String name) throws Exception {
        Field f = SoundEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(g.world.sound);
    }
}
