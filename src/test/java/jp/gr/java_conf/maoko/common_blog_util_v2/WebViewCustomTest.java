/*
 * Robolectric tests for WebViewCustom, which open() starts with an intent built by
 * Util.createIntentWebViewCustomActivity for one fixed article. Robolectric loads no pages, so the
 * tests call the installed WebViewClient callbacks and long-click listener themselves. Where
 * history matters, they also push history entries through ShadowWebView. They check the loaded
 * URL, started intents, toasts, bookmarks in DbOpenHelper and image files saved by WebViewCustom,
 * ImageWebView and ReadyWebViewPlayer.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.menuItem;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.optionsMenu;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewCustomTest {

	/**
	 * Page the activity loads; BASE is what sharing, bookmarks and the browser on the first page
	 * use.
	 */
	private static final String ARTICLE = "http://blog.example/a/1";
	private static final String BASE = "http://blog.example/a/1.html";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WebViewCustom open() {
		Intent intent = Util.createIntentWebViewCustomActivity(RuntimeEnvironment.getApplication(), ARTICLE,
				"Walk", BASE, "Hanako", "2026-12-01T09:30:00+09:00");
		return Robolectric.buildActivity(WebViewCustom.class, intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/**
	 * The client the activity installed on its WebView; tests drive page events through it.
	 */
	private static WebViewClient client(Activity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	@Test
	public void showsTheArticleAndItsMenuActs() throws Exception {
		Screens.RecordingTopMenu topMenu = new Screens.RecordingTopMenu();
		// The recording observer stands in for the top screen, so calls WebViewCustom makes on it
		// can be checked.
		WebNaviObserver.getInstance().setObserverActivity(topMenu);
		WebViewCustom activity = open();

		assertEquals(ARTICLE, webView(activity).getUrl());
		assertEquals("Walk", activity.getTitle());
		// Each of the four scroll buttons must have a click listener.
		for (int id : new int[] { R.id.topButton, R.id.bottomButton, R.id.upButton, R.id.downButton }) {
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		}
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.footer)).getChildCount());
		client(activity).onPageFinished(webView(activity), ARTICLE);
		client(activity).onPageFinished(webView(activity), ARTICLE);
		// onPageFinished runs twice but only one call is recorded, so only the first finish
		// notifies the observer.
		assertEquals(Arrays.asList("nextReportLoadStart " + ARTICLE), topMenu.calls);

		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ブックマーク登録"));
		assertEquals("ブックマーク登録しました。", ShadowToast.getTextOfLatestToast());
		DbOpenHelper.BookmarkInfo bookmark = new DbOpenHelper(activity.getApplicationContext(), activity)
				.getBookmarkInfoList(DbOpenHelper.BookmarkOrder.TOUROKU_NEW).get(0);
		// All four stored fields are joined with spaces so one assert compares them.
		assertEquals(ARTICLE + " Walk Hanako " + BASE, bookmark.link + " " + bookmark.title + " " + bookmark.blogName + " " + bookmark.baseUrl);

		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ページの共有"));
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Walk " + BASE + " #" + activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
		// Reload keeps the same URL.
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "再読込"));
		assertEquals(ARTICLE, webView(activity).getUrl());
	}

	@Test
	public void browserGetsTheBaseUrlOnTheFirstPageAndBackStepsThroughTheHistory() throws Exception {
		WebViewCustom activity = open();
		ShadowWebView shadowWebView = shadowOf(webView(activity));
		// Makes the article the current history entry, which counts as the first page.
		shadowWebView.pushEntryToHistory(ARTICLE);
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ブラウザで開く"));
		// On the first page the browser gets BASE, not the loaded URL.
		assertEquals(BASE, shadowOf(activity).getNextStartedActivity().getDataString());

		// True means the activity loads the link in its own WebView; the test then records that
		// entry itself.
		assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "http://blog.example/a/2"));
		shadowWebView.pushEntryToHistory("http://blog.example/a/2");
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ブラウザで開く"));
		// On any later page the browser gets that page's own URL.
		assertEquals("http://blog.example/a/2", shadowOf(activity).getNextStartedActivity().getDataString());

		// Back steps to the previous entry instead of finishing while there is history.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ARTICLE, webView(activity).getUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void imageLinkOpensTheImageViewerWhileAPageLinkStaysHere() throws Exception {
		WebViewCustom activity = open();

		client(activity).onPageFinished(webView(activity), ARTICLE);
		// An upper-case .JPG extension still counts as an image, so the image viewer opens with
		// the article's base URL and the article page stays loaded.
		client(activity).shouldOverrideUrlLoading(webView(activity), "http://blog.example/img/Photo.JPG");
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageWebView.class.getName(), image.getComponent().getClassName());
		assertEquals("http://blog.example/img/Photo.JPG", image.getStringExtra("URL"));
		assertEquals(BASE, image.getStringExtra("BASE_URL"));
		assertEquals(ARTICLE, webView(activity).getUrl());

		// A .html path opens in place even though its name starts with img.
		client(activity).shouldOverrideUrlLoading(webView(activity), "http://blog.example/img.html");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://blog.example/img.html", webView(activity).getUrl());
	}

	@Test
	public void longPressOnAnImageSavesItInEachWebViewAndElsewhereSavesNothing() throws Exception {
		File image = folder.newFile("photo.png");
		// These bytes are only compared with the saved copy.
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		WebViewCustom article = open();
		Intent imageIntent = new Intent(RuntimeEnvironment.getApplication(), ImageWebView.class).putExtra("URL", Screens.url(image));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The player is built from its inflated layout on a plain host activity.
		ReadyWebViewPlayer player = new ReadyWebViewPlayer(host.getLayoutInflater().inflate(R.layout.ready_web_view, null), host);
		// Saved images are expected in the app's external Pictures folder, under the last path
		// segment of the image URL.
		File saved = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png");

		WebView[] webViews = { webView(article), webView(Robolectric.buildActivity(ImageWebView.class, imageIntent).setup().get()),
				(WebView) player.getMainView().findViewById(R.id.webview) };
		// The player only reacts to an image inside a link, the other two views to a plain image.
		int[] imageHits = { WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE };
		for (int i = 0; i < webViews.length; i++) {
			WebView webView = webViews[i];
			// Clearing the toast and the saved file keeps an earlier pass from satisfying this
			// one's checks.
			ShadowToast.reset();
			saved.delete();
			shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(imageHits[i], Screens.url(image)));
			shadowOf(webView).getOnLongClickListener().onLongClick(webView);
			// Saving runs in the background, so the toast is the signal it has finished.
			waitUntil(() -> ShadowToast.getLatestToast() != null);

			assertEquals("画像を保存しました。photo.png", ShadowToast.getTextOfLatestToast());
			assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
		}

		ShadowToast.reset();
		saved.delete();
		// A plain link, not an image, so a long press must save nothing.
		shadowOf(webView(article)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://blog.example/a/2"));
		shadowOf(webView(article)).getOnLongClickListener().onLongClick(webView(article));
		// The condition never holds, so pending work gets its chance to run before the checks
		// below.
		waitUntil(() -> false);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(saved.exists());
	}
}
