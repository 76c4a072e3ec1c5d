/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what AgsAdMobHelper calls. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
