/*
 * Robolectric tests of the rules beneath the app's jobs. They cover the HMAC-SHA1 OAuth signature
 * and timeline paging with page, count and since_id. They also cover the parser that turns
 * bracketed emotion phrases into ImageSpans, and how the last cached row's id bounds the next
 * older page of the cache. timeline installs the host, resets the server and signs a real request
 * for each call.
 */
package com.ixmevex.yulu;

import static com.ixmevex.yulu.TimelineTest.ids;
import static com.ixmevex.yulu.TimelineTest.idsOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ixmevex.http.HttpClient;
import com.ixmevex.weibo.Paging;
import com.ixmevex.weibo.Status;
import com.ixmevex.weibo.Weibo;
import com.ixmevex.yaochen.R;
import com.ixmevex.yulu.cache.CacheFiles;

import host.Launch;
import stubs.Stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: OAuth signing, paging and since id, the emotion parser, the offline page boundary. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** The account's timeline as the API answers it for paging, signed with the built-in keys. */
	List<Status> timeline(int page, int count, long sinceId) throws Exception {
		Launch.install();
		Stubs.admin("reset");
		Paging paging = new Paging();
		// A page of 0 leaves the page unset, so the server's default of page 1 applies.
		if (page > 0) {
			paging.setPage(page);
		}
		paging.setCount(count);
		paging.setSinceId(sinceId);
		Weibo weibo = new Weibo();
		// Signs with the built-in access token and secret, which the server accepts as long as
		// refuse_builtin is off.
		weibo.setToken(Weibo.ACCESSTOKEN_KEY, Weibo.ACCESSTOKEN_SECRET);
		return weibo.getUserTimeline(app, "yulu_demo", paging);
	}

	@Test
	public void signatureMatchesThePublishedOAuthExample() {
		Map<String, String> params = Map.of("file", "vacation.jpg", "size", "original",
				"oauth_consumer_key", "dpx95u4j0o4d8s18", "oauth_token", "nnpp935s01sl7vtp",
				"oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "1191242096",
				"oauth_nonce", "kllo9940pd9333jh", "oauth_version", "1.0");
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", HttpClient.generateSignature("GET",
				"http://photos.example.net/photos", params, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
	}

	@Test
	public void pagingSendsPageAndCountAndSinceIdGivesOnlyNewerStatuses() throws Exception {
		// Page 2 of 20 skips the newest 20 (50 to 31) and gives 30 to 11. With since_id at status
		// 45 and a count of 50, only statuses 50 down to 46 are newer.
		assertEquals(ids(30, 11), idsOf(timeline(2, 20, 0)));
		assertEquals(ids(50, 46), idsOf(timeline(0, 50, 3500000000000045L)));
	}

	@Test
	public void knownPhrasesBecomeImagesAtTheirRangeAndUnknownBracketTextStaysPlain() {
		// Offsets count characters: "[呵呵]" spans 2-6, "b[未知]c" stays text up to 12, "[哈哈]" spans
		// 12-16 and "[猪头]" spans 16-20. Neither the leading "]" nor the unknown phrase gets a
		// span.
		SpannableString parsed = Util.getEmotionToString(app, "]a[呵呵]b[未知]c[哈哈][猪头]");
		List<String> faces = new ArrayList<String>();
		for (ImageSpan span : parsed.getSpans(0, parsed.length(), ImageSpan.class)) {
			faces.add(parsed.getSpanStart(span) + "-" + parsed.getSpanEnd(span) + " "
					+ shadowOf(span.getDrawable()).getCreatedFromResId());
		}
		assertEquals(List.of("2-6 " + R.drawable.smile, "12-16 " + R.drawable.laugh, "16-20 " + R.drawable.pig), faces);
	}

	@Test
	public void theLastRowsIdBoundsTheNextOlderCachedPage() throws Exception {
		List<Status> statuses = timeline(0, 50, 0);
		// The rows are inserted oldest first, yet getCacheFile must answer newest first, so the
		// order has to come from the query, not from insertion.
		Collections.reverse(statuses);
		CacheFiles cache = new CacheFiles(app);
		cache.insertCache(app, statuses);
		// An empty id asks for the newest page; the 20th row's id (status 31) then bounds the next
		// page, statuses 30 to 11.
		List<HashMap<String, Object>> first = cache.getCacheFile(app, "");
		assertEquals(ids(50, 31), idsOf(first));
		List<HashMap<String, Object>> next = cache.getCacheFile(app, (String) first.get(19).get("id"));
		assertEquals(ids(30, 11), idsOf(next));
	}
}
