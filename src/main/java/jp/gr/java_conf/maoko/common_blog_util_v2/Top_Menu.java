/*
 * Shows up to five tabs of RSS report lists and lets the user open, bookmark or share a report.
 * onCreate adds one tab per entry of Util.getTabInfoMap and wires the five ListViews. It then
 * starts loadInitialList and restores the last tab index from preferences. Feeds are fetched and
 * DOM-parsed on single-thread executors through setRssInfo, which posts the new adapter back
 * through the shared handler. tabChangeAction loads any tab whose list is still empty and stores
 * the tab index that later launches reopen. Two banner views fall back to each other on failure,
 * and an exit ad is shown on the back key.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.beyond.bead.Bead;

import mediba.ad.sdk.android.openx.MasAdListener;
import mediba.ad.sdk.android.openx.MasAdView;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity is its own AdMob listener; the mediba view gets a separate anonymous listener in
 * onCreate.
 */
public class Top_Menu extends Activity implements AdListener {
	public static final int LAUNCH_TOP_MENU = 1;
	public static final int RESULT_REBOOT = 3;

	/**
	 * Option-menu item ids. MENU_EDIT_RSS is also the request code used when RssSelectActivity is
	 * started.
	 */
	private static final int MENU_EXIT = Menu.FIRST;
	private static final int MENU_EDIT_RSS = Menu.FIRST + 1;
	private static final int MENU_EDIT_CUSTOM = Menu.FIRST + 2;
	private static final int MENU_REROAD = Menu.FIRST + 3;
	private static final int MENU_OPEN_BY_BROWSER = Menu.FIRST + 4;
	private static final int MENU_OPEN_PAGE_SOURCE = Menu.FIRST + 6;
	private static final int MENU_BOOKMARK_TOUROKU = Menu.FIRST + 7;
	private static final int MENU_OPEN_BOOKMARK = Menu.FIRST + 8;

	/**
	 * Context-menu item ids. These share values with the option-menu ids (BOOKMARK_MENU_OPEN
	 * equals MENU_EXIT), which works only because each set is read in its own callback.
	 * BOOKMARK_MENU_SHARE_VIEW is added to the option menu.
	 */
	private static final int BOOKMARK_MENU_OPEN = Menu.FIRST;
	private static final int BOOKMARK_MENU_OPEN_KITEI_BROWSER = Menu.FIRST + 1;
	private static final int BOOKMARK_MENU_TOUROKU = Menu.FIRST + 2;
	private static final int BOOKMARK_MENU_SHARE_VIEW = Menu.FIRST + 9;
	private static final int BOOKMARK_MENU_SHARE_LIST = Menu.FIRST + 10;

	/**
	 * One progress dialog serves the startup load and another serves per-tab loads; onPause
	 * dismisses whichever is showing.
	 */
	private ProgressDialog initialLoadProgressDialog = null;
	private ProgressDialog tabChangeProgressDialog = null;
	/**
	 * Error dialog builder shared by loadInitialList and tabChangeAction. Each call replaces it,
	 * so the most recent loader's builder is the one later shown.
	 */
	private AlertDialog.Builder alertDialogBuilder = null;
	/**
	 * Created on the main thread when the activity is built. Background tasks post adapter
	 * changes, toasts and dialogs through it, because views may only be touched on that thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Created lazily by getDbHelper and read from both the UI thread and executor threads.
	 */
	private DbOpenHelper dbHelper = null;
	/**
	 * The five tab ListViews in TAB_1..TAB_5 order, filled in onCreate and redrawn together by
	 * refreshSuguyomeruState.
	 */
	private List<ListView> listViewList = new ArrayList<ListView>();
	private TabHost tabHost = null;
	private View tabLayoutMainView;

	MasAdView medibaView = null;
	AdView admobView = null;
	Bead bead = null;

	/**
	 * Fixed when the activity is constructed, so isNowDateReport compares against that day for the
	 * activity's whole life.
	 */
	private final Date nowDate = new Date();

	/**
	 * Row last long-pressed, saved by onCreateContextMenu because onContextItemSelected only
	 * receives the MenuItem.
	 */
	ReportInfo contextReportInfo = null;

	/**
	 * One RSS item. Every field starts as "" and the parsers turn null node values into "", so the
	 * adapter's length checks never see null from a parsed item.
	 */
	public static class ReportInfo {
		String title = "";
		String subject = "";
		String date = ""; // update info
		String link = "";
		String bookmark = "";
		String baseUrl = "";
	}

	/**
	 * Orders reports newest first by comparing the raw date strings. This matches time order only
	 * when every date uses the same fixed-width, year-first layout.
	 */
	private static class RssComparator implements Comparator<ReportInfo> {

