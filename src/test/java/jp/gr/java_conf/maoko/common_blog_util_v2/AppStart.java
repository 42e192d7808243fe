/*
 * Finds the launcher class from the package's launch intent instead of naming it, then builds that
 * activity with the real preference store. It waits until the current tab's list has an adapter or
 * a toast appears. It then prints the title, the tab labels with the current one bracketed, one
 * line per row, and the latest toast.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the manifest's launcher activity under Robolectric with the feed folder given
 * as -Dfeed.root=file:///.../ and prints what the top screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String feedRoot = System.getProperty("feed.root");
		if (feedRoot != null) {
			// Must be written before the activity is built, because the new-arrivals URL from
			// Util.getTabInfoMap is read at setup.
			Screens.setting(Util.FEED_ROOT, feedRoot);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabhost);
		TabHost.TabSpec current = shadowOf(tabHost).getCurrentTabSpec();
		ViewGroup content = (ViewGroup) activity.findViewById(shadowOf(current).getContentViewId());
		// The current tab's content view is found by its id, and its first child is taken to be
		// the list.
		ListView listView = (ListView) content.getChildAt(0);
		// Either an adapter or a toast ends the wait; after about five seconds (250 × 20 ms) it
		// goes on without failing, and adapter may still be null.
		Screens.waitUntil(() -> listView.getAdapter() != null || ShadowToast.getLatestToast() != null);

		System.out.println("== " + activity.getTitle());
		StringBuilder tabs = new StringBuilder("tabs:");
		for (String tabId : Util.getTabInfoMap(activity).keySet()) {
			// Looks tabs up by tag using the ids from getTabInfoMap, in the same order the screen
			// adds them.
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tabId);
			String label = shadowOf(spec).getIndicatorLabel();
			// Identity comparison with the current spec marks the selected tab with brackets.
			tabs.append(spec == current ? " [" + label + "]" : " " + label);
		}
		System.out.println(tabs);
		ListAdapter adapter = listView.getAdapter();
		// A null adapter prints no rows instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			TextView users = (TextView) row.findViewById(R.id.bookmarkText);
			System.out.println("- " + ((TextView) row.findViewById(R.id.reportTitle)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.updateInfo)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.blogName)).getText()
					+ (users.getVisibility() == View.VISIBLE ? " | " + users.getText() : ""));
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
