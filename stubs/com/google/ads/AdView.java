// Stand-in for the AdMob SDK (com.google.ads), which no registry serves: a plain banner view that
// reaches no network; each loadAd reports a received ad to its listener.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener adListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        Log.i("AdView", "stand-in banner " + adSize.width + "x" + adSize.height + " [" + adUnitId + "]");
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onReceiveAd(this);
        }
    }

    public void destroy() {
        adListener = null;
    }
}
