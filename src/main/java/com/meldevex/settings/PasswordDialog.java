/*
 * Builds one shared AlertDialog for creating, changing or entering the app-lock password, plus
 * static helpers that check and store it. showDialog records the type, shows only the input rows
 * that mode needs, and on OK runs the matching check and passes the boolean result to the single
 * registered OnPasswordConfirmListener. Cancel, back or touching outside reports onPasswordCancel
 * instead. Only the password's String.hashCode() is written to AppPreferenceManager, and
 * verification compares against that number. All state is static, so every caller shares the most
 * recent dialog and listener.
 */
package com.meldevex.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.ToastUtil;
import com.raldadex.appmanager.security.R;

public class PasswordDialog {
	/**
	 * Replaced on each showDialog; dismiss and SettingsActivity.onPause act on the latest one, so
	 * showDialog must have been called before either.
	 */
	public static AlertDialog mDialog;
	private static OnPasswordConfirmListener mListener;
	
	public static final int TYPE_CREATE_PWD = 0;
	public static final int TYPE_CHANGE_PWD = 1;
	public static final int TYPE_ENTER_PWD = 2;
	/**
	 * Read by the cancel listener; the button listeners use the captured type parameter instead.
	 */
	public static int mType;
	
	public static void showDialog(final Context context,final int type){
		mType = type;
		final View view = LayoutInflater.from(context).inflate(R.layout.password_dialog, null);
		// Stays 0 if type is none of the three constants.
		int title = 0;
		switch(type){
		case TYPE_CREATE_PWD:
			title = R.string.password_dialog_app_unlock_title_create;
			createPWDDialog(view);
			break;
		case TYPE_CHANGE_PWD:
			title = R.string.password_dialog_app_unlock_title_change;
			changePWDDialog(view);
			break;
		case TYPE_ENTER_PWD:
			title = R.string.password_dialog_app_unlock_title_enter;
			enterPWDDialog(view);
			break;
		}
		mDialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setView(view)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean res = false;
				// Each branch reads only the fields its mode made visible; enter mode reuses the
				// new_pwd_value field for the single password.
				switch(type){//confirm button check and function
				case TYPE_CREATE_PWD:
					String newPwd = ((EditText)view.findViewById(R.id.new_pwd_value)).getText().toString();
					String confirmPwd = ((EditText)view.findViewById(R.id.confirm_pwd_value)).getText().toString();
					res = createPWD(context,newPwd,confirmPwd);
					break;
				case TYPE_CHANGE_PWD:
					String oldPwd = ((EditText)view.findViewById(R.id.old_pwd_value)).getText().toString();
					newPwd = ((EditText)view.findViewById(R.id.new_pwd_value)).getText().toString();
					confirmPwd = ((EditText)view.findViewById(R.id.confirm_pwd_value)).getText().toString();
					res = changePWD(context,oldPwd,newPwd,confirmPwd);
					break;
				case TYPE_ENTER_PWD:
					String pwd = ((EditText)view.findViewById(R.id.new_pwd_value)).getText().toString();
					res = verifyPWD(context,pwd);
					if(!res){
						ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_enter_pwd_wrong));
					}
					break;
				}
				// Callers may register the listener right after showDialog, because this callback
				// runs only on a later click.
				if(mListener != null){
					mListener.onPasswordConfirm(type,res);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mListener != null){
					mListener.onPasswordCancel(type);
				}
			}
		})
		.create();
		
		// The negative button already reports cancel; this covers back and outside touches, so
		// both ways out reach onPasswordCancel.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mListener != null){
					mListener.onPasswordCancel(mType);
				}
			}
		});
		
		mDialog.show();
	}
	
	private static void createPWDDialog(View view){
		View oldPwd = view.findViewById(R.id.old_pwd);
		View newPwd = view.findViewById(R.id.new_pwd);
		View confirmPwd = view.findViewById(R.id.confirm_pwd);
		
		oldPwd.setVisibility(View.GONE);
		newPwd.setVisibility(View.VISIBLE);
		confirmPwd.setVisibility(View.VISIBLE);
	}
	
	private static void changePWDDialog(View view){
		View oldPwd = view.findViewById(R.id.old_pwd);
		View newPwd = view.findViewById(R.id.new_pwd);
		View confirmPwd = view.findViewById(R.id.confirm_pwd);
		
		oldPwd.setVisibility(View.VISIBLE);
		newPwd.setVisibility(View.VISIBLE);
		confirmPwd.setVisibility(View.VISIBLE);
	}
	
	private static void enterPWDDialog(View view){
		View oldPwd = view.findViewById(R.id.old_pwd);
		View newPwd = view.findViewById(R.id.new_pwd);
		View confirmPwd = view.findViewById(R.id.confirm_pwd);
		
		oldPwd.setVisibility(View.GONE);
		newPwd.setVisibility(View.VISIBLE);
		confirmPwd.setVisibility(View.GONE);
	}
	
	public static boolean verifyPWD(Context context,String pwd) {
		boolean result = false;
		// Null or empty input is rejected before any lookup. Otherwise the string's hashCode is
		// compared with the stored int: "1234".hashCode() is 1509442, so typing "1234" matches
		// once that value is stored.
		if(!TextUtils.isEmpty(pwd)){
			int old_pwd = AppPreferenceManager.getAppLockPWD(context);
			if(pwd.hashCode() == old_pwd){
				result = true;
			}
		}
		return result;
	}
	
	public static boolean createPWD(Context context,String pwd,String confirm) {
		boolean result = false;
		// Checks run in order: empty password, then mismatch with confirm; each failure shows its
		// own toast and returns false, and nothing is written.
		if(TextUtils.isEmpty(pwd)){
			ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_none_pwd_wrong));
		}else if(pwd.equals(confirm)){
			AppPreferenceManager.writeProperty(context, AppPreferenceManager.PREFERENCE_KEY_APP_LOCK_PWD,pwd.hashCode());
			result = true;
		}else{
			ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_create_pwd_wrong));
		}
		return result;
	}
	
	public static  boolean changePWD(Context context,String old,String pwd,String confirm){
		boolean result = false;
		// The old password must verify before the new one is checked, so a wrong old password is
		// reported even when the new fields also disagree.
		if(!verifyPWD(context, old)){
			ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_old_pwd_wrong));
		}else if(TextUtils.isEmpty(pwd)){
			ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_none_pwd_wrong));
		}else if(pwd.equals(confirm)){
			AppPreferenceManager.writeProperty(context, AppPreferenceManager.PREFERENCE_KEY_APP_LOCK_PWD,pwd.hashCode());
			result = true;
		}else{
			ToastUtil.alertLong(context, context.getString(R.string.password_dialog_info_create_pwd_wrong));
		}
		return result;
	}
	
	public static void dismiss(){
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	public static void setOnPasswordConfirmListener(
			OnPasswordConfirmListener l) {
		mListener = l;
	}

	/**
	 * Receives the dialog type with each result, so one implementer can serve all three modes.
	 */
	public interface OnPasswordConfirmListener {
		
		public void onPasswordConfirm(int type,boolean res);
		
		public void onPasswordCancel(int type);
		
	}
}
