/*
 * Static helpers that add, rename, delete and load categories stored through a content provider,
 * keeping the caller's ArrayList of Category and its CategoryAdapter in step with the stored rows.
 * Adding and renaming go through a text-entry dialog. Deleting asks for confirmation, moves the
 * category's data rows into the "uncategory" category through ItemManager.doMove, and only when
 * the move completes removes the category row, its list entry, its shortcut and its thumbnail. The
 * two loaders read the child categories of a navigation category, matching their parent column
 * against its mChild, and build each icon from a stored thumbnail.
 */
package com.raldadex.appmanager.security;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.meldevex.android.adapter.CategoryAdapter;
import com.meldevex.android.data.Category;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.meldevex.android.view.gallery.Gallery;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;

public class CategoryManager {
	
	/**
	 * New categories start with sort 0, no children, no type and are not parents. The id is taken
	 * from the URI of the inserted row. The category is appended to cates only when the insert
	 * returns a URI; otherwise null is returned and the list is unchanged.
	 */
	private static Category addCategory(final Context cx, final ArrayList<Category> cates, String parent, final String title){
		Category cate = new Category();
		cate.mKey = calcCategoryKey(title);
		cate.mLabel = title;
		cate.mIcon = cx.getResources().getDrawable(R.drawable.default_icon);
		cate.mSort = 0;
		cate.mChild = "";
		cate.mIsParent = "0";
		cate.mParent = parent;
		cate.mType= "";
		Uri uri = DataOperator.addCategory(cx, cate);
		if(uri != null){
			cate.mId = (int) ContentUris.parseId(uri);
			cates.add(cate);
		}else{
			cate = null;
		}
		return cate;
	}
	
	/**
	 * Any negative count from the data layer becomes -1; callers treat any value of 0 or more as
	 * success.
	 */
	private static int updateCategory(final Context cx, final Category cate){
		int count = DataOperator.updateCategory(cx, cate.mKey, cate);
		if(count < 0){
			count = -1;
		}
		return count;
	}
	
	/**
	 * The title and the current time in milliseconds are joined and hashed, so the same title
	 * added at two different moments gets two keys. The hash can be negative, giving a key such as
	 * "-12345".
	 */
	private static String calcCategoryKey(String title){
		String time = title + System.currentTimeMillis();
		return String.valueOf(time.hashCode());
	}
	
