/*
 * Binds provider rows of stored apps to list items showing an icon, a title, a check mark, a lock
 * badge and a new-push badge. getView records the list position in mPosition before the base
 * adapter calls bindView. bindView uses that position as the key for a per-position cache of row
 * data, icon and title. Add and app-push rows are drawn from defaults or push data. Other rows
 * load their icon and label from PackageManager once per position.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.util.Consts;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.Data;

public class ApplicationItemAdapter extends ItemAdapter {
    /**
     * Entries are keyed by list position and are removed only by cleanDataCache, so a cached entry
     * keeps a position's data even if the cursor behind it changes.
     */
    protected SparseArray<ApplicationDataCache> mDataCache;
    /**
     * When on, rows whose type is "lock" show the lock badge; setLockOn redraws the list.
     */
    protected boolean mAppLockOn;

    public ApplicationItemAdapter(Context context, int resource, Cursor cursor,
            boolean autoRequery) {
        super(context, resource, cursor, autoRequery);
        mDataCache = new SparseArray<ApplicationDataCache>();
    }

    public void setLockOn(boolean isOn) {
        mAppLockOn = isOn;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Set before super.getView so that bindView, which only receives the cursor, knows which
        // cache entry belongs to this row.
        mPosition = position;
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        // View lookups are done once per inflated view and kept in its tag, so bindView can reuse
        // them.
        ApplicationItemCache cache = new ApplicationItemCache();
        cache.icon = (ImageView) view.findViewById(R.id.icon);
        cache.title = (TextView) view.findViewById(R.id.title);
        cache.check = (ImageView) view.findViewById(R.id.check);
        cache.lock = (ImageView) view.findViewById(R.id.lock);
        cache.new_push_app = (ImageView) view.findViewById(R.id.new_push_app);

        view.setTag(cache);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ApplicationItemCache cache = (ApplicationItemCache) view.getTag();

        ImageView icon = cache.icon;
        TextView title = cache.title;
        ImageView check = cache.check;
        ImageView lock = cache.lock;
        ImageView new_push_app = cache.new_push_app;

        check.setVisibility(mCheckState ? View.VISIBLE : View.GONE);
        new_push_app.setVisibility(View.GONE);
        try {
            // Cache entry as it was before this bind; a fresh entry still needs icon and title
            ApplicationDataCache dataCache = mDataCache.get(mPosition);
            Data data = null;
            if (dataCache != null) {
                data = mDataCache.get(mPosition).data;
            }
            if (data == null) {
                // Cursor columns 1 to 6 are category, type, data1 to data3 and sync, in that
                // order.
                String category = cursor.getString(1);
                String type = cursor.getString(2);
                String data1 = cursor.getString(3);
                String data2 = cursor.getString(4);
                String data3 = cursor.getString(5);
                String sync = cursor.getString(6);
                data = new Data(category, type, data1, data2, data3, sync);
                mDataCache.put(mPosition, new ApplicationDataCache(data));
            }

            // Add and app-push rows never show a check mark, even in check mode. App-push rows
            // show the new-push badge instead.
            if (data.category.equals("meldevex.key.add")) {
                check.setVisibility(View.GONE);
            } else if (data.category.startsWith("meldevex.key.apppush")) {
                check.setVisibility(View.GONE);
                new_push_app.setVisibility(View.VISIBLE);
            }

            if (mAppLockOn && data.type.equals("lock")) {
                lock.setVisibility(View.VISIBLE);
            } else {
                lock.setVisibility(View.GONE);
            }

            // Image level 1 marks a row present in mMarks and level 0 an unmarked row. Membership
            // is decided by Data.equals.
            if (check.getVisibility() == View.VISIBLE) {
                if (mMarks.contains(data)) {
                    check.setImageLevel(1);
                } else {
                    check.setImageLevel(0);
                }
            }

            if (data.category.equals("meldevex.key.add")) {
                icon.setImageResource(Consts.mDefaultCategoryDrawable
                        .get(data.category));
                title.setText(Consts.mDefaultCategoryString.get(data.category));
            } else if (data.category.startsWith("meldevex.key.apppush")) {
                icon.setImageBitmap(Utils.getAppPushIcon(mContext, data.data1));
                title.setText(data.data3);
            } else {
                ApplicationInfo info;

                // Only entries that existed before this bind are trusted for icon and title. A
                // first bind looks the package up and fills the cache.
                if (dataCache != null) {
                    icon.setImageDrawable(dataCache.icon);
                    title.setText(dataCache.title);
                } else {
                    info = mContext.getPackageManager().getApplicationInfo(
                            data.data1, 0);
                    Drawable dw = info.loadIcon(mContext.getPackageManager());
                    icon.setImageDrawable(dw);
                    mDataCache.get(mPosition).icon = dw;
                    String t = info.loadLabel(mContext.getPackageManager())
                            .toString();
                    if (TextUtils.isEmpty(t)) {
                        t = info.name;
                    }
                    title.setText(t);
                    mDataCache.get(mPosition).title = t;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Drops every cached row, so the next bind of each position reads the cursor and
     * PackageManager again.
     */
    public void cleanDataCache() {
        mDataCache.clear();
    }

    static final class ApplicationItemCache {
        public ImageView icon;
        public TextView title;
        public ImageView check;
        public ImageView lock;
        public ImageView new_push_app;
    }

    static final class ApplicationDataCache {
        public Data data;
        public String title;
        public Drawable icon;

        public ApplicationDataCache(Data d) {
            data = d;
            title = null;
            icon = null;
        }
    }
}
