/*
 * Imports dictionary entries into the data provider through DataOperator and reports progress to
 * an optional listener. Website entries are stored directly, and launcher apps are matched against
 * an application dictionary to pick a category. Each import loop calls maxValue once, then
 * currentProgress for every stored item with a zero-based index, then completed. The mCancel flag
 * is checked only after an item has been stored and reported. A cancelled run therefore keeps that
 * item and returns without calling completed. Subclasses supply the dictionary and decide when
 * analyze, analyzeSingle and cancel run.
 */
package com.meldevex.analyze.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.meldevex.android.data.Category;
import com.meldevex.android.data.DataItem;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.Utils;
import com.meldevex.android.xmlparser.ApplicationItem;
import com.meldevex.android.xmlparser.WebsiteItem;
import com.raldadex.appmanager.security.ApplicationContainer;
import com.raldadex.appmanager.security.HomeActivity;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the context, the cancel flag and the listener shared by both import paths; subclasses read
 * or set mCancel through cancel().
 */
public abstract class AnalyzeEngine {
    protected Context mContext;
    protected boolean mCancel;

    /**
     * Callbacks arrive on whatever thread runs the import. For a run of 3 items the calls are
     * maxValue(3), then currentProgress with 0, 1 and 2, then completed.
     */
    public interface AnalyzeProgressListener {
        public void maxValue(int totalSize);

        public void currentProgress(int position, String category,
                String packageName, String title);

        public void completed(String category);
    }

    protected AnalyzeProgressListener mListener;

    public void setAnalyzeProgressListener(AnalyzeProgressListener listener) {
        mListener = listener;
    }

    public abstract void analyze(String category);

    public abstract void cancel();

    public abstract void analyzeSingle(String category, String packageName);

    public AnalyzeEngine(Context c) {
        mContext = c;
        mCancel = false;
    }

    /**
     * Every element must be a WebsiteItem, because the loop casts without checking. An empty
     * dictionary reports maxValue(0) and then completed straight away.
     */
    protected void importWebsites(String category,
            ArrayList<DataItem> dictionary) {
        if (mListener != null) {
            mListener.maxValue(dictionary.size());
        }

        int i = 0;
        for (DataItem item : dictionary) {
            WebsiteItem w = (WebsiteItem) item;
            Data data = new Data();

            data.category = w.mKey;
            data.data1 = w.mAddress;
            // Quick-link addresses get the "meldevex.key.recommend" prefix in data1, and
            // WebsiteItemAdapter looks for that prefix when choosing an icon and stripping the
            // address.
            if (w.mKey.equals(Consts.CATEGORY_QUICK_LINK_KEY))
                data.data1 = "meldevex.key.recommend" + data.data1;
            data.data2 = w.mLabel;
            data.data3 = "";
            data.sync = "0";
            data.type = w.mType;
            DataOperator.insertNewData(mContext, data);

            if (mListener != null) {
                mListener.currentProgress(i, null, null, null);
            }

            i++;
            // The check comes after the insert and the progress call, so the item being processed
            // when cancel is set stays stored.
            if (mCancel) {
                return;
            }
        }

        if (mListener != null) {
            mListener.completed(category);
        }
    }

    /**
     * Stores launcher activities, limited to packageName when it is not null. A package that
     * already has a row is not inserted again; only a stored app-push value is rewritten.
     */
    protected void analyzeSingleApplications(String category,
            String packageName, ArrayList<DataItem> dictionary) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // With a package set, the query returns only that package's launcher activities; with null
        // it returns every launcher activity.
        if (packageName != null) {
            mainIntent.setPackage(packageName);
        }

        int i = 0;
        final PackageManager manager = mContext.getPackageManager();
        final List<ResolveInfo> apps = manager.queryIntentActivities(
                mainIntent, 0);

        if (mListener != null && apps != null) {
            mListener.maxValue(apps.size());
        }

        String title;
        String packageN;
        String className;
        String cate;
        Data data = new Data();
        ArrayList<Category> cates = null;
        // The live category list from HomeActivity is preferred. The stored "application_child"
        // categories are used only when the activity or its container is not available.
        HomeActivity home = HomeActivity.INSTANCE;
        if (home != null) {
            ApplicationContainer appContainer = home.getApplicationContainer();
            if (appContainer != null)
                cates = appContainer.getCategories();
        }
        if (cates == null)
            cates = Utils.loadCategoryFromDB(mContext, "application_child");

