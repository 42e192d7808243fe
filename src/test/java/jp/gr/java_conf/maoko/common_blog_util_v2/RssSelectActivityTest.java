/*
 * Points the custom favourite setting at a file in a temporary folder and opens RssSelectActivity
 * over it. It checks that the fetched blogger list fills the rows and the RSS master, and that
 * taps and checkboxes write TAB_5's selections. It also checks that renamed or vanished bloggers
 * refresh the master and drop gone selections, and that an unreadable list keeps what is stored.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.feed;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.hasRows;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.item;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.rows;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.tapRow;
import static jp.gr.java_conf.maoko.common_blog_util_v2.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssSelectActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File bloggers;
	private DbOpenHelper db;

	@Before
	public void setUp() {
		bloggers = new File(folder.getRoot(), "bloggers.xml");
		// The file is only written when a test calls feed, so a test that never does sees an
		// unreadable list.
		Screens.setting(Util.CUSTOM_FAVORITE_RSS, Screens.url(bloggers));
		Activity host = Robolectric.buildActivity(Activity.class).get();
		db = new DbOpenHelper(host.getApplicationContext(), host);
	}

	private static String blogger(String rss, String name) {
		// The item's link carries the blog's RSS URL and dc:creator the name shown in the row.
		return item("title", name + "'s blog", "link", rss, "dc:creator", name);
	}

	/**
	 * Builds a new activity on every call and waits up to about five seconds for rows to appear.
	 */
	private ListView open() throws Exception {
		RssSelectActivity activity = Robolectric.buildActivity(RssSelectActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.rssSelectListView);
		waitUntil(() -> hasRows(listView));
		return listView;
	}

	private List<String> master() {
		List<String> master = new ArrayList<String>();
		for (DbOpenHelper.RssMasterInfo info : db.getRssMasterInfoList()) {
			master.add(info.blogRss + "=" + info.blogName);
		}
		return master;
	}

	private List<String> selected() {
		List<String> selected = new ArrayList<String>();
		// TAB_5's detail rows are the custom tab's selections.
		for (DbOpenHelper.TabDetailInfo info : db.getTabDetailInfoListByTabId("TAB_5")) {
			selected.add(info.blogRss);
		}
		return selected;
	}

	private CheckBox checkBox(ListView listView, int position) {
		return (CheckBox) listView.getAdapter().getView(position, null, listView).findViewById(R.id.selectRssCheckBox);
	}

	@Test
	public void listsTheBloggersAndTogglesTheirCustomTabSelection() throws Exception {
		feed(bloggers, "bloggers", blogger("http://a/rss", "Anna"), blogger("http://b/rss", "Ben"));

		ListView listView = open();

		assertEquals("カスタム", ((TextView) ((Activity) listView.getContext()).findViewById(R.id.rssSelectTabName)).getText());
		assertEquals(Arrays.asList("Anna", "Ben"), rows(listView, R.id.rssName));
		// Opening the list also writes the fetched bloggers into the RSS master.
		assertEquals(Arrays.asList("http://a/rss=Anna", "http://b/rss=Ben"), master());
		assertFalse(checkBox(listView, 0).isChecked());

		// Tapping a row and setting a checkbox both write the selection, kept in the order added;
		// repeating either one clears it again.
		tapRow(listView, 0);
		assertEquals(Arrays.asList("http://a/rss"), selected());
		assertTrue(checkBox(listView, 0).isChecked());
		checkBox(listView, 1).setChecked(true);
		assertEquals(Arrays.asList("http://a/rss", "http://b/rss"), selected());
		tapRow(listView, 0);
		checkBox(listView, 1).setChecked(false);
		assertEquals(Arrays.asList(), selected());
	}

	@Test
	public void storedMasterIsRefreshedWhenABloggerIsRenamedOrGoneAndGoneSelectionsAreDropped() throws Exception {
		db.addRssMasterInfo("http://a/rss", "Anna");
		db.addRssMasterInfo("http://b/rss", "Ben");
		// The stored Ben is replaced by the feed's Benjamin in the shown rows.
		feed(bloggers, "bloggers", blogger("http://a/rss", "Anna"), blogger("http://b/rss", "Benjamin"));
		assertEquals(Arrays.asList("Anna", "Benjamin"), rows(open(), R.id.rssName));

		db.addTabDetail("TAB_5", "http://a/rss", "Anna");
		db.addTabDetail("TAB_5", "http://b/rss", "Benjamin");
		// Ben's RSS is gone from the feed, so it leaves both the master and the selections, while
		// Cat is added unselected.
		feed(bloggers, "bloggers", blogger("http://a/rss", "Anna"), blogger("http://c/rss", "Cat"));
		assertEquals(Arrays.asList("Anna", "Cat"), rows(open(), R.id.rssName));

		assertEquals(Arrays.asList("http://a/rss=Anna", "http://c/rss=Cat"), master());
		assertEquals(Arrays.asList("http://a/rss"), selected());
	}

	@Test
	public void unreachableBloggerFeedKeepsTheStoredListAndSelections() throws Exception {
		db.addRssMasterInfo("http://a/rss", "Anna");
		db.addRssMasterInfo("http://b/rss", "Ben");
		db.addTabDetail("TAB_5", "http://b/rss", "Ben");

		// No feed file is written, so the rows come from the stored master and the checkbox
		// reflects the stored selection.
		ListView listView = open();

		assertEquals(Arrays.asList("Anna", "Ben"), rows(listView, R.id.rssName));
		assertTrue(checkBox(listView, 1).isChecked());
		assertEquals(Arrays.asList("http://b/rss"), selected());
	}
}
