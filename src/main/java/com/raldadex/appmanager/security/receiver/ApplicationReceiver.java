/*
 * Handles package install and removal broadcasts by delaying each package name on one shared
 * background handler thread, then working through two queues one package at a time. An install
 * posts a delayed update message and a removal posts a delayed delete message. Either event first
 * cancels pending messages of both kinds for the same name, so within the delay only the last
 * event for a package survives. After the delay the name is appended to mUpdatePkgs or mDeletePkgs
 * and a processing message is sent. Update processing runs a LocalAnalyze scan whose completed
 * callback dequeues the head and asks for the next pass, while deletions dequeue straight away.
 */
package com.raldadex.appmanager.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.meldevex.analyze.engine.AnalyzeEngine;
import com.meldevex.analyze.engine.LocalAnalyze;
import com.meldevex.android.data.Category;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.ApplicationContainer;
import com.raldadex.appmanager.security.HomeActivity;
import com.raldadex.appmanager.security.ItemManager;

import java.util.ArrayList;

public class ApplicationReceiver extends BroadcastReceiver {
	/**
	 * MSG_UPDATE and MSG_DELETE carry a package name and are the delayed, cancellable entries;
	 * MSG_UPDATING and MSG_DELETING carry nothing and mean process the head of the matching queue.
	 */
	private final static int MSG_UPDATE_APPLICATION = 1;
	private final static int MSG_DELETE_APPLICATION = 2;
	private final static int MSG_UPDATING_APPLICATION = 3;
	private final static int MSG_DELETING_APPLICATION = 4;
	private final static int THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
	/**
	 * Events for the same package that arrive within 1000 ms of each other replace the earlier
	 * one.
	 */
	private final static long UPDATE_DELAY_MILLIS = 1000;
	private static Handler mHandler; // 更新或删除应用信息
	private Context mContext;
	private LocalAnalyze mAnalyze;
	/**
	 * Both queues are static and first-in first-out; the head stays in place while its work runs
	 * and is removed only when that work is done.
	 */
	private static ArrayList<String> mUpdatePkgs = new ArrayList<String>();// 所有的更新应用包名都记录起来
	private static ArrayList<String> mDeletePkgs = new ArrayList<String>();// 所有的删除应用包名都记录起来