        for (ResolveInfo info : apps) {
            title = info.loadLabel(manager).toString();
            // An activity with an empty label is shown in progress by its class name.
            if (TextUtils.isEmpty(title)) {
                title = info.activityInfo.name;
            }

            packageN = info.activityInfo.applicationInfo.packageName;
            className = info.activityInfo.name;
            cate = "uncategory";

            // The first dictionary entry whose mPackage contains the package and whose key names a
            // category in cates wins. Keys with no matching category are skipped, and an app with
            // no match is stored as "uncategory".
            for (DataItem item : dictionary) {
                ApplicationItem d = (ApplicationItem) item;
                if (d.mPackage.contains(packageN)) {
                    Category c = Utils.getCategoryByKey(cates, d.mKey);
                    if (c != null) {
                        cate = d.mKey;
                        break;
                    }
                }
            }

            // One Data instance is refilled for every app, and each field is set again on each
            // pass.
            data.category = cate;
            data.data1 = packageN;
            data.data2 = className;
            data.data3 = "";
            data.sync = "0";
            data.type = "0";

            // An already stored pushed app keeps the category that follows the app-push prefix
            String appPush = getAppPushCateInDB(packageN);
            // When a stored value does not start with the app-push prefix, nothing is written; the
            // row stays as it is and progress reports that stored value.
            if (appPush != null) {
                if (appPush.startsWith(Consts.APP_PUSH_ITEM_PREFIX)) {
                    data.category = appPush.substring(Consts.APP_PUSH_ITEM_PREFIX.length());
                    DataOperator.updateData(mContext, packageN, data);
                }
                // progress reports the category the app is stored under
                cate = appPush.startsWith(Consts.APP_PUSH_ITEM_PREFIX) ? data.category : appPush;
            } else {
                DataOperator.insertNewData(mContext, data);
            }

            if (mListener != null) {
                mListener.currentProgress(i, cate, packageN, title);
            }

            i++;
            if (mCancel) {
                return;
            }
        }

        if (mListener != null) {
            mListener.completed(category);
        }
    }

    /**
     * Queries provider rows whose data1 equals the package. It returns column index 1 of the last
     * matching row, or null when there is no row or the query gives no cursor.
     */
    private String getAppPushCateInDB(String packageName) {
        String result = null;
        Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
        String selection = "data1=?";
        String[] selectionArgs = new String[] { packageName };
        Cursor cursor = mContext.getContentResolver().query(uri, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(1);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts a row for every launcher activity without checking for existing rows. Like the
     * single-package path, categories come from the database when the live list is missing.
     */
    protected void analyzeAllApplications(String category,
            ArrayList<DataItem> dictionary) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        int i = 0;
        final PackageManager manager = mContext.getPackageManager();
        final List<ResolveInfo> apps = manager.queryIntentActivities(
                mainIntent, 0);

        if (mListener != null) {
            mListener.maxValue(apps.size());
        }

        // Utils.writeAddItem runs once before any app row is inserted in this pass.
        Utils.writeAddItem(mContext);
        String title;
        String packageN;
        String className;
        String cate;
        Data data = new Data();
        ArrayList<Category> cates = null;
        HomeActivity home = HomeActivity.INSTANCE;
        if (home != null) {
            ApplicationContainer appContainer = home.getApplicationContainer();
            if (appContainer != null)
                cates = appContainer.getCategories();
        }
        if (cates == null)
            cates = Utils.loadCategoryFromDB(mContext, "application_child");
        for (ResolveInfo info : apps) {
            title = info.loadLabel(manager).toString();
            if (TextUtils.isEmpty(title)) {
                title = info.activityInfo.name;
            }

            packageN = info.activityInfo.applicationInfo.packageName;
            className = info.activityInfo.name;
            cate = "uncategory";

            // Category choice is the same as in the single-package path: the first dictionary
            // entry that contains the package and has a known category key, otherwise
            // "uncategory".
            for (DataItem item : dictionary) {
                ApplicationItem d = (ApplicationItem) item;
                if (d.mPackage.contains(packageN)) {
                    Category c = Utils.getCategoryByKey(cates, d.mKey);
                    if (c != null) {
                        cate = d.mKey;
                        break;
                    }
                }
            }

            data.category = cate;
            data.data1 = packageN;
            data.data2 = className;
            data.data3 = "";
            data.sync = "0";
            data.type = "0";

            DataOperator.insertNewData(mContext, data);

            if (mListener != null) {
                mListener.currentProgress(i, cate, packageN, title);
            }

            i++;
            if (mCancel) {
                return;
            }
        }

        if (mListener != null) {
            mListener.completed(category);
        }
    }
}
