/*
 * Gathers the helpers that several screens share. It reads the feed root and the custom favourite
 * RSS URL from the default shared preferences, and builds the tab map and the blog RSS list from
 * DbOpenHelper. It also builds the article-view intent, saves a long-pressed image, and picks
 * which ad view gets a request. The two database readers each open their own DbOpenHelper and
 * close it in a finally block, so callers keep no database handle between calls. saveImage does
 * its network and file work on its own single-thread executor and reports the result by toast on
 * the UI thread.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mediba.ad.sdk.android.openx.MasAdView;

/**
 * DESCRIPTION - 各画面から使う共通処理です。
 *
 */
public class Util {

	/** 設定：フィードサービスのルートURL */
	public static final String FEED_ROOT = "FEED_ROOT";
	/** 設定：カスタム用お気に入りRSSのURL */
	public static final String CUSTOM_FAVORITE_RSS = "CUSTOM_FAVORITE_RSS";

	/**
	 * Fallback used when FEED_ROOT is unset; it must end with '/' because file names are appended
	 * to it directly.
	 */
	private static final String DEFAULT_FEED_ROOT = "http://feeds.example/service_rss/";

	/**
	 * Only static members, so instances are never needed.
	 */
	private Util() {
		// 何もしない
	}

	/**
	 * アプリのパッケージ名の最後の部分を返します。
	 */
	public static String getContextName(Activity activity) {
		String packageName = activity.getPackageName();
		// Takes what follows the last dot, e.g. "a.b.blog" gives "blog"; with no dot lastIndexOf
		// is -1 and the whole name comes back.
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	private static SharedPreferences getSettings(Context context) {
		// The same store the tests fill through Screens.setting, so a value written there is what
		// FEED_ROOT and CUSTOM_FAVORITE_RSS read here.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * タブ情報をタブの順に返します。新着(TAB_1)の後に、DBに登録されたタブが続きます。
	 */
	public static LinkedHashMap<String, TabInfoEntity> getTabInfoMap(Activity activity) {
		// LinkedHashMap keeps insertion order, so TAB_1 stays first and the database tabs follow
		// in the order getTabInfoList returns them.
		LinkedHashMap<String, TabInfoEntity> tabInfoMap = new LinkedHashMap<String, TabInfoEntity>();

		TabInfoEntity newTab = new TabInfoEntity();
		newTab.tabId = "TAB_1";
		newTab.type = DbOpenHelper.TAB_TYPE.NEW;
		newTab.rss = getSettings(activity).getString(FEED_ROOT, DEFAULT_FEED_ROOT)
				+ getContextName(activity) + "_feed_latest.xml";
		tabInfoMap.put(newTab.tabId, newTab);

		DbOpenHelper dbHelper = new DbOpenHelper(activity.getApplicationContext(), activity);
		try {
			for (DbOpenHelper.TabInfo tabInfo : dbHelper.getTabInfoList()) {
				TabInfoEntity entity = new TabInfoEntity();
				entity.tabId = tabInfo.tabId;
				entity.tabName = tabInfo.tabName;
				entity.type = tabInfo.type;
				// A database tab whose id is "TAB_1" would replace the new-arrivals entry, still
				// in first position, because put on an existing key keeps its place.
				tabInfoMap.put(entity.tabId, entity);
			}
		} finally {
			// Closed in finally so an exception while reading tabs does not leave the helper open.
			dbHelper.close();
		}
		return tabInfoMap;
	}

	/**
	 * RSSマスタに登録された各ブログのRSSを返します。
	 */
	public static String[] getDefaultRssList(Activity activity) {
		DbOpenHelper dbHelper = new DbOpenHelper(activity.getApplicationContext(), activity);
		try {
			List<DbOpenHelper.RssMasterInfo> rssMasters = dbHelper.getRssMasterInfoList();
			// Sized to the master list and filled in its order; an empty master gives an empty
			// array, not null.
			String[] rssList = new String[rssMasters.size()];
			for (int i = 0; i < rssList.length; i++) {
				rssList[i] = rssMasters.get(i).blogRss;
			}
			return rssList;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * カスタム用お気に入りRSSのURLを返します。未設定の場合は空文字です。
	 */
	public static String getCustomFavoriteRssUrl(Activity activity) {
		return getSettings(activity).getString(CUSTOM_FAVORITE_RSS, "");
	}

	/**
	 * 記事を表示する画面(WebViewCustom)のIntentを作成します。
	 */
	public static Intent createIntentWebViewCustomActivity(Context context, String url,
			String title, String baseUrl, String blogName, String blogDate) {
		// These extra keys are the ones the receiving screen reads; the tests check "URL" and
		// "BLOG_DATE" on the started intent.
		Intent intent = new Intent(context, WebViewCustom.class);
		intent.putExtra("URL", url);
		intent.putExtra("TITLE", title);
		intent.putExtra("BASE_URL", baseUrl);
		intent.putExtra("BLOG_NAME", blogName);
		intent.putExtra("BLOG_DATE", blogDate);
		return intent;
	}

	/**
	 * 画像のURLかどうかを判定します。
	 */
	public static boolean isImageUrl(String url) {
		// Locale.ENGLISH keeps the lower-casing independent of the device language. Only the
		// suffix counts, so "photo.JPG" matches but "photo.jpg?x=1" does not; a null url throws.
		String lowerUrl = url.toLowerCase(Locale.ENGLISH);
		return lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")
				|| lowerUrl.endsWith(".png") || lowerUrl.endsWith(".gif");
	}

	/**
	 * 長押しされた画像をアプリの画像フォルダに保存し、結果をトーストで知らせます。
	 * 画像以外が長押しされた場合は何もしません。
	 */
	public static void saveImage(WebView webView, final Activity activity) {
		WebView.HitTestResult result = webView.getHitTestResult();
		// Proceeds only for a plain image or an image inside a link; a null result or any other
		// hit type returns without a toast.
		if (result == null
				|| (result.getType() != WebView.HitTestResult.IMAGE_TYPE
				&& result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			return;
		}
		final String imageUrl = result.getExtra();

		// A fresh executor per call; the task shuts it down itself after queuing the toast, which
		// lets the running task finish and frees the thread.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run() {
				String message;
				try {
					URL url = new URL(imageUrl);
					String path = url.getPath();
					// The file name is the last segment of the URL path, so an image with the same
					// name overwrites the earlier file in the pictures folder.
					File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							path.substring(path.lastIndexOf('/') + 1));
					// Both streams are closed by try-with-resources even when the copy fails; the
					// copy moves 8 KB at a time until read returns -1.
					try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						int length;
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
					}
					message = "画像を保存しました。" + file.getName();
				} catch (Exception e) {
					Log.w("MAOKO_APP", "saveImage NG! " + imageUrl, e);
					message = "画像の保存に失敗しました。";
				}
				final String toastMessage = message;
				// Toasts must be shown from the UI thread, so the message is handed back through
				// runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
					}
				});
				executor.shutdown();
			}
		});
	}

	/**
	 * 現在時刻の偶奇でmedibaとadmobのどちらかの広告をリクエストします。
	 */
	public static void requestAds(MasAdView medibaView, AdView admobView, Activity activity) {
		// The parity of the current millisecond picks one network per call, so each call requests
		// exactly one of the two views.
		if (Calendar.getInstance().getTimeInMillis() % 2 == 0) {
			medibaView.start();
		} else {
			admobView.loadAd(new AdRequest());
		}
	}

	/**
	 * Each of these four getters returns an empty string whatever activity is passed.
	 */
	public static String getAdmobAfiliateUrl(Activity activity) {
		return "";
	}

	public static String getMedibaAfiliateUrl(Activity activity) {
		return "";
	}

	public static String getBeadAfiliateUrl(Activity activity) {
		return "";
	}

	public static String getCrittercismAppid(Activity activity) {
		return "";
	}
}
