/*
 * Drives DbOpenHelper directly against a fresh database. It covers adding, updating, deleting and
 * resetting tabs against a seed of one custom tab. It also checks one row per RSS in the tab
 * details and RSS master, and bookmarks replaced on the same link and sorted four ways.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {

	private DbOpenHelper db;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		db = new DbOpenHelper(activity.getApplicationContext(), activity);
	}

	/**
	 * Flattens each tab to "id name type" so whole lists compare as strings.
	 */
	private List<String> tabs() {
		List<String> tabs = new ArrayList<String>();
		for (DbOpenHelper.TabInfo tab : db.getTabInfoList()) {
			tabs.add(tab.tabId + " " + tab.tabName + " " + tab.type);
		}
		return tabs;
	}

	private static DbOpenHelper.TabInfo tab(String tabId, String tabName, String type) {
		DbOpenHelper.TabInfo tab = new DbOpenHelper.TabInfo();
		tab.tabId = tabId;
		tab.tabName = tabName;
		tab.type = type;
		return tab;
	}

	private List<String> bookmarks(DbOpenHelper.BookmarkOrder order) {
		List<String> titles = new ArrayList<String>();
		for (DbOpenHelper.BookmarkInfo info : db.getBookmarkInfoList(order)) {
			titles.add(info.title);
		}
		return titles;
	}

	/**
	 * Builds the ReportInfo that addBookmarkInfo takes, with only link, title and date set.
	 */
	private static Top_Menu.ReportInfo report(String link, String title, String date) {
		Top_Menu.ReportInfo info = new Top_Menu.ReportInfo();
		info.link = link;
		info.title = title;
		info.date = date;
		return info;
	}

	@Test
	public void tabsAreAddedUpdatedReadDeletedAndResetToTheSeed() {
		// A fresh database holds only the seed tab TAB_5, named カスタム, with type 2.
		assertEquals(Arrays.asList("TAB_5 カスタム 2"), tabs());
		db.addTabInfo(tab("TAB_2", "Two", DbOpenHelper.TAB_TYPE.NEW));
		// The second add with the same id leaves the first row as it is: the asserted list still
		// shows "Two" with type 1.
		db.addTabInfo(tab("TAB_2", "Again", DbOpenHelper.TAB_TYPE.ALL));
		db.updateTabInfo(tab("TAB_5", "Mine", DbOpenHelper.TAB_TYPE.ALL));
		assertEquals(Arrays.asList("TAB_2 Two 1", "TAB_5 Mine 2"), tabs());
		assertTrue(db.getTabInfoByTabId(db.getWritableDatabase(), "TAB_2").isTypeNew());
		db.addTabDetail("TAB_2", "http://a/rss", "Anna");

		// Deleting a tab also removes its detail rows, as the zero count after deletion shows.
		db.deleteTabInfo("TAB_2");
		assertNull(db.getTabInfoByTabId(db.getWritableDatabase(), "TAB_2"));
		assertEquals(0, db.getTabDetailInfoListByTabId("TAB_2").size());

		db.addTabDetail("TAB_5", "http://a/rss", "Anna");
		db.addRssMasterInfo("http://a/rss", "Anna");
		// Reset puts back the seed name and clears both TAB_5's details and the RSS master.
		db.resetTabInfo();
		assertEquals(Arrays.asList("TAB_5 カスタム 2"), tabs());
		assertEquals(0, db.getTabDetailInfoListByTabId("TAB_5").size());
		assertEquals(0, db.getRssMasterInfoList().size());
	}

	@Test
	public void customSelectionsAndTheRssMasterKeepOneRowPerRss() {
		db.addTabDetail("TAB_5", "http://a/rss", "Anna");
		// Adding the same RSS twice to one tab keeps a single row, so the count is 2, not 3.
		db.addTabDetail("TAB_5", "http://a/rss", "Anna");
		db.addTabDetail("TAB_5", "http://b/rss", "Ben");
		assertEquals(2, db.getTabDetailInfoListByTabId("TAB_5").size());
		db.deleteTabDetail("TAB_5", "http://a/rss");
		assertFalse(db.isTabDetailInfoExist("TAB_5", "http://a/rss"));
		assertTrue(db.isTabDetailInfoExist("TAB_5", "http://b/rss"));

		db.addRssMasterInfo("http://b/rss", "Ben");
		// Re-adding an RSS replaces its name, so Ben becomes Benjamin; Anna comes first in the
		// list although she was added last.
		db.addRssMasterInfo("http://b/rss", "Benjamin");
		db.addRssMasterInfo("http://a/rss", "Anna");
		assertEquals("Anna Benjamin", db.getRssMasterInfoList().get(0).blogName + " " + db.getRssMasterInfoList().get(1).blogName);
		db.deleteAllRssMasterInfo();
		assertEquals(0, db.getRssMasterInfoList().size());
	}

	@Test
	public void bookmarkOnTheSameLinkReplacesTheOldOneAndFourOrdersSortThem() {
		Screens.bookmark(db, "First", "2026-11-02T00:00:00", "20261201000000");
		Screens.bookmark(db, "Second", "2026-11-03T00:00:00", "20261202000000");
		Screens.bookmark(db, "Third", "2026-11-01T00:00:00", "20261203000000");
		// The same link replaces the old row; in TOUROKU_NEW the replaced row sorts ahead of
		// Third's 20261203000000.
		db.addBookmarkInfo(report("http://blog.example/First", "First again", "2026-11-02T00:00:00"));

		assertEquals(Arrays.asList("First again", "Third", "Second"), bookmarks(DbOpenHelper.BookmarkOrder.TOUROKU_NEW));
		assertEquals(Arrays.asList("Second", "Third", "First again"), bookmarks(DbOpenHelper.BookmarkOrder.TOUROKU_OLD));
		// Blog-date order follows blog_date: Second 11-03, First 11-02, Third 11-01.
		assertEquals(Arrays.asList("Second", "First again", "Third"), bookmarks(DbOpenHelper.BookmarkOrder.BLOGDATE_NEW));
		assertEquals(Arrays.asList("Third", "First again", "Second"), bookmarks(DbOpenHelper.BookmarkOrder.BLOGDATE_OLD));

		db.deleteBookmarkInfo("http://blog.example/Third");
		assertEquals(Arrays.asList("Second", "First again"), bookmarks(DbOpenHelper.BookmarkOrder.TOUROKU_OLD));
		db.deleteBookmarkInfoAll();
		assertEquals(0, bookmarks(DbOpenHelper.BookmarkOrder.TOUROKU_NEW).size());
	}
}
