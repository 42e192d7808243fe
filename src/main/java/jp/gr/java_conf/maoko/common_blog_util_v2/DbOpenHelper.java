/*
 * Stores an app's blog-reader settings and bookmarks in a local SQLite database. The class is an
 * SQLiteOpenHelper that creates four tables: tab master, tab detail, RSS master and bookmark. Its
 * public methods all reach the database through one lazily opened writable handle. Most writes
 * delete any matching row and then insert, so a repeated key replaces the stored row instead of
 * adding a duplicate. Tab tables can be dropped and rebuilt with one default tab, and bookmarks
 * can be read back in one of four sort orders.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class DbOpenHelper extends SQLiteOpenHelper {
   /**
    * Passed to the superclass as the schema version. onUpgrade only logs when it differs from the
    * stored version.
    */
   private static final int DB_VERSION = 1;

   /** RSS IDマスター */
   private static final String TABLE_RSS_MASTER = "rss_master_table";
   private static final String DROP_RSS_MASTER_TABLE = "drop table " + TABLE_RSS_MASTER
         + ";";
   private static final String CREATE_RSS_MASTER_TABLE = "create table rss_master_table"
         + " ( blog_rss text primary key, blog_name text , order_no integer);";

   /** TABマスタ */
   private static final String TABLE_NAME_TAB_MASTER = "tab_master_table";
   private static final String DROP_TAB_MASTER_TABLE = "drop table " + TABLE_NAME_TAB_MASTER
         + ";";
   private static final String CREATE_TAB_MASTER_TABLE = "create table tab_master_table"
         + " ( tab_id text primary key, tab_name text , type integer, order_no integer);";

   /** TAB詳細情報 */
   private static final String TABLE_NAME_TAB_DETAIL = "tab_detail_table";
   private static final String DROP_TAB_DETAIL_TABLE = "drop table " + TABLE_NAME_TAB_DETAIL
         + ";";

   private static final String CREATE_TAB_DETAIL_TABLE = "create table tab_detail_table"
         + " ( tab_id text,  blog_rss text,  blog_name text, order_no integer);";

   /** 列名（値の登録用） */
   private static final class Tab {
      /** tab id */
      public static final String TAB_ID = "TAB_ID";
      /** tab type */
      public static final String TYPE = "TYPE";
      /** tab name */
      public static final String TAB_NAME = "TAB_NAME";
      /** blog rss adress */
      public static final String BLOG_RSS = "BLOG_RSS";
      /** blog name */
      public static final String BLOG_NAME = "BLOG_NAME";
   }

   /**
    * Values are stored in the integer type column. SQLite converts text such as "2" to the integer
    * 2 there, and getString reads it back as "2", so the comparisons in TabInfo still match.
    */
   public static final class TAB_TYPE {
      public static final String NEW = "1";
      public static final String ALL = "2";
   }

   /** ブックマーク */
   private static final String TABLE_NAME_BOOKMARK = "bookmark_table";
   private static final String BOOKMARK_TABLE = "bookmark_table ";
   /**
    * Built from the Bookmark column constants so that queries and inserts use the same names. link
    * is the primary key.
    */
   private static final String CREATE_BOOKMARK_TABLE = "create table "
         + BOOKMARK_TABLE
         + "( " + Bookmark.Link + " text primary key, " + Bookmark.Title + " text, "
         + Bookmark.BlogName + " text , " + Bookmark.BlogDate + " text , "
         + Bookmark.BaseUrl + " text , " + Bookmark.TourokuNichiji + " text"
         + ");";

   /** In DB,  field of Bookmark info */
   private static final class Bookmark {
      public static final String Link = "link";
      public static final String Title = "title";
      public static final String BlogName = "blog_name";
      public static final String BlogDate = "blog_date";
      public static final String BaseUrl = "base_url";
      public static final String TourokuNichiji = "bookmark_add_date";
   }

   private Activity activity;
   private SQLiteDatabase database;

   public DbOpenHelper(Context context, Activity activity) {
      // The database file name is derived from the activity, so each activity-derived name gets
      // its own file ending in "_v2.db".
      super(context, getDbName(activity), null, DB_VERSION);
      this.activity = activity;
   }

   private static String getDbName(Activity activity) {
      return Util.getContextName(activity) + "_v2.db";
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      Log.i("MAOKO_APP", "Create Table Start");
      // Creates the three tab tables and the default tab before the bookmark table. Runs only when
      // the database file is first created.
      createTabInfo(db);

      db.execSQL(CREATE_BOOKMARK_TABLE);
      Log.i("MAOKO_APP", "Create Table End");
   }

   /**
    * Drops and recreates only the tab and RSS tables, leaving bookmarks untouched. A plain drop
    * table fails if the table is missing, so all three tables must exist beforehand.
    */
   public void resetTabInfo() {
      getDatabase().execSQL(DROP_TAB_MASTER_TABLE);
      getDatabase().execSQL(DROP_TAB_DETAIL_TABLE);
      getDatabase().execSQL(DROP_RSS_MASTER_TABLE);
      createTabInfo(getDatabase());
   }

   private void createTabInfo(SQLiteDatabase db) {
      db.execSQL(CREATE_TAB_MASTER_TABLE);
      db.execSQL(CREATE_TAB_DETAIL_TABLE);
      db.execSQL(CREATE_RSS_MASTER_TABLE);

      // Seeds the single default tab, "TAB_5", as an ALL type tab with a fixed display name.
      // resetTabInfo runs this again, so the tab comes back after each reset.
      TabInfo tabInfo5 = new TabInfo();
      tabInfo5.tabId = "TAB_5";
      tabInfo5.tabName = "\u30ab\u30b9\u30bf\u30e0";
      tabInfo5.type = TAB_TYPE.ALL;

      addTabInfo(db, tabInfo5);

   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Does not change the schema; a version change is only logged and the existing tables are
      // kept.
      Log.w("MAOKO_APP", "version mismatch : " + oldVersion + " to "
            + newVersion);

   }

   /**
    * Opens the writable database on first use and caches it in the field, so all later calls share
    * one handle.
    */
   private SQLiteDatabase getDatabase() {
      if (database == null) {
         database = getWritableDatabase();
      }
      return database;
   }

   // //////////////////////////////
   // /////////// TAB ///////////////
   // //////////////////////////////

   /**
    * TAB詳細情報を追加
    * 
    * @param tabId
    * @param blogRss
    * @param blogName
    */
   public void addTabDetail(String tabId, String blogRss, String blogName) {
      SQLiteDatabase database = getDatabase();
      addTabDetail(database, tabId, blogRss, blogName);
   }

   private void addTabDetail(SQLiteDatabase database, String tabId, String blogRss,
         String blogName) {

      ContentValues values = new ContentValues();

      values.put(Tab.TAB_ID, tabId);
      values.put(Tab.BLOG_RSS, blogRss);
      values.put(Tab.BLOG_NAME, blogName);

      // Deleting the same (tabId, blogRss) pair first turns the insert into a replace, because the
      // detail table has no key to reject duplicates.
      deleteTabDetail(database, tabId, blogRss);

      database.insert(TABLE_NAME_TAB_DETAIL, null, values);

   }

   public void deleteTabDetail(String tabId, String blogRss) {
      SQLiteDatabase database = getDatabase();
      deleteTabDetail(database, tabId, blogRss);
   }

   private void deleteTabDetail(SQLiteDatabase database, String tabId, String blogRss) {
      // String.valueOf turns a null tabId into the text "null", so the delete then matches that
      // literal instead of nothing.
      database.delete(TABLE_NAME_TAB_DETAIL, "tab_id = ? and blog_rss = ? ",
            new String[] { String.valueOf(tabId), blogRss });
   }

   private void deleteTabDetailList(SQLiteDatabase database, String tabId) {
      database.delete(TABLE_NAME_TAB_DETAIL, "tab_id = ? ", new String[] {
         String.valueOf(tabId) });
   }

   /**
    * tabIdに紐づくTAB詳細とTAB情報を削除
    * 
    * @param tabId
    */
   public void deleteTabInfo(String tabId) {
      // Removes the tab's master row first and then all of its detail rows. The two deletes run as
      // separate statements, not in one transaction.
      SQLiteDatabase database = getDatabase();
      // TAB削除
      deleteTabInfo(database, tabId);
      // データベースから削除
      deleteTabDetailList(database, tabId);
   }

   /**
    * tabIdをキーに、RSS情報をMapにして取得します。
    * 
    * @param tabId
    * @return RSS情報
    */
   public LinkedHashMap<String, TabDetailInfo> getTabDetailInfoMapByBlogRss(String tabId) {
      // The LinkedHashMap keeps the query's order_no order. If two rows share a blogRss, the later
      // row replaces the earlier one, and a null blogRss becomes the key "null".
      List<TabDetailInfo> rssInfoList = getTabDetailInfoListByTabId(tabId);
      LinkedHashMap<String, TabDetailInfo> rssInfoMap = new LinkedHashMap<String, TabDetailInfo>();
      for (TabDetailInfo info : rssInfoList) {
         rssInfoMap.put(String.valueOf(info.blogRss), info);
      }
      return rssInfoMap;

   }

   public List<TabDetailInfo> getTabDetailInfoListByTabId(String tabId) {
      List<TabDetailInfo> tabDetailInfoList = new LinkedList<TabDetailInfo>();

      Cursor cursor = null;

      try {
         // Only rows for this tab are read, sorted by order_no. Inserts here never set order_no,
         // so rows with equal or missing order_no have no guaranteed relative order.
         cursor = getDatabase().query(TABLE_NAME_TAB_DETAIL, new String[] { "tab_id",
               "blog_rss", "blog_name", "order_no" },
               "tab_id = ? ", new String[] { String.valueOf(tabId) }, null, null,
               "order_no  ASC");
         // リストにデータを追加
         while (cursor.moveToNext()) {
            TabDetailInfo info = new TabDetailInfo();
            // tabName is not read here; TabDetailInfo.tabName stays null.
            info.tabId = cursor.getString(0);
            info.blogRss = cursor.getString(1);
            info.blogName = cursor.getString(2);
            tabDetailInfoList.add(info);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return tabDetailInfoList;
   }

   public boolean isTabDetailInfoExist(String tabId, String blogRss) {
      Cursor cursor = null;

      try {
         cursor = getDatabase().query(TABLE_NAME_TAB_DETAIL, new String[] { "tab_id",
               "blog_rss", "blog_name", "order_no" },
               "tab_id = ? and blog_rss = ?",
               new String[] { String.valueOf(tabId), blogRss }, null, null,
               "order_no  ASC");
         // Returns true when at least one detail row matches both the tab and the feed URL. The
         // row's values are not read.
         if (cursor.moveToNext()) {
            return true;
         } else {
            return false;
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   public void addRssMasterInfo(String blogRss, String blogName) {
      addRssMasterInfo(getDatabase(), blogRss, blogName);
   }

   public void addRssMasterInfo(Collection<RssMasterInfo> rssMasters) {
      SQLiteDatabase database = getDatabase();
      // Wraps every delete-and-insert pair in one transaction, so the whole collection is written
      // in a single commit instead of one commit per feed.
      database.execSQL("BEGIN");
      for (RssMasterInfo mas : rssMasters) {
         addRssMasterInfo(database, mas.blogRss, mas.blogName);
      }
      database.execSQL("COMMIT");
   }

   public void addRssMasterInfo(SQLiteDatabase database, String blogRss, String blogName) {

      ContentValues values = new ContentValues();

      values.put(Tab.BLOG_RSS, blogRss);
      values.put(Tab.BLOG_NAME, blogName);

      // blog_rss is the primary key. Deleting first makes the insert replace an existing feed's
      // name instead of failing on the key.
      deleteRssMasterInfo(database, blogRss);

      database.insert(TABLE_RSS_MASTER, null, values);

   }

   public void deleteRssMasterInfo(SQLiteDatabase database, String blogRss) {
      database.delete(TABLE_RSS_MASTER, "blog_rss = ? ", new String[] { blogRss });
   }

   public void deleteAllRssMasterInfo() {
      getDatabase().delete(TABLE_RSS_MASTER, "", new String[] {});
   }

   public List<RssMasterInfo> getRssMasterInfoList() {
      List<RssMasterInfo> rssMasters = new LinkedList<RssMasterInfo>();

      Cursor cursor = null;

      try {
         cursor = getDatabase().query(TABLE_RSS_MASTER, new String[] { "blog_rss",
               "blog_name", "order_no" },
               null, null, null, null,
               " blog_name  ASC");
         // リストにデータを追加
         while (cursor.moveToNext()) {
            String blogRss = cursor.getString(0);
            String blogName = cursor.getString(1);

            RssMasterInfo out = new RssMasterInfo();
            out.blogRss = blogRss;
            out.blogName = blogName;

            rssMasters.add(out);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return rssMasters;
   }

   /**
    * TAB情報を追加
    * 
    * @param tabInfo
    */
   public void addTabInfo(TabInfo tabInfo) {
      SQLiteDatabase database = getDatabase();
      addTabInfo(database, tabInfo);
   }

   private void addTabInfo(SQLiteDatabase database, TabInfo tabInfo) {

      ContentValues values = new ContentValues();

      values.put(Tab.TAB_ID, tabInfo.tabId);
      values.put(Tab.TAB_NAME, tabInfo.tabName);
      // tab_id is the primary key. SQLiteDatabase.insert returns -1 on a conflict rather than
      // throwing, so adding an existing id leaves the stored tab unchanged; use updateTabInfo to
      // change it.
      values.put(Tab.TYPE, tabInfo.type);

      database.insert(TABLE_NAME_TAB_MASTER, null, values);

   }

   public void updateTabInfo(TabInfo tabInfo) {
      SQLiteDatabase database = getDatabase();
      updateTabInfo(database, tabInfo);
   }

   private void updateTabInfo(SQLiteDatabase database, TabInfo tabInfo) {

      ContentValues values = new ContentValues();

      values.put(Tab.TAB_ID, tabInfo.tabId);
      values.put(Tab.TAB_NAME, tabInfo.tabName);
      values.put(Tab.TYPE, tabInfo.type);

      // Matches on tab_id. If no row has that id, nothing is written and no new row is created.
      database.update(TABLE_NAME_TAB_MASTER, values, "tab_id = ? ", new String[] {
         String.valueOf(tabInfo.tabId) });

   }

   private void deleteTabInfo(SQLiteDatabase database, String tabId) {
      database.delete(TABLE_NAME_TAB_MASTER, "tab_id = ? ", new String[] { String
            .valueOf(tabId) });
   }

   /**
    * 指定したIDのTABを取得する。
    * 
    * @param database
    * @param tabId
    * @return TAB情報（存在しない場合はnull）
    */
   public TabInfo getTabInfoByTabId(SQLiteDatabase database, String tabId) {
      Cursor cursor = null;

      // TAB情報
      try {
         cursor = database.query(TABLE_NAME_TAB_MASTER, new String[] { "tab_id",
               "tab_name", "type", "order_no" },
               "tab_id = ?", new String[] { String.valueOf(tabId) }, null, null,
               "order_no  ASC");

         // Returns inside the first pass, so the result is the first matching row, or null when
         // none matches. The finally block still closes the cursor.
         while (cursor.moveToNext()) {
            TabInfo info = new TabInfo();
            info.tabId = cursor.getString(0);
            info.tabName = cursor.getString(1);
            info.type = cursor.getString(2);
            return info;
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }
      return null;
   }

   public List<TabInfo> getTabInfoList() {
      List<TabInfo> tabInfoList = new LinkedList<TabInfo>();

      Cursor cursor = null;

      try {
         cursor = getDatabase().query(TABLE_NAME_TAB_MASTER, new String[] {
            "tab_id", "tab_name", "type", "order_no" },
               null, null, null, null,
               "tab_id ASC, order_no  ASC");
         // リストにデータを追加
         while (cursor.moveToNext()) {
            TabInfo tabInfo = new TabInfo();
            tabInfo.tabId = cursor.getString(0);
            tabInfo.tabName = cursor.getString(1);
            tabInfo.type = cursor.getString(2);

            tabInfoList.add(tabInfo);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return tabInfoList;
   }

   /**
    * TAB情報
    */
   public static class TabInfo {
      String tabId;
      /** タブ名 */
      String tabName;
      String type;

      /**
       * Compares against the TAB_TYPE text constants. A null type makes both isTypeNew and
       * isTypeAll return false.
       */
      boolean isTypeNew() {
         return TAB_TYPE.NEW.equals(type);
      }

      boolean isTypeAll() {
         return TAB_TYPE.ALL.equals(type);
      }

      /**
       * Returns false only for the tab whose id is exactly "TAB_1"; every other id, including
       * null, returns true.
       */
      boolean isProgressDetailDisp() {
         return !"TAB_1".equals(tabId);
      }

   }

   public static class TabDetailInfo {
      String tabId;
      String tabName;
      String blogRss;
      String blogName;
   }

   public static class RssMasterInfo {
      String blogRss;
      String blogName;
   }

   /** ブックマークINFO */
   public static class BookmarkInfo {

      String link;

      /** タイトル */
      String title;

      /** ブログ名 */
      String blogName;
      /** ブログ日付 */
      String blogDate;
      /** ベースURL(html) */
      String baseUrl;

      /** 登録日時 */
      String tourokuNichiji;
   }

   public static enum BookmarkOrder {
      TOUROKU_NEW,
      TOUROKU_OLD,
      BLOGDATE_NEW,
      BLOGDATE_OLD;
   }

   public List<BookmarkInfo> getBookmarkInfoList(BookmarkOrder bookmarkOrder) {
      List<BookmarkInfo> bookmarkList = new LinkedList<BookmarkInfo>();

      Cursor cursor = null;

      try {

         // Starts with the newest-first add-date order. The switch then sets the order for each of
         // the four enum values; a null bookmarkOrder throws NullPointerException at the switch.
         String order = " " + Bookmark.TourokuNichiji + " DESC ";
         switch (bookmarkOrder) {
            case TOUROKU_NEW:// 登録日時(新)
               // Add dates are stored as fixed-width yyyyMMddHHmmss text, so text order equals
               // time order. For example, a bookmark stored at 12:00:00 gets …120000 and one
               // stored at 09:30:00 gets …093000, and DESC puts the 12:00:00 one first.
               order = " " + Bookmark.TourokuNichiji + " DESC ";
               break;
            case TOUROKU_OLD:// 登録日時(旧)
               order = " " + Bookmark.TourokuNichiji + " ASC ";
               break;
            case BLOGDATE_NEW:// ブログ記事日付(新)
               // blog_date is sorted as stored text, so the result matches date order only if
               // every stored date uses the same fixed-width format.
               order = " " + Bookmark.BlogDate + " DESC ";
               break;
            case BLOGDATE_OLD:
               order = " " + Bookmark.BlogDate + " ASC ";
               break;
         }

         cursor = getDatabase()
               .query(
                     TABLE_NAME_BOOKMARK,
                     new String[] {
                        Bookmark.Link,
                        Bookmark.Title,
                        Bookmark.BlogName,
                        Bookmark.BlogDate,
                        Bookmark.BaseUrl,
                        Bookmark.TourokuNichiji },
                     null, null, null, null,
                     order);
         // リストにデータを追加
         while (cursor.moveToNext()) {

            BookmarkInfo info = new BookmarkInfo();
            info.link = cursor.getString(0);
            info.title = cursor.getString(1);
            info.blogName = cursor.getString(2);
            info.blogDate = cursor.getString(3);
            info.baseUrl = cursor.getString(4);

            info.tourokuNichiji = cursor.getString(5);

            bookmarkList.add(info);
         }
      } finally {

         if (cursor != null) {
            cursor.close();
         }

      }

      return bookmarkList;

   }

   public void addBookmarkInfo(Top_Menu.ReportInfo reportInfo) {

      ContentValues values = new ContentValues();

      values.put(Bookmark.Link, reportInfo.link);
      values.put(Bookmark.Title, reportInfo.title);
      // The report's subject is stored as the bookmark's blog name.
      values.put(Bookmark.BlogName, reportInfo.subject);
      values.put(Bookmark.BlogDate, reportInfo.date);
      values.put(Bookmark.BaseUrl, reportInfo.baseUrl);
      Calendar cal = Calendar.getInstance();
      cal.setLenient(false);
      Date nowDate = cal.getTime();
      // Formats the current local time as 14 digits, most significant field first, which the
      // add-date orders in getBookmarkInfoList rely on.
      SimpleDateFormat nichijiYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
      values.put(Bookmark.TourokuNichiji, nichijiYMDHMS.format(nowDate));

      SQLiteDatabase database = getDatabase();
      // link is the primary key. Deleting first replaces an existing bookmark, which also
      // refreshes its add date to now and moves it to the top of the newest-first list.
      deleteBookmarkInfo(database, reportInfo.link);

      database.insert(TABLE_NAME_BOOKMARK, null, values);

   }

   public void deleteBookmarkInfo(String link) {
      deleteBookmarkInfo(getDatabase(), link);
   }

   public void deleteBookmarkInfo(SQLiteDatabase database, String link) {
      // String.valueOf makes a null link match the text "null" rather than failing.
      database.delete(TABLE_NAME_BOOKMARK, Bookmark.Link + " = ? ", new String[] { String
            .valueOf(link) });
   }

   public void deleteBookmarkInfoAll() {
      // A null where clause deletes every bookmark row; the table itself stays.
      getDatabase().delete(TABLE_NAME_BOOKMARK, null, null);
   }

}
