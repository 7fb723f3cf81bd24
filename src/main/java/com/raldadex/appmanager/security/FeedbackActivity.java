/*
 * Wires the ok view to onClick. onClick trims the typed text and builds an ACTION_SENDTO mailto
 * intent that carries the address both in its URI and in EXTRA_EMAIL, with the text in EXTRA_TEXT.
 * MobclickAgent is told of every pause and resume.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;

/**
 * Lets the user write feedback and hands it to a mail app addressed to the tech email. Empty
 * feedback is not sent and the activity stays open.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
	private EditText mContent;
	private View mSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		mContent = (EditText) findViewById(R.id.content);
		mSubmit = findViewById(R.id.ok);
		mSubmit.setOnClickListener(this);
	}

	public void onClick(View v) {
		String text = mContent.getText().toString().trim();
		// Input made only of whitespace counts as empty after trim.
		if (text.length() == 0) {
			return;
		}
		String email = getString(R.string.tech_email);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// If no app handles mailto, startActivity throws ActivityNotFoundException and finish is
		// never reached.
		startActivity(intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
