/*
 * Moves, deletes, lists and uninstalls application entries stored in the category content
 * provider, then refreshes an ApplicationContainer to match. Entries to move come either from a
 * checkable grid of uncategorized rows or from a marks list passed in, and the move itself is done
 * by doMove, which rewrites each row's category inside a ProgressableTask and then posts the
 * container refresh to HomeActivity's UI thread. Each category keeps up to four thumbnail package
 * names; moves and deletes top up the destination list and rebuild the source list from the
 * provider when a package it showed has left. Queries use HomeActivity.managedQuery when its
 * static INSTANCE is set and the ContentResolver otherwise.
 */
package com.raldadex.appmanager.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.meldevex.android.adapter.ApplicationItemAdapter;
import com.meldevex.android.adapter.CategoryListAdapter;
import com.meldevex.android.data.Category;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.ProgressableRunnable;
import com.meldevex.android.util.ProgressableTask;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;

public class ItemManager {
	/**
	 * Holds the task last started by doMove or doUninstall; each start overwrites it, and the
	 * runnable's onCancel sets it back to null.
	 */
	static ProgressableTask mMoveTask;

	/**
	 * Static scratch list refilled by every buildCategoryListDialog call; the chooser's click
	 * positions index into it, so its contents must match the adapter while that dialog is shown.
	 */
	private static ArrayList<Category> mCopyCategories = new ArrayList<Category>();

	/**
	 * desCate is the category that the entries picked in the grid are moved into.
	 */
	public static void add(Context context, ApplicationContainer container,
			Category desCate) {
		buildUncategoryGridDialog(context, container, desCate);
	}

