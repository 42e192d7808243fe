/*
 * Shows a blog page in an embedded WebView inside a host view, with four scroll buttons, image
 * saving on long press, and a footer banner ad. The ad comes from one of two networks, and a
 * failure on one starts the other. loadUrl resets the load flags and starts loading. The inner
 * WebViewClient clears the flags when a page starts, and one second after a page finishes it sets
 * loadComplete and notifies WebNaviObserver. Links that Util.isImageUrl accepts open an
 * ImageWebView activity; other links load in the same WebView. setVisible shows or hides the host
 * view and sets the activity title and progress spinner to match.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mediba.ad.sdk.android.openx.MasAdListener;
import mediba.ad.sdk.android.openx.MasAdView;

/**
 * Implementing AdListener lets this object receive AdMob callbacks directly, through the onXxx
 * methods below.
 */
public class ReadyWebViewPlayer implements AdListener {

    private WebView webView;
    private Activity activity;
    /**
     * loadUrl sets this false and setVisible(true) sets it true, so it tells whether the player
     * has been shown since the last load.
     */
    private boolean opened = false;
    /**
     * Set true only by the delayed check scheduled in onPageFinished; loadUrl and onPageStarted
     * reset it to false.
     */
    private boolean loadComplete = false;
    /**
     * True between onPageFinished and the next onPageStarted or loadUrl; the delayed check needs
     * it still true before it marks the load complete.
     */
    private boolean isPageFinished = false;

    final View mainView;
    final View webViewLayout;
    final View footerLayout;

    /**
     * These five fields hold the arguments of the last loadUrl call; url stays the requested
     * address even after the WebView follows links.
     */
    private String url = "";
    private String title = "";
    private String baseUrl = "";
    private String blog_name = "";
    private String blog_date = "";

    private Button topButton;
    private Button bottomButton;
    private Button upButton;
    private Button downButton;

    final Handler handler = new Handler();


    /**
     * Both ad views are created in the constructor and are added to the footer only when an ad
     * arrives.
     */
    MasAdView medibaView = null;
    AdView admobView = null;


