/*
 * Runs the game's whole state and rules: a player profile kept in SharedPreferences and mirrored
 * as a JSON snapshot to a cloud API, a leaderboard spotlight filled from the server or built
 * locally, and a per-frame meteor-defense simulation. Screens are an int state machine, and
 * stepSimulation only runs combat while the screen is SCREEN_PLAYING. In combat, a wave's meteors
 * spawn over time, the cannon and draft-unlocked turrets damage them, and emptying a wave opens a
 * draft until the last wave ends the stage through onStageCleared. A meteor that reaches the base
 * instead drains HP toward onBastionFallen. Most public mutators and the network callbacks lock
 * this instance, so UI, render and callback threads share one lock. The renderer writes vpMatrix,
 * invVpMatrix and hasInvVp, which setAimTargetNorm and project read.
 */
package com.zentavel.starfallbastion;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;

import com.zentavel.starfallbastion.StageWaveEngine.DraftCard;
import com.zentavel.starfallbastion.StageWaveEngine.MeteorUnit;
import com.zentavel.starfallbastion.StageWaveEngine.StageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central simulation engine for Starfall Bastion: wave draft, Overdrive, Citadel skins,
 * spotlight leaderboard, ad breaks around stages and quest progress from kills.
 */
public class StarfallWorld {

    /**
     * Host hooks for haptics and stage results; every call site checks feedback for null first, so
     * passing null turns all of them off.
     */
    public interface UiFeedback {
        void onVibrate(int ms);
        void onStageVictory(int stage, int stars, int coins, int score, long timeMs);
        void onStageDefeat(int stage, int score);
    }

    /**
     * Holds the application context taken in the constructor, not the Context passed in.
     */
    private final Context context;
    public final UiFeedback feedback;
    public final SharedPreferences prefs;

    public final GameConfig config;
    public final MonetizationManager monetization;
    public final AgsApiClient api;
    public final RetentionEngine retention;
    public final SoundEngine sound;

    // ───────── Screen enum ─────────
    public static final int SCREEN_ONBOARDING = 0;
    /**
     * Values stored in the screen field; stepSimulation runs combat only for SCREEN_PLAYING and
     * has special handling for SCREEN_SPLASH and SCREEN_INTERSTITIAL.
     */
    public static final int SCREEN_HOME = 1;
    public static final int SCREEN_PLAYING = 2;
    public static final int SCREEN_PAUSE = 3;
    public static final int SCREEN_REVIVE = 4;
    public static final int SCREEN_VICTORY = 5;
    public static final int SCREEN_GAMEOVER = 6;
    public static final int SCREEN_LEVELS = 7;
    public static final int SCREEN_ARMORY = 8;
    public static final int SCREEN_SHOP = 9;
    public static final int SCREEN_SETTINGS = 10;
    public static final int SCREEN_ACCOUNT = 11;
    public static final int SCREEN_INTERSTITIAL = 12;
    public static final int SCREEN_DAILY = 13;
    public static final int SCREEN_SPLASH = 14;
    public static final int SCREEN_LEADERBOARD = 15;
    /**
     * Starts on the splash; stepSimulation moves to home or onboarding once splashTimer runs out.
     */
    public int screen = SCREEN_SPLASH;
    public int onboardingPage = 0;
    public int stagesScrollPage = 0;

    // ───────── Player profile ─────────
    public int walletCoins;
    public int highScore;
    /**
     * Never below 1 after loading; stages 1..unlockedStage can be started, and clearing the
     * highest one raises it by one.
     */
    public int unlockedStage;
    /**
     * Kept within 1..unlockedStage and persisted as "last_stage"; it picks the stage for the home
     * preview and for startStage.
     */
    public int homeStageCursor = 1;
    public boolean soundOn = true, musicOn = true, vibOn = true;
    public boolean onboardingSeen = false;

    // ───────── Upgrades ─────────
    public int cannonDmgLv, fireRateLv, bastionHpLv;
    /**
     * The 100 defaults are replaced by getMaxBastionHp whenever a preview or stage is built.
     */
    public int bastionHp = 100, bastionMaxHp = 100;

    // ───────── Citadel Skins ─────────
    public static final String[] SKIN_NAMES = {"AEGIS MK-I","SOLAR VANGUARD","VOID SENTINEL","HYPERION PRIME"},
        SKIN_SUBTITLES = {"Titanium Citadel · Cyan Core Cannon","Solar Gold Bastion · +12% Cannon Damage",
            "Obsidian Fortress · +15% Shield Armor","Nova Spec-Ops · +15% Fire Rate & Crit"};
    /**
     * Parallel to SKIN_NAMES; skin i is owned when bit i of unlockedSkinsMask is set, and the
     * default mask 1 makes the free skin 0 owned from the start.
     */
    public static final int[] SKIN_COSTS = {0, 150, 300, 480};
    /**
     * Skin 1 raises cannon damage, skin 2 raises max HP by 15% and skin 3 raises fire rate and
     * volley damage, as applied in the combat code below.
     */
    public int selectedSkin = 0, unlockedSkinsMask = 1;

    // ───────── Wave state ─────────
    public StageData stage;
    /**
     * Meteors spawn only while their waveIndex equals currentWave; selectDraftChoice advances both
     * fields together.
     */
    public int currentWave = 0, waveIndex = 0, totalWaves = 3;
    /**
     * Share of all stage meteors that are dead, clamped to 0..1, recomputed each playing tick.
     */
    public float waveProgress = 0f;
    /**
     * Seconds since the current wave began; each meteor spawns once this passes its spawnDelay,
     * and it resets when a draft card is picked.
     */
    private float waveElapsed = 0f;

    // ───────── Aim / Combat ─────────
    public float aimNormX = 0.5f, aimNormY = 0.35f, aimWorldX = 0f, aimWorldY = 8.5f;
    /**
     * The drawn angle eases toward the target each tick, so the cannon turns smoothly instead of
     * snapping to the touch.
     */
    public float aimAngleRad = 0f, targetAimAngleRad = 0f;

    // ───────── Draft ─────────
    public boolean draftActive = false;
    /**
     * Filled when a wave empties and cleared when a card is picked; draftActive pauses wave logic
     * until then.
     */
    public final List<DraftCard> draftChoices = new ArrayList<>();
    /**
     * Indexed by the StageWaveEngine.CARD_* constants and reset per stage with the basic cannon at
     * level 1; selectDraftChoice caps each entry at 6.
     */
    public final int[] turretLevels = new int[6];

    /**
     * Seconds until each weapon may fire again; a weapon fires when its value reaches zero and
     * then reloads to its interval.
     */
    private float cannonCooldown = 0f, laserCooldown = 0f, lightningCooldown = 0f, missileCooldown = 0f;
    /**
     * Overdrive beams pulse every 0.09 s, and meteor trail particles spawn at most once every 0.06
     * s.
     */
    private float overdriveTickCooldown = 0f, flameTrailTimer = 0f;
    /**
     * Short visual timers set on events and counted down to zero on every screen.
     */
    public float muzzleTimer = 0f, shieldFlashTimer = 0f, hitFlashTimer = 0f, cameraShakeTimer = 0f;
    public float animTime = 0f;

    // ───────── End-game stats ─────────
    public int runScore = 0, runKills = 0, runCoinsEarned = 0;
    /**
     * Wall-clock start of the run, used for the elapsed seconds reported when the stage ends.
     */
    public long runStartMs = 0L;
    /**
     * Breakdown of the last victory payout; the tier bonus is whatever computeStageWinCoins gave
     * beyond the base and per-star parts.
     */
    public int lastEarnedCoins = 0, lastBaseCoins = 0, lastStarCoins = 0, lastTierBonusCoins = 0, lastEarnedStars = 3;
    /**
     * A run gets one revive; the second fall goes straight to game over.
     */
    public boolean reviveUsedThisRun = false;

    // Interstitial ad state
    public boolean pendingInterstitial = false;
    /**
     * Records which AD_MODE_* value the ad screen was opened for.
     */
    public int activeAdMode = AD_MODE_INTERSTITIAL;
    public static final int AD_MODE_INTERSTITIAL = 0;
    public static final int AD_MODE_REWARD_SHOP = 1;
    public static final int AD_MODE_REWARD_REVIVE = 2;
    public static final int AD_MODE_REWARD_VICTORY_2X = 3;
    public static final int AD_MODE_REWARD_DAILY_2X = 4;
    /**
     * Counts down only while the screen is SCREEN_INTERSTITIAL.
     */
    public float interstitialTimer = 0f;
    public float splashTimer = 1.45f;
    /**
     * Screen requested by startRewardedAd for after the ad.
     */
    public int nextScreenAfterAd = SCREEN_HOME;

    /**
     * Text shown while toastTimer is positive; showToast sets 2.4 seconds.
     */
    public String toastBanner = "";
    public float toastTimer = 0f;

    // ───────── Overdrive & combo ─────────
    public float overdriveMeter = 0f, overdriveTimer = 0f;
    /**
     * Each kill adds one and refills comboTimer to 2.5 s; the count drops to 0 when the timer
     * expires.
     */
    public int comboCount = 0;
    public float comboTimer = 0f;
    public boolean victoryDoubleClaimed = false;

    // ───────── Campaign stars ─────────
    private int cachedTotalStars = 0;

    // ───────── Leaderboard ─────────
    public boolean lbLoading = false;
    /**
     * Always upper case after loadSpotlight; "DAILY" and "MONTHLY" pick their own local score
     * tables and any other value uses the third table.
     */
    public String lbPeriod = "DAILY";
    /**
     * At most 10 rows, from the server or from buildLocalSimulatedSpotlight.
     */
    public final List<RankRow> lbTop10 = new ArrayList<>();
    /**
     * A rank of 0 means no rank is shown, which is what offline sessions set.
     */
    public int lbMyRank = 0, lbMyScore = 0, lbPointsToTop10 = 100, lbTotalPlayers = 10;
    public boolean lbMyInTop10 = false, lbFromServer = false, lbChampCanEdit = false, lbChampIsBot = true;
    public String lbChampName = "Nova_Cmdr", lbChampMsg = "Defend the citadel to claim the Crown today!";
    public int lbChampScore = 4850;
    public long lastManualLbRefreshMs = 0L;
    /**
     * Daily champion shown no matter which period is selected; only daily data updates it.
     */
    public String potdName = "Nova_Cmdr", potdMsg = lbChampMsg;
    public int potdScore = lbChampScore;