	public ApplicationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 拿到上下文、action
		mContext = context;
		String action = intent.getAction();
		// 启动信息监测进程
		Utils.startMonitorService(mContext);
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 安装新应用的操作
			String url = intent.getDataString();
			// The data string is a "package:" URI, and dropping its first 8 characters (the length
			// of "package:") leaves the bare name, e.g. "package:com.example.app" becomes
			// "com.example.app".
			String packagename = url.substring(8);
			postUpdatePackage(packagename);
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// 删除一个应用的操作
			String url = intent.getDataString();
			String packagename = url.substring(8);
			postDeletePackage(packagename);
		}
	}

	/**
	 * 安装新应用或更新的操作
	 * 
	 * @param packagename
	 */
	private void postUpdatePackage(String packagename) {
		// one instance per name, as removeMessages matches the object itself
		packagename = packagename.intern();
		// 删除消息队列
		getHandleInstance().removeMessages(MSG_UPDATE_APPLICATION, packagename);
		// Clearing the pending delete as well means a remove followed within a second by an add,
		// as in a reinstall, ends with only the update being handled.
		getHandleInstance().removeMessages(MSG_DELETE_APPLICATION, packagename);
		// 发送消息
		Message msg = Message.obtain();
		msg.what = MSG_UPDATE_APPLICATION;
		msg.obj = packagename;
		// The message is delayed rather than sent now so that repeated broadcasts for one package
		// collapse into a single entry.
		getHandleInstance().sendMessageDelayed(msg, UPDATE_DELAY_MILLIS);
	}

	/**
	 * 删除应用的操作
	 * 
	 * @param packagename
	 */
	private void postDeletePackage(String packagename) {
		// Interned for the same reason as in postUpdatePackage, so removeMessages can match the
		// pending message's object.
		packagename = packagename.intern();
		// 删除信息队列
		getHandleInstance().removeMessages(MSG_UPDATE_APPLICATION, packagename);
		// Clearing the pending update too means an add quickly followed by a remove leaves only
		// the delete.
		getHandleInstance().removeMessages(MSG_DELETE_APPLICATION, packagename);
		// 发送删除应用的消息
		Message msg = Message.obtain();
		msg.what = MSG_DELETE_APPLICATION;
		msg.obj = packagename;
		getHandleInstance().sendMessageDelayed(msg, UPDATE_DELAY_MILLIS);
	}

	/**
	 * 拿到操作安装包，卸载包的发送消息的队列
	 * 
	 * @return
	 */
	private Handler getHandleInstance() {
		// A single background thread is created lazily on first use and then shared by every
		// receiver instance through the static field.
		if (mHandler == null) {
			HandlerThread handlerThread = new HandlerThread(
					"ApplicationsProviderUpdater",
					THREAD_PRIORITY);
			handlerThread.start();

			// UpdateHandler is an inner class, so it reads mContext and mAnalyze from the receiver
			// instance that created it.
			mHandler = new UpdateHandler(handlerThread.getLooper());
		}
		return mHandler;
	}

	/**
	 * 安装应用程序或者更新的处理器，应用程序卸载的处理器
	 **/
	private class UpdateHandler extends Handler {
		public UpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_APPLICATION:
				// 更新应用安装包，包名记录起来
				mUpdatePkgs.add((String) msg.obj);
				getHandleInstance().sendEmptyMessage(MSG_UPDATING_APPLICATION);
				break;
			case MSG_DELETE_APPLICATION:
				// 更新卸载的包名记录起来
				mDeletePkgs.add((String) msg.obj);
				getHandleInstance().sendEmptyMessage(MSG_DELETING_APPLICATION);
				break;
			// 进行更新操作
			case MSG_UPDATING_APPLICATION:
				// The head is read but not removed here; completed() removes it and sends this
				// message again, so scans chain until the queue is empty. Once the queue is empty,
				// the last LocalAnalyze is cancelled and dropped.
				if (mUpdatePkgs.size() != 0) {
					String pkg = mUpdatePkgs.get(0);
					updateApplicationsList(pkg);
				} else {
					if (mAnalyze != null) {
						mAnalyze.cancel();
						mAnalyze = null;
					}
				}
				break;
			case MSG_DELETING_APPLICATION:
				// 删除应用的操作
				if (mDeletePkgs.size() != 0) {
					// Deletions use the same head-of-queue pattern, but removeApplications takes
					// the head off before the next pass runs.
					String pkg = mDeletePkgs.get(0);
					removeApplications(pkg);
				}
				break;
			}
		}

		private void updateApplicationsList(String packageName) {
			// 新安装的应用程序包名，进行扫描
			mAnalyze = new LocalAnalyze(mContext);
			mAnalyze.setAnalyzeProgressListener(new AnalyzeEngine.AnalyzeProgressListener() {
				@Override
				public void maxValue(int value) {
				}

				@Override
				public void currentProgress(int progress, final String key,
						final String pkg, final String appName) {
					// Categories come from the open HomeActivity's container when one exists;
					// otherwise they are loaded from the database.
					HomeActivity home = HomeActivity.INSTANCE;
					ArrayList<Category> cates = null;
					ApplicationContainer appContainer = null;
					// 获取程序分类
					if (home != null) {
						appContainer = home.getApplicationContainer();
						if (appContainer != null) {
							cates = appContainer.getCategories();
						}
					}
					// 如果程序分类为空，则从数据库中获取
					if (cates == null) {
						cates = Utils.loadCategoryFromDB(mContext,
								"application_child");
					}
					// 从程序分类列表中获取相应分类
					final Category cate = Utils.getCategoryByKey(cates, key);
					if (cate != null) {
						boolean update = Utils.isNeedUpdateAPPCategoryIcon(
								cate, pkg);
						// When Utils says so, the package joins the category's thumbnail set, and
						// the database row is rewritten only if updateThumbnail returns true.
						if (update) {
							cate.mThumbnailPkgs.add(pkg);
							// 更新数据库
							if (Utils.updateThumbnail(mContext, cate)) {
								DataOperator.updateCategory(mContext, cate.mKey,
										cate);
							}
							if (appContainer != null) {
								final ApplicationContainer app = appContainer;
								// Thumbnail and item changes to the container are made through
								// runOnUiThread rather than directly from this callback.
								home.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// 更新图像
										app.updateAPPCategoryThumbnail(mContext,
												cate);
										// 展示相应程序
										if (app.mCurrentHandleCategory == cate) {
											app.showItems(cate);
										}
									}
								});
							}
						}
						// If the category is the one on screen, its items are refreshed even when
						// the thumbnail stayed the same.
						if (appContainer != null
								&& appContainer.mCurrentHandleCategory == cate) {
							final ApplicationContainer app = appContainer;
							home.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// 展示相应程序
									app.showItems(cate);
								}
							});
						}
						// 应用更新通知
						Utils.showUpdateAppNotification(mContext, appName,
								cate.mLabel);
					}
				}

				@Override
				public void completed(String key) {
					// 移除掉
					mUpdatePkgs.remove(0);
					// The scan is finished, so the head is dropped here and the next pass is
					// requested, which starts the scan for the following queued name.
					getHandleInstance().sendEmptyMessage(
							MSG_UPDATING_APPLICATION);
				}
			});
			mAnalyze.analyzeSingle("application", packageName);
		}

		private void removeApplications(String packageName) {
			// The app's own package is taken off the queue without calling ItemManager.doDelete.
			if (packageName.equals(mContext.getPackageName())) {
				// 跳过本应用程序
				mDeletePkgs.remove(0);
				return;
			}
			ItemManager.doDelete(mContext, packageName);
			// This runs on the handler thread, so the next pass only starts after this method
			// returns and remove(0) below has dropped the current head.
			getHandleInstance().sendEmptyMessage(MSG_DELETING_APPLICATION);
			// 移出已经删除的应用程序包名
			mDeletePkgs.remove(0);
		}
	}
}
