/*
 * Plays short game effects through one SoundPool and a single looping MediaPlayer track for
 * background music. Every effect goes through play, which does nothing when effects are muted,
 * when the pool failed to build, or when the sample id is 0. Most effect methods also drop calls
 * that arrive sooner than a minimum gap for that effect, measured with the wall clock. Music
 * depends on two separate flags, musicMuted and musicPaused, and can only start while both are
 * false. Either flag pauses the player, while stopMusic and release free it. Platform failures are
 * caught and ignored throughout.
 */
package com.zentavel.starfallbastion;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * SoundPool effects plus the looping background music streamed by MediaPlayer,
 * with separate SFX and music toggles.
 */
public class SoundEngine {

    private final Context appCtx;
    private SoundPool pool;
    /**
     * Sample ids returned by SoundPool.load; 0 means not loaded, and play skips it.
     */
    private int idCannon = 0, idLaser = 0, idMissile = 0, idLightning = 0;
    private int idRockBreak = 0, idUpgrade = 0, idCoin = 0, idHit = 0;
    private int idVictory = 0, idDefeat = 0, idClick = 0;

    private MediaPlayer bgmPlayer;
    private boolean sfxMuted = false;
    private boolean musicMuted = false;
    private boolean musicPaused = false;
    private boolean bossIntense = false;

    /**
     * Wall-clock time of the last accepted call for each throttled effect; a dropped call leaves
     * its timestamp unchanged.
     */
    private long lastCannonMs = 0L, lastLaserMs = 0L, lastMissileMs = 0L;
    private long lastLightningMs = 0L, lastBreakMs = 0L, lastHitMs = 0L;