    // ───────── Runtime entities ─────────
    public final List<Projectile> projectiles = new ArrayList<>();
    /**
     * Beams only draw; their damage is applied once when they are created.
     */
    public final List<LaserBeam> laserBeams = new ArrayList<>();
    public final List<LightningArc> lightningArcs = new ArrayList<>();
    public final List<DroneUnit> drones = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<FloatText> floatTexts = new ArrayList<>();
    /**
     * Fragments made during a tick wait here and join stage.meteors after the movement loop, so
     * they start moving on the next tick.
     */
    private final List<MeteorUnit> pendingSplits = new ArrayList<>();

    // ───────── Camera & Math matrices ─────────
    public final float[] viewMatrix = new float[16];
    public final float[] projMatrix = new float[16];
    public final float[] vpMatrix = new float[16];
    /**
     * Used by setAimTargetNorm to unproject touches, and only while hasInvVp is true.
     */
    public final float[] invVpMatrix = new float[16];
    public boolean hasInvVp = false;
    /**
     * Pixel size that project maps normalized device coordinates onto.
     */
    public int viewportW = 1080, viewportH = 1920;

    /**
     * Drives draft offers, particle and arc jitter, and the chance of showing a damage number.
     */
    private final Random rng = new Random();

    /**
     * Style 0 is a cannon shot, 1 a drone shot and 2 a homing missile with splash; target is only
     * read for style 2, and life is seconds before removal.
     */
    public static class Projectile {
        public float x, y, z, vx, vy, vz, life = 2.4f, splashRadius = 0f;
        public int dmg, style;
        public MeteorUnit target;
    }

    public static class LaserBeam {
        public float x0, y0, z0, x1, y1, z1, width, r, g, b, life, maxLife;
    }

    /**
     * Polyline points: the start point, then a jittered midpoint and the hit point for each jump.
     */
    public static class LightningArc {
        public float life, maxLife;
        public final List<float[]> points = new ArrayList<>();
    }

    /**
     * phase is the angle on the orbit around the citadel that stepSupportTurrets advances each
     * tick.
     */
    public static class DroneUnit {
        public float x, y, z, phase, fireCooldown;
    }

    /**
     * Only explosion particles use gravity; trail and missile smoke particles drift at a constant
     * velocity.
     */
    public static class Particle {
        public float x, y, z, vx, vy, vz, size, life, maxLife, r, g, b;
        public boolean gravity = true;
    }

    /**
     * Rises at 1.25 units per second until life runs out.
     */
    public static class FloatText {
        public float x, y, z, life = 1f;
        public String text;
        public int color;
    }

    public static class RankRow {
        public int rank, score;
        public String username;
        public boolean isCurrentUser, isBot;
    }

    /**
     * Order matters: the profile loads before prepareHomePreview needs the upgrade levels for max
     * HP, and totals are recomputed before the first snapshot is built.
     */
    public StarfallWorld(Context context, UiFeedback feedback) {
        this.context = context.getApplicationContext();
        this.feedback = feedback;
        prefs = this.context.getSharedPreferences("ags_starfall_bastion_v1", Context.MODE_PRIVATE);
        config = GameConfig.load(this.context);
        monetization = new MonetizationManager(prefs, config);
        api = new AgsApiClient(prefs);
        retention = new RetentionEngine(this.context, prefs, api);
        sound = new SoundEngine(this.context);
        // A new install starts with 120 coins.
        walletCoins = prefs.getInt("wallet_coins", 120);
        highScore = prefs.getInt("high_score", 0);
        // Clamps guard against missing or zero values: stage and upgrade levels are at least 1,
        // and the cursor stays within the unlocked stages.
        unlockedStage = Math.max(1, prefs.getInt("unlocked_stage", 1));
        homeStageCursor = Math.max(1, Math.min(unlockedStage, prefs.getInt("last_stage", 1)));
        cannonDmgLv = Math.max(1, prefs.getInt("up_dmg_lv", 1));
        fireRateLv = Math.max(1, prefs.getInt("up_rate_lv", 1));
        bastionHpLv = Math.max(1, prefs.getInt("up_hp_lv", 1));
        // Clamped only to the skin array range here.
        selectedSkin = Math.max(0, Math.min(3, prefs.getInt("selected_skin", 0)));
        unlockedSkinsMask = prefs.getInt("unlocked_skins_mask", 1);
        soundOn = prefs.getBoolean("pref_sound", true);
        musicOn = prefs.getBoolean("pref_music", true);
        vibOn = prefs.getBoolean("pref_vib", true);
        onboardingSeen = prefs.getBoolean("onboarding_done", false);
        sound.setMuted(!soundOn);
        sound.setMusicMuted(!musicOn);
        recomputeTotalStars();
        prepareHomePreview();
        splashTimer = 1.45f;
        screen = SCREEN_SPLASH;
        api.savePendingSnapshot(buildProgressSnapshot(), false);
        // The cloud sync is attempted only when the API client allows it on launch.
        if (api.shouldAutoSyncOnLaunch()) syncCloudProgress(false, false);
        // Shows cached or locally built rankings at once and refreshes from the network only if
        // due.
        loadSpotlight(lbPeriod, false, false);
    }

    public Context getContext() { return context; }
    /**
     * Worked example: HP level 4 gives 100 + 3*30 = 190, skin 2 makes it round(218.5) = 219, and a
     * shield card at level 2 adds 40 for 259.
     */
    public int getMaxBastionHp() {
        int base = 100 + (bastionHpLv - 1) * 30;
        if (selectedSkin == 2) base = Math.round(base * 1.15f);
        return base + turretLevels[StageWaveEngine.CARD_BASE_SHIELD] * 20;
    }
    /**
     * Cost grows linearly with the current level, so going from level 3 to 4 costs 3 *
     * upgradeBaseCoins; a level below 1 is priced as 1.
     */
    public int getUpgradeCost(int lv) { return config.upgradeBaseCoins * Math.max(1, lv); }

    // ═══════════ UPGRADES & SKINS ═══════════
    public synchronized boolean upgradeCannonDmg() {
        // All three upgrade methods share this pattern: stop at level 10 or when coins fall short,
        // otherwise charge, raise the level and persist.
        if (cannonDmgLv >= 10) { showToast("Cannon Damage at MAX LV!"); return false; }
        int cost = getUpgradeCost(cannonDmgLv);
        if (walletCoins < cost) { showToast("Need " + cost + " AGS!"); return false; }
        walletCoins -= cost; cannonDmgLv++;
        sound.playUpgrade(); saveProgress(); showToast("Cannon Damage LV " + cannonDmgLv + "!");
        return true;
    }

    /**
     * Same cap, pricing and save as the cannon damage upgrade; the new level affects cannonRate in
     * stepSimulation.
     */
    public synchronized boolean upgradeFireRate() {
        if (fireRateLv >= 10) { showToast("Fire Rate at MAX LV!"); return false; }
        int cost = getUpgradeCost(fireRateLv);
        if (walletCoins < cost) { showToast("Need " + cost + " AGS!"); return false; }
        walletCoins -= cost; fireRateLv++;
        sound.playUpgrade(); saveProgress(); showToast("Fire Rate LV " + fireRateLv + "!");
        return true;
    }

    public synchronized boolean upgradeBastionHp() {
        if (bastionHpLv >= 10) { showToast("Bastion Shield at MAX LV!"); return false; }
        int cost = getUpgradeCost(bastionHpLv);
        if (walletCoins < cost) { showToast("Need " + cost + " AGS!"); return false; }
        walletCoins -= cost; bastionHpLv++;
        // Refills HP to the new maximum at once, including during a run.
        bastionHp = bastionMaxHp = getMaxBastionHp();
        sound.playUpgrade(); saveProgress(); showToast("Bastion Shield LV " + bastionHpLv + "!");
        return true;
    }

    /**
     * An owned skin is simply equipped; otherwise it is bought for its SKIN_COSTS price and
     * equipped in the same call.
     */
    public synchronized boolean selectOrBuySkin(int idx) {
        if (idx < 0 || idx >= 4) return false;
        if (isSkinUnlocked(idx)) { selectedSkin = idx; sound.playClick(); saveProgress(); showToast("Equipped: " + SKIN_NAMES[idx]); return true; }
        int cost = SKIN_COSTS[idx];
        if (walletCoins < cost) { showToast("Need " + cost + " AGS to unlock!"); return false; }
        // Setting the skin's bit marks it owned for isSkinUnlocked and for the cloud snapshot.
        walletCoins -= cost; unlockedSkinsMask |= (1 << idx); selectedSkin = idx;
        sound.playUpgrade(); saveProgress(); showToast("Unlocked " + SKIN_NAMES[idx] + "!"); return true;
    }

    /**
     * Writes every profile field and queues a cloud snapshot; per-stage stars are not written here
     * but under "stars_lv_N" keys by onStageCleared and applyCloudProgress.
     */
    public synchronized void saveProgress() {
        prefs.edit().putInt("wallet_coins", walletCoins).putInt("high_score", highScore)
            .putInt("unlocked_stage", unlockedStage).putInt("last_stage", homeStageCursor)
            .putInt("up_dmg_lv", cannonDmgLv).putInt("up_rate_lv", fireRateLv).putInt("up_hp_lv", bastionHpLv)
            .putInt("selected_skin", selectedSkin).putInt("unlocked_skins_mask", unlockedSkinsMask)
            .putBoolean("pref_sound", soundOn).putBoolean("pref_music", musicOn).putBoolean("pref_vib", vibOn)
            .putBoolean("onboarding_done", onboardingSeen).apply();
        api.savePendingSnapshot(buildProgressSnapshot(), true);
    }

