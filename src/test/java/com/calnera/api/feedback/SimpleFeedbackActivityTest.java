/*
 * Exercises SimpleFeedbackActivity, a form shown in the platform's alert layout with a rating bar,
 * two spinners, a comment box and Submit and Cancel buttons, and checks what reaches the feedback
 * inbox. Helpers find widgets by walking the view tree by type and read the n-th received feedback
 * file into sorted key/value pairs. They submit by clicking view 1004 and waiting for the form to
 * finish. Outcomes are judged by the inbox files, the inbox count and the latest toast.
 */
package com.calnera.api.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.update.UpdateCheckerTest;

import host.Launch;
import stubs.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleFeedbackActivityTest {
	Application app;

	@Before
	public void start() throws Exception {
		Stubs.admin("reset");
		Launch.install();
		app = RuntimeEnvironment.getApplication();
		EnhancedAgent.verify(app);
	}

	/**
	 * A depth-first, pre-order walk: the view itself is checked before its children, so index 0 is
	 * the first match in layout order, and matches are appended to the caller's list, which is
	 * also returned.
	 */
	static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		// The instanceof check sits in the loop condition, so leaf views run the loop zero times.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	static <T extends View> T view(SimpleFeedbackActivity form, Class<T> type, int index) {
		// A new list on each call means the index always counts from the top of the window.
		return views(form.getWindow().getDecorView(), type, new ArrayList<T>()).get(index);
	}

	/** The fields of the n-th feedback the stand-in kept. */
	static Map<String, String> received(int n) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>();
		// Files are numbered from 1 with four digits, so n=2 reads 0002.txt; each line splits at
		// its first '=', so a value may itself contain '='.
		for (String line : Files.readAllLines(new File(String.format("stubs/inbox/feedback/%04d.txt", n)).toPath())) {
			// The TreeMap keeps keys sorted, which is why the expected key lists below are
			// alphabetical.
			fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return fields;
	}

	/** The text of the title of the activity's alert layout. */
	static String title(Activity activity) {
		// The form uses the platform's alert layout, so its title view is found by the system id
		// name "alertTitle".
		return ((TextView) activity.findViewById(Resources.getSystem().getIdentifier("alertTitle", "id", "android"))).getText().toString();
	}

	static SimpleFeedbackActivity open() {
		return Robolectric.buildActivity(SimpleFeedbackActivity.class).setup().get();
	}

	static void submit(SimpleFeedbackActivity form) throws Exception {
		// 1004 is Submit (its text is checked below), 1003 the rating bar and 1005 Cancel.
		form.findViewById(1004).performClick();
		// The form finishing is the sign that the request has completed.
		assertTrue(Launch.settle(10000, form::isFinishing));
	}

	@Test
	public void formSendsChoicesAndToastsTheAnswer() throws Exception {
		SimpleFeedbackActivity form = open();
		assertEquals("Feedback", title(form));
		RatingBar rating = (RatingBar) form.findViewById(1003);
		assertEquals(3f, rating.getRating(), 0f);
		Spinner age = view(form, Spinner.class, 0), gender = view(form, Spinner.class, 1);
		assertEquals(9, age.getAdapter().getCount());
		// Position 2 picks "18–24" in the age list and "Female" in the gender list; these
		// positions are selected below.
		assertEquals("18–24", age.getAdapter().getItem(2));
		assertEquals(3, gender.getAdapter().getCount());
		assertEquals("Female", gender.getAdapter().getItem(2));
		assertEquals("Tell us what you think", view(form, EditText.class, 0).getHint().toString());
		assertEquals("Submit", ((TextView) form.findViewById(1004)).getText().toString());
		assertEquals("Cancel", ((TextView) form.findViewById(1005)).getText().toString());

		rating.setRating(4.5f);
		age.setSelection(2);
		gender.setSelection(2);
		view(form, EditText.class, 0).setText("很好用");
		submit(form);
		Map<String, String> sent = received(1);
		assertEquals(List.of("age_scope", "content", "create_time", "gender", "rate"), new ArrayList<String>(sent.keySet()));
		assertEquals("4.5 18–24 Female 很好用", sent.get("rate") + " " + sent.get("age_scope") + " " + sent.get("gender") + " " + sent.get("content"));
		// create_time is epoch milliseconds taken when sending, so it must be within a minute of
		// now.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(sent.get("create_time"))) < 60000);
		assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());

		// no comment typed: the server refuses
		submit(form = open());
		assertEquals("Sending feedback failed.", ShadowToast.getTextOfLatestToast());

		// offline: nothing is sent
		Launch.offline(app);
		form = open();
		view(form, EditText.class, 0).setText("离线");
		form.findViewById(1004).performClick();
		// There is no completion to wait for, so the test settles for a fixed 1000, and the inbox
		// still holds only the first feedback.
		Launch.settle(1000);
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Stubs.inbox("feedback").length);

		form.findViewById(1005).performClick();
		assertTrue(form.isFinishing());

		// the dialog's dismiss closes the form too
		form = open();
		form.dismiss();
		assertTrue(form.isFinishing());
	}

	@Test
	public void defaultRatingAndOnlyKeyedItemsAreSentWithCreateTime() throws Exception {
		SimpleFeedbackActivity form = open();
		view(form, EditText.class, 0).setText("默认");
		submit(form);
		// An untouched form sends rating "3" and "Prefer not to say" for age.
		assertEquals("3", received(1).get("rate"));
		assertEquals("Prefer not to say", received(1).get("age_scope"));

		form = open();
		// sendRequest takes items directly; the rating item has an empty key and does not arrive,
		// so only content and create_time are stored.
		form.sendRequest(List.of(new FeedbackItem(FeedBackType.comment, "content", "只有内容"),
				new FeedbackItem(FeedBackType.rating, "", "5")));
		assertTrue(Launch.settle(10000, form::isFinishing));
		assertEquals(List.of("content", "create_time"), new ArrayList<String>(received(2).keySet()));

		// With an empty list nothing reaches the inbox, whose count stays at 2.
		open().sendRequest(new ArrayList());
		Launch.settle(1000);
		assertEquals(2, Stubs.inbox("feedback").length);
		// nothing sent, so no progress dialog waits for an answer
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