    public SoundEngine(Context context) {
        // Holds the application context rather than the one passed in, so the engine keeps no
        // reference to a shorter-lived context such as an Activity.
        appCtx = context.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Allows at most 12 effects at once. SoundPool.load works asynchronously, so a sample
            // played before its load finishes may make no sound.
            pool = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(attrs).build();
            idCannon = pool.load(appCtx, R.raw.sfx_cannon, 1);
            idLaser = pool.load(appCtx, R.raw.sfx_laser, 1);
            idMissile = pool.load(appCtx, R.raw.sfx_missile, 1);
            idLightning = pool.load(appCtx, R.raw.sfx_lightning, 1);
            idRockBreak = pool.load(appCtx, R.raw.sfx_rock_break, 1);
            idUpgrade = pool.load(appCtx, R.raw.sfx_upgrade, 1);
            idCoin = pool.load(appCtx, R.raw.sfx_coin, 1);
            idHit = pool.load(appCtx, R.raw.sfx_hit, 1);
            idVictory = pool.load(appCtx, R.raw.sfx_victory, 1);
            idDefeat = pool.load(appCtx, R.raw.sfx_defeat, 1);
            idClick = pool.load(appCtx, R.raw.sfx_click, 1);
        } catch (Throwable ignored) {
            // A failure while building or loading sets pool to null, which turns every effect into
            // a no-op. Ids assigned before the failure stay nonzero.
            pool = null;
        }
    }

    private void play(int id, float volume, float rate) {
        if (sfxMuted || pool == null || id == 0) return;
        try {
            // Uses the same volume for both channels, priority 1 and loop 0, so the sample plays
            // once; rate scales playback speed and pitch.
            pool.play(id, volume, volume, 1, 0, rate);
        } catch (Throwable ignored) {}
    }

    /* ── BGM ── */
    public void startMusic() {
        // Muted or paused music stays silent here; the setters call back in once both flags are
        // clear.
        if (musicMuted || musicPaused) return;
        try {
            if (bgmPlayer == null) {
                // The first successful call creates the player, and later calls resume it. If
                // create returns null, nothing plays and the next call tries again.
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_starfall);
                if (bgmPlayer == null) return;
                bgmPlayer.setLooping(true);
                // Reads bossIntense here so that an intensity set before the music starts still
                // applies.
                float vol = bossIntense ? 0.5f : 0.35f;
                bgmPlayer.setVolume(vol, vol);
                bgmPlayer.start();
            } else if (!bgmPlayer.isPlaying()) {
                // Resumes a player that was paused by setMusicMuted or setMusicPaused.
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {}
    }

    public void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // The player is released and dropped because a stopped MediaPlayer cannot simply
                // start again; the next startMusic builds a new one.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) { bgmPlayer = null; }
    }

    public void release() {
        stopMusic();
        try {
            // After release, pool is null, so effects become no-ops. startMusic can still create a
            // new player.
            if (pool != null) { pool.release(); pool = null; }
        } catch (Throwable ignored) { pool = null; }
    }

    /* ── Toggles ── */
    public void setMuted(boolean muted) { sfxMuted = muted; }

    public void setMusicMuted(boolean muted) {
        musicMuted = muted;
        try {
            // Muting pauses instead of stopping, so unmuting resumes from the same position.
            // Unmuting while paused stays silent.
            if (muted) { if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause(); }
            else if (!musicPaused) startMusic();
        } catch (Throwable ignored) {}
    }

    public void setMusicPaused(boolean paused) {
        musicPaused = paused;
        try {
            if (paused) { if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause(); }
            else if (!musicMuted) startMusic();
        } catch (Throwable ignored) {}
    }

    public void setBossIntensity(boolean intense) {
        bossIntense = intense;
        try {
            if (bgmPlayer != null) {
                // Changes only an existing player; otherwise startMusic picks the volume from
                // bossIntense.
                float vol = intense ? 0.5f : 0.35f;
                bgmPlayer.setVolume(vol, vol);
            }
        } catch (Throwable ignored) {}
    }

    /* ── SFX (SoundPool, throttled per effect) ── */
    public void playCannon(boolean boost) {
        long now = System.currentTimeMillis();
        // Example: a call at 1000 ms plays; one at 1040 ms is dropped (40 < 55); one at 1060 ms
        // plays and becomes the new reference.
        if (now - lastCannonMs < 55L) return;
        lastCannonMs = now;
        // Boosted shots pick a rate from 1.06 to 1.14, normal shots from 0.94 to 1.06.
        float rate = boost ? 1.06f + (float) (Math.random() * 0.08) : 0.94f + (float) (Math.random() * 0.12);
        float vol = boost ? 0.7f : 0.58f;
        play(idCannon, vol, rate);
    }

    public void playLaser() {
        long now = System.currentTimeMillis();
        if (now - lastLaserMs < 110L) return;
        lastLaserMs = now;
        play(idLaser, 0.55f, 0.96f + (float) (Math.random() * 0.08));
    }

    public void playMissile() {
        long now = System.currentTimeMillis();
        if (now - lastMissileMs < 120L) return;
        lastMissileMs = now;
        play(idMissile, 0.65f, 0.95f + (float) (Math.random() * 0.1));
    }

    public void playLightning() {
        long now = System.currentTimeMillis();
        if (now - lastLightningMs < 100L) return;
        lastLightningMs = now;
        play(idLightning, 0.68f, 0.94f + (float) (Math.random() * 0.12));
    }

    public void playRockBreak(boolean isBoss) {
        long now = System.currentTimeMillis();
        if (now - lastBreakMs < 45L) return;
        lastBreakMs = now;
        // Bosses use a fixed lower pitch and louder volume, while other meteors vary between 0.95
        // and 1.09.
        float rate = isBoss ? 0.8f : 0.95f + (float) (Math.random() * 0.14);
        play(idRockBreak, isBoss ? 0.9f : 0.72f, rate);
    }

    /**
     * Upgrade, coin, victory, defeat and click have no throttle; every call plays.
     */
    public void playUpgrade() { play(idUpgrade, 0.88f, 1f); }

    public void playCoin() { play(idCoin, 0.78f, 0.98f + (float) (Math.random() * 0.08)); }

    public void playCoinJingle() { playCoin(); }

    public void playHit() {
        long now = System.currentTimeMillis();
        if (now - lastHitMs < 90L) return;
        lastHitMs = now;
        play(idHit, 0.84f, 0.96f + (float) (Math.random() * 0.08));
    }

    public void playVictory() { play(idVictory, 0.92f, 1f); }

    public void playDefeat() { play(idDefeat, 0.9f, 1f); }

    public void playClick() { play(idClick, 0.65f, 1f); }
}
