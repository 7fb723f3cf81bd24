/*
 * Checks FeedbackActivity's OK button: text of only spaces starts nothing and keeps the activity
 * open, while real text starts an ACTION_SENDTO mail intent addressed to the tech_email string
 * resource and finishes the activity.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackGoesToAMailAppAddressedToTheTechEmailAndAnEmptyOneStays() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.content);

		// Three spaces count as empty feedback, so whitespace is not enough to send.
		content.setText("   ");
		feedback.findViewById(R.id.ok).performClick();
		assertNull(shadowOf(feedback).peekNextStartedActivity());
		assertFalse(feedback.isFinishing());

		content.setText("The lock asks twice");
		feedback.findViewById(R.id.ok).performClick();
		Intent mail = shadowOf(feedback).getNextStartedActivity();
		String email = feedback.getString(R.string.tech_email);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address appears twice: as the mailto: data and as the only entry of EXTRA_EMAIL.
		assertEquals(Uri.parse("mailto:" + email), mail.getData());
		assertArrayEquals(new String[] {email}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("The lock asks twice", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(feedback.isFinishing());
	}
}
