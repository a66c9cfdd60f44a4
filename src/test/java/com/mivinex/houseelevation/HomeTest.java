/*
 * Robolectric tests of HomeActivity's grid. They cover the title and record order for each catId
 * and ltFlag pair, loading more rows on scrolling to the end, fetching the feed when nothing is
 * stored, offline mode, and starting the notification service. The records come from Host.record,
 * and grid items are read back as string maps.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private HomeActivity open(int catId, Integer ltFlag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("catId", catId);
		// The extra is left out rather than set to 0, so the tests cover the case where ltFlag is
		// absent.
		if (ltFlag != null) {
			intent.putExtra("ltFlag", ltFlag);
		}
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private static ListAdapter grid(HomeActivity home) {
		return ((GridView) home.findViewById(R.id.itemlisting)).getAdapter();
	}

	@SuppressWarnings("unchecked")
	private static List<String> serverIds(HomeActivity home) {
		List<String> ids = new ArrayList<>();
		ListAdapter adapter = grid(home);
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((HashMap<String, String>) adapter.getItem(i)).get("serverId"));
		}
		return ids;
	}

	@Test
	public void listingsAreOrderedAndTitledAndCellsOpenTheRecord() throws Exception {
		Host.record(201, 510, 5, "house1.png");
		Host.record(202, 511, 9, "house3.png");
		String third = Host.record(203, 510, 1, "house2.png");
		HomeActivity popular = open(0, null);
		assertEquals("Popular", popular.getActionBar().getTitle());
		assertEquals("[202, 201, 203]", serverIds(popular).toString());
		HomeActivity latest = open(0, 1);
		assertEquals("Latest", latest.getActionBar().getTitle());
		assertEquals("[203, 202, 201]", serverIds(latest).toString());
		HomeActivity eyes = open(510, null);
		assertEquals("Eyes", eyes.getActionBar().getTitle());
		assertEquals("[203, 201]", serverIds(eyes).toString());
		assertEquals("Lips", open(511, null).getActionBar().getTitle());
		assertEquals("Contouring", open(512, null).getActionBar().getTitle());

		View cell = grid(eyes).getView(0, null, (GridView) eyes.findViewById(R.id.itemlisting));
		assertEquals("Record 203", ((TextView) cell.findViewById(R.id.title)).getText().toString());
		ImageView image = cell.findViewById(R.id.image);
		Host.waitFor(() -> Host.shows(image, 64));
		cell.performClick();
		Intent detail = Host.started(kalmadetail.class);
		assertEquals(third, detail.getStringExtra("itemID"));
		assertEquals("510", detail.getStringExtra("category"));
		assertEquals("0", detail.getStringExtra("ltFlag"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOfAPagedListing() throws Exception {
		for (int i = 0; i < 60; i++) {
			Host.record(700 + i, 510, i, "house1.png");
		}
		for (HomeActivity home : new HomeActivity[] {open(0, 1), open(510, null)}) {
			GridView grid = home.findViewById(R.id.itemlisting);
			int loaded = grid.getAdapter().getCount();
			// Selecting the last loaded cell and reporting an idle scroll stands in for a user
			// reaching the end.
			grid.setSelection(loaded - 1);
			shadowOf(Looper.getMainLooper()).idle();
			home.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// A first load of 51 cells must grow to all 60 rows, and any other count must stay
			// unchanged.
			assertEquals(loaded == 51 ? 60 : loaded, grid.getAdapter().getCount());
			assertEquals("759", serverIds(home).get(0));
		}
	}

	@Test
	public void emptyListingFetchesTheFeed() throws Exception {
		HomeActivity home = open(0, null);
		Host.waitFor(() -> grid(home) != null && grid(home).getCount() == 6);
		assertEquals(6, new DatabaseHandler(home).query("select * from records").getCount());
	}

	@Test
	public void offlineSaysSoAndListsWhatIsStored() {
		Host.record(201, 510, 5, "house1.png");
		Host.offline();
		HomeActivity home = open(510, null);
		assertEquals("Application running in Offline mode", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid(home).getCount());
	}

	@Test
	public void startsTheNotificationService() {
		HomeActivity home = open(0, null);
		assertEquals(notificationService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
	}
}
