/*
 * Holds the tunable ad, economy and gameplay values, and computes the coin reward for clearing a
 * level. load starts from the field defaults and overwrites them from the optional "ads",
 * "economy" and "gameplay" sections of the JSON asset. Each loaded value is clamped to a minimum,
 * and if reading or parsing fails, the defaults are used.
 */
package com.zentavel.starfallbastion;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Game config loaded from assets/game-config.json, falling back to defaults.
 */
public class GameConfig {
  /**
   * These initialisers are the fallback values. A key that is missing or unreadable in the asset
   * leaves them in place.
   */
  public String version = "1.0.2";
  public int interstitialEveryLevels = 5;
  public boolean bannerEnabled = true;
  public int rewardedAdCoins = 20;
  public int rewardedAdDailyCap = 5;
  public float interstitialDurationSeconds = 3.5f;
  public String removeAdsPriceLabel = "$8.99";
  public int removeAdsCoinsCost = 1200;
  public int removeAdsBonusCoins = 150;
  public int baseCoinsPerWin = 25;
  public int bonusCoinsPerStar = 10;
  public int coinsPer5Levels = 5;
  public int coinsPer100Levels = 50;
  public int milestoneIntervalLevels = 5;
  public int milestoneBonusCoins = 25;
  public int reviveCoinsCost = 30;
  public int upgradeBaseCoins = 30;
  public int dailyLoginCoins = 25;
  public int handcraftedLevels = 30;
  public boolean infiniteProceduralEnabled = true;
  public float baseFireRate = 5.5f;
  public int baseCannonDmg = 14;
  public int baseBastionHp = 100;

  /** Stage reward = base + perStar*max(1,stars) + (level/5)*coinsPer5Levels + (level/100)*coinsPer100Levels + milestone. */
  public int computeStageWinCoins(int level, int stars) {
    // Math.max(1, level) keeps these integer divisions from going negative. Example with defaults:
    // level 10 gives (10/5) × 5 = 10 tier coins, and level 250 gives (250/100) × 50 = 100 grand
    // coins.
    int tierBonus = (Math.max(1, level) / 5) * coinsPer5Levels;
    int grandBonus = (Math.max(1, level) / 100) * coinsPer100Levels;
    int milestone = (level % milestoneIntervalLevels == 0) ? milestoneBonusCoins : 0;
    // The extra +25 at every tenth level and +150 at every hundredth are fixed here rather than
    // read from config, and they stack with the interval bonus. Example: level 10 with 3 stars
    // gives 25 + 30 + 10 + 0 + (25 + 25) = 115, and level 100 with 0 stars gives 25 + 10 + 100 +
    // 50 + 200 = 385.
    if (level % 10 == 0) {
      milestone += 25;
    }
    if (level % 100 == 0) {
      milestone += 150;
    }
    return baseCoinsPerWin + bonusCoinsPerStar * Math.max(1, stars) + tierBonus + grandBonus + milestone;
  }

  /** Only the tier/milestone bonus, without the base and star reward. */
  public int computeTierAndMilestoneBonus(int level) {
    // Repeats the terms of computeStageWinCoins, so a change to one must be mirrored in the other.
    // Example with defaults: level 5 gives 5 + 0 + 25 = 30.
    int tierBonus = (Math.max(1, level) / 5) * coinsPer5Levels;
    int grandBonus = (Math.max(1, level) / 100) * coinsPer100Levels;
    int milestone = (level % milestoneIntervalLevels == 0) ? milestoneBonusCoins : 0;
    if (level % 10 == 0) {
      milestone += 25;
    }
    if (level % 100 == 0) {
      milestone += 150;
    }
    return tierBonus + grandBonus + milestone;
  }

