/*
 * Shows the bookmarks kept by DbOpenHelper as a list whose sort order is stored in this activity's
 * private preferences under "BOOKMARK_ORDER" as a value from 1 to 4. refreshOrder reads that
 * value, maps it to a BookmarkOrder, shows its label, reloads the list from the database and wires
 * up the click and context-menu handlers. It runs from onCreate and again after every sort change
 * or deletion, so the list always reflects the database. Tapping a row opens the article through
 * Util; a long press offers open, delete with confirmation, open in the browser, and share. The
 * options menu is rebuilt from the same preference each time it is shown.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import jp.gr.java_conf.maoko.akb48blog.R;

/**
 * DESCRIPTION - ブックマーク一覧を表示する画面。
 *
 */
public class BookmarkSelectActivity extends Activity {

	/** コンテキストメニューのMENU ID */
	private static final int BOOKMARK_MENU_DELETE = 2;
	/**
	 * Context menu item ids, matched in onContextItemSelected; they only need to differ from one
	 * another within the menu built in onCreateContextMenu.
	 */
	private static final int BOOKMARK_MENU_OPEN = 1;
	private static final int BOOKMARK_MENU_OPEN_KITEI_BROWSER = 3;
	private static final int BOOKMARK_MENU_SHARE = 4;

	public static final int LAUNCHED_ACTIVITY = 3;

	/** オプションメニューのMENU ID */
	private static final int MENU_ALL_BOOKMARK_DELETE = 1;
	/**
	 * Sort item ids 3 to 6 are mapped in onOptionsItemSelected to the stored values 1 to 4, and
	 * they stay distinct from MENU_ALL_BOOKMARK_DELETE (1), which sits in the same options menu.
	 */
	private static final int ORDER_MENU_TOUROKU_NEW = 3;
	private static final int ORDER_MENU_TOUROKU_OLD = 4;
	private static final int ORDER_MENU_BLOGDATE_NEW = 5;
	private static final int ORDER_MENU_BLOGDATE_OLD = 6;
	/** 並び順メニューのグループ */
	private static final int ORDER_MENU_GROUP = 1;

	/**
	 * Created lazily; reach it through getDbHelper rather than reading the field directly.
	 */
	private DbOpenHelper dbHelper = null;

	/**
	 * Set by refreshOrder and read back by the row click listener.
	 */
	ListView listView;

	/**
	 * Builds the helper on the first call and returns the same instance afterwards, passing both
	 * the application context and this activity.
	 */
	private DbOpenHelper getDbHelper() {
		if(dbHelper == null){
			this.dbHelper = new DbOpenHelper(
					getApplicationContext(),this);
		}

		return this.dbHelper;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before refreshOrder, because refreshOrder looks up its views by
		// id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_select_list);

		// Google Analytics
		EasyTracker.getInstance().setContext(this);

		this.setTitle("ブックマーク");

		refreshOrder();
	}

