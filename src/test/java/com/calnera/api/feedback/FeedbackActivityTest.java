/*
 * Drives FeedbackActivity, which is given a page URL in the extra_web_feedback_url intent extra.
 * It shows "loading..." as its alert title, fetches the page, and hands the HTML to its WebView
 * through loadDataWithBaseURL. Once the WebViewClient reports the page finished, it takes the
 * page's title as its own. When the fetch fails, it logs "Fetch web feedback page failed" under
 * tag eoeSDK and loads nothing into the WebView.
 */
package com.calnera.api.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calnera.api.EnhancedAgent;

import host.Launch;
import stubs.Stubs;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Before
	public void start() throws Exception {
		// The order matters: the reset and install come first, then the agent is verified against
		// the application before any activity is built.
		Stubs.admin("reset");
		Launch.install();
		EnhancedAgent.verify(RuntimeEnvironment.getApplication());
	}

	@Test
	public void showsTheNamedPageAndTakesItsTitleOnceLoaded() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
				.putExtra("extra_web_feedback_url", "http://sdk.feedback-service.example/feedback.html");
		FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		// The first WebView found in the window's view tree is the one that shows the page.
		WebView web = SimpleFeedbackActivityTest.views(page.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
		assertEquals("loading...", SimpleFeedbackActivityTest.title(page));
		// settle returns true once the condition holds, here once fetched HTML has reached the
		// WebView.
		assertTrue(Launch.settle(10000, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The HTML must carry the page's own title and a form action pointing at the feedback
		// endpoint.
		assertTrue(html, html.contains("<title>Feedback</title>") && html.contains("action=\"http://sdk.feedback-service.example/libs/apps/feedback\""));

		// the engine reports the page loaded
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals("Feedback", SimpleFeedbackActivityTest.title(page));

		// a page the server doesn't have (404) is not shown as the form
		intent.putExtra("extra_web_feedback_url", "http://sdk.appstore.example/feedback.html");
		// The same intent is reused with only the URL changed, so any difference in outcome comes
		// from the fetch.
		FeedbackActivity missing = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		// The failure is detected from the log entry alone; the test checks no dialog or toast
		// here.
		assertTrue(Launch.settle(10000, () -> ShadowLog.getLogsForTag("eoeSDK").stream()
				.anyMatch(log -> log.msg.equals("Fetch web feedback page failed"))));
		assertNull(shadowOf(SimpleFeedbackActivityTest.views(missing.getWindow().getDecorView(), WebView.class,
				new ArrayList<WebView>()).get(0)).getLastLoadDataWithBaseURL());
	}
}
