package jp.gr.java_conf.maoko.common_blog_util_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests: feed files, settings, waiting for the executors, menus and rows. */
final class Screens {

	private Screens() {
	}

	/** An RSS item from tag and value pairs, e.g. item("title", "A", "link", "http://a"). */
	static String item(String... tagsAndValues) {
		// Arguments are tag and value pairs, and an odd count throws on the last tag. Values go in
		// unescaped, as raw XML.
		StringBuilder sb = new StringBuilder("<item>");
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			sb.append('<').append(tagsAndValues[i]).append('>').append(tagsAndValues[i + 1])
					.append("</").append(tagsAndValues[i]).append('>');
		}
		return sb.append("</item>").toString();
	}

	/** Writes a feed with the given channel title and items; returns its file:/// URL. */
	static String feed(File file, String channelTitle, String... items) throws Exception {
		// The dc and mn prefixes are declared so that items can use them.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:mn=\"http://feeds.example/mn/\">"
				+ "<channel><title>" + channelTitle + "</title>");
		for (String item : items) {
			sb.append(item);
		}
		Files.write(file.toPath(), sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
		return url(file);
	}

	static String url(File file) {
		// Directories get a trailing '/', which a feed root needs because file names are appended
		// directly.
		return "file://" + file.getAbsolutePath() + (file.isDirectory() ? "/" : "");
	}

	static void setting(String key, String value) {
		// commit writes at once, so an activity built next reads the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/** Idles the main looper until done holds, for at most about five seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about five seconds. A timeout does not fail by itself; the
		// caller's assertions do.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs whatever the last background step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean hasRows(ListView listView) {
		return listView.getAdapter() != null && listView.getAdapter().getCount() > 0;
	}

	/** The texts of the row's TextViews with the given ids; a hidden one reads as "-". */
	static String row(ListView listView, int position, int... ids) {
		View row = listView.getAdapter().getView(position, null, listView);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			TextView text = (TextView) row.findViewById(id);
			// Hidden views read as "-", so a missing value shows up in the assertion.
			sb.append(sb.length() > 0 ? " | " : "").append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
		}
		return sb.toString();
	}

	static List<String> rows(ListView listView, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
			rows.add(row(listView, i, ids));
		}
		return rows;
	}

	static void tapRow(ListView listView, int position) {
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
	}

	/** The options menu as the activity prepares it. */
	static Menu optionsMenu(Activity activity) {
		// ContextMenuBuilder serves as a plain Menu. Only onPrepareOptionsMenu runs, so the items
		// are the ones it adds.
		Menu menu = new ContextMenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The long-press menu of a list row as the activity creates it. */
	static Menu contextMenu(Activity activity, ListView listView, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		View row = listView.getAdapter().getView(position, null, listView);
		// The position doubles as the row id.
		activity.onCreateContextMenu(menu, listView, new AdapterView.AdapterContextMenuInfo(row, position, position));
		return menu;
	}

	/** The item with that title, looked for in submenus too. */
	static MenuItem menuItem(Menu menu, String title) {
		// Searches depth-first and returns null when no title matches.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				return item;
			}
			MenuItem subItem = item.hasSubMenu() ? menuItem(item.getSubMenu(), title) : null;
			if (subItem != null) {
				return subItem;
			}
		}
		return null;
	}

	/** A bookmark with a known registration time, written as addBookmarkInfo writes it. */
	static void bookmark(DbOpenHelper db, String title, String blogDate, String added) {
		// Inserting directly lets the test choose bookmark_add_date in yyyyMMddHHmmss form, e.g.
		// "20261201070605". Link and base_url are built from the title.
		ContentValues values = new ContentValues();
		values.put("link", "http://blog.example/" + title);
		values.put("title", title);
		values.put("blog_name", "Anna");
		values.put("blog_date", blogDate);
		values.put("base_url", "http://blog.example/" + title + ".html");
		values.put("bookmark_add_date", added);
		db.getWritableDatabase().insert("bookmark_table", null, values);
	}

	/** A Top_Menu that records what WebNaviObserver hands on to it. */
	static class RecordingTopMenu extends Top_Menu {
		/**
		 * Keeps calls in arrival order instead of acting on a screen.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void refreshSuguyomeruState(String url) {
			calls.add("refreshSuguyomeruState " + url);
		}

		@Override
		public void nextReportLoadStart(String url) {
			calls.add("nextReportLoadStart " + url);
		}
	}
}
