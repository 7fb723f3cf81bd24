/*
 * Holds the app's shared constants: storage paths under the package data directory, push-server
 * URL templates built from one base address, message codes, database keys, and two lookup maps
 * plus one list that a static block fills when the class first loads. The maps turn a category,
 * site or item key into a string or drawable resource ID, and DataOperator.updateCategory reads
 * the string map to decide whether a label is still the default. Derived values are computed once
 * at class initialization, so reassigning a non-final field later does not change anything already
 * built from it.
 */
package com.meldevex.android.util;

import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;
import java.util.HashMap;

public class Consts {
    //file path
    public static String ROOT_DIR = "/data/data/com.raldadex.appmanager.security";
    /**
     * Built from ROOT_DIR when the class loads; since ROOT_DIR is not final, reassigning it
     * afterwards leaves CONFIG_DIR, THUMBNAIL_DIR and APP_PUSH_ICON_DIR under the old root, e.g.
     * still /data/data/com.raldadex.appmanager.security/config.
     */
    public static String CONFIG_DIR = ROOT_DIR + "/config";
    public static String THUMBNAIL_DIR = ROOT_DIR + "/thumbnail";
    public static String APP_PUSH_ICON_DIR = ROOT_DIR + "/app_push_icons";
    
    /**
     * The value is in milliseconds: 30 * 1000 = 30000.
     */
    public static final int CONNECTION_TIMEOUT = 30 * 1000;// 30 second connection timeout
    // the system property "appmanager.server" points the app at another push server
    public static final String SERVER = System.getProperty("appmanager.server", "http://203.0.113.10");
    //url
    public static final String APP_PUSH_URL = SERVER + "/superappmanager/apppush.php?market=" + (Config.OTHER_MARKET ? "out_china" : "china");
    /**
     * APP_PUSH_URL above fixes its market query from Config.OTHER_MARKET at load time (false gives
     * "?market=china", true gives "?market=out_china"); this and the next two are String.format
     * patterns, so formatting this one with "abc" yields SERVER + "/superappmanager/res/abc".
     */
    public static final String APP_PUSH_URL_UPGRADE =
            SERVER + "/superappmanager/res/%s";
    /**
     * Same resource path with ".png" appended, so formatting with "abc" requests SERVER +
     * "/superappmanager/res/abc.png"; pass the name without an extension or it ends up doubled.
     */
    public static final String APP_PUSH_URL_REQUEST_PICTURE =
            SERVER + "/superappmanager/res/%s.png";
    
    /**
     * Identical pattern to APP_PUSH_URL_UPGRADE, so both expand the same argument to the same
     * address.
     */
    public static final String APP_PUSH_APP_URL = SERVER + "/superappmanager/res/%s";
    /**
     * The seven message codes run from -2 to 4 with no repeats, so one switch over them can tell
     * every case apart; only the two network codes are negative.
     */
    public static final int MSG_NETWORK_ERROR = -2;
    public static final int MSG_NONETWORK = -1;
    public static final int MSG_REQUEST_PIC = 0;
    public static final int MSG_REQUEST_AUDIO = 1;
    public static final int MSG_PARSE_PIC = 2;
    public static final int MSG_PARSE_AUDIO = 3;
    public static final int MSG_PARSE_PICTURE = 4;
    //app push prefix key in DB
    public static final String APP_PUSH_ITEM_PREFIX = "meldevex.key.apppush";
    //category key in DB
    public static final String CATEGORY_QUICK_LINK_KEY = "web_quick";
    public static final String SHORTCUT_CATE_LABEL = "cate_label";
    public static final String SHORTCUT_CATE_KEY = "cate_key";
    public static final String SHORTCUT_CATE_PARENT = "cate_parent";
    //default add item
    public static final Data ADD_ITEM =
            new Data("meldevex.key.add", "0", "meldevex.key.add", "", "", 10);
    //category name
    public static HashMap<String, Integer> mDefaultCategoryString = new HashMap<String, Integer>();
    //category icon
    public static HashMap<String, Integer> mDefaultCategoryDrawable = new HashMap<String, Integer>();
    //category key which have no rename & remove option in action bar
    public static ArrayList<String> mNoRenameAndRemoveActionCategory;

