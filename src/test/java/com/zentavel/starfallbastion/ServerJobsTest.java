/*
 * Runs the app's online features end to end against StubServer. It covers cloud save pushes at
 * launch, at pause and from CloudSyncJobService, match submission on a stage clear, the habits
 * sync that moves reminder hours, rewarded-ad claims, the leaderboard and token refresh. Each test
 * signs in through StubServer, which returns the app's prefs holding the tokens, and then launches
 * through GameHarness. Results arrive asynchronously, so they are polled with g.await, and the
 * server's side is read back with StubServer.call using the stored access token.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The online jobs (11, 13, 16, 17, 19) and the token refresh against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Fetches the player's saved progress from the server; in these tests saveVersion rises by one
     * with each accepted push.
     */
    private static JSONObject cloudSave(String token) throws Exception {
        return StubServer.call("GET", "/games/starfall-bastion/progress", token, null);
    }

    /**
     * The stored access token, or an empty string when none is stored.
     */
    private static String token(SharedPreferences prefs) { return prefs.getString("ags_access_token", ""); }

    @Test public void launchPushesADueSaveAndPauseFlushesAStaleDirtyOne() throws Exception {
        SharedPreferences prefs = StubServer.signIn("saver@example.com", "Saver");
        // Seeded before launch so the first push carries unlockedStage 4.
        prefs.edit().putInt("unlocked_stage", 4).commit();
        GameHarness g = GameHarness.launch();
        // With no earlier sync recorded, a signed-in launch pushes at once, and version 1 is that
        // first save.
        g.await(() -> cloudSave(token(prefs)).getInt("saveVersion") == 1);
        assertEquals(4, cloudSave(token(prefs)).getJSONObject("saveData").getInt("unlockedStage"));
        g.controller.pause().stop().destroy();

        // Seven minutes after the last sync a dirty save is not due at launch (10 min) but is
        // flushed when the game is paused (5 min).
        prefs.edit().putLong("ags_last_sync_ms", System.currentTimeMillis() - 7 * 60_000L)
            .putBoolean("ags_cloud_dirty", true).commit();
        GameHarness next = GameHarness.launch();
        // Set before the pause so the flushed snapshot carries 345 as localCoins, stored as
        // version 2.
        next.world.walletCoins = 345;
        next.controller.pause();
        next.await(() -> cloudSave(token(prefs)).getInt("saveVersion") == 2);
        assertEquals(345, cloudSave(token(prefs)).getJSONObject("saveData").getInt("localCoins"));
    }

    @Test public void backgroundJobPushesThePendingSnapshotAndFinishes() throws Exception {
        // Synced a minute ago: neither the launch nor the pause pushes the change made in between.
        SharedPreferences prefs = StubServer.signIn("jobs@example.com", "Jobs");
        prefs.edit().putLong("ags_last_sync_ms", System.currentTimeMillis() - 60_000L).commit();
        GameHarness g = GameHarness.launch();
        g.world.walletCoins = 512;
        // saveProgress stores the change and marks the cloud copy dirty; with no push due it stays
        // pending for the job.
        g.world.saveProgress();
        g.controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean("ags_cloud_dirty", false));

        JobScheduler js = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The app scheduled the sync under job id 6006 for CloudSyncJobService.
        JobInfo job = js.getPendingJob(6006);
        assertEquals(CloudSyncJobService.class.getName(), job.getService().getClassName());
        CloudSyncJobService service = Robolectric.setupService(CloudSyncJobService.class);
        // onStartJob returning true means the work goes on in the background, so the test waits
        // for jobFinished and checks that no reschedule was asked for.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
            false, false, false, null, null, null)));
        g.await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The job's push is the first save, version 1 with 512 coins, and it clears
        // ags_cloud_dirty.
        assertEquals(1, cloudSave(token(prefs)).getInt("saveVersion"));
        assertEquals(512, cloudSave(token(prefs)).getJSONObject("saveData").getInt("localCoins"));
        assertFalse(prefs.getBoolean("ags_cloud_dirty", true));
    }

    @Test public void onlineStageClearSubmitsTheMatchAndShowsCloudSynced() throws Exception {
        // Signed in, so the stage clear below also submits a match to the server.
        StubServer.signIn("clear@example.com", "Clearer");
        GameHarness g = GameHarness.launchHome();
        g.tap("PLAY");
        // The last wave with every meteor shot down: the next frame clears the stage.
        g.world.currentWave = g.world.totalWaves - 1;
        for (StageWaveEngine.MeteorUnit m : g.world.stage.meteors) m.dead = true;
        g.frame();
        assertEquals(StarfallWorld.SCREEN_VICTORY, g.world.screen);
        g.await(() -> g.world.toastBanner.startsWith("Cloud Synced"));
        // The server credits 10 coins a star for the submitted match; the wallet is read back.
        assertEquals("Cloud Synced (" + 10 * g.world.lastEarnedStars + " AGS)", g.world.toastBanner);
    }

    @Test public void habitsSyncRearmsRemindersAtTheServersHours() throws Exception {
        // Play history: busiest at 7:00, then 12:00 and 18:00. The app's own pick skips hour 7.
        StubServer.signIn("habits@example.com", "Habits").edit()
            .putInt("ret_hist_7", 9).putInt("ret_hist_12", 5).putInt("ret_hist_18", 4).commit();
        GameHarness g = GameHarness.launch();
        assertNotEquals(7, g.world.retention.getPreferredHours()[0]);
        // Pausing runs the habits sync, and the server's reply replaces the preferred hours with
        // 7, 12 and 18.
        g.controller.pause();
        g.await(() -> Arrays.equals(new int[]{7, 12, 18}, g.world.retention.getPreferredHours()));

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Set<Integer> hours = new TreeSet<>();
        // Each alarm's trigger time is read in the default zone, and a TreeSet ignores order and
        // repeats, so the hours must be exactly {7, 12, 18}.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
        }
        assertEquals(new TreeSet<>(Arrays.asList(7, 12, 18)), hours);
    }

    @Test public void onlineRewardedAdIsClaimedOnTheServer() throws Exception {
        SharedPreferences prefs = StubServer.signIn("viewer@example.com", "Viewer");
        GameHarness g = GameHarness.launchHome();
        g.tap("SHOP");
        g.tap("FREE COINS");
        g.draw();
        // The ads stand-in grants the reward as soon as the break shows the ad; the online claim
        // credits the server's wallet, which the app reads back.
        g.await(() -> g.world.api.getCloudCoins() == 20);
        // The break ends back on the shop, and the server's spendable balance holds the same 20.
        assertEquals(StarfallWorld.SCREEN_SHOP, g.world.screen);
        assertEquals(20, StubServer.call("GET", "/wallet", token(prefs), null).getInt("spendable"));
    }

    /**
     * Plays one SOLO match directly on the server: start returns matchId and matchToken, which
     * submit echoes along with the score and 3 stars.
     */
    private static void submit(String token, int score) throws Exception {
        JSONObject m = StubServer.call("POST", "/matches/starfall-bastion/start", token, new JSONObject().put("mode", "SOLO"));
        StubServer.call("POST", "/matches/starfall-bastion/submit", token, new JSONObject().put("matchId", m.get("matchId"))
            .put("matchToken", m.get("matchToken")).put("score", score).put("stats", new JSONObject().put("stars", 3)));
    }

    @Test public void spotlightRanksTheSubmittedScoresAndMarksThePlayer() throws Exception {
        SharedPreferences prefs = StubServer.signIn("leader@example.com", "Leader");
        // Scores of 8,000,000 and 7,999,000 from two accounts should place the rival directly
        // below the player.
        submit(token(prefs), 8_000_000);
        submit(StubServer.register("rival@example.com", "Rival").getJSONObject("tokens").getString("accessToken"), 7_999_000);
        GameHarness g = GameHarness.launchHome();
        g.tap("RANKS");
        g.await(() -> g.world.lbFromServer);
        List<String> rows = new ArrayList<>();
        // Each row is flattened to rank, name and score, plus " me" for the current user, so
        // position and marking are checked with one string.
        for (StarfallWorld.RankRow r : g.world.lbTop10) rows.add(r.rank + " " + r.username + " " + r.score + (r.isCurrentUser ? " me" : ""));
        int mine = rows.indexOf(g.world.lbMyRank + " Leader 8000000 me");
        assertTrue(rows.toString(), mine >= 0 && g.world.lbMyInTop10);
        // The rival's row follows the player's, with a rank one higher.
        assertEquals((g.world.lbMyRank + 1) + " Rival 7999000", rows.get(mine + 1));
    }

    @Test public void expiredAccessTokenIsRefreshedOnceAndTheCallReplayed() throws Exception {
        SharedPreferences prefs = StubServer.signIn("refresh@example.com", "Refresh");
        String oldRefresh = prefs.getString("ags_refresh_token", "");
        // A token the server rejects sends the first call through the refresh path.
        prefs.edit().putString("ags_access_token", "at_expired").commit();
        // The launch sync is due; its first try is refused with 401.
        GameHarness g = GameHarness.launch();
        // Save version 1 arriving means the refused push was replayed with the new token; both the
        // access token and the refresh token have been replaced.
        g.await(() -> g.world.api.getSaveVersion() == 1);
        assertNotEquals("at_expired", token(prefs));
        assertNotEquals(oldRefresh, prefs.getString("ags_refresh_token", ""));
        assertEquals(1, cloudSave(token(prefs)).getInt("saveVersion"));
    }
}
