// Stand-in for the Mediba ad SDK, which no registry serves: a plain banner view that reaches no
// network; start reports a received ad to its listener.
package mediba.ad.sdk.android.openx;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class MasAdView extends FrameLayout {
    private MasAdListener adListener;

    public MasAdView(Context context) {
        super(context);
    }

    public void setAuid(String auid) {
        Log.i("MasAdView", "stand-in banner [" + auid + "]");
    }

    public void setAdListener(MasAdListener adListener) {
        this.adListener = adListener;
    }

    public void start() {
        if (adListener != null) {
            adListener.onReceiveAd();
        }
    }
}
