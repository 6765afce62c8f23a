/*
 * One listener serves every interactive control of SimpleFeedbackActivity. The rating bar and
 * comment field write their current values into the activity's package-private fields, and a
 * submit click turns those fields into four FeedbackItems and passes them to sendRequest. Cancel
 * finishes the activity without sending anything.
 */
package com.calnera.api.feedback;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RatingBar;

class FeedbackListener implements TextWatcher,
        View.OnClickListener,
        RatingBar.OnRatingBarChangeListener {
    final SimpleFeedbackActivity activity;

    FeedbackListener(SimpleFeedbackActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case SimpleFeedbackActivity.submitButtonId:
                // The selected position indexes the same array that backs the spinner, so the
                // label text itself is sent; position 0, for example, sends the confidential
                // label.
                int ageSelectedItem = activity.ageSpinner.getSelectedItemPosition();
                if (activity.ageItems != null){
                    activity.age = activity.ageItems[ageSelectedItem];
                }
                int genderSelectedItem = activity.genderSpinner.getSelectedItemPosition();
                if (activity.genderItems != null){
                    activity.gender = activity.genderItems[genderSelectedItem];
                }
                // rating is still null if the bar was never moved, and the fallback then sends
                // "3", while a moved bar sends a float string such as "3.5" or "3.0".
                if (activity.rating == null){
                    activity.rating = String.valueOf(SimpleFeedbackActivity.defaultRating);
                }


                FeedbackItem rating = new FeedbackItem(FeedBackType.rating, FeedbackKey.PROP_RATE, activity.rating);
                // comment stays null if the field was never edited.
                FeedbackItem comment = new FeedbackItem(FeedBackType.comment, FeedbackKey.PROP_COMMENT, activity.comment);
                FeedbackItem age = new FeedbackItem(FeedBackType.age_scope, FeedbackKey.PROP_AGE, activity.age);
                FeedbackItem gender = new FeedbackItem(FeedBackType.gender, FeedbackKey.PROP_GENDER, activity.gender);

                // a second submit sends these items once, not twice
                activity.feedbackItems.clear();
                activity.feedbackItems.add(rating);
                activity.feedbackItems.add(comment);
                activity.feedbackItems.add(age);
                activity.feedbackItems.add(gender);

                activity.sendRequest(activity.feedbackItems);
                break;
            case SimpleFeedbackActivity.cancelButtonId:
                activity.finish();
                break;
        }

    }

    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingBar.setRating(rating);
        activity.rating = String.valueOf(rating);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change stores the whole current text, so the last edit before submit is what gets
        // sent.
        activity.comment = s.toString();
    }

}
