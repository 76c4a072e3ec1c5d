/*
 * Talks to a JSON-over-HTTP game backend for one Android game: email OTP and token login, a local
 * offline session, cloud save upload and download, wallet balance, match score reports,
 * rewarded-ad claims, referral codes and a leaderboard spotlight. Public methods check their input
 * on the caller's thread, then queue network work on a single-thread executor. Results go back
 * through ApiCallback on the main looper via postSuccess and postError. Every call except the
 * token refresh goes through request, which attaches the bearer token, turns non-2xx replies into
 * exceptions, and after a 401 refreshes the token once and replays. Session, sync and referral
 * state lives in volatile fields mirrored to SharedPreferences, which the constructor reads back
 * on the next start.
 */
package com.zentavel.starfallbastion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Minimal AGS API client for Android: email OTP auth, wallet sync,
 * game progress cloud save/load, and referrals.
 */
public class AgsApiClient {

    /**
     * Path segment for this game in the match, reward, leaderboard and login-time progress URLs
     * built below; fetchGameProgress and syncGameProgress take their slug as a parameter instead.
     */
    public static final String GAME_SLUG = "starfall-bastion";

    /**
     * Both methods run on the main thread; onError receives the server's error text, or "Network
     * error" when the exception carried none.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /**
     * Six hours, 21,600,000 ms: once a cached spotlight is older than this,
     * shouldAutoRefreshSpotlight returns true.
     */
    private static final long CHAMPION_CACHE_FRESH_MS = 6L * 60L * 60L * 1000L;

    /**
     * Backing store for every persisted value; writes use apply, so disk writes are queued
     * asynchronously while the in-memory fields change at once.
     */
    private final SharedPreferences prefs;
    /**
     * A single thread runs all network calls in submission order. Within one call a token refresh
     * and its replay happen on this same thread. After shutdown, new calls are dropped.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Bound to the main looper, so postSuccess, postError and postToMain run their work on the UI
     * thread whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These fields are written on the executor thread and read from the main thread, hence
     * volatile; each has a matching prefs key loaded in the constructor.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUsername;
    private volatile String accountUserId;
    private volatile int cloudCoins;
    private volatile int saveVersion;
    private volatile long lastSyncMs;
    /**
     * Set when a snapshot is saved with markDirty and cleared only after a successful
     * syncGameProgress; the launch and stop sync timers read it.
     */
    private volatile boolean cloudDirty;

    /**
     * With nothing stored the client starts signed out, points at the default server, and has save
     * version 0, last sync 0 and a clean flag.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = prefs.getString("ags_server_url", "https://api.game-studio.example");
        this.accessToken = prefs.getString("ags_access_token", "");
        this.refreshToken = prefs.getString("ags_refresh_token", "");
        this.accountEmail = prefs.getString("ags_email", "");
        this.accountUsername = prefs.getString("ags_username", "");
        this.accountUserId = prefs.getString("ags_user_id", "");
        this.cloudCoins = prefs.getInt("ags_cloud_coins", 0);
        this.saveVersion = prefs.getInt("ags_save_version", 0);
        this.lastSyncMs = prefs.getLong("ags_last_sync_ms", 0L);
        this.cloudDirty = prefs.getBoolean("ags_cloud_dirty", false);
    }

    /**
     * Needs both a token and an email; an offline session counts as logged in but not as online.
     */
    public boolean isLoggedIn() {
        return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty();
    }

