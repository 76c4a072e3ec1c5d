/*
 * Checks game rules on the real classes: GameConfig and MonetizationManager pay and pace,
 * RetentionEngine keeps streaks and quests, StageWaveEngine drafts and splits bosses,
 * StarfallWorld merges cloud saves and maps aim, and RetentionNotificationReceiver holds back
 * reminders. Day-based prefs are seeded through RetentionEngine.localDayKey with a day offset, so
 * "yesterday" is relative to the test's zone. zoneAt pins the JVM default zone and the @After hook
 * restores it, so one test's zone does not leak into the next.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zentavel.starfallbastion.StageWaveEngine.DraftCard;
import com.zentavel.starfallbastion.StageWaveEngine.MeteorUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on that no job test reaches: rewards, ad pacing, streaks, drafts, boss fragments, cloud merge, aim, reminders. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Captured when the test instance is built, before any zoneAt call, so restoreZone can put the
     * JVM-wide default back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After public void restoreZone() { TimeZone.setDefault(savedZone); }

    /** A zone where the local time is now hour:xx, so day keys and quiet hours do not depend on when the test runs. */
    private static void zoneAt(int hour) {
        // The offset is the wanted hour minus the current UTC hour; at 20:xx UTC, zoneAt(12) gives
        // -8 and the ID GMT-08:00 (%+03d writes the sign and two digits). Minutes are left as they
        // are.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hour - utcHour)));
    }

    /** The app's prefs with server calls failing fast on a closed local port. */
    private static SharedPreferences prefs() {
        SharedPreferences p = GameHarness.prefs();
        p.edit().putString("ags_server_url", "http://127.0.0.1:9").commit();
        return p;
    }

    /**
     * Each call builds a fresh engine that reads the prefs as they are now, which is why every
     * seeded block below constructs a new one.
     */
    private static RetentionEngine engine() {
        return new RetentionEngine(RuntimeEnvironment.getApplication(), prefs(), new AgsApiClient(prefs()));
    }

    @Test public void stageRewardsFollowTheDocumentedExamplesAndInterstitialsComeEveryNStagesUntilAdsAreRemoved() {
        // Noon local time keeps today's and yesterday's day keys away from a midnight change
        // during the test.
        zoneAt(12);
        GameConfig cfg = new GameConfig();
        // Stage 10 with 3 stars pays 115; stage 100 with no stars pays 385.
        assertEquals(115, cfg.computeStageWinCoins(10, 3));
        assertEquals(385, cfg.computeStageWinCoins(100, 0));

        cfg.interstitialEveryLevels = 3;
        SharedPreferences p = prefs();
        p.edit().putString("ads_reward_day", RetentionEngine.localDayKey(-1)).putInt("ads_rewarded_today", 5).commit();
        MonetizationManager m = new MonetizationManager(p, cfg);
        // Yesterday's rewarded ads do not count against today's cap.
        assertEquals(cfg.rewardedAdDailyCap, m.getRemainingRewardedToday());
        // With interstitialEveryLevels set to 3, every third recorded stage is due: calls 3 and 6
        // of six return true.
        List<Boolean> due = new ArrayList<>();
        for (int i = 0; i < 6; i++) due.add(m.recordStageAndCheckInterstitial());
        assertEquals(Arrays.asList(false, false, true, false, false, true), due);
        // After unlockRemoveAds none of the next four stages is due, including the ninth, which
        // the every-3 rule would otherwise have picked.
        m.unlockRemoveAds();
        for (int i = 0; i < 4; i++) assertFalse(m.recordStageAndCheckInterstitial());
    }

    @Test public void streakRestartsAfterAGapWrapsAfterDaySevenAndQuestsResetOnANewDay() {
        zoneAt(12);
        // Last claim three days ago: the comeback notice shows and the claim restarts the streak at day 1.
        prefs().edit().putInt("ret_streak_cur", 5).putInt("ret_streak_best", 5).putString("ret_last_streak_day", RetentionEngine.localDayKey(-3))
            .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(-3)).commit();
        RetentionEngine r = engine();
        assertTrue(r.isComebackBonusAvailable());
        // Index 0 is the day-1 reward; the gap resets the current streak while the best streak
        // keeps its 5.
        assertEquals(0, r.getNextStreakRewardDayIndex());
        assertEquals(RetentionEngine.STREAK_REWARDS[0], r.claimDailyReward(false));
        assertEquals(1, r.getCurrentStreak());
        assertEquals(5, r.getBestStreak());
        assertFalse(r.isComebackBonusAvailable());

        // Day 7 claimed yesterday: the next crate is day 1 again, and stays marked once claimed.
        prefs().edit().putInt("ret_streak_cur", 7).putString("ret_last_streak_day", RetentionEngine.localDayKey(-1))
            .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(-1)).commit();
        r = engine();
        assertEquals(0, r.getNextStreakRewardDayIndex());
        // The streak counter goes on to 8 past day 7, while only the reward index wraps back to 0.
        assertEquals(RetentionEngine.STREAK_REWARDS[0], r.claimDailyReward(false));
        assertEquals(8, r.getCurrentStreak());
        assertEquals(0, r.getNextStreakRewardDayIndex());

        // Quests stored for yesterday start over today.
        prefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(-1)).putInt("ret_q_prog_0", 25)
            .putInt("ret_q_prog_2", 2).putBoolean("ret_q_claim_2", true).commit();
        // Progress and claim flags stored for yesterday are dropped when the engine is built, and
        // ret_quest_day is rewritten to today's key.
        r = engine();
        assertEquals(0, r.getQuestProgress(0));
        assertFalse(r.isQuestReadyToClaim(0));
        assertFalse(r.isQuestClaimed(2));
        assertEquals(RetentionEngine.localDayKey(0), prefs().getString("ret_quest_day", ""));
    }

    @Test public void lowHpDraftsAlwaysOfferTheShieldAndMaxedTurretsAreNotOffered() {
        // Twenty seeds vary the draw. With 0.5 as the second argument, each draw has three cards,
        // always includes a shield, and never offers the cannon, which is already at level 6.
        for (int seed = 0; seed < 20; seed++) {
            List<DraftCard> cards = StageWaveEngine.generateDraftChoices(new int[]{6, 0, 0, 0, 0, 0}, 0.5f, new Random(seed));
            assertEquals(3, cards.size());
            boolean shield = false;
            for (DraftCard c : cards) { assertTrue(c.type != StageWaveEngine.CARD_AEROBLAST); shield |= c.type == StageWaveEngine.CARD_BASE_SHIELD; }
            assertTrue("seed " + seed, shield);
        }
        // The cannon goes to level 6, the support turrets stop at 5: only the cannon and the shield remain.
        List<DraftCard> cards = StageWaveEngine.generateDraftChoices(new int[]{5, 5, 5, 5, 5, 0}, 1f, new Random(1));
        assertEquals(2, cards.size());
        // Card order is not fixed, so the cannon card is taken from either slot; its badge names
        // the level it would reach.
        DraftCard cannon = cards.get(0).type == StageWaveEngine.CARD_AEROBLAST ? cards.get(0) : cards.get(1);
        assertEquals(StageWaveEngine.CARD_AEROBLAST, cannon.type);
        assertEquals("LV 6", cannon.badge);
    }

    @Test public void aBossBreaksOffTwoFragmentsAtHalfHpAndThreeMoreWhenKilledAndTheStageGoesOn() throws Exception {
        // Stage 2 is used because its last wave holds a boss; every other meteor is marked dead so
        // only the boss can be hit.
        GameHarness.prefs().edit().putInt("unlocked_stage", 2).putInt("last_stage", 2).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("PLAY");
        assertEquals(2, g.world.stage.levelNumber);
        MeteorUnit boss = null;
        // The wave index and meteors are changed under the world's lock so that no simulation step
        // sees them half set.
        synchronized (g.world) {
            g.world.currentWave = g.world.totalWaves - 1;
            for (MeteorUnit m : g.world.stage.meteors) if (m.isBoss) boss = m; else m.dead = true;
            // Straight above the cannon, still, one hit above half HP.
            boss.spawned = true; boss.x = 0f; boss.y = 6f; boss.vx = 0f; boss.vy = 0f; boss.hp = boss.maxHp / 2 + 1;
        }
        // Each loop runs at most 100 x 0.02 s = 2 s of game time and stops as soon as the split or
        // death flag is set.
        for (int i = 0; i < 100 && !boss.splitDone; i++) g.world.stepSimulation(0.02f);
        assertEquals(2, fragments(g));
        // With hp at 1 the next hit kills, and the kill adds three fragments to the two already
        // there.
        boss.hp = 1;
        for (int i = 0; i < 100 && !boss.dead; i++) g.world.stepSimulation(0.02f);
        assertEquals(5, fragments(g));
        // Live fragments keep the stage going, so one more step still leaves the screen on
        // SCREEN_PLAYING.
        g.world.stepSimulation(0.02f);
        assertEquals(StarfallWorld.SCREEN_PLAYING, g.world.screen);
    }

    private static int fragments(GameHarness g) {
        int n = 0;
        for (MeteorUnit m : g.world.stage.meteors) if (m.isFragment) n++;
        return n;
    }

    @Test public void cloudProgressNeverLowersLocalProgressButItsCoinsReplaceTheWallet() throws Exception {
        // The local save holds stage 12, score 5000, damage 4, skins 0b011 with skin 1 selected,
        // stars 3 and 1 on stages 3 and 4, and 900 coins; the cloud values sit above or below
        // these field by field.
        GameHarness.prefs().edit().putInt("unlocked_stage", 12).putInt("last_stage", 12).putInt("high_score", 5000)
            .putInt("up_dmg_lv", 4).putInt("unlocked_skins_mask", 0b011).putInt("selected_skin", 1)
            .putInt("stars_lv_3", 3).putInt("stars_lv_4", 1).putInt("wallet_coins", 900).commit();
        StarfallWorld w = GameHarness.launchHome().world;
        w.applyCloudProgress(new JSONObject().put("saveData", new JSONObject().put("unlockedStage", 5).put("highScore", 100)
            .put("cannonDmgLv", 1).put("fireRateLv", 3).put("unlockedSkinsMask", 0b100).put("selectedSkin", 2).put("localCoins", 50)
            .put("stageStars", new JSONObject().put("3", 1).put("4", 3))));
        // Progress keeps the larger value per field (12, 5000, damage 4, fire rate 3, stars 3 and
        // 3). Skin masks are ORed: 0b011 | 0b100 = 0b111. The cloud's selected skin wins, and its
        // 50 coins replace 900 both in memory and in prefs.
        assertEquals(12, w.unlockedStage);
        assertEquals(12, w.homeStageCursor);
        assertEquals(5000, w.highScore);
        assertEquals(4, w.cannonDmgLv);
        assertEquals(3, w.fireRateLv);
        assertEquals(0b111, w.unlockedSkinsMask);
        assertEquals(2, w.selectedSkin);
        assertEquals(3, w.getStageStars(3));
        assertEquals(3, w.getStageStars(4));
        assertEquals(50, w.walletCoins);
        assertEquals(50, GameHarness.prefs().getInt("wallet_coins", 0));

        // Without saveData only a larger coin count is taken over.
        w.applyCloudProgress(new JSONObject().put("gameCoins", 10));
        assertEquals(50, w.walletCoins);
        // 10 under gameCoins was below the wallet's 50 and was ignored, while 70 under cloudAgc is
        // above it and replaces the wallet.
        w.applyCloudProgress(new JSONObject().put("cloudAgc", 70));
        assertEquals(70, w.walletCoins);
    }

    @Test public void aimWithoutTheInverseMatrixUsesTheFallbackMappingWithinItsClamps() throws Exception {
        StarfallWorld w = GameHarness.launchHome().world;
        // Clearing hasInvVp forces the fallback mapping instead of unprojecting through the
        // matrix.
        w.hasInvVp = false;
        // The input corner is clamped to 0.02 and 0.05 before mapping, which gives world (-3.648,
        // 13.19).
        w.setAimTargetNorm(0f, 0f);
        assertEquals(0.02f, w.aimNormX, 1e-6f);
        assertEquals(0.05f, w.aimNormY, 1e-6f);
        assertEquals(-3.648f, w.aimWorldX, 1e-4f);
        assertEquals(13.19f, w.aimWorldY, 1e-4f);
        // The opposite corner maps to x 3.648, the mirror of the left edge, and y 3.308, with a
        // target angle of about 1.1217 rad.
        w.setAimTargetNorm(1f, 1f);
        assertEquals(3.648f, w.aimWorldX, 1e-4f);
        assertEquals(3.308f, w.aimWorldY, 1e-4f);
        assertEquals(1.1217f, w.targetAimAngleRad, 1e-3f);
    }

    @Test public void noReminderWithinThreeHoursOfPlayNorInQuietHours() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Slot 0's alarm intent, delivered straight to onReceive.
        Intent alarm = new Intent(app, RetentionNotificationReceiver.class).putExtra("notif_slot", 0);
        zoneAt(12);
        // At noon, 150 minutes since play is under the three-hour gap, so nothing is posted.
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 150 * 60_000L).commit();
        new RetentionNotificationReceiver().onReceive(app, alarm);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // At 23:00, five hours have passed since play, so only the quiet-hours rule can hold this
        // reminder back.
        zoneAt(23);
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 5 * 3600_000L).commit();
        new RetentionNotificationReceiver().onReceive(app, alarm);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