	/**
	 * A null currCate opens the dialog to add a category with an empty field. Otherwise it renames
	 * currCate, and the field is filled with its label, or with the default label for its key when
	 * the label is empty.
	 */
	public static void addAndEditCategory(final Context context,
			final Gallery cateGallery, final ArrayList<Category> cates,
			final CategoryAdapter adapter, 
			final Category currCate) {
		LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final EditText title = (EditText)textEntryView.findViewById(R.id.new_category_title);
        if(currCate == null){
        	title.setText("");
        }else{
        	String l = currCate.mLabel;
			if(TextUtils.isEmpty(l)){
				l = context.getString(Consts.mDefaultCategoryString.get(currCate.mKey));
			}
			title.setText(l);
        }
        new AlertDialog.Builder(context)
        .setTitle(R.string.add_new_category_dialog_title)
        .setView(textEntryView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String t = title.getText().toString().trim();
            	// Input that is empty after trimming closes the dialog without changes.
            	if(t.length() != 0){
            		Category cate = null;
            		boolean add = false;
            		if(currCate == null){
            			// Categories made here are always placed under the parent
            			// "application_child".
            			cate = addCategory(context, cates, "application_child", t);
            			add = true;
            		}else{
            			currCate.mLabel = t;
            			int count = updateCategory(context, currCate);
            			if(count >= 0){
            				cate = currCate;
            			}
            		}
            		
            		if(cate != null){
            			adapter.notifyDataSetChanged();
            			// addCategory appends the new category, so index size - 1 is the new
            			// entry; selecting it and performing a click opens it at once.
            			if(add){
            				cateGallery.setSelection(cates.size()-1);
            				cateGallery.performItemClick(null, cates.size()-1, 0);
            			}
            		}
            	}
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create().show();
	}
	
	/**
	 * Reads every data row whose category column equals the key of the category being removed.
	 * Columns 1 to 6 go, in order, into the Data constructor; column 0 is not read.
	 */
	private static void doRemoveCategory(final Context context,
			final ApplicationContainer container,
			final Category currCate, 
			final Category desCate, 
			final ArrayList<Category> cates, 
			final CategoryAdapter cateAdapter){
		if(currCate == null) return;
		Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
		String selection = "category=?";
		String[] selectionArgs = {currCate.mKey};
		Cursor c = context.getContentResolver()
		.query(uri, null, selection, selectionArgs, null);
		ArrayList<Data> marks = new ArrayList<Data>();
		if(c != null){
			while(c.moveToNext()){
				String cate = c.getString(1);
				String type = c.getString(2);
				String data1 = c.getString(3);
				String data2 = c.getString(4);
				String data3 = c.getString(5);
				String sync = c.getString(6);
				Data data = new Data(cate, type, data1, data2, data3, sync);
				marks.add(data);
			}
			c.close();
		}
		
		// The category row is removed inside the completion callback, so it is deleted only after
		// its items have been moved to desCate.
		ItemManager.doMove(context, container, currCate, desCate, marks, true, new ItemManager.OnMoveListener() {
			
			public void onMoveCompleted() {
				int count = DataOperator.removeCategory(context, currCate);
				// The in-memory list, adapter, shortcut and thumbnail are updated only when the
				// provider reports a count of 0 or more.
				if(count >= 0){
					cates.remove(currCate);
					cateAdapter.notifyDataSetChanged();
					Utils.deleteShortcut(context, currCate);
					Utils.deleteThumbnail(currCate.mKey);
				}
			}
		});
	}
	
	public static void removeCategory(final Context context,
			final ApplicationContainer container,
			final Category currCate, 
			final ArrayList<Category> cates, final CategoryAdapter cateAdapter) {
		
		// Only the positive button starts the removal; any other button leaves everything
		// unchanged.
		ToastUtil.showConfirmDialog(context,
				context.getString(R.string.category_delete_promption),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							// Items of the removed category go to the category keyed "uncategory",
							// looked up in the caller's list.
							Category desCate = Utils.getCategoryByKey(cates, "uncategory");
							doRemoveCategory(context, container, currCate, desCate, cates, cateAdapter);
						}
					}
				});
	}
	
	/**
	 * Appends the child categories of navigate to cates without clearing it first. Column layout
	 * used: 0 id, 1 label, 2 key, 3 comma-separated packages, 4 sort, 5 parent, 6 child, 7
	 * is-parent flag, 8 type.
	 */
	public static void loadCategory(final Context context,
			final ArrayList<Category> cates,
			final Category navigate) {
		Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
		String selection = "parent=?";
		String[] selectionArgs = { navigate.mChild };
		
		Cursor c = context.getContentResolver().query(uri,
				null, selection, selectionArgs, null);

		while (c.moveToNext()) {
			int id = c.getInt(0);
			String key = c.getString(2);
			String label = c.getString(1);
			// A stored empty label means the category uses the built-in label string for its key.
			if(TextUtils.isEmpty(label)){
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
			if(!TextUtils.isEmpty(pkg)){				
				// A value such as "a,b" adds two package names to the thumbnail list.
				String[] pkgs = pkg.split(",");
				for(String s:pkgs){
					cate.mThumbnailPkgs.add(s);
				}
			}
			// The thumbnail is looked up by category key, with default_icon as the fallback;
			// setting the target density scales the bitmap for the screen.
			BitmapDrawable newBmp = new BitmapDrawable(Utils.getThumbnail(context, cate.mKey,R.drawable.default_icon));
			newBmp.setTargetDensity(context.getResources().getDisplayMetrics());
			cate.mIcon = newBmp;
			cates.add(cate);
		}
		if (c != null) {
			c.close();
		}
	}
	/**
	 * Builds categories with the same column layout as loadCategory. When zh is false only the
	 * children keyed "web_en_link" and "web_quick" are read; when true, every child except
	 * "web_en_link" is read.
	 */
	public static void loadWebCategory(final Context context,
			final ArrayList<Category> cates,
			final Category navigate,
			final boolean zh) {
		Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
		String selection;
		String[] selectionArgs;
		Cursor c;
		if(!zh){
			selection = "parent=? AND (key=? OR key=?)";

			selectionArgs = new String[]{ navigate.mChild, "web_en_link", "web_quick"};
			c = context.getContentResolver().query(uri,
					null, selection, selectionArgs, null);
		}else{
			selection = "parent=? AND key!=?";

			selectionArgs = new String[]{ navigate.mChild, "web_en_link"};
			c = context.getContentResolver().query(uri,
					null, selection, selectionArgs, null);
		}

		while (c.moveToNext()) {
			int id = c.getInt(0);
			String key = c.getString(2);
			String label = c.getString(1);
			if(TextUtils.isEmpty(label)){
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
			if(!TextUtils.isEmpty(pkg)){				
				String[] pkgs = pkg.split(",");
				for(String s:pkgs){
					cate.mThumbnailPkgs.add(s);
				}
			}
			BitmapDrawable newBmp = new BitmapDrawable(Utils.getThumbnail(context, cate.mKey,R.drawable.default_icon));
			newBmp.setTargetDensity(context.getResources().getDisplayMetrics());
			cate.mIcon = newBmp;
			cates.add(cate);
		}
		if (c != null) {
			c.close();
		}
	}
}