    static {
        // Keys map to string resource IDs; for a key absent here get returns null, which
        // DataOperator.updateCategory treats as having no default label, so that category's label
        // is stored exactly as given.
        mDefaultCategoryString.put("application", R.string.navigate_application);
        mDefaultCategoryString.put("website", R.string.navigate_website);
        mDefaultCategoryString.put("file", R.string.navigate_file);
        mDefaultCategoryString.put("nav_system", R.string.navigate_system);
        mDefaultCategoryString.put("meldevex.key.add", R.string.option_add);
        mDefaultCategoryString.put("option_refresh", R.string.option_refresh);

        // Built-in app category keys; "communication" and "uncategory" have a string here but are
        // not in mNoRenameAndRemoveActionCategory, unlike the other eight.
        mDefaultCategoryString.put("uncategory", R.string.cate_app_uncategory);
        mDefaultCategoryString.put("system", R.string.cate_app_system);
        mDefaultCategoryString.put("games", R.string.cate_app_games);
        mDefaultCategoryString.put("books_reference", R.string.cate_app_books_reference);
        mDefaultCategoryString.put("business", R.string.cate_app_business);
        mDefaultCategoryString.put("communication", R.string.cate_app_communication);
        mDefaultCategoryString.put("entertainment", R.string.cate_app_entertainment);
        mDefaultCategoryString.put("lifestyle", R.string.cate_app_lifestyle);
        mDefaultCategoryString.put("social", R.string.cate_app_social);
        mDefaultCategoryString.put("tools", R.string.cate_app_tools);

        // The constant is used instead of the literal "web_quick" so this entry always matches
        // CATEGORY_QUICK_LINK_KEY.
        mDefaultCategoryString.put(CATEGORY_QUICK_LINK_KEY, R.string.cate_website_quick);
        mDefaultCategoryString.put("web_recommend", R.string.cate_website_recommend);
        mDefaultCategoryString.put("web_mobi_link", R.string.web_mobi_link);
        mDefaultCategoryString.put("web_pc_link", R.string.web_pc_link);
        mDefaultCategoryString.put("web_utility_link", R.string.web_utility_link);
        mDefaultCategoryString.put("web_en_link", R.string.web_en_link);

        mDefaultCategoryString.put("doc", R.string.cate_file_doc);
        mDefaultCategoryString.put("txt", R.string.cate_file_txt);
        mDefaultCategoryString.put("video", R.string.cate_file_video);
        mDefaultCategoryString.put("audio", R.string.cate_file_audio);
        mDefaultCategoryString.put("image", R.string.cate_file_image);

        mDefaultCategoryString.put("sys_task_cleaner", R.string.cate_sys_task_cleaner);
        mDefaultCategoryString.put("sys_cache_cleaner", R.string.cate_sys_cache_cleaner);
        mDefaultCategoryString.put("sys_history_cleaner", R.string.cate_sys_history_cleaner);

        // The drawable map covers only part of the string map: app categories other than
        // "uncategory", such as "games" or "tools", get no icon entry, so a lookup for them
        // returns null and callers need a fallback.
        mDefaultCategoryDrawable.put("application", R.drawable.navigate_application_icon);
        mDefaultCategoryDrawable.put("website", R.drawable.navigate_website_icon);
        mDefaultCategoryDrawable.put("nav_system", R.drawable.navigate_system_icon);
        mDefaultCategoryDrawable.put("file", R.drawable.navigate_file_icon);
        mDefaultCategoryDrawable.put("meldevex.key.add", R.drawable.add);
        mDefaultCategoryDrawable.put("option_refresh", R.drawable.refresh);
        
        mDefaultCategoryDrawable.put("uncategory", R.drawable.cate_app_uncategory_icon);

        // "web_recommend" and the five file types share default_icon, and "web_en_link" reuses
        // web_pc_link_icon, so several keys resolve to the same drawable.
        mDefaultCategoryDrawable.put(CATEGORY_QUICK_LINK_KEY, R.drawable.web_quick_link_icon);
        mDefaultCategoryDrawable.put("web_recommend", R.drawable.default_icon);
        mDefaultCategoryDrawable.put("web_mobi_link", R.drawable.web_mobi_link_icon);
        mDefaultCategoryDrawable.put("web_pc_link", R.drawable.web_pc_link_icon);
        mDefaultCategoryDrawable.put("web_utility_link", R.drawable.web_utility_link_icon);
        mDefaultCategoryDrawable.put("web_en_link", R.drawable.web_pc_link_icon);

        mDefaultCategoryDrawable.put("doc", R.drawable.default_icon);
        mDefaultCategoryDrawable.put("txt", R.drawable.default_icon);
        mDefaultCategoryDrawable.put("video", R.drawable.default_icon);
        mDefaultCategoryDrawable.put("audio", R.drawable.default_icon);
        mDefaultCategoryDrawable.put("image", R.drawable.default_icon);

        mDefaultCategoryDrawable.put("sys_cache_cleaner", R.drawable.sys_cache_cleaner);
        mDefaultCategoryDrawable.put("sys_history_cleaner", R.drawable.sys_history_cleaner);
        mDefaultCategoryDrawable.put("sys_task_cleaner", R.drawable.sys_task_cleaner);

        mDefaultCategoryDrawable.put("www.google.com", R.drawable.google);
        mDefaultCategoryDrawable.put("www.youtube.com", R.drawable.youtube);
        mDefaultCategoryDrawable.put("www.ebay.com", R.drawable.ebay);
        mDefaultCategoryDrawable.put("www.amazon.com", R.drawable.amazon);
        mDefaultCategoryDrawable.put("news.yahoo.com", R.drawable.yahoo);
        mDefaultCategoryDrawable.put("www.facebook.com", R.drawable.facebook);
        mDefaultCategoryDrawable.put("www.twitter.com", R.drawable.twiteer);
        mDefaultCategoryDrawable.put("www.cnn.com", R.drawable.cnn);
        mDefaultCategoryDrawable.put("www.msnbc.msn.com", R.drawable.msnbc);

        // Two different hosts in this group map to the same drawable, so the map is many-to-one
        // and cannot be reversed to find a host from an icon.
        mDefaultCategoryDrawable.put("www.gmail.com", R.drawable.gmail);
        mDefaultCategoryDrawable.put("3g.sina.cn", R.drawable.sina);
        mDefaultCategoryDrawable.put("info.3g.qq.com", R.drawable.qq);
        mDefaultCategoryDrawable.put("wap.sohu.com", R.drawable.sohu);
        mDefaultCategoryDrawable.put("3g.sina.com.cn", R.drawable.sina);
        mDefaultCategoryDrawable.put("wap.baidu.com", R.drawable.baidu);
        mDefaultCategoryDrawable.put("wap.soso.com", R.drawable.soso);

        mDefaultCategoryDrawable.put("3g.mop.com", R.drawable.mop);
        mDefaultCategoryDrawable.put("m.renren.com", R.drawable.renren);
        mDefaultCategoryDrawable.put("wap.kaixin001.com", R.drawable.kaixin);
        mDefaultCategoryDrawable.put("m.taobao.com", R.drawable.taobao);
        mDefaultCategoryDrawable.put("m.360buy.com", R.drawable.web360buy);
        mDefaultCategoryDrawable.put("m.lashou.com", R.drawable.lashou);
        mDefaultCategoryDrawable.put("wap.dianping.com", R.drawable.dianping);
        mDefaultCategoryDrawable.put("wap.fantong.com", R.drawable.fantong);
        mDefaultCategoryDrawable.put("wap.58.com", R.drawable.web58);
        mDefaultCategoryDrawable.put("3g.youku.com", R.drawable.youku);
        mDefaultCategoryDrawable.put("wap.tudou.com", R.drawable.tudou);
        mDefaultCategoryDrawable.put("m.goapk.com", R.drawable.goapk);
        mDefaultCategoryDrawable.put("m.hiapk.com", R.drawable.hiapk);
        mDefaultCategoryDrawable.put("bbs.gfan.com", R.drawable.gfan);

        // Recommended-site keys join the prefix and host with no separator: "meldevex.key.recommend"
        // plus "3g.mop.com" gives "meldevex.key.recommend3g.mop.com".
        mDefaultCategoryDrawable.put("meldevex.key.recommend3g.mop.com", R.drawable.recommend_mop);
        // These recommend_ drawables differ from the plain host entries above, so the same host
        // shows a different icon depending on whether the plain or the prefixed key is looked up.
        mDefaultCategoryDrawable.put("meldevex.key.recommend3g.sina.cn", R.drawable.recommend_sina);
        mDefaultCategoryDrawable
                .put("meldevex.key.recommend3g.youku.com", R.drawable.recommend_youku);
        mDefaultCategoryDrawable.put("meldevex.key.recommendm.goapk.com", R.drawable.recommend_goapk);
        mDefaultCategoryDrawable.put("meldevex.key.recommendm.hiapk.com", R.drawable.recommend_hiapk);
        mDefaultCategoryDrawable
                .put("meldevex.key.recommendm.renren.com", R.drawable.recommend_renren);
        mDefaultCategoryDrawable
                .put("meldevex.key.recommendm.taobao.com", R.drawable.recommend_taobao);
        mDefaultCategoryDrawable
                .put("meldevex.key.recommendwap.baidu.com", R.drawable.recommend_baidu);
        mDefaultCategoryDrawable.put("meldevex.key.recommendwap.dianping.com",
                R.drawable.recommend_dianping);
        mDefaultCategoryDrawable
                .put("meldevex.key.recommendnews.yahoo.com", R.drawable.recommend_yahoo);
        mDefaultCategoryDrawable.put("meldevex.key.recommendwww.amazon.com",
                R.drawable.recommend_amazon);
        mDefaultCategoryDrawable.put("meldevex.key.recommendwww.ebay.com", R.drawable.recommend_ebay);
        mDefaultCategoryDrawable.put("meldevex.key.recommendwww.google.com",
                R.drawable.recommend_google);
        mDefaultCategoryDrawable.put("meldevex.key.recommendwww.youtube.com",
                R.drawable.recommend_youtube);

        // Created in the static block, so the field is null only until class initialization
        // finishes; it then holds eight built-in app category keys, each also present in
        // mDefaultCategoryString.
        mNoRenameAndRemoveActionCategory = new ArrayList<String>();
        mNoRenameAndRemoveActionCategory.add("system");
        mNoRenameAndRemoveActionCategory.add("tools");
        mNoRenameAndRemoveActionCategory.add("games");
        mNoRenameAndRemoveActionCategory.add("entertainment");
        mNoRenameAndRemoveActionCategory.add("social");
        mNoRenameAndRemoveActionCategory.add("business");
        mNoRenameAndRemoveActionCategory.add("books_reference");
        mNoRenameAndRemoveActionCategory.add("lifestyle");
    }

}
