/*
 * Checks two things: ResourceRequest's equality and hashing let requests built the same way share
 * one cache key, and CacheManager's singleton keeps the application context rather than the
 * activity it was first asked with.
 */
package com.calnera.api.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request cache's keys and what its singleton holds. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

	/**
	 * Both parameter pairs are new objects on each call and only content varies, so two calls with
	 * the same content must still compare equal.
	 */
	static ResourceRequest feedback(String content) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("rate", "4"));
		return new ResourceRequest(DataFormat.xml, "https://sdk.feedback-service.example/libs/apps/feedback", 3, params, null);
	}

	@Test
	public void requestsBuiltAlikeAreOneKey() {
		Set<ResourceRequest> keys = new HashSet<ResourceRequest>();
		keys.add(feedback("好"));
		keys.add(feedback("好"));
		keys.add(feedback("不好"));
		// The two "好" requests collapse into one set entry and "不好" makes the second.
		assertEquals(2, keys.size());
	}

	@Test
	public void theSingletonHoldsTheApplicationNotTheFirstScreen() throws Exception {
		Field instance = CacheManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static instance by reflection makes getInstance build a new manager from
		// this activity instead of returning one left over from another test.
		instance.set(null, null);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		CacheManager manager = CacheManager.getInstance(screen);
		Field context = CacheManager.class.getDeclaredField("context");
		context.setAccessible(true);
		assertSame(RuntimeEnvironment.getApplication(), (Context) context.get(manager));
	}
}
