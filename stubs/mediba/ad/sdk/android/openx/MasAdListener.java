// Stand-in for the Mediba ad SDK, which no registry serves: the callbacks of a MasAdView.
package mediba.ad.sdk.android.openx;

public interface MasAdListener {
    void onReceiveRefreshedAd();

    void onReceiveAd();

    void onFailedToReceiveRefreshedAd();

    void onFailedToReceiveAd();
}
