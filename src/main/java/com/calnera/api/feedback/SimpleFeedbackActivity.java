/*
 * Builds the concrete feedback form in code: a rating bar, age and gender spinners, a comment
 * field, and submit and cancel buttons inside a white scroll view, which the base class installs
 * as the dialog body. A FeedbackListener created for the form writes the user's input into the
 * package-level fields here and, on submit, builds the items and calls sendRequest. The spinners
 * are backed by the base class's option arrays, kept here as ageItems and genderItems so that a
 * spinner position maps straight back to its label. Success and failure each show a toast and
 * finish the activity.
 */
package com.calnera.api.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnera.api.Constants;
import com.calnera.api.res.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeedbackActivity extends AbsCustomFeedbackActivity implements Constants {
	/**
	 * FeedbackListener.onClick matches the submit and cancel ids.
	 */
	private static final int ratingTextId = 1002;
	private static final int ratingBarId = 1003;
	static final int submitButtonId = 1004;
	static final int cancelButtonId = 1005;
	/**
	 * Also FeedbackListener's fallback, used when the rating was never changed.
	 */
	static final int defaultRating = 3;

	/**
	 * Read by FeedbackListener only at submit time, to get the chosen positions.
	 */
	Spinner ageSpinner, genderSpinner;

	/**
	 * Written by FeedbackListener: rating stays null until the bar changes, and age and gender are
	 * set only on submit.
	 */
	String rating, comment, age, gender;
	/**
	 * The same arrays returned by getAgeOptions and getGenderOptions, stored in getView; onCreate
	 * fills them before it calls getView.
	 */
	String[] ageItems, genderItems;

	private RatingBar ratingBar;

	/**
	 * The items of the latest submit; FeedbackListener refills it on each one.
	 */
	List feedbackItems = new ArrayList();

	@Override
	protected View getView(Context context) {
		Resources res = getResources();
		String ratingText = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_rating")), ageText = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age")), genderText = res
				.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_gender")), commentText = res
				.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_comment")), commentHint = res
				.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_comment_hint")), submitButtonText = res
				.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_submit"));

		// A single listener instance is attached to the rating bar, the comment field and both
		// buttons.
		FeedbackListener listener = new FeedbackListener(this);

		ScrollView formScrollView = new ScrollView(context);

		LinearLayout formLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams fillWrapLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Rows 30 pixels high with a 5-pixel left margin, shared by the rating, age, gender and
		// comment labels.
		LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 30);
		ratingParams.leftMargin = 5;
		

		formLayout.setLayoutParams(layoutParams);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		formScrollView.setLayoutParams(fillWrapLayoutParams);
		formScrollView.addView(formLayout);
		formScrollView.setBackgroundColor(Color.WHITE);
		
		// /////////////////////////////////////////////////rating
		TextView ratingTView = new TextView(context);
		ratingTView.setText(ratingText);
		ratingTView.setId(ratingTextId);
		ratingTView.setTextColor(Color.BLACK);
		ratingTView.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(ratingTView, ratingParams);

		ratingBar = new RatingBar(context, null,
				android.R.attr.ratingBarStyleIndicator);
		LinearLayout.LayoutParams ratingLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

		ratingBar.setLayoutParams(ratingLayoutParams);
		// Five stars in half steps allow ratings of 0, 0.5, and so on up to 5, starting at
		// defaultRating, which is 3.
		ratingBar.setNumStars(5);
		ratingBar.setId(ratingBarId);
		ratingBar.setStepSize(0.5f);
		ratingBar.setRating(defaultRating);
		ratingBar.setIndeterminate(false);
		// Although the bar is created with the indicator style, this makes it accept touches so
		// the user can rate.
		ratingBar.setIsIndicator(false);
		ratingBar.setFocusable(false);
		ratingBar.setOnRatingBarChangeListener(listener);

		LinearLayout.LayoutParams layoutParamsRating = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 60);
		formLayout.addView(ratingBar, layoutParamsRating);

		// ////////////////////////////////////////////////age
		TextView ageTView = new TextView(context);
		ageTView.setText(ageText);
		ageTView.setTextColor(Color.BLACK);
		ageTView.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(ageTView, ratingParams);

		ageSpinner = new Spinner(context);
		ageSpinner.setLayoutParams(fillWrapLayoutParams);
		// Reads the array that onCreate built before calling getView, and the adapter shows its
		// labels in array order.
		ageItems = getAgeOptions();
		ArrayAdapter<String> ageAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, ageItems);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		formLayout.addView(ageSpinner);

		// ////////////////////////////////////////////////gender
		TextView genderTView = new TextView(context);
		genderTView.setText(genderText);
		genderTView.setTextColor(Color.BLACK);
		genderTView.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(genderTView, ratingParams);

		genderSpinner = new Spinner(context);
		genderItems = getGenderOptions();
		ArrayAdapter<String> genderAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, genderItems);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setLayoutParams(fillWrapLayoutParams);
		formLayout.addView(genderSpinner);

		// ////////////////////////////////////////////////comment
		TextView commentTView = new TextView(context);
		commentTView.setText(commentText);
		commentTView.setTextColor(Color.BLACK);
		commentTView.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(commentTView, ratingParams);

		EditText commentEView = new EditText(context);
		// Fixed 170-pixel height; gravity TOP keeps typed text at the top of the box.
		LinearLayout.LayoutParams commentTViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 170);

		commentEView.setLayoutParams(commentTViewLayoutParams);
		commentEView.setHint(commentHint);
		commentEView.layout(5, 0, 0, 5);
		// Each keystroke updates comment through the listener.
		commentEView.addTextChangedListener(listener);
		commentEView.setGravity(Gravity.TOP);
		formLayout.addView(commentEView);

		// ////////////////////////////////////////////submit button
		LinearLayout submitLayout = new LinearLayout(context);
		submitLayout.setGravity(Gravity.CENTER);
		submitLayout.setLayoutParams(fillWrapLayoutParams);
		submitLayout.setOrientation(LinearLayout.HORIZONTAL);
		submitLayout.layout(0, 25, 0, 0);

		Button submitButton = new Button(context);
		// 140 pixels wide, and the same params object sizes both buttons.
		LinearLayout.LayoutParams submitButtonLayoutParams = new LinearLayout.LayoutParams(
				140, LinearLayout.LayoutParams.WRAP_CONTENT);

		submitButton.setLayoutParams(submitButtonLayoutParams);
		submitButton.setId(submitButtonId);
		submitButton.setText(submitButtonText);
		submitButton.setOnClickListener(listener);

		submitLayout.addView(submitButton);

		Button cancelButton = new Button(context);
		cancelButton.setLayoutParams(submitButtonLayoutParams);
		cancelButton.setId(cancelButtonId);
		// The label comes from the platform's own cancel string.
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(listener);

		submitLayout.addView(cancelButton);

		formLayout.addView(submitLayout);

		// The scroll view, not formLayout, is the root handed back for the dialog body.
		return formScrollView;
	}

	@Override
	protected String getDialogTitle() {
		// Returns the same title resource that the base class uses as its fallback.
		return getText(DeviceInfo.getResourceId("string", "eoesdk_feedback_title")).toString();
	}

	@Override
	protected void onFeedbackFail() {
		Toast.makeText(this, getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_submit_fail")), Toast.LENGTH_LONG).show();
		// Finishing here closes the form after the server replies with a failure.
		finish();
	}

	@Override
	protected void onFeedbackSuccess() {
		Toast.makeText(this, getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_submit_success")), Toast.LENGTH_LONG).show();
		// Same flow as onFeedbackFail, but with the success message.
		finish();
	}
}
