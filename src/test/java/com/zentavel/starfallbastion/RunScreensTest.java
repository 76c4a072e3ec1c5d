/*
 * Plays through the run-time screens, from first launch to victory, defeat, revive and ad breaks.
 * Taps, touches, back presses and direct stepSimulation calls drive the world, and the statically
 * imported SCREEN_* constants name the expected screen. Rewards are checked against the wallet and
 * against prefs counters. An ad break only completes once the harness draws and then idles or runs
 * main-looper tasks, so each ad flow pairs g.draw() with g.idle() or a bounded runOneTask loop.
 */
package com.zentavel.starfallbastion;

import static com.zentavel.starfallbastion.StarfallWorld.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.zentavel.starfallbastion.StageWaveEngine.DraftCard;
import com.zentavel.starfallbastion.StageWaveEngine.MeteorUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunScreensTest {

    /**
     * launch() starts from fresh prefs, so the splash leads to onboarding. Pages count from 0: two
     * NEXT taps reach page 2, and a third tap finishes and stores onboarding_done.
     */
    @Test public void firstLaunchGoesThroughTheOnboardingPagesToHome() throws Exception {
        GameHarness g = GameHarness.launch();
        g.world.splashTimer = 0f;
        g.frame();
        assertEquals(SCREEN_ONBOARDING, g.world.screen);
        g.tap("NEXT");
        g.tap("NEXT");
        assertEquals(2, g.world.onboardingPage);
        g.tap("NEXT");
        assertEquals(SCREEN_HOME, g.world.screen);
        assertTrue(GameHarness.prefs().getBoolean("onboarding_done", false));
    }

    @Test public void homeMovesTheCursorWithinUnlockedStagesCyclesSkinsAndPlaysTheCursorStage() throws Exception {
        // Stages 1 to 3 are unlocked with the cursor on 3, and skins 0 and 2 are owned (mask
        // 0b101).
        GameHarness.prefs().edit().putInt("unlocked_stage", 3).putInt("last_stage", 3).putInt("unlocked_skins_mask", 0b101).commit();
        GameHarness g = GameHarness.launchHome();
        // The cursor starts at the highest unlocked stage, so ▶ has no action; two ◀ taps reach
        // stage 1, where ◀ has none.
        assertNull(g.button("▶").action);
        g.tap("◀");
        g.tap("◀");
        assertEquals(1, g.world.stage.levelNumber);
        assertNull(g.button("◀").action);
        g.tap("▶");
        assertEquals(2, g.world.stage.levelNumber);
        // ▷ lands on skin 2, not on skin 1, whose mask bit is clear.
        g.tap("▷");
        assertEquals(2, g.world.selectedSkin);
        // PLAY starts the stage under the cursor, 2, not the stored last_stage of 3.
        g.tap("PLAY");
        assertEquals(SCREEN_PLAYING, g.world.screen);
        assertEquals(2, g.world.stage.levelNumber);
    }

    @Test public void aDragAimsTheCannonAndAFullMeterOffersOverdrive() throws Exception {
        GameHarness g = play();
        // Touch positions are fractions of the HUD view's size, so the aim should end at 0.8 and
        // 0.3, the point of the last move.
        float w = g.hud.getWidth(), h = g.hud.getHeight();
        g.touch(MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.5f);
        g.touch(MotionEvent.ACTION_MOVE, w * 0.8f, h * 0.3f);
        g.touch(MotionEvent.ACTION_UP, w * 0.8f, h * 0.3f);
        assertEquals(0.8f, g.world.aimNormX, 0.01f);
        assertEquals(0.3f, g.world.aimNormY, 0.01f);
        // A point right of centre (0.8 > 0.5) turns the target angle positive.
        assertTrue(g.world.targetAimAngleRad > 0f);
        assertFalse(g.labels().contains("OVERDRIVE"));
        // The OVERDRIVE button only shows once the meter is full; tapping it starts the timer and
        // the button is gone again.
        g.world.overdriveMeter = 100f;
        g.tap("OVERDRIVE");
        assertTrue(g.world.overdriveTimer > 0f);
        assertFalse(g.labels().contains("OVERDRIVE"));
    }

    @Test public void aClearedWaveOffersThreeCardsAndATappedCardRaisesItsTurret() throws Exception {
        GameHarness g = play();
        // Clearing wave 0 opens a draft of three cards, each tapped by its title as the HUD labels
        // it.
        clearWave(g);
        assertTrue(g.world.draftActive);
        assertEquals(3, g.world.draftChoices.size());
        DraftCard card = g.world.draftChoices.get(1);
        int level = g.world.turretLevels[card.type];
        g.tap(card.title);
        // card.type indexes turretLevels, so the tapped card raises that turret by one, closes the
        // draft and moves on to wave 1.
        assertEquals(level + 1, g.world.turretLevels[card.type]);
        assertFalse(g.world.draftActive);
        assertEquals(1, g.world.currentWave);
    }

    @Test public void backPausesAndResumesARunAndLeavesMenusButNotHome() throws Exception {
        GameHarness g = play();
        // Back pauses a run and resumes it from pause; from a menu opened on HOME it goes back to
        // HOME, and on HOME handleBackKey returns false, so the key is left to the activity.
        g.activity.onBackPressed();
        assertEquals(SCREEN_PAUSE, g.world.screen);
        g.activity.onBackPressed();
        assertEquals(SCREEN_PLAYING, g.world.screen);
        g.tap("PAUSE");
        g.tap("RESUME");
        assertEquals(SCREEN_PLAYING, g.world.screen);
        g.tap("PAUSE");
        g.tap("HOME");
        assertEquals(SCREEN_HOME, g.world.screen);
        g.tap("SHOP");
        g.activity.onBackPressed();
        assertEquals(SCREEN_HOME, g.world.screen);
        assertFalse(g.hud.handleBackKey());
    }

    @Test public void aClearedStagePaysItsCoinsTwoXPaysThemOnceAndNextFollowsTheInterstitial() throws Exception {
        // The fifth finished stage brings an interstitial.
        GameHarness.prefs().edit().putInt("ads_stages_counter", 4).commit();
        GameHarness g = play();
        int wallet = g.world.walletCoins;
        // Waves are cleared one by one, taking the first card of each draft, until the last wave
        // ends the run.
        while (g.world.screen == SCREEN_PLAYING) { clearWave(g); if (g.world.draftActive) g.tap(g.world.draftChoices.get(0).title); }
        assertEquals(SCREEN_VICTORY, g.world.screen);
        int earned = g.world.lastEarnedCoins;
        // The payout is base + star + tier-bonus coins, and that sum is added to the wallet once
        // on victory.
        assertEquals(g.world.lastBaseCoins + g.world.lastStarCoins + g.world.lastTierBonusCoins, earned);
        assertEquals(wallet + earned, g.world.walletCoins);
        assertTrue(g.world.pendingInterstitial);

        // 2X COINS opens an ad break that draw() and idle() play through; afterwards the wallet
        // holds the earnings twice, and a second tap adds nothing.
        g.tap("2X COINS");
        assertEquals(SCREEN_INTERSTITIAL, g.world.screen);
        g.draw();
        g.idle();
        assertEquals(SCREEN_VICTORY, g.world.screen);
        assertEquals(wallet + 2 * earned, g.world.walletCoins);
        g.tap("2X COINS");
        assertEquals(SCREEN_VICTORY, g.world.screen);
        assertEquals(wallet + 2 * earned, g.world.walletCoins);

        // NEXT starts stage 2, clears the pending interstitial and counts one shown interstitial
        // in ret_interstitials.
        g.tap("NEXT");
        assertEquals(SCREEN_PLAYING, g.world.screen);
        assertEquals(2, g.world.stage.levelNumber);
        assertFalse(g.world.pendingInterstitial);
        assertEquals(1, GameHarness.prefs().getInt("ret_interstitials", 0));
    }

    @Test public void aFallenBastionRevivesByCoinsOrByAdOrGivesUpOnce() throws Exception {
        GameHarness g = play();
        // The revive price comes from config; the first fall offers REVIVE, which charges it once.
        int wallet = g.world.walletCoins, cost = g.world.config.reviveCoinsCost;
        g.fall();
        assertEquals(SCREEN_REVIVE, g.world.screen);
        g.tap("REVIVE");
        assertEquals(SCREEN_PLAYING, g.world.screen);
        assertEquals(wallet - cost, g.world.walletCoins);
        // A second fall in the same run goes to game over because the revive is already used.
        g.fall();
        assertEquals(SCREEN_GAMEOVER, g.world.screen);

        // RETRY starts a new run with the revive available again; this time an ad pays for it, so
        // the wallet stays at wallet - cost.
        g.tap("RETRY");
        assertEquals(SCREEN_PLAYING, g.world.screen);
        g.fall();
        g.tap("WATCH AD");
        g.draw();
        g.idle();
        assertEquals(SCREEN_PLAYING, g.world.screen);
        assertTrue(g.world.reviveUsedThisRun && g.world.bastionHp > 0);
        assertEquals(wallet - cost, g.world.walletCoins);

        g.tap("PAUSE");
        g.tap("HOME");
        g.tap("PLAY");
        g.fall();
        int finished = GameHarness.prefs().getInt("ads_stages_counter", 0);
        // Giving up ends on SCREEN_GAMEOVER, and the next frame counts the run in
        // ads_stages_counter like a finished stage.
        g.tap("GIVE UP");
        assertEquals(SCREEN_GAMEOVER, g.world.screen);
        g.frame();
        assertEquals(finished + 1, GameHarness.prefs().getInt("ads_stages_counter", 0));
        g.tap("HOME");
        assertEquals(SCREEN_HOME, g.world.screen);
    }

    @Test public void reviveRefusesAShortWalletAndAdsStopAtTheDailyCap() throws Exception {
        // 99 rewarded ads counted under today's key put the count at or past the daily cap.
        GameHarness.prefs().edit().putInt("ads_rewarded_today", 99).putString("ads_reward_day", RetentionEngine.localDayKey(0)).commit();
        GameHarness g = play();
        // 10 coins is below the revive price, so REVIVE only shows the store toast and the screen
        // stays on SCREEN_REVIVE.
        g.world.walletCoins = 10;
        g.fall();
        g.tap("REVIVE");
        assertEquals(SCREEN_REVIVE, g.world.screen);
        assertEquals(10, g.world.walletCoins);
        assertEquals("Need " + g.world.config.reviveCoinsCost + " AGS! Visit Store!", g.world.toastBanner);
        g.tap("WATCH AD");
        assertEquals(SCREEN_REVIVE, g.world.screen);
        assertEquals("Daily Rewarded Ad cap reached!", g.world.toastBanner);
    }

    @Test public void eachAdBreakGrantsItsRewardOnceFromTheAdOrFromCollectWhenNoAdIsReady() throws Exception {
        GameHarness g = GameHarness.launchHome();
        // left is the number of rewarded ads still allowed today; each of the two breaks below
        // uses one.
        int wallet = g.world.walletCoins, left = g.world.monetization.getRemainingRewardedToday();
        int coins = g.world.monetization.getRewardedAdCoins();
        g.tap("SHOP");
        g.tap("FREE COINS");
        g.draw();
        // Only the task that shows the ad runs: the next ad is still loading afterwards.
        for (int i = 0; i < 20 && g.world.screen == SCREEN_INTERSTITIAL; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(SCREEN_SHOP, g.world.screen);
        assertEquals(wallet + coins, g.world.walletCoins);

        // The double daily reward is started directly under the world's lock, with SCREEN_DAILY
        // both as the current screen and as the second argument.
        synchronized (g.world) { g.world.screen = SCREEN_DAILY; g.world.startRewardedAd(AD_MODE_REWARD_DAILY_2X, SCREEN_DAILY); }
        g.draw();
        g.idle();
        // No ad has loaded yet, so the break shows the loading toast instead of an ad.
        assertEquals("Loading video ad, please try again in a moment...", ShadowToast.getTextOfLatestToast());
        assertFalse(g.labels().contains("COLLECT"));
        // COLLECT is hidden at first; 80 steps of 0.05 s (4 s of game time) make it appear.
        for (int i = 0; i < 80; i++) g.world.stepSimulation(0.05f);
        g.tap("COLLECT");
        assertEquals(SCREEN_DAILY, g.world.screen);
        // The day-1 crate is paid twice on top of the free coins, and a later draw and idle add
        // nothing, so the reward is granted only once.
        int total = wallet + coins + 2 * RetentionEngine.STREAK_REWARDS[0];
        assertEquals(total, g.world.walletCoins);
        g.draw();
        g.idle();
        assertEquals(total, g.world.walletCoins);
        // Both breaks count against today's cap and in ret_rewarded_ads, whichever path granted
        // the reward.
        assertEquals(left - 2, g.world.monetization.getRemainingRewardedToday());
        assertEquals(2, GameHarness.prefs().getInt("ret_rewarded_ads", 0));
    }

    /**
     * Launches to HOME and taps PLAY, which starts the stage under the home cursor.
     */
    private static GameHarness play() throws Exception {
        GameHarness g = GameHarness.launchHome();
        g.tap("PLAY");
        return g;
    }

    /** Every meteor of the current wave dies, then one step ends the wave. */
    private static void clearWave(GameHarness g) {
        // Only meteors whose waveIndex matches the current wave are marked, so later waves stay
        // intact; one step ends the wave and one frame runs before the caller checks the screen.
        synchronized (g.world) { for (MeteorUnit m : g.world.stage.meteors) if (m.waveIndex == g.world.currentWave) m.dead = true; }
        g.world.stepSimulation(0.05f);
        g.frame();
    }
}
