/*
 * Static helpers that compose, store and load icon bitmaps, manage launcher shortcuts, launch apps
 * and web pages, post notifications, read categories and locked apps from CategoryProvider, and
 * send commands to MonitorService. Category thumbnails follow one path convention,
 * THUMBNAIL_DIR/<name>.png: saveBitmap writes it, getThumbnail reads it and deleteThumbnail
 * removes it. updateThumbnail and updateQuickLinkThumbnail draw over a bundled background and hand
 * the result to saveBitmap. Push icons live in APP_PUSH_ICON_DIR, and every read and write there
 * is first checked by isInsideDir. Network requests check connectivity before calling the
 * transport, and they report failures to the caller's Handler.
 */
package com.meldevex.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.meldevex.android.data.Category;
import com.meldevex.android.http.HttpTransport;
import com.meldevex.android.shortcut.ShortcutActivity;
import com.raldadex.appmanager.security.HomeActivity;
import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.service.MonitorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Utils {
    public static Bitmap getBitmapFor(Context cx, int resId) {
        return BitmapFactory.decodeResource(cx.getResources(), resId);
    }

    /**
     * Tries three sources in order: the saved PNG, then the drawable that
     * Consts.mDefaultCategoryDrawable maps to this name, then defaultIcon. A category that has
     * never had its thumbnail saved therefore still gets its built-in icon.
     */
    public static Bitmap getThumbnail(Context cx, String name, int defaultIcon) {
        String file = Consts.THUMBNAIL_DIR + "/" + name + ".png";
        Bitmap bmp = BitmapFactory.decodeFile(file);
        if (bmp == null) {
            Integer res = Consts.mDefaultCategoryDrawable.get(name);
            if (res == null) {
                bmp = getBitmapFor(cx, defaultIcon);
            } else {
                bmp = getBitmapFor(cx, res);
            }
        }
        return bmp;
    }

    /**
     * The path is built from the caller's name, so a name such as "../x" resolves outside the
     * directory. isInsideDir rejects that path, and the method falls back to the default push icon
     * instead of reading the file.
     */
    public static Bitmap getAppPushIcon(Context cx, String name) {
        String file = Consts.APP_PUSH_ICON_DIR + "/" + name + ".png";
        Bitmap bmp = null;
        if (isInsideDir(Consts.APP_PUSH_ICON_DIR, new File(file))) {
            bmp = BitmapFactory.decodeFile(file);
        }
        if (bmp == null) {
            bmp = getBitmapFor(cx, R.drawable.app_push_default_icon);
        }
        return bmp;
    }

    /**
     * Composes a category thumbnail from up to four app icons and saves it under the category key.
     * The bitmaps are recycled before returning, so the caller only gets the save result.
     */
    public static boolean updateThumbnail(Context cx, Category cate) {
        Bitmap bmp = getBitmapFor(cx, R.drawable.default_icon);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int margin = 2;
        // Two slots plus three margins fill the width. For a 72px icon, (72 - 6) / 2 = 33, so the
        // slots start at x = 2 and x = 37 and leave a 2px right edge.
        int thumbnailW = (w - 3 * margin) / 2;
        int thumbnailH = (h - 3 * margin) / 2;
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect dst = new Rect(0, 0, thumbnailW, thumbnailH);
        Canvas c = new Canvas(res);
        c.drawBitmap(bmp, 0, 0, null);
        int i = 0;
        int j = 0;
        ArrayList<String> pkgs = cate.mThumbnailPkgs;
        // Draw the app icons in a 2x2 grid over the default icon
        for (String s : pkgs) {
            try {
                // A package that is no longer installed throws NameNotFoundException and is
                // skipped without advancing i or j. Later icons then fill its slot.
                ApplicationInfo info = cx.getPackageManager().getApplicationInfo(s, 0);
                Drawable d = info.loadIcon(cx.getPackageManager());
                dst.set(0, 0, thumbnailW, thumbnailH);
                // i % 2 picks the column and j / 2 picks the row, so the first four icons land at
                // (0,0), (1,0), (0,1) and (1,1). isNeedUpdateAPPCategoryIcon caps the list at four
                // to match.
                dst.offset(i % 2 * (thumbnailW + margin) + margin, j / 2 * (thumbnailH + margin) + margin);
                // any icon drawable, bitmap, vector or adaptive, draws itself into its slot
                d.setBounds(dst);
                d.draw(c);
                i++;
                j++;
            } catch (PackageManager.NameNotFoundException e) { }
        }
        boolean save = saveBitmap(res, cate.mKey);
        bmp.recycle();
        res.recycle();
        return save;
    }

    public static void deleteThumbnail(String name) {
        String f = Consts.THUMBNAIL_DIR + "/" + name + ".png";
        IOUtil.delete(f);
    }

    /**
     * Shared writer for category and quick link thumbnails, at the same path that getThumbnail and
     * deleteThumbnail use. It returns false only when creating the directory, opening the stream
     * or writing throws IOException. An existing file is overwritten.
     */
    public static boolean saveBitmap(Bitmap bmp, String name) {
        boolean res = false;
        String f = Consts.THUMBNAIL_DIR + "/" + name + ".png";
        File file = new File(f);
        FileOutputStream out = null;
        try {
            IOUtil.makeDirs(file.getParentFile());
            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Pastes the given bitmap into the bottom-right corner of the quick link background. The inset
     * is 20dp square at 5px from the edges; at density 2.0 that is a 40px square whose top-left
     * corner is at (w - 45, h - 45).
     */
    public static boolean updateQuickLinkThumbnail(Context cx, Bitmap old, String name) {
        Bitmap bmp = getBitmapFor(cx, R.drawable.quick_link_item_default);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float density = cx.getResources().getDisplayMetrics().density;
        int thumbnailW = (int)(20 * density);
        int thumbnailH = (int)(20 * density);
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect dst = new Rect(0, 0, thumbnailW, thumbnailH);
        dst.offsetTo(w - thumbnailW - 5, h - thumbnailH - 5);
        Canvas c = new Canvas(res);
        c.drawBitmap(bmp, 0, 0, null);
        // A null source rect scales the whole of old into dst, whatever its size.
        c.drawBitmap(old, null, dst, null);
        boolean save = saveBitmap(res, name);
        bmp.recycle();
        res.recycle();
        return save;
    }

    /**
     * The uninstall broadcast carries the same label and target activity as the install intent.
     */
    public static void deleteShortcut(Context context, Category cate) {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cate.mLabel);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, ShortcutActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcut);
    }

    public static void addShortcut(Context context, Category cate) {
        // Removing first keeps repeated calls from leaving stacked copies of the shortcut. The
        // "duplicate" extra asks the launcher for the same thing.
        deleteShortcut(context, cate);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cate.mLabel);
        shortcut.putExtra("duplicate", false);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, ShortcutActivity.class);
        // ShortcutActivity receives the category through these three extras. Renaming them would
        // require matching changes wherever they are read.
        intent.putExtra("cate_key", cate.mKey);
        intent.putExtra("cate_parent", cate.mParent);
        intent.putExtra("cate_label", cate.mLabel);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // The icon is the saved category thumbnail, so updateThumbnail should run before this for
        // the shortcut to show the current app icons.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, getThumbnail(context, cate.mKey, R.drawable.default_icon));
        context.sendBroadcast(shortcut);
    }

    public static void deleteHomeActivityShortcut(Context context, Category cate) {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cate.mLabel);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, HomeActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcut);
    }

    public static void addHomeActivityShortcut(Context context, Category cate) {
        deleteHomeActivityShortcut(context, cate);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cate.mLabel);
        shortcut.putExtra("duplicate", false);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, HomeActivity.class);
        // HomeActivity reads the uppercase keys PARENT and CATEGORY, not the cate_ keys that
        // ShortcutActivity uses.
        intent.putExtra("PARENT", cate.mParent);
        intent.putExtra("CATEGORY", cate.mKey);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, getThumbnail(context, cate.mKey, R.drawable.default_icon));
        context.sendBroadcast(shortcut);
    }

    /**
     * Starts an explicit launcher activity in a new task. If that activity no longer exists, the
     * package is passed to DataOperator.deleteData rather than surfacing an error.
     */
    public static void launchApp(Context cx, String pkg, String className) {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setClassName(pkg, className);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            cx.startActivity(mainIntent);
        } catch (ActivityNotFoundException e) {
            DataOperator.deleteData(cx, pkg);
        }
    }

    public static void launchWebsite(Context cx, String uri) {
        try {
            String s = uri.contains("://") ? uri : "http://" + uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(s));
            cx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.alertShort(cx, R.string.no_app_launch);
        }
    }

    public static void launchGoogleMarket(Context cx, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // only the scheme is case-insensitive; package ids and query values keep their case
            intent.setData(Uri.parse(uri).normalizeScheme());
            cx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.alertShort(cx, R.string.no_app_launch);
        }
    }

    public static void setParentBackground(Context context, View view, int resId) {
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), resId);
        BitmapDrawable bd = new BitmapDrawable(bg);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bd.setDither(true);
        view.setBackgroundDrawable(bd);
    }

    /**
     * Returns the first category whose key matches, by linear scan. A null list or no match gives
     * null.
     */
    public static Category getCategoryByKey(ArrayList<Category> cates, String key) {
        if (cates != null) {
            for(Category cate : cates) {
                if (cate.mKey.equals(key)) {
                    return cate;
                }
            }
        }
        return null;
    }

    /**
     * Tapping the notification opens HomeActivity. R.layout.home serves only as the notification
     * id, so a newer notification of this kind replaces the previous one.
     */
    public static void showUpdateAppNotification(Context context, String name, String category) {
        String title = context.getString(R.string.new_app_notificatin_title, name);
        String hint = context.getString(R.string.new_app_notificatin_hint, name, category);
        Intent intent = new Intent(context, HomeActivity.class);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notification.setLatestEventInfo(context, title, hint, contentIntent);
        nm.notify(R.layout.home, notification);
    }

    /**
     * Returns the categories whose parent column equals childKey, reading the columns by fixed
     * index 0 to 8. Those indexes must follow the provider's column order.
     */
    public static ArrayList<Category> loadCategoryFromDB(Context context, String childKey) {
        ArrayList<Category> cates = new ArrayList<Category>();
        Cursor c = context.getContentResolver().query(CategoryProvider.CategoryColumns.CONTENT_URI, null, "parent=?", new String[] {childKey}, null);
        while (c.moveToNext()) {
            int id = c.getInt(0);
            String key = c.getString(2);
            String label = c.getString(1);
            if (TextUtils.isEmpty(label)) {
                // An empty stored label falls back to the built-in string mapped to the category
                // key in Consts.mDefaultCategoryString.
                label = context.getString(Consts.mDefaultCategoryString.get(key));
            }
            String pkg = c.getString(3);
            int sort = c.getInt(4);
            String parent = c.getString(5);
            String child = c.getString(6);
            String isparent = c.getString(7);
            String type = c.getString(8);
            Category cate = new Category();
            cate.mId = id;
            cate.mKey = key;
            cate.mLabel = label;
            cate.mSort = sort;
            cate.mChild = child;
            cate.mIsParent = isparent;
            cate.mParent = parent;
            cate.mType = type;
            if (!TextUtils.isEmpty(pkg)) {
                // The package column holds a comma-separated list, for example "a.b,c.d", which
                // gives two thumbnail packages.
                String[] pkgs = pkg.split(",");
                for (String s : pkgs) {
                    cate.mThumbnailPkgs.add(s);
                }
            }
            cate.mIcon = null;
            cates.add(cate);
        }
        if (c != null) c.close();
        return cates;
    }

    /**
     * Returns true only when the package is new to the category and fewer than four packages are
     * listed, so a size of 3 gives true and 4 gives false. The "uncategory" key never qualifies.
     */
    public static boolean isNeedUpdateAPPCategoryIcon(Category c, String pkg) {
        return !c.mThumbnailPkgs.contains(pkg)
                && c.mThumbnailPkgs.size() < 4
                && !c.mKey.equals("uncategory");
    }

    public static void writeAddItem(Context context) {
        DataOperator.insertNewData(context, Consts.ADD_ITEM);
    }

    public static void uninstallApp(Context context, String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
          //Delete the package
          Uri uri = Uri.fromParts("package", pkg, null);
          
          Intent intent = new Intent(android.content.Intent.ACTION_DELETE, uri);
          
          //Start the uninstall activity
          context.startActivity(intent);
        }    
    }

    /**
     * Appends to both caller lists in step, so index k in pkg belongs with index k in cls. The
     * lists are not cleared first, and only rows of type "lock" are read.
     */
    public static void queryLockApp(Context context, ArrayList<String> pkg, ArrayList<String> cls) {
        Cursor c = context.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI, null, "type=?", new String[] {"lock"}, null);
        if (c != null) {
            while(c.moveToNext()) {
                String data1 = c.getString(3);
                String data2 = c.getString(4);
                pkg.add(data1);
                cls.add(data2);
            }
            c.close();
        }
    }

    public static void startMonitorService(Context cx) {
        Intent intent = new Intent(cx, MonitorService.class);
        cx.startService(intent);
    }

    /**
     * Each call starts MonitorService again with a fresh set of extras. The service tells the
     * commands apart by which extras are present.
     */
    public static void updateProtectedAppsService(Context cx, boolean update, String lockAppPkg,
            boolean suspend) {
        Intent intent = new Intent(cx, MonitorService.class);
        intent.putExtra("update", update);
        intent.putExtra("app_lock_suspend", suspend);
        intent.putExtra("lock_app_pkg", lockAppPkg);
        cx.startService(intent);
    }

    public static void updateShowFloatWindowService(Context cx, String show) {
        Intent intent = new Intent(cx, MonitorService.class);
        intent.putExtra("show_float_window", show);
        cx.startService(intent);
    }
    
    /**
     * No active network gives false.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? false : info.isConnected();
    }

    /**
     * Without a network, the handler gets MSG_NONETWORK and the transport is never called. An
     * IOException from the transport gives MSG_NETWORK_ERROR. On success nothing is sent from
     * here.
     */
    public static void request(final Context context, final HttpTransport transport,
            final Handler handler, final String url, final int recType) {
        if (!hasNetwork(context)) {
            handler.sendEmptyMessage(Consts.MSG_NONETWORK);
        } else {
            try {
                transport.get(isCMWAP(context), url, recType);
            } catch (IOException e) {
                Log.e("request error", e.getMessage());
                handler.sendEmptyMessage(Consts.MSG_NETWORK_ERROR);
            }
        }
    }

    // True when the active connection is a mobile network using the "cmwap" access point
    private static boolean isCMWAP(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null
                && info.isAvailable()
                && !info.getTypeName().equals("WIFI")
                && info.getTypeName() != null
                && info.getTypeName().equals("MOBILE")
                && info.getExtraInfo() != null
                && info.getExtraInfo().toLowerCase().equals("cmwap");
    }

    /**
     * Writes downloaded icon bytes only if the file is not there yet. An existing icon counts as
     * saved and is left untouched. A path outside the directory, or a failed write, returns false.
     */
    public static boolean storeAppPushIcon(byte[] data, String name) {
        boolean saved = true;
        String s = Consts.APP_PUSH_ICON_DIR + "/" + name + ".png";
        File destFile = new File(s);
        if (!isInsideDir(Consts.APP_PUSH_ICON_DIR, destFile)) {
            return false;
        }
        if (!destFile.exists()) {
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(destFile)) {
                out.write(data);
            } catch (FileNotFoundException e) {
                saved = false;
            } catch (IOException e) {
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
     * keeps a sibling such as "/icons2/a.png" from matching base "/icons".
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An empty or non-numeric code leaves newVer at 0, and no versionCode is below 0, so nothing
     * is shown. A code of "12" with version 10 installed posts the upgrade notification.
     */
    public static void checkNewVersion(Context cx, String newVersionCode) {
        int newVer = 0;
        int oldVer = 0;
        if (TextUtils.isEmpty(newVersionCode)) {
            newVersionCode = "0";
        }
        try {
            newVer = Integer.parseInt(newVersionCode);
        } catch (NumberFormatException e) {

        }
        try {
            oldVer = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (oldVer < newVer) {
            showNewVersionNotification(cx, String.valueOf(newVer));
        }
    }

    public static void showNewVersionNotification(Context context, final String newVer) {
        int country = AppPreferenceManager.getChosenCountry(context);
        String uri = Consts.APP_PUSH_URL_UPGRADE;
        // Picks the download file by country preference: 1 gives "<ver>_china" and anything else
        // gives "<ver>_other". For version 12 abroad, this yields superappmanager_12_other.apk,
        // which is formatted into APP_PUSH_URL_UPGRADE.
        String file = newVer + "_other";
        if (country == 1) {
            file = newVer + "_china";
        }
        uri = String.format(uri, "superappmanager_" + file + ".apk");
        String name = context.getString(R.string.app_name);
        String title = context.getString(R.string.upgrade_notificatin_title, name);
        String hint = context.getString(R.string.upgrade_notificatin_hint);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notification.setLatestEventInfo(context, title, hint, contentIntent);
        // This id differs from the one in showUpdateAppNotification, so an upgrade notice and a
        // new-app notice can be shown at the same time.
        nm.notify(R.layout.item_container, notification);        
    }

    /**
     * Null, empty or unparseable input gives 0. "12" gives 12, and "1.5" gives 0 because parseInt
     * rejects the decimal point.
     */
    public static int string2Int(String s) {
        int i = 0;
        if (!TextUtils.isEmpty(s)) {
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }

    /**
     * Null, empty or unparseable input gives 0. "1.5" gives 1.5.
     */
    public static float string2Float(String s) {
        float f = 0;
        if (!TextUtils.isEmpty(s)) {
            try {
                f = Float.parseFloat(s);
            } catch (NumberFormatException e) {
            }
        }
        return f;
    }
}
