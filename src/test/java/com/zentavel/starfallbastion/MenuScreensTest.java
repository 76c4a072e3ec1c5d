/*
 * Drives the menu screens through GameHarness taps on a Robolectric-run activity. It covers
 * stage-select paging and locking, armory upgrades and skins, shop coin packs and ad removal, the
 * settings toggles and the reminder cycle. Most tests seed SharedPreferences before
 * GameHarness.launchHome(), so the world starts from the seeded values. Assertions read
 * StarfallWorld fields, prefs and the Robolectric shadows of SoundPool, MediaPlayer, Vibrator,
 * AlarmManager and toasts. Restart checks pass g.restart() through home() to get past the splash,
 * and the sound checks read SoundEngine's private fields by reflection.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Stage select, armory, shop and settings, reached from HOME by their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test public void unlockedTileStartsItsStageWhileLockedAndUnofferedStagesDoNot() throws Exception {
        // Stage 31 is unlocked, but it is only listed while infiniteProceduralEnabled is set, so
        // the page holding 30 shows both sides of that rule.
        GameHarness.prefs().edit().putInt("unlocked_stage", 31).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("LEVELS");
        assertTrue(g.labels().containsAll(Arrays.asList("1", "12", "NEXT")));
        // On the first page PREV has no action, so a tap on it would do nothing.
        assertNull(g.button("PREV").action);
        // With the flag off the list ends at 30 although 31 is unlocked, and NEXT on that page has
        // no action.
        g.world.config.infiniteProceduralEnabled = false;
        g.tap("NEXT");
        g.tap("NEXT");
        List<String> labels = g.labels();
        assertTrue(labels.contains("30"));
        assertFalse(labels.contains("31"));
        assertNull(g.button("NEXT").action);

        // The labels are read again without a tap, so the page follows the flag as it is now; with
        // the flag on, the same page lists 31 through 36.
        g.world.config.infiniteProceduralEnabled = true;
        assertTrue(g.labels().containsAll(Arrays.asList("31", "36")));
        // 32 lies above the unlocked 31, so its tile is shown but a tap leaves the screen on
        // SCREEN_LEVELS, while 31 starts play at level 31.
        g.tap("32");
        assertEquals(StarfallWorld.SCREEN_LEVELS, g.world.screen);
        g.tap("31");
        assertEquals(StarfallWorld.SCREEN_PLAYING, g.world.screen);
        assertEquals(31, g.world.stage.levelNumber);
    }

    @Test public void upgradeChargesItsCostAndIsRefusedOnAShortWalletOrAtMax() throws Exception {
        // Wallet 40 and fire rate at level 10: the first damage upgrade costs 30 (40 - 30 = 10
        // left), the next one needs 60, and fire rate is already at its top level.
        GameHarness.prefs().edit().putInt("wallet_coins", 40).putInt("up_rate_lv", 10).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("ARMORY");
        g.tap("CANNON DAMAGE");
        assertEquals(10, g.world.walletCoins);
        assertEquals(2, g.world.cannonDmgLv);
        // With 10 coins left, the 60-coin upgrade is refused and both the wallet and the level
        // stay as they were.
        g.tap("CANNON DAMAGE");
        assertEquals(10, g.world.walletCoins);
        assertEquals(2, g.world.cannonDmgLv);
        assertEquals("Need 60 AGS!", g.world.toastBanner);
        g.tap("FIRE RATE");
        assertEquals("Fire Rate at MAX LV!", g.world.toastBanner);
    }

    @Test public void skinIsBoughtOnceThenEquippedForFreeAndAShortWalletIsRefused() throws Exception {
        // From 200 coins, SOLAR VANGUARD costs 150 (200 - 150 = 50).
        GameHarness.prefs().edit().putInt("wallet_coins", 200).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("ARMORY");
        g.tap("SOLAR VANGUARD");
        assertEquals(50, g.world.walletCoins);
        assertEquals(1, g.world.selectedSkin);
        // Switching away and back leaves the wallet at 50, so an owned skin is equipped with no
        // second charge; VOID SENTINEL asks 300, more than the 50 left, so it stays locked and
        // skin 1 stays selected.
        g.tap("AEGIS MK-I");
        g.tap("SOLAR VANGUARD");
        assertEquals(50, g.world.walletCoins);
        assertEquals(1, g.world.selectedSkin);
        g.tap("VOID SENTINEL");
        assertFalse(g.world.isSkinUnlocked(2));
        assertEquals(1, g.world.selectedSkin);
        assertEquals("Need 300 AGS to unlock!", g.world.toastBanner);
    }

    @Test public void coinPackCreditsItsCoinsThroughTheDialogBuyButton() throws Exception {
        // 100 coins plus the crate's 520 make 620, held both in the world and in wallet_coins, and
        // the purchase is recorded as 499 cents under ret_iap_cents.
        GameHarness.prefs().edit().putInt("wallet_coins", 100).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("SHOP");
        g.tap("TURRET CRATE");
        // Earlier taps already played sounds, so the pool's record is cleared to tie the coin
        // sound to the purchase alone.
        SoundPool pool = soundField(g, "pool");
        shadowOf(pool).clearPlayed();
        // The crate opens a confirmation dialog, and its positive button makes the purchase.
        clickDialog(g, AlertDialog.BUTTON_POSITIVE);
        assertEquals(620, g.world.walletCoins);
        assertEquals(620, GameHarness.prefs().getInt("wallet_coins", 0));
        assertEquals(499, GameHarness.prefs().getInt("ret_iap_cents", 0));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sfx_coin));
    }

    @Test public void removingAdsWithCoinsHidesTheBannerAndStopsInterstitialsAlsoAfterARestart() throws Exception {
        // While ads are on, one banner AdView is visible at launch. Removal by coins costs 1200,
        // so with 1100 the neutral button is refused with the 100-coin shortfall.
        GameHarness.prefs().edit().putInt("wallet_coins", 1100).commit();
        GameHarness g = GameHarness.launchHome();
        assertEquals(1, visibleBanners(g.activity.getWindow().getDecorView()));
        g.tap("SHOP");
        g.tap("REMOVE ADS");
        clickDialog(g, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Need 100 more AGS!", ShadowToast.getTextOfLatestToast());
        assertFalse(g.world.monetization.areAdsRemoved());

        // 1300 - 1200 leaves 100, and the pending interstitial set first shows that the purchase
        // also cancels it.
        g.world.walletCoins = 1300;
        g.world.pendingInterstitial = true;
        g.tap("REMOVE ADS");
        clickDialog(g, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(100, g.world.walletCoins);
        assertFalse(g.world.pendingInterstitial);
        assertEquals(0, visibleBanners(g.activity.getWindow().getDecorView()));

        // restart() rebuilds the activity and home() skips the splash; the wallet and the no-ads
        // state come back from storage, the banner stays hidden and showInterstitial returns
        // false.
        g = home(g.restart());
        assertEquals(100, g.world.walletCoins);
        assertEquals(0, visibleBanners(g.activity.getWindow().getDecorView()));
        assertFalse(AgsAdMobHelper.showInterstitial(g.activity, null));
        // Once the pass is active, REMOVE ADS shows a toast instead of the purchase dialog.
        g.tap("SHOP");
        g.tap("REMOVE ADS");
        assertEquals("No-Ads Forever Pass is already active!", ShadowToast.getTextOfLatestToast());
    }

    @Test public void soundMusicAndVibrationTogglesMuteTheEngineAndPersistAcrossARestart() throws Exception {
        // Every media source reports a 5000 ms duration and no preparation delay, so the
        // background MediaPlayer can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        GameHarness g = GameHarness.launchHome();
        g.tap("SETTINGS");
        g.tap("SOUND");
        // Sound is already off here, so clearing the pool's record and then tapping MUSIC shows
        // that the tap plays no click.
        SoundPool pool = soundField(g, "pool");
        shadowOf(pool).clearPlayed();
        g.tap("MUSIC");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sfx_click));
        assertFalse(((MediaPlayer) soundField(g, "bgmPlayer")).isPlaying());
        g.tap("VIBRATION");
        assertFalse(g.world.soundOn || g.world.musicOn || g.world.vibOn);

        // The give-up path is used to check that nothing vibrates while vibration is off: the
        // shadow Vibrator records 0 ms.
        g.tap("BACK");
        g.tap("PLAY");
        g.fall();
        g.tap("GIVE UP");
        Vibrator vibrator = (Vibrator) g.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // After a restart all three toggles are still off, and no bgmPlayer is created while music
        // is off.
        g = home(g.restart());
        assertFalse(g.world.soundOn || g.world.musicOn || g.world.vibOn);
        assertNull(soundField(g, "bgmPlayer"));
        g.tap("SETTINGS");
        pool = soundField(g, "pool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sfx_click));
        // Turning SOUND on first lets the MUSIC tap play its click, and music on creates a
        // bgmPlayer that is playing.
        g.tap("SOUND");
        g.tap("MUSIC");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sfx_click));
        assertTrue(((MediaPlayer) soundField(g, "bgmPlayer")).isPlaying());
    }

    @Test public void remindersCycleReArmsThreeTwoThenNoAlarms() throws Exception {
        // Launch arms three reminder alarms; each REMINDERS tap moves the setting from 3 a day to
        // 2, then none, then 3 again, re-arming AlarmManager each time.
        GameHarness g = GameHarness.launchHome();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
        g.tap("SETTINGS");
        g.tap("REMINDERS");
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        g.tap("REMINDERS");
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        g.tap("REMINDERS");
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
        // One a day arms slot 0 alone.
        RetentionNotificationReceiver.scheduleAll(RuntimeEnvironment.getApplication(), 1, new int[]{9, 13, 20}, 1, 0, true);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    /**
     * Restarted launches land on the splash; zeroing its timer and running one frame moves the
     * world past it before the caller taps.
     */
    private static GameHarness home(GameHarness g) {
        g.world.splashTimer = 0f;
        g.frame();
        return g;
    }

    /**
     * Clicks a button of the most recent AlertDialog, then idles so work posted by the click runs
     * before the asserts.
     */
    private static void clickDialog(GameHarness g, int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        g.idle();
    }

    /**
     * Counts visible banners depth first: an AdView counts 1 only while VISIBLE and its children
     * are not searched, and any other ViewGroup sums its children.
     */
    private static int visibleBanners(View v) {
        if (v instanceof AdView) return v.getVisibility() == View.VISIBLE ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += visibleBanners(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /**
     * Reads a private SoundEngine field from the world's engine; the cast to T is unchecked, so a
     * wrong type only fails where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T soundField(GameHarness g, String name) throws Exception {
        Field f = SoundEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(g.world.sound);
    }
}
