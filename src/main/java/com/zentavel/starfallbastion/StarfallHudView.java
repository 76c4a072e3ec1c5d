/*
 * Draws every screen of the game world as a Canvas overlay and turns taps on that overlay into
 * changes to the world. Each frame, onDraw locks the world, recomputes the scale unit from the
 * view width, clears the button list and calls the draw method for world.screen. Those methods
 * paint through one shared Paint and register tap targets through button(), each with a Runnable.
 * onTouchEvent matches a press to the topmost registered button, or sets the world's aim target
 * when no button is hit, and on release runs the action under the same world lock and then
 * redraws. Dialogs, ad callbacks and purchase callbacks reach the world outside the draw and touch
 * path, some of them locking it first.
 */
package com.zentavel.starfallbastion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Canvas HUD drawn over the GL view: every screen of StarfallWorld, its buttons and the toast.
 * Buttons are collected while a screen draws, so a tap acts on exactly what was drawn last.
 */
public class StarfallHudView extends View {

    /**
     * ARGB colours shared by every screen. PANEL carries alpha 0xE6, so panels let the scene show
     * faintly; the others are opaque.
     */
    static final int ACCENT = 0xFF38BDF8, GOOD = 0xFF22C55E, GOLD = 0xFFFACC15, DANGER = 0xFFEF4444,
        MUTED = 0xFF475569, PANEL = 0xE60F172A, TEXT = 0xFFF8FAFC, SUBTLE = 0xFF94A3B8;

    /**
     * A tap target in view pixels. A null action marks a drawn but inert button, which
     * onTouchEvent can press but never runs.
     */
    static final class Button {
        final RectF rect; final String label; final Runnable action;
        Button(RectF rect, String label, Runnable action) { this.rect = rect; this.label = label; this.action = action; }
    }

    /**
     * Kept so dialogs, purchase flows, the ad helper and intents can be started from this view.
     */
    private final Activity activity;
    private final StarfallWorld world;
    /**
     * A single Paint is shared by every helper. Each helper sets the style, colour, size and
     * alignment it needs before drawing, so the order of setter calls inside a helper matters more
     * than the state left by an earlier one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The buttons of the last drawn frame and the screen they were drawn for. */
    final List<Button> buttons = new ArrayList<>();
    /**
     * Starts at -1, so a touch that arrives before the first frame matches no button and falls
     * through to aiming instead.
     */
    private int buttonsScreen = -1;
    /** The screen drawn by the frame before this one, so a screen can tell that it just opened. */
    private int lastScreen = -1;
    /**
     * The button under the finger at ACTION_DOWN, held until ACTION_UP. While it is non-null,
     * moves do not aim.
     */
    private Button pressed;
    /** One unit is 1/360 of the view width, so layouts scale with the screen. */
    private float u = 1f;

    /**
     * Only stores its collaborators; nothing is drawn or registered until the first onDraw.
     */
    public StarfallHudView(Activity activity, StarfallWorld world) {
        super(activity);
        this.activity = activity;
        this.world = world;
    }

