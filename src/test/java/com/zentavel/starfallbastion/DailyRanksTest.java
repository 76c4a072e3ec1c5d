/*
 * Robolectric tests of the DAILY and RANKS screens. Each test seeds prefs before launch, taps
 * buttons by label through GameHarness, and reads the drawn HUD text back from Robolectric's
 * shadow canvas. They cover a daily quest finished by a real run, the once-a-day crate and streak,
 * the leaderboard period tabs, the manual refresh cooldown, and champion quotes, both local and
 * from the server via StubServer. Restarts check that claims stay claimed across launches.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DailyRanksTest {

    /** Every text the HUD draws for the current screen, one per line. */
    private static String drawn(GameHarness g) {
        // A new canvas on each call, so its text history holds only this one draw.
        Canvas c = new Canvas(Bitmap.createBitmap(g.hud.getWidth(), g.hud.getHeight(), Bitmap.Config.ARGB_8888));
        g.hud.draw(c);
        ShadowCanvas sc = shadowOf(c);
        StringBuilder sb = new StringBuilder();
        // Each drawn text is recorded as one event; joining them with newlines lets the asserts
        // use plain contains checks.
        for (int i = 0; i < sc.getTextHistoryCount(); i++) sb.append(sc.getDrawnTextEvent(i).text).append('\n');
        return sb.toString();
    }

    @Test public void killsInARunMakeAQuestClaimableAndTheClaimPaysOnce() throws Exception {
        // 20 of 25 meteors shattered earlier today; a maxed bastion clears stage 1 and finishes the quest.
        GameHarness.prefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(0)).putInt("ret_q_prog_0", 20)
            .putInt("up_dmg_lv", 10).putInt("up_rate_lv", 10).putInt("up_hp_lv", 10).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("DAILY");
        // At 20 of 25 the quest is not done, so no claim button is offered yet.
        assertFalse(g.labels().contains("CLAIM +25"));
        assertTrue(drawn(g).contains("20 / 25"));
        g.tap("BACK");
        g.tap("PLAY");
        // At most 4000 steps of 0.05 s, 200 simulated seconds, stopping once the screen leaves
        // PLAYING; an open draft takes its first choice so the run keeps going.
        for (int i = 0; i < 4000 && g.world.screen == StarfallWorld.SCREEN_PLAYING; i++) {
            if (g.world.draftActive) g.world.selectDraftChoice(0);
            g.world.stepSimulation(0.05f);
        }
        assertEquals(StarfallWorld.SCREEN_VICTORY, g.world.screen);
        g.world.navigateWithAdBreak(StarfallWorld.SCREEN_HOME); // what the victory screen's HOME does
        // One frame settles HOME before DAILY is tapped.
        g.frame();
        g.tap("DAILY");
        int wallet = g.world.walletCoins;
        g.tap("CLAIM +25");
        // The claim pays exactly 25 and the button disappears.
        assertEquals(wallet + 25, g.world.walletCoins);
        assertFalse(g.labels().contains("CLAIM +25"));
        assertTrue(drawn(g).contains("CLAIMED"));

        g = g.restart();
        // The new launch starts on the splash; zeroing its timer and running one frame reaches
        // HOME, as launchHome does.
        g.world.splashTimer = 0f;
        g.frame();
        g.tap("DAILY");
        assertFalse(g.labels().contains("CLAIM +25"));
        // The claim was saved: no button comes back and the wallet is not paid again.
        assertEquals(wallet + 25, g.world.walletCoins);
    }

    @Test public void theCratePaysTheStreakRewardOnceADay() throws Exception {
        // A streak last extended yesterday continues today, and a crate last claimed yesterday can
        // be claimed again today.
        String yesterday = RetentionEngine.localDayKey(-1);
        GameHarness.prefs().edit().putInt("ret_streak_cur", 2).putInt("ret_streak_best", 4).putString("ret_last_streak_day", yesterday)
            .putString("ret_daily_claimed_day", yesterday).putInt("wallet_coins", 100).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("DAILY");
        assertTrue(drawn(g).contains("TODAY'S CRATE: +60 AGS"));
        g.tap("CLAIM 2X");
        // CLAIM 2X only starts a reward ad break that returns to DAILY; nothing is paid at this
        // point.
        assertEquals(StarfallWorld.SCREEN_INTERSTITIAL, g.world.screen);
        assertEquals(StarfallWorld.AD_MODE_REWARD_DAILY_2X, g.world.activeAdMode);
        assertEquals(StarfallWorld.SCREEN_DAILY, g.world.nextScreenAfterAd);
        // The ad break and its payout belong to the ad screen; come back without it.
        g.world.screen = StarfallWorld.SCREEN_DAILY;
        g.tap("CLAIM");
        // The plain claim pays the 60 shown: 100 + 60 = 160, and the streak moves from 2 to 3.
        assertEquals(160, g.world.walletCoins);
        assertEquals(3, g.world.retention.getCurrentStreak());
        // Best stays 4 because the new streak of 3 is below it.
        assertTrue(drawn(g).contains("STREAK 3 DAYS · BEST 4"));
        assertFalse(g.labels().contains("CLAIM"));
        assertFalse(g.labels().contains("CLAIM 2X"));

        g = g.restart();
        g.world.splashTimer = 0f;
        g.frame();
        g.tap("DAILY");
        // After a restart the crate shows as claimed today and pays nothing more.
        assertTrue(g.labels().contains("CLAIMED TODAY"));
        assertFalse(g.labels().contains("CLAIM"));
        assertEquals(160, g.world.walletCoins);
    }

    @Test public void tabsShowThatPeriodsBoard() throws Exception {
        // No session and a closed server port, so the boards asserted below are the ones the game
        // shows without a server.
        GameHarness g = GameHarness.launchHome();
        g.tap("RANKS");
        String s = drawn(g);
        assertTrue(s.contains("DAILY CHAMPION") && s.contains("4,850 PTS") && s.contains("SIGN IN ON ACCOUNT TO JOIN THE RANKS"));
        g.tap("MONTHLY");
        assertEquals("MONTHLY", g.world.lbPeriod);
        s = drawn(g);
        assertTrue(s.contains("MONTHLY CHAMPION") && s.contains("14,800 PTS") && s.contains("3,950"));
        assertFalse(g.labels().contains("EDIT QUOTE"));
        g.tap("ALL-TIME");
        s = drawn(g);
        assertTrue(s.contains("ALL-TIME CHAMPION") && s.contains("32,500 PTS") && s.contains("8,200"));
        // The all-time board lists ten entries.
        assertEquals(10, g.world.lbTop10.size());
    }

    @Test public void refreshWithinTheCooldownIsRefused() throws Exception {
        GameHarness g = GameHarness.launchHome();
        g.tap("RANKS");
        // Waits for the load started by opening RANKS to end before the manual refresh.
        g.await(() -> !g.world.lbLoading);
        g.tap("REFRESH");
        // A manual refresh records its time; this stamp is what the cooldown measures from.
        long stamp = g.world.lastManualLbRefreshMs;
        assertTrue(stamp > 0L);
        g.await(() -> "Offline preview shown (server unreachable)".equals(g.world.toastBanner));

        // A second tap inside the cooldown starts no load and keeps the stamp; only a countdown
        // toast appears.
        g.tap("REFRESH");
        assertFalse(g.world.lbLoading);
        assertEquals(stamp, g.world.lastManualLbRefreshMs);
        assertTrue(g.world.toastBanner.startsWith("Refresh again in "));

        // Setting the stamp back by exactly the cooldown makes the next tap count as outside it,
        // so it goes through with a newer stamp.
        long past = stamp - StarfallHudView.LB_REFRESH_COOLDOWN_MS;
        g.world.lastManualLbRefreshMs = past;
        g.tap("REFRESH");
        assertTrue(g.world.lastManualLbRefreshMs > past);
        g.await(() -> "Offline preview shown (server unreachable)".equals(g.world.toastBanner));
    }

    @Test public void aLocalChampionsQuoteIsKeptForThatPeriod() throws Exception {
        // A saved session whose server calls fail fast, and a high score above the best daily bot.
        GameHarness.prefs().edit().putString("ags_access_token", "tok").putString("ags_refresh_token", "ref")
            .putString("ags_email", "pilot@example.com").putString("ags_username", "Pilot").putString("ags_user_id", "u1")
            .putInt("high_score", 5000).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("RANKS");
        // With 5000 points the player ranks first; ten listed entries plus the player give "OF
        // 11".
        assertTrue(drawn(g).contains("YOU: #1 · 5,000 PTS · TOP 10 OF 11"));
        g.tap("EDIT QUOTE");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("  Hold the line!  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        g.idle();
        assertTrue(drawn(g).contains("\"Hold the line!\""));
        assertEquals("Hold the line!", g.world.potdMsg);

        // The quote belongs to the DAILY period only: MONTHLY neither shows it nor offers editing,
        // and going back to DAILY brings both back.
        g.tap("MONTHLY");
        assertFalse(g.labels().contains("EDIT QUOTE"));
        assertFalse(drawn(g).contains("Hold the line!"));
        g.tap("DAILY");
        assertEquals("Hold the line!", g.world.lbChampMsg);
        assertTrue(g.labels().contains("EDIT QUOTE"));
    }

    @Test public void theServerChampionEditsTheQuoteAndAGuestReportsIt() throws Exception {
        // A nanoTime suffix makes a new account each run; the returned prefs hold its session.
        SharedPreferences p = StubServer.signIn("champ" + System.nanoTime() + "@example.com", "Champ");
        String token = p.getString("ags_access_token", "");
        // A started match with a 9,000,000 score submitted under its id and token puts this
        // account at the top of the server board.
        JSONObject m = StubServer.call("POST", "/matches/starfall-bastion/start", token, new JSONObject());
        StubServer.call("POST", "/matches/starfall-bastion/submit", token, new JSONObject().put("matchId", m.getString("matchId"))
            .put("matchToken", m.getString("matchToken")).put("score", 9_000_000));
        GameHarness g = GameHarness.launchHome();
        g.tap("RANKS");
        // Waits until the board has come from the server and marks this player as able to edit the
        // quote.
        g.await(() -> g.world.lbFromServer && g.world.lbChampCanEdit);
        g.tap("EDIT QUOTE");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Unbreakable");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        g.await(() -> "Unbreakable".equals(g.world.lbChampMsg));

        g.controller.pause().stop().destroy();
        // With the first activity gone, removing the tokens and email makes the next launch a
        // guest.
        p.edit().remove("ags_access_token").remove("ags_refresh_token").remove("ags_email").commit();
        GameHarness guest = GameHarness.launchHome();
        guest.tap("RANKS");
        assertTrue(drawn(guest).contains("\"Unbreakable\""));
        // The guest sees the server's quote but cannot edit it; REPORT succeeds once the thank-you
        // toast appears.
        assertFalse(guest.labels().contains("EDIT QUOTE"));
        guest.tap("REPORT");
        guest.await(() -> "Quote reported. Thank you!".equals(guest.world.toastBanner));
    }
}