	/**
	 * Shows every uncategory row in a grid where taps toggle marks; OK moves the marked rows into
	 * desCate, and Cancel only calls cleanDataCache.
	 */
	public static void buildUncategoryGridDialog(final Context context,
			final ApplicationContainer container, final Category desCate) {
		LayoutInflater factory = LayoutInflater.from(context);

		GridView grid = (GridView) factory.inflate(
				R.layout.uncategory_dialog_grid, null);
		Utils.setParentBackground(context, grid, R.drawable.background);
		Cursor c = null;

		Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
		String selection = "category=?";
		String[] selectionArgs = { "uncategory" };
		// With an activity, managedQuery ties the cursor's lifecycle to HomeActivity; without one,
		// a plain resolver query is used.
		HomeActivity home = HomeActivity.INSTANCE;
		if (home == null) {
			c = context.getContentResolver().query(uri, null, selection,
					selectionArgs, null);
		} else {
			c = home.managedQuery(uri, null, selection, selectionArgs, null);
		}
		// A null cursor means no dialog is built or shown.
		if (c != null) {
			final ApplicationItemAdapter adapter = new ApplicationItemAdapter(
					context, R.layout.grid_item, c, true);
			adapter.setCheckState(true);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The item is the cursor moved to the tapped row; columns 1 to 6 are read in
					// the order the Data constructor takes them.
					Cursor tempCursor = (Cursor) parent.getAdapter()
							.getItem(position);
					if (tempCursor != null) {
						String cate = tempCursor.getString(1);
						String type = tempCursor.getString(2);
						String data1 = tempCursor.getString(3);
						String data2 = tempCursor.getString(4);
						String data3 = tempCursor.getString(5);
						String sync = tempCursor.getString(6);
						Data data = new Data(cate, type, data1, data2, data3,
								sync);
						// A fresh Data is built on every tap, so finding the earlier mark relies
						// on Data's equals; a second tap on the same row unmarks it.
						if (adapter.mMarks.contains(data)) {
							adapter.mMarks.remove(data);
						} else {
							adapter.mMarks.add(data);
						}

						// Redraws the grid so each cell's check state follows the updated marks.
						adapter.notifyDataSetChanged();
					}
				}

			});

			AlertDialog.Builder dia = new AlertDialog.Builder(context);
			dia.setIcon(R.drawable.cate_app_uncategory_icon);
			dia.setTitle(R.string.cate_app_uncategory);

			dia.setView(grid);

			dia.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							adapter.cleanDataCache();
							// With nothing marked, OK just closes the dialog. The source is looked
							// up by the "uncategory" key, and add=true makes doMove show desCate
							// afterwards.
							if (adapter.mMarks.size() > 0) {
								Category currCate = Utils.getCategoryByKey(
										container.getCategories(),
										"uncategory");
								doMove(context, container, currCate, desCate,
										adapter.mMarks, true, null);
							}
						}
					});

			dia.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							adapter.cleanDataCache();
						}
					}).show();
		}
	}

	/**
	 * Offers every category except currCate; choosing one moves marks into it with add=false, so
	 * the source category is shown afterwards.
	 */
	public static void buildCategoryListDialog(final Context context,
			final ApplicationContainer container, final Category currCate,
			final ArrayList<Data> marks) {
		final ArrayList<Category> cates = container.getCategories();
		mCopyCategories.clear();
		mCopyCategories.addAll(cates);
		// Removal uses Category's equals; if currCate is not found, the list shows every category.
		mCopyCategories.remove(currCate);
		CategoryListAdapter adapter = new CategoryListAdapter(context,
				mCopyCategories);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.all_category);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes mCopyCategories, not cates, because the removal shifted positions.
				// The key is then resolved against the container's list.
				Category c = Utils.getCategoryByKey(cates,
						mCopyCategories.get(which).mKey);
				doMove(context, container, currCate, c, marks, false, null);
			}
		});

		builder.show();
	}

	public static void move(Context context, ApplicationContainer container,
			Category currCate, Category desCate, ArrayList<Data> marks) {
		// A null destination means the user is asked to choose one first.
		if (desCate == null) {
			buildCategoryListDialog(context, container, currCate, marks);

		} else {
			doMove(context, container, currCate, desCate, marks, false, null);
		}
	}

	/**
	 * Runs in a ProgressableTask: each mark's row gets desCate's key, marks is emptied, thumbnails
	 * of both categories are adjusted and saved, then the container is refreshed and listener, if
	 * given, is called on the UI thread.
	 */
	public static void doMove(final Context context,
			final ApplicationContainer container, final Category currCate,
			final Category desCate, final ArrayList<Data> marks,
			final boolean add, final OnMoveListener listener) {

		ProgressableRunnable runnable = new ProgressableRunnable() {

			@Override
			public void run(ProgressableTask task) {
				int markSize = marks.size();
				ArrayList<String> newPkgs = new ArrayList<String>();
				for (int i = 0; i < markSize; i++) {
					Data d = marks.get(i);
					// The caller's Data objects are changed in place before being written by their
					// data1 value.
					d.category = desCate.mKey;
					DataOperator.updateData(context, d.data1, d);
					newPkgs.add(d.data1);
					// Progress is the index of the row just written, against the maximum set to
					// the marks count before start.
					task.setProgress(i);
				}

				// Empties the caller's list, e.g. the grid adapter's mMarks, once every row is
				// written.
				marks.clear();

				boolean needUpdateDesCateThumbnail = false;
				// Only a non-uncategory destination with fewer than four thumbnails is topped up
				// from the moved packages.
				if (desCate.mThumbnailPkgs.size() < 4
						&& !desCate.mKey
								.equals("uncategory")) {
					needUpdateDesCateThumbnail = true;
				}

				if (needUpdateDesCateThumbnail) {
					// s counts loop steps, not additions. With 2 thumbnails and moved A, B, C: s=2
					// adds A, s=3 adds B, s=4 stops; a package already present still uses up a
					// step.
					for (int s = desCate.mThumbnailPkgs.size(), j = 0; s < 4
							&& j < newPkgs.size(); s++, j++) {
						if (!desCate.mThumbnailPkgs.contains(newPkgs.get(j))) {
							desCate.mThumbnailPkgs.add(newPkgs.get(j));
						}
					}

					// The category row is written back only when updateThumbnail reports true.
					if (Utils.updateThumbnail(context, desCate)) {
						DataOperator.updateCategory(context, desCate.mKey,
								desCate);
					}
				}

				boolean needUpdateCurrCateThumbnail = false;
				// The source is rebuilt only when a moved package was one of its thumbnails;
				// uncategory keeps none.
				if (!currCate.mKey.equals("uncategory")) {

					for (String pkg : currCate.mThumbnailPkgs) {
						if (newPkgs.contains(pkg)) {
							needUpdateCurrCateThumbnail = true;
							break;
						}
					}

					if (needUpdateCurrCateThumbnail) {
						// Refill the thumbnails with the first four packages still in the category
						Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
						String selection = "category=? ";
						String[] selectionArgs = { currCate.mKey };
						// Runs after the updates above, so the moved rows no longer match
						// currCate's key and are left out.
						Cursor c = context.getContentResolver().query(uri,
								null, selection, selectionArgs, null);
						if (c != null) {
							currCate.mThumbnailPkgs.clear();
							int count = 0;
							while (c.moveToNext()
									&& count < 4) {
								String data1 = c.getString(3);
								currCate.mThumbnailPkgs.add(data1);
								count++;
							}

							c.close();
							c = null;
						}

						if (Utils.updateThumbnail(context, currCate)) {
							DataOperator.updateCategory(context,
									currCate.mKey, currCate);
						}
					}

				}
				// Copied into finals because the flags are assigned more than once and the
				// anonymous Runnable can only capture final values.
				final boolean refreshDesCateThumbnail = needUpdateDesCateThumbnail;
				final boolean refreshCurrCateThumbnail = needUpdateCurrCateThumbnail;
				HomeActivity home = HomeActivity.INSTANCE;
				home.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An add returns to the destination category; a plain move redraws the
						// source the items left.
						if (add) {
							container.showItems(desCate);
						} else {
							container.showItems(currCate);
						}
						if (refreshDesCateThumbnail) {
							container.updateAPPCategoryThumbnail(context,
									desCate);
						}

						if (refreshCurrCateThumbnail) {
							container.updateAPPCategoryThumbnail(context,
									currCate);
						}

						if (null != listener) {
							listener.onMoveCompleted();
						}
					}
				});
			}

			@Override
			public void onCancel() {
				mMoveTask = null;
			}
		};

		mMoveTask = new ProgressableTask(context, runnable, -1,
				R.string.progress_dialog_moving, -1);
		// Set from marks before start, because run clears marks.
		mMoveTask.setProgressMax(marks.size());
		mMoveTask.start();
	}

	/**
	 * Finds the category of the row whose data1 is pkg, deletes that row, rebuilds the category's
	 * thumbnails if pkg was among them, and redraws the container if that category is the one it
	 * is handling.
	 */
	public static void doDelete(final Context context, String pkg) {

		if (!TextUtils.isEmpty(pkg)) {
			Cursor c = null;
			Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
			String selection = "data1=?";
			String[] selectionArgs = { pkg };
			c = context.getContentResolver().query(uri, null, selection,
					selectionArgs, null);
			String cate = null;
			if (c != null) {
				// The category of the last matching row is used
				while (c.moveToNext()) {
					cate = c.getString(1);
				}
				c.close();
				c = null;

				// An empty pkg, a null cursor or no matching row ends the call without deleting.
				if (!TextUtils.isEmpty(cate)) {
					int row = DataOperator.deleteData(context, pkg);
					ApplicationContainer appContainer;
					ArrayList<Category> cates = null;
					final HomeActivity home = HomeActivity.INSTANCE;
					appContainer = null;
					if (home != null) {
						appContainer = home.getApplicationContainer();
						if (appContainer != null) {
							cates = appContainer.getCategories();
						}
					}
					// Without a container the categories are loaded from the database under
					// "application_child".
					if (cates == null) {
						cates = Utils.loadCategoryFromDB(context,
								"application_child");
					}
					final Category delCate = Utils
							.getCategoryByKey(cates, cate);
					final ApplicationContainer ctner = appContainer;

					if (row >= 0) {
						if (!cate.equals("uncategory")) {
							boolean needUpdate = false;
							// Thumbnails are rebuilt only when the deleted package was one of
							// them.
							if (delCate.mThumbnailPkgs.contains(pkg)) {
								needUpdate = true;
							}

							if (needUpdate) {
								uri = CategoryProvider.DataColumns.CONTENT_URI;
								selection = "category=? ";
								String[] dataSelectionArgs = { delCate.mKey };
								// Queried after the delete, so the removed row is not picked
								// again.
								c = context.getContentResolver().query(uri,
										null, selection, dataSelectionArgs,
										null);
								if (c != null) {
									delCate.mThumbnailPkgs.clear();
									int count = 0;
									while (c.moveToNext()
											&& count < 4) {
										String data1 = c.getString(3);
										delCate.mThumbnailPkgs.add(data1);
										count++;
									}

									c.close();
									c = null;
								}

								if (Utils.updateThumbnail(context, delCate)) {
									DataOperator.updateCategory(context,
											delCate.mKey, delCate);
								}

								// ctner is null when there is no activity or container; the
								// database is still updated, but no UI call is posted.
								if (ctner != null) {
									home.runOnUiThread(new Runnable() {
										public void run() {
											ctner
													.updateAPPCategoryThumbnail(
															context, delCate);
										}
									});
								}
							}
						}

						// Reference comparison, so delCate must be the very object the container
						// holds; this is true when cates came from the container.
						if (ctner != null
								&& delCate == ctner.mCurrentHandleCategory) {
							home.runOnUiThread(new Runnable() {
								public void run() {
									ctner.showItems(delCate);
								}
							});
						}
					}
				}
			}
		}

	}

	/**
	 * Returns rows of every category except the four kinds of key in the selection.
	 */
	public static Cursor loadAllAppItems(Context context) {
		Cursor c = null;
		Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
		HomeActivity home = HomeActivity.INSTANCE;
		// This excludes every category starting with the apppush prefix, plus the add,
		// web_quick and web_recommend entries.
		String selection = "category NOT LIKE 'meldevex.key.apppush%' AND category!=? AND category!=? AND category!=?";
		String[] selectionArgs = { "meldevex.key.add",
				"web_quick", "web_recommend" };
		if (home == null) {
			c = context.getContentResolver().query(uri, null, selection,
					selectionArgs, null);
		} else {
			c = home.managedQuery(uri, null, selection, selectionArgs, null);
		}

		return c;
	}

	/**
	 * With add, the result also holds the "meldevex.key.add" rows and the push rows whose key is
	 * that prefix plus cate.mKey, e.g. "meldevex.key.apppushgames" for key "games". A null cate
	 * gives null.
	 */
	public static Cursor loadItems(Context context, Category cate, boolean add) {
		if (cate != null) {
			Cursor c = null;
			Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
			HomeActivity home = HomeActivity.INSTANCE;
			if (add) {
				String selection = "category=? OR category=? OR category=?";
				String[] selectionArgs = { cate.mKey,
						"meldevex.key.add",
						"meldevex.key.apppush" + cate.mKey };
				if (home == null) {
					c = context.getContentResolver().query(uri, null,
							selection, selectionArgs, null);
				} else {
					c = home.managedQuery(uri, null, selection, selectionArgs,
							null);
				}
			} else {
				String selection = "category=?";
				String[] selectionArgs = { cate.mKey };
				if (home == null) {
					c = context.getContentResolver().query(uri, null,
							selection, selectionArgs, null);
				} else {
					c = home.managedQuery(uri, null, selection, selectionArgs,
							null);
				}
			}
			return c;
		}

		return null;
	}

	/**
	 * doUninstall runs only when the confirm dialog's positive button is pressed.
	 */
	public static void uninstallApp(final Context context,
			final ArrayList<Data> marks) {
		ToastUtil.showConfirmDialog(context,
				context.getString(R.string.uninstall_app_confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							doUninstall(context, marks);
						}
					}
				});
	}

	/**
	 * Takes marks from the front until the list is empty, so the caller's list is drained; it
	 * shares mMoveTask with doMove.
	 */
	private static void doUninstall(final Context context,
			final ArrayList<Data> marks) {
		ProgressableRunnable runnable = new ProgressableRunnable() {

			@Override
			public void run(ProgressableTask task) {
				int i = 0;
				while (marks.size() != 0) {
					Data d = marks.get(0);
					Utils.uninstallApp(context, d.data1);
					marks.remove(0);
					task.setProgress(i);
					i++;
				}

				HomeActivity home = HomeActivity.INSTANCE;
				home.runOnUiThread(new Runnable() {

					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onCancel() {
				mMoveTask = null;
			}
		};

		mMoveTask = new ProgressableTask(context, runnable, -1,
				R.string.progress_dialog_uninstalling, -1);
		// Read before start, because run removes every mark.
		mMoveTask.setProgressMax(marks.size());
		mMoveTask.start();
	}

	/**
	 * Called on the UI thread by doMove after the container is redrawn and any thumbnails are
	 * refreshed.
	 */
	public interface OnMoveListener {
		public void onMoveCompleted();
	}
}