    /**
     * Offline sessions from saveOfflineGoogleSession carry the offline_google_ token prefix, so
     * this separates them from server-issued tokens; many network methods check it before queuing
     * work.
     */
    public boolean isOnlineSession() {
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    public boolean isCloudDirty() {
        return cloudDirty;
    }

    public int getSaveVersion() {
        return saveVersion;
    }

    public long getLastSyncMs() {
        return lastSyncMs;
    }

    /**
     * With lastSyncMs at 0 the elapsed time is huge, so the first online launch syncs. Dirty saves
     * wait 10 minutes, clean ones 6 hours: dirty and synced 11 minutes ago gives true, clean and
     * synced 5 hours ago gives false.
     */
    public boolean shouldAutoSyncOnLaunch() {
        if (!isOnlineSession()) {
            return false;
        }
        long sinceMs = System.currentTimeMillis() - lastSyncMs;
        return cloudDirty ? sinceMs > 10L * 60L * 1000L : sinceMs > 6L * 60L * 60L * 1000L;
    }

    public boolean shouldFlushOnStop() {
        // Only unsynced changes count, and a sync within the last 5 minutes suppresses the flush;
        // for example, dirty with the last sync 3 minutes ago returns false.
        return isOnlineSession() && cloudDirty && (System.currentTimeMillis() - lastSyncMs) > 5L * 60L * 1000L;
    }

    /**
     * A null snapshot changes nothing. With markDirty false the dirty flag keeps whatever value it
     * had, so this method never clears it.
     */
    public void savePendingSnapshot(JSONObject snapshot, boolean markDirty) {
        if (snapshot == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit()
                .putString("ags_pending_snapshot", snapshot.toString());
        if (markDirty) {
            cloudDirty = true;
            editor.putBoolean("ags_cloud_dirty", true);
        }
        editor.apply();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Online sessions link to the dashboard page, everyone else, offline sessions included, to the
     * auth page; the trim keeps a single slash before the path.
     */
    public String getWebProfileUrl() {
        String base = "https://game-studio.example";
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (isOnlineSession() ? "/dashboard" : "/auth");
    }

    public String getEmail() {
        return accountEmail;
    }

    public String getUsername() {
        return accountUsername;
    }

    public String getUserId() {
        return accountUserId;
    }

    public int getCloudCoins() {
        return cloudCoins;
    }

    /**
     * shutdownNow interrupts in-flight work; any later call that submits to the executor is
     * dropped, so an answer that lands after the screen closed cannot crash by chaining a call.
     */
    public void shutdown() {
        // Exceptions from shutdownNow are swallowed, so shutdown never throws to the caller.
        try {
            executor.shutdownNow();
        } catch (Throwable ignored) {
        }
    }

    // ── Referrals ─────────────────────────────────────────────────────────
    public int getReferrerBonus() { return prefs.getInt("ags_ref_inviter_bonus", 100); }
    /**
     * These read the values fetchReferralInfo stores, with 100 and 50 as the bonuses shown before
     * any fetch has succeeded.
     */
    public int getRefereeBonus() { return prefs.getInt("ags_ref_claimer_bonus", 50); }
    public int getReferralsCount() { return prefs.getInt("ags_referrals_count", 0); }
    public boolean isReferralClaimed() { return prefs.getBoolean("ags_ref_claimed", false); }

    /**
     * A stored code wins, whether it came from the server or was generated earlier; otherwise one
     * is derived from the account and persisted. Signed-out users get an empty string. This can
     * write prefs, including from the executor thread via fetchReferralInfo.
     */
    public String getReferralCode() {
        String code = prefs.getString("ags_referral_code", "");
        if (!code.isEmpty()) {
            return code;
        }
        if (!isLoggedIn()) {
            return "";
        }
        code = generateEmailCode(accountEmail, accountUserId);
        prefs.edit().putString("ags_referral_code", code).apply();
        return code;
    }

    /**
     * Joins up to six letters or digits of the email's local part, padded with X to at least
     * three, with four base-36 characters from a SHA-256 of userId and lowercased email, so the
     * same userId and email give the same code. Example: ace.pilot@host gives ACEPIL plus four
     * characters, a@b gives AXX plus four, and a null email starts with PLAYER.
     */
    private static String generateEmailCode(String email, String userId) {
        try {
            String slug = email != null && email.contains("@") ? email.split("@")[0] : (email != null ? email : "PLAYER");
            slug = slug.toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (slug.length() > 6) {
                slug = slug.substring(0, 6);
            }
            while (slug.length() < 3) {
                slug += "X";
            }
            String seed = (userId == null ? "" : userId) + ":" + (email == null ? "" : email.toLowerCase());
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // The first four hash bytes, read as a signed int, are masked to an unsigned value
            // from 0 to 4294967295.
            long value = ByteBuffer.wrap(hash, 0, 4).getInt() & 0xFFFFFFFFL;
            // 1679616 is 36 to the fourth power, so the remainder prints as at most four base-36
            // digits; the loop below left-pads shorter ones with zeros, e.g. Z becomes 000Z.
            String suffix = Long.toString(value % 1679616L, 36).toUpperCase();
            while (suffix.length() < 4) {
                suffix = "0" + suffix;
            }
            String out = slug + suffix;
            return out.length() > 12 ? out.substring(0, 12) : out;
        } catch (Throwable e) {
            return "AGSINVITE";
        }
    }

    /**
     * When not online this returns without calling cb at all. On success the server's code, count,
     * claimed flag and both bonuses replace the cached ones, and a missing referralCode falls back
     * to the locally generated code.
     */
    public void fetchReferralInfo(final ApiCallback cb) {
        if (!isOnlineSession()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject json = request("GET", "/users/me/referral", null, true);
                    prefs.edit()
                            .putString("ags_referral_code", json.optString("referralCode", getReferralCode()))
                            .putInt("ags_referrals_count", json.optInt("referralsCount", 0))
                            .putBoolean("ags_ref_claimed", json.optBoolean("alreadyClaimed", false))
                            .putInt("ags_ref_inviter_bonus", json.optInt("referrerBonusCoins", 100))
                            .putInt("ags_ref_claimer_bonus", json.optInt("refereeBonusCoins", 50))
                            .apply();
                    postSuccess(cb, json);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void claimReferralCode(final String code, final String gameSlug, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        // Input is uppercased and stripped of anything but A-Z and 0-9, so " ab-12cd " becomes
        // AB12CD; codes shorter than four characters and the user's own code are rejected on the
        // caller's thread before any request.
        String clean = code == null ? "" : code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (clean.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        String own = getReferralCode();
        if (!own.isEmpty() && clean.equalsIgnoreCase(own)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", clean);
                    // gameSlug is optional and is left out of the body when null or empty.
                    if (gameSlug != null && !gameSlug.isEmpty()) {
                        body.put("gameSlug", gameSlug);
                    }
                    JSONObject res = request("POST", "/users/me/referral/claim", body, true);
                    // Only a 2xx reply reaches this line, so the claimed flag is set only after
                    // the server accepted the code.
                    prefs.edit().putBoolean("ags_ref_claimed", true).apply();
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and may generate the referral code; when signed out, the code in
     * the text is empty.
     */
    public void shareReferralInvite(Context context, String gameName) {
        String code = getReferralCode();
        String text = "Join me in " + gameName + " (Example Games Studio)! Use my invite code " + code
                + " in your profile to get +" + getRefereeBonus() + " bonus AGS (and I get +"
                + getReferrerBonus() + " AGS)! " + getWebProfileUrl();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, gameName + " — Invite Code " + code);
        share.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(share, "Share Invite Code (" + code + ")");
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so callers may pass an application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void postToMain(Runnable r) {
        if (r != null) {
            mainHandler.post(r);
        }
    }

    public boolean setServerUrl(String url) {
        if (url == null) {
            return false;
        }
        String clean = url.trim().replaceAll("/+$", "");
        String lower = clean.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        try {
            URL parsed = new URL(clean);
            if (parsed.getHost() == null || parsed.getHost().trim().isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        serverUrl = clean;
        prefs.edit().putString("ags_server_url", serverUrl).apply();
        return true;
    }

    /**
     * Clears tokens, identity and the referral cache in memory and prefs; cloud coins, save
     * version, sync time, dirty flag, pending snapshot and server URL are kept.
     */
    public void signOut() {
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        prefs.edit()
                .remove("ags_access_token")
                .remove("ags_refresh_token")
                .remove("ags_email")
                .remove("ags_username")
                .remove("ags_user_id")
                .remove("ags_referral_code")
                .remove("ags_referrals_count")
                .remove("ags_ref_claimed")
                .apply();
    }

    /**
     * Sent without auth; the reply goes straight to cb and no session is stored.
     */
    public void requestRegister(final String email, final String username, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("username", username);
                    JSONObject res = request("POST", "/auth/register", body, false);
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * The email is trimmed here; a null email throws inside the task and is reported through
     * onError.
     */
    public void requestLoginOtp(final String email, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    JSONObject res = request("POST", "/auth/login", body, false);
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * After a 2xx reply saveAuthSession stores the tokens and fetches coins before cb fires, so
     * the response passed to cb carries cloudCoins when that fetch worked.
     */
    public void verifyOtpAndConnect(final String email, final String code, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    body.put("code", code.trim());
                    body.put("clientType", "ANDROID");
                    JSONObject res = request("POST", "/auth/verify", body, false);
                    saveAuthSession(res, email.trim());
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * The fallback email is empty, so identity comes only from the reply's user object.
     */
    public void loginWithGoogleIdToken(final String idToken, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("idToken", idToken);
                    body.put("clientType", "ANDROID");
                    JSONObject res = request("POST", "/auth/google", body, false);
                    saveAuthSession(res, "");
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Creates a local session with no server call, on the caller's thread. A blank displayName
     * falls back to the email's local part, or Commander when there is no @; a blank id becomes
     * google_local, giving the token offline_google_google_local. The result mirrors the server's
     * user shape and adds offline true.
     */
    public JSONObject saveOfflineGoogleSession(String email, String displayName, String localGoogleId) {
        String safeEmail = email != null ? email.trim() : "";
        String safeUsername = displayName != null && !displayName.trim().isEmpty()
                ? displayName.trim()
                : (safeEmail.contains("@") ? safeEmail.split("@")[0] : "Commander");
        String safeUserId = localGoogleId != null && !localGoogleId.trim().isEmpty()
                ? localGoogleId.trim()
                : "google_local";
        accessToken = "offline_google_" + safeUserId;
        refreshToken = "";
        accountEmail = safeEmail;
        accountUsername = safeUsername;
        accountUserId = safeUserId;
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        JSONObject result = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("id", accountUserId);
            user.put("email", accountEmail);
            user.put("username", accountUsername);
            result.put("user", user);
            result.put("offline", true);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Tokens may be nested under tokens or sit at the top level of the reply. Without a user
     * object and with an empty fallback, as on the ID-token path, the account fields keep their
     * earlier values.
     */
    private void saveAuthSession(JSONObject res, String fallbackEmail) {
        JSONObject tokens = res.optJSONObject("tokens");
        if (tokens != null) {
            accessToken = tokens.optString("accessToken", "");
            refreshToken = tokens.optString("refreshToken", "");
        } else {
            accessToken = res.optString("accessToken", "");
            refreshToken = res.optString("refreshToken", "");
        }
        JSONObject user = res.optJSONObject("user");
        if (user != null) {
            accountUserId = user.optString("id", "");
            accountEmail = user.optString("email", fallbackEmail);
            // A missing username becomes the fallback email's local part, or Commander when the
            // fallback has no @.
            accountUsername = user.optString("username", fallbackEmail.contains("@")
                    ? fallbackEmail.split("@")[0] : "Commander");
        } else if (!fallbackEmail.isEmpty()) {
            accountEmail = fallbackEmail;
            accountUsername = fallbackEmail.split("@")[0];
        }
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        // Runs on the executor thread right after login, and any failure is ignored so the login
        // still succeeds; this lookup prefers gameCoins over cloudAgc.
        try {
            JSONObject progress = request("GET", "/games/" + GAME_SLUG + "/progress", null, true);
            cloudCoins = progress.optInt("gameCoins", progress.optInt("cloudAgc", 0));
            prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
            res.put("cloudCoins", cloudCoins);
        } catch (Exception ignored) {
        }
    }

    public void fetchGameProgress(final String gameSlug, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject res = request("GET", "/games/" + gameSlug + "/progress", null, true);
                    // Updates coins and save version but not lastSyncMs or the dirty flag; here
                    // cloudAgc comes before gameCoins, with the current value as the last
                    // fallback.
                    cloudCoins = res.optInt("cloudAgc", res.optInt("gameCoins", cloudCoins));
                    saveVersion = res.optInt("saveVersion", saveVersion);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).putInt("ags_save_version", saveVersion).apply();
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void syncGameProgress(final String gameSlug, final JSONObject snapshot, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // Selected fields are sent beside the full snapshot in saveData; highScore
                    // goes out as bestScore, and the ads flag falls back from noAdsForever to
                    // adsRemoved.
                    body.put("unlockedStage", snapshot.optInt("unlockedStage", 1));
                    int bestScore = snapshot.optInt("highScore", 0);
                    body.put("bestScore", bestScore);
                    body.put("noAdsForever", snapshot.optBoolean("noAdsForever", snapshot.optBoolean("adsRemoved", false)));
                    // baseVersion is left out while no server version is known, e.g. before the
                    // first fetch or sync.
                    if (saveVersion > 0) {
                        body.put("baseVersion", saveVersion);
                    }
                    body.put("saveData", snapshot);
                    JSONObject res = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                    cloudCoins = res.optInt("cloudAgc", res.optInt("gameCoins", cloudCoins));
                    saveVersion = res.optInt("saveVersion", saveVersion);
                    // Only a 2xx reply reaches here, so the sync time and clean flag are recorded
                    // only for uploads the server accepted.
                    lastSyncMs = System.currentTimeMillis();
                    cloudDirty = false;
                    prefs.edit()
                            .putInt("ags_cloud_coins", cloudCoins)
                            .putInt("ags_save_version", saveVersion)
                            .putLong("ags_last_sync_ms", lastSyncMs)
                            .putBoolean("ags_cloud_dirty", false)
                            .apply();
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void syncWallet(final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in online");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject res = request("GET", "/wallet", null, true);
                    // The old coin value is kept when the wallet has neither balance field.
                    cloudCoins = parseSpendable(res, cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Needs two calls in order: start returns a match id and token that submit must carry. cb gets
     * nothing when offline, when start lacks either value, or on any exception.
     */
    public void reportStageClear(final int score, final long durationMs, final int levelNum, final int stars,
                                 final ApiCallback cb) {
        if (!isOnlineSession()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject matchBody = new JSONObject();
                    matchBody.put("mode", "SOLO");
                    JSONObject start = request("POST", "/matches/" + GAME_SLUG + "/start", matchBody, true);
                    String matchId = start.optString("matchId", "");
                    String matchToken = start.optString("matchToken", "");
                    if (matchId.isEmpty() || matchToken.isEmpty()) {
                        return;
                    }
                    JSONObject submit = new JSONObject();
                    submit.put("matchId", matchId);
                    submit.put("matchToken", matchToken);
                    // Negative scores are sent as 0, and durations under five seconds as 5000 ms,
                    // e.g. 3200 becomes 5000.
                    submit.put("score", Math.max(0, score));
                    submit.put("durationMs", Math.max(5_000L, durationMs));
                    // A fresh key per report; a replay after a token refresh resends the same body
                    // object and therefore the same key.
                    submit.put("idempotencyKey", "stb-" + UUID.randomUUID().toString());
                    JSONObject stats = new JSONObject();
                    stats.put("level", levelNum);
                    stats.put("stars", stars);
                    submit.put("stats", stats);
                    JSONObject res = request("POST", "/matches/" + GAME_SLUG + "/submit", submit, true);
                    // The balance is read again after submit so cb receives the updated coins
                    // under cloudCoins.
                    JSONObject wallet = request("GET", "/wallet", null, true);
                    cloudCoins = parseSpendable(wallet, cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    res.put("cloudCoins", cloudCoins);
                    postSuccess(cb, res);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Each claim sends a new random providerRef, then reads the wallet again so the response
     * carries the resulting cloudCoins.
     */
    public void claimRewardedAd(final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("provider", "ADMOB");
                    body.put("providerRef", "stb-ad-" + UUID.randomUUID().toString());
                    JSONObject res = request("POST", "/rewards/" + GAME_SLUG + "/ads", body, true);
                    JSONObject wallet = request("GET", "/wallet", null, true);
                    cloudCoins = parseSpendable(wallet, cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    res.put("cloudCoins", cloudCoins);
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public boolean shouldAutoRefreshSpotlight(String period) {
        // A null or empty period means DAILY, and case is ignored, so daily and DAILY share cache
        // keys; a period never fetched has timestamp 0 and is always due.
        String p = period != null && !period.isEmpty() ? period.toUpperCase(Locale.US) : "DAILY";
        long last = prefs.getLong("lb_spot_ts_" + p, 0L);
        return (System.currentTimeMillis() - last) > CHAMPION_CACHE_FRESH_MS;
    }

    public long getSpotlightLastUpdatedMs(String period) {
        String p = period != null && !period.isEmpty() ? period.toUpperCase(Locale.US) : "DAILY";
        return prefs.getLong("lb_spot_ts_" + p, 0L);
    }

    public JSONObject getCachedSpotlight(String period) {
        // Returns null when nothing is cached, when the text does not start with a brace, or when
        // it fails to parse.
        try {
            String p = period != null && !period.isEmpty() ? period.toUpperCase(Locale.US) : "DAILY";
            String raw = prefs.getString("lb_spot_json_" + p, "");
            if (raw != null && raw.startsWith("{")) {
                return new JSONObject(raw);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public void fetchChampionSpotlight(String period, final int localScore, final boolean refresh, final ApiCallback cb) {
        // Works for guests too and is sent without auth. Users without an online session send
        // localScore 0, no userId and the name Guest. Example: WEEKLY, online, score 450, name
        // Nova Ace gives ?period=WEEKLY&localScore=450&userId=...&username=Nova%20Ace. A 2xx reply
        // is cached with its fetch time under that period's keys.
        final String p = period != null && !period.isEmpty() ? period.toUpperCase(Locale.US) : "DAILY";
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    StringBuilder path = new StringBuilder("/leaderboards/")
                            .append(GAME_SLUG)
                            .append("/spotlight?period=")
                            .append(p);
                    boolean isOnline = isOnlineSession();
                    path.append("&localScore=").append(isOnline ? Math.max(0, localScore) : 0);
                    if (isOnline && accountUserId != null && !accountUserId.isEmpty()) {
                        path.append("&userId=").append(Uri.encode(accountUserId));
                    }
                    String name = isOnline && accountUsername != null && !accountUsername.isEmpty()
                            ? accountUsername
                            : "Guest";
                    path.append("&username=").append(Uri.encode(name));
                    if (refresh) {
                        path.append("&refresh=1");
                    }
                    JSONObject res = request("GET", path.toString(), null, false);
                    prefs.edit()
                            .putString("lb_spot_json_" + p, res.toString())
                            .putLong("lb_spot_ts_" + p, System.currentTimeMillis())
                            .apply();
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void updateChampionMessage(final String period, final String message, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to edit your Champion message");
            return;
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // The period defaults to DAILY, and the message is trimmed, with null sent as
                    // an empty string.
                    body.put("period", period == null ? "DAILY" : period);
                    body.put("message", message == null ? "" : message.trim());
                    JSONObject res = request("POST", "/leaderboards/" + GAME_SLUG + "/champion-message", body, true);
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void reportChampionMessage(final String period, final String reason, final ApiCallback cb) {
        // Sent without auth and without an online check; a null period or reason defaults to DAILY
        // or inappropriate.
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("period", period == null ? "DAILY" : period);
                    body.put("reason", reason == null ? "inappropriate" : reason);
                    JSONObject res = request("POST", "/leaderboards/" + GAME_SLUG + "/report-message", body, false);
                    postSuccess(cb, res);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void postTelemetry(final String path, final JSONObject body, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // path is appended as given to the server URL; auth is used only for online
                    // sessions, and cb may be null.
                    JSONObject res = request("POST", path, body, isOnlineSession());
                    if (cb != null) {
                        postSuccess(cb, res);
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        postError(cb, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Prefers spendable, then totals.total: {spendable:120} gives 120, {totals:{total:80}} gives
     * 80, and a null wallet or one with neither gives fallback.
     */
    private int parseSpendable(JSONObject wallet, int fallback) {
        if (wallet == null) {
            return fallback;
        }
        if (wallet.has("spendable")) {
            return wallet.optInt("spendable", fallback);
        }
        JSONObject totals = wallet.optJSONObject("totals");
        if (totals != null && totals.has("total")) {
            return totals.optInt("total", fallback);
        }
        return fallback;
    }

    /**
     * Synchronized, so refreshes never overlap. Any failure returns false, which makes
     * requestInternal treat the original 401 as an error. The old refresh token is kept when the
     * reply omits a new one.
     */
    private synchronized boolean refreshAccessToken() {
        String currentRefresh = refreshToken;
        if (currentRefresh == null || currentRefresh.isEmpty()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverUrl + "/auth/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            JSONObject payload = new JSONObject();
            payload.put("refreshToken", currentRefresh);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            // A non-2xx refresh reply counts as failure and leaves both tokens as they were.
            if (code < 200 || code >= 300) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            JSONObject json = new JSONObject(sb.toString());
            String newAccess = json.optString("accessToken", "");
            String newRefresh = json.optString("refreshToken", "");
            if (newAccess.isEmpty()) {
                return false;
            }
            accessToken = newAccess;
            if (!newRefresh.isEmpty()) {
                refreshToken = newRefresh;
            }
            prefs.edit()
                    .putString("ags_access_token", accessToken)
                    .putString("ags_refresh_token", refreshToken)
                    .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private JSONObject request(String method, String path, JSONObject body, boolean auth) throws Exception {
        // Allows one token refresh and replay after a 401.
        return requestInternal(method, path, body, auth, true);
    }

    private JSONObject requestInternal(String method, String path, JSONObject body, boolean auth, boolean allowRetryAuth) throws Exception {
        // Non-2xx replies become an Exception whose message is error.message, then message, then
        // HTTP plus the status: {error:{message:"Bad code"}} gives Bad code, and a non-JSON 503
        // body gives HTTP 503.
        URL url = new URL(serverUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            // The token is read on each attempt, so the replay after a refresh sends the new one;
            // offline session tokens are never sent.
            String bearer = accessToken;
            if (auth && bearer != null && !bearer.isEmpty() && !bearer.startsWith("offline_google_")) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            // The replay passes allowRetryAuth false, so a second 401 is thrown instead of
            // refreshing again.
            if (code == 401 && auth && allowRetryAuth && refreshAccessToken()) {
                conn.disconnect();
                return requestInternal(method, path, body, true, false);
            }
            // Error bodies come from getErrorStream, which can return null; in that case the body
            // is empty.
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
            String raw = sb.toString().trim();
            // An empty or non-object body becomes an empty JSONObject, so the callers' opt lookups
            // return their defaults.
            JSONObject json = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
            if (code < 200 || code >= 300) {
                JSONObject err = json.optJSONObject("error");
                String msg = err != null ? err.optString("message", "") : "";
                if (msg.isEmpty()) {
                    msg = json.optString("message", "HTTP " + code);
                }
                throw new Exception(msg);
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null cb drops the result; otherwise onSuccess runs later on the main thread.
     */
    private void postSuccess(final ApiCallback cb, final JSONObject data) {
        if (cb == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                cb.onSuccess(data);
            }
        });
    }

    private void postError(final ApiCallback cb, final String msg) {
        if (cb == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // A null message, as from an exception that carried none, becomes Network error.
                cb.onError(msg != null ? msg : "Network error");
            }
        });
    }
}
