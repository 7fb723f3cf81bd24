/*
 * Shows toasts and simple scrolling message dialogs. The long toasts share one static Toast and
 * TextView built on first use, so each alertLong call puts its text on that same toast. The short
 * toasts create a new system toast on every call. Dialogs are titled with the app name and show
 * the message in a scrollable TextView that turns web and email addresses into links.
 */
package com.meldevex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldadex.appmanager.security.R;

public class ToastUtil {
	private static Toast	mToast;
	private static TextView	mText;

	/**
	 * Reuses the single shared toast, so a call made while it is showing replaces its text instead
	 * of creating another toast.
	 */
	public final static void alertLong(Context ctx, final String message) {
		initToast(ctx);
		mText.setText(message);
		mToast.show();
	}

	private static void initToast(Context ctx) {
		// The toast is built once, from the application of the first context passed in, so no
		// activity is kept by it. Later contexts are not used for it.
		if (mToast == null) {
			mToast = new Toast(ctx.getApplicationContext());
			mText = new TextView(ctx.getApplicationContext());
			mText.setBackgroundColor(0xAA000000);
			mText.setTextColor(0xFFFFFFFF);
			mText.setTextSize(20);
			mText.setPadding(15, 5, 15, 5);
			mToast.setView(mText);
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Unlike alertLong, uses the standard toast look and the context passed here.
	 */
	public final static void alertShort(Context ctx, final String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public final static void alertLong(Context ctx, final int resId) {
		initToast(ctx);
		mText.setText(resId);
		mToast.show();
	}

	public final static void alertShort(Context ctx, final int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public final static AlertDialog showInfoDialog(Activity activity, int contentResId) {
		return showInfoDialog(activity, activity.getString(contentResId));
	}

	public final static AlertDialog showInfoDialog(Activity activity, int contentResId, OnClickListener listener) {
		return showInfoDialog(activity, activity.getString(contentResId), listener);
	}
	
	/**
	 * The same listener receives both OK and Cancel clicks and tells them apart by the which
	 * argument, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public final static AlertDialog showConfirmDialog(Context context, String message, OnClickListener listener){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The TextView sits in a ScrollView so that long messages can be scrolled inside the
		// dialog.
		ScrollView scroll = new ScrollView(context);
		builder.setTitle(R.string.app_name);

		TextView tv = new TextView(context);
		tv.setTextSize(18);
		tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		tv.setText(message);
		tv.setClickable(false);
		tv.setPadding(10, 0, 10, 0);
		scroll.addView(tv);
		builder.setView(scroll);
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Offers only an OK button. With a null listener, pressing it just closes the dialog. The
	 * owner activity is set so the dialog is tied to the activity that shows it.
	 */
	public static AlertDialog showInfoDialog(Activity activity, String message, OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		ScrollView scroll = new ScrollView(activity);
		builder.setTitle(R.string.app_name);

		TextView tv = new TextView(activity);
		tv.setTextSize(18);
		tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		tv.setText(message);
		tv.setClickable(false);
		tv.setPadding(10, 0, 10, 0);
		scroll.addView(tv);
		builder.setView(scroll);
		builder.setPositiveButton(R.string.ok, listener);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		dialog.show();
		return dialog;
	}

	public final static AlertDialog showInfoDialog(Activity activity, String message) {
		return showInfoDialog(activity, message, null);
	}
}
