/*
 * Robolectric tests that start Top_Menu against feed files in a temporary folder and check its
 * tabs, list rows, menus, toasts and back key. setUp points the feed root at that folder and fixes
 * the name of the summary feed file. Each test writes feeds there, either as that summary file or
 * as per-blog feeds registered through DbOpenHelper, before it starts the activity. It then waits
 * for the asynchronous load and compares row texts, started intents, stored bookmarks and toasts.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.contextMenu;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.feed;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.hasRows;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.item;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.menuItem;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.optionsMenu;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.rows;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.tapRow;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopMenuTest {

	/**
	 * Views whose texts make up one expected row string, in this order; the expected strings join
	 * them with " | ".
	 */
	private static final int[] ROW = { R.id.reportTitle, R.id.updateInfo, R.id.blogName, R.id.bookmarkText };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Summary feed that Top_Menu reads first; tests write or delete it before start() to choose
	 * which source the top tab loads.
	 */
	private File summary;

	@Before
	public void setUp() throws Exception {
		// All feed URLs then resolve inside the temporary folder, so this has to run before any
		// Top_Menu is built.
		Screens.setting(Util.FEED_ROOT, Screens.url(folder.getRoot()));
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Keeps only the text after the last dot of the application package: a package a.b.blog
		// gives blog_feed_latest.xml, and a name with no dot is used whole, since lastIndexOf
		// gives -1.
		summary = new File(folder.getRoot(), packageName.substring(packageName.lastIndexOf('.') + 1) + "_feed_latest.xml");
	}

	/**
	 * Link and base URL are both built from the title, so one title fixes the URL, BASE_URL and
	 * shared text that later asserts expect; subject becomes the "@" blog name and users the
	 * bookmark count.
	 */
	private static String article(String title, String date, String subject, String users) {
		return item("title", title, "link", "http://blog.example/" + title, "dc:date", date, "dc:subject", subject,
				"mn:bookmark", users, "mn:baseurl", "http://blog.example/" + title + ".html");
	}

	private DbOpenHelper db(Activity activity) {
		return new DbOpenHelper(activity.getApplicationContext(), activity);
	}

	/** Starts the top screen and waits until its first load has put both lists in place. */
	private Top_Menu start() throws Exception {
		// setup() runs the whole create-to-resume sequence, but the lists fill later, so rows
		// cannot be read on return.
		Top_Menu activity = Robolectric.buildActivity(Top_Menu.class).setup().get();
		final ListView custom = (ListView) activity.findViewById(R.id.listView5);
		waitUntil(() -> custom.getAdapter() != null);
		return activity;
	}

	private ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void startShowsTabsAndSummaryFeedRows() throws Exception {
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "12"),
				article("Lunch", "2026-11-30T12:05:00+09:00", "Taro", "0"));
		// Checks that the manifest makes Top_Menu the launcher activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Top_Menu.class.getName(), launch.getComponent().getClassName());

		Top_Menu activity = start();

		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals("TAB_1", tabHost.getCurrentTabTag());
		assertEquals("新着", shadowOf(shadowOf(tabHost).getSpecByTag("TAB_1")).getIndicatorLabel());
		assertEquals("カスタム", shadowOf(shadowOf(tabHost).getSpecByTag("TAB_5")).getIndicatorLabel());
		// A full timestamp with offset is rewritten into year, month, day, hour and minute with
		// Japanese units; a count of 12 shows as "12 users" while 0 shows as "-".
		assertEquals(Arrays.asList("Walk | 2026年12月01日09時30分 | @Hanako | 12 users",
				"Lunch | 2026年11月30日12時05分 | @Taro | -"), rows(list(activity, R.id.listView1), ROW));
	}

	@Test
	public void rowShowsShortOrMissingDateAsGivenAndHidesEmptyUsers() throws Exception {
		feed(summary, "summary", article("Short", "2026-12-01", "Hanako", ""),
				item("title", "Undated", "link", "http://blog.example/u", "dc:subject", "Taro"));

		Top_Menu activity = start();

		// A date without a time passes through unchanged, a missing date leaves the column empty
		// (hence two spaces), and an empty users value shows "-".
		assertEquals(Arrays.asList("Short | 2026-12-01 | @Hanako | -", "Undated |  | @Taro | -"),
				rows(list(activity, R.id.listView1), ROW));
	}

	@Test
	public void emptySummaryFeedFallsBackToTheBlogsOwnFeeds() throws Exception {
		// A plain Activity that is never set up is enough to give DbOpenHelper a context before
		// Top_Menu exists.
		Activity host = Robolectric.buildActivity(Activity.class).get();
		db(host).addRssMasterInfo(feed(folder.newFile("a.xml"), "Blog A",
				item("title", "A1", "link", "http://a/1", "dc:date", "2026-12-01T10:00:00")), "Anna");
		db(host).addRssMasterInfo(feed(folder.newFile("b.xml"), "Blog B",
				item("title", "B1", "link", "http://b/1", "dc:date", "2026-12-02T10:00:00")), "Ben");

		Top_Menu activity = start();

		// No summary file exists, so each registered blog's own feed supplies the rows; no error
		// toast follows, because the fallback found rows.
		assertEquals(Arrays.asList("A1 | @Blog A", "B1 | @Blog B"),
				rows(list(activity, R.id.listView1), R.id.reportTitle, R.id.blogName));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void summaryFeedIsReadBeforeTheBlogsFeedsAndNothingAtAllGivesTheErrorToast() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).get();
		db(host).addRssMasterInfo(feed(folder.newFile("a.xml"), "Blog A",
				item("title", "A1", "link", "http://a/1", "dc:date", "2026-12-01T10:00:00")), "Anna");
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "1"));
		// Both sources exist but only the summary item appears, so the summary file wins over the
		// blogs' feeds.
		assertEquals(Arrays.asList("Walk"), rows(list(start(), R.id.listView1), R.id.reportTitle));

		// The blog stays registered in the database; only its feed file is removed, so every
		// source now fails.
		summary.delete();
		new File(folder.getRoot(), "a.xml").delete();
		Top_Menu activity = start();

		assertFalse(hasRows(list(activity, R.id.listView1)));
		assertEquals("読込エラーが発生しました。再読込して下さい。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customTabMergesTheSelectedBlogsNewestFirstAndIsShownAgainAtTheNextStart() throws Exception {
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "1"));
		Activity host = Robolectric.buildActivity(Activity.class).get();
		DbOpenHelper db = db(host);
		// All three blogs go into the TAB_5 custom tab; Blog A has both the newest and the oldest
		// item.
		db.addTabDetail("TAB_5", feed(folder.newFile("a.xml"), "Blog A",
				article("A-old", "2026-11-01T08:00:00", "Anna", "0"), article("A-new", "2026-12-03T08:00:00", "Anna", "0")), "Anna");
		db.addTabDetail("TAB_5", feed(folder.newFile("b.xml"), "Blog B",
				article("B-mid", "2026-12-02T08:00:00", "Ben", "0")), "Ben");
		db.addTabDetail("TAB_5", feed(folder.newFile("c.xml"), "Blog C",
				article("C-mid", "2026-11-15T08:00:00", "Cat", "0")), "Cat");

		Top_Menu activity = Robolectric.buildActivity(Top_Menu.class).setup().get();
		// Waiting for the first tab's rows lets the initial load finish before the tab switch.
		waitUntil(() -> hasRows(list(activity, R.id.listView1)));
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("TAB_5");
		// The saved tab index turning to 1 shows that the switch to TAB_5, the second tab, was
		// stored.
		waitUntil(() -> activity.getPreferences(Activity.MODE_PRIVATE).getInt("LAST_TAB_INDEX", 0) == 1);

		// Items from all three blogs are merged by date, newest first, so Blog A's two items land
		// at the two ends.
		assertEquals(Arrays.asList("A-new", "B-mid", "C-mid", "A-old"),
				rows(list(activity, R.id.listView5), R.id.reportTitle));
		// A fresh activity reads the stored index and opens on TAB_5 directly, and its custom list
		// loads again.
		ActivityController<Top_Menu> next = Robolectric.buildActivity(Top_Menu.class).setup();
		assertEquals("TAB_5", ((TabHost) next.get().findViewById(R.id.tabhost)).getCurrentTabTag());
		waitUntil(() -> hasRows(list(next.get(), R.id.listView5)));
	}

	@Test
	public void reloadReadsTheCurrentTabAgain() throws Exception {
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "1"));
		Top_Menu activity = start();
		// The summary file is rewritten after the first load, so only a new read can show the
		// second item.
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "1"),
				article("Tea", "2026-12-02T15:00:00+09:00", "Taro", "3"));

		activity.onOptionsItemSelected(menuItem(optionsMenu(activity), "再読込"));
		// Reload empties the list at once, before the new read fills it.
		assertFalse(hasRows(list(activity, R.id.listView1)));
		waitUntil(() -> hasRows(list(activity, R.id.listView1)));

		assertEquals(Arrays.asList("Walk", "Tea"), rows(list(activity, R.id.listView1), R.id.reportTitle));
	}

	@Test
	public void rowOpensTheArticleAndItsLongPressMenuActs() throws Exception {
		feed(summary, "summary", article("Walk", "2026-12-01T09:30:00+09:00", "Hanako", "12"),
				article("Lunch", "2026-11-30T12:05:00+09:00", "Taro", "0"));
		Top_Menu activity = start();
		ListView listView = list(activity, R.id.listView1);

		// Row 1 is the second article; BLOG_DATE carries the raw date text, not the reformatted
		// one shown in the row.
		tapRow(listView, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewCustom.class.getName(), open.getComponent().getClassName());
		assertEquals("http://blog.example/Lunch", open.getStringExtra("URL"));
		assertEquals("Lunch", open.getStringExtra("TITLE"));
		assertEquals("http://blog.example/Lunch.html", open.getStringExtra("BASE_URL"));
		assertEquals("Taro", open.getStringExtra("BLOG_NAME"));
		assertEquals("2026-11-30T12:05:00+09:00", open.getStringExtra("BLOG_DATE"));

		activity.onContextItemSelected(menuItem(contextMenu(activity, listView, 0), "開く"));
		assertEquals("http://blog.example/Walk", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

		// The browser gets the base URL, while opening in the app uses the link.
		activity.onContextItemSelected(menuItem(contextMenu(activity, listView, 0), "ブラウザで開く"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://blog.example/Walk.html", browser.getDataString());

		activity.onContextItemSelected(menuItem(contextMenu(activity, listView, 0), "ブックマーク登録"));
		assertEquals("ブックマーク登録しました。", ShadowToast.getTextOfLatestToast());
		// The bookmark list in TOUROKU_NEW order puts the one just added at index 0.
		DbOpenHelper.BookmarkInfo bookmark = db(activity).getBookmarkInfoList(DbOpenHelper.BookmarkOrder.TOUROKU_NEW).get(0);
		assertEquals("http://blog.example/Walk", bookmark.link);
		assertEquals("Hanako", bookmark.blogName);

		activity.onContextItemSelected(menuItem(contextMenu(activity, listView, 0), "ページを共有"));
		// The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Walk http://blog.example/Walk.html #" + activity.getString(R.string.app_name),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menusOpenCustomEditingAndBookmarks() throws Exception {
		Top_Menu activity = start();
		Menu menu = optionsMenu(activity);

		activity.onOptionsItemSelected(menuItem(menu, "カスタム編集"));
		assertEquals(RssSelectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menuItem(menu, "ブックマーク"));
		assertEquals(BookmarkSelectActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backShowsTheExitAdWhichEndsTheTopScreenAndBannersFillTheFooter() throws Exception {
		Top_Menu activity = start();
		// The footer holds exactly one child, the banner view.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.footer)).getChildCount());

		// Back asks the exit ad to show; Bead.showAd as built here calls finish() on the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
	}
}
