package com.ixmevex.yulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixmevex.yaochen.R;

import host.Launch;
import stubs.Stubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	@Before
	public void start() throws Exception {
		Launch.install();
		Stubs.admin("reset");
	}

	@Test
	public void launcherShowsFirstPageAndCachesIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Launch.settle(10000, () -> main.statuses.size() == 20 && main.cacheFile.getMaxId(main) == 20));
		assertEquals(3500000000000050L, main.statuses.get(0).getId());
		View row = main.adapter.getView(0, null, main.listView);
		assertEquals("2010-11-30 09:15:29", ((TextView) row.findViewById(R.id.item_time)).getText().toString());
	}
}
