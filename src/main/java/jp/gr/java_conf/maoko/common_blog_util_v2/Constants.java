/*
 * Holds constants shared across the app; the private constructor prevents instantiation.
 */
package jp.gr.java_conf.maoko.common_blog_util_v2;

/**
 * DESCRIPTION - 共通の定数を保持するクラスです。
 *
 */
public class Constants {

    public static final String LOG_TAG = "BLOG_APP";


    /**
     * コンストラクタです。
     *
     */
    private Constants(){
		// 何もしない
	}

}
