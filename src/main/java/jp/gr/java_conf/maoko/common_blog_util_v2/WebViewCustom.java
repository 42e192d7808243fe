/*
 * Shows a blog page in an embedded WebView with scroll buttons, long-press image saving, a footer
 * ad banner and an options menu for reload, open in browser, bookmark and share. onCreate reads
 * TITLE, URL, BASE_URL, BLOG_NAME and BLOG_DATE from the intent extras, loads the URL and wires
 * the buttons and ads; the menu handlers use those same fields later. The inner WebViewClient
 * keeps link navigation inside this view, sends image links to ImageWebView with the same extras,
 * and reports the first finished load to WebNaviObserver. The two ad views fall back to each
 * other: a Mediba failure loads an AdMob request, and an AdMob failure starts Mediba.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import mediba.ad.sdk.android.openx.MasAdListener;
import mediba.ad.sdk.android.openx.MasAdView;

public class WebViewCustom extends Activity implements AdListener {

	/**
	 * These IDs are added as item ids in onPrepareOptionsMenu and matched in
	 * onOptionsItemSelected, so they must stay distinct.
	 */
	private static final int MENU_REROAD = 4;
	private static final int MENU_OPEN_BY_BROWSER = 5;
	private static final int MENU_BOOKMARK = 6;
	private static final int BOOKMARK_MENU_SHARE = 7;

	private WebView webView = null;
	private String title, blog_date, blog_name;
	private AlertDialog.Builder alertDialogBuilder = null;
	// 初回のページ読み込み完了を処理済みかどうか
	private boolean finishedFlag = false;
	/**
	 * Replaced by the BASE_URL extra in onCreate. It is the link used for the browser menu on the
	 * entry page and for the share text.
	 */
	private String baseUrl = "";
	/**
	 * The URL first loaded. It is compared with the current URL by the browser menu, stored as the
	 * bookmark link, and reported once when the first page finishes.
	 */
	private String originalURL;
	private Activity activity = this;
	private DbOpenHelper dbHelper = null;
	final Handler handler = new Handler();

	/**
	 * Creates the helper on the first bookmark request and reuses it on later calls.
	 */
	private DbOpenHelper getDbHelper(){
		if (dbHelper == null) {
			dbHelper = new DbOpenHelper(getApplicationContext(), this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView. The spinner it enables is
		// turned on and off by WebViewClientInner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.web_view);

		// Initialize Analytics
		EasyTracker.getInstance().setContext(this);

		webView = (WebView) findViewById(R.id.webview);

		// The client's constructor already turns the spinner on, so it shows before the first
		// onPageStarted.
		WebViewClientInner client = new WebViewClientInner();

		// ページ読み込み状態を扱うクライアントを設定
		webView.setWebViewClient(client);

		// Javascriptを有効にする
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// 画像の長押し保存
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Util.saveImage(webView, activity);
				// Returning false leaves the long press unconsumed, so the WebView's own
				// long-press handling still runs after the save attempt.
				return false;
			}
		});

		// intentからURLを取得して表示
		Bundle bundle = this.getIntent().getExtras();
		// Without extras nothing is loaded and no buttons or ads are wired. title, originalURL and
		// the blog fields stay null and baseUrl stays empty, yet the menu still acts on them.
		if (bundle == null) {
			Log.w(Constants.LOG_TAG, "bundle is null");
		} else {
			this.title = bundle.getString("TITLE");
			setTitle(title);
			originalURL = bundle.getString("URL");

			// エラーハンドリング
			this.alertDialogBuilder = new AlertDialog.Builder(this);
			this.alertDialogBuilder.setMessage("通信エラーが発生しました");


			webView.loadUrl(originalURL);
			webView.requestFocus();


			this.baseUrl = bundle.getString("BASE_URL");
			this.blog_name = bundle.getString("BLOG_NAME");
			this.blog_date = bundle.getString("BLOG_DATE");
			
			// スクロール用ボタン
			Button topButton = (Button)this.findViewById(R.id.topButton);
			// Passing true jumps to the top or bottom of the page. The up and down buttons pass
			// false, which scrolls by half the view height.
			topButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					webView.pageUp(true);
				}
			});
			Button bottomButton = (Button)this.findViewById(R.id.bottomButton);
			bottomButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					webView.pageDown(true);
				}
			});
			Button upButton = (Button)this.findViewById(R.id.upButton);
			upButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					webView.pageUp(false);
				}
			});
			Button downButton = (Button)this.findViewById(R.id.downButton);
			downButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					webView.pageDown(false);
				}
			});
			
			// Admob
			admobView = new AdView(this, AdSize.BANNER, Util.getAdmobAfiliateUrl(this));
			admobView.setAdListener(this);

			// Mediba
			medibaView = new MasAdView(this);
			medibaView.setAuid(Util.getMedibaAfiliateUrl(this));
			medibaView.setAdListener(new MasAdListener() {
				
				@Override
				public void onReceiveRefreshedAd() {
					Log.i(Constants.LOG_TAG,"## Mediba onReceiveRefreshedAd");
				}
				
				@Override
				public void onReceiveAd() {
					Log.i(Constants.LOG_TAG,"## Mediba onReceiveAd");
					LinearLayout layout = (LinearLayout)findViewById(R.id.footer);
					layout.addView(medibaView);
				}
				
				@Override
				public void onFailedToReceiveRefreshedAd() {
					Log.i(Constants.LOG_TAG,"## Mediba onFailedToReceiveRefreshedAd");
				}
				
				@Override
				public void onFailedToReceiveAd() {
					Log.i(Constants.LOG_TAG,"## Mediba onFailedToReceiveAd");
					
					// 失敗時にadmobに変更
					if (admobView != null){
						AdRequest admobRequest = new AdRequest();
						admobView.loadAd(admobRequest);
					}
				}
			});
			
			// 広告をリクエスト
			Util.requestAds(medibaView, admobView, this);
		}
	}

	@Override
	protected void onDestroy() {
		// The view exists only when onCreate found extras, hence the null check.
		if (admobView != null) {
			admobView.removeAllViews();
			admobView.destroy();
			admobView = null;
		}
		super.onDestroy();
	}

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
			setProgressBarIndeterminateVisibility(false);

			// 初回読み込み完了時のみ通知する
			if (!finishedFlag) {
				WebNaviObserver.getInstance().nextReportLoadStart(originalURL);
				finishedFlag = true;
			}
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
			Log.i(Constants.LOG_TAG,"## shouldOverrideUrlLoading:" + url);
			// The method returns true in both branches, so the WebView never loads a link on its
			// own. An image link opens the viewer with the current page's extras but URL set to
			// the image, and the article page stays put. Any other link is loaded explicitly here,
			// so it stays in the app.
			if (Util.isImageUrl(url)) {
				// 画像をクリックしたら、画像を拡大表示
				Intent intent = new Intent(activity, ImageWebView.class);
				intent.putExtra("URL", url);
				intent.putExtra("TITLE", title);
				intent.putExtra("BASE_URL", baseUrl);
				intent.putExtra("BLOG_NAME", blog_name);
				intent.putExtra("BLOG_DATE", blog_date);
				activity.startActivity(intent);
			} else {
				// このWebView内で読み込む
				webView.loadUrl(url);
			}
			return true;
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
		System.out.println("## onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Log.i(Constants.LOG_TAG,"## Admob onFailedToReceiveAd");
		if (medibaView != null) {
			medibaView.start();
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.i(Constants.LOG_TAG,"## Admob onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.i(Constants.LOG_TAG,"## Admob onPresentScreen");
	}

	/**
	 * Both are null until onCreate runs with extras. The Mediba view is never destroyed in
	 * onDestroy.
	 */
	AdView admobView = null;
	MasAdView medibaView = null;
	
	@Override
	public void onReceiveAd(Ad ad) {
		Log.i(Constants.LOG_TAG,"## Admob onReceiveAd start");
		LinearLayout layout = (LinearLayout)findViewById(R.id.footer);
		// addView fails for a child that already has a parent, so a view attached by an earlier
		// receive is detached first. The parent is cast to LinearLayout.
		if (admobView.getParent() != null) {
			Log.i(Constants.LOG_TAG,"## Admob admobView.getParent() exist");
			LinearLayout admobLayout = (LinearLayout)admobView.getParent();
			admobLayout.removeView(admobView);
		} else {
			Log.i(Constants.LOG_TAG,"## Admob admobView.getParent() not exist");
		}
		layout.addView(admobView);
		Log.i(Constants.LOG_TAG,"## Admob onReceiveAd end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		// When there is history, the view goes back and false is returned. Without history the
		// break is skipped and control falls into default, so the superclass handles Back.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.webView.canGoBack()) {
				this.webView.goBack();
				returnValue = false;
				break;
			}
		default:
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it is prepared, so the items are never
		// duplicated.
		menu.clear();
		menu.add(0, MENU_REROAD, 0, "再読込");
		menu.add(0, MENU_OPEN_BY_BROWSER, 0, "ブラウザで開く");
		menu.add(0, MENU_BOOKMARK, 0, "ブックマーク登録");
		menu.add(0, BOOKMARK_MENU_SHARE, 0, "ページの共有");
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_REROAD:
			this.webView.reload();
			return result;

		case MENU_OPEN_BY_BROWSER: {
			String currentUrl = this.webView.getUrl();
			if (currentUrl != null) {
				// On the entry page the blog's base URL is opened instead. Once the user has
				// followed a link, the linked page itself is opened. A null current URL opens
				// nothing.
				if (originalURL != null && currentUrl.equals(originalURL)) {
					currentUrl = baseUrl;
				}
				Uri uri = Uri.parse(currentUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			break;
		}

		case MENU_BOOKMARK: {
			// The bookmark always records the entry URL and the passed-in title, even after the
			// user navigates to another page.
			Top_Menu.ReportInfo info = new Top_Menu.ReportInfo();
			info.link = originalURL;
			info.title = this.title;
			info.subject = this.blog_name;
			info.date = this.blog_date;
			info.baseUrl = this.baseUrl;
			getDbHelper().addBookmarkInfo(info);
			Toast.makeText(this, "ブックマーク登録しました。", Toast.LENGTH_LONG).show();
			break;
		}

		case BOOKMARK_MENU_SHARE: {
			// 共有ボタン
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// For example, title "Post", base URL u and app name A give the text "Post u #A".
			intent.putExtra(Intent.EXTRA_TEXT,this.title + " " + this.baseUrl + " #" + getResources().getString(R.string.app_name));
			// With no app able to receive the share, the exception is swallowed and nothing is
			// shown.
			try {
				startActivity(Intent.createChooser(intent, "アプリケーションを選択"));
			} catch (ActivityNotFoundException ex) {
				// 共有先が無い場合は何もしない
			}
			break;
		}
		default:
			break;
		}
		// Every case except reload reaches here, so their return value comes from the superclass
		// rather than from the true set above.
		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's visible lifetime. The tracker
		// context is set earlier, in onCreate.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