	private void refreshOrder(){

		// 現在の並び順を画面に表示する
		TextView orderStateTextView = (TextView)findViewById(R.id.orderStateTextView);

		// 並び順のデータを取得します。
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// With no saved value the default of 1 gives newest-registered-first order.
		int index = settings.getInt("BOOKMARK_ORDER", 1);
		// Preset so that a stored value outside 1 to 4 falls to the default branch and still sorts
		// by TOUROKU_NEW, leaving the label text untouched.
		DbOpenHelper.BookmarkOrder order = DbOpenHelper.BookmarkOrder.TOUROKU_NEW;
		switch (index) {
		case 1:
			// 登録が新しい順
			order = DbOpenHelper.BookmarkOrder.TOUROKU_NEW;
			orderStateTextView.setText("並び順："+"登録が新しい順");
			break;
		case 2:
			// 登録が古い順
			order = DbOpenHelper.BookmarkOrder.TOUROKU_OLD;
			orderStateTextView.setText("並び順："+"登録が古い順");
			break;
		case 3:
			// 記事の日付が新しい順
			order = DbOpenHelper.BookmarkOrder.BLOGDATE_NEW;
			orderStateTextView.setText("並び順："+"記事の日付が新しい順");
			break;
		case 4:
			// 記事の日付が古い順
			order = DbOpenHelper.BookmarkOrder.BLOGDATE_OLD;
			orderStateTextView.setText("並び順："+"記事の日付が古い順");
			break;
		default:
			break;
		}

		// ブックマーク一覧を取得する
		List<DbOpenHelper.BookmarkInfo> infoList = getDbHelper().getBookmarkInfoList(order);

		// リストに設定
		this.listView = (ListView)findViewById(R.id.bookmarkSelectListView);
		// Each call builds a new adapter from a fresh query, which is how a deletion or sort
		// change becomes visible.
		ArrayAdapter<DbOpenHelper.BookmarkInfo> adapter = new ListAdapter(this, infoList);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// クリックされたアイテムを取得します
				ListView listView = (ListView) parent;
				DbOpenHelper.BookmarkInfo info = (DbOpenHelper.BookmarkInfo) listView.getItemAtPosition(position);
				// getItemAtPosition can return null, for example for a position outside the
				// adapter's items, so nothing is opened then.
				if(info != null){

					// 記事を表示する画面を開きます。
					Intent intent = Util.createIntentWebViewCustomActivity(
							getApplicationContext(),info.link,
							info.title, info.baseUrl,
							info.blogName, info.blogDate);
					startActivity(intent);
				}
				// リストの表示を更新
				BookmarkSelectActivity.this.listView.invalidateViews();
			}
		});
		// CONTEXT_MENUを登録
		registerForContextMenu(this.listView);
	}

	/** ContextMenu生成処理 */
	DbOpenHelper.BookmarkInfo contextReportInfo = null;
	/**
	 * Stores the long-pressed bookmark in contextReportInfo, because onContextItemSelected only
	 * receives the chosen MenuItem and reads the bookmark back from that field.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// 選択された情報を取得する
		ListView listView = (ListView)v;

		// menuInfo is an AdapterContextMenuInfo because refreshOrder registers the ListView itself
		// for the context menu.
		AdapterView.AdapterContextMenuInfo infoMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
		this.contextReportInfo = (DbOpenHelper.BookmarkInfo) listView.getItemAtPosition(infoMenu.position);

		menu.setHeaderTitle("ブックマーク処理選択");
		menu.add(Menu.NONE, BOOKMARK_MENU_OPEN, Menu.NONE, "開く");
		menu.add(Menu.NONE, BOOKMARK_MENU_DELETE, Menu.NONE, "削除する");
		menu.add(Menu.NONE, BOOKMARK_MENU_OPEN_KITEI_BROWSER, Menu.NONE, "ブラウザで開く");
		menu.add(Menu.NONE, BOOKMARK_MENU_SHARE, Menu.NONE, "ページを共有");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/** ContextMenuがクリックされたときの処理 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Copied into a final local so the delete confirmation listener captures this bookmark
		// even if a later long press replaces the field.
		final DbOpenHelper.BookmarkInfo info = this.contextReportInfo;
		switch(item.getItemId()){
		case BOOKMARK_MENU_OPEN:
			if(info != null){
				// 記事を表示する画面を開きます。
				Intent intent = Util.createIntentWebViewCustomActivity(
						getApplicationContext(),info.link,
						info.title, info.baseUrl,
						info.blogName, info.blogDate);
				startActivity(intent);
			}
			break;
		case BOOKMARK_MENU_DELETE:
			if(info != null){
				// 選択された項目の削除
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("ブックマーク削除");
				builder.setMessage("ブックマークを削除します。よろしいですか？");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by link, then refreshOrder reloads the list so the removed row
						// disappears.
						getDbHelper().deleteBookmarkInfo(info.link);
						// 再表示
						refreshOrder();
					}
				});
				builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
					}
				});
				builder.show();
			}
			break;
		case BOOKMARK_MENU_OPEN_KITEI_BROWSER:
		{
			// The external browser is given baseUrl, whereas the in-app viewer opens link.
			Uri uri = Uri.parse(info.baseUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
			break;
		case BOOKMARK_MENU_SHARE:
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The shared text joins title, baseUrl and a hashtag of the app name; for example,
			// title "A" and URL "u" give "A u #" followed by the app name.
			share.putExtra(Intent.EXTRA_TEXT,
					info.title+" "+info.baseUrl+" #"+getResources().getString(R.string.app_name));
			// The chooser start is wrapped so that having no app able to share leaves the screen
			// as it is.
			try {
				startActivity(Intent.createChooser(share, "アプリケーションを選択"));
			} catch (ActivityNotFoundException e) {
				// 共有できるアプリが無い場合は何もしない
			}
		}
			break;
		}

		// Handled items still fall through to the superclass, whose return value is passed on.
		return super.onContextItemSelected(item);
	}

	/** OptionMenuの初期化処理 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first stops the items
		// from piling up on every opening.
		menu.clear();
		// 並び順の変更
		SubMenu subMenu = menu.addSubMenu("並び順変更");
		subMenu.add(ORDER_MENU_GROUP, ORDER_MENU_TOUROKU_NEW, Menu.NONE, "登録が新しい順");
		subMenu.add(ORDER_MENU_GROUP, ORDER_MENU_TOUROKU_OLD, Menu.NONE, "登録が古い順");
		subMenu.add(ORDER_MENU_GROUP, ORDER_MENU_BLOGDATE_NEW, Menu.NONE, "記事の日付が新しい順");
		subMenu.add(ORDER_MENU_GROUP, ORDER_MENU_BLOGDATE_OLD, Menu.NONE, "記事の日付が古い順");
		// Exclusive checkable group, so the items behave as radio buttons and only one shows as
		// checked.
		subMenu.setGroupCheckable(ORDER_MENU_GROUP, true, true);

        // 現在の並び順をチェックしておく
 		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Stored values 1 to 4 match submenu positions 0 to 3 because the items were added in the
		// same order; a value of 2, for example, checks item 1, "登録が古い順".
		int index = settings.getInt("BOOKMARK_ORDER", 1);
		switch (index) {
		case 1:
			// 登録が新しい順
			subMenu.getItem(0).setChecked(true);
			break;
		case 2:
			// 登録が古い順
			subMenu.getItem(1).setChecked(true);
			break;
		case 3:
			// 記事の日付が新しい順
			subMenu.getItem(2).setChecked(true);
			break;
		case 4:
			// 記事の日付が古い順
			subMenu.getItem(3).setChecked(true);
			break;
		default:
			break;
		}

		// Added after the submenu, so it appears below the sort entry.
		menu.add(Menu.NONE, MENU_ALL_BOOKMARK_DELETE, Menu.NONE, "全て削除");
		return ret;
	}

	/** OptionMenuがクリックされたときの処理 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The editor is taken for every selection but is only written in the four sort cases.
		SharedPreferences settings= getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor e = settings.edit();
		switch(item.getItemId()){
		case MENU_ALL_BOOKMARK_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("ブックマーク全削除");
			builder.setMessage("ブックマークを全て削除します。よろしいですか？");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// DB全消して再表示
					getDbHelper().deleteBookmarkInfoAll();
					// 再表示
					refreshOrder();
				}
			});
			builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 何もしない
				}
			});
			builder.show();
			break;
		// Each sort case saves the value that refreshOrder and onPrepareOptionsMenu read, and
		// commits it synchronously so the refreshOrder call that follows sees the new order.
		case ORDER_MENU_TOUROKU_NEW:
			e.putInt("BOOKMARK_ORDER", 1);
			e.commit();
			refreshOrder();
			break;
		case ORDER_MENU_TOUROKU_OLD:
			e.putInt("BOOKMARK_ORDER", 2);
			e.commit();
			refreshOrder();
			break;
		case ORDER_MENU_BLOGDATE_NEW:
			e.putInt("BOOKMARK_ORDER", 3);
			e.commit();
			refreshOrder();
			break;
		case ORDER_MENU_BLOGDATE_OLD:
			e.putInt("BOOKMARK_ORDER", 4);
			e.commit();
			refreshOrder();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so Analytics measures the time this screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/** リストの行に表示する要素 */
	private class ListAdapter extends ArrayAdapter<DbOpenHelper.BookmarkInfo> {

		/** インフレーター */
		private LayoutInflater inflater;

		/**
		 * コンストラクタ
		 *
		 * @param context コンテキスト
		 * @param valueList リストに表示する要素
		 */
		public ListAdapter(final Context context, final List<DbOpenHelper.BookmarkInfo> valueList) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the default one.
			super(context, 0, valueList);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled row is reused as it is; every field is overwritten below, so old values
			// never remain on screen.
			if (view == null) {
				view = this.inflater.inflate(R.layout.bookmark_select_list_row, null);
			}

			DbOpenHelper.BookmarkInfo item = this.getItem(position);
			if (item != null) {

				// 登録日時
				// フォーマットを行う
				TextView tourokuNichijiTextView = (TextView) view.findViewById(R.id.tourokuNIchiji);
				StringBuilder tourokuNichijiBuilder = new StringBuilder();

				// Registration time is read as a run of digits with at least 14 characters:
				// "20130405123045" becomes "2013年04月05日12時30分", and anything past the minutes is
				// dropped. A shorter value is shown unchanged.
				if(item.tourokuNichiji.length() >= 14){
					tourokuNichijiBuilder.append(item.tourokuNichiji.substring(0,4));
					tourokuNichijiBuilder.append("年");
					tourokuNichijiBuilder.append(item.tourokuNichiji.substring(4,6));
					tourokuNichijiBuilder.append("月");
					tourokuNichijiBuilder.append(item.tourokuNichiji.substring(6,8));
					tourokuNichijiBuilder.append("日");
					tourokuNichijiBuilder.append(item.tourokuNichiji.substring(8,10));
					tourokuNichijiBuilder.append("時");
					tourokuNichijiBuilder.append(item.tourokuNichiji.substring(10,12));
					tourokuNichijiBuilder.append("分");
				}else{
					tourokuNichijiBuilder.append(item.tourokuNichiji);
				}
				tourokuNichijiTextView.setText(tourokuNichijiBuilder.toString());

				// タイトル
				TextView titleTextView = (TextView) view.findViewById(R.id.title);
				titleTextView.setText(item.title);

				// ブログ名
				TextView blogNameTextView = (TextView) view.findViewById(R.id.blogName);
				// The blog name is shown with an "@" prefix.
				blogNameTextView.setText("@"+item.blogName);

				// 記事の日付
				// フォーマットを行う
				TextView blogDateTextView = (TextView) view.findViewById(R.id.blogDate);
				StringBuilder blogDateBuilder = new StringBuilder();

				// Article date is read by fixed positions, skipping the characters at 4, 7, 10 and
				// 13: "2013-04-05 12:30" becomes "2013年04月05日12時30分". Values shorter than 16
				// characters are shown unchanged.
				if(item.blogDate.length() >= 16){
					blogDateBuilder.append(item.blogDate.substring(0,4));
					blogDateBuilder.append("年");
					blogDateBuilder.append(item.blogDate.substring(5,7));
					blogDateBuilder.append("月");
					blogDateBuilder.append(item.blogDate.substring(8,10));
					blogDateBuilder.append("日");
					blogDateBuilder.append(item.blogDate.substring(11,13));
					blogDateBuilder.append("時");
					blogDateBuilder.append(item.blogDate.substring(14,16));
					blogDateBuilder.append("分");
				}else{
					blogDateBuilder.append(item.blogDate);
				}
				blogDateTextView.setText(blogDateBuilder.toString());
			}

			return view;
		}


	}


}
