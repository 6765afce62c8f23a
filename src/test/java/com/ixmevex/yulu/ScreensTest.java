/*
 * Robolectric tests of the screens beyond the timeline. Thumbnails are fetched from the picture
 * host, saved to the files dir and shown, with a default icon for one the server lacks. A
 * thumbnail tap opens the big-picture activity, and a touch closes it. The user-detail and
 * more-apps pages load from assets, and the emotion list is fetched with each face saved as a PNG.
 * Rows are found by their thumbnail URL, which serves as the view tag, and each test first
 * installs the host and resets the server.
 */
package com.ixmevex.yulu;

import static com.ixmevex.yulu.TimelineTest.launch;
import static com.ixmevex.yulu.TimelineTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixmevex.yaochen.R;

import host.Launch;
import stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Jobs 6-10: thumbnails, the big picture, user detail, more apps and the emotion download. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The base URL that row tags and big-picture extras are compared against; the server maps
	 * paths under it to files in stubs/data/pics.
	 */
	static final String PICS = "http://img.stub.example/";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		Launch.install();
		Stubs.admin("reset");
	}

	/** The row's thumbnail view shows its own picture, and that picture is saved under its name. */
	static boolean showsOwn(ListView list, String name) {
		// True only when all of these hold: a view tagged with the URL exists, the saved copy
		// exists, and both the shown bitmap and the saved file match the source file's pixels
		// (sameAs compares size, config and pixels).
		ImageView view = list.findViewWithTag(PICS + "thumbnail/" + name);
		Bitmap own = BitmapFactory.decodeFile("stubs/data/pics/thumbnail/" + name);
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return view != null && saved.exists() && view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(own)
				&& BitmapFactory.decodeFile(saved.getPath()).sameAs(own);
	}

	/** The file is a whole PNG: its signature, and it decodes. */
	static boolean png(File file) {
		try {
			byte[] b = Files.readAllBytes(file.toPath());
			return new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("\u0089PNG")
					&& BitmapFactory.decodeByteArray(b, 0, b.length) != null;
		} catch (Exception partOrNone) {
			return false;
		}
	}

	@Test
	public void thumbnailsAreSavedAndShownAndAMissingOneShowsTheDefault() throws Exception {
		MainActivity main = loaded();
		// Rows 1 and 2 have their own thumbnails. setSelection(3) scrolls until the row tagged
		// 99.png is built; the server answers 404 for that picture, so the row keeps the visible
		// ic_def_app default and nothing is saved.
		assertTrue(Launch.settle(10000, () -> showsOwn(main.listView, "1.png") && showsOwn(main.listView, "2.png")));
		main.listView.setSelection(3);
		assertTrue(Launch.settle(5000, () -> main.listView.findViewWithTag(PICS + "thumbnail/99.png") != null));
		ImageView missing = main.listView.findViewWithTag(PICS + "thumbnail/99.png");
		assertEquals(View.VISIBLE, missing.getVisibility());
		assertEquals(R.drawable.ic_def_app, shadowOf(missing.getDrawable()).getCreatedFromResId());
		assertFalse(new File(app.getFilesDir(), "99.png").exists());
	}

	@Test
	public void thumbnailTapOpensTheBigPictureThatATouchCloses() throws Exception {
		MainActivity main = loaded();
		// The tap only records the intent, carrying the bmiddle URL of the same file name as extra
		// "url", so the activity is built by hand from it.
		main.listView.findViewWithTag(PICS + "thumbnail/1.png").performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PICS + "bmiddle/1.png", intent.getStringExtra("url"));
		assertEquals(LoadBigpicActivity.class.getName(), intent.getComponent().getClassName());
		LoadBigpicActivity big = Robolectric.buildActivity(LoadBigpicActivity.class, intent).setup().get();
		// The progress bar going GONE marks the end of the load; the picture is set as imgView's
		// background, not as its image.
		assertTrue(Launch.settle(10000, () -> big.pbar.getVisibility() == View.GONE));
		assertTrue(((BitmapDrawable) big.imgView.getBackground()).getBitmap()
				.sameAs(BitmapFactory.decodeFile("stubs/data/pics/bmiddle/1.png")));
		// A single ACTION_DOWN is enough to finish the activity.
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(big.isFinishing());
		main.listView.findViewWithTag(PICS + "thumbnail/2.png").performClick();
		assertEquals(PICS + "bmiddle/2.png", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

		// a picture at an https address shows too
		LoadBigpicActivity secure = Robolectric.buildActivity(LoadBigpicActivity.class, new Intent(app, LoadBigpicActivity.class)
				.putExtra("url", "https://img.stub.example/bmiddle/2.png")).setup().get();
		assertTrue(Launch.settle(10000, () -> secure.pbar.getVisibility() == View.GONE));
		assertTrue(((BitmapDrawable) secure.imgView.getBackground()).getBitmap()
				.sameAs(BitmapFactory.decodeFile("stubs/data/pics/bmiddle/2.png")));
	}

	@Test
	public void titleTapOpensTheUserDetailPage() throws Exception {
		// Tapping the title bar opens UserDetailActivity, whose web view loads the bundled
		// user.html; reading one byte of the asset proves it exists and is not empty.
		launch().titleLayout.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), intent.getComponent().getClassName());
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/user.html", shadowOf(detail.webView).getLastLoadedUrl());
		assertTrue(app.getAssets().open("user.html").read() != -1);
	}

	@Test
	public void menuItemOpensTheMoreAppsPage() throws Exception {
		MainActivity main = launch();
		// RoboMenu lets the options menu be built and an item chosen without a real action bar;
		// item 0 must be the more-apps entry.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals(app.getString(R.string.more_app), item.getTitle().toString());
		main.onOptionsItemSelected(item);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MoreAppActivity.class.getName(), intent.getComponent().getClassName());
		MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/more_app.html", shadowOf(more.webView).getLastLoadedUrl());
		assertTrue(app.getAssets().open("more_app.html").read() != -1);
	}

	/** With the real decoder, which answers null for what is no picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emotionListIsFetchedAndEachFaceSavedAsPng() throws Exception {
		// getEmotions fetches the list; each face's phrase is read under the key phrease.
		ArrayList<HashMap<String, String>> faces = Util.getEmotions();
		List<String> phrases = new ArrayList<String>();
		for (HashMap<String, String> face : faces) {
			phrases.add(face.get("phrease"));
		}
		assertEquals(List.of("[呵呵]", "[嘻嘻]", "[哈哈]", "[爱你]", "[猪头]"), phrases);
		// and a listed face whose address answers a page, not a picture
		HashMap<String, String> page = new HashMap<String, String>();
		page.put("url", "http://sdk.feedback-service.example/feedback.html");
		faces.add(page);
		// A default handler collects exceptions thrown on threads the download starts, which would
		// otherwise never reach the test; finally restores the previous handler.
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		List<File> files = new ArrayList<File>();
		for (String name : List.of("smile", "tooth", "laugh", "love", "pig")) {
			files.add(new File(app.getCacheDir(), name + ".png"));
		}
		try {
			Util.downloadEmotions(app, faces);
			// The five faces must be whole PNGs named after their drawables, and the address that
			// answers a page must still leave a file named feedback.png, which need not decode.
			assertTrue(Launch.settle(10000, () -> files.stream().allMatch(ScreensTest::png)
					&& new File(app.getCacheDir(), "feedback.png").exists()));
			// Joining Util's threads, up to 10 seconds each, lets any late exception reach the
			// handler before the empty-list assert.
			for (Thread t : TimelineTest.threadsIn(Util.class)) {
				t.join(10000);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(List.of(), uncaught);
	}
}
