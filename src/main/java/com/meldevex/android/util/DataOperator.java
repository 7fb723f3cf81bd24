/*
 * Turns Category and Data objects into ContentValues and writes them through the content resolver
 * to CategoryProvider's category and data tables. Data rows are matched by their data1 column,
 * categories by key and parent on update and by row id on removal. Every method is static and
 * keeps no state, taking the Context it needs to reach the resolver.
 */
package com.meldevex.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.meldevex.android.data.Category;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

public class DataOperator {

    /**
     * Copies all seven Data fields; a SQLException from the insert is caught and dropped, and the
     * method returns nothing either way.
     */
    public static void insertNewData(Context c, Data data) {
        Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("category", data.category);
        values.put("data1", data.data1);
        values.put("data2", data.data2);
        values.put("data3", data.data3);
        values.put("sync", data.sync);
        values.put("type", data.type);
        values.put("sort", data.sort);
        try {
            c.getContentResolver().insert(uri, values);
        } catch (SQLException e) {
        }
    }

    /**
     * Every row whose data1 equals key is overwritten, data1 included, so passing a Data whose
     * data1 differs from key moves those rows to the new key and later lookups by the old key find
     * nothing.
     */
    public static void updateData(Context c, String key, Data data) {
        Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("category", data.category);
        values.put("data1", data.data1);
        values.put("data2", data.data2);
        values.put("data3", data.data3);
        values.put("sync", data.sync);
        values.put("type", data.type);
        values.put("sort", data.sort);

        String where = "data1=?";
        String[] selectionArgs = { key };
        c.getContentResolver().update(uri, values, where, selectionArgs);
    }

    /**
     * Matches rows on the old key plus cate.mParent but writes cate.mKey, which lets a category be
     * renamed; returns the number of rows updated, 0 when none matched.
     */
    public static int updateCategory(Context c, String key, Category cate) {
        Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("key", cate.mKey);
        String orgLabel = null;
        // Keys absent from the default map leave orgLabel null, so a custom category's label is
        // always stored as given.
        if (Consts.mDefaultCategoryString.get(cate.mKey) != null) {
            orgLabel = c.getString(Consts.mDefaultCategoryString.get(cate.mKey));
        }
        // a label equal to the default resource string is stored empty
        if (orgLabel != null && orgLabel.equals(cate.mLabel)) {
            values.put("label", "");
        } else {
            values.put("label", cate.mLabel);
        }
        values.put("sort", cate.mSort);
        values.put("isparent", cate.mIsParent);
        values.put("parent", cate.mParent);
        values.put("child", cate.mChild);
        values.put("type", cate.mType);

        String result = "";
        // Joins the package names with commas: ["a", "b"] builds "a,b," and the trailing comma is
        // trimmed to "a,b"; an empty list leaves "", which the else branch keeps.
        for (String item : cate.mThumbnailPkgs) {
            result += item + ",";
        }
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        } else {
            result = "";
        }
        values.put("thumbnail", result);

        String where = "key=? AND parent=?";
        String[] selectionArgs = { key, cate.mParent };
        return c.getContentResolver().update(uri, values, where, selectionArgs);
    }

    /**
     * Unlike updateCategory, the label is stored as given with no default-label blanking, and
     * thumbnail always starts empty; returns the Uri that insert gives back.
     */
    public static Uri addCategory(Context c, Category cate) {
        Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("key", cate.mKey);
        values.put("label", cate.mLabel);
        values.put("sort", cate.mSort);
        values.put("thumbnail", "");
        values.put("isparent", cate.mIsParent);
        values.put("parent", cate.mParent);
        values.put("child", cate.mChild);
        values.put("type", cate.mType);
        return c.getContentResolver().insert(uri, values);
    }

    /**
     * Deletes by row id, e.g. mId 5 appends "/5" to the category URI; a null cate returns -1
     * without touching the provider, which callers can tell apart from 0 rows deleted.
     */
    public static int removeCategory(Context c, Category cate) {
        Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
        int result = -1;
        if (cate != null) {
            String id = String.valueOf(cate.mId);
            uri = Uri.withAppendedPath(uri, id);
            Log.e("remove category uri", uri.toString());
            result = c.getContentResolver().delete(uri, null, null);
        }
        return result;
    }

    /**
     * Removes every data row whose data1 equals key and returns how many were deleted.
     */
    public static int deleteData(Context c, String key) {
        Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
        String where = "data1=?";
        String[] selectionArgs = { key };
        return c.getContentResolver().delete(uri, where, selectionArgs);
    }
}