    /**
     * mainView must contain the webview, webViewLayout, footer and four button ids, or the
     * findViewById casts and listener calls fail.
     */
    public ReadyWebViewPlayer(final View mainView, Activity activity) {
        this.activity = activity;
        this.mainView = mainView;
        webView = (WebView) this.mainView.findViewById(R.id.webview);
        final WebViewClientCustom client = new WebViewClientCustom();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // long tap image
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // 保存処理
                Util.saveImage(webView, ReadyWebViewPlayer.this.activity);
                // falseで長押しとクリックを共存させる
                return false;
            }
        });

        webViewLayout = mainView.findViewById(R.id.webViewLayout);
        footerLayout = mainView.findViewById(R.id.footer);

        topButton = (Button) mainView.findViewById(R.id.topButton);
        // pageUp(true) jumps to the top, while upButton's pageUp(false) scrolls by half a view;
        // the two bottom buttons work the same way downward.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.pageUp(true);
            }
        });
        bottomButton = (Button) mainView.findViewById(R.id.bottomButton);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.pageDown(true);
            }
        });
        upButton = (Button) mainView.findViewById(R.id.upButton);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.pageUp(false);
            }
        });
        downButton = (Button) mainView.findViewById(R.id.downButton);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.pageDown(false);
            }
        });

        // AdMob *******************************************************/
        admobView = new AdView(activity, AdSize.BANNER, Util.getAdmobAfiliateUrl(activity));
        // AdMob results arrive in onReceiveAd and onFailedToReceiveAd of this class.
        admobView.setAdListener(this);

        // Mediba *******************************************************/
        medibaView = new MasAdView(activity);
        medibaView.setAuid(Util.getMedibaAfiliateUrl(activity));
        medibaView.setAdListener(new MasAdListener() {
            @Override
            public void onReceiveRefreshedAd() {
                Log.i("MAOKO_APP", "## Mediba onReceiveRefreshedAd");
            }

            @Override
            public void onReceiveAd() {
                Log.i("MAOKO_APP", "## Mediba onReceiveAd");
                final LinearLayout layout = (LinearLayout) mainView.findViewById(R.id.footer);
                // The Mediba view is attached to the footer only after its first ad arrives, so a
                // failed request leaves the footer empty for AdMob.
                layout.addView(medibaView);
            }

            @Override
            public void onFailedToReceiveRefreshedAd() {
                Log.i("MAOKO_APP", "## Mediba onFailedToReceiveRefreshedAd");
            }

            @Override
            public void onFailedToReceiveAd() {
                Log.i("MAOKO_APP", "## Mediba onFailedToReceiveAd");
                // A Mediba failure falls back to an AdMob request, and an AdMob failure starts
                // Mediba in onFailedToReceiveAd.
                if (admobView != null) {
                    AdRequest ad = new AdRequest();
                    admobView.loadAd(ad);
                }
            }
        });
        // 現在時刻の偶奇でmedibaとadmobのどちらを先に使うか決める
        final Calendar calendar = Calendar.getInstance();
        // For example, 1001 ms gives 1 % 2 == 1 and requests AdMob first, while 1000 ms starts
        // Mediba first.
        if (calendar.getTimeInMillis() % 2 == 0) {
            medibaView.start();
        } else {
            AdRequest ad = new AdRequest();
            admobView.loadAd(ad);
        }


    }

    public void loadUrl(String url, String title, String baseUrl, String blog_name, String blog_date) {
        // The flags are reset before webView.loadUrl so state from the previous entry cannot mark
        // the new one complete; clearing history keeps onKeyDown from going back to the old entry.
        opened = false;
        webView.clearHistory();
        this.loadComplete = false;
        this.isPageFinished = false;
        this.url = url;
        this.title = title;
        this.blog_name = blog_name;
        this.blog_date = blog_date;
        this.baseUrl = baseUrl;
        webView.loadUrl(url);
        webView.requestFocus();
    }

    /**
     * This can differ from getUrl once the user has followed links or the page has redirected.
     */
    public String getNowUrl() {
        return webView.getUrl();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * @return ページソース、読めなかった場合はnull
     */
    public String getPageSource() {

        // This opens a new connection to the current URL rather than reading what the WebView
        // already shows, and it blocks until the whole response is read.
        return getRawData(getNowUrl());
    }

    // 指定されたURLのコンテンツ(HTML)を取得するメソッド
    private String getRawData(String url) {

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The stream is decoded with the platform default charset, whatever charset the page
            // declares.
            reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
            String str = null;
            while((str = reader.readLine()) != null) {
                // readLine drops line terminators, so the lines are joined with no separator:
                // "a\nb" comes back as "ab".
                builder.append(str);
            }
        } catch(Exception e) {
            Log.w("MAOKO_APP", "Exception:", e);
            // Any failure, including a malformed or null URL, returns null instead of a partial
            // page.
            return null;
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w("MAOKO_APP", "Exception:", e);
                }
            }
        }

        return builder.toString();
    }

    /**
     * back処理をする
     * @return backするものがない場合true
     */
    public boolean onKeyDown() {
        // Back navigation goes to the WebView's history first; a true result tells the caller
        // there is nothing left here to go back to.
        boolean goback = true;
        if (webView.canGoBack()) {
            webView.goBack();
            goback = false;
        }
        return goback;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            opened = true;
            mainView.setVisibility(View.VISIBLE);
            // History is cleared again on show, so back from the shown page leaves the player
            // instead of stepping through pages that loaded while it was hidden.
            webView.clearHistory();
            webView.scrollTo(0,0);
            activity.setTitle(title);
        } else {
            mainView.setVisibility(View.INVISIBLE);
            // Hiding also stops the spinner and restores the app name, because onPageStarted only
            // shows the spinner while the view is visible.
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(activity.getResources().getString(R.string.app_name));
        }
        mainView.invalidate();
    }

    public boolean isVisible() {
        return mainView.getVisibility() == View.VISIBLE;
    }

    public boolean isOpened() {
        return opened;
    }

    public View getMainView() {
        return mainView;
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    public String getUrl() {
        return url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void onDismissScreen(Ad ad) {
        Log.i("MAOKO_APP", "## Admob onDismissScreen");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        Log.i("MAOKO_APP", "## Admob onFailedToReceiveAd");
        if (medibaView != null) {
            // AdMob failure falls back to Mediba, mirroring Mediba's fallback to AdMob in the
            // constructor.
            medibaView.start();
        }
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        Log.i("MAOKO_APP", "## Admob onLeaveApplication");
    }

    @Override
    public void onPresentScreen(Ad ad) {
        Log.i("MAOKO_APP", "## Admob onPresentScreen");
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.i("MAOKO_APP", "## Admob onReceiveAd start");
        final LinearLayout layout = (LinearLayout) mainView.findViewById(R.id.footer);
        // addView throws if the child already has a parent, so on a repeated onReceiveAd the
        // banner is removed from its current parent before it is re-added to the footer.
        if (admobView.getParent() != null) {
            Log.i("MAOKO_APP", "## Admob admobView.getParent() exist");
            //redraw admob
            LinearLayout parent = (LinearLayout) admobView.getParent();
            parent.removeView(admobView);
        } else {
            Log.i("MAOKO_APP", "## Admob admobView.getParent() not exist");
        }
        layout.addView(admobView);
        Log.i("MAOKO_APP", "## Admob onReceiveAd end");
    }

    public String getTitle() {
        return title;
    }

    public String getBlog_name() {
        return blog_name;
    }

    public String getBlog_date() {
        return blog_date;
    }

    private class WebViewClientCustom extends WebViewClient {
        /**
         * onPageStarted, onPageFinished and the delayed check all lock this one object.
         */
        private Object onPageFinishedLock = new Object();

        /**
         * There is one worker thread, so delayed checks run one at a time in the order they were
         * scheduled.
         */
        private final ScheduledThreadPoolExecutor loadCompleteExecutor = new ScheduledThreadPoolExecutor(1);

        {
            // The idle thread ends, so a player that is let go leaves no thread behind.
            loadCompleteExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
            loadCompleteExecutor.allowCoreThreadTimeOut(true);
        }

        /**
         * This override and the others down to shouldOverrideKeyEvent only pass the call to
         * WebViewClient, so their default behaviour is kept.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // onPageStarted, onPageFinished and the scheduled completion check share this lock,
            // so the flag resets and the check cannot interleave.
            synchronized (onPageFinishedLock) {
                super.onPageFinished(view, url);

                activity.setProgressBarIndeterminateVisibility(false);
                isPageFinished = true;

                // The one-second delay means a load counts as complete only if no new page starts
                // in the meantime. For example, a finish at 0 s followed by a redirect start at
                // 0.5 s clears isPageFinished, so the check at 1 s does nothing and the next
                // finish schedules a new check.
                loadCompleteExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (onPageFinishedLock) {
                            // When several finishes fall within a second, the first check sets
                            // loadComplete and the later checks skip the notification.
                            if (!loadComplete && isPageFinished) {
                                loadComplete = true;

                                // ページ読み込み完了後に時間差で状態を更新する
                                WebNaviObserver.getInstance().refreshSuguyomeruState(url);
                            }
                        }
                    }
                }, 1, TimeUnit.SECONDS);

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            synchronized (onPageFinishedLock) {
                super.onPageStarted(view, url, favicon);
                isPageFinished = false;

                // The spinner belongs to the activity, so it is shown only while this player is
                // the visible view.
                if (isVisible()) {
                    activity.setProgressBarIndeterminateVisibility(true);
                } else {
                    activity.setProgressBarIndeterminateVisibility(false);
                }
                // The observer is notified at each page start with the flags already reset, then
                // again by the delayed check once the page has settled.
                loadComplete = false;
                // ページ読み込み開始時点で状態を更新する
                WebNaviObserver.getInstance().refreshSuguyomeruState(url);
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }
        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                                       Message continueMsg) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Image links open in a separate activity with this entry's title and base URL, and
            // the WebView keeps its current page.
            if (Util.isImageUrl(url)) {
                Intent i = new Intent(activity, ImageWebView.class);
                i.putExtra("URL", url);
                i.putExtra("TITLE", ReadyWebViewPlayer.this.title);
                i.putExtra("BASE_URL", ReadyWebViewPlayer.this.baseUrl);
                activity.startActivity(i);
            } else {
                // Loading here triggers onPageStarted, which resets the flags, but url, title and
                // the other loadUrl fields keep the entry's values.
                webView.loadUrl(url);
            }
            // Returning true in both branches tells the WebView not to handle the URL itself,
            // since each branch has already acted on it.
            return true;
        }
    }


}
