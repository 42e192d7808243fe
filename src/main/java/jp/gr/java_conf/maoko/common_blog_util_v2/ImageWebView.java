/*
 * Shows the page named by the intent's URL extra in a WebView and keeps every link it follows
 * inside that view. It also offers a reload item and an open-in-browser item in the options menu,
 * and saves an image on a long press. A banner goes in the footer: when Mediba fails, an AdMob
 * request is made, and when AdMob fails, Mediba is started. Whichever ad arrives is added to the
 * footer. Page loading and ad setup only happen when the intent has extras; otherwise the page and
 * ad fields stay null, which is why the ad callbacks and onDestroy check for null.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import mediba.ad.sdk.android.openx.MasAdListener;
import mediba.ad.sdk.android.openx.MasAdView;

/**
 * 画像表示用の WebView 画面
 * 
 */
public class ImageWebView extends Activity implements AdListener {
	/**
	 * Menu item ids added in onPrepareOptionsMenu and matched in onOptionsItemSelected; the two
	 * values must stay distinct for the switch to tell them apart.
	 */
	private static final int MENU_OPEN_BY_BROWSER = 5;
	private static final int MENU_REROAD = 4;
	private WebView webView = null;

	private AlertDialog.Builder alertDialogBuilder = null;

	/**
	 * Replaced by the BASE_URL extra in onCreate, and opened in the browser instead of originalURL
	 * when the WebView is still on the first page.
	 */
	private String baseUrl = "";
	private String originalURL;
	private String title;
	/**
	 * Kept so the anonymous long-click listener can hand the activity to Util.saveImage.
	 */
	private Activity activity = this;

	/**
	 * Both ad views stay null if the activity starts without extras.
	 */
	MasAdView medibaView = null;
	AdView admobView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested; it enables
		// the title-bar spinner that the WebView client toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.image_web_view);

		EasyTracker.getInstance().setContext(this); // google analytics用

		webView = (WebView) findViewById(R.id.webview);
		// Constructing the client already turns the spinner on, before the first page starts.
		WebViewClient client = new WebViewClientInner();
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Util.saveImage(webView, activity);
				// Returning false leaves the long press unconsumed, so the WebView still gets its
				// default handling after the save.
				return false;
			}
		});

		Bundle bundle = getIntent().getExtras();
		// With no extras, nothing is loaded and no ads are set up; the rest of the activity must
		// tolerate the null fields.
		if (bundle == null) {
			Log.w("MAOKO_APP", "bundle is null");
		} else {
			title = bundle.getString("TITLE");
			setTitle(title);

			originalURL = bundle.getString("URL");

			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("通信エラーが発生しました");

			webView.loadUrl(originalURL);
			webView.requestFocus();

			baseUrl = bundle.getString("BASE_URL");

			// *****************************************************************
			// 広告セットアップ(admob)
			// *****************************************************************
			admobView = new AdView(this, AdSize.BANNER,
					Util.getAdmobAfiliateUrl(this));
			admobView.setAdListener(this);

			// *****************************************************************
			// 広告セットアップ(Mediba)
			// *****************************************************************
			medibaView = new MasAdView(this);
			medibaView.setAuid(Util.getMedibaAfiliateUrl(this));
			// On success the Mediba view goes into the footer; on failure the AdMob view gets a
			// fresh request.
			medibaView.setAdListener(new MasAdListener() {

				@Override
				public void onReceiveRefreshedAd() {
					Log.i("MAOKO_APP", "## Mediba onReceiveRefreshedAd");
				}

				@Override
				public void onReceiveAd() {
					Log.i("MAOKO_APP", "## Mediba onReceiveAd");
					LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
					footer.addView(medibaView);
				}

				@Override
				public void onFailedToReceiveRefreshedAd() {
					Log.i("MAOKO_APP", "## Mediba onFailedToReceiveRefreshedAd");
				}

				@Override
				public void onFailedToReceiveAd() {
					Log.i("MAOKO_APP", "## Mediba onFailedToReceiveAd");
					if (admobView != null) {
						AdRequest request = new AdRequest();
						admobView.loadAd(request);
					}
				}
			});

			// Hands both views to Util.requestAds; after that, the two failure callbacks pass the
			// banner between networks.
			Util.requestAds(medibaView, admobView, this);

		}
	}

	@Override
	protected void onDestroy() {

		// --------------------------------------------------
		// admob begin
		// --------------------------------------------------
		if (admobView != null) {
			// Nulling the field after destroy makes the null checks in the Mediba failure callback
			// skip AdMob once the screen is gone.
			admobView.removeAllViews();
			admobView.destroy();
			admobView = null;
		}
		// --------------------------------------------------
		// admob end
		// --------------------------------------------------

		super.onDestroy();
	}

	// --------------------------------------------------
	// admob begin
	// --------------------------------------------------
	@Override
	public void onDismissScreen(Ad ad) {
		Log.i("MAOKO_APP", "## Admob onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Log.i("MAOKO_APP", "## Admob onFailedToReceiveAd");
		// Starts Mediba after an AdMob failure. Together with the Mediba failure handler, requests
		// pass back and forth while both networks fail.
		if (medibaView != null) {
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
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		// A view can have only one parent, so if a refreshed ad arrives while the banner is
		// already attached, it is detached before addView. The cast assumes that parent is a
		// LinearLayout.
		if (admobView.getParent() != null) {
			Log.i("MAOKO_APP", "## Admob admobView.getParent() exist");
			LinearLayout parent = (LinearLayout) admobView.getParent();
			parent.removeView(admobView);
		} else {
			Log.i("MAOKO_APP", "## Admob admobView.getParent() not exist");
		}
		footer.addView(admobView);
		Log.i("MAOKO_APP", "## Admob onReceiveAd end");
	}

	/**
	 * Keeps navigation inside this WebView and shows the spinner from page start to page finish;
	 * the other overrides only delegate to WebViewClient.
	 */
	private class WebViewClientInner extends WebViewClient {

		public WebViewClientInner() {
			super();
			
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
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
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Hides the spinner that was shown by the constructor or by onPageStarted.
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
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
			Log.i("MAOKO_APP", "## shouldOverrideUrlLoading:" + url);
			// Loads the link in this same WebView; returning true tells the WebView the URL was
			// handled here, so it is not given to another app.
			webView.loadUrl(url);
			return true;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks back through the WebView history while there is any. Once the first
		// page is reached, it falls through to the default handling, which ends the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		
		// onPrepareOptionsMenu runs each time the menu opens, so clearing first keeps the two
		// items from piling up.
		menu.clear();
		menu.add(Menu.NONE, MENU_REROAD, Menu.NONE, "再読込");
		menu.add(Menu.NONE, MENU_OPEN_BY_BROWSER, Menu.NONE, "ブラウザで開く");
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPEN_BY_BROWSER:
			String openUrl = webView.getUrl();
			if (openUrl != null) {
				// If the current URL equals the one passed in, the BASE_URL page opens instead.
				// For example, still on the first page opens baseUrl, while after following a link
				// the linked page's URL opens.
				if ((originalURL != null) && openUrl.equals(originalURL)) {
					openUrl = baseUrl;
				}

				Uri uri = Uri.parse(openUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			// Unlike reload, this case breaks and returns whatever the superclass returns.
			break;
		case MENU_REROAD:
			webView.reload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// --------------------------------------------------
	// google analytics begin
	// --------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop; the tracker's context was set in onCreate, which runs
		// before onStart.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	// --------------------------------------------------
	// google analytics end
	// --------------------------------------------------
}
