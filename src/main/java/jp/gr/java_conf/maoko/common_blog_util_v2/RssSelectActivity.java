/*
 * Shows the custom tab's selectable bloggers as a checklist and stores which ones are ticked.
 * onCreate starts one background task that loads the stored RSS master, fetches the latest blogger
 * list from a configured or default feed through getLatestBlogerList, deletes TAB_5 selections
 * whose feed is gone, and replaces the master when it differs. The resulting rows go to
 * ListAdapter, whose checkboxes and the list's item taps both add or delete TAB_5 detail records
 * through the lazily created DbOpenHelper. The adapter is attached through the handler, and the
 * progress dialog stays up until the task ends.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * rss選択のactivity
 */
public class RssSelectActivity extends Activity {

    /** 子Activityの起動結果(リクエストコード) */
    public final static int LAUNCHED_ACTIVITY = 2;

    /** progress表示、非表示 */
    private ProgressDialog progressDialog;
    /**
     * Given its error message in onCreate; the failure path of the background task later gives it
     * an OK button that just closes the dialog.
     */
    private AlertDialog.Builder alertDialogBuilder;

    /** データベースHelper */
    private DbOpenHelper dbHelper;

    /** activity */
    private Activity activity;

    /** ハンドラー */
    final Handler handler;
    
    /**
     * Runs when the activity object is created, so the Handler is bound to that thread's looper
     * and posts from the background task in onCreate run there.
     */
    public RssSelectActivity() {
        activity = this;
        progressDialog = null;
        alertDialogBuilder = null;
        dbHelper = null;
        handler = new Handler();
    }