    public synchronized JSONObject buildProgressSnapshot() {
        JSONObject snap = new JSONObject();
        try {
            snap.put("unlockedStage", unlockedStage); snap.put("highScore", highScore);
            snap.put("localCoins", walletCoins); snap.put("cannonDmgLv", cannonDmgLv);
            snap.put("fireRateLv", fireRateLv); snap.put("bastionHpLv", bastionHpLv);
            snap.put("unlockedSkinsMask", unlockedSkinsMask); snap.put("selectedSkin", selectedSkin);
            // The ads-removed flag is written under two keys, and applyCloudProgress accepts
            // either one.
            boolean adsGone = monetization.areAdsRemoved();
            snap.put("adsRemoved", adsGone); snap.put("noAdsForever", adsGone);
            JSONObject starsObj = new JSONObject();
            // Only stages with at least one star are included, keyed by stage number as a string,
            // for example {"1":3,"2":2}.
            for (int i = 1; i <= Math.max(unlockedStage, StageWaveEngine.HANDCRAFTED_COUNT); i++) {
                int st = getStageStars(i);
                if (st > 0) starsObj.put(String.valueOf(i), st);
            }
            snap.put("stageStars", starsObj);
        } catch (Exception ignored) {}
        return snap;
    }

    /**
     * Merge rules: stage, score and upgrade levels take the larger of the local and server values,
     * skins are OR-ed, stars only rise, and coins take the server value when it is present.
     */
    public synchronized void applyCloudProgress(JSONObject cloudJson) {
        if (cloudJson == null) return;
        JSONObject sd = cloudJson.optJSONObject("saveData");
        boolean srvAds = cloudJson.optBoolean("noAdsForever", false) || cloudJson.optBoolean("adsRemoved", false)
            || (sd != null && (sd.optBoolean("adsRemoved", false) || sd.optBoolean("noAdsForever", false)));
        // Ad removal only ever turns on here, and any interstitial already queued is dropped.
        if (srvAds && !monetization.areAdsRemoved()) { monetization.unlockRemoveAds(); pendingInterstitial = false; }
        // Without a saveData object only the coin balance is merged, and only upward; "gameCoins"
        // is preferred over "cloudAgc".
        if (sd == null) {
            int ag = cloudJson.optInt("gameCoins", cloudJson.optInt("cloudAgc", walletCoins));
            if (ag > walletCoins) { walletCoins = ag; prefs.edit().putInt("wallet_coins", walletCoins).apply(); }
            api.savePendingSnapshot(buildProgressSnapshot(), false); return;
        }
        unlockedStage = Math.max(unlockedStage, sd.optInt("unlockedStage", unlockedStage));
        // Re-clamped after the unlocked stage may have changed.
        homeStageCursor = Math.min(unlockedStage, Math.max(1, homeStageCursor));
        highScore = Math.max(highScore, sd.optInt("highScore", highScore));
        cannonDmgLv = Math.max(cannonDmgLv, sd.optInt("cannonDmgLv", cannonDmgLv));
        fireRateLv = Math.max(fireRateLv, sd.optInt("fireRateLv", fireRateLv));
        bastionHpLv = Math.max(bastionHpLv, sd.optInt("bastionHpLv", bastionHpLv));
        unlockedSkinsMask |= sd.optInt("unlockedSkinsMask", 1);
        int srvSkin = sd.optInt("selectedSkin", selectedSkin);
        // The server's skin is adopted only when it is owned after the mask merge.
        if (isSkinUnlocked(srvSkin)) selectedSkin = srvSkin;
        // Unlike the max-merges above, localCoins replaces the wallet outright, floored at 0, so
        // it can lower the balance.
        if (sd.has("localCoins")) walletCoins = Math.max(0, sd.optInt("localCoins", walletCoins));
        JSONObject starsObj = sd.optJSONObject("stageStars");
        SharedPreferences.Editor ed = prefs.edit().putInt("wallet_coins", walletCoins)
            .putInt("high_score", highScore).putInt("unlocked_stage", unlockedStage)
            .putInt("last_stage", homeStageCursor).putInt("up_dmg_lv", cannonDmgLv)
            .putInt("up_rate_lv", fireRateLv).putInt("up_hp_lv", bastionHpLv)
            .putInt("selected_skin", selectedSkin).putInt("unlocked_skins_mask", unlockedSkinsMask);
        if (starsObj != null) {
            Iterator<String> it = starsObj.keys();
            while (it.hasNext()) { String k = it.next(); int sv = starsObj.optInt(k, 0);
                // A stage's stars are written only when the server value beats the stored one.
                if (sv > prefs.getInt("stars_lv_" + k, 0)) ed.putInt("stars_lv_" + k, sv); }
        }
        // Totals are recomputed and the merged state is queued again as the pending snapshot.
        ed.apply(); recomputeTotalStars(); api.savePendingSnapshot(buildProgressSnapshot(), false);
    }

    /**
     * Re-scopes ad removal to the signed-in user id, or "" when offline, then reloads rankings for
     * the new identity.
     */
    public synchronized void onAccountSessionChanged() {
        monetization.setActiveUserScope(api.isOnlineSession() ? api.getUserId() : "");
        if (monetization.areAdsRemoved()) pendingInterstitial = false;
        loadSpotlight(lbPeriod, false, false);
    }

    /**
     * A non-forced call follows the same auto-sync gate as launch; an error only shows a toast and
     * leaves local state unchanged.
     */
    public void syncCloudProgress(boolean force, boolean showToastResult) {
        if (!force && !api.shouldAutoSyncOnLaunch()) return;
        if (!api.isOnlineSession()) { if (showToastResult) showToast("Offline mode — saved locally (" + walletCoins + " AGS)"); return; }
        api.syncGameProgress(AgsApiClient.GAME_SLUG, buildProgressSnapshot(), new AgsApiClient.ApiCallback() {
            // The callback merges through the synchronized applyCloudProgress, so server data is
            // applied under the instance lock.
            @Override public void onSuccess(JSONObject data) { applyCloudProgress(data);
                if (showToastResult) showToast("Synced! Sector " + unlockedStage + " · " + walletCoins + " AGS"); }
            @Override public void onError(String msg) { if (showToastResult) showToast("Sync failed: " + msg); }
        });
    }

    /**
     * When the API client asks for a flush, it forces a sync regardless of the launch gate.
     */
    public void flushCloudOnBackground() { if (api.shouldFlushOnStop()) syncCloudProgress(true, false); }

    public int getStageStars(int level) { return prefs.getInt("stars_lv_" + level, 0); }
    /**
     * Sums stars over stages 1..max(unlockedStage, HANDCRAFTED_COUNT), the same range the snapshot
     * uses.
     */
    public synchronized void recomputeTotalStars() {
        int total = 0, maxP = Math.max(unlockedStage, StageWaveEngine.HANDCRAFTED_COUNT);
        for (int i = 1; i <= maxP; i++) total += getStageStars(i);
        cachedTotalStars = total;
    }
    public int getTotalStars() { return cachedTotalStars; }

