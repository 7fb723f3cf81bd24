/*
 * Serves a SQLite database with two tables, category and data, through a content provider
 * addressed by content URIs. A static UriMatcher maps each URI to one of four codes, a whole table
 * or a single row of it, and every CRUD method switches on that code to pick the table. For
 * single-row URIs it adds an _id condition taken from the second path segment. The nested helper
 * creates the schema on first database access and rebuilds it from scratch when the version
 * changes.
 */
package com.raldadex.appmanager.security.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class CategoryProvider extends ContentProvider {
    private static final String AUTHORITY = "com.raldadex.appmanager.security";
    private static final String DATABASE_NAME = "category.db";
    private static final String CATEGORY_TABLE = "category";
    private static final String DATA_TABLE = "data";
    /**
     * Raising this value makes onUpgrade drop both tables, so every stored row is lost on the next
     * open.
     */
    private static final int DATABASE_VERSION = 11;

    private CategoryDatabaseHelper mHelper;

    /**
     * Resolves incoming URIs to the codes below; '#' accepts only a numeric segment, so
     * category/12 matches CATEGORY_ID while category/abc matches nothing and is rejected by each
     * method.
     */
    private static final UriMatcher URL_MATCHER;
    private static final int CATEGORIES = 1;
    private static final int CATEGORY_ID = 2;
    private static final int DATAS = 3;
    private static final int DATA_ID = 4;

    static {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(AUTHORITY, "category/", CATEGORIES);
        URL_MATCHER.addURI(AUTHORITY, "category/#", CATEGORY_ID);
        URL_MATCHER.addURI(AUTHORITY, "data/", DATAS);
        URL_MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
    }

    public interface CategoryColumns extends BaseColumns {
        public static final String LABEL = "label";// 文件夹的名称
        public static final String KEY = "key";
        public static final String THUMBNAIL_PKG = "thumbnail";// 文件夹的图标
        public static final String SORT = "sort";// 在列表显示的位置
        public static final String PARENT = "parent";// 父文件夹的key
        public static final String CHILD = "child";// 子文件夹的key
        public static final String ISPARENT = "isparent";// 是否父目录的标记
        public static final String TYPE = "type";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/category");
        /**
         * Category collection queries without an explicit order come back by ascending _id, which
         * is insertion order because ids autoincrement.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    }

    public interface DataColumns extends BaseColumns {
        public static final String CATEGORY = "category";
        public static final String TYPE = "type";
        public static final String DATA1 = "data1";
        public static final String DATA2 = "data2";
        public static final String DATA3 = "data3";
        public static final String SYNC = "sync";
        public static final String SORT = "sort";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/data");
        /**
         * Data collection queries without an explicit order use the integer sort column, so ties
         * keep no defined order.
         */
        public static final String DEFAULT_SORT_ORDER = SORT + " ASC";
    }

    /**
     * Opens category.db on demand; onCreate runs only when the file has no schema yet, onUpgrade
     * when the stored version is lower than DATABASE_VERSION.
     */
    private static class CategoryDatabaseHelper extends SQLiteOpenHelper {
        public CategoryDatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the data table; the trigger after it must come second because it names this
            // table. With a NULL data1 the trigger's subquery finds no row, so such rows are
            // always inserted.
            db.execSQL("CREATE TABLE " + DATA_TABLE + " (" + DataColumns._ID + " INTEGER PRIMARY KEY autoincrement" + ", " + DataColumns.CATEGORY + " TEXT" + ", " + DataColumns.TYPE + " TEXT" + ", " + DataColumns.DATA1 + " TEXT" +
                    ", " + DataColumns.DATA2 + " TEXT" + ", " + DataColumns.DATA3 + " TEXT" + ", " + DataColumns.SYNC + " TEXT" + ", " + DataColumns.SORT + " INTEGER" + " );");
            // Silently skip inserts whose data1 already exists
            db.execSQL("CREATE TRIGGER DATA_INSERT" +
                    " BEFORE INSERT ON " + DATA_TABLE +
                    " FOR EACH ROW BEGIN" +
                    " SELECT RAISE(IGNORE) WHERE (SELECT " + DataColumns.DATA1 + " FROM " + DATA_TABLE + " WHERE " + DataColumns.DATA1 + "=NEW." + DataColumns.DATA1 + ") IS NOT NULL;" +
                    " END;");

            // The category table has no trigger, so rows with the same key or label can both be
            // stored.
            db.execSQL("CREATE TABLE " + CATEGORY_TABLE + " (" + CategoryColumns._ID + " INTEGER PRIMARY KEY autoincrement" + ", " + CategoryColumns.LABEL + " TEXT" + ", " + CategoryColumns.KEY + " TEXT" + ", " + CategoryColumns.THUMBNAIL_PKG
                    + " TEXT" + ", " + CategoryColumns.SORT + " INTEGER" + ", " + CategoryColumns.PARENT + " TEXT" + ", " + CategoryColumns.CHILD + " TEXT" + ", " + CategoryColumns.ISPARENT + " TEXT" + ", "
                    + CategoryColumns.TYPE + " TEXT" + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the data table also drops its DATA_INSERT trigger, so onCreate can recreate
            // the trigger without a name clash.
            db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE + ";");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getWritableDatabase or
        // getReadableDatabase call.
        mHelper = new CategoryDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(url)) {
        case CATEGORIES:
            count = db.delete(CATEGORY_TABLE, where, whereArgs);
            break;
        case CATEGORY_ID:
            // For category/7 with where "label=?" the clause becomes _id=7 AND (label=?); the
            // parentheses stop an OR in the caller's clause from escaping the id filter. whereArgs
            // still bind only the caller's placeholders.
            String myWhere = CategoryColumns._ID + "=" + url.getPathSegments().get(1)
                    + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "");
            count = db.delete(CATEGORY_TABLE, myWhere, whereArgs);
            break;
        case DATAS:
            count = db.delete(DATA_TABLE, where, whereArgs);
            break;
        case DATA_ID:
            // CategoryColumns._ID and DataColumns._ID are both BaseColumns._ID, so this filters
            // the data table on its own key.
            myWhere = CategoryColumns._ID + "=" + url.getPathSegments().get(1)
                    + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "");
            count = db.delete(DATA_TABLE, myWhere, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (URL_MATCHER.match(uri)) {
        case CATEGORIES:
            // Collection URIs report a dir type and single-row URIs an item type, matching the
            // four matcher codes.
            result = "vnd.android.cursor.dir/vnd.raldadex.appmanager.pro.category";
            break;
        case CATEGORY_ID:
            result = "vnd.android.cursor.item/vnd.raldadex.appmanager.pro.category";
            break;
        case DATAS:
            result = "vnd.android.cursor.dir/vnd.raldadex.appmanager.pro.data";
            break;
        case DATA_ID:
            result = "vnd.android.cursor.item/vnd.raldadex.appmanager.pro.data";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Null values are rejected before the URI is matched, so a null insert to an unknown URI
        // raises SQLException rather than IllegalArgumentException.
        if (initialValues == null) {
            throw new SQLException("Failed to insert row for NULL value");
        }
        long rowID;
        Uri res;
        ContentValues values = new ContentValues(initialValues);
        // Only collection URIs accept inserts; a single-row URI such as data/5 falls to the else
        // branch and throws.
        if (URL_MATCHER.match(uri) == CATEGORIES) {
            rowID = db.insert(CATEGORY_TABLE, null, values);
            res = ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, rowID);
        } else if (URL_MATCHER.match(uri) == DATAS) {
            rowID = db.insert(DATA_TABLE, null, values);
            res = ContentUris.withAppendedId(DataColumns.CONTENT_URI, rowID);
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // db.insert returns -1 on failure; the URI already built would then end in /-1, so it is
        // discarded and an exception raised instead.
        if (rowID < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        assert res != null;
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Stays null for single-row URIs, so those queries are unordered unless the caller
        // supplies sortOrder.
        String defaultSort = null;
        switch (URL_MATCHER.match(uri)) {
        case CATEGORIES:
            qb.setTables(CATEGORY_TABLE);
            defaultSort = CategoryColumns.DEFAULT_SORT_ORDER;
            break;
        case CATEGORY_ID:
            qb.setTables(CATEGORY_TABLE);
            // appendWhere text is ANDed with the caller's selection when the builder runs the
            // query, so both filters apply.
            qb.appendWhere(CategoryColumns._ID + "=" + uri.getPathSegments().get(1));
            break;
        case DATAS:
            qb.setTables(DATA_TABLE);
            defaultSort = DataColumns.DEFAULT_SORT_ORDER;
            break;
        case DATA_ID:
            qb.setTables(DATA_TABLE);
            qb.appendWhere(CategoryColumns._ID + "=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        String orderBy;
        // An empty string counts like null here, so "" also falls back to the table's default
        // order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSort;
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for change notifications on the requested URI, so observers of that
        // URI can requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Follows the same table choice and id-clause wrapping as delete, and returns the number
        // of rows changed.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(uri)) {
        case CATEGORIES:
            count = db.update(CATEGORY_TABLE, values, selection, selectionArgs);
            break;
        case CATEGORY_ID:
            String myWhere = CategoryColumns._ID + "=" + uri.getPathSegments().get(1)
                    + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "");
            count = db.update(CATEGORY_TABLE, values, myWhere, selectionArgs);
            break;
        case DATAS:
            count = db.update(DATA_TABLE, values, selection, selectionArgs);
            break;
        case DATA_ID:
            myWhere = CategoryColumns._ID + "=" + uri.getPathSegments().get(1)
                    + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "");
            count = db.update(DATA_TABLE, values, myWhere, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }
}
