// Stand-in for the Bead exit-ad SDK, which no registry serves: it shows no ad; showAd ends the
// activity, as closing the real exit ad does.
package jp.beyond.bead;

import android.app.Activity;
import android.util.Log;

public class Bead {
    public enum ContentsOrientation {
        Auto, Portrait, Landscape
    }

    private final String sid;

    private Bead(String sid) {
        this.sid = sid;
    }

    public static Bead createExitInstance(String sid, ContentsOrientation orientation) {
        return new Bead(sid);
    }

    public void requestAd(Activity activity) {
        Log.i("Bead", "stand-in exit ad requested [" + sid + "]");
    }

    public void showAd(Activity activity) {
        activity.finish();
    }

    public void endAd() {
        Log.i("Bead", "stand-in exit ad ended");
    }
}