    // ═══════════ SPOTLIGHT LEADERBOARD ═══════════
    public void loadSpotlight(String period, boolean force, boolean showToastResult) {
        if (period == null || period.isEmpty()) period = "DAILY";
        period = period.toUpperCase(Locale.US);
        synchronized (this) {
            lbPeriod = period;
            JSONObject cached = api.getCachedSpotlight(period);
            if (cached != null) applySpotlightJson(cached, period);
            else buildLocalSimulatedSpotlight(period);
        }
        // The network is contacted only when forced or when the API client says this period is
        // due.
        if (force || api.shouldAutoRefreshSpotlight(period)) {
            synchronized (this) { lbLoading = true; }
            boolean online = api.isOnlineSession();
            final String pLock = period;
            // Offline sessions report a score of 0, so the request does not carry the local high
            // score.
            api.fetchChampionSpotlight(period, online ? highScore : 0, force, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject data) { synchronized (StarfallWorld.this) { lbLoading = false;
                    // A late response applies only if the user is still viewing that period, or if
                    // it is daily data that feeds the player of the day.
                    if (pLock.equals(lbPeriod) || "DAILY".equals(pLock)) applySpotlightJson(data, pLock); }
                    if (showToastResult) { sound.playCoin(); showToast("Rankings refreshed!"); } }
                @Override public void onError(String message) { synchronized (StarfallWorld.this) { lbLoading = false;
                    // On failure existing rows stay; the local table is built only if nothing is
                    // shown.
                    if (lbTop10.isEmpty()) buildLocalSimulatedSpotlight(pLock); }
                    if (showToastResult) showToast("Offline preview shown (server unreachable)"); }
            });
        }
    }

    public synchronized void applySpotlightJson(JSONObject data, String period) {
        if (data == null) return;
        JSONObject champ = data.optJSONObject("champion");
        JSONObject champsContainer = data.optJSONObject("champions");
        // The daily champion comes from "champions.daily" when that container exists, otherwise
        // from "champion" when this response is for DAILY.
        JSONObject dayChamp = champsContainer != null ? champsContainer.optJSONObject("daily") : ("DAILY".equals(period) ? champ : null);
        if (dayChamp != null) {
            potdName = dayChamp.optString("username", potdName); potdScore = dayChamp.optInt("score", potdScore);
            potdMsg = dayChamp.optString("message", potdMsg); }
        // For a period the user is not viewing, only the player of the day is updated.
        if (!period.equals(lbPeriod)) return;
        boolean online = api.isOnlineSession(); lbFromServer = true;
        if (champ != null) {
            lbChampName = champ.optString("username", "Nova_Cmdr"); lbChampScore = champ.optInt("score", 4850);
            lbChampMsg = champ.optString("message", "Defend the citadel to claim the Crown today!");
            // Editing the champion quote is only offered to online sessions.
            lbChampCanEdit = online && champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false); }
        lbTop10.clear();
        JSONArray top = data.optJSONArray("top10");
        if (top != null) {
            // At most 10 rows are read; a row without "rank" takes its position plus one.
            for (int i = 0; i < Math.min(10, top.length()); i++) {
                JSONObject row = top.optJSONObject(i); if (row == null) continue;
                RankRow rr = new RankRow(); rr.rank = row.optInt("rank", i + 1);
                rr.username = row.optString("username", "Commander"); rr.score = row.optInt("score", 0);
                rr.isCurrentUser = online && row.optBoolean("isCurrentUser", false);
                rr.isBot = row.optBoolean("isBot", false); lbTop10.add(rr);
            }
        }
        // An empty list falls back to the local simulated table.
        if (lbTop10.isEmpty()) { buildLocalSimulatedSpotlight(period); return; }
        // Total players is never fewer than the rows shown.
        lbTotalPlayers = Math.max(lbTop10.size(), data.optInt("totalPlayers", lbTop10.size()));
        if (online) {
            JSONObject myRank = data.optJSONObject("myRank");
            if (myRank != null) {
                lbMyRank = myRank.optInt("rank", lbTotalPlayers + 1); lbMyScore = myRank.optInt("score", highScore);
                // When the server gives no inTop10 flag, it is derived from rank <= 10.
                lbMyInTop10 = myRank.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = myRank.optInt("pointsToTop10", 0);
            } else computeLocalMyRank();
        } else { lbMyRank = 0; lbMyScore = 0; lbMyInTop10 = false; lbPointsToTop10 = 0; lbChampCanEdit = false; }
    }

    /**
     * Builds rankings without a server: 10 bots with fixed scores per period, plus the player if
     * online with a positive high score, trimmed back to 10 rows.
     */
    public synchronized void buildLocalSimulatedSpotlight(String period) {
        String[] botNames = {"Nova_Cmdr","Kofi_Blaze","Amina_K","Orion_Ace","Sora_Zen","Tarek_88","Vega_Prime","Chloe_M","Darius_X","Lina_Star"};
        int[] baseScores = "DAILY".equals(period) ? new int[]{4850,4220,3690,3140,2720,2310,1980,1640,1320,1080}
            : "MONTHLY".equals(period) ? new int[]{14800,12950,11200,9650,8400,7300,6250,5400,4650,3950}
            : new int[]{32500,28800,25200,21800,18600,15900,13500,11400,9600,8200};
        // Name rotation offset from the local day key and period, so bot names shift daily but
        // stay the same within a day.
        int hash = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % 10;
        boolean online = api.isOnlineSession(); String cName = online ? api.getUsername() : "";
        List<RankRow> combined = new ArrayList<>();
        // Scores stay tied to slots from highest to lowest; only the names rotate.
        for (int i = 0; i < 10; i++) { RankRow rr = new RankRow(); rr.username = botNames[(hash+i)%10]; rr.score = baseScores[i]; rr.isBot = true; rr.isCurrentUser = false; combined.add(rr); }
        if (online && highScore > 0) {
            RankRow me = new RankRow(); me.username = cName; me.score = highScore; me.isBot = false; me.isCurrentUser = true;
            int pos = combined.size();
            // The player goes before the first bot whose score they equal or beat; with 3000 on
            // DAILY, 2720 is the first such score, so they sit at index 4, rank 5.
            for (int idx = 0; idx < combined.size(); idx++) { if (highScore >= combined.get(idx).score) { pos = idx; break; } }
            combined.add(pos, me);
        }
        lbFromServer = false; lbTop10.clear();
        // Ranks are renumbered 1..10, and the 11th entry, if any, is dropped.
        for (int i = 0; i < Math.min(10, combined.size()); i++) { RankRow row = combined.get(i); row.rank = i+1; lbTop10.add(row); }
        lbTotalPlayers = Math.max(10, combined.size());
        RankRow champ = lbTop10.get(0); lbChampName = champ.username; lbChampScore = champ.score;
        // Quote saved per period, used only when the player holds first place.
        String savedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = online && champ.isCurrentUser; lbChampIsBot = champ.isBot;
        lbChampMsg = (online && champ.isCurrentUser && !savedMsg.isEmpty()) ? savedMsg
            : (online && champ.isCurrentUser) ? "Reigning #1 Champion! Tap Edit to set your quote!"
            : "Defend the citadel to claim the Crown today!";
        // Daily rankings also set the player of the day.
        if ("DAILY".equals(period)) { potdName = lbChampName; potdScore = lbChampScore; potdMsg = lbChampMsg; }
        if (online) computeLocalMyRank(); else { lbMyRank = 0; lbMyScore = 0; lbMyInTop10 = false; lbPointsToTop10 = 0; }
    }

    /**
     * Estimates the player's rank against the shown rows: a listed entry wins, otherwise it counts
     * scores above highScore.
     */
    private void computeLocalMyRank() {
        lbMyScore = highScore; lbMyInTop10 = false;
        // The lowest shown score is the bar for the top 10, or 1000 when there are no rows.
        int ceiling = lbTop10.isEmpty() ? 1000 : lbTop10.get(lbTop10.size()-1).score;
        for (int i = 0; i < lbTop10.size(); i++) if (lbTop10.get(i).isCurrentUser) { lbMyRank = lbTop10.get(i).rank; lbMyInTop10 = true; lbPointsToTop10 = 0; return; }
        int ahead = 0; for (int i = 0; i < lbTop10.size(); i++) if (lbTop10.get(i).score > highScore) ahead++;
        // Example with a bar of 1080 and highScore 500: 10 scores are higher, so rank = 11 +
        // 580/120 = 15 and the player needs 581 points.
        if (ahead < 10 && highScore > 0) { lbMyRank = ahead+1; lbMyInTop10 = true; lbPointsToTop10 = 0; }
        else { lbMyRank = Math.max(11, 11 + Math.max(1, ceiling - highScore)/120); lbPointsToTop10 = Math.max(1, ceiling - highScore + 1); lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank); }
    }

    /**
     * Steps through owned skins in direction dir, wrapping around, and needs at least two owned;
     * +4 keeps the modulo non-negative when dir is -1.
     */
    public synchronized void cycleUnlockedSkin(int dir) {
        int n = 0; for (int i = 0; i < 4; i++) if (isSkinUnlocked(i)) n++;
        if (n <= 1) { showToast("Unlock more Citadel Skins in Armory!"); return; }
        int cur = selectedSkin;
        for (int attempt = 0; attempt < 4; attempt++) { cur = (cur + dir + 4) % 4;
            if (isSkinUnlocked(cur)) { selectedSkin = cur; saveProgress(); sound.playClick(); showToast("Citadel: " + SKIN_NAMES[cur]); return; } }
    }
    /**
     * Indexes outside 0..3 count as not owned.
     */
    public boolean isSkinUnlocked(int idx) { return idx >= 0 && idx < 4 && (unlockedSkinsMask & (1 << idx)) != 0; }

    public synchronized void showToast(String text) { toastBanner = text; toastTimer = 2.4f; }

    // ═══════════ STAGE LIFECYCLE & WAVES ═══════════
    public synchronized void prepareHomePreview() {
        // Builds the cursor's stage as a backdrop without starting a run: the screen, run stats
        // and cooldowns are left untouched.
        stage = StageWaveEngine.buildStage(homeStageCursor);
        totalWaves = stage.totalWaves; currentWave = 0; waveIndex = 0; waveProgress = 0f;
        // Turret levels are reset before getMaxBastionHp because the shield card level adds HP.
        for (int i = 0; i < 6; i++) turretLevels[i] = 0; turretLevels[StageWaveEngine.CARD_AEROBLAST] = 1;
        bastionHp = bastionMaxHp = getMaxBastionHp();
        aimNormX = 0.5f; aimNormY = 0.36f; aimWorldX = 0f; aimWorldY = 8.5f; aimAngleRad = 0f; targetAimAngleRad = 0f;
        draftActive = false; draftChoices.clear();
        projectiles.clear(); laserBeams.clear(); lightningArcs.clear(); drones.clear();
        particles.clear(); floatTexts.clear(); pendingSplits.clear();
        muzzleTimer = shieldFlashTimer = hitFlashTimer = cameraShakeTimer = 0f;
    }

    public synchronized void startStage(int level) {
        // The requested level is clamped to the unlocked range, and the clamped value becomes the
        // saved cursor.
        homeStageCursor = Math.max(1, Math.min(unlockedStage, level));
        stage = StageWaveEngine.buildStage(homeStageCursor);
        totalWaves = stage.totalWaves; currentWave = 0; waveIndex = 0; waveElapsed = 0f; waveProgress = 0f;
        for (int i = 0; i < 6; i++) turretLevels[i] = 0; turretLevels[StageWaveEngine.CARD_AEROBLAST] = 1;
        bastionHp = bastionMaxHp = getMaxBastionHp();
        aimNormX = 0.5f; aimNormY = 0.35f; aimWorldX = 0f; aimWorldY = 8.5f; aimAngleRad = 0f; targetAimAngleRad = 0f;
        draftActive = false; draftChoices.clear();
        projectiles.clear(); laserBeams.clear(); lightningArcs.clear(); drones.clear();
        particles.clear(); floatTexts.clear(); pendingSplits.clear();
        // The first shots come after short delays; support turrets use their cooldowns only once
        // drafted.
        cannonCooldown = 0.25f; laserCooldown = 0.6f; lightningCooldown = 1f; missileCooldown = 1.2f;
        overdriveTickCooldown = muzzleTimer = shieldFlashTimer = hitFlashTimer = cameraShakeTimer = 0f;
        runScore = 0; runKills = 0; runCoinsEarned = 0; runStartMs = System.currentTimeMillis();
        reviveUsedThisRun = false; overdriveMeter = 0f; overdriveTimer = 0f; comboCount = 0; comboTimer = 0f; victoryDoubleClaimed = false;
        // Saving here stores the chosen stage as "last_stage".
        screen = SCREEN_PLAYING; saveProgress();
    }

    /**
     * Takes a touch in normalized screen coordinates (0 at left and top) and turns it into a world
     * aim point and target angle.
     */
    public synchronized void setAimTargetNorm(float nx, float ny) {
        aimNormX = Math.max(0.02f, Math.min(0.98f, nx)); aimNormY = Math.max(0.05f, Math.min(0.86f, ny));
        // Linear fallback mapping: a touch at (0.5, 0.35) gives world (0, 0.65*12.2 + 1.6 = 9.53).
        float wx = (aimNormX - 0.5f) * 7.6f; float wy = (1f - aimNormY) * 12.2f + 1.6f;
        // When the inverse view-projection is known, intersect the touch ray with the z = 0 plane
        if (hasInvVp) {
            // Screen y grows downward while NDC y grows upward, hence the flip.
            float ndcX = aimNormX * 2f - 1f; float ndcY = 1f - (aimNormY * 2f);
            float[] nearClip = {ndcX, ndcY, -1f, 1f}; float[] farClip = {ndcX, ndcY, 1f, 1f};
            float[] nearWorld = new float[4]; float[] farWorld = new float[4];
            // Unprojects the touch at the near and far clip planes to get a world-space ray.
            Matrix.multiplyMV(nearWorld, 0, invVpMatrix, 0, nearClip, 0);
            Matrix.multiplyMV(farWorld, 0, invVpMatrix, 0, farClip, 0);
            // Near-zero w would make the perspective divide blow up, so the fallback is kept.
            if (Math.abs(nearWorld[3]) > 1e-5f && Math.abs(farWorld[3]) > 1e-5f) {
                float nx0 = nearWorld[0]/nearWorld[3]; float ny0 = nearWorld[1]/nearWorld[3]; float nz0 = nearWorld[2]/nearWorld[3];
                float nx1 = farWorld[0]/farWorld[3]; float ny1 = farWorld[1]/farWorld[3]; float nz1 = farWorld[2]/farWorld[3];
                float dz = nz1 - nz0;
                // t is where the ray crosses z = 0; only crossings with t between 0 and 1.2
                // replace the fallback.
                if (Math.abs(dz) > 1e-4f) { float t = (0f - nz0)/dz;
                    if (t > 0f && t < 1.2f) { wx = nx0 + (nx1-nx0)*t; wy = ny0 + (ny1-ny0)*t; } }
            }
        }
        // Keeps the aim point inside the play field.
        aimWorldX = Math.max(-4.5f, Math.min(4.5f, wx)); aimWorldY = Math.max(2.15f, Math.min(15.5f, wy));
        // Angle from vertical around the cannon pivot near y = 1.55: aim (3, 4.55) gives atan2(3,
        // 3) of about 0.785 rad; the result is capped at ±1.18 rad.
        targetAimAngleRad = Math.max(-1.18f, Math.min(1.18f, (float)Math.atan2(aimWorldX, Math.max(0.6f, aimWorldY - 1.55f))));
    }

    public boolean isOverdriveReady() { return overdriveTimer <= 0f && overdriveMeter >= 100f; }

    public synchronized boolean triggerOverdrive() {
        // Overdrive can only start in active play, outside a draft, with a full meter and no
        // overdrive running.
        if (screen != SCREEN_PLAYING || draftActive || overdriveTimer > 0f || overdriveMeter < 100f) return false;
        activateOverdriveInternal(); return true;
    }

    private void activateOverdriveInternal() {
        // Empties the meter, runs for 5.5 s, and the zero tick makes the first beam fire on the
        // next playing tick.
        overdriveMeter = 0f; overdriveTimer = 5.5f; overdriveTickCooldown = 0f;
        sound.playLaser(); sound.playUpgrade(); cameraShakeTimer = 0.22f;
        addFloatText(0f, 3.3f, 0.3f, "HYPER OVERDRIVE!", 0xFFFACC15);
        spawnExplosion(0f, 1.8f, 0.2f, 0.25f, 0.92f, 1f, 18);
    }

    /**
     * Gains are ignored while overdrive runs and capped at 100; the READY text shows only when the
     * meter crosses to 100, for example 95 + 7.
     */
    private void addOverdrive(float amount) { if (overdriveTimer > 0f) return; float prev = overdriveMeter; overdriveMeter = Math.min(100f, amount + overdriveMeter);
        if (prev < 100f && overdriveMeter >= 100f) addFloatText(0f, 2.9f, 0.3f, "OVERDRIVE READY!", 0xFF38BDF8); }

    // ═══════════ BASTION DRAFT ═══════════
    public boolean isDraftActive() { return draftActive; }
    /**
     * Returns the live list itself, which selectDraftChoice and stepSimulation clear and refill.
     */
    public List<DraftCard> getDraftChoices() { return draftChoices; }

    /**
     * Applies the picked card, closes the draft and starts the next wave.
     */
    public synchronized void selectDraftChoice(int idx) {
        if (!draftActive || idx < 0 || idx >= draftChoices.size()) return;
        DraftCard card = draftChoices.get(idx); turretLevels[card.type] = Math.min(6, turretLevels[card.type] + 1);
        // Drones are rebuilt so their count matches the new level.
        if (card.type == StageWaveEngine.CARD_FIRE_DRONE) rebuildDrones();
        else if (card.type == StageWaveEngine.CARD_BASE_SHIELD) { bastionMaxHp = getMaxBastionHp(); int heal = Math.round(bastionMaxHp * 0.35f);
            bastionHp = Math.min(bastionMaxHp, bastionHp + heal); shieldFlashTimer = 0.55f; addOverdrive(55f); }
        sound.playUpgrade(); if (vibOn && feedback != null) feedback.onVibrate(25);
        addFloatText(0f, 3f, 0.3f, card.title + "!", card.accentColor);
        spawnExplosion(0f, 1.7f, 0.3f, 0.28f, 0.88f, 1f, 16);
        // The wave counter advances and its clock restarts, so spawn delays count from the pick.
        draftActive = false; draftChoices.clear(); waveIndex = ++currentWave; waveElapsed = 0f;
    }

    private void rebuildDrones() {
        // One drone at levels 1-2, two at 3-4 and three at 5-6; their orbit phases are spaced
        // evenly and first shots are 0.25 s apart.
        int droneLv = turretLevels[StageWaveEngine.CARD_FIRE_DRONE]; int active = droneLv <= 0 ? 0 : Math.min(3, 1 + (droneLv-1)/2);
        drones.clear();
        for (int i = 0; i < active; i++) { DroneUnit dr = new DroneUnit();
            dr.phase = (float)(Math.PI*2.0*i/Math.max(1,active)); dr.x = 0f; dr.y = 2.9f; dr.z = 0.2f;
            dr.fireCooldown = i*0.25f; drones.add(dr); }
    }

    // ═══════════ REVIVE ═══════════
    public synchronized void reviveBastion(boolean payWithCoins) {
        // With coins the revive costs config.reviveCoinsCost and is refused if the wallet is
        // short; otherwise it is free.
        if (payWithCoins) {
            if (walletCoins < config.reviveCoinsCost) { showToast("Need " + config.reviveCoinsCost + " AGS! Visit Store!"); return; }
            walletCoins -= config.reviveCoinsCost; saveProgress();
        }
        // Marks the run's revive as used, so the next fall ends the run.
        reviveUsedThisRun = true; bastionMaxHp = getMaxBastionHp();
        // Restores 80% of max HP, at least 1.
        bastionHp = Math.max(1, Math.round(bastionMaxHp * 0.8f)); shieldFlashTimer = 0.8f;
        // Clears spawned meteors below y 6.8: bosses are pushed up to at least 9.2 and lose 28% HP
        // (min 40), others are marked dead directly, so they give no score, coins or quest
        // progress.
        if (stage != null) for (MeteorUnit m : stage.meteors) if (m.spawned && !m.dead && m.y < 6.8f) {
            if (m.isBoss) { m.y = Math.max(m.y + 4.5f, 9.2f); m.hp = Math.max(40, Math.round(m.hp * 0.72f)); }
            else { m.dead = true; spawnExplosion(m.x, m.y, m.z, 0.25f, 0.88f, 1f, 8); } }
        // Filling the meter first lets activateOverdriveInternal run as a free overdrive on
        // return.
        overdriveMeter = 100f; activateOverdriveInternal(); screen = SCREEN_PLAYING;
        sound.playUpgrade(); showToast("BASTION SHIELD RESTORED!");
    }

    /** Switches to the ad screen for the given reward mode. Returns false when the daily rewarded cap is reached. */
    public synchronized boolean startRewardedAd(int mode, int nextScreen) {
        if (monetization.getRemainingRewardedToday() <= 0) { showToast("Daily Rewarded Ad cap reached!"); return false; }
        // The ad screen's timer uses the interstitial duration for rewarded ads too.
        activeAdMode = mode; nextScreenAfterAd = nextScreen; interstitialTimer = monetization.getInterstitialDuration();
        screen = SCREEN_INTERSTITIAL; return true;
    }

    // ═══════════ INTERSTITIAL FLOW ═══════════
    public synchronized void navigateWithAdBreak(int targetScreen) {
        // Returning home rebuilds the preview stage first.
        if (targetScreen == SCREEN_HOME) prepareHomePreview();
        // An interstitial shows only if a stage end flagged one and ads are not removed; the flag
        // is cleared either way.
        if (pendingInterstitial && !monetization.areAdsRemoved()) {
            pendingInterstitial = false;
            // The screen changes only when the helper runs this Runnable.
            AgsAdMobHelper.showInterstitial(null, new Runnable() { @Override public void run() { screen = targetScreen; } });
        } else { pendingInterstitial = false; screen = targetScreen; }
    }

    // ═══════════ SIMULATION TICK ═══════════
    public synchronized void stepSimulation(float dt) {
        // animTime and the visual timers advance on every screen, so menus keep animating.
        animTime += dt;
        if (toastTimer > 0f) toastTimer = Math.max(0f, toastTimer - dt);
        if (muzzleTimer > 0f) muzzleTimer = Math.max(0f, muzzleTimer - dt);
        if (shieldFlashTimer > 0f) shieldFlashTimer = Math.max(0f, shieldFlashTimer - dt);
        if (hitFlashTimer > 0f) hitFlashTimer = Math.max(0f, hitFlashTimer - dt);
        if (cameraShakeTimer > 0f) cameraShakeTimer = Math.max(0f, cameraShakeTimer - dt);

        // Splash goes to onboarding until it has been seen, then to home.
        if (screen == SCREEN_SPLASH) { splashTimer -= dt; if (splashTimer <= 0f) screen = onboardingSeen ? SCREEN_HOME : SCREEN_ONBOARDING; return; }
        if (screen == SCREEN_INTERSTITIAL) { interstitialTimer -= dt; return; }
        // Outside play the cannon sways idly by up to 0.35 rad.
        if (screen != SCREEN_PLAYING) { aimAngleRad = (float)Math.sin(animTime*0.7f)*0.35f; return; }
        if (stage == null) return;

        // Exponential easing: at 60 fps each tick closes about 30% of the remaining angle.
        aimAngleRad += (targetAimAngleRad - aimAngleRad) * Math.min(1f, dt*18f);
        // Effects keep animating during a draft, but waves, weapons, overdrive and combo are
        // frozen until a card is picked.
        stepEffects(dt);
        if (draftActive) return;

        waveElapsed += dt;
        if (overdriveTimer > 0f) overdriveTimer = Math.max(0f, overdriveTimer - dt);
        if (comboTimer > 0f) { comboTimer = Math.max(0f, comboTimer - dt); if (comboTimer <= 0f) comboCount = 0; }

        // Counts dead meteors across the whole stage, fragments included; total is at least 1 to
        // avoid dividing by zero.
        int total = Math.max(1, stage.meteors.size()); int dead = 0; boolean anyActive = false; boolean bossAlive = false;
        for (MeteorUnit m : stage.meteors) {
            if (m.dead) { dead++; continue; }
            // A wave counts as active while any non-dead meteor belongs to it, spawned or not.
            if (m.waveIndex == currentWave) { if (!m.spawned && waveElapsed >= m.spawnDelay) m.spawned = true; anyActive = true; }
            // A spawned boss raises the music intensity below.
            if (m.spawned && m.isBoss) bossAlive = true;
        }
        waveProgress = Math.max(0f, Math.min(1f, dead/(float)total));

        float skinMul = (selectedSkin == 3) ? 1.15f : 1f;
        float odMul = (overdriveTimer > 0f) ? 1.85f : 1f;
        // Shots per second. With baseFireRate 4, fire rate level 3, skin 3 and cannon level 1:
        // (2.2 + 1.1) * 1.15 = 3.795, a 0.264 s interval.
        float cannonRate = (config.baseFireRate * 0.55f + (fireRateLv-1)*0.55f) * skinMul * odMul * (1.0f + (turretLevels[StageWaveEngine.CARD_AEROBLAST]-1)*0.08f);
        cannonCooldown -= dt;
        // At least 2 shots per second; the cooldown is reset rather than carried over, so leftover
        // negative time is dropped.
        if (cannonCooldown <= 0f) { cannonCooldown = 1f/Math.max(2f, cannonRate); fireAeroblastVolley(); }

        // About 11 beam pulses per second while overdrive lasts.
        if (overdriveTimer > 0f) { overdriveTickCooldown -= dt; if (overdriveTickCooldown <= 0f) { overdriveTickCooldown = 0.09f; fireOverdriveBeam(); } }
        // Weapons fire and projectiles resolve before meteors move this tick.
        stepSupportTurrets(dt); stepProjectiles(dt);

        // One shared timer throttles trail particles for all meteors.
        flameTrailTimer -= dt; boolean trailTick = flameTrailTimer <= 0f; if (trailTick) flameTrailTimer = 0.06f;
        for (MeteorUnit m : stage.meteors) {
            if (!m.spawned || m.dead) continue;
            if (m.hitFlash > 0f) m.hitFlash = Math.max(0f, m.hitFlash - dt);
            m.x += m.vx*dt; m.y += m.vy*dt; m.z += m.vz*dt;
            // Meteors bounce off the side walls at ±3.35 by flipping the sign of vx.
            if (m.x < -3.35f) { m.x = -3.35f; m.vx = Math.abs(m.vx); }
            if (m.x > 3.35f) { m.x = 3.35f; m.vx = -Math.abs(m.vx); }
            m.rotX += m.spinX*dt; m.rotY += m.spinY*dt; m.rotZ += m.spinZ*dt;
            if (trailTick && m.y < 14.5f) spawnTrailParticle(m);
            // The base line rises with meteor size: a radius of 1 reaches it at y 2.1.
            float bottomThreshold = m.radius*0.45f + 1.65f;
            if (m.y <= bottomThreshold) {
                // A meteor that reaches the base is consumed without kill credit and deals damage
                // by type: boss 42, crystal 16, fragment 10, others 20.
                int dmg = m.isBoss ? 42 : (m.isCrystal ? 16 : (m.isFragment ? 10 : 20));
                m.dead = true; bastionHp = Math.max(0, bastionHp - dmg);
                shieldFlashTimer = 0.35f; hitFlashTimer = 0.25f; cameraShakeTimer = m.isBoss ? 0.32f : 0.16f;
                sound.playHit(); if (vibOn && feedback != null) feedback.onVibrate(m.isBoss ? 90 : 45);
                spawnExplosion(m.x, 1.75f, m.z, 1f, 0.35f, 0.15f, m.isBoss ? 22 : 11);
                addFloatText(m.x, 2.3f, m.z, "-" + dmg + " SHIELD!", 0xFFEF4444);
                // The tick stops at once on a fall; buffered fragments join on a later tick.
                if (bastionHp <= 0) { onBastionFallen(); return; } }
        }
        // Fragments from this tick join the stage now, with the current wave's index, so they keep
        // the wave open.
        if (!pendingSplits.isEmpty()) { stage.meteors.addAll(pendingSplits); pendingSplits.clear(); }
        sound.setBossIntensity(bossAlive);

        // When nothing remains in the current wave, a draft opens if more waves follow, otherwise
        // the stage is cleared.
        if (!anyActive) { if (currentWave + 1 < totalWaves) {
            draftChoices.clear(); float hp = (float)bastionHp/Math.max(1,bastionMaxHp);
            // The draft is offered with the current HP fraction and turret levels.
            draftChoices.addAll(StageWaveEngine.generateDraftChoices(turretLevels, hp, rng));
            draftActive = true; sound.playUpgrade();
        } else { sound.setBossIntensity(false); onStageCleared(); } }
    }

    private void stepEffects(float dt) {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext();) { Particle p = it.next(); p.life -= dt;
            // Iterator removal lets expired entries be dropped while looping; only gravity
            // particles lose 7.5 units/s of vertical speed each second.
            p.x += p.vx*dt; p.y += p.vy*dt; p.z += p.vz*dt; if (p.gravity) p.vy -= 7.5f*dt; if (p.life <= 0f) it.remove(); }
        for (Iterator<LaserBeam> it = laserBeams.iterator(); it.hasNext();) { LaserBeam lb = it.next(); lb.life -= dt; if (lb.life <= 0f) it.remove(); }
        for (Iterator<LightningArc> it = lightningArcs.iterator(); it.hasNext();) { LightningArc arc = it.next(); arc.life -= dt; if (arc.life <= 0f) it.remove(); }
        for (Iterator<FloatText> it = floatTexts.iterator(); it.hasNext();) { FloatText ft = it.next(); ft.life -= dt; ft.y += 1.25f*dt; if (ft.life <= 0f) it.remove(); }
    }

    private void fireAeroblastVolley() {
        // One shot per cannon level up to 6, fanned 0.085 rad apart around the aim; 3 shots use
        // offsets -0.085, 0 and +0.085.
        muzzleTimer = 0.08f; int cLv = Math.max(1, turretLevels[StageWaveEngine.CARD_AEROBLAST]); int shots = Math.min(6, cLv);
        float skinMul = (selectedSkin == 1) ? 1.12f : (selectedSkin == 3) ? 1.06f : 1f;
        float odMul = (overdriveTimer > 0f) ? 1.35f : 1f;
        // Example: damage level 3, cannon level 2, skin 1, no overdrive: (8 + 6.4 + 2.2) * 1.12 =
        // 18.59, rounded to 19; never below 4.
        int baseDmg = Math.max(4, Math.round((8f + (cannonDmgLv-1)*3.2f + (cLv-1)*2.2f) * skinMul * odMul));
        float sp = (overdriveTimer > 0f) ? 23f : 19f;
        for (int i = 0; i < shots; i++) {
            double ang = aimAngleRad + (i - (shots-1)*0.5f)*0.085f; float sa = (float)Math.sin(ang), ca = (float)Math.cos(ang);
            // Shots start 0.85 units out from the pivot at (0, 1.6) along the aim direction.
            Projectile pr = new Projectile(); pr.x = 0f + sa*0.85f; pr.y = 1.6f + ca*0.85f; pr.z = 0.1f;
            pr.vx = sa*sp; pr.vy = ca*sp; pr.dmg = baseDmg; pr.style = 0; pr.life = 1.6f; projectiles.add(pr); }
        sound.playCannon(overdriveTimer > 0f);
    }

    /**
     * Instant hit along a 16.5-unit segment from the muzzle: each live meteor within radius + 0.42
     * of it takes 9 + 3 * damage level (18 at level 3), without damage numbers.
     */
    private void fireOverdriveBeam() {
        float sa = (float)Math.sin(aimAngleRad), ca = (float)Math.cos(aimAngleRad);
        float sx = 0f + sa*0.9f, sy = 1.6f + ca*0.9f; float ex = sx + sa*16.5f, ey = sy + ca*16.5f;
        LaserBeam lb = new LaserBeam(); lb.x0 = sx; lb.y0 = sy; lb.z0 = 0.15f; lb.x1 = ex; lb.y1 = ey; lb.z1 = 0.15f;
        lb.width = 0.34f; lb.r = 0.25f; lb.g = 0.95f; lb.b = 1f; lb.life = 0.12f; lb.maxLife = 0.12f; laserBeams.add(lb);
        int dmg = Math.max(6, Math.round(9f + cannonDmgLv*3f));
        for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit m = stage.meteors.get(i);
            if (!m.spawned || m.dead) continue;
            float d = distPointToSegment(m.x, m.y, sx, sy, ex, ey);
            if (d <= m.radius + 0.42f) damageMeteor(m, dmg, false); }
    }

    private void stepSupportTurrets(float dt) {
        int laserLv = turretLevels[StageWaveEngine.CARD_SKY_LASER];
        if (laserLv > 0) { laserCooldown -= dt;
            // The laser hits the meteor lowest on screen; its reload is 0.62 - 0.08 * level with a
            // floor of 0.24 s, and with no target it retries after 0.15 s.
            if (laserCooldown <= 0f) { MeteorUnit t = findLowestMeteor();
                if (t != null) { laserCooldown = Math.max(0.24f, 0.62f - 0.08f*laserLv);
                    LaserBeam lb = new LaserBeam(); lb.x0 = -2.65f; lb.y0 = 1.5f; lb.z0 = 0.2f;
                    lb.x1 = t.x; lb.y1 = t.y; lb.z1 = t.z; lb.width = 0.12f + 0.025f*laserLv;
                    lb.r = 0.15f; lb.g = 0.88f; lb.b = 1f; lb.life = 0.16f; lb.maxLife = 0.16f;
                    laserBeams.add(lb); sound.playLaser();
                    // Example: damage level 2, laser level 3: (10 + 5) * 1.7 = 25.5, rounded to
                    // 26.
                    damageMeteor(t, Math.round((10f + cannonDmgLv*2.5f) * (1f + (laserLv-1)*0.35f)), true);
                } else laserCooldown = 0.15f; } }
        int droneLv = turretLevels[StageWaveEngine.CARD_FIRE_DRONE];
        // Drones are created on first use if the list is empty.
        if (droneLv > 0) { if (drones.isEmpty()) rebuildDrones();
            for (int i = 0; i < drones.size(); i++) { DroneUnit dr = drones.get(i);
                // Drones orbit x = 0 with a 2.35-unit radius while bobbing in y and z.
                dr.phase += dt*1.65f; dr.x = (float)Math.cos(dr.phase)*2.35f; dr.y = 2.85f + (float)Math.sin(dr.phase*2f)*0.35f; dr.z = 0.35f + (float)Math.sin(dr.phase)*0.3f;
                dr.fireCooldown -= dt;
                if (dr.fireCooldown <= 0f) { MeteorUnit t = findNearestMeteor(dr.x, dr.y);
                    if (t != null) { dr.fireCooldown = Math.max(0.26f, 0.58f - droneLv*0.06f);
                        float dx = t.x-dr.x, dy = t.y-dr.y; float d = Math.max(0.1f, (float)Math.sqrt(dx*dx+dy*dy));
                        // Drone shots fly at 16 units/s toward where the target was when fired;
                        // they do not home.
                        Projectile pr = new Projectile(); pr.x = dr.x; pr.y = dr.y; pr.z = dr.z; pr.vx = dx/d*16f; pr.vy = dy/d*16f;
                        pr.dmg = Math.round((7f + cannonDmgLv*1.8f) * (1f + (droneLv-1)*0.25f)); pr.style = 1; pr.life = 1.4f; projectiles.add(pr);
                    } else dr.fireCooldown = 0.15f; } } }
        int ltLv = turretLevels[StageWaveEngine.CARD_LIGHTNING_COIL];
        if (ltLv > 0) { lightningCooldown -= dt;
            if (lightningCooldown <= 0f) { MeteorUnit t = findLowestMeteor();
                // Lightning reloads in 1.45 - 0.14 * level seconds, never under 0.7, and can jump
                // 2 + level times.
                if (t != null) { lightningCooldown = Math.max(0.7f, 1.45f - ltLv*0.14f);
                    fireChainLightning(-1.55f, 1.6f, 0.2f, t, 2+ltLv, Math.round((12f + cannonDmgLv*2.8f) * (1f + (ltLv-1)*0.3f)));
                    sound.playLightning();
                } else lightningCooldown = 0.2f; } }
        int msLv = turretLevels[StageWaveEngine.CARD_MISSILE_POD];
        if (msLv > 0) { missileCooldown -= dt;
            // Missiles go after the meteor with the most HP; a volley is 1 + level/2, so levels 1,
            // 2, 4 and 6 launch 1, 2, 3 and 4.
            if (missileCooldown <= 0f) { MeteorUnit t = findHighestHpMeteor();
                if (t != null) { missileCooldown = Math.max(0.85f, 1.85f - msLv*0.18f);
                    int volley = 1 + msLv/2; int missileDmg = Math.round((18f + cannonDmgLv*4f) * (1f + (msLv-1)*0.28f));
                    for (int i = 0; i < volley; i++) { Projectile ph = new Projectile();
                        // Missiles start side by side 0.28 apart around x 2.65 and fan outward.
                        ph.x = 2.65f + (i-((volley-1)*0.5f))*0.28f; ph.y = 1.55f; ph.z = 0.25f;
                        ph.vx = (i-((volley-1)*0.5f))*1.5f; ph.vy = 9.5f; ph.dmg = missileDmg; ph.style = 2;
                        ph.splashRadius = 1.5f + msLv*0.22f; ph.target = t; ph.life = 3.2f; projectiles.add(ph); }
                    sound.playMissile();
                } else missileCooldown = 0.2f; } }
    }

    /**
     * Chains from meteor to meteor: each jump hits the nearest unhit live meteor within 4.6 units
     * of the last one and stops early if none is found.
     */
    private void fireChainLightning(float sx, float sy, float sz, MeteorUnit first, int maxJumps, int baseDmg) {
        List<MeteorUnit> hit = new ArrayList<>(); MeteorUnit current = first; float cx = sx, cy = sy, cz = sz;
        LightningArc arc = new LightningArc(); arc.life = 0.22f; arc.maxLife = 0.22f;
        arc.points.add(new float[]{cx, cy, cz});
        for (int j = 0; j < maxJumps && current != null; j++) {
            hit.add(current); float midX = (cx+current.x)*0.5f + (rng.nextFloat()-0.5f)*0.55f, midY = (cy+current.y)*0.5f + (rng.nextFloat()-0.5f)*0.45f, midZ = (cz+current.z)*0.5f;
            arc.points.add(new float[]{midX, midY, midZ}); arc.points.add(new float[]{current.x, current.y, current.z});
            // Damage falls 12% per jump with a floor of 4: base 30 gives 30, 26, 23, 19.
            damageMeteor(current, Math.max(4, Math.round(baseDmg*(1f - j*0.12f))), true);
            cx = current.x; cy = current.y; cz = current.z; MeteorUnit next = null; float md = 4.6f;
            for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit c = stage.meteors.get(i);
                // The hit list prevents hitting the same meteor twice; meteors killed earlier in
                // the chain are skipped as dead.
                if (!c.spawned || c.dead || hit.contains(c)) continue;
                float d = (float)Math.hypot(c.x - cx, c.y - cy);
                if (d < md) { md = d; next = c; } }
            current = next; }
        lightningArcs.add(arc);
    }

    /**
     * Moves projectiles, steers missiles and resolves hits; each projectile is removed after its
     * first hit.
     */
    private void stepProjectiles(float dt) {
        for (Iterator<Projectile> it = projectiles.iterator(); it.hasNext();) { Projectile pr = it.next(); pr.life -= dt;
            // Projectiles are removed when they expire or leave the field above y 16.5 or past |x|
            // 5.5.
            if (pr.life <= 0f || pr.y > 16.5f || Math.abs(pr.x) > 5.5f) { it.remove(); continue; }
            // Missiles retarget the nearest meteor when theirs is gone, then turn their velocity
            // toward it at 13.5 units/s at a blend rate of dt * 8.5.
            if (pr.style == 2) { if (pr.target == null || pr.target.dead || !pr.target.spawned) pr.target = findNearestMeteor(pr.x, pr.y);
                if (pr.target != null) { float dx = pr.target.x-pr.x, dy = pr.target.y-pr.y, d = Math.max(0.1f, (float)Math.hypot(dx,dy));
                    pr.vx += (dx/d*13.5f - pr.vx)*Math.min(1f, dt*8.5f); pr.vy += (dy/d*13.5f - pr.vy)*Math.min(1f, dt*8.5f); }
                if (rng.nextFloat() < 0.45f) spawnParticle(pr.x, pr.y, pr.z, (rng.nextFloat()-0.5f)*0.8f, -1.2f, 0f, 0.1f, 0.22f, 1f, 0.55f, 0.15f, false); }
            pr.x += pr.vx*dt; pr.y += pr.vy*dt; pr.z += pr.vz*dt;
            MeteorUnit hitM = null; for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit m = stage.meteors.get(i);
                // Missiles get a slightly wider hit radius; the first meteor found in list order
                // is hit.
                if (!m.spawned || m.dead) continue; float hr = m.radius + ((pr.style==2) ? 0.30f : 0.22f);
                float dx = pr.x - m.x, dy = pr.y - m.y; if (dx*dx + dy*dy <= hr*hr) { hitM = m; break; } }
            if (hitM != null) { if (pr.style == 2 && pr.splashRadius > 0f) { spawnExplosion(pr.x, pr.y, pr.z, 1f, 0.52f, 0.12f, 14);
                    for (int si = 0; si < stage.meteors.size(); si++) { MeteorUnit m2 = stage.meteors.get(si);
                        if (!m2.spawned || m2.dead) continue; double sd = Math.hypot(m2.x - pr.x, m2.y - pr.y);
                        // Splash: the meteor hit directly takes full damage, others within splash
                        // radius plus their own radius take half (min 4), so 30 becomes 15.
                        if (sd <= pr.splashRadius + m2.radius) damageMeteor(m2, (m2 == hitM ? pr.dmg : Math.max(4, pr.dmg/2)), true); }
                } else { damageMeteor(hitM, pr.dmg, true); spawnExplosion(pr.x, pr.y, pr.z, pr.style==1?1f:0.3f, pr.style==1?0.45f:0.9f, pr.style==1?0.1f:1f, 3); }
                it.remove(); }
        }
    }

    private void damageMeteor(MeteorUnit m, int dmg, boolean showNumber) {
        // Every hit deals at least 1 damage.
        if (m == null || m.dead) return; m.hp -= Math.max(1, dmg); m.hitFlash = 0.09f;
        // Damage numbers appear on about 42% of hits and only while fewer than 16 float texts
        // exist.
        if (showNumber && floatTexts.size() < 16 && rng.nextFloat() < 0.42f)
            addFloatText(m.x + (rng.nextFloat()-0.5f)*0.4f, m.y+0.35f, m.z, String.valueOf(dmg), m.isCrystal ? 0xFFFDE047 : 0xFFFFFFFF);
        // From stage 2 on, a boss splits once into 2 fragments when it first drops to half HP
        // while still alive.
        if (m.isBoss && !m.splitDone && m.hp > 0 && m.hp <= m.maxHp/2 && stage.levelNumber >= 2) {
            m.splitDone = true; spawnFragments(m, 2); addFloatText(m.x, 0.8f+m.y, m.z, "CORE FRACTURE!", 0xFFFB7185); }
        // A kill raises the combo and refills its 2.5 s timer before points are counted.
        if (m.hp <= 0) { m.dead = true; runKills++; comboCount++; comboTimer = 2.5f;
            addOverdrive(m.isBoss ? 42f : (m.isCrystal ? 11f : 7f));
            // Points are the type base plus 4 per combo step, capped at 80: a normal kill at combo
            // 5 scores 45 + 20 = 65.
            int pts = (m.isBoss ? 650 : (m.isCrystal ? 85 : (m.isFragment ? 30 : 45))) + Math.min(80, comboCount*4); runScore += pts;
            // Coins go straight into the wallet and are persisted at the next saveProgress.
            if (m.rewardCoins > 0) { runCoinsEarned += m.rewardCoins; walletCoins += m.rewardCoins;
                addFloatText(m.x, m.y+0.5f, m.z, "+" + m.rewardCoins + " AGS", 0xFFFACC15);
                if (m.isCrystal || m.isBoss) sound.playCoin(); }
            sound.playRockBreak(m.isBoss);
            // Quest ids: 0 = meteors, 1 = crystals, 2 = bosses
            if (m.isBoss) { retention.addQuestProgress(2, 1); cameraShakeTimer = 0.35f;
                spawnFragments(m, 3); spawnExplosion(m.x, m.y, m.z, 1f, 0.48f, 0.14f, 28);
                addFloatText(m.x, 1f+m.y, m.z, "MONOLITH SHATTERED!", 0xFFFACC15);
            } else if (m.isCrystal) { retention.addQuestProgress(1, 1); spawnExplosion(m.x, m.y, m.z, 1f, 0.32f, 0.72f, 12);
            } else { retention.addQuestProgress(0, 1); spawnExplosion(m.x, m.y, m.z, 1f, 0.58f, 0.20f, 10); }
        }
    }

    /**
     * Fragments get 16% of the parent's max HP (min 8), so 400 gives 64; they sit 0.75 apart in x
     * within ±3.1 and fall at least 1.35 units/s, or 1.28 times the parent's speed if faster.
     */
    private void spawnFragments(MeteorUnit parent, int count) {
        int baseHp = Math.max(8, Math.round(parent.maxHp*0.16f));
        for (int i = 0; i < count; i++) { float o = (i - (count-1)*0.5f);
            float fx = Math.max(-3.1f, Math.min(3.1f, parent.x + o*0.75f)), fy = Math.min(13.8f, parent.y + 0.25f), fvy = Math.min(-1.35f, parent.vy*1.28f);
            // Created already spawned in the current wave and buffered in pendingSplits for
            // stepSimulation to merge.
            MeteorUnit f = new MeteorUnit(fx, fy, parent.z, o*0.95f, fvy, baseHp, MeteorUnit.TYPE_FRAGMENT, currentWave, 0f, rng); f.spawned = true; pendingSplits.add(f); }
    }

    /**
     * Target pickers skip unspawned and dead meteors and return null when none remain; ties go to
     * the earlier list entry.
     */
    private MeteorUnit findLowestMeteor() { MeteorUnit b = null; float md = 999f;
        for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit m = stage.meteors.get(i);
            if (!m.spawned || m.dead) continue; if (m.y < md) { md = m.y; b = m; } } return b; }
    private MeteorUnit findHighestHpMeteor() { MeteorUnit b = null; int mh = -1;
        for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit m = stage.meteors.get(i);
            if (!m.spawned || m.dead) continue; if (m.hp > mh) { mh = m.hp; b = m; } } return b; }
    private MeteorUnit findNearestMeteor(float x, float y) { MeteorUnit b = null; float md = Float.MAX_VALUE;
        for (int i = 0; i < stage.meteors.size(); i++) { MeteorUnit m = stage.meteors.get(i);
            if (!m.spawned || m.dead) continue; float dx = m.x-x, dy = m.y-y, d2 = dx*dx+dy*dy;
            if (d2 < md) { md = d2; b = m; } } return b; }

    /**
     * Distance from a point to a segment: before the start it measures to x0,y0, past the end to
     * x1,y1, otherwise to the projected foot.
     */
    private float distPointToSegment(float px, float py, float x0, float y0, float x1, float y1) {
        float vx = x1-x0, vy = y1-y0, wx = px-x0, wy = py-y0; float c1 = vx*wx + vy*wy;
        if (c1 <= 0f) return (float)Math.hypot(wx, wy); float c2 = vx*vx + vy*vy;
        if (c2 <= c1) return (float)Math.hypot(px-x1, py-y1); float t = c1/Math.max(1e-5f, c2);
        return (float)Math.hypot(px-(x0+vx*t), py-(y0+vy*t)); }

    /**
     * The first fall opens the revive screen and keeps the run alive; after a revive it ends the
     * run, reports at least 3 seconds, and may queue an interstitial.
     */
    void onBastionFallen() { sound.setBossIntensity(false); sound.playDefeat(); if (vibOn && feedback != null) feedback.onVibrate(150);
        if (!reviveUsedThisRun) screen = SCREEN_REVIVE;
        else { long el = Math.max(3000, System.currentTimeMillis()-runStartMs); retention.onStageFinished(stage.levelNumber, false, runScore, (int)(el/1000));
            pendingInterstitial = !monetization.areAdsRemoved() && monetization.recordStageAndCheckInterstitial(); screen = SCREEN_GAMEOVER;
            if (feedback != null) feedback.onStageDefeat(stage.levelNumber, runScore); }
    }

    /**
     * Stars come from remaining HP: 3 at 78% or more, 2 at 40% or more, else 1, so 70/100 gives 2.
     */
    private void onStageCleared() { int level = stage.levelNumber; float hpFrac = bastionHp/(float)Math.max(1,bastionMaxHp);
        int stars = 3; if (hpFrac < 0.78f) stars = 2; if (hpFrac < 0.40f) stars = 1;
        int earned = config.computeStageWinCoins(level, stars); lastBaseCoins = config.baseCoinsPerWin;
        // Whatever computeStageWinCoins returns beyond the base and per-star parts is shown as the
        // tier bonus.
        lastStarCoins = config.bonusCoinsPerStar*stars; lastTierBonusCoins = earned - lastBaseCoins - lastStarCoins;
        lastEarnedStars = stars; lastEarnedCoins = earned; walletCoins += earned;
        // The clear bonus is 3 per HP left plus 120 per level: 70 HP on level 4 adds 690.
        runScore += Math.round(bastionHp*3f) + level*120; boolean newHigh = runScore > highScore; if (newHigh) highScore = runScore;
        // Only clearing the highest unlocked stage unlocks the next; the cursor moves to the
        // following stage either way.
        if (level >= unlockedStage) unlockedStage = level+1; homeStageCursor = Math.min(unlockedStage, level+1);
        // Stars are stored only when they beat the best for that stage.
        if (stars > getStageStars(level)) { prefs.edit().putInt("stars_lv_" + level, stars).apply(); recomputeTotalStars(); }
        // A new high score reloads rankings so the local table can place it.
        saveProgress(); if (newHigh) loadSpotlight(lbPeriod, false, false); sound.playVictory();
        pendingInterstitial = !monetization.areAdsRemoved() && monetization.recordStageAndCheckInterstitial(); screen = SCREEN_VICTORY;
        // The reported time is at least 5 seconds.
        long el = Math.max(5000, System.currentTimeMillis()-runStartMs); retention.onStageFinished(level, true, runScore, (int)(el/1000));
        if (feedback != null) feedback.onStageVictory(level, stars, earned, runScore, el); }

    private void addFloatText(float x, float y, float z, String text, int color) {
        // When more than 16 texts exist the oldest is dropped, so the list holds at most 17.
        if (floatTexts.size() > 16) floatTexts.remove(0); FloatText t = new FloatText();
        t.x = x; t.y = y; t.z = z; t.text = text; t.color = color; floatTexts.add(t); }

    /**
     * Trail particles rise behind the falling meteor, tinted by meteor type.
     */
    private void spawnTrailParticle(MeteorUnit m) { if (particles.size() > 140) particles.remove(0);
        float g = m.isCrystal ? 0.35f : (m.isBoss ? 0.38f : 0.62f), b = m.isCrystal ? 0.85f : (m.isBoss ? 0.12f : 0.18f);
        spawnParticle(m.x + (rng.nextFloat()-0.5f)*m.radius*0.7f, m.y+m.radius*0.4f, m.z, (rng.nextFloat()-0.5f)*0.6f, 1.4f+rng.nextFloat()*1.2f, (rng.nextFloat()-0.5f)*0.4f, m.isBoss ? 0.24f : 0.13f, 0.28f+rng.nextFloat()*0.22f, 1f, g, b, false); }

    /**
     * A burst of gravity particles with random spread in all three axes.
     */
    public void spawnExplosion(float x, float y, float z, float r, float g, float b, int count) {
        for (int i = 0; i < count; i++) spawnParticle(x, y, z, (rng.nextFloat()-0.5f)*5.8f, (rng.nextFloat()-0.3f)*5.4f, (rng.nextFloat()-0.5f)*3.8f, 0.12f+rng.nextFloat()*0.15f, 0.32f+rng.nextFloat()*0.35f, r, g, b, true); }

    private void spawnParticle(float x, float y, float z, float vx, float vy, float vz, float size, float life, float r, float g, float b, boolean gravity) {
        // When over 150 particles exist the oldest is removed before adding.
        if (particles.size() > 150) particles.remove(0); Particle p = new Particle();
        p.x = x; p.y = y; p.z = z; p.vx = vx; p.vy = vy; p.vz = vz; p.size = size; p.life = life; p.maxLife = life; p.r = r; p.g = g; p.b = b; p.gravity = gravity; particles.add(p); }

    /**
     * Maps a world point to pixels; it returns false for points behind or very near the camera (w
     * <= 0.1) or well outside the view (beyond ±1.3 NDC). NDC (0, 0) maps to (540, 960) on the
     * default viewport.
     */
    public boolean project(float wx, float wy, float wz, float[] out) {
        float[] in = {wx, wy, wz, 1f}; float[] o = new float[4]; Matrix.multiplyMV(o, 0, vpMatrix, 0, in, 0);
        float w = o[3]; if (w <= 0.1f) return false; float ndcX = o[0]/w, ndcY = o[1]/w;
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        out[0] = (ndcX*0.5f + 0.5f)*viewportW; out[1] = (1f - (ndcY*0.5f + 0.5f))*viewportH; return true; }
}
