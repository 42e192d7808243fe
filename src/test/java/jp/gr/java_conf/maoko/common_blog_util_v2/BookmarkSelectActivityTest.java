/*
 * Seeds two bookmarks straight into bookmark_table with fixed registration times, then drives
 * BookmarkSelectActivity through its options and long-press menus. It checks the order label, the
 * row format, that a chosen order survives a new activity, that deletes wait for the confirm
 * dialog, and what the long-press items start.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.contextMenu;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.menuItem;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.optionsMenu;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSelectActivityTest {

	/**
	 * Row fields read by rows(): title, registration time, blog name, blog date.
	 */
	private static final int[] ROW = { R.id.title, R.id.tourokuNIchiji, R.id.blogName, R.id.blogDate };

	private BookmarkSelectActivity activity;

	@Before
	public void setUp() {
		Activity host = Robolectric.buildActivity(Activity.class).get();
		DbOpenHelper db = new DbOpenHelper(host.getApplicationContext(), host);
		// Walk's registration (20261202080910) is later than Tea's (20261201070605), so
		// newest-first lists Walk first; Walk's ISO blog date is shown reformatted, while Tea's
		// plain date is shown as stored.
		Screens.bookmark(db, "Walk", "2026-11-01T09:30:00+09:00", "20261202080910");
		Screens.bookmark(db, "Tea", "2026-11-20", "20261201070605");
		activity = Robolectric.buildActivity(BookmarkSelectActivity.class).setup().get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.bookmarkSelectListView);
	}

	private String orderLabel() {
		return ((TextView) activity.findViewById(R.id.orderStateTextView)).getText().toString();
	}

	/**
	 * Presses the positive button of the latest dialog, then idles the main looper so the work
	 * posted by the click runs before the asserts.
	 */
	private void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsBookmarksAndKeepsTheChosenOrderAndDeletesAfterOk() throws Exception {
		assertEquals("並び順：登録が新しい順", orderLabel());
		assertEquals(Arrays.asList("Walk | 2026年12月02日08時09分 | @Anna | 2026年11月01日09時30分",
				"Tea | 2026年12月01日07時06分 | @Anna | 2026-11-20"), rows(list(), ROW));

		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "登録が古い順"));
		assertEquals("並び順：登録が古い順", orderLabel());
		assertEquals(Arrays.asList("Tea", "Walk"), rows(list(), R.id.title));
		// A fresh activity must read the order again, which shows the choice is kept beyond the
		// instance.
		activity = Robolectric.buildActivity(BookmarkSelectActivity.class).setup().get();
		assertEquals("並び順：登録が古い順", orderLabel());
		assertTrue(menuItem(optionsMenu(activity), "登録が古い順").isChecked());

		// In oldest-first order row 0 is Tea; the count stays 2 until the dialog is confirmed,
		// after which only Walk is left.
		activity.onContextItemSelected(menuItem(contextMenu(activity, list(), 0), "削除する"));
		assertEquals(2, list().getAdapter().getCount());
		ok();
		assertEquals(Arrays.asList("Walk"), rows(list(), R.id.title));

		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "全て削除"));
		ok();
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void longPressMenuOpensTheArticleTheBrowserOrTheShareChooser() throws Exception {
		// Row 1 is Tea in the default newest-first order; "開く" opens the stored link, while the
		// browser and share items use base_url.
		activity.onContextItemSelected(menuItem(contextMenu(activity, list(), 1), "開く"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewCustom.class.getName(), open.getComponent().getClassName());
		assertEquals("http://blog.example/Tea", open.getStringExtra("URL"));
		assertEquals("2026-11-20", open.getStringExtra("BLOG_DATE"));

		activity.onContextItemSelected(menuItem(contextMenu(activity, list(), 1), "ブラウザで開く"));
		assertEquals("http://blog.example/Tea.html", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onContextItemSelected(menuItem(contextMenu(activity, list(), 1), "ページを共有"));
		// The share chooser wraps the send intent, whose text is title, base URL and a hashtag of
		// the app name.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tea http://blog.example/Tea.html #" + activity.getString(R.string.app_name),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
