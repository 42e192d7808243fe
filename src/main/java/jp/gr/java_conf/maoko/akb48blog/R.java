package jp.gr.java_conf.maoko.akb48blog;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int background_botton_layout_row=0x7f020000;
        public static final int background_report_bookmark=0x7f020001;
        public static final int background_report_row=0x7f020002;
        public static final int background_report_suguyomeru=0x7f020003;
        public static final int background_report_title=0x7f020004;
        public static final int button=0x7f020005;
        public static final int button_press=0x7f020006;
        public static final int button_selector=0x7f020007;
        public static final int ic_action_search=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int shape_tab=0x7f02000b;
    }
    public static final class id {
        public static final int blogDate=0x7f080005;
        public static final int blogName=0x7f080004;
        public static final int bookmarkLayout=0x7f080020;
        public static final int bookmarkSelectListView=0x7f080001;
        public static final int bookmarkText=0x7f080021;
        public static final int bottomButton=0x7f08001b;
        public static final int cancelButton=0x7f08002f;
        public static final int content1=0x7f08000b;
        public static final int content2=0x7f08000d;
        public static final int content3=0x7f08000f;
        public static final int content4=0x7f080011;
        public static final int content5=0x7f080013;
        public static final int downButton=0x7f08001d;
        public static final int footer=0x7f080006;
        public static final int header=0x7f080009;
        public static final int layout_root=0x7f080029;
        public static final int listView1=0x7f08000c;
        public static final int listView2=0x7f08000e;
        public static final int listView3=0x7f080010;
        public static final int listView4=0x7f080012;
        public static final int listView5=0x7f080014;
        public static final int okButton=0x7f08002e;
        public static final int orderStateTextView=0x7f080000;
        public static final int radiobutton_all=0x7f08002d;
        public static final int radiobutton_new=0x7f08002c;
        public static final int radiogroup=0x7f08002b;
        public static final int readyOKLayout=0x7f080022;
        public static final int readyOKText=0x7f080023;
        public static final int readyWebViewPlayer01=0x7f080015;
        public static final int readyWebViewPlayer02=0x7f080016;
        public static final int readyWebViewPlayer03=0x7f080017;
        public static final int readyWebViewPlayer04=0x7f080018;
        public static final int ready_web_view_root=0x7f080019;
        public static final int reportTitle=0x7f08001f;
        public static final int rssName=0x7f080027;
        public static final int rssSelectListView=0x7f080026;
        public static final int rssSelectTabName=0x7f080025;
        public static final int selectRssCheckBox=0x7f080028;
        public static final int tabLayoutMainView=0x7f080008;
        public static final int tabListView=0x7f080030;
        public static final int tabText=0x7f08002a;
        public static final int tabTitle=0x7f080031;
        public static final int tabType=0x7f080032;
        public static final int tabhost=0x7f08000a;
        public static final int title=0x7f080002;
        public static final int topButton=0x7f08001a;
        public static final int tourokuNIchiji=0x7f080003;
        public static final int upButton=0x7f08001c;
        public static final int updateInfo=0x7f080024;
        public static final int webViewLayout=0x7f08001e;
        public static final int webview=0x7f080007;
    }
    public static final class layout {
        public static final int bookmark_select_list=0x7f030000;
        public static final int bookmark_select_list_row=0x7f030001;
        public static final int image_web_view=0x7f030002;
        public static final int main=0x7f030003;
        public static final int ready_web_view=0x7f030004;
        public static final int report_row=0x7f030005;
        public static final int rss_select_list=0x7f030006;
        public static final int rss_select_list_row=0x7f030007;
        public static final int tab_edit_dialog=0x7f030008;
        public static final int tab_list=0x7f030009;
        public static final int tab_list_row=0x7f03000a;
        public static final int web_view=0x7f03000b;
    }
    public static final class string {
        public static final int action_settings=0x7f040002;
        public static final int app_name=0x7f040001;
        public static final int ga_trackingId=0x7f040000;
        public static final int hello_world=0x7f040003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
