/*
 * Holds one tab's record with empty-string defaults and answers type and display questions by
 * comparing its string fields.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

/**
 * タブ情報のレコードクラス。
 *
 */
public class TabInfoEntity {
    public TabInfoEntity() {
        tabId = "";
        tabName = "";
        type = "";
        rss = "";
    }

    /** タブのID */
    public String tabId;
    /** タブ名称 */
    public String tabName;
    /** 1:新着用 2:全材料用  */
    public String type;
    /** RSSのURL */
    public String rss;

    /**新着タブ判定*/
    public boolean isTypeNew() {
        return DbOpenHelper.TAB_TYPE.NEW.equals(type);
    }
    /**全材料タブ判定*/
    public boolean isTypeAll() {
        return DbOpenHelper.TAB_TYPE.ALL.equals(type);
    }

    /**
     * 進捗度合を詳細に表示するかどうかの判定
     *   trueは詳細に表示する。
     *   falseはサマリで表示する。
     *
     * @return 詳細に表示する場合true
     */
    boolean isProgressDetailDisp() {
        // Only tab id TAB_1 is shown as a summary; every other id, including the empty default, is
        // shown in detail.
        return !"TAB_1".equals(tabId);
    }

}