  public static GameConfig load(Context ctx) {
    GameConfig cfg = new GameConfig();
    try {
      // A missing asset throws here, which jumps to the catch, and every field keeps its default.
      InputStream in = ctx.getAssets().open("game-config.json");
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators. JSON does not depend on line breaks outside
        // strings, so parsing is unaffected.
        sb.append(line);
      }
      reader.close();
      // Values are assigned one at a time. If an exception is thrown partway, fields already
      // assigned keep their loaded values and the rest keep their defaults.
      JSONObject root = new JSONObject(sb.toString());
      cfg.version = root.optString("version", cfg.version);
      JSONObject ads = root.optJSONObject("ads");
      if (ads != null) {
        // Each opt call falls back to the current field value when the key is absent. Math.max
        // then applies a floor, so for example an interval of 0 becomes 1.
        cfg.interstitialEveryLevels = Math.max(1, ads.optInt("interstitialEveryLevels", cfg.interstitialEveryLevels));
        cfg.bannerEnabled = ads.optBoolean("bannerEnabled", cfg.bannerEnabled);
        cfg.rewardedAdCoins = Math.max(1, ads.optInt("rewardedAdCoins", cfg.rewardedAdCoins));
        cfg.rewardedAdDailyCap = Math.max(1, ads.optInt("rewardedAdDailyCap", cfg.rewardedAdDailyCap));
        cfg.interstitialDurationSeconds = Math.max(1f, (float) ads.optDouble("interstitialDurationSeconds", cfg.interstitialDurationSeconds));
        cfg.removeAdsPriceLabel = ads.optString("removeAdsPriceLabel", cfg.removeAdsPriceLabel);
        cfg.removeAdsCoinsCost = Math.max(50, ads.optInt("removeAdsCoinsCost", cfg.removeAdsCoinsCost));
        cfg.removeAdsBonusCoins = Math.max(0, ads.optInt("removeAdsBonusCoins", cfg.removeAdsBonusCoins));
      }

      JSONObject eco = root.optJSONObject("economy");
      if (eco != null) {
        cfg.baseCoinsPerWin = Math.max(1, eco.optInt("baseCoinsPerWin", cfg.baseCoinsPerWin));
        cfg.bonusCoinsPerStar = Math.max(0, eco.optInt("bonusCoinsPerStar", cfg.bonusCoinsPerStar));
        cfg.coinsPer5Levels = Math.max(0, eco.optInt("coinsPer5Levels", cfg.coinsPer5Levels));
        cfg.coinsPer100Levels = Math.max(0, eco.optInt("coinsPer100Levels", cfg.coinsPer100Levels));
        // A floor of 1 keeps the level % milestoneIntervalLevels checks in the reward methods from
        // dividing by zero.
        cfg.milestoneIntervalLevels = Math.max(1, eco.optInt("milestoneIntervalLevels", cfg.milestoneIntervalLevels));
        cfg.milestoneBonusCoins = Math.max(0, eco.optInt("milestoneBonusCoins", cfg.milestoneBonusCoins));
        cfg.reviveCoinsCost = Math.max(5, eco.optInt("reviveCoinsCost", cfg.reviveCoinsCost));
        cfg.upgradeBaseCoins = Math.max(10, eco.optInt("upgradeBaseCoins", cfg.upgradeBaseCoins));
        cfg.dailyLoginCoins = Math.max(0, eco.optInt("dailyLoginCoins", cfg.dailyLoginCoins));
      }

      JSONObject game = root.optJSONObject("gameplay");
      if (game != null) {
        cfg.handcraftedLevels = Math.max(1, game.optInt("handcraftedLevels", cfg.handcraftedLevels));
        cfg.infiniteProceduralEnabled = game.optBoolean("infiniteProceduralEnabled", cfg.infiniteProceduralEnabled);
        // Doubles from JSON are narrowed to float after the floor of 2 is applied.
        cfg.baseFireRate = Math.max(2f, (float) game.optDouble("baseFireRate", cfg.baseFireRate));
        cfg.baseCannonDmg = Math.max(4, game.optInt("baseCannonDmg", cfg.baseCannonDmg));
        cfg.baseBastionHp = Math.max(40, game.optInt("baseBastionHp", cfg.baseBastionHp));
      }
    } catch (Exception ignored) {
      // use defaults
    }
    // Always returns a usable object. Load failures are never reported to the caller.
    return cfg;
  }
}
