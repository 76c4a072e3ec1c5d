/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what AgsAdMobHelper calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A plain banner: the word "Ad" on a grey strip, shown once loaded and blank while paused. */
public class AdView extends TextView {
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(203, 213, 225));
        setVisibility(INVISIBLE);
    }

    public void setAdSize(AdSize size) {
        float d = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * d));
        setMinimumHeight((int) (size.height * d));
    }

    public void setAdUnitId(String id) { setContentDescription(id); }
    public void loadAd(AdRequest request) { if (destroyed) return; setVisibility(VISIBLE); }
    public void pause() { setText(""); }
    public void resume() { if (!destroyed) setText("Ad"); }
    public void destroy() { destroyed = true; setVisibility(GONE); }
}
