/*
 * Builds ImageWebView with an image URL, a title and a base URL. It checks what is shown, that
 * "open in browser" uses the base URL until the view moves to another image and then uses the
 * current one, and that back steps through history instead of finishing.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.menuItem;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageWebViewTest {

	@Test
	public void showsTheImageOpensItInTheBrowserAndStepsBack() throws Exception {
		String image = "http://blog.example/img/photo.jpg";
		// BASE_URL is the page the image came from; the browser gets this while the first image is
		// still current.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageWebView.class).putExtra("URL", image)
				.putExtra("TITLE", "Walk").putExtra("BASE_URL", "http://blog.example/a/1.html");
		ImageWebView activity = Robolectric.buildActivity(ImageWebView.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);

		assertEquals(image, webView.getUrl());
		assertEquals("Walk", activity.getTitle());
		// The footer holds a single child view.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.footer)).getChildCount());
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ブラウザで開く"));
		assertEquals("http://blog.example/a/1.html", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "再読込"));
		assertEquals(image, webView.getUrl());

		// The shadow WebView keeps history only through pushEntryToHistory, so entries are pushed
		// around the client's override to act out moving to big.jpg.
		shadowOf(webView).pushEntryToHistory(image);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://blog.example/img/big.jpg");
		shadowOf(webView).pushEntryToHistory("http://blog.example/img/big.jpg");
		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "ブラウザで開く"));
		assertEquals("http://blog.example/img/big.jpg", shadowOf(activity).getNextStartedActivity().getDataString());
		// With an earlier entry in history, back goes to it and the activity stays open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(image, webView.getUrl());
		assertFalse(activity.isFinishing());
	}
}
