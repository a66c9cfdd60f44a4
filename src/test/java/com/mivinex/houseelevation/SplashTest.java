/*
 * Runs SplashActivity under Robolectric to check several situations. On a first start it either
 * loads every record or, without a network, shows only the no-internet dialog. On later starts it
 * opens either the landing screen or a record named by a notification. Leaving early must open
 * nothing, registration must store the server settings, and fireVal must update and insert like
 * counts. Time is advanced by idling the main looper for fixed durations, and the next screen is
 * read from the activities started.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final DatabaseHandler db = new DatabaseHandler(app);

	/**
	 * Returns how many rows the query yields.
	 */
	private int count(String query) {
		Cursor c = db.query(query);
		return c.getCount();
	}

	@Test
	public void firstStartLoadsEveryRecordThenOpensLanding() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The wi8 view is shown while records are still loading.
		assertTrue(splash.findViewById(R.id.wi8).isShown());
		// Only rows with a title count, and the first-start load is expected to fill in six of
		// them.
		Host.waitFor(() -> count("select * from records where title is not null") == 6);
		Cursor c = db.query("select * from records where serverId=103");
		assertEquals("Elevation 3", c.getString(c.getColumnIndex("title")));
		assertEquals("house3.png", c.getString(c.getColumnIndex("textlong")));
		assertEquals(511, c.getInt(c.getColumnIndex("category")));
		assertEquals(3, c.getInt(c.getColumnIndex("seq")));
		// Idling nine seconds lets the splash's delayed move to the next screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		Host.next(LandingActivity.class);
	}

	@Test
	public void firstStartWithoutNetworkShowsTheNoInternetDialogOnly() {
		// With no network, the first start shows a dialog with Close and Setting buttons. Even
		// after ten idle seconds, nothing is started.
		Host.offline();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Setting", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void laterStartOpensLandingOrTheNotifiedRecord() {
		ContentValues row = new ContentValues();
		row.put("serverId", 101);
		row.put("textlong", "house1.png");
		row.put("category", 510);
		// A stored record makes this a later start rather than a first one, so there is no full
		// load.
		long id = db.insert("records", row);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Six seconds is enough for a later start to move on to LandingActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.started(LandingActivity.class);

		// offlineCategories holds "510,". Opening with update=true for category 510 must clear it
		// to an empty string before any delay runs.
		new Config(app).setLocal("offlineCategories", "510,");
		Intent byNotification = new Intent(app, SplashActivity.class)
				.putExtra("itemID", "" + id).putExtra("category", "510").putExtra("update", "true");
		Robolectric.buildActivity(SplashActivity.class, byNotification).setup();
		assertEquals("", new Config(app).getLocal("offlineCategories"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// A notified record opens kalmadetail with its itemID and category, plus noparent "1".
		Intent next = Host.started(kalmadetail.class);
		assertEquals("" + id, next.getStringExtra("itemID"));
		assertEquals("510", next.getStringExtra("category"));
		assertEquals("1", next.getStringExtra("noparent"));
	}

	@Test
	public void leavingDuringTheSplashOpensNothing() {
		Host.record(101, 510, 0, "house1.png");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Pressing back and then destroying the activity must cancel the pending move, so ten idle
		// seconds later nothing has been started.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void registrationStoresTheServerSettings() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Config config = new Config(app);
		// Registration stores its settings asynchronously. imageurl is polled for, and the other
		// keys are then expected to be present as well.
		Host.waitFor(() -> config.getLocal("imageurl") != null);
		assertEquals("http://www.contenthost.example/", config.getLocal("imageurl"));
		assertEquals("footer-unit", config.getLocal("admobFooter"));
		assertEquals("fullscreen-unit", config.getLocal("admobFullscreen"));
		assertEquals("100200300", config.getLocal("GCMProjectId"));
		assertEquals("server-key", config.getLocal("GCMServerKey"));
		assertEquals("1", config.getLocal("screenshotLocked"));
		assertEquals("1", config.getLocal("latestVersion"));
	}

	@Test
	public void fireValUpdatesAndInsertsLikeCounts() throws Exception {
		ContentValues row = new ContentValues();
		row.put("serverId", 102);
		row.put("title", "Elevation 2");
		db.insert("records", row);
		// Record 102 already exists with a title. fireVal must set its likes to 3 without touching
		// the title, and must insert 104 with 12 likes.
		db.fireVal();
		Host.waitFor(() -> count("select * from records where serverId=104 and likes=12") == 1
				&& count("select * from records where serverId=102 and likes=3") == 1);
		assertEquals("Elevation 2", db.queryValue("select title from records where serverId=102"));
	}
}
