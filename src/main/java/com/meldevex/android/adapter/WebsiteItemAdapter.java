/*
 * Binds stored website rows to items with a thumbnail, a title and a check mark. Data is read from
 * the cursor on every bind, without caching. The add row and quick-link rows use the
 * "meldevex.key.add" and "meldevex.key.recommend" keys that the import writes into data1.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.util.Consts;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.Data;

public class WebsiteItemAdapter extends ItemAdapter {
    public WebsiteItemAdapter(Context context, int resource, Cursor c, boolean autoRequery) {
        super(context, resource, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView check = (ImageView) view.findViewById(R.id.check);

        check.setVisibility(mCheckState ? View.VISIBLE : View.GONE);

        String category = cursor.getString(1);
        String type = cursor.getString(2);
        String data1 = cursor.getString(3);
        String data2 = cursor.getString(4);
        String data3 = cursor.getString(5);
        String sync = cursor.getString(6);
        Data data = new Data(category, type, data1, data2, data3, sync);

        // The add row and rows of type "0" never show a check mark; only the rest can be marked in
        // check mode.
        if (data.category.equals("meldevex.key.add")) {
            check.setVisibility(View.GONE);
        } else if (data.type.equals("0")) {
            check.setVisibility(View.GONE);
        }
        
        if (check.getVisibility() == View.VISIBLE) {
            if (mMarks.contains(data)) {
                check.setImageLevel(1);
            } else {
                check.setImageLevel(0);
            }
        }

        Bitmap bmp;
        // For a quick link such as "meldevex.key.recommendnews", the thumbnail is looked up with
        // the full prefixed value. data1 becomes "news" for the default-title lookup below.
        if (data1.equals("meldevex.key.add")) {
            icon.setImageResource(Consts.mDefaultCategoryDrawable.get(data1));
        } else if (data1.startsWith("meldevex.key.recommend")) {
            String org = data1;
            data1 = data1.substring("meldevex.key.recommend".length());
            bmp = Utils.getThumbnail(mContext, org, R.drawable.quick_link_item_default);
            icon.setImageBitmap(bmp);
        } else {
            bmp = Utils.getThumbnail(mContext, data1, R.drawable.quick_link_item_default);
            icon.setImageBitmap(bmp);
        }

        // A row with no label takes its title from the default string mapped to data1, after the
        // prefix has been stripped.
        if (TextUtils.isEmpty(data2)) {
            data2 = mContext.getString(Consts.mDefaultCategoryString.get(data1));
        }
        title.setText(data2);
    }
}