		@Override
		public int compare(ReportInfo lhs, ReportInfo rhs) {
			// The sign is inverted so the larger string sorts first. Example: compareTo giving 3
			// returns -1 and puts lhs ahead. An empty date is smaller than any non-empty one, so
			// undated items end up last.
			int result = lhs.date.compareTo(rhs.date);
			if (result > 0) {
				return -1;
			}
			if (result < 0) {
				return 1;
			}

			return 0;
		}

	}

	/**
	 * Built on first use with the application context plus this activity, then reused for all
	 * tab-detail and bookmark calls.
	 */
	private DbOpenHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new DbOpenHelper(getApplicationContext(), this);
		}
		return dbHelper;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// EasyTracker needs its context before onStart calls activityStart.
		EasyTracker.getInstance().setContext(this);

		// Crittercism is initialised only when a non-empty app id is configured, and is asked to
		// collect logcat.
		String appid = Util.getCrittercismAppid(this);
		if (appid.length() > 0) {
			Log.d("MAOKO_APP", "## crittercism appid " + appid);
			JSONObject secrets = new JSONObject();
			try {
				secrets.put("shouldCollectLogcat", true);
			} catch (JSONException e) {
			}
			Crittercism.init(getApplicationContext(), appid, secrets);
		} else {
			Log.d("MAOKO_APP", "crittercism appid is null!");
		}

		// requestWindowFeature must come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.main);

		tabLayoutMainView = this.findViewById(R.id.header);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost obtained with findViewById must have setup() called before addTab, which
		// initialSet relies on.
		tabHost.setup();

		initialSet();

		// Added in the same order as the TAB_1..TAB_5 ids, matching getListView and clearListView.
		listViewList.add((ListView) findViewById(R.id.listView1));
		listViewList.add((ListView) findViewById(R.id.listView2));
		listViewList.add((ListView) findViewById(R.id.listView3));
		listViewList.add((ListView) findViewById(R.id.listView4));
		listViewList.add((ListView) findViewById(R.id.listView5));

		for (ListView view : listViewList) {
			// setListViewListener only posts its work, so listeners and context-menu registration
			// take effect after onCreate returns.
			setListViewListener(view);
		}


		// AdMob and mediba views fall back to each other. A mediba failure loads an AdMob request,
		// and an AdMob failure starts mediba.
		admobView = new AdView(this, AdSize.BANNER,
				Util.getAdmobAfiliateUrl(this));
		admobView.setAdListener(this);
		medibaView = new MasAdView(this);
		medibaView.setAuid(Util.getMedibaAfiliateUrl(this));
		medibaView.setAdListener(new MasAdListener() {

			@Override
			public void onReceiveRefreshedAd() {
				Log.i("MAOKO_APP", "## Mediba onReceiveRefreshedAd");
			}

			@Override
			public void onReceiveAd() {
				Log.i("MAOKO_APP", "## Mediba onReceiveAd");
				LinearLayout layout = (LinearLayout) findViewById(R.id.footer);

				// A View can have only one parent, so it is removed from any earlier parent before
				// being added to the footer; otherwise addView throws IllegalStateException on
				// repeated ads.
				if (medibaView.getParent() != null) {
					Log.i("MAOKO_APP",
							"## Mediba medibaView.getParent() exist");
					LinearLayout parent = (LinearLayout) medibaView.getParent();
					parent.removeView(medibaView);
				} else {
					Log.i("MAOKO_APP",
							"## Mediba medibaView.getParent() not exist");
				}
				layout.addView(medibaView);

			}

			@Override
			public void onFailedToReceiveRefreshedAd() {
				Log.i("MAOKO_APP", "## Mediba onFailedToReceiveRefreshedAd");

			}

			@Override
			public void onFailedToReceiveAd() {
				Log.i("MAOKO_APP", "## Mediba onFailedToReceiveAd");
				if (admobView != null) {
					AdRequest adRequest = new AdRequest();
					admobView.loadAd(adRequest);
				}

			}
		});

		Util.requestAds(medibaView, admobView, this);

		WebNaviObserver.getInstance().setObserverActivity(this);

		// The initial load starts before the tab-change listener is registered, so adding tabs
		// does not trigger tabChangeAction. The later setCurrentTab goes through the listener.
		loadInitialList();

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				tabChangeAction(tabId);
			}
		});

		// Exit ad instance requested up front, shown from the back-key handlers and ended in
		// onDestroy.
		bead = Bead.createExitInstance(Util.getBeadAfiliateUrl(this),
				Bead.ContentsOrientation.Auto);
		bead.requestAd(this);

		// Activity-private preferences. LAST_TAB_INDEX is written by tabChangeAction and defaults
		// to 0 on the first launch.
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		int lastTabIndex = settings.getInt("LAST_TAB_INDEX", 0);
		Log.i("MAOKO_APP", "## lastTabId " + lastTabIndex);

		tabHost.setCurrentTab(lastTabIndex);

	}

	/**
	 * Adds tabs in the map's iteration order, with tag equal to tabId. TAB_1..TAB_5 map to
	 * content1..content5, and any other id falls back to content1. TAB_1's label is always
	 * overwritten with a fixed name.
	 */
	private void initialSet() {

		LinkedHashMap<String, TabInfoEntity> tabInfolinkedMap = Util
				.getTabInfoMap(this);
		for (TabInfoEntity tabInfo : tabInfolinkedMap.values()) {
			int viewId;
			if ("TAB_1".equals(tabInfo.tabId)) {
				viewId = R.id.content1;
				tabInfo.tabName = "新着";
			} else if ("TAB_2".equals(tabInfo.tabId)) {
				viewId = R.id.content2;
			} else if ("TAB_3".equals(tabInfo.tabId)) {
				viewId = R.id.content3;
			} else if ("TAB_4".equals(tabInfo.tabId)) {
				viewId = R.id.content4;
			} else if ("TAB_5".equals(tabInfo.tabId)) {
				viewId = R.id.content5;
			} else {
				viewId = R.id.content1;
			}
			TabSpec spec = tabHost.newTabSpec(tabInfo.tabId)
					.setIndicator(tabInfo.tabName).setContent(viewId);
			tabHost.addTab(spec);
		}
	}

	/**
	 * Returns the first child value of the first "title" child found under the "channel" elements.
	 * Returns "" when no channel or title exists, or when that title has no child.
	 */
	private String getBlogName(Document document) {

		NodeList itemList = document.getElementsByTagName("channel");
		for (int i = 0; i < itemList.getLength(); i++) {
			Node n = itemList.item(i);

			NodeList dChild = n.getChildNodes();
			for (int j = 0; j < dChild.getLength(); j++) {
				Node tag = dChild.item(j);

				String name = tag.getNodeName();

				String value = "";
				if (tag.getFirstChild() != null) {
					value = tag.getFirstChild().getNodeValue();
				}

				if ("title".equals(name)) {
					return value;
				}
			}
		}
		return "";
	}

	/**
	 * Fetches the feed synchronously, so it must run off the main thread; Android rejects network
	 * calls there. One ReportInfo is built per item element, taking only each child tag's first
	 * child value.
	 */
	private List<ReportInfo> getReportInfoListForMatome(String rssUrl) {

		Log.i("MAOKO_APP", "getReportInfoListForMatome RSS[" + rssUrl + "]");

		List<ReportInfo> reportInfoList = new ArrayList<ReportInfo>();

		try {
			URL url = new URL(rssUrl);
			// The factory is left non-namespace-aware, so getNodeName returns prefixed names such
			// as "dc:date" as written, which the branches below compare against.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document document;
			try (InputStream in = url.openStream()) {
				document = builder.parse(in);
			}

			NodeList itemList = document.getElementsByTagName("item");
			// The checked exceptions all come from building the URL, the builder or the parse,
			// before this loop. A failure therefore returns an empty list, which callers treat as
			// "no data".
			for (int i = 0; i < itemList.getLength(); i++) {

				ReportInfo reportInfo = new ReportInfo();

				Node n = itemList.item(i);
				NodeList dChild = n.getChildNodes();
				// Whitespace text nodes between tags match no branch and are skipped.
				for (int j = 0; j < dChild.getLength(); j++) {
					Node tag = dChild.item(j);
					String name = tag.getNodeName();
					String value = "";
					if (tag.getFirstChild() != null) {
						value = tag.getFirstChild().getNodeValue();
					}

					if (value == null) {
						value = "";
					}

					if ("title".equals(name)) {
						reportInfo.title = value;
					} else if ("link".equals(name)) {
						reportInfo.link = value;
					} else if ("dc:date".equals(name)) {
						reportInfo.date = value;
					} else if ("dc:subject".equals(name)) {
						reportInfo.subject = value;
					} else if ("mn:bookmark".equals(name)) {
						reportInfo.bookmark = value;
					} else if ("mn:baseurl".equals(name)) {
						reportInfo.baseUrl = value;
					}

				}

				StringBuilder mmdd = new StringBuilder();
				if (reportInfo.date.length() >= 10) {
					mmdd.append(reportInfo.date.substring(5, 7));
					mmdd.append(reportInfo.date.substring(8, 10));
				}

				reportInfoList.add(reportInfo);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return reportInfoList;
	}

	/**
	 * Same parse as the feed above, except dc:subject is not read: every item's subject is the
	 * channel title from getBlogName. Each failure is also logged with the feed URL.
	 */
	private List<ReportInfo> getReportInfoListForIndividual(String rssUrl) {

		List<ReportInfo> reportInfoList = new ArrayList<ReportInfo>();

		try {
			URL url = new URL(rssUrl);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document document;
			try (InputStream in = url.openStream()) {
				document = builder.parse(in);
			}

			String blogName = getBlogName(document);

			NodeList itemList = document.getElementsByTagName("item");
			for (int i = 0; i < itemList.getLength(); i++) {

				ReportInfo reportInfo = new ReportInfo();
				reportInfo.subject = blogName;

				Node n = itemList.item(i);
				NodeList dChild = n.getChildNodes();
				for (int j = 0; j < dChild.getLength(); j++) {
					Node tag = dChild.item(j);
					String name = tag.getNodeName();
					String value = "";
					if (tag.getFirstChild() != null) {
						value = tag.getFirstChild().getNodeValue();
					}

					if (value == null) {
						value = "";
					}

					if ("title".equals(name)) {
						reportInfo.title = value;
					} else if ("link".equals(name)) {
						reportInfo.link = value;
					} else if ("dc:date".equals(name)) {
						reportInfo.date = value;
					} else if ("mn:bookmark".equals(name)) {
						reportInfo.bookmark = value;
					} else if ("mn:baseurl".equals(name)) {
						reportInfo.baseUrl = value;
					}

				}

				reportInfoList.add(reportInfo);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.w("MAOKO_APP", "RSS[" + rssUrl
					+ "] NG! ParserConfigurationException");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.w("MAOKO_APP", "RSS[" + rssUrl
					+ "] NG! MalformedURLException");
		} catch (SAXException e) {
			e.printStackTrace();
			Log.w("MAOKO_APP", "RSS[" + rssUrl
					+ "] NG! SAXException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.w("MAOKO_APP", "RSS[" + rssUrl
					+ "] NG! IOException");
		}

		return reportInfoList;
	}

	private void backgroundRead(final ListView listView, int readRowIndex) {
	}

	/**
	 * Runs through the handler. It registers the list for context menus, so a long press reaches
	 * onCreateContextMenu with an AdapterContextMenuInfo. A tap opens the tapped ReportInfo's
	 * link, title, baseUrl, subject and date in the custom web view activity.
	 */
	private void setListViewListener(final ListView listView) {

		final Activity menu = this;

		handler.post(new Runnable() {

			@Override
			public void run() {

				registerForContextMenu(listView);

				listView.setOnItemClickListener(null);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View row, int position, long id) {

						ListView listView = (ListView) parent;
						// The adapter is always a ListAdapter of ReportInfo, so the row item can
						// be cast directly.
						ReportInfo reportInfo = (ReportInfo) listView
								.getItemAtPosition(position);
						String url = reportInfo.link;
						Intent intent = Util.createIntentWebViewCustomActivity(
								menu, url, reportInfo.title, reportInfo.baseUrl,
								reportInfo.subject, reportInfo.date);
						startActivity(intent);
					}
				});

			}
		});
	}

	/**
	 * The url argument is not used. All five lists are invalidated so visible rows are redrawn by
	 * getView, and the work is posted so any thread may call this.
	 */
	public void refreshSuguyomeruState(final String url) {
		handler.post(new Runnable() {

			@Override
			public void run() {

				for (ListView lv : listViewList) {
					lv.invalidateViews();
				}
			}
		});
	}

	public void nextReportLoadStart(final String url) {
	}

	/**
	 * Called on an executor thread. It downloads the tab's feeds, posts an adapter with the result
	 * to the main thread, and returns whether any item was found; callers use that to decide which
	 * tab index to store.
	 */
	private boolean setRssInfo(ListView listView, TabInfoEntity tabInfo) {

		// TAB_5 merges every feed URL stored in the database for it. Example: feeds giving 10, 0
		// and 5 items yield 15 rows sorted newest first, and true is returned.
		if (tabInfo.tabId.equals("TAB_5")) {
			List<DbOpenHelper.TabDetailInfo> tabDetailInfoList = getDbHelper()
					.getTabDetailInfoListByTabId(tabInfo.tabId);

			Comparator<ReportInfo> comparator = new RssComparator();
			List<ReportInfo> sortList = new ArrayList<ReportInfo>();
			for (int i = 0; i < tabDetailInfoList.size(); i++) {
				List<ReportInfo> tmpReportList = getReportInfoListForMatome(tabDetailInfoList
						.get(i).blogRss);
				for (ReportInfo info : tmpReportList) {
					sortList.add(info);
				}
			}

			// The sorted items are held in a final list so the posted Runnable can capture it.
			final List<ReportInfo> reportInfoList = new ArrayList<ReportInfo>();
			Collections.sort(sortList, comparator);
			reportInfoList.addAll(sortList);

			final Activity menu = this;
			handler.post(new Runnable() {

				@Override
				public void run() {

					ArrayAdapter<ReportInfo> adapter = new ListAdapter(menu,
							reportInfoList);

					listView.setAdapter(adapter);

				}
			});

			if (reportInfoList.size() > 0) {
				return true;
			} else {
				return false;
			}

		} else {

			// Other tabs read their single configured feed. If it yields nothing, each default
			// feed is read one by one and appended in that order, unsorted.
			List<ReportInfo> reportInfoList = getReportInfoListForMatome(tabInfo.rss);
			if (reportInfoList.size() == 0) {
				String[] defaultRssList = Util.getDefaultRssList(this);
				for (String rss : defaultRssList) {
					reportInfoList.addAll(getReportInfoListForIndividual(rss));
				}
			}
			// With still no items, a toast is posted, and the empty adapter below is set anyway.
			if (reportInfoList.size() == 0) {
				final Activity menu = this;
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(menu,
								"読込エラーが発生しました。再読込して下さい。",
								Toast.LENGTH_LONG).show();
					}
				});
			}

			final Activity menu = this;
			handler.post(new Runnable() {

				@Override
				public void run() {

					ArrayAdapter<ReportInfo> adapter = new ListAdapter(menu,
							reportInfoList);

					listView.setAdapter(adapter);

				}
			});
			if (reportInfoList.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Drops the adapter for a tab tag so tabChangeAction sees no adapter and loads again. Unknown
	 * tags do nothing.
	 */
	private void clearListView(String tabTag) {
		ListView listView = null;

		if ("TAB_1".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView1);
		} else if ("TAB_2".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView2);
		} else if ("TAB_3".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView3);
		} else if ("TAB_4".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView4);
		} else if ("TAB_5".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView5);
		}
		if (listView != null) {
			listView.setAdapter(null);
		}
	}

	/**
	 * Maps a tab tag to its ListView, or null for a tag other than TAB_1..TAB_5.
	 */
	private ListView getListView(String tabTag) {
		ListView listView = null;

		if ("TAB_1".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView1);
		} else if ("TAB_2".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView2);
		} else if ("TAB_3".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView3);
		} else if ("TAB_4".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView4);
		} else if ("TAB_5".equals(tabTag)) {
			listView = (ListView) findViewById(R.id.listView5);
		}
		return listView;
	}

	/**
	 * Loads only when the tab's list has no adapter or zero rows. Otherwise it just stores the
	 * current tab index. A tabId missing from the map gives a null tabInfo, so setRssInfo throws
	 * inside the try and the error alert appears.
	 */
	public void tabChangeAction(final String tabId) {

		final TabInfoEntity tabInfo = Util.getTabInfoMap(this).get(tabId);

		ListView listView = null;

		if ("TAB_1".equals(tabId)) {
			listView = (ListView) findViewById(R.id.listView1);
		} else if ("TAB_2".equals(tabId)) {
			listView = (ListView) findViewById(R.id.listView2);
		} else if ("TAB_3".equals(tabId)) {
			listView = (ListView) findViewById(R.id.listView3);
		} else if ("TAB_4".equals(tabId)) {
			listView = (ListView) findViewById(R.id.listView4);
		} else if ("TAB_5".equals(tabId)) {
			listView = (ListView) findViewById(R.id.listView5);
		}

		if (listView != null) {
			if (listView.getAdapter() == null
					|| listView.getAdapter().getCount() == 0) {

				tabChangeProgressDialog = new ProgressDialog(this);
				tabChangeProgressDialog
						.setIcon(android.R.drawable.ic_dialog_alert);
				tabChangeProgressDialog.setMessage("情報取得中です");
				alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("通信エラーが発生しました");
				final ListView view = listView;

				// Each load gets its own single-thread executor, shut down at the end of its task
				// so the thread can exit.
				final ExecutorService executor = Executors
						.newSingleThreadExecutor();
				executor.execute(new Runnable() {
					public void run() {

						try {

							boolean isDataExist = setRssInfo(view, tabInfo);

							tabChangeProgressDialog.dismiss();

							SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
							SharedPreferences.Editor e = settings.edit();
							if (isDataExist) {
								// The index is read when loading finishes, so it is whichever tab
								// is current at that moment. On an empty result 0 is stored
								// instead, so the next launch opens the first tab.
								int lastTabId = tabHost.getCurrentTab();
								e.putInt("LAST_TAB_INDEX", lastTabId);
								e.commit();
								Log.i("MAOKO_APP", "## lastTabId load commit "
										+ lastTabId + " tabId " + tabId);
							} else {
								e.putInt("LAST_TAB_INDEX", 0);
								e.commit();
								Log.i("MAOKO_APP",
										"## lastTabId not list default commit 0 tabId " + tabId);
							}

							backgroundRead(view, 0);

						} catch (Exception e) {
							Log.e("MAOKO_APP",
									" checkResult error ", e);
							tabChangeProgressDialog.dismiss();
							alertDialogBuilder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							// The alert is shown through the handler because this catch runs on
							// the executor thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									alertDialogBuilder.show();
								}
							});
						}
						executor.shutdown();
					}
				});

				tabChangeProgressDialog.show();
			} else {
				SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor e = settings.edit();
				int lastTabId = tabHost.getCurrentTab();
				e.putInt("LAST_TAB_INDEX", lastTabId);
				e.commit();
				Log.i("MAOKO_APP", "## lastTabId no load commit " + lastTabId);
			}
		}
	}

	/**
	 * One background task loads every tab in map order, one after another, then dismisses the
	 * progress dialog. Failures show the same OK alert as tabChangeAction.
	 */
	public void loadInitialList() {

		initialLoadProgressDialog = new ProgressDialog(this);
		initialLoadProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		initialLoadProgressDialog.setMessage("情報取得中です");
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("通信エラーが発生しました");

		final Activity menu = this;

		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run() {

				try {

					LinkedHashMap<String, TabInfoEntity> tabInfolinkedMap = Util
							.getTabInfoMap(menu);

					for (TabInfoEntity tabInfo : tabInfolinkedMap.values()) {
						ListView view = getListView(tabInfo.tabId);
						if (tabInfo.tabId.equals("TAB_5")) {
							List<DbOpenHelper.TabDetailInfo> tabDetailInfoList = getDbHelper()
									.getTabDetailInfoListByTabId(tabInfo.tabId);
							// TAB_5 loads at startup only with at most two stored feeds. Example:
							// with three feeds it is skipped, and stays empty until the user opens
							// it and tabChangeAction loads it.
							if (tabDetailInfoList.size() <= 2) {
								setRssInfo(view, tabInfo);
							}
						} else {
							setRssInfo(view, tabInfo);
						}

					}
					initialLoadProgressDialog.dismiss();

					ListView view = getListView("TAB_1");
					backgroundRead(view, 0);

				} catch (Exception e) {
					Log.e("MAOKO_APP",
							" checkResult error ", e);
					initialLoadProgressDialog.dismiss();
					alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					handler.post(new Runnable() {
						@Override
						public void run() {
							alertDialogBuilder.show();
						}
					});
				}
				executor.shutdown();
			}
		});

		initialLoadProgressDialog.show();
	}

	/**
	 * Formats nowDate as a four-digit month-then-day string in the default locale and compares it
	 * with the argument.
	 */
	boolean isNowDateReport(String date) {
		SimpleDateFormat df = new SimpleDateFormat("MMdd");
		String checkDate = df.format(nowDate);
		return checkDate.equals(date);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared on every open so the menu is rebuilt to match the current mode, not added to
		// each time.
		menu.clear();

		boolean result = super.onPrepareOptionsMenu(menu);

		if (isWebViewVisible()) {
			menu.add(0, MENU_EXIT, 0, "終了");
			menu.add(0, MENU_REROAD, 0, "再読込");
			menu.add(0, MENU_OPEN_BY_BROWSER, 0, "ブラウザで開く");
			menu.add(0, MENU_BOOKMARK_TOUROKU, 0, "ブックマーク登録");
			menu.add(0, BOOKMARK_MENU_SHARE_VIEW, 0, "ページを共有");
		} else {
			menu.add(0, MENU_EXIT, 0, "終了");
			menu.add(0, MENU_EDIT_CUSTOM, 0, "カスタム編集");
			menu.add(0, MENU_REROAD, 0, "再読込");
			menu.add(0, MENU_OPEN_BOOKMARK, 0, "ブックマーク");
		}
		return result;
	}

	private ReadyWebViewPlayer getActiveReadyWebViewPlayer() {

		return null;
	}

	/**
	 * Unhandled ids fall through to super. In list mode, exit kills the process with System.exit,
	 * and reload clears the current tab's adapter so tabChangeAction fetches again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (isWebViewVisible()) {
			final ReadyWebViewPlayer p = getActiveReadyWebViewPlayer();

			switch (item.getItemId()) {
			case MENU_EXIT:
				System.exit(0);
				return true;

			case MENU_OPEN_PAGE_SOURCE:
				if (p != null) {
					String pageSource = p.getPageSource();
					Builder b = new AlertDialog.Builder(this);

					b.setTitle("ページのソース");
					b.setMessage(pageSource);
					b.setPositiveButton("OK",
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					b.show();
				}
				return true;

			case MENU_BOOKMARK_TOUROKU:

				ReportInfo info = new ReportInfo();
				info.link = p.getUrl();
				info.title = p.getTitle();
				info.subject = p.getBlog_name();
				info.date = p.getBlog_date();
				info.baseUrl = p.getBaseUrl();

				getDbHelper().addBookmarkInfo(info);
				Toast.makeText(this, "ブックマーク登録しました。",
						Toast.LENGTH_LONG).show();
				return true;

			case MENU_OPEN_BY_BROWSER:
				if (p != null) {
					String url = p.getNowUrl();
					// When the page has not navigated away from the report link, the report's
					// baseUrl is opened instead.
					if (url.equals(p.getUrl())) {
						url = p.getBaseUrl();
					}
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
				return true;

			case MENU_REROAD:
				if (p != null) {
					p.reload();
				}
				return true;

			case BOOKMARK_MENU_SHARE_VIEW:
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, p.getTitle() + " "
						+ p.getBaseUrl() + " #"
						+ getResources().getString(R.string.app_name));
				try {
					startActivity(Intent.createChooser(i, "アプリケーションを選択"));
				} catch (ActivityNotFoundException ex) {
				}
				return true;

			default:
				break;
			}
		} else {
			switch (item.getItemId()) {
			case MENU_EXIT:
				System.exit(0);
				return true;

			case MENU_EDIT_CUSTOM:
				Intent intent = new Intent(getApplicationContext(),
						RssSelectActivity.class);
				// RssSelectActivity is started with MENU_EDIT_RSS as its request code;
				// BookmarkSelectActivity below uses its own LAUNCHED_ACTIVITY code.
				startActivityForResult(intent, MENU_EDIT_RSS);
				return true;

			case MENU_REROAD:
				TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
				String tabId = tabhost.getCurrentTabTag();
				clearListView(tabId);
				tabChangeAction(tabId);

				return true;

			case MENU_OPEN_BOOKMARK:
				Intent bookmarkIntent = new Intent(getApplicationContext(),
						BookmarkSelectActivity.class);
				startActivityForResult(bookmarkIntent, BookmarkSelectActivity.LAUNCHED_ACTIVITY);
				return true;

			default:
				break;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Results from the launched activities are only passed to super; no list is reloaded here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * BACK is consumed without calling super; it sends an analytics event and shows the exit ad.
	 * Since super never starts tracking the key, the framework's key-up path that calls
	 * onBackPressed is not reached. Other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			Tracker easyTracker = GoogleAnalytics.getInstance(this)
					.getTracker("UA-XXXXXXXX-X");

			easyTracker.sendEvent("AdRequest",
					"bead onKeyDown / " + Util.getContextName(this),
					Util.getContextName(this), 0l);

			bead.showAd(this);
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/**
	 * Records the same event and shows the exit ad. super is not called, so the activity is not
	 * finished here.
	 */
	@Override
	public void onBackPressed() {

		Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker(
				"UA-XXXXXXXX-X");

		easyTracker.sendEvent(
				"AdRequest",
				"bead onBackPressed / " + Util.getContextName(this),
				Util.getContextName(this), 0l);

		bead.showAd(this);

	}

	private boolean isWebViewVisible() {
		return false;
	}

	/**
	 * Only the five tab lists are registered for context menus, so v is a ListView. The pressed
	 * row is saved in contextReportInfo for onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		if (!isWebViewVisible()) {
			ListView listView = (ListView) v;
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ReportInfo reportInfo = (ReportInfo) listView
					.getItemAtPosition(adapterMenuInfo.position);
			contextReportInfo = reportInfo;

			menu.setHeaderTitle("処理選択");
			menu.add(0, BOOKMARK_MENU_OPEN, 0, "開く");
			menu.add(0, BOOKMARK_MENU_OPEN_KITEI_BROWSER, 0, "ブラウザで開く");
			menu.add(0, BOOKMARK_MENU_TOUROKU, 0, "ブックマーク登録");
			menu.add(0, BOOKMARK_MENU_SHARE_LIST, 0, "ページを共有");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Acts on the row saved at long-press time, and returns super's result even after handling an
	 * item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (!isWebViewVisible()) {
			ReportInfo menuInfo = contextReportInfo;

			switch (item.getItemId()) {
			case BOOKMARK_MENU_OPEN:

				if (menuInfo != null) {
					String url = menuInfo.link;
					Intent intent = Util.createIntentWebViewCustomActivity(this, url,
							menuInfo.title, menuInfo.baseUrl, menuInfo.subject,
							menuInfo.date);
					startActivity(intent);
				}
				break;

			case BOOKMARK_MENU_OPEN_KITEI_BROWSER:
				if (menuInfo != null) {
					// The external browser gets the report's baseUrl, not its link.
					Uri uri = Uri.parse(menuInfo.baseUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}

				break;

			case BOOKMARK_MENU_TOUROKU:
				getDbHelper().addBookmarkInfo(menuInfo);
				Toast.makeText(this, "ブックマーク登録しました。",
						Toast.LENGTH_LONG).show();
				break;

			case BOOKMARK_MENU_SHARE_LIST:
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// Example: title "T", baseUrl "u" and app name "A" share the text "T u #A". If no
				// app can receive it, ActivityNotFoundException is caught and nothing happens.
				i.putExtra(Intent.EXTRA_TEXT, menuInfo.title + " "
						+ menuInfo.baseUrl + " #"
						+ getResources().getString(R.string.app_name));
				try {
					startActivity(Intent.createChooser(i, "アプリケーションを選択"));
				} catch (ActivityNotFoundException ex) {
				}
				break;

			default:
				break;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here stops a showing dialog outliving a paused window. Background tasks keep
		// running and dismiss it again when they finish.
		if (initialLoadProgressDialog != null
				&& initialLoadProgressDialog.isShowing()) {
			initialLoadProgressDialog.dismiss();
		}
		if (tabChangeProgressDialog != null
				&& tabChangeProgressDialog.isShowing()) {
			tabChangeProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// The AdMob view is destroyed and nulled, and the exit ad is ended, before
		// super.onDestroy.
		if (admobView != null) {
			admobView.removeAllViews();
			admobView.destroy();
			admobView = null;
		}
		if (bead != null) {
			bead.endAd();
		}
		super.onDestroy();
	}

	/** Admob ad view Listener */
	@Override
	public void onDismissScreen(Ad ad) {
		Log.i("MAOKO_APP", "## Admob onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		Log.i("MAOKO_APP", "## Admob onFailedToReceiveAd");
		// AdMob failure hands the banner slot to mediba, mirroring mediba's fallback to AdMob.
		if (medibaView != null) {
			medibaView.start();
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.i("MAOKO_APP", "## Admob onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.i("MAOKO_APP", "## Admob onPresentScreen");
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.i("MAOKO_APP", "## Admob onReceiveAd start");

		LinearLayout layout = (LinearLayout) findViewById(R.id.footer);

		// Detached from any earlier parent before being added to the footer, for the same
		// single-parent rule as the mediba view.
		if (admobView.getParent() != null) {
			Log.i("MAOKO_APP", "## Admob admobView.getParent() exist");
			LinearLayout parent = (LinearLayout) admobView.getParent();
			parent.removeView(admobView);
		} else {
			Log.i("MAOKO_APP", "## Admob admobView.getParent() not exist");
		}
		layout.addView(admobView);

		Log.i("MAOKO_APP", "## Admob onReceiveAd end");
	}

	// Ad View End

	private class ListAdapter extends ArrayAdapter<ReportInfo> {

		private LayoutInflater inflater;

		public ListAdapter(Context context, List<ReportInfo> valueList) {
			super(context, 0, valueList);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.report_row, null);
			}

			final ReportInfo reportInfo = getItem(position);
			if (reportInfo != null) {

				final TextView reportTitleView = (TextView) convertView
						.findViewById(R.id.reportTitle);
				reportTitleView.setText(reportInfo.title);

				TextView updateInfoTextView = (TextView) convertView
						.findViewById(R.id.updateInfo);
				StringBuilder dateSb = new StringBuilder();
				// With at least 16 characters, the date is read at fixed positions: 0-3 year, 5-6
				// month, 8-9 day, 11-12 hour, 14-15 minute, each followed by its unit, which
				// assumes a YYYY-MM-DDThh:mm layout. Shorter strings, including "", are shown
				// unchanged.
				if (reportInfo.date.length() >= 16) {
					dateSb.append(reportInfo.date.substring(0, 4));
					dateSb.append("年");
					dateSb.append(reportInfo.date.substring(5, 7));
					dateSb.append("月");
					dateSb.append(reportInfo.date.substring(8, 10));
					dateSb.append("日");
					dateSb.append(reportInfo.date.substring(11, 13));
					dateSb.append("時");
					dateSb.append(reportInfo.date.substring(14, 16));
					dateSb.append("分");
				} else {
					dateSb.append(reportInfo.date);
				}
				updateInfoTextView.setText(dateSb.toString());

				TextView blogNameView = (TextView) convertView
						.findViewById(R.id.blogName);
				blogNameView.setText("@" + reportInfo.subject);

				TextView hatebuCountView = (TextView) convertView
						.findViewById(R.id.bookmarkText);
				// A count such as "12" shows "12 users". "" or "0" hides the view with INVISIBLE,
				// which keeps its space in the row.
				if (reportInfo.bookmark.length() > 0
						&& !reportInfo.bookmark.equals("0")) {
					hatebuCountView.setVisibility(View.VISIBLE);
					hatebuCountView.setText(reportInfo.bookmark + " users");
				} else {
					hatebuCountView.setVisibility(View.INVISIBLE);
				}

				convertView.invalidate();

			}

			return convertView;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// activityStart here is paired with activityStop in onStop, and both rely on the context
		// set in onCreate.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}
}
