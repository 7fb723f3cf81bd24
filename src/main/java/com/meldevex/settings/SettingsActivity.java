/*
 * Preference screen for the app lock, stored in the "settings" shared preferences. Toggling
 * "app_lock_trigger" either way asks for the password through PasswordDialog's enter mode. If that
 * prompt is cancelled, the checkbox is flipped back, which fires the change listener again;
 * mMakeAppLockOn and mMakeAppLockOff let that second change through without a new prompt. The
 * "change_app_unlock_pin" entry opens the create or change dialog depending on whether a password
 * hash is stored, and a failed attempt reopens the same dialog.
 */
package com.meldevex.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.meldevex.settings.PasswordDialog.OnPasswordConfirmListener;
import com.raldadex.appmanager.security.R;
import com.umeng.analytics.MobclickAgent;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPasswordConfirmListener {
	public static final String SHARED_PREFS_NAME = "settings";
	/**
	 * True while a switch-off (or switch-on) prompt is pending; cleared when the password is
	 * confirmed or when the revert change it expects has been consumed.
	 */
	private boolean mMakeAppLockOff;
	private boolean mMakeAppLockOn;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		mMakeAppLockOff = false;
		mMakeAppLockOn = false;
		// Must come before addPreferencesFromResource, so the preferences read and write the
		// "settings" file.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);

		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		boolean enable = getPreferenceManager().getSharedPreferences()
				.getBoolean("app_lock_trigger", false);
		
		Preference pin = findPreference("change_app_unlock_pin");
		if(enable){
			pin.setEnabled(true);
		}else{
			pin.setEnabled(false);
		}

		// A stored value of 0 is treated as "no password created yet".
		if (AppPreferenceManager.getAppLockPWD(this) == 0) {
			pin.setTitle(R.string.create_app_unlock_pin);
			pin.setSummary(R.string.create_app_unlock_pin_summary);
		} else {
			pin.setTitle(R.string.change_app_unlock_pin);
			pin.setSummary(R.string.change_app_unlock_pin_summary);
		}

		pin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (AppPreferenceManager.getAppLockPWD(SettingsActivity.this) == 0) {
					PasswordDialog.showDialog(SettingsActivity.this,
							PasswordDialog.TYPE_CREATE_PWD);
					PasswordDialog.setOnPasswordConfirmListener(SettingsActivity.this);
				} else {
					PasswordDialog.showDialog(SettingsActivity.this,
							PasswordDialog.TYPE_CHANGE_PWD);
					PasswordDialog.setOnPasswordConfirmListener(SettingsActivity.this);
				}
				return true;
			}
		});
		
		readIntent();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// leaving with the switch-off prompt unanswered cancels it, so the lock goes back on
		if(mMakeAppLockOff){
			// cancel() fires the dialog's cancel listener, which reaches onPasswordCancel below
			// and flips the checkbox back.
			PasswordDialog.mDialog.cancel();
		}
	}



	private void readIntent() {
		Intent intent = getIntent();
		boolean firstUseAppLock = false;
		if(intent!=null){
			// Checking the box in code persists the value and fires onSharedPreferenceChanged,
			// just like a user tap.
			firstUseAppLock = intent.getBooleanExtra("first_use_app_lock", false);
			if(firstUseAppLock){
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						CheckBoxPreference applock = (CheckBoxPreference)findPreference("app_lock_trigger");
						applock.setChecked(true);
					}
					
				});
				
			}
			
		}
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key != null
				&& "app_lock_trigger".equals(key)) {
			boolean enable = sharedPreferences.getBoolean(
					"app_lock_trigger", false);
			
			// The service is updated on every toggle before any prompt; a cancelled prompt's
			// revert toggles again and updates it once more.
			Utils.updateProtectedAppsService(this,false,null,false);
			
			// Example: lock on with a password, user unticks. enable is false and mMakeAppLockOn
			// is false, so a prompt opens and mMakeAppLockOff becomes true. On cancel, the box is
			// re-checked and this runs with enable true; mMakeAppLockOff is true, so the else
			// branch only clears it.
			if (enable) {
				findPreference("change_app_unlock_pin").setEnabled(true);
				//no password has been created yet
				if (AppPreferenceManager.getAppLockPWD(this) == 0) {
					// With no password, the lock turns on without a prompt and neither flag
					// changes.
					ToastUtil.showInfoDialog(this,
							getString(R.string.app_lock_first_use_info));
				} else if(!mMakeAppLockOff) {//not the revert of a cancelled switch-off
					PasswordDialog.showDialog(this, PasswordDialog.TYPE_ENTER_PWD);
					PasswordDialog.setOnPasswordConfirmListener(this);
					mMakeAppLockOn = true;
				}else{
					mMakeAppLockOff = false;
				}
			}else {
				findPreference("change_app_unlock_pin").setEnabled(false);
				// Skipped when this change is the revert of a cancelled switch-on prompt.
				if(!mMakeAppLockOn){
					PasswordDialog.showDialog(this, PasswordDialog.TYPE_ENTER_PWD);
					PasswordDialog.setOnPasswordConfirmListener(this);
					mMakeAppLockOff = true;
				}else{
					mMakeAppLockOn = false;
				}
			}
		}else if(key != null && "task_memo".equals(key)){
			boolean show = sharedPreferences.getBoolean(
					"task_memo", false);
			// The flag is passed to the service as the string "true" or "false".
			Utils.updateShowFloatWindowService(this,show?"true":"false");
		}
	}

	@Override
	public void onPasswordConfirm(int type, boolean res) {
		switch(type){
		case PasswordDialog.TYPE_CREATE_PWD:
			// PasswordDialog has already shown why it failed; the dialog reopens in the same mode,
			// and the static listener stays registered.
			if(!res){
				PasswordDialog.showDialog(this, PasswordDialog.TYPE_CREATE_PWD);
			}else{
				Preference pin = findPreference("change_app_unlock_pin");
					pin.setTitle(R.string.change_app_unlock_pin);
					pin.setSummary(R.string.change_app_unlock_pin_summary);
				ToastUtil.showInfoDialog(this, R.string.password_dialog_info_create_pwd_success);
			}
			break;
		case PasswordDialog.TYPE_CHANGE_PWD:
			if(!res){
				PasswordDialog.showDialog(this, PasswordDialog.TYPE_CHANGE_PWD);
			}else{
				ToastUtil.alertLong(this, getString(R.string.password_dialog_info_change_pwd_success));
			}
			break;
		case PasswordDialog.TYPE_ENTER_PWD:
			// A wrong password reopens the prompt; the checkbox keeps its new value until the user
			// confirms or cancels.
			if(!res){
				PasswordDialog.showDialog(this, PasswordDialog.TYPE_ENTER_PWD);
			}else{
				mMakeAppLockOff = false;
				mMakeAppLockOn = false;
			}
			break;
		}
	}

	@Override
	public void onPasswordCancel(int type) {
		switch(type){
		case PasswordDialog.TYPE_CREATE_PWD:
			break;
		case PasswordDialog.TYPE_CHANGE_PWD:
			break;
		case PasswordDialog.TYPE_ENTER_PWD:
			// Sets the checkbox to the opposite of the stored value, which undoes the toggle.
			// setChecked persists it and fires onSharedPreferenceChanged, where the pending flag
			// stops a second prompt.
			boolean enable = getPreferenceManager().getSharedPreferences().getBoolean(
					"app_lock_trigger", false);
			CheckBoxPreference applock = (CheckBoxPreference)findPreference("app_lock_trigger");
			applock.setChecked(!enable);
			break;
		}
	}

}