    /**
     * データベースHelperを取得
     * @return データベースHelper
     */
    private DbOpenHelper getDbHelper() {
        // Created on first use and reused afterwards, both by the background task and by list
        // callbacks; the helper gets the application context plus this activity.
        if (dbHelper == null) {
            dbHelper = new DbOpenHelper(getApplicationContext(), this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_select_list);

        // アクセス解析用
        EasyTracker easyTracker = EasyTracker.getInstance();
        easyTracker.setContext(this);

        ((TextView)findViewById(R.id.rssSelectTabName)).setText("カスタム");

        // progressを設定
        progressDialog = new ProgressDialog(this);
        // The dialog is shown at the end of onCreate, after the task is submitted, and the task
        // dismisses it on both success and failure.
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.setMessage("カスタム情報取得中です");

        // アラートを設定
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("通信エラーが発生しました");

        // 非同期でRSSマスタを取得して、listに設定する
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Shadows the field of the same name; inside the runnable it serves as the context for
        // Util and ListAdapter.
        final RssSelectActivity activity = this;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // 現在のRSSマスタを取得
                    List<DbOpenHelper.RssMasterInfo> rssMasterInfoList = getDbHelper().getRssMasterInfoList();

                    // カスタム用お気に入りRSSを取得
                    String customRss = Util.getCustomFavoriteRssUrl(activity);
                    // An empty stored URL falls back to a feed whose file name is built from
                    // Util.getContextName; for example a name "abc" gives
                    // .../abc_bloger_feed_latest.xml.
                    if (customRss.length() <= 0) {
                        // 未設定の場合は既定のRSSを使う
                        customRss = "http://feeds.example/service_rss/" + Util.getContextName(activity) + "_bloger_feed_latest.xml";
                    }

                    // 最新情報取得。mapについては順序保証のためにLinkedHashMapにしてみる。
                    LinkedHashMap<String, DbOpenHelper.RssMasterInfo> latestRssMaterInfoMap = getLatestBlogerList(customRss);
                    // An empty map means the fetch or parse failed or the feed had no items; then
                    // the stored master and selections are left alone and the stored master is
                    // what gets listed.
                    if (latestRssMaterInfoMap.size() > 0) {

                        // 一旦、全最新情報と、rss選択情報とsize比較。
                        boolean isLaster = true;
                        // Start by assuming the stored master is current; a size mismatch alone
                        // already marks it out of date.
                        if (rssMasterInfoList.size() != latestRssMaterInfoMap.size()) {
                            isLaster = false;
                        }

                        // rss選択情報を取得して、最新情報と比較
                        List<DbOpenHelper.TabDetailInfo> detailInfoList = getDbHelper().getTabDetailInfoListByTabId("TAB_5");
                        // Each TAB_5 selection whose feed URL is not a key of the latest map is
                        // deleted, so this happens even when the master itself is unchanged.
                        for (DbOpenHelper.TabDetailInfo tabDetailInfo : detailInfoList) {
                            DbOpenHelper.RssMasterInfo mas = latestRssMaterInfoMap.get(tabDetailInfo.blogRss);

                            // 最新情報になければ、存在しないrssが存在しているので、rss選択情報から削除
                            if (mas == null) {
                                getDbHelper().deleteTabDetail("TAB_5", tabDetailInfo.blogRss);
                            }
                        }
                        // 最新情報と比較して、存在しないかブロガー名が異なれば更新対象
                        for (DbOpenHelper.RssMasterInfo info : rssMasterInfoList) {
                            // The first stored URL missing from the latest map, or found under a
                            // different blogger name, ends the loop. Example: 3 stored, 3 latest,
                            // one blogger renamed, so isLaster becomes false and the master is
                            // rebuilt.
                            DbOpenHelper.RssMasterInfo mas = latestRssMaterInfoMap.get(info.blogRss);
                            if (mas == null) {
                                isLaster = false;
                                break;
                            }
                            if (!mas.blogName.equals(info.blogName)) {
                                isLaster = false;
                                break;
                            }
                        }
                        // 一旦、最新情報にしておく
                        if (!isLaster) {
                            // Replaces the whole master with the latest entries in feed order,
                            // then reads it back so the list shows what the database now holds.
                            getDbHelper().deleteAllRssMasterInfo();
                            getDbHelper().addRssMasterInfo(latestRssMaterInfoMap.values());
                            rssMasterInfoList = getDbHelper().getRssMasterInfoList();
                        }
                    }

                    // listに表示する
                    List<RssSelectInfo> selectInfoList = new ArrayList<RssSelectInfo>();
                    // Every row is tied to TAB_5, the tab whose selections this screen edits.
                    for (DbOpenHelper.RssMasterInfo masterInfo : rssMasterInfoList) {
                        RssSelectInfo info = new RssSelectInfo();
                        info.tabId = "TAB_5";
                        info.blogRss =  masterInfo.blogRss;
                        info.blogName =  masterInfo.blogName;
                        selectInfoList.add(info);
                    }

                    // The view lookup and adapter creation happen on the background thread; only
                    // setAdapter is posted to the handler.
                    final ListView listView = (ListView)findViewById(R.id.rssSelectListView);
                    final ArrayAdapter<RssSelectInfo> adapter = new ListAdapter(activity, selectInfoList);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(adapter);
                        }
                    });

                    // タップされた場合
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // list上のアイテムをタップした場合、選択を更新
                            ListView targetListView = (ListView) parent;
                            // Toggles the selection in the database rather than in the row object;
                            // invalidateViews then makes getView re-read the database so the
                            // checkbox matches.
                            RssSelectInfo info = (RssSelectInfo) targetListView.getItemAtPosition(position);
                            if (info != null) {
                                if (getDbHelper().isTabDetailInfoExist(info.tabId, info.blogRss)) {
                                    // 選択から削除
                                    getDbHelper().deleteTabDetail(info.tabId, info.blogRss);
                                } else {
                                    // 選択を追加
                                    getDbHelper().addTabDetail(info.tabId, info.blogRss, info.blogName);
                                }
                            }
                            // listを再表示
                            // 子Viewを再生成する
                            listView.invalidateViews();
                        }
                    });

                    // listが表示されたので、progressの非表示化
                    progressDialog.dismiss();

                } catch (Exception e) {
                    // TODO 最後に"エラーがでた"とダイアログを出す
                    Log.e("SAMPLE_APP", " checkResult error ", e);
                    // progressの非表示化
                    progressDialog.dismiss();
                    // アラートのボタンを設定
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                // Runs after either branch, so the single-thread executor is shut down once its
                // only task finishes.
                executor.shutdown();
            }
        });

        // listを更新中であることを表示
        progressDialog.show();
    }

    /**
     * カスタムお気に入りRSS中の登録情報を取得する
     * @param customRss カスタムお気に入りRSS
     * @return 登録済みのRSSマスタ情報
     */
    private LinkedHashMap<String, DbOpenHelper.RssMasterInfo> getLatestBlogerList(String customRss) {

        // LinkedHashMap keeps items in feed order and is keyed by item link, so a repeated link
        // keeps its first position but takes the later item's values.
        LinkedHashMap<String, DbOpenHelper.RssMasterInfo> rssMasterInfoMap = new LinkedHashMap<String, DbOpenHelper.RssMasterInfo>();

        // RSSで登録済みのブロガー一覧を取得
        try {
            // urlとdocument系生成
            URL u = new URL(customRss );
            // With DOCTYPE declarations disallowed, a feed containing one fails to parse and ends
            // in the SAXException branch; parsers that do not know the feature throw here and are
            // used unchanged.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // DOCTYPE宣言(外部エンティティ)を許可しない
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 未対応のパーサではそのまま
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // try-with-resources closes the network stream whether or not parsing succeeds.
            try (InputStream in = u.openStream()) {
                doc = db.parse(in);
            }

            // itemのリスト取得
            NodeList itemList = doc.getElementsByTagName("item");

            // 各info生成
            for (int index = 0; index < itemList.getLength(); index++) {

                // One record per item; only the link and dc:creator children are copied in, and
                // other children are ignored.
                DbOpenHelper.RssMasterInfo masterInfo = new DbOpenHelper.RssMasterInfo();
                Node item = itemList.item(index);
                NodeList childNodeList = item.getChildNodes();
                // Children include whitespace text nodes named "#text", which match neither check
                // below and are skipped.
                for(int childIndex = 0; childIndex < childNodeList.getLength(); childIndex++) {

                    Node node = childNodeList.item(childIndex);
                    String nodeName = node.getNodeName();

                    // 子ノードの値を取得
                    String nodeValue = "";
                    if (node.getFirstChild() != null) {
                        nodeValue = node.getFirstChild().getNodeValue();
                    }

                    // Matches the qualified name as written, because the factory is not
                    // namespace-aware by default; a feed using another prefix for creator leaves
                    // blogName unset.
                    if ("link".equals(nodeName)) {
                        masterInfo.blogRss = nodeValue;
                    } else if ("dc:creator".equals(nodeName)) {
                        masterInfo.blogName = nodeValue;
                    }
                }

                // insertしておく
                rssMasterInfoMap.put(masterInfo.blogRss, masterInfo);
            }

        } catch (ParserConfigurationException e) {
            // Each listed failure returns an empty map instead of a partial one, which onCreate
            // treats as keeping the stored master.
            e.printStackTrace();

            // 一旦、空にしておく
            rssMasterInfoMap.clear();

        } catch (MalformedURLException e) {
            e.printStackTrace();

            // 一旦、空にしておく
            rssMasterInfoMap.clear();

        } catch (SAXException e) {
            e.printStackTrace();

            // 一旦、空にしておく
            rssMasterInfoMap.clear();

        } catch (IOException e) {
            e.printStackTrace();

            // 一旦、空にしておく
            rssMasterInfoMap.clear();
        }

        // Runtime exceptions are not caught here and reach the catch block in onCreate.
        return rssMasterInfoMap;
    }

    /**
     * Paired with onStop so that analytics tracking follows the activity's visible lifetime.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // アクセス解析を取得
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // アクセス解析を送信
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * リストアダプタ。
     */
    private class ListAdapter extends ArrayAdapter<RssSelectInfo>{

        private LayoutInflater inflater;

        /**
         * Passes 0 as the layout resource because getView inflates rows itself and never relies on
         * the default view.
         */
        public ListAdapter(Context context, List<RssSelectInfo> valueList) {
            super(context, 0, valueList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the list supplies one; otherwise inflates
            // rss_select_list_row without a parent.
            if (view == null) {
                view = inflater.inflate(R.layout.rss_select_list_row, null);
            }

            // Items come from the list given to the constructor, in the order built in onCreate.
            final RssSelectInfo info = getItem(position);
            if (info != null) {
                // ブロガー名
                TextView rssNameTextView = (TextView)view.findViewById(R.id.rssName);
                rssNameTextView.setText(info.blogName);

                // チェックボックス
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.selectRssCheckBox);

                // リスナ解除
                checkBox.setOnCheckedChangeListener(null);

                // データベースに存在しているかどうかチェック
                if (getDbHelper().isTabDetailInfoExist(info.tabId, info.blogRss)) {
                    // The old listener was cleared first, so that setting the state from the
                    // database does not fire a recycled row's listener and add or delete a record
                    // for a different item.
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // 変更時の処理
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Writes each user tick or untick straight to the database for this row's tab
                    // and feed URL.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 変更された場合
                        if (isChecked) {
                            // 選択を追加
                            getDbHelper().addTabDetail(info.tabId, info.blogRss, info.blogName);
                        } else {
                            // 選択から削除
                            getDbHelper().deleteTabDetail(info.tabId, info.blogRss);
                        }
                    }
                });
            }

            return view;
        }
    }

    /**
     * タブ選択用のタブ情報
     */
    private class RssSelectInfo {
        // どのタブに紐づいているものか
        String tabId;
        // rss
        String blogRss;
        // ブロガー名
        String blogName;
    }

}
