/*
 * Runs a feedback form as an activity styled as an alert dialog and posts the answers to a
 * feedback service. onCreate fills the age and gender option arrays, then asks the subclass for
 * its title and form view and installs them through the internal AlertController, so a subclass's
 * getView can already read getAgeOptions and getGenderOptions. A subclass hands its collected
 * items to sendRequest, which turns them into name-value pairs, checks the network, fetches
 * through CacheManager with this activity as listener and shows a progress dialog. Either
 * onResponse callback closes that dialog and calls onFeedbackFail or onFeedbackSuccess.
 */
package com.calnera.api.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.internal.app.AlertController;
import com.calnera.api.Constants;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.DataFormat;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.cache.ResourceRequest;
import com.calnera.api.cache.ResponseListener;
import com.calnera.api.response.ErrorResponse;
import com.calnera.api.res.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implements DialogInterface so the AlertController can cancel or dismiss the window, and both of
 * those end the activity.
 */
public abstract class AbsCustomFeedbackActivity extends Activity implements
		DialogInterface, Constants, ResponseListener {
	/**
	 * Filled in onCreate: index 0 of each array is the confidential choice, and the ranges or
	 * genders follow in display order.
	 */
	protected String[] ageOptions;
	protected String[] genderOptions;

	/**
	 * Set only by showProgressDialog, which sendRequest calls after handing a request to
	 * CacheManager.
	 */
	private ProgressDialog progressDialog;
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_sending")));
		progressDialog.setMessage(getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_waiting")));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
	
	@Override
	public void onResponse(int requestId, ResourceRequest request, ErrorResponse response) {
		// Closes the dialog opened when the request was sent, then hands the failure to the
		// subclass.
		progressDialog.dismiss();
		onFeedbackFail();
	}

	@Override
	public void onResponse(int requestId, ResourceRequest request, Object result) {
		progressDialog.dismiss();
		onFeedbackSuccess();
	}
	
	/**
	 * Changes only the stored params, and alertParams is null until onCreate has run.
	 */
	public void setDialogTitle(String title){
		alertParams.mTitle = title;
	}
	
	public String[] getAgeOptions() {
		return ageOptions;
	}

	public String[] getGenderOptions() {
		return genderOptions;
	}

	private AlertController alertController;
	private AlertController.AlertParams alertParams;

	@Override
	public void cancel() {
		finish();
	}

	@Override
	public void dismiss() {
		if (!isFinishing()) {
			finish();
		}
	}

	protected abstract String getDialogTitle();

	protected abstract View getView(Context context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity serves as both the context and the DialogInterface of the controller.
		alertController = AlertController.create(this, this, getWindow());
		alertParams = new AlertController.AlertParams(this);

		Resources res = getResources();
		String ageConfidential = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_confidential"));
		String age17Below = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_below_18"));
		String age18To24 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_18_24"));
		String age25To30 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_25_30"));
		String age31To35 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_31_35"));
		String age36To40 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_36_40"));
		String age41To50 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_41_50"));
		String age51To59 = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_51_59"));
		String age60Up = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_age_above_60"));

		String genderConfidential = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_gender_confidential"));
		String genderMale = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_gender_male"));
		String genderFemale = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_gender_femail"));

		ageOptions = new String[] {
				ageConfidential, age17Below, age18To24, age25To30, age31To35,
				age36To40, age41To50, age51To59, age60Up };

		genderOptions = new String[] { genderConfidential, genderMale, genderFemale };

		View view = getView(this);
		String title = getDialogTitle();
		// A null or empty subclass title falls back to the shared feedback title string.
		if (TextUtils.isEmpty(title)) {
			title = res.getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_title"));
		}
		alertParams.mTitle = title;
		alertParams.mView = view;

		alertParams.mForceInverseBackground = true;

		// The params must be applied before installContent builds the window's content from the
		// controller.
		alertParams.apply(alertController);

		alertController.installContent();
	}

	protected abstract void onFeedbackFail();

	protected abstract void onFeedbackSuccess();

	protected void sendRequest(List feedBackItems) {
		// A null list counts as empty, so nothing is sent and no dialog appears.
		int size = feedBackItems != null ? feedBackItems.size() : 0;
		List nameValuePairs = new ArrayList();
		if (size > 0) {
			IFeedBackItem feedbackItem;
			String key;
			BasicNameValuePair feedbackPair;
			String value;
			for (int i = 0; i < size; i++) {
				feedbackItem = (IFeedBackItem) feedBackItems.get(i);
				key = feedbackItem.getKey();
				value = feedbackItem.getValue();
				// Items with a null or empty key are left out, and their values are dropped.
				if (!TextUtils.isEmpty(key)) {
					feedbackPair = new BasicNameValuePair(key,
							value);
					nameValuePairs.add(feedbackPair);
				}
			}
			// create_time is added whenever the list had any item, even if every key was empty, so
			// such a call still sends a request carrying only the timestamp. For example, four
			// keyed items give five pairs.
			long time = System.currentTimeMillis();
			feedbackPair = new BasicNameValuePair("create_time",
					String.valueOf(time));
			nameValuePairs.add(feedbackPair);
		}

		if (nameValuePairs.size() > 0){
			// Without a network only a toast is shown, and no request or progress dialog follows.
			if(!NetworkUtil.isNetworkAvailable(this)){
				Toast.makeText(this, getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_feedback_network_available")), Toast.LENGTH_LONG).show();
				return;
			}
			ResourceRequest request = new ResourceRequest(DataFormat.xml, "http://sdk.feedback-service.example/libs/apps/feedback", 3, nameValuePairs, null);
			// Uses request id 0, and the result comes back through one of this activity's two
			// onResponse methods.
			CacheManager.getInstance(this).fetch(0, request, this);
			// Shown only with a request sent, whose response dismisses it.
			showProgressDialog();
		}
	}
}
