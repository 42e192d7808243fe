/*
 * Builds ReadyWebViewPlayer on an inflated layout inside a plain activity, with a recording
 * Top_Menu registered on WebNaviObserver. It checks loading, the title switch on visibility, the
 * page source, and that page start and finish both reach the top screen. It also checks that image
 * links open ImageWebView and how onKeyDown reports whether the view stepped back.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class ReadyWebViewPlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playsAPageInTheGivenViewAndReportsItsLoadToTheTopScreen() throws Exception {
		File page = folder.newFile("page.html");
		// A real local file, so getPageSource has content; the expected source is the three lines
		// joined with no line breaks.
		Files.write(page.toPath(), Arrays.asList("<html>", "<body>Walk</body>", "</html>"));
		String url = Screens.url(page);
		Screens.RecordingTopMenu topMenu = new Screens.RecordingTopMenu();
		// The observer is a singleton, so this registration stays in place after the test.
		WebNaviObserver.getInstance().setObserverActivity(topMenu);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		View view = host.getLayoutInflater().inflate(R.layout.ready_web_view, null);
		ReadyWebViewPlayer player = new ReadyWebViewPlayer(view, host);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		player.loadUrl(url, "Walk", "http://blog.example/a/1.html", "Hanako", "2026-12-01");
		assertEquals(url, webView.getUrl());
		assertEquals(1, ((LinearLayout) view.findViewById(R.id.footer)).getChildCount());
		// Visibility switches the host title between the article title and the app name.
		player.setVisible(true);
		assertEquals("Walk", host.getTitle());
		player.setVisible(false);
		assertEquals(host.getString(R.string.app_name), host.getTitle());
		assertEquals("<html><body>Walk</body></html>", player.getPageSource());

		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		// Both callbacks report refreshSuguyomeruState rather than nextReportLoadStart; waitUntil
		// idles the looper so calls posted to the main thread arrive.
		waitUntil(() -> topMenu.calls.size() == 2);
		assertEquals(Arrays.asList("refreshSuguyomeruState " + url, "refreshSuguyomeruState " + url), topMenu.calls);

		// An image link opens ImageWebView carrying the current article title.
		client.shouldOverrideUrlLoading(webView, "http://blog.example/img/photo.png");
		Intent image = shadowOf(host).getNextStartedActivity();
		assertEquals(ImageWebView.class.getName(), image.getComponent().getClassName());
		assertEquals("http://blog.example/img/photo.png", image.getStringExtra("URL"));
		assertEquals("Walk", image.getStringExtra("TITLE"));

		// With no history onKeyDown returns true; once there is a page to go back to it returns
		// false and the current URL becomes the earlier page.
		assertTrue(player.onKeyDown());
		shadowOf(webView).pushEntryToHistory(url);
		client.shouldOverrideUrlLoading(webView, "http://blog.example/a/2");
		shadowOf(webView).pushEntryToHistory("http://blog.example/a/2");
		assertFalse(player.onKeyDown());
		assertEquals(url, player.getNowUrl());
	}
}
