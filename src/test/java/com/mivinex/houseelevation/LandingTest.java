/*
 * Robolectric tests of LandingActivity. They cover the featured-app button, category buttons that
 * fetch a feed before opening HomeActivity, sharing and more apps, the update, quit and offline
 * dialogs, and unread notices. Settings are seeded through Config before each open. Click reports
 * are checked in the log the local servers keep, through Host.clicked.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {
	/**
	 * The store page of this app itself, which the update dialog and the quit dialog's neutral
	 * button open.
	 */
	private static final String STORE_PAGE = "market://details?id=com.mivinex.houseelevation";
	private final Context app = RuntimeEnvironment.getApplication();
	private final Config config = new Config(app);

	private LandingActivity open() {
		return Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	/**
	 * Buttons are found by their label inside buttonLayout; a missing label fails the test.
	 */
	private static View button(LandingActivity landing, String text) {
		ViewGroup buttons = landing.findViewById(R.id.buttonLayout);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View v = buttons.getChildAt(i);
			if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) {
				return v;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void featuredAppShowsAndOpensItsStorePage() throws Exception {
		config.setLocal("admobFooter", "footer-unit");
		LandingActivity landing = open();
		ImageButton featured = landing.findViewById(R.id.FeaturedApp);
		Host.waitFor(() -> featured.getVisibility() == View.VISIBLE && featured.getDrawable() != null);
		assertEquals(View.VISIBLE, button(landing, "Eyes").getVisibility());
		assertTrue(button(landing, "Eyes").getHeight() > 0 && featured.getHeight() > 0);
		assertEquals("com.example.featured", featured.getContentDescription());
		featured.performClick();
		assertTrue(Host.clicked("com.example.featured", "2"));
		Host.viewed("market://details?id=com.example.featured");
	}

	@Test
	public void categoryButtonFetchesItsFeedOnceThenOpensTheGrid() throws Exception {
		config.setLocal("imageurl", "http://www.contenthost.example/");
		LandingActivity landing = open();
		button(landing, "Eyes").performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(510, Host.started(HomeActivity.class).getIntExtra("catId", -1));
		assertEquals("510", config.getLocal("offlineCategories"));
		assertEquals(2, new DatabaseHandler(app).query("select * from records where category=510").getCount());

		// The second tap on the same category opens the grid at once, with no wait, because the
		// category is already marked as fetched.
		button(landing, "Eyes").performClick();
		assertEquals(510, Host.started(HomeActivity.class).getIntExtra("catId", -1));
		button(landing, "Popular").performClick();
		Intent popular = Host.started(HomeActivity.class);
		assertEquals(0, popular.getIntExtra("catId", -1));
		// Popular sends no ltFlag extra at all, while Latest sends ltFlag 1; both use catId 0.
		assertFalse(popular.hasExtra("ltFlag"));
		button(landing, "Latest").performClick();
		Intent latest = Host.started(HomeActivity.class);
		assertEquals(0, latest.getIntExtra("catId", -1));
		assertEquals(1, latest.getIntExtra("ltFlag", -1));
	}

	@Test
	public void shareAndMoreApps() throws Exception {
		LandingActivity landing = open();
		landing.findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.mivinex.houseelevation"));
		assertTrue(Host.clicked("com.mivinex.houseelevation", "5"));
		landing.findViewById(R.id.btnMore).performClick();
		Host.started(appsternetworkActivity.class);
		Host.offline();
		landing.findViewById(R.id.btnMore).performClick();
		assertEquals("Sorry, Internet is required.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() {
		config.setLocal("latestVersion", "2");
		open();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_available), shadowOf(dialog).getMessage());
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Host.viewed(STORE_PAGE);
	}

	@Test
	public void backAsksBeforeQuitting() {
		LandingActivity landing = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(landing.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(landing.isFinishing());
		landing.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		Host.viewed(STORE_PAGE);
		landing.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(landing.isFinishing());
	}

	@Test
	public void offlineResumeOffersOfflineMode() {
		config.setLocal("offlinemode", "false");
		Host.offline();
		open();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Offline Mode", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("true", config.getLocal("offlinemode"));
	}

	@Test
	public void unreadNewAppNoticeShowsOnceAndOpensItsStorePage() {
		DatabaseHandler db = new DatabaseHandler(app);
		ContentValues row = new ContentValues();
		row.put("title", "Sample App 2");
		row.put("type", 2);
		row.put("text", "Try it");
		row.put("app_url", "com.example.sample2");
		row.put("showed", 0);
		db.insert("notifications", row);
		open();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sample App 2", shadowOf(dialog).getTitle());
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", db.queryValue("select showed from notifications"));
		Host.viewed("market://details?id=com.example.sample2");
	}
}
