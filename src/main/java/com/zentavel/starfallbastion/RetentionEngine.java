/*
 * Keeps the player's daily-crate streak, three per-day quests and notification hours in
 * SharedPreferences, mirrored in fields that the constructor loads once. Claims and gameplay hooks
 * change those fields, persist them with apply(), and post a telemetry event through AgsApiClient.
 * Any response carrying recommended hours overwrites the preferred hours and reschedules alarms.
 * Day boundaries come from localDayKey, a yyyy-MM-dd string in the device's default time zone, so
 * the streak and quest checks are string comparisons against today and yesterday. Each session
 * start adds to a 24-bucket hour histogram, from which three spaced hours are picked and handed to
 * RetentionNotificationReceiver.scheduleAll.
 */
package com.zentavel.starfallbastion;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionEngine {

    public static final String GAME_SLUG = "starfall-bastion";
    /**
     * Application context, used only when scheduling alarms.
     */
    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    // Streak/device state
    private String deviceId;
    private int currentStreak;
    private int bestStreak;
    /**
     * Day key of the last crate claim. It is empty until the first claim, and claimDailyReward
     * sets it together with dailyClaimedDay.
     */
    private String lastStreakDay;
    private String dailyClaimedDay;
    private String comebackClaimedDay;

    // Notification controls
    private int notifPerDay;          // 3, 2, or 0
    /**
     * Holds exactly three hours. They are sorted ascending after a local recompute, but server
     * values are stored in the order they arrive.
     */
    private final int[] preferredHours = new int[3];

    // Quests (daily missions)
    public static final String[] QUEST_TITLES = {
        "Shatter 25 Orbiting Meteors",
        "Shatter 10 Crystal Shards",
        "Defeat 2 Monolith Bosses"
    };
    /**
     * Parallel to QUEST_TITLES by index 0..2: a quest is claimable once its progress reaches its
     * target, and claiming pays its reward.
     */
    public static final int[] QUEST_TARGETS = {25, 10, 2};
    public static final int[] QUEST_REWARDS = {25, 30, 45}; // AGS coins per quest

    /**
     * Day key that questProgress and questClaimed belong to; a different day means both must be
     * reset.
     */
    private String questDay;
    private final int[] questProgress = new int[3];
    private final boolean[] questClaimed = new boolean[3];

    // Session analytics tracking
    private long sessionStartMs = 0;

    public RetentionEngine(Context context, SharedPreferences prefs, AgsApiClient api) {
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.api = api;
        // Every getter relies on the fields that load fills, so it must run before the engine is
        // used.
        load();
    }

    private void load() {
        // Device ID
        deviceId = prefs.getString("ret_device_id", "");
        if (deviceId.isEmpty()) {
            // A new id is made only when none is stored: "STB-" plus the first 8 characters of a
            // random UUID, uppercased. It is then stored, so it stays the same across launches.
            deviceId = "STB-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
            prefs.edit().putString("ret_device_id", deviceId).apply();
        }

        // Streaks
        currentStreak = prefs.getInt("ret_streak_cur", 0);
        bestStreak = prefs.getInt("ret_streak_best", 0);
        lastStreakDay = prefs.getString("ret_last_streak_day", "");
        dailyClaimedDay = prefs.getString("ret_daily_claimed_day", "");
        comebackClaimedDay = prefs.getString("ret_comeback_claimed_day", "");

        // Notifications prefs
        notifPerDay = prefs.getInt("ret_notif_per_day", 3);
        preferredHours[0] = prefs.getInt("ret_pref_h0", 9);
        preferredHours[1] = prefs.getInt("ret_pref_h1", 13);
        preferredHours[2] = prefs.getInt("ret_pref_h2", 20);

        // Quests
        String today = localDayKey(0);
        questDay = prefs.getString("ret_quest_day", "");
        // Stored quest values are used only if they were saved today; otherwise progress and
        // claims start at zero and that reset is saved.
        if (!today.equals(questDay)) {
            // New day rollover -> reset quests
            questDay = today;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
            saveQuests();
        } else {
            for (int i = 0; i < 3; i++) {
                questProgress[i] = prefs.getInt("ret_q_prog_" + i, 0);
                questClaimed[i] = prefs.getBoolean("ret_q_claim_" + i, false);
            }
        }
    }

    /**
     * Builds the key from a Calendar shifted by offsetDays. Because DAY_OF_YEAR addition rolls
     * over, -1 on January 1 gives December 31 of the previous year. Callers only test keys for
     * equality.
     */
    public static String localDayKey(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        if (offsetDays != 0) cal.add(Calendar.DAY_OF_YEAR, offsetDays);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(cal.getTimeInMillis()));
    }

    private void saveQuests() {
        SharedPreferences.Editor e = prefs.edit().putString("ret_quest_day", questDay);
        for (int i = 0; i < 3; i++) {
            e.putInt("ret_q_prog_" + i, questProgress[i]);
            e.putBoolean("ret_q_claim_" + i, questClaimed[i]);
        }
        e.apply();
    }

    // === STREAK & DAILY CRATE LOGIC ===

    public int getCurrentStreak() { return currentStreak; }
    public int getBestStreak() { return bestStreak; }
    public int getNotifPerDay() { return notifPerDay; }
    public int[] getPreferredHours() { return preferredHours.clone(); }

    // Daily crate reward amounts grow as streak builds (7-day loop)
    public static final int[] STREAK_REWARDS = {25, 40, 60, 85, 115, 150, 220};

    /**
     * Index into STREAK_REWARDS for display. If today is claimed, it is today's index
     * (currentStreak - 1) % 7, floored at 0. If the last claim was yesterday, it is the next one,
     * currentStreak % 7. Otherwise the streak would restart at 0. Example: streak 7 claimed
     * yesterday gives 7 % 7 = 0, so the loop starts again at 25.
     */
    public int getNextStreakRewardDayIndex() {
        String today = localDayKey(0);
        String yesterday = localDayKey(-1);

        if (today.equals(dailyClaimedDay)) {
            return Math.max(0, (currentStreak - 1) % 7);
        } else if (yesterday.equals(lastStreakDay)) {
            return currentStreak % 7;
        }
        return 0; // Streak reset
    }

    public boolean isDailyRewardAvailable() {
        String today = localDayKey(0);
        return !today.equals(dailyClaimedDay);
    }

    /**
     * True only if a claim has ever been made, the last claim is older than yesterday, and no
     * comeback has been recorded today.
     */
    public boolean isComebackBonusAvailable() {
        if (lastStreakDay == null || lastStreakDay.isEmpty()) return false;
        String today = localDayKey(0);
        String yesterday = localDayKey(-1);
        // Available if they missed a day (last streak was more than yesterday)
        return !today.equals(lastStreakDay) && !yesterday.equals(lastStreakDay) && !today.equals(comebackClaimedDay);
    }

    public int getDailyRewardCoins() {
        return STREAK_REWARDS[getNextStreakRewardDayIndex()];
    }

    /**
     * Returns 0 if today is already claimed. Example: streak 3 last claimed yesterday becomes 4,
     * dayIdx 3, 85 coins, or 170 with doubleUp. A gap of a day or more resets to streak 1 and 25
     * coins.
     */
    public int claimDailyReward(boolean doubleUp) {
        String today = localDayKey(0);
        if (today.equals(dailyClaimedDay)) return 0;

        String yesterday = localDayKey(-1);
        if (yesterday.equals(lastStreakDay)) {
            currentStreak++;
        } else {
            currentStreak = 1; // Reset streak
        }

        if (currentStreak > bestStreak) bestStreak = currentStreak;
        lastStreakDay = today;
        dailyClaimedDay = today;

        int dayIdx = (currentStreak - 1) % 7;
        int coins = STREAK_REWARDS[dayIdx];
        if (doubleUp) coins *= 2;

        prefs.edit()
            .putInt("ret_streak_cur", currentStreak)
            .putInt("ret_streak_best", bestStreak)
            .putString("ret_last_streak_day", lastStreakDay)
            .putString("ret_daily_claimed_day", dailyClaimedDay)
            .apply();

        // Track analytics
        sendEvent("DAILY_STREAK_CLAIM", 0, coins, 0, 0);
        // Rescheduling pushes the new streak and the now-false daily availability into the alarm
        // extras. The stage comes from the stored "unlocked_stage" because none is passed in.
        rescheduleNotifications(prefs.getInt("unlocked_stage", 1));
        return coins;
    }

    // === QUEST LOGIC ===

    public void addQuestProgress(int index, int amount) {
        // Rollover is repeated here so a session that crosses midnight starts counting the new
        // day's quests. It runs before the index check, so even an out-of-range index triggers the
        // reset.
        String today = localDayKey(0);
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
        }
        if (index < 0 || index >= 3) return;
        // Negative amounts add nothing, and progress is capped at the target: quest 0 at 23 plus 5
        // stores 25.
        questProgress[index] = Math.min(QUEST_TARGETS[index], questProgress[index] + Math.max(0, amount));
        saveQuests();
    }

    public int getQuestProgress(int index) {
        if (index < 0 || index >= 3) return 0;
        return questProgress[index];
    }

    public boolean isQuestReadyToClaim(int index) {
        if (index < 0 || index >= 3) return false;
        return !questClaimed[index] && questProgress[index] >= QUEST_TARGETS[index];
    }

    public boolean isQuestClaimed(int index) {
        if (index < 0 || index >= 3) return false;
        return questClaimed[index];
    }

    /**
     * Ranges from 0 to 4: one for the daily crate plus one for each quest that is finished but
     * unclaimed.
     */
    public int getUnclaimedBadgeCount() {
        int count = 0;
        if (isDailyRewardAvailable()) count++;
        for (int i = 0; i < 3; i++) {
            if (isQuestReadyToClaim(i)) count++;
        }
        return count;
    }

    /**
     * Pays a quest only once per day. The claimed flag is saved before the lifetime quest counter
     * is bumped.
     */
    public int claimQuest(int index) {
        if (!isQuestReadyToClaim(index)) return 0;
        questClaimed[index] = true;
        saveQuests();
        int totalQuestsDone = prefs.getInt("ret_total_quests", 0) + 1;
        prefs.edit().putInt("ret_total_quests", totalQuestsDone).apply();
        sendEvent("QUEST_CLAIM", 0, QUEST_REWARDS[index], 0, 0);
        return QUEST_REWARDS[index];
    }

    // === NOTIFICATION FREQUENCY & TIMEZONE OPTIMIZATION ===

    public void cycleNotifFrequency(int unlockedStage) {
        // Cycles 3 to 2 to 0 and back to 3; any other stored value also goes to 3.
        if (notifPerDay == 3) notifPerDay = 2;
        else if (notifPerDay == 2) notifPerDay = 0; // Mute
        else notifPerDay = 3;

        prefs.edit().putInt("ret_notif_per_day", notifPerDay).apply();
        rescheduleNotifications(unlockedStage);
        syncFullHabits(unlockedStage);
    }

    public String notifFrequencyLabel() {
        if (notifPerDay == 3) return "SMART PUSH: 3x / DAY (LOCAL TZ)";
        if (notifPerDay == 2) return "SMART PUSH: 2x / DAY (LOCAL TZ)";
        return "SMART PUSH: MUTED";
    }

    public int getActiveNotifHoursCount() {
        return Math.max(0, Math.min(3, notifPerDay));
    }

    // === BEHAVIOR TELEMETRY ===

    public void onSessionStarted(int unlockedStage, boolean fromNotification) {
        // The start time lives only in memory, so onSessionEnded does nothing unless this was
        // called first in the same process.
        sessionStartMs = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        // Update local hourly histogram
        String histKey = "ret_hist_" + currentHour;
        int histVal = prefs.getInt(histKey, 0);
        prefs.edit().putInt(histKey, histVal + 1).apply();

        int totalSessions = prefs.getInt("ret_total_sessions", 0) + 1;
        int notifOpens = prefs.getInt("ret_notif_opens", 0) + (fromNotification ? 1 : 0);
        prefs.edit()
            .putLong("ret_last_played_ms", sessionStartMs)
            .putInt("ret_total_sessions", totalSessions)
            .putInt("ret_notif_opens", notifOpens)
            .apply();

        // Hours are recomputed before rescheduling so that the new alarms use them.
        recomputeLocalPreferredHours();
        rescheduleNotifications(unlockedStage);

        if (fromNotification) {
            sendEvent("NOTIF_OPENED", unlockedStage, 0, 0, 0);
        }
        sendEvent("SESSION_START", unlockedStage, 0, 0, 0);
    }

    public void onSessionEnded(int unlockedStage) {
        if (sessionStartMs <= 0) return;
        long nowMs = System.currentTimeMillis();
        long durationMs = nowMs - sessionStartMs;
        // Clamped to 1..14400 seconds. For example, 90500 ms gives 90, while 0 ms, or a clock that
        // moved backwards, gives 1.
        int durationSec = (int) Math.max(1, Math.min(14400, durationMs / 1000)); // max 4 hours per session
        // Clearing the start makes a second end call without a new start return early instead of
        // counting time twice.
        sessionStartMs = 0;

        int totalPlaySec = prefs.getInt("ret_total_play_sec", 0) + durationSec;
        prefs.edit()
            .putLong("ret_last_played_ms", nowMs)
            .putInt("ret_total_play_sec", totalPlaySec)
            .apply();

        sendEvent("SESSION_END", unlockedStage, 0, durationSec, 0);
        syncFullHabits(unlockedStage);
    }

    public void onStageFinished(int stageNum, boolean won, int score, int durationSec) {
        sendEvent(won ? "STAGE_WIN" : "STAGE_FAIL", stageNum, score, durationSec, 0);
    }

    public void onRewardedAdWatched() {
        int watched = prefs.getInt("ret_rewarded_ads", 0) + 1;
        prefs.edit().putInt("ret_rewarded_ads", watched).apply();
        sendEvent("AD_REWARDED", 0, 0, 0, 0);
    }

    public void onInterstitialShown() {
        int shown = prefs.getInt("ret_interstitials", 0) + 1;
        prefs.edit().putInt("ret_interstitials", shown).apply();
        sendEvent("AD_INTERSTITIAL", 0, 0, 0, 0);
    }

    public void onIapPurchase(int amountCents, String itemId) {
        int iapCount = prefs.getInt("ret_iap_count", 0) + 1;
        int iapCents = prefs.getInt("ret_iap_cents", 0) + Math.max(0, amountCents);
        prefs.edit().putInt("ret_iap_count", iapCount).putInt("ret_iap_cents", iapCents).apply();
        sendEvent("IAP_PURCHASE", 0, 0, 0, amountCents);
    }

    // Local frequency analysis to find the player's best 3 local hours
    private void recomputeLocalPreferredHours() {
        int[] hist = new int[24];
        int sum = 0;
        for (int h = 0; h < 24; h++) {
            hist[h] = prefs.getInt("ret_hist_" + h, 0);
            sum += hist[h];
        }

        if (sum < 3) {
            // Default schedules: 9 AM, 1 PM, 8 PM
            preferredHours[0] = 9;
            preferredHours[1] = 13;
            preferredHours[2] = 20;
            return;
        }

        // Find best 3 hours with spaced spread algorithm
        boolean[] chosen = new boolean[24];
        int[] picks = {-1, -1, -1};
        for (int p = 0; p < 3; p++) {
            double bestScore = -1;
            int bestHour = -1;
            for (int h = 8; h <= 21; h++) {
                boolean tooClose = false;
                for (int j = 0; j < p; j++) {
                    if (picks[j] >= 0 && Math.abs(picks[j] - h) < 3) tooClose = true;
                }
                if (tooClose || chosen[h]) continue;

                // Local neighborhood weight scoring
                double score = hist[(h - 1 + 24) % 24] * 0.25 + hist[h] + hist[(h + 1) % 24] * 0.65;
                if (score > bestScore) {
                    bestScore = score;
                    bestHour = h;
                }
            }
            if (bestHour < 0) {
                bestHour = (p == 0) ? 9 : (p == 1) ? 13 : 20;
            }
            picks[p] = bestHour;
            chosen[bestHour] = true;
        }

        // Sort order
        Arrays.sort(picks);
        // Sorted ascending so slot 0 gets the earliest hour; scheduleAll also takes slots 0 and 2
        // when two per day are active.
        System.arraycopy(picks, 0, preferredHours, 0, 3);

        SharedPreferences.Editor e = prefs.edit();
        e.putInt("ret_pref_h0", preferredHours[0]);
        e.putInt("ret_pref_h1", preferredHours[1]);
        e.putInt("ret_pref_h2", preferredHours[2]);
        e.apply();
    }

    public void rescheduleNotifications(int unlockedStage) {
        RetentionNotificationReceiver.scheduleAll(
            ctx, notifPerDay, preferredHours, unlockedStage, currentStreak, isDailyRewardAvailable()
        );
    }

    /**
     * Stage, score, duration and revenue are sent only when positive, and streaks and frequency
     * are always sent. Any exception while building or posting is swallowed, as are error
     * callbacks. A successful response may replace the preferred hours.
     */
    private void sendEvent(String type, int stage, int score, int durSec, int revCents) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            long nowMs = cal.getTimeInMillis();
            // getOffset includes daylight saving at the current instant; dividing the milliseconds
            // by 60000 gives minutes.
            int offsetMins = tz.getOffset(nowMs) / 60000;
            int localHour = cal.get(Calendar.HOUR_OF_DAY);
            // Maps Calendar's Sunday=1..Saturday=7 onto 0..6.
            int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7; // Sunday = 0

            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("gameSlug", GAME_SLUG);
            payload.put("eventType", type);
            payload.put("timezone", tz.getID());
            payload.put("utcOffsetMinutes", offsetMins);
            payload.put("localHour", localHour);
            payload.put("dayOfWeek", dayOfWeek);

            if (stage > 0) payload.put("stageNumber", stage);
            if (score > 0) payload.put("score", score);
            if (durSec > 0) payload.put("durationSec", durSec);
            if (revCents > 0) payload.put("revenueCents", revCents);
            payload.put("currentStreak", currentStreak);
            payload.put("bestStreak", bestStreak);
            payload.put("notificationsPerDay", notifPerDay);

            api.postTelemetry("/telemetry/event", payload, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyServerRecommendedHours(response);
                }

                @Override
                public void onError(String err) {
                    // Telemetry failures are ignored
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Sends a full snapshot of the lifetime counters and the whole hour histogram, rather than a
     * single event. As in sendEvent, failures are swallowed and a success may apply server hours.
     */
    private void syncFullHabits(int unlockedStage) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();

            JSONArray histArray = new JSONArray();
            for (int h = 0; h < 24; h++) {
                histArray.put(prefs.getInt("ret_hist_" + h, 0));
            }

            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("gameSlug", GAME_SLUG);
            payload.put("timezone", tz.getID());
            payload.put("utcOffsetMinutes", tz.getOffset(cal.getTimeInMillis()) / 60000);
            payload.put("hourlyHistogram", histArray);
            payload.put("notificationsPerDay", notifPerDay);
            payload.put("totalSessions", prefs.getInt("ret_total_sessions", 0));
            payload.put("totalPlaySeconds", prefs.getInt("ret_total_play_sec", 0));
            payload.put("currentStreak", currentStreak);
            payload.put("bestStreak", bestStreak);
            payload.put("lastStreakDay", lastStreakDay);
            payload.put("questsCompleted", prefs.getInt("ret_total_quests", 0));
            payload.put("rewardedAdsWatched", prefs.getInt("ret_rewarded_ads", 0));
            payload.put("interstitialsShown", prefs.getInt("ret_interstitials", 0));
            payload.put("iapPurchasesCount", prefs.getInt("ret_iap_count", 0));
            payload.put("estimatedRevenueCents", prefs.getInt("ret_iap_cents", 0));
            payload.put("notifOpenedCount", prefs.getInt("ret_notif_opens", 0));

            api.postTelemetry("/telemetry/habits/sync", payload, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyServerRecommendedHours(response);
                }

                @Override
                public void onError(String err) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Missing entries keep the current hours, so a reply of [10, 18] changes only the first two.
     * Values are neither range-checked nor sorted here; scheduleAll later clamps each one to
     * 7..21.
     */
    private void applyServerRecommendedHours(JSONObject response) {
        if (response == null) return;
        JSONArray hours = response.optJSONArray("recommendedNotifHours");
        if (hours != null && hours.length() > 0) {
            int h0 = hours.optInt(0, preferredHours[0]);
            int h1 = hours.length() > 1 ? hours.optInt(1, preferredHours[1]) : preferredHours[1];
            int h2 = hours.length() > 2 ? hours.optInt(2, preferredHours[2]) : preferredHours[2];

            preferredHours[0] = h0;
            preferredHours[1] = h1;
            preferredHours[2] = h2;

            prefs.edit()
                .putInt("ret_pref_h0", h0)
                .putInt("ret_pref_h1", h1)
                .putInt("ret_pref_h2", h2)
                .apply();

            // Reschedule native alarms with server's optimal timezone-local hours
            rescheduleNotifications(prefs.getInt("unlocked_stage", 1));
        }
    }
}