    // ═══════════ DRAW ═══════════
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Recomputed every frame, so a change in width rescales the next frame. For example, a
        // 1080 px wide view gives u = 3, and a 200-unit button becomes 600 px wide.
        u = getWidth() / 360f;
        // The whole frame reads the world under its lock. Tap actions, purchase callbacks and the
        // ad callbacks lock the same object, so none of them changes the world halfway through a
        // frame.
        synchronized (world) {
            // lastScreen must take the old buttonsScreen before buttonsScreen is overwritten. That
            // order is what lets drawAccount tell that it has just been opened.
            buttons.clear(); lastScreen = buttonsScreen; buttonsScreen = world.screen;
            switch (world.screen) {
                case StarfallWorld.SCREEN_SPLASH: drawSplash(c); break;
                case StarfallWorld.SCREEN_ONBOARDING: drawOnboarding(c); break;
                case StarfallWorld.SCREEN_HOME: drawHome(c); break;
                case StarfallWorld.SCREEN_PLAYING: drawPlaying(c); break;
                case StarfallWorld.SCREEN_PAUSE: drawPause(c); break;
                case StarfallWorld.SCREEN_REVIVE: drawRevive(c); break;
                case StarfallWorld.SCREEN_VICTORY: drawVictory(c); break;
                case StarfallWorld.SCREEN_GAMEOVER: drawGameOver(c); break;
                case StarfallWorld.SCREEN_INTERSTITIAL: drawAdBreak(c); break;
                case StarfallWorld.SCREEN_LEVELS: drawLevels(c); break;
                case StarfallWorld.SCREEN_ARMORY: drawArmory(c); break;
                case StarfallWorld.SCREEN_SHOP: drawShop(c); break;
                case StarfallWorld.SCREEN_SETTINGS: drawSettings(c); break;
                case StarfallWorld.SCREEN_DAILY: drawDaily(c); break;
                case StarfallWorld.SCREEN_LEADERBOARD: drawLeaderboard(c); break;
                case StarfallWorld.SCREEN_ACCOUNT: drawAccount(c); break;
                default: break;
            }
            // Drawn after the screen so the toast sits above every layout. It needs both a running
            // timer and a non-empty banner.
            if (world.toastTimer > 0f && !world.toastBanner.isEmpty()) drawToast(c);
        }
    }

    private void drawSplash(Canvas c) {
        // The title block sits a little above the middle of the view, at 42% of its height.
        float cx = getWidth() / 2f, cy = getHeight() * 0.42f;
        text(c, "STARFALL", cx, cy, 34, TEXT, true);
        text(c, "BASTION", cx, cy + 40 * u, 34, ACCENT, true);
        // Progress is 1 - splashTimer / 1.45. A timer of 1.45 gives an empty bar, 0.725 a half bar
        // and 0 a full one; bar() clamps anything outside 0..1.
        bar(c, cx - 80 * u, cy + 68 * u, 160 * u, 4 * u, 1f - world.splashTimer / 1.45f, ACCENT);
    }

    private void drawOnboarding(Canvas c) {
        float w = getWidth(), cx = w / 2f, h = getHeight();
        // Clamps the page into 0..ONBOARDING.length-1, that is 0..2 for the three pages, so an
        // out-of-range page value can never index past the table.
        final int p = Math.max(0, Math.min(ONBOARDING.length - 1, world.onboardingPage));
        text(c, "HOW TO PLAY", cx, h * 0.14f, 15, SUBTLE, true);
        panel(c, new RectF(20 * u, h * 0.2f, w - 20 * u, h * 0.2f + 150 * u), PANEL);
        text(c, ONBOARDING[p][0], cx, h * 0.2f + 48 * u, 21, GOLD, true);
        text(c, ONBOARDING[p][1], cx, h * 0.2f + 88 * u, 12, TEXT, true);
        text(c, ONBOARDING[p][2], cx, h * 0.2f + 108 * u, 12, TEXT, true);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < ONBOARDING.length; i++) {
            paint.setColor(i == p ? ACCENT : MUTED);
            // The dots sit at offsets (i - 1) * 18 units, that is -18, 0 and +18 for the three
            // pages, so they are centred only because the table has exactly three rows.
            c.drawCircle(cx + (i - 1) * 18 * u, h * 0.2f + 134 * u, 4 * u, paint);
        }
        // The action captures the drawn page p. NEXT moves to p + 1 until the last page, where it
        // finishes onboarding instead.
        button(c, cx, h * 0.72f, 200, 44, "NEXT", GOOD, new Runnable() { public void run() {
            // finishOnboarding is reached both from the last NEXT and from SKIP, so both paths
            // mark onboarding as seen and save.
            if (p + 1 < ONBOARDING.length) world.onboardingPage = p + 1; else finishOnboarding(); } });
        button(c, cx, h * 0.72f + 52 * u, 120, 32, "SKIP", MUTED, new Runnable() { public void run() { finishOnboarding(); } });
    }

    private void drawHome(Canvas c) {
        float w = getWidth(), cx = w / 2f, bottom = getHeight() - 58 * u;
        // Top bar: wallet on the left, left-aligned; total stars on the right, centred 44 units in
        // from the edge.
        text(c, world.walletCoins + " AGS", 16 * u, 30 * u, 15, GOLD, false);
        text(c, "★ " + world.getTotalStars(), w - 44 * u, 30 * u, 15, GOLD, true);
        text(c, "STARFALL BASTION", cx, 62 * u, 24, TEXT, true);
        String head = world.monetization.getRotatingBannerHeadline(world.animTime);
        // The rotating headline is shrunk by fit() so it never exceeds 340 of the 360 units of
        // width.
        text(c, head, cx, 84 * u, fit(head, 10, 340), SUBTLE, true);
        // Sector card of the stage cursor; ◀ / ▶ stay within 1..unlockedStage.
        panel(c, new RectF(12 * u, 98 * u, w - 12 * u, 206 * u), PANEL);
        // The sector number and stars come from the cursor, while the title, biome and wave count
        // are read from world.stage. moveCursor calls prepareHomePreview right after changing the
        // cursor.
        final int cur = world.homeStageCursor;
        text(c, "SECTOR " + cur, cx, 122 * u, 13, ACCENT, true);
        text(c, world.stage.title, cx, 150 * u, fit(world.stage.title, 22, 230), TEXT, true);
        text(c, world.stage.biome.name + " · " + world.stage.totalWaves + " WAVES", cx, 172 * u, 11, SUBTLE, true);
        text(c, stars(world.getStageStars(cur)), cx, 196 * u, 14, GOLD, true);
        // A null action greys the arrow out and makes it inert. At cursor 1 the left arrow does
        // nothing; at cursor == unlockedStage the right arrow does nothing.
        button(c, 36 * u, 150 * u, 40, 52, "◀", ACCENT, cur > 1 ? moveCursor(cur - 1) : null);
        button(c, w - 36 * u, 150 * u, 40, 52, "▶", ACCENT, cur < world.unlockedStage ? moveCursor(cur + 1) : null);
        // Citadel skin: ◁ / ▷ cycle the owned skins (the world says when only one is owned).
        int owned = 0; for (int i = 0; i < 4; i++) if (world.isSkinUnlocked(i)) owned++;
        text(c, StarfallWorld.SKIN_NAMES[world.selectedSkin], cx, 230 * u, 14, TEXT, true);
        text(c, StarfallWorld.SKIN_SUBTITLES[world.selectedSkin], cx, 248 * u, 10, SUBTLE, true);
        // Both skin arrows stay tappable even when one skin is owned. owned only picks the colour,
        // and the world decides what a cycle does.
        button(c, 30 * u, 236 * u, 36, 32, "◁", owned > 1 ? ACCENT : MUTED, new Runnable() { public void run() { world.cycleUnlockedSkin(-1); } });
        button(c, w - 30 * u, 236 * u, 36, 32, "▷", owned > 1 ? ACCENT : MUTED, new Runnable() { public void run() { world.cycleUnlockedSkin(1); } });
        panel(c, new RectF(12 * u, 262 * u, w - 12 * u, 320 * u), PANEL);
        text(c, "PLAYER OF THE DAY", 24 * u, 280 * u, 10, GOLD, false);
        text(c, world.potdName + " · " + world.potdScore, 24 * u, 298 * u, 13, TEXT, false);
        String quote = "\"" + world.potdMsg + "\"";
        text(c, quote, 24 * u, 314 * u, fit(quote, 10, 312), SUBTLE, false);
        // The runnable reads homeStageCursor when tapped, not when drawn, so it starts whatever
        // sector the cursor holds at that moment.
        button(c, cx, bottom - 112 * u, 220, 46, "PLAY", GOOD, new Runnable() { public void run() { world.startStage(world.homeStageCursor); } });
        String[] labels = {"LEVELS", "ARMORY", "SHOP", "DAILY", "RANKS", "SETTINGS", "ACCOUNT"};
        // Parallel to labels: index i of labels opens screens[i], so the two arrays must keep the
        // same order and length.
        final int[] screens = {StarfallWorld.SCREEN_LEVELS, StarfallWorld.SCREEN_ARMORY, StarfallWorld.SCREEN_SHOP,
            StarfallWorld.SCREEN_DAILY, StarfallWorld.SCREEN_LEADERBOARD, StarfallWorld.SCREEN_SETTINGS, StarfallWorld.SCREEN_ACCOUNT};
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final local so each runnable keeps its own target screen rather than
            // the loop variable.
            final int target = screens[i];
            // The first four buttons form a row 62 units above the bottom, at x = 48, 136, 224 and
            // 312 units. The last three sit 20 units above the bottom, at x = 92, 180 and 268. The
            // shop alone is drawn in gold.
            Button b = button(c, (i < 4 ? 48 + i * 88 : 92 + (i - 4) * 88) * u, bottom - (i < 4 ? 62 : 20) * u, 82, 36, labels[i],
                target == StarfallWorld.SCREEN_SHOP ? GOLD : ACCENT, new Runnable() { public void run() { world.screen = target; } });
            // Only the DAILY button asks for a badge count; all other buttons get 0 and draw no
            // badge.
            int badge = target == StarfallWorld.SCREEN_DAILY ? world.retention.getUnclaimedBadgeCount() : 0;
            if (badge > 0) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(DANGER);
                // The red disc is centred on the button's top-right corner, nudged 4 units inward,
                // with the count drawn over it.
                c.drawCircle(b.rect.right - 4 * u, b.rect.top + 2 * u, 9 * u, paint);
                text(c, String.valueOf(badge), b.rect.right - 4 * u, b.rect.top + 6 * u, 11, TEXT, true);
            }
        }
    }

    private void drawPlaying(Canvas c) {
        // oy is the vertical centre of the overdrive row, 72 units above the bottom edge.
        float w = getWidth(), cx = w / 2f, oy = getHeight() - 72 * u;
        // Floating texts sit on the 3D scene and fade out with their life.
        for (StarfallWorld.FloatText ft : world.floatTexts) if (world.project(ft.x, ft.y, ft.z, projected)) {
            // Alpha follows the text's life clamped to 0..1. A life of 0.5 gives alpha 127, which
            // replaces the alpha byte of the text's colour.
            int a = (int) (255 * Math.max(0f, Math.min(1f, ft.life)));
            // project writes GL viewport coordinates into the reused projected array, and they are
            // rescaled to this view's size. For example, with a 540 px viewport and a 1080 px
            // view, x = 270 becomes 540. Math.max(1, …) keeps a zero viewport from dividing by
            // zero.
            text(c, ft.text, projected[0] * w / Math.max(1, world.viewportW), projected[1] * getHeight() / Math.max(1, world.viewportH),
                13, (a << 24) | (ft.color & 0xFFFFFF), true);
        }
        button(c, 32 * u, 28 * u, 52, 30, "PAUSE", MUTED, new Runnable() { public void run() { world.screen = StarfallWorld.SCREEN_PAUSE; } });
        // Math.max guards against a zero max HP, which would otherwise yield NaN or infinity.
        float hp = world.bastionHp / (float) Math.max(1, world.bastionMaxHp);
        // Bar colour by fraction: above 0.5 green, above 0.25 gold, otherwise red. Exactly 0.5 is
        // therefore gold.
        bar(c, 66 * u, 16 * u, 166 * u, 12 * u, hp, hp > 0.5f ? GOOD : hp > 0.25f ? GOLD : DANGER);
        text(c, "HP " + world.bastionHp + "/" + world.bastionMaxHp, 66 * u, 44 * u, 10, TEXT, false);
        // currentWave is shown plus one, so wave index 0 reads "WAVE 1".
        text(c, "WAVE " + (world.currentWave + 1) + "/" + world.totalWaves, 296 * u, 28 * u, 13, TEXT, true);
        bar(c, 244 * u, 36 * u, 104 * u, 5 * u, world.waveProgress, ACCENT);
        text(c, String.valueOf(world.runScore), cx, 78 * u, 20, TEXT, true);
        if (world.comboTimer > 0f && world.comboCount > 1) text(c, "COMBO x" + world.comboCount, cx, 98 * u, 13, GOLD, true);
        boolean od = world.overdriveTimer > 0f;
        // While overdrive runs, the bar shows the remaining timer out of 5.5 (a timer of 2.75
        // fills half). Otherwise it shows the meter out of 100.
        bar(c, 16 * u, oy - 4 * u, 200 * u, 8 * u, od ? world.overdriveTimer / 5.5f : world.overdriveMeter / 100f, od ? GOLD : ACCENT);
        text(c, od ? "OVERDRIVE ACTIVE" : "OVERDRIVE " + (int) world.overdriveMeter + "%", 16 * u, oy - 10 * u, 10, od ? GOLD : SUBTLE, false);
        // The OVERDRIVE button is registered only when the world reports it ready and no draft is
        // open, so it cannot be tapped under the draft cards.
        if (world.isOverdriveReady() && !world.draftActive)
            button(c, 288 * u, oy, 112, 36, "OVERDRIVE", GOLD, new Runnable() { public void run() { world.triggerOverdrive(); } });
        // The draft is drawn last: its dimming covers the HUD, and its cards are added after the
        // HUD buttons. findButton searches from the end of the list, so a card wins wherever it
        // overlaps an earlier button.
        if (world.draftActive) drawDraft(c);
    }

    private void drawPause(Canvas c) {
        float cx = getWidth() / 2f, top = getHeight() * 0.22f;
        // A 210-unit panel starting at 22% of the height; the rows below are placed relative to
        // top.
        overlay(c, top, 210);
        text(c, "PAUSED", cx, top + 40 * u, 26, TEXT, true);
        text(c, "SECTOR " + world.stage.levelNumber + " · " + world.stage.title, cx, top + 66 * u, 12, SUBTLE, true);
        text(c, "WAVE " + (world.currentWave + 1) + "/" + world.totalWaves + " · SCORE " + world.runScore, cx, top + 86 * u, 12, SUBTLE, true);
        button(c, cx, top + 124 * u, 200, 44, "RESUME", GOOD, new Runnable() { public void run() { world.screen = StarfallWorld.SCREEN_PLAYING; } });
        // HOME goes through leaveRun(0), so a pending interstitial is counted and the world
        // decides whether an ad break comes first.
        button(c, cx, top + 176 * u, 200, 38, "HOME", DANGER, new Runnable() { public void run() { leaveRun(0); } });
    }

    private void drawRevive(Canvas c) {
        float cx = getWidth() / 2f, top = getHeight() * 0.16f;
        overlay(c, top, 280);
        // The coin price comes from the remote config, and the rewarded-ad allowance from the
        // monetization manager, read fresh every frame.
        int cost = world.config.reviveCoinsCost, adsLeft = world.monetization.getRemainingRewardedToday();
        text(c, "BASTION FALLEN", cx, top + 40 * u, 24, DANGER, true);
        text(c, "Revive: 80% shield and a free overdrive", cx, top + 64 * u, 11, SUBTLE, true);
        // Both revives stay tappable when short: the world answers with a toast.
        button(c, cx, top + 104 * u, 220, 44, "REVIVE", world.walletCoins >= cost ? GOLD : MUTED,
            new Runnable() { public void run() { world.reviveBastion(true); } });
        // The price line turns gold exactly when the wallet covers the cost, matching the button's
        // colour.
        text(c, cost + " AGS · you have " + world.walletCoins, cx, top + 140 * u, 11, world.walletCoins >= cost ? GOLD : SUBTLE, true);
        // WATCH AD stays active at zero ads left; only its colour changes. The world is given the
        // revive mode and SCREEN_REVIVE as the screen to come back to.
        button(c, cx, top + 174 * u, 220, 40, "WATCH AD", adsLeft > 0 ? ACCENT : MUTED, new Runnable() { public void run() {
            world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_REVIVE, StarfallWorld.SCREEN_REVIVE); } });
        text(c, adsLeft + " rewarded ads left today", cx, top + 208 * u, 11, SUBTLE, true);
        // GIVE UP ends the run as a second fall does.
        button(c, cx, top + 244 * u, 160, 34, "GIVE UP", DANGER, new Runnable() { public void run() {
            world.reviveUsedThisRun = true; world.onBastionFallen(); } });
    }

    private void drawVictory(Canvas c) {
        float w = getWidth(), cx = w / 2f, top = getHeight() * 0.1f;
        // A tall 352-unit panel holds the stars, four payout rows, the score and three buttons.
        overlay(c, top, 352);
        text(c, "SECTOR " + world.stage.levelNumber + " CLEARED", cx, top + 34 * u, 20, GOOD, true);
        text(c, stars(world.lastEarnedStars), cx, top + 70 * u, 30, GOLD, true);
        String[] rows = {"BASE", "STARS", "TIER BONUS", "TOTAL"};
        // Values line up with rows by index; row 3, the total, is highlighted and can carry the x2
        // mark.
        int[] values = {world.lastBaseCoins, world.lastStarCoins, world.lastTierBonusCoins, world.lastEarnedCoins};
        for (int i = 0; i < rows.length; i++) {
            float y = top + (98 + i * 20) * u;
            text(c, rows[i], 60 * u, y, 12, i == 3 ? TEXT : SUBTLE, false);
            // Once the doubled payout has been claimed, the total row reads, for example, "+120 x2
            // AGS". The number shown stays the single amount.
            text(c, "+" + values[i] + (i == 3 && world.victoryDoubleClaimed ? " x2" : "") + " AGS", w - 90 * u, y, 12, i == 3 ? GOLD : TEXT, true);
        }
        text(c, "SCORE " + world.runScore + " · BEST " + world.highScore, cx, top + 196 * u, 12, TEXT, true);
        // NEXT continues with homeStageCursor, whatever stage it holds, through the same leaveRun
        // path as HOME.
        button(c, cx, top + 232 * u, 220, 44, "NEXT", GOOD, new Runnable() { public void run() { leaveRun(world.homeStageCursor); } });
        // A null action once victoryDoubleClaimed is set greys out 2X COINS, so the doubled reward
        // can be requested only once per victory screen.
        button(c, cx, top + 280 * u, 220, 38, "2X COINS", GOLD, world.victoryDoubleClaimed ? null : new Runnable() { public void run() {
            world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_VICTORY_2X, StarfallWorld.SCREEN_VICTORY); } });
        button(c, cx, top + 322 * u, 140, 30, "HOME", MUTED, new Runnable() { public void run() { leaveRun(0); } });
    }

    private void drawGameOver(Canvas c) {
        float cx = getWidth() / 2f, top = getHeight() * 0.2f;
        overlay(c, top, 240);
        text(c, "BASTION LOST", cx, top + 40 * u, 26, DANGER, true);
        text(c, "SECTOR " + world.stage.levelNumber + " · WAVE " + (world.currentWave + 1) + "/" + world.totalWaves, cx, top + 66 * u, 12, SUBTLE, true);
        text(c, "SCORE " + world.runScore, cx, top + 96 * u, 16, TEXT, true);
        text(c, "BEST " + world.highScore, cx, top + 118 * u, 12, GOLD, true);
        // RETRY passes the current sector number, so leaveRun restarts the same stage.
        button(c, cx, top + 158 * u, 200, 44, "RETRY", GOOD, new Runnable() { public void run() { leaveRun(world.stage.levelNumber); } });
        button(c, cx, top + 208 * u, 200, 38, "HOME", MUTED, new Runnable() { public void run() { leaveRun(0); } });
    }

    private void drawAdBreak(Canvas c) {
        // A new break asks the SDK for a rewarded ad; without one the countdown runs to COLLECT.
        if (adState == AD_IDLE) {
            // The state is set before the SDK call, so the frames drawn while the ad is requested
            // do not ask again.
            adState = AD_SHOWING;
            // Both callbacks lock the world because they arrive outside onDraw. The first grants
            // the reward. The second moves to the countdown only if the state is still SHOWING, so
            // it cannot undo a grant that has already reset the state to IDLE.
            AgsAdMobHelper.showRewarded(activity, new Runnable() { public void run() { synchronized (world) { grantAdReward(); } } },
                new Runnable() { public void run() { synchronized (world) { if (adState == AD_SHOWING) adState = AD_COUNTDOWN; } } });
        }
        float w = getWidth(), cx = w / 2f, top = getHeight() * 0.2f;
        overlay(c, top, 230);
        text(c, "AD BREAK", cx, top + 36 * u, 22, GOLD, true);
        text(c, "REWARD: " + adRewardLabel(), cx, top + 62 * u, 13, GOOD, true);
        String head = world.monetization.getRotatingBannerHeadline(world.animTime);
        text(c, head, cx, top + 92 * u, fit(head, 10, 320), SUBTLE, true);
        // Whole seconds, rounded up: 2.1 s left shows 3, and 0 or any negative timer gives 0,
        // which brings up COLLECT.
        int secs = (int) Math.ceil(Math.max(0f, world.interstitialTimer));
        // Three exclusive states: the video message while SHOWING, the countdown while seconds
        // remain, and COLLECT once the timer has run out.
        if (adState == AD_SHOWING) text(c, "Video ad playing...", cx, top + 140 * u, 15, TEXT, true);
        else if (secs > 0) text(c, String.valueOf(secs), cx, top + 150 * u, 40, TEXT, true);
        else button(c, cx, top + 176 * u, 200, 44, "COLLECT", GOOD, new Runnable() { public void run() { grantAdReward(); } });
    }

    // ───────── run screens: fields and helpers ─────────
    private static final String[][] ONBOARDING = {
        {"DRAG TO AIM", "Touch and drag anywhere to swing the", "bastion cannon. It fires by itself."},
        {"DRAFT BETWEEN WAVES", "After each wave pick one of three cards:", "a new turret, an upgrade or a repair."},
        {"OVERDRIVE", "Kills fill the overdrive meter. When it", "is full, tap OVERDRIVE for a hyper beam."}};
    /**
     * States of the rewarded break; only drawAdBreak and grantAdReward change adState.
     */
    private static final int AD_IDLE = 0, AD_SHOWING = 1, AD_COUNTDOWN = 2;
    /** State of the open rewarded break: AD_IDLE until drawAdBreak asks for the ad, back to it once granted. */
    private int adState = AD_IDLE;
    /**
     * Scratch output for world.project, reused by every floating text every frame to avoid
     * allocations.
     */
    private final float[] projected = new float[2];

    /**
     * Marks onboarding as seen and saves before switching to HOME, so the flag is stored whichever
     * button led here.
     */
    private void finishOnboarding() {
        world.onboardingSeen = true; world.saveProgress(); world.screen = StarfallWorld.SCREEN_HOME;
    }

    /**
     * Builds a runnable that captures the target level, so each arrow moves to the sector it was
     * drawn for.
     */
    private Runnable moveCursor(final int level) {
        return new Runnable() { public void run() { world.homeStageCursor = level; world.prepareHomePreview(); } };
    }

    private void drawDraft(Canvas c) {
        float w = getWidth(), cx = w / 2f, top = getHeight() * 0.24f;
        // A darker fill (alpha 0xB0) than overlay() uses, dimming everything drawn earlier in the
        // frame.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xB0020617);
        c.drawRect(0, 0, w, getHeight(), paint);
        text(c, "WAVE " + (world.currentWave + 1) + " CLEARED", cx, top, 13, GOOD, true);
        text(c, "CHOOSE AN UPGRADE", cx, top + 26 * u, 20, TEXT, true);
        for (int i = 0; i < world.draftChoices.size(); i++) {
            final int idx = i;
            StageWaveEngine.DraftCard card = world.draftChoices.get(i);
            // Cards are 76 units tall at an 84-unit pitch. With top as the base, card 0 spans
            // 44..120 units below it and card 2 spans 212..288.
            RectF r = new RectF(20 * u, top + (44 + i * 84) * u, w - 20 * u, top + (120 + i * 84) * u);
            panel(c, r, PANEL);
            // The outline uses the card's own accent colour over the PANEL fill, 2 units thick and
            // with the same corner radius as panel().
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * u); paint.setColor(card.accentColor);
            c.drawRoundRect(r, 12 * u, 12 * u, paint);
            text(c, card.title, r.left + 14 * u, r.top + 28 * u, 15, card.accentColor, false);
            text(c, card.badge, r.right - 34 * u, r.top + 28 * u, 11, card.accentColor, true);
            text(c, card.subtitle, r.left + 14 * u, r.top + 54 * u, fit(card.subtitle, 11, 290), TEXT, false);
            // Registered directly instead of through button(), because a card draws its own panel,
            // outline and texts; the whole card rectangle is the tap area.
            buttons.add(new Button(r, card.title, new Runnable() { public void run() { world.selectDraftChoice(idx); } }));
        }
    }

    /** Leaves a finished run for HOME (level 0) or into a stage, through the pending interstitial, which is counted. */
    private void leaveRun(int level) {
        // The retention counter is told about the interstitial only when one is pending and ads
        // have not been removed, before any navigation happens.
        if (world.pendingInterstitial && !world.monetization.areAdsRemoved()) world.retention.onInterstitialShown();
        // A positive level starts that stage first; the world then navigates to PLAYING or HOME,
        // with an ad break if it decides on one.
        if (level > 0) world.startStage(level);
        world.navigateWithAdBreak(level > 0 ? StarfallWorld.SCREEN_PLAYING : StarfallWorld.SCREEN_HOME);
    }

    /** Grants the reward of the open break once, by activeAdMode, and leaves the break. */
    private void grantAdReward() {
        // Makes the grant happen at most once. COLLECT and the SDK callback can both reach here,
        // and the second caller finds adState already IDLE. A grant is also refused once the break
        // is no longer the current screen.
        if (adState == AD_IDLE || world.screen != StarfallWorld.SCREEN_INTERSTITIAL) return;
        // Reset before any reward is paid, so a call made during the payout is turned away by the
        // guard.
        adState = AD_IDLE;
        int coins = 0;
        // The shop and doubled-daily modes pay coins; the victory mode pays lastEarnedCoins again
        // and sets the claimed flag; the revive mode pays no coins and revives the bastion
        // instead.
        switch (world.activeAdMode) {
            case StarfallWorld.AD_MODE_REWARD_SHOP: coins = world.monetization.getRewardedAdCoins(); break;
            case StarfallWorld.AD_MODE_REWARD_REVIVE: world.reviveBastion(false); break;
            case StarfallWorld.AD_MODE_REWARD_VICTORY_2X: coins = world.lastEarnedCoins; world.victoryDoubleClaimed = true; break;
            case StarfallWorld.AD_MODE_REWARD_DAILY_2X: coins = world.retention.claimDailyReward(true); break;
            default: break;
        }
        // Zero coins, as in a revive, skips both the wallet change and the toast.
        if (coins > 0) { world.walletCoins += coins; world.showToast("+" + coins + " AGS"); }
        // Runs for every mode: the save, the monetization counter and the retention counter are
        // updated whether or not coins were paid.
        world.saveProgress(); world.monetization.markRewardedAdWatched(); world.retention.onRewardedAdWatched();
        // The server is told about the watched ad only during an online session, with no callback.
        if (world.api.isOnlineSession()) world.api.claimRewardedAd(null);
        // A revive goes on playing: reviveBastion has set that screen.
        if (world.activeAdMode != StarfallWorld.AD_MODE_REWARD_REVIVE) world.screen = world.nextScreenAfterAd;
    }

    /**
     * Mirrors the reward switch in grantAdReward, so the label names what that method will pay for
     * the same activeAdMode.
     */
    private String adRewardLabel() {
        switch (world.activeAdMode) {
            case StarfallWorld.AD_MODE_REWARD_SHOP: return "+" + world.monetization.getRewardedAdCoins() + " AGS";
            case StarfallWorld.AD_MODE_REWARD_REVIVE: return "BASTION REVIVE";
            case StarfallWorld.AD_MODE_REWARD_VICTORY_2X: return "+" + world.lastEarnedCoins + " AGS (2X)";
            case StarfallWorld.AD_MODE_REWARD_DAILY_2X: return "2X DAILY CRATE";
            default: return "-";
        }
    }

    /** Dims the scene and draws the centre panel of an end or pause screen, h in units. */
    private void overlay(Canvas c, float top, float h) {
        // Dims the whole view at alpha 0x99 before the panel is drawn on top.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x99020617);
        c.drawRect(0, 0, getWidth(), getHeight(), paint);
        panel(c, new RectF(20 * u, top, getWidth() - 20 * u, top + h * u), PANEL);
    }

    /**
     * x, y, w and h are already in pixels, unlike the unit sizes used by button().
     */
    private void bar(Canvas c, float x, float y, float w, float h, float frac, int color) {
        panel(c, new RectF(x, y, x + w, y + h), 0xFF1E293B);
        // The fill is clamped: 1.3 draws a full bar, -0.2 draws only the background, and 0.5 fills
        // half the width.
        float f = Math.max(0f, Math.min(1f, frac));
        if (f > 0f) panel(c, new RectF(x, y, x + w * f, y + h), color);
    }

    /**
     * A three-character rating cut from a six-character strip.
     */
    private static String stars(int n) {
        int s = Math.max(0, Math.min(3, n));
        // For n = 2, substring(1, 4) gives "★★☆"; n = 0 gives three empty stars and n = 3 three
        // full ones. Values outside 0..3 are clamped first.
        return "★★★☆☆☆".substring(3 - s, 6 - s);
    }

    /** The text size, at most size units, that keeps s within maxW units. */
    private float fit(String s, float size, float maxW) {
        // Leaves the Paint bold at the trial size; text() sets the size again before drawing.
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(size * u);
        float tw = paint.measureText(s);
        // Scales the size linearly with the overflow. If at size 10 the text measures 400 units
        // while 340 are allowed, the result is 10 × 340 / 400 = 8.5. Text that already fits keeps
        // its size.
        return tw > maxW * u ? size * maxW * u / tw : size;
    }

    private void drawLevels(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "STAGE SELECT", cx, 36 * u, 20, TEXT, true);
        text(c, "★ " + world.getTotalStars(), getWidth() - 40 * u, 36 * u, 14, GOLD, true);
        // Endless stages fill whole pages up to the one after the highest unlocked stage.
        GameConfig cfg = world.config;
        // With endless stages on, the grid ends at max(handcrafted count, unlockedStage + 1)
        // rounded up to a multiple of 12. For example, 30 handcrafted stages and stage 40 unlocked
        // give max 41, which rounds up to 48. Without endless stages, only the handcrafted ones
        // are listed.
        int last = cfg.infiniteProceduralEnabled ? (Math.max(cfg.handcraftedLevels, world.unlockedStage + 1) + 11) / 12 * 12 : cfg.handcraftedLevels;
        // Pages are last / 12 rounded up, at least 1; 48 stages give 4 pages.
        int pages = Math.max(1, (last + 11) / 12);
        // The clamped page is written back to the world, so an out-of-range page is corrected
        // before any tile is drawn.
        final int page = world.stagesScrollPage = Math.max(0, Math.min(pages - 1, world.stagesScrollPage));
        // At most 12 tiles per page, and the loop stops at last, so a partly filled last page
        // draws only its real stages.
        for (int i = 0; i < 12 && page * 12 + i < last; i++) {
            // Stage numbers are 1-based: page 1, tile 0 is stage 13.
            final int n = page * 12 + i + 1;
            boolean open = n <= world.unlockedStage;
            // A 3 × 4 grid: columns at 66, 180 and 294 units, rows at 112, 194, 276 and 358 units.
            float tx = (66 + (i % 3) * 114) * u, ty = (112 + (i / 3) * 82) * u;
            // A locked stage gets a null action, so it draws greyed out and ignores taps.
            button(c, tx, ty, 106, 74, String.valueOf(n), ACCENT, open ? new Runnable() { public void run() { world.startStage(n); } } : null);
            // Open tiles use ink chosen for the accent fill; locked tiles sit on the grey inert
            // fill and use SUBTLE.
            int ink = open ? inkOn(ACCENT) : SUBTLE;
            text(c, open ? stars(world.getStageStars(n)) : "LOCKED", tx, ty - 17 * u, 11, ink, true);
            // Handcrafted numbers show their stage title through the cache; higher numbers show
            // ENDLESS.
            text(c, n <= cfg.handcraftedLevels ? stageTitle(n) : "ENDLESS", tx, ty + 24 * u, 8, ink, true);
        }
        // PREV and NEXT become inert at the first and last page respectively, so the page never
        // leaves the range computed above.
        button(c, cx - 100 * u, 432 * u, 110, 34, "PREV", ACCENT, page > 0 ? new Runnable() { public void run() { world.stagesScrollPage = page - 1; } } : null);
        text(c, "PAGE " + (page + 1) + "/" + pages, cx, 437 * u, 12, SUBTLE, true);
        button(c, cx + 100 * u, 432 * u, 110, 34, "NEXT", ACCENT, page < pages - 1 ? new Runnable() { public void run() { world.stagesScrollPage = page + 1; } } : null);
    }

    private void drawArmory(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "ARMORY", cx, 36 * u, 20, TEXT, true);
        text(c, world.walletCoins + " AGS", getWidth() - 50 * u, 36 * u, 13, GOLD, true);
        text(c, "UPGRADES", 14 * u, 70 * u, 11, SUBTLE, false);
        String[] names = {"CANNON DAMAGE", "FIRE RATE", "BASTION SHIELD"};
        int[] levels = {world.cannonDmgLv, world.fireRateLv, world.bastionHpLv};
        for (int i = 0; i < 3; i++) {
            final int kind = i;
            // Gold at level 10 or more, green when the wallet covers the cost, otherwise accent.
            // The cost is looked up even at max level, where it is replaced by "MAX".
            int cost = world.getUpgradeCost(levels[i]), color = levels[i] >= 10 ? GOLD : world.walletCoins >= cost ? GOOD : ACCENT;
            float y = (100 + i * 52) * u;
            // The tap always calls the upgrade for its kind; refusing a maxed or unaffordable
            // upgrade is left to the world.
            button(c, cx, y, 336, 46, names[i], color, new Runnable() { public void run() {
                if (kind == 0) world.upgradeCannonDmg(); else if (kind == 1) world.upgradeFireRate(); else world.upgradeBastionHp(); } });
            // Text colours come from inkOn, so the labels stay readable on whichever of the three
            // fills was chosen.
            text(c, "LV " + levels[i] + "/10", 22 * u, y + 5 * u, 11, inkOn(color), false);
            text(c, levels[i] >= 10 ? "MAX" : cost + " AGS", getWidth() - 44 * u, y + 5 * u, 11, inkOn(color), true);
        }
        text(c, "CITADEL SKINS", 14 * u, 250 * u, 11, SUBTLE, false);
        for (int i = 0; i < 4; i++) {
            final int skin = i;
            boolean owned = world.isSkinUnlocked(i);
            int color = world.selectedSkin == i ? GOOD : owned ? ACCENT : GOLD;
            // A 2 × 2 grid: x at 94 and 266 units, y at 298 and 386 units.
            float x = (94 + (i % 2) * 172) * u, y = (298 + (i / 2) * 88) * u;
            // One action serves all four skins; selectOrBuySkin decides between equipping and
            // buying.
            button(c, x, y, 168, 80, StarfallWorld.SKIN_NAMES[i], color, new Runnable() { public void run() { world.selectOrBuySkin(skin); } });
            text(c, world.selectedSkin == i ? "EQUIPPED" : owned ? "OWNED" : StarfallWorld.SKIN_COSTS[i] + " AGS", x, y - 20 * u, 10, inkOn(color), true);
            String[] sub = StarfallWorld.SKIN_SUBTITLES[i].split(" · ");
            for (int k = 0; k < sub.length; k++) text(c, sub[k], x, y + (19 + k * 11) * u, 8, inkOn(color), true);
        }
    }

    private void drawShop(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "SHOP", cx, 36 * u, 20, TEXT, true);
        text(c, world.walletCoins + " AGS", getWidth() - 50 * u, 36 * u, 13, GOLD, true);
        // The starter bundle is the wide 340-unit card and uses art tier 1.
        packCard(c, MonetizationManager.STARTER_BUNDLE, 1, cx, 100 * u, 340, 76);
        // The four coin packs fill a 2 × 2 grid, with their index as the art tier, 0 to 3.
        for (int i = 0; i < 4; i++) packCard(c, MonetizationManager.COIN_PACKS[i], i, (94 + (i % 2) * 172) * u, (190 + (i / 2) * 100) * u, 168, 94);
        MonetizationManager m = world.monetization;
        boolean adsOff = m.areAdsRemoved();
        int color = adsOff ? GOOD : GOLD;
        float y = 380 * u;
        // REMOVE ADS stays tappable in both states; green means ads are already removed, gold
        // means they are still for sale.
        button(c, 94 * u, y, 168, 70, "REMOVE ADS", color, new Runnable() { public void run() { removeAds(); } });
        text(c, adsOff ? "ACTIVE" : m.getNoAdsPriceLabel(), 94 * u, y - 18 * u, 10, inkOn(color), true);
        // The coin price appears only while ads are still on sale, below the money price.
        if (!adsOff) text(c, "or " + m.getRemoveAdsCoinsCost() + " AGS", 94 * u, y + 24 * u, 9, inkOn(color), true);
        int left = m.getRemainingRewardedToday();
        color = left > 0 ? GOOD : MUTED;
        // FREE COINS stays tappable at zero ads left; only the colour, MUTED instead of GOOD,
        // reflects the allowance.
        button(c, 266 * u, y, 168, 70, "FREE COINS", color, new Runnable() { public void run() {
            world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_SHOP, StarfallWorld.SCREEN_SHOP); } });
        text(c, "+" + m.getRewardedAdCoins() + " AGS · WATCH AD", 266 * u, y - 18 * u, 9, inkOn(color), true);
        text(c, left + " LEFT TODAY", 266 * u, y + 24 * u, 9, inkOn(color), true);
    }

    private void drawSettings(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "SETTINGS", cx, 36 * u, 20, TEXT, true);
        String[] names = {"SOUND", "MUSIC", "VIBRATION"};
        boolean[] on = {world.soundOn, world.musicOn, world.vibOn};
        for (int i = 0; i < 3; i++) {
            final int which = i;
            float y = (96 + i * 58) * u;
            // Each toggle flips its flag and passes the inverse to the sound manager as a mute
            // state; vibration has only the flag. Every toggle saves at once.
            button(c, cx, y, 320, 48, names[i], on[i] ? GOOD : MUTED, new Runnable() { public void run() {
                if (which == 0) { world.soundOn = !world.soundOn; world.sound.setMuted(!world.soundOn); }
                else if (which == 1) { world.musicOn = !world.musicOn; world.sound.setMusicMuted(!world.musicOn); }
                else world.vibOn = !world.vibOn;
                world.saveProgress(); } });
            text(c, on[i] ? "ON" : "OFF", cx + 128 * u, y + 5 * u, 12, TEXT, true);
        }
        // Green whenever at least one reminder hour is active. A tap cycles the frequency and is
        // given the highest unlocked stage.
        button(c, cx, 280 * u, 320, 56, "REMINDERS", world.retention.getActiveNotifHoursCount() > 0 ? GOOD : MUTED,
            new Runnable() { public void run() { world.retention.cycleNotifFrequency(world.unlockedStage); } });
        text(c, world.retention.notifFrequencyLabel(), cx, 301 * u, 9, TEXT, true);
        text(c, "CONFIG v" + world.config.version, cx, 350 * u, 11, SUBTLE, true);
    }

    /**
     * Fill of the shop pack cards; the same dark slate as the bar background.
     */
    private static final int CARD = 0xFF1E293B;
    /** Handcrafted stage titles, built once per stage. */
    private final Map<Integer, String> stageTitles = new HashMap<>();

    private String stageTitle(int n) {
        String t = stageTitles.get(n);
        // Builds a stage only on a cache miss and keeps its title, so each handcrafted stage is
        // built at most once while this view lives.
        if (t == null) stageTitles.put(n, t = StageWaveEngine.buildStage(n).title);
        return t;
    }


    /** A pack card with its art; the wide card (the starter bundle) puts the art on the left. */
    private void packCard(Canvas c, final MonetizationManager.CoinPack pack, int tier, float x, float y, float w, float h) {
        // The button is drawn first, so the art and labels drawn after it sit on top of its fill.
        button(c, x, y, w, h, pack.title, CARD, new Runnable() { public void run() { buyPack(pack); } });
        // Only the starter bundle is wider than 200 units (340 against 168), so this tells the two
        // layouts apart.
        boolean wide = w > 200;
        CoinArtRenderer.drawPackArt(c, wide ? x - 128 * u : x, wide ? y : y - 24 * u, (wide ? 24 : 16) * u, tier);
        // An empty badge draws nothing. The wide card centres its badge; a narrow card left-aligns
        // it 8 units inside the card's left edge.
        if (!pack.badge.isEmpty()) text(c, pack.badge, wide ? x : x - (w / 2f - 8) * u, y - (wide ? 22 : 36) * u, 8, GOLD, wide);
        text(c, pack.subtitle, x, y + (wide ? 22 : 20) * u, wide ? 7.5f : 8, SUBTLE, true);
        // The wide card puts the price to the right of centre; a narrow card puts it under the
        // subtitle.
        text(c, pack.priceLabel, wide ? x + 140 * u : x, y + (wide ? 5 : 38) * u, 12, GOLD, true);
    }

    private void buyPack(final MonetizationManager.CoinPack pack) {
        // The dialog reports a purchase through the callback, which is the only place the wallet
        // changes here.
        world.monetization.showCoinPackDialog(activity, pack, new MonetizationManager.PurchaseCallback() {
            public void onCoinsGranted(int amount, boolean removedAds) {
                // Dialog buttons answer on the UI thread, so the world is locked for the changes.
                synchronized (world) {
                    world.walletCoins += amount; world.saveProgress(); world.sound.playCoinJingle();
                    // Retention is given the price in cents and the SKU of the pack that was
                    // bought.
                    world.retention.onIapPurchase(pack.priceCents, pack.sku);
                }
            }
        });
    }

    private void removeAds() {
        // The current wallet is handed to the dialog, so it can offer the coin price.
        world.monetization.showNoAdsPurchaseDialog(activity, world.walletCoins, new MonetizationManager.PurchaseCallback() {
            public void onCoinsGranted(int amount, boolean removedAds) {
                // The amount is the bonus when paid, or minus the coin cost when paid in coins.
                synchronized (world) {
                    // Clearing pendingInterstitial stops leaveRun from counting or showing an ad
                    // that was already queued.
                    world.walletCoins += amount; world.pendingInterstitial = false;
                    world.saveProgress(); world.sound.playCoinJingle();
                    // Turns off the ad helper immediately, still inside the world lock.
                    AgsAdMobHelper.setAdsDisabled(true);
                }
            }
        });
    }

    private void drawDaily(Canvas c) {
        backButton(c);
        final RetentionEngine r = world.retention;
        float cx = getWidth() / 2f;
        text(c, "DAILY REWARDS", cx, 36 * u, 20, TEXT, true);
        // "1 DAY" is singular; every other count, including 0, reads "DAYS".
        text(c, "STREAK " + r.getCurrentStreak() + (r.getCurrentStreak() == 1 ? " DAY" : " DAYS") + " · BEST " + r.getBestStreak(), cx, 70 * u, 14, GOLD, true);
        if (r.isComebackBonusAvailable()) text(c, "WELCOME BACK, COMMANDER! A NEW STREAK STARTS TODAY", cx, 90 * u, 10, ACCENT, true);
        boolean available = r.isDailyRewardAvailable();
        // The index of the next streak tile. It is highlighted gold while today's crate is
        // claimable and green once it is claimed; tiles before it get green ink.
        int next = r.getNextStreakRewardDayIndex();
        for (int i = 0; i < 7; i++) {
            float left = (8 + i * 50) * u;
            boolean mark = i == next;
            panel(c, new RectF(left, 102 * u, left + 44 * u, 156 * u), mark ? (available ? GOLD : GOOD) : PANEL);
            // The highlighted tile uses dark ink on its bright fill; other tiles use green or
            // subtle ink on the panel fill.
            int ink = mark ? 0xFF0F172A : (i < next ? GOOD : SUBTLE);
            text(c, "DAY " + (i + 1), left + 22 * u, 120 * u, 10, ink, true);
            // Shows the fixed reward of each of the seven streak days.
            text(c, String.valueOf(RetentionEngine.STREAK_REWARDS[i]), left + 22 * u, 144 * u, 14, ink, true);
        }
        if (available) {
            text(c, "TODAY'S CRATE: +" + r.getDailyRewardCoins() + " AGS", cx, 178 * u, 13, TEXT, true);
            button(c, cx - 72 * u, 206 * u, 132, 38, "CLAIM", GOOD, new Runnable() { public void run() {
                // Claims without doubling and pays out through credit, which does nothing when the
                // claim returns 0.
                credit(r.claimDailyReward(false), "Crate opened!");
            } });
            button(c, cx + 72 * u, 206 * u, 132, 38, "CLAIM 2X", GOLD, new Runnable() { public void run() {
                // The doubled crate is claimed only when the ad reward is granted, through
                // grantAdReward's daily mode.
                world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_DAILY_2X, StarfallWorld.SCREEN_DAILY);
            } });
        } else {
            // (next + 1) % 7 + 1 names the day after the next tile, wrapping after seven: next = 6
            // gives DAY 1, next = 2 gives DAY 4.
            text(c, "COME BACK TOMORROW FOR DAY " + ((next + 1) % 7 + 1), cx, 178 * u, 13, SUBTLE, true);
            // Drawn with a null action, so it appears greyed out and does nothing.
            button(c, cx, 206 * u, 240, 38, "CLAIMED TODAY", MUTED, null);
        }
        text(c, "DAILY QUESTS", cx, 252 * u, 16, TEXT, true);
        for (int i = 0; i < 3; i++) {
            final int q = i;
            float top = (264 + i * 72) * u;
            panel(c, new RectF(10 * u, top, getWidth() - 10 * u, top + 64 * u), PANEL);
            int prog = r.getQuestProgress(i), target = RetentionEngine.QUEST_TARGETS[i];
            text(c, RetentionEngine.QUEST_TITLES[i], 20 * u, top + 20 * u, 12, TEXT, false);
            // Progress is divided by the quest target, and bar() clamps the fraction. The bar
            // turns green once the quest is claimed.
            bar(c, 20 * u, top + 30 * u, 220 * u, 10 * u, prog / (float) target, r.isQuestClaimed(i) ? GOOD : ACCENT);
            text(c, prog + " / " + target, 20 * u, top + 56 * u, 11, SUBTLE, false);
            float bx = getWidth() - 62 * u;
            // Three mutually exclusive states: ready shows a claim button, claimed shows a label,
            // otherwise the pending reward is shown.
            if (r.isQuestReadyToClaim(i)) {
                button(c, bx, top + 32 * u, 96, 34, "CLAIM +" + RetentionEngine.QUEST_REWARDS[i], GOOD, new Runnable() { public void run() {
                    credit(r.claimQuest(q), "Quest complete!");
                } });
            } else if (r.isQuestClaimed(i)) text(c, "CLAIMED", bx, top + 37 * u, 13, GOOD, true);
            else text(c, "+" + RetentionEngine.QUEST_REWARDS[i] + " AGS", bx, top + 37 * u, 13, GOLD, true);
        }
    }

    /** Pays a claimed reward into the wallet; a claim that paid nothing changes nothing. */
    private void credit(int coins, String message) {
        // A claim that returns 0 or less neither saves nor plays the jingle nor shows a toast.
        if (coins <= 0) return;
        world.walletCoins += coins; world.saveProgress(); world.sound.playCoinJingle();
        world.showToast(message + " +" + coins + " AGS");
    }

    private void drawLeaderboard(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f, right = getWidth() - 10 * u;
        text(c, "RANKS", cx, 36 * u, 20, TEXT, true);
        button(c, getWidth() - 46 * u, 30 * u, 76, 34, "REFRESH", ACCENT, new Runnable() { public void run() {
            // The wait is the cooldown minus the time since the last manual refresh. If 3.2 s have
            // passed, 6,800 ms remain, shown rounded up as "7 s".
            long now = System.currentTimeMillis(), wait = LB_REFRESH_COOLDOWN_MS - (now - world.lastManualLbRefreshMs);
            if (wait > 0) { world.showToast("Refresh again in " + ((wait + 999) / 1000) + " s"); return; }
            // The time is stored before the load starts, so repeated taps during a slow load are
            // already refused.
            world.lastManualLbRefreshMs = now;
            world.loadSpotlight(world.lbPeriod, true, true);
        } });
        String[] tabs = {"DAILY", "MONTHLY", "ALL-TIME"};
        final String[] periods = {"DAILY", "MONTHLY", "ALL_TIME"};
        // Any period other than DAILY or MONTHLY counts as the all-time tab.
        int active = "DAILY".equals(world.lbPeriod) ? 0 : "MONTHLY".equals(world.lbPeriod) ? 1 : 2;
        for (int i = 0; i < 3; i++) {
            // Each tab captures its own period string; the tab labels and the period keys differ
            // only for ALL_TIME.
            final String p = periods[i];
            button(c, cx + (i - 1) * 116 * u, 72 * u, 108, 30, tabs[i], i == active ? GOLD : MUTED,
                new Runnable() { public void run() { world.loadSpotlight(p, false, false); } });
        }
        // Champion card
        float top = 94 * u;
        panel(c, new RectF(10 * u, top, right, top + 74 * u), PANEL);
        text(c, tabs[active] + " CHAMPION", 20 * u, top + 18 * u, 11, GOLD, false);
        // Locale.US fixes comma grouping: 12345 prints "12,345 PTS" whatever the device locale.
        text(c, String.format(Locale.US, "%,d PTS", world.lbChampScore), 210 * u, top + 18 * u, 11, GOLD, false);
        text(c, clip(world.lbChampName + (world.lbChampIsBot ? " · BOT" : ""), 200, 16), 20 * u, top + 42 * u, 16, TEXT, false);
        text(c, clip("\"" + world.lbChampMsg + "\"", 320, 11), 20 * u, top + 64 * u, 11, SUBTLE, false);
        if (world.lbChampCanEdit) {
            // Captured when drawn, so the dialog saves to the board that was on screen when EDIT
            // QUOTE was tapped.
            final String period = world.lbPeriod; final boolean server = world.lbFromServer;
            button(c, right - 50 * u, top + 36 * u, 96, 26, "EDIT QUOTE", GOLD, new Runnable() { public void run() { showQuoteDialog(period, server); } });
        } else {
            final String period = world.lbPeriod;
            button(c, right - 50 * u, top + 36 * u, 96, 26, "REPORT", DANGER, new Runnable() { public void run() {
                // Reports the champion's message of the captured period with the fixed reason
                // "inappropriate"; the result comes back only as a toast.
                world.api.reportChampionMessage(period, "inappropriate", new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) { world.showToast("Quote reported. Thank you!"); }
                    @Override public void onError(String message) { world.showToast("Report failed: " + message); }
                });
            } });
        }
        // Top 10
        for (int i = 0; i < world.lbTop10.size(); i++) {
            // Rows come from the world's top-10 list; the loop draws however many rows it holds.
            StarfallWorld.RankRow row = world.lbTop10.get(i);
            // Rows are 23 units apart from 176 units down, so the tenth row starts at 383 units,
            // above the player line at 420.
            float y = (176 + i * 23) * u;
            // The player's own row gets a translucent accent strip behind it.
            if (row.isCurrentUser) panel(c, new RectF(10 * u, y, right, y + 21 * u), 0x6638BDF8);
            // Ink priority: the player in gold, bots subtle, everyone else white.
            int ink = row.isCurrentUser ? GOLD : (row.isBot ? SUBTLE : TEXT);
            text(c, "#" + row.rank, 20 * u, y + 15 * u, 12, ink, false);
            text(c, clip(row.username + (row.isCurrentUser ? " (YOU)" : row.isBot ? " · BOT" : ""), 190, 12), 60 * u, y + 15 * u, 12, ink, false);
            text(c, String.format(Locale.US, "%,d", row.score), 270 * u, y + 15 * u, 12, ink, false);
        }
        String mine;
        // Offline players see a sign-in prompt; online players see either their top-10 rank or the
        // points still needed to reach it.
        if (!world.api.isOnlineSession()) mine = "SIGN IN ON ACCOUNT TO JOIN THE RANKS";
        else if (world.lbMyInTop10) mine = String.format(Locale.US, "YOU: #%d · %,d PTS · TOP 10 OF %d", world.lbMyRank, world.lbMyScore, world.lbTotalPlayers);
        else mine = String.format(Locale.US, "YOU: #%d OF %d · %,d PTS TO TOP 10", world.lbMyRank, world.lbTotalPlayers, world.lbPointsToTop10);
        text(c, mine, cx, 420 * u, 12, world.api.isOnlineSession() ? ACCENT : SUBTLE, true);
        // A value of 0 means the spotlight for this period has never been updated.
        long ts = world.api.getSpotlightLastUpdatedMs(world.lbPeriod);
        // While loading, only "LOADING..." shows. The local-preview suffix joins the update text
        // only, because + binds tighter than ?:. Minutes are floored and clamped at 0, so 150,000
        // ms reads "2 MIN AGO".
        String status = world.lbLoading ? "LOADING..." : (ts == 0L ? "NOT YET UPDATED" : "UPDATED " + Math.max(0L, (System.currentTimeMillis() - ts) / 60000L) + " MIN AGO")
            + (world.lbFromServer ? "" : " · LOCAL PREVIEW");
        text(c, status, cx, 442 * u, 10, SUBTLE, true);
    }

    /** Manual leaderboard refreshes closer together than this are refused. */
    static final long LB_REFRESH_COOLDOWN_MS = 10_000L;

    /** Cuts s so that it fits maxUnits wide at sizeUnits. */
    private String clip(String s, float maxUnits, float sizeUnits) {
        // Only the size is set; the bold typeface left by earlier text() calls in the same frame
        // is what gets measured.
        paint.setTextSize(sizeUnits * u);
        // breakText returns how many leading characters fit within the width at that size.
        int n = paint.breakText(s, true, maxUnits * u, null);
        // Text that fits is returned unchanged. Otherwise the last fitting character gives way to
        // the ellipsis, and n = 0 yields the ellipsis alone.
        return n >= s.length() ? s : s.substring(0, Math.max(0, n - 1)) + "…";
    }

    /** The champion's quote: to the server for a server board, else to the local board's pref, which then rebuilds. */
    private void showQuoteDialog(final String period, final boolean server) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        // The field starts with the current quote, so saving without edits keeps it.
        input.setText(world.lbChampMsg);
        new AlertDialog.Builder(activity).setTitle("YOUR CHAMPION QUOTE").setView(input)
            .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Trimmed before saving; an empty quote is passed on like any other.
                    String msg = input.getText().toString().trim();
                    if (!server) {
                        // The local board keeps one quote per period, in a pref keyed with the
                        // period name, and rebuilds its simulated spotlight so the change shows.
                        world.prefs.edit().putString("local_champ_msg_" + period, msg).apply();
                        world.buildLocalSimulatedSpotlight(period);
                        world.showToast("Champion quote saved!");
                        return;
                    }
                    world.api.updateChampionMessage(period, msg, new AgsApiClient.ApiCallback() {
                        // After a server save, the board reloaded is the period showing at that
                        // moment, not necessarily the one edited.
                        @Override public void onSuccess(JSONObject data) { world.showToast("Champion quote updated!"); world.loadSpotlight(world.lbPeriod, true, false); }
                        @Override public void onError(String message) { world.showToast("Quote not saved: " + message); }
                    });
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void drawAccount(Canvas c) {
        final AgsApiClient api = world.api;
        // Referral info is fetched only on the first frame after the screen opens, not on every
        // redraw.
        if (lastScreen != StarfallWorld.SCREEN_ACCOUNT) api.fetchReferralInfo(null);
        float cx = getWidth() / 2f, l = 26 * u, w = getWidth();
        backButton(c);
        text(c, "ACCOUNT", cx, 38 * u, 22, TEXT, true);
        boolean in = api.isLoggedIn(), online = api.isOnlineSession(), dirty = api.isCloudDirty();
        panel(c, new RectF(12 * u, 58 * u, w - 12 * u, 152 * u), PANEL);
        // Three states: a grey guest, a green online session, or a gold offline Google session,
        // the last two with the username.
        text(c, !in ? "GUEST COMMANDER" : (online ? "ONLINE · " : "OFFLINE GOOGLE · ") + api.getUsername(), l, 80 * u, 16,
            !in ? SUBTLE : online ? GOOD : GOLD, false);
        text(c, in ? api.getEmail() : "Sign in to keep your progress in the cloud", l, 100 * u, 12, TEXT, false);
        text(c, "Cloud wallet " + api.getCloudCoins() + " AGS · save v" + api.getSaveVersion(), l, 120 * u, 12, SUBTLE, false);
        long sync = api.getLastSyncMs();
        // The sync line has three endings: unsynced changes when the save is dirty, nothing when
        // it has never synced, otherwise up to date.
        text(c, (sync == 0L ? "Never synced" : "Last sync " + DateFormat.format("MMM d, HH:mm", sync))
            + (dirty ? " · unsynced changes" : sync == 0L ? "" : " · up to date"), l, 140 * u, 12, dirty ? GOLD : SUBTLE, false);
        // Guests get only SIGN IN; the account buttons and the invites panel are registered only
        // when signed in.
        if (!in) {
            button(c, cx, 188 * u, 220, 44, "SIGN IN", GOOD, new Runnable() { public void run() { showSignInDialog(); } });
        } else {
            button(c, cx - 112 * u, 178 * u, 104, 36, "SYNC NOW", ACCENT, new Runnable() { public void run() { world.syncCloudProgress(true, true); } });
            button(c, cx, 178 * u, 104, 36, "WALLET", GOLD, new Runnable() { public void run() {
                api.syncWallet(new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) { world.showToast("Cloud wallet: " + api.getCloudCoins() + " AGS"); }
                    @Override public void onError(String message) { world.showToast(message); }
                }); } });
            // After sign-out, the world resets for the new session, and ads are switched back
            // according to whether ad removal is owned.
            button(c, cx + 112 * u, 178 * u, 104, 36, "SIGN OUT", DANGER, new Runnable() { public void run() {
                api.signOut();
                world.onAccountSessionChanged();
                AgsAdMobHelper.setAdsDisabled(world.monetization.areAdsRemoved());
                world.showToast("Signed out");
            } });
            button(c, cx, 220 * u, 216, 32, "WEB PROFILE", ACCENT, new Runnable() { public void run() {
                // Opens the profile address in any app that handles ACTION_VIEW; with none
                // installed, a toast names the address instead.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getWebProfileUrl()))); }
                catch (ActivityNotFoundException e) { world.showToast("No browser to open " + api.getWebProfileUrl()); }
            } });
            panel(c, new RectF(12 * u, 246 * u, w - 12 * u, 374 * u), PANEL);
            text(c, "INVITES", l, 268 * u, 15, ACCENT, false);
            text(c, "Your code  " + api.getReferralCode(), l, 292 * u, 16, GOLD, false);
            text(c, api.getReferralsCount() + " joined · you get +" + api.getReferrerBonus() + " AGS, a friend +"
                + api.getRefereeBonus() + " AGS", l, 312 * u, 12, TEXT, false);
            text(c, api.isReferralClaimed() ? "You redeemed a friend's code" : "Got a friend's code? Redeem it once", l, 330 * u, 12, SUBTLE, false);
            button(c, cx - 80 * u, 354 * u, 140, 30, "SHARE", ACCENT, new Runnable() { public void run() {
                api.shareReferralInvite(activity, "Starfall Bastion"); } });
            // Once a code has been redeemed, ENTER CODE turns inert.
            button(c, cx + 80 * u, 354 * u, 140, 30, "ENTER CODE", GOOD, api.isReferralClaimed() ? null
                : new Runnable() { public void run() { showInviteCodeDialog(); } });
        }
        // Kept above the bottom banner.
        panel(c, new RectF(12 * u, 382 * u, w - 12 * u, 444 * u), PANEL);
        text(c, "GAME SERVER", l, 404 * u, 11, SUBTLE, false);
        text(c, api.getServerUrl(), l, 426 * u, 12, TEXT, false);
        // The server address can be changed whether or not the player is signed in.
        button(c, w - 70 * u, 413 * u, 92, 34, "SERVER", MUTED, new Runnable() { public void run() { showServerDialog(); } });
    }

    private void showSignInDialog() {
        // The form's message, email field and username field are added in this order, and the
        // Google button goes below them.
        LinearLayout form = dialogForm("Sign in with a code sent to your email. New players also pick a username.");
        final EditText email = field(form, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText name = field(form, "Username (new players)", InputType.TYPE_CLASS_TEXT);
        // Built with create() rather than show(), so the Google button below can hold the dialog
        // and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("SIGN IN").setView(form)
            .setPositiveButton("Send Code", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    String e = email.getText().toString().trim();
                    // Either button sends the trimmed email; the login path asks for a code, the
                    // register path also sends the username, and both continue in codeStep.
                    world.api.requestLoginOtp(e, codeStep(e));
                }
            })
            .setNeutralButton("Register", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    String e = email.getText().toString().trim();
                    world.api.requestRegister(e, name.getText().toString().trim(), codeStep(e));
                }
            })
            .setNegativeButton("Cancel", null).create();
        // Closes this dialog before starting the Google flow; its result comes back later through
        // handleOAuthRedirect.
        LinearLayout google = GoogleOAuthHelper.buildGoogleButton(activity, new Runnable() { public void run() {
            dialog.dismiss();
            GoogleOAuthHelper.startSignIn(activity, world.api.getPrefs());
        } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is in raw pixels, like the form padding, and is not scaled by u.
        lp.topMargin = 24;
        form.addView(google, lp);
        dialog.show();
    }

    /** A sent code opens the code dialog; a refusal shows the server's message. */
    private AgsApiClient.ApiCallback codeStep(final String email) {
        // The email is captured, so the code dialog names and verifies the same address the code
        // was sent to.
        return new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { showCodeDialog(email); }
            @Override public void onError(String message) { world.showToast(message); }
        };
    }

    private void showCodeDialog(final String email) {
        LinearLayout form = dialogForm("Enter the code sent to " + email);
        final EditText code = field(form, "Code", InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(activity).setTitle("EMAIL CODE").setView(form)
            .setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // The code is sent as typed, while the email was trimmed earlier; success
                    // finishes through accountSignedIn.
                    world.api.verifyOtpAndConnect(email, code.getText().toString(), new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject data) { accountSignedIn(); }
                        @Override public void onError(String message) { world.showToast(message); }
                    });
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** After any sign-in: the new scope, the referral data, then the cloud save pulled and pushed. */
    private void accountSignedIn() {
        final AgsApiClient api = world.api;
        // The world is told about the new session before anything is fetched for it.
        world.onAccountSessionChanged();
        world.showToast("Signed in as " + api.getUsername());
        api.fetchReferralInfo(null);
        // The cloud save is applied first and then synced back; either way, ads are reset from the
        // ad-removal state afterwards.
        api.fetchGameProgress(AgsApiClient.GAME_SLUG, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                world.applyCloudProgress(data);
                world.syncCloudProgress(true, true);
                AgsAdMobHelper.setAdsDisabled(world.monetization.areAdsRemoved());
            }
            @Override public void onError(String message) {
                world.showToast(message);
                AgsAdMobHelper.setAdsDisabled(world.monetization.areAdsRemoved());
            }
        });
    }

    private void showInviteCodeDialog() {
        LinearLayout form = dialogForm("Redeem a friend's invite code for +" + world.api.getRefereeBonus() + " AGS.");
        // The field asks the keyboard for capital letters.
        final EditText code = field(form, "Invite code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new AlertDialog.Builder(activity).setTitle("INVITE CODE").setView(form)
            .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    world.api.claimReferralCode(code.getText().toString(), AgsApiClient.GAME_SLUG, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject data) {
                            world.showToast("Invite redeemed! +" + world.api.getRefereeBonus() + " AGS");
                            // After a successful redemption the wallet is synced again, with no
                            // callback.
                            world.api.syncWallet(null);
                        }
                        @Override public void onError(String message) { world.showToast(message); }
                    });
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void showServerDialog() {
        LinearLayout form = dialogForm("Game server address (http:// or https://)");
        final EditText url = field(form, "https://", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field is prefilled with the current address, so Save with no edits keeps it.
        url.setText(world.api.getServerUrl());
        new AlertDialog.Builder(activity).setTitle("GAME SERVER").setView(form)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // setServerUrl reports whether the address was accepted; on success the toast
                    // reads the stored address back.
                    if (world.api.setServerUrl(url.getText().toString())) world.showToast("Server: " + world.api.getServerUrl());
                    else world.showToast("Refused address: use http:// or https:// and a host");
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    private LinearLayout dialogForm(String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding in raw pixels, not in the unit scale used by the canvas.
        layout.setPadding(48, 24, 48, 12);
        TextView msg = new TextView(activity);
        msg.setText(message);
        msg.setTextColor(0xFF444444);
        layout.addView(msg);
        return layout;
    }

    /**
     * Fields are added in call order, so the calling order sets their order in the dialog.
     */
    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setInputType(inputType);
        form.addView(e);
        return e;
    }

    private void drawToast(Canvas c) {
        // Fades out over the last 0.4 s: 0.2 s left gives alpha 0.5, and any time above 0.4 s
        // gives full opacity.
        float alpha = Math.min(1f, world.toastTimer / 0.4f);
        paint.setTextSize(14 * u);
        // The pill is the measured text plus 28 units of padding, centred at 20% of the height.
        float w = paint.measureText(world.toastBanner) + 28 * u, cy = getHeight() * 0.2f;
        paint.setStyle(Paint.Style.FILL);
        // The same slate as PANEL, with alpha scaled from 230.
        paint.setColor(Color.argb((int) (230 * alpha), 15, 23, 42));
        c.drawRoundRect(new RectF(getWidth() / 2f - w / 2f, cy - 18 * u, getWidth() / 2f + w / 2f, cy + 18 * u), 12 * u, 12 * u, paint);
        // The gold text fades with the pill, its alpha byte set from the same factor.
        text(c, world.toastBanner, getWidth() / 2f, cy + 5 * u, 14, (((int) (255 * alpha)) << 24) | (GOLD & 0xFFFFFF), true);
    }

    // ═══════════ DRAW HELPERS ═══════════
    /** Text centred on x (or left-aligned when centred is false), size in units. */
    void text(Canvas c, String s, float x, float y, float size, int color, boolean centred) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size * u);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(centred ? Paint.Align.CENTER : Paint.Align.LEFT);
        c.drawText(s, x, y, paint);
        // Alignment is put back to LEFT, so code measuring or drawing text after this starts from
        // left alignment.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    void panel(Canvas c, RectF r, int fill) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        // Every panel uses a 12-unit corner radius.
        c.drawRoundRect(r, 12 * u, 12 * u, paint);
    }

    /**
     * Draws a button centred on (cx, cy), w and h in units, and registers it for taps. A null
     * action draws it greyed out and inert.
     */
    Button button(Canvas c, float cx, float cy, float w, float h, String label, int color, Runnable action) {
        // cx and cy are pixels, while w and h are units, so only the size is scaled here.
        RectF r = new RectF(cx - w * u / 2f, cy - h * u / 2f, cx + w * u / 2f, cy + h * u / 2f);
        panel(c, r, action == null ? MUTED : color);
        int textColor = action == null ? SUBTLE : inkOn(color);
        // The label size is 40% of the button height, capped at 15 units: a 30-unit button gets
        // 12, a 46-unit button gets 15.
        text(c, label, cx, cy + 5 * u, Math.min(15, h * 0.4f), textColor, true);
        Button b = new Button(r, label, action);
        // Registered in draw order; findButton searches backwards, so a button drawn later wins
        // where two overlap.
        buttons.add(b);
        return b;
    }

    void backButton(Canvas c) {
        // BACK always returns straight to HOME, with no ad break.
        button(c, 46 * u, 30 * u, 76, 34, "BACK", MUTED, new Runnable() { public void run() { world.screen = StarfallWorld.SCREEN_HOME; } });
    }

    /** The colour of text drawn on a fill of this colour: dark on light fills, light on dark ones. */
    private static int inkOn(int color) {
        // Weighted luminance with weights 299, 587 and 114 out of 1000, against roughly 150 of
        // 255. GOLD gives 196,892 and gets dark ink; MUTED gives 83,094 and gets light ink.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 150000 ? 0xFF0F172A : TEXT;
    }

    // ═══════════ INPUT ═══════════
    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press can only hit buttons when the list was built for the screen now showing;
                // otherwise it counts as a miss.
                pressed = buttonsScreen == world.screen ? findButton(x, y) : null;
                // A press that hits no button starts aiming at once.
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves aim only when the gesture did not start on a button, so dragging from a
                // button never swings the aim.
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                Button b = pressed; pressed = null;
                // The action runs only if it is non-null, the finger is released inside the same
                // rectangle, and the screen has not changed since the list was built; sliding off
                // a button cancels it.
                if (b != null && b.action != null && b.rect.contains(x, y) && buttonsScreen == world.screen) {
                    world.sound.playClick();
                    // Runs under the world lock, like onDraw, and the redraw is requested after
                    // the lock is released.
                    synchronized (world) { b.action.run(); }
                    invalidate();
                }
                return true;
            default:
                // Every event is consumed, so the view keeps receiving the rest of each gesture.
                return true;
        }
    }

    private Button findButton(float x, float y) {
        // Searches from the last registered button, so the topmost drawn button takes the tap.
        for (int i = buttons.size() - 1; i >= 0; i--) if (buttons.get(i).rect.contains(x, y)) return buttons.get(i);
        return null;
    }

    private void aimAt(float x, float y) {
        // Aiming applies only while playing with no draft open, and only once the view has a size,
        // which avoids division by zero.
        if (world.screen != StarfallWorld.SCREEN_PLAYING || world.draftActive || getWidth() <= 0 || getHeight() <= 0) return;
        // Coordinates are normalised to 0..1: x = 540 on a 1080 px view becomes 0.5.
        world.setAimTargetNorm(x / getWidth(), y / getHeight());
    }

    // ═══════════ ACTIVITY HOOKS ═══════════
    /** Returns true when the HUD used the back key; false lets the activity close. */
    public boolean handleBackKey() {
        synchronized (world) {
            switch (world.screen) {
                // HOME returns false, so the activity handles the key itself.
                case StarfallWorld.SCREEN_HOME: return false;
                // PLAYING and PAUSE toggle into each other.
                case StarfallWorld.SCREEN_PLAYING: world.screen = StarfallWorld.SCREEN_PAUSE; break;
                case StarfallWorld.SCREEN_PAUSE: world.screen = StarfallWorld.SCREEN_PLAYING; break;
                // Both end screens leave through leaveRun(0), so a pending interstitial is counted
                // exactly as with their HOME buttons.
                case StarfallWorld.SCREEN_VICTORY: case StarfallWorld.SCREEN_GAMEOVER: leaveRun(0); break;
                case StarfallWorld.SCREEN_ONBOARDING: finishOnboarding(); break;
                // The splash, the revive choice and the ad break keep the key.
                case StarfallWorld.SCREEN_SPLASH: case StarfallWorld.SCREEN_REVIVE: case StarfallWorld.SCREEN_INTERSTITIAL: break;
                // Every other screen, such as the menus, returns to HOME.
                default: world.screen = StarfallWorld.SCREEN_HOME; break;
            }
        }
        // Redraws after the lock is released; every case except HOME reports the key as used.
        invalidate();
        return true;
    }

    /** The Google sign-in redirect: an online (or offline Google) session opens the account screen. */
    public void handleOAuthRedirect(Uri uri) {
        // On success the screen switches to ACCOUNT under the lock, and then the same sign-in
        // follow-up as an email sign-in runs; errors only show a toast.
        GoogleOAuthHelper.handleRedirectUri(uri, world.api.getPrefs(), world.api, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                synchronized (world) { world.screen = StarfallWorld.SCREEN_ACCOUNT; }
                accountSignedIn();
            }
            @Override public void onError(String message) { world.showToast(message); }
        });
    }
}
