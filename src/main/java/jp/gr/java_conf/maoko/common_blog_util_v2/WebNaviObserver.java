/*
 * Keeps one process-wide instance that forwards WebView events to a single registered Top_Menu.
 * Each forwarder reads the field once into a local and does nothing while none is registered. A
 * new registration replaces the old one, and registering null stops forwarding.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

/**
 * DESCRIPTION - WebViewの状態をトップ画面(Top_Menu)に知らせるクラスです。
 *
 */
public class WebNaviObserver {

	private static final WebNaviObserver INSTANCE = new WebNaviObserver();

	/** 通知先のトップ画面 */
	private Top_Menu observerActivity = null;

	private WebNaviObserver() {
		// 何もしない
	}

	public static WebNaviObserver getInstance() {
		return INSTANCE;
	}

	public void setObserverActivity(Top_Menu activity) {
		this.observerActivity = activity;
	}

	public void refreshSuguyomeruState(String url) {
		Top_Menu activity = this.observerActivity;
		if (activity != null) {
			activity.refreshSuguyomeruState(url);
		}
	}

	public void nextReportLoadStart(String url) {
		Top_Menu activity = this.observerActivity;
		if (activity != null) {
			activity.nextReportLoadStart(url);
		}
	}
}
