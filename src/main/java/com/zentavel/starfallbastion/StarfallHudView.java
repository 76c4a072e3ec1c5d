package com.zentavel.starfallbastion;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas HUD drawn over the GL view: every screen of StarfallWorld, its buttons and the toast.
 * Buttons are collected while a screen draws, so a tap acts on exactly what was drawn last.
 */
public class StarfallHudView extends View {

    static final int ACCENT = 0xFF38BDF8, GOOD = 0xFF22C55E, GOLD = 0xFFFACC15, DANGER = 0xFFEF4444,
        MUTED = 0xFF475569, PANEL = 0xE60F172A, TEXT = 0xFFF8FAFC, SUBTLE = 0xFF94A3B8;

    static final class Button {
        final RectF rect; final String label; final Runnable action;
        Button(RectF rect, String label, Runnable action) { this.rect = rect; this.label = label; this.action = action; }
    }

    private final Activity activity;
    private final StarfallWorld world;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The buttons of the last drawn frame and the screen they were drawn for. */
    final List<Button> buttons = new ArrayList<>();
    private int buttonsScreen = -1;
    private Button pressed;
    /** One unit is 1/360 of the view width, so layouts scale with the screen. */
    private float u = 1f;

    public StarfallHudView(Activity activity, StarfallWorld world) {
        super(activity);
        this.activity = activity;
        this.world = world;
    }

    // ═══════════ DRAW ═══════════
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        u = getWidth() / 360f;
        synchronized (world) {
            buttons.clear(); buttonsScreen = world.screen;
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
            if (world.toastTimer > 0f && !world.toastBanner.isEmpty()) drawToast(c);
        }
    }

    private void drawSplash(Canvas c) {
        text(c, "STARFALL BASTION", getWidth() / 2f, getHeight() * 0.45f, 30, TEXT, true);
    }

    private void drawOnboarding(Canvas c) {
        backButton(c);
    }

    private void drawHome(Canvas c) {
        float cx = getWidth() / 2f;
        text(c, "STARFALL BASTION", cx, 40 * u, 24, TEXT, true);
        button(c, cx, getHeight() - 150 * u, 200, 44, "PLAY", GOOD, new Runnable() { public void run() { world.startStage(world.homeStageCursor); } });
        String[] labels = {"LEVELS", "ARMORY", "SHOP", "DAILY", "RANKS", "SETTINGS", "ACCOUNT"};
        final int[] screens = {StarfallWorld.SCREEN_LEVELS, StarfallWorld.SCREEN_ARMORY, StarfallWorld.SCREEN_SHOP,
            StarfallWorld.SCREEN_DAILY, StarfallWorld.SCREEN_LEADERBOARD, StarfallWorld.SCREEN_SETTINGS, StarfallWorld.SCREEN_ACCOUNT};
        for (int i = 0; i < labels.length; i++) {
            final int target = screens[i];
            button(c, 48 * u + (i % 4) * 88 * u, getHeight() - (i < 4 ? 96 : 52) * u, 82, 36, labels[i], ACCENT,
                new Runnable() { public void run() { world.screen = target; } });
        }
    }

    private void drawPlaying(Canvas c) {}

    private void drawPause(Canvas c) {}

    private void drawRevive(Canvas c) {}

    private void drawVictory(Canvas c) {}

    private void drawGameOver(Canvas c) {}

    private void drawAdBreak(Canvas c) {}

    private void drawLevels(Canvas c) { backButton(c); }

    private void drawArmory(Canvas c) { backButton(c); }

    private void drawShop(Canvas c) { backButton(c); }

    private void drawSettings(Canvas c) { backButton(c); }

    private void drawDaily(Canvas c) { backButton(c); }

    private void drawLeaderboard(Canvas c) { backButton(c); }

    private void drawAccount(Canvas c) { backButton(c); }

    private void drawToast(Canvas c) {
        float alpha = Math.min(1f, world.toastTimer / 0.4f);
        paint.setTextSize(14 * u);
        float w = paint.measureText(world.toastBanner) + 28 * u, cy = getHeight() * 0.2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (230 * alpha), 15, 23, 42));
        c.drawRoundRect(new RectF(getWidth() / 2f - w / 2f, cy - 18 * u, getWidth() / 2f + w / 2f, cy + 18 * u), 12 * u, 12 * u, paint);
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
        paint.setTextAlign(Paint.Align.LEFT);
    }

    void panel(Canvas c, RectF r, int fill) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        c.drawRoundRect(r, 12 * u, 12 * u, paint);
    }

    /**
     * Draws a button centred on (cx, cy), w and h in units, and registers it for taps. A null
     * action draws it greyed out and inert.
     */
    Button button(Canvas c, float cx, float cy, float w, float h, String label, int color, Runnable action) {
        RectF r = new RectF(cx - w * u / 2f, cy - h * u / 2f, cx + w * u / 2f, cy + h * u / 2f);
        panel(c, r, action == null ? MUTED : color);
        int textColor = action == null ? SUBTLE : (isLight(color) ? 0xFF0F172A : TEXT);
        text(c, label, cx, cy + 5 * u, Math.min(15, h * 0.4f), textColor, true);
        Button b = new Button(r, label, action);
        buttons.add(b);
        return b;
    }

    void backButton(Canvas c) {
        button(c, 46 * u, 30 * u, 76, 34, "BACK", MUTED, new Runnable() { public void run() { world.screen = StarfallWorld.SCREEN_HOME; } });
    }

    private static boolean isLight(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 150000;
    }

    // ═══════════ INPUT ═══════════
    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = buttonsScreen == world.screen ? findButton(x, y) : null;
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                Button b = pressed; pressed = null;
                if (b != null && b.action != null && b.rect.contains(x, y) && buttonsScreen == world.screen) {
                    world.sound.playClick();
                    synchronized (world) { b.action.run(); }
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    private Button findButton(float x, float y) {
        for (int i = buttons.size() - 1; i >= 0; i--) if (buttons.get(i).rect.contains(x, y)) return buttons.get(i);
        return null;
    }

    private void aimAt(float x, float y) {
        if (world.screen != StarfallWorld.SCREEN_PLAYING || world.draftActive || getWidth() <= 0 || getHeight() <= 0) return;
        world.setAimTargetNorm(x / getWidth(), y / getHeight());
    }

    // ═══════════ ACTIVITY HOOKS ═══════════
    /** Returns true when the HUD used the back key; false lets the activity close. */
    public boolean handleBackKey() {
        return false;
    }

    public void handleOAuthRedirect(Uri uri) {}
}
