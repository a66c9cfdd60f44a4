/*
 * Robolectric tests of the kalmadetail page. Each test adds records with Host.record, opens the
 * page with the same extras CustomListingAdp sends, and checks which page shows first, how likes
 * are read from Firebase or counted offline, sharing, how often full-screen ads are requested,
 * screenshot blocking and the back key. Background results reach the UI through the main looper,
 * so the tests wait with Host.waitFor.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * A null argument still puts an extra, holding null; setup runs the activity through create,
	 * start and resume.
	 */
	private kalmadetail open(String itemId, String category, String ltFlag, String noparent) {
		Intent intent = new Intent(app, kalmadetail.class).putExtra("itemID", itemId).putExtra("category", category)
				.putExtra("ltFlag", ltFlag).putExtra("noparent", noparent);
		return Robolectric.buildActivity(kalmadetail.class, intent).setup().get();
	}

	/** The page of the record with that serverId. */
	private static View page(kalmadetail detail, int serverId) throws Exception {
		ViewGroup pager = detail.findViewById(R.id.view_pager);
		// Pages are added by the pager asynchronously, so this waits until some child's like
		// button carries the serverId as its content description.
		Host.waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (("" + serverId).contentEquals(pager.getChildAt(i).findViewById(R.id.likebtn).getContentDescription())) {
					return true;
				}
			}
			return false;
		});
		// The loop has no bound because the wait above has just found a matching child.
		for (int i = 0; ; i++) {
			View page = pager.getChildAt(i);
			if (("" + serverId).contentEquals(page.findViewById(R.id.likebtn).getContentDescription())) {
				return page;
			}
		}
	}

	private static int current(kalmadetail detail) {
		return ((ExtendedViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem();
	}

	@Test
	public void opensAtTheTappedRecordInItsListingAndLoadsItsImage() throws Exception {
		Host.record(301, 510, 2, "house1.png");
		String middle = Host.record(302, 510, 9, "house2.png");
		Host.record(303, 511, 5, "house3.png");
		kalmadetail category = open(middle, "510", "0", null);
		assertEquals(2, ((ExtendedViewPager) category.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals(0, current(category));
		assertEquals(1, current(open(middle, "0", "1", null)));
		assertEquals(0, current(open(middle, "0", "0", null)));
		View page = page(category, 302);
		// A width of 64 tells the served image apart from the noimage placeholder, and once it is
		// shown the loading view must be gone.
		Host.waitFor(() -> Host.shows((ImageView) page.findViewById(R.id.image), 64));
		assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void onlineLikesComeFromFirebaseAndATapAddsOne() throws Exception {
		String id = Host.record(101, 510, 0, "house1.png");
		View page = page(open(id, "510", "0", null), 101);
		TextView likes = page.findViewById(R.id.likeview);
		Host.waitFor(() -> likes.getText().toString().endsWith(" likes"));
		int before = Integer.parseInt(likes.getText().toString().split(" ")[0]);
		DatabaseHandler db = new DatabaseHandler(app);
		assertEquals("" + before, db.queryValue("select likes from records where serverId=101"));
		page.findViewById(R.id.likebtn).performClick();
		Host.waitFor(() -> likes.getText().toString().equals((before + 1) + " likes"));

		// A random serverId from 900000 to 999998 is unlikely to have a remote count yet, so a
		// single tap must read 1 likes.
		int fresh = 900000 + new Random().nextInt(99999);
		View freshPage = page(open(Host.record(fresh, 510, 0, "house2.png"), "510", "0", null), fresh);
		freshPage.findViewById(R.id.likebtn).performClick();
		TextView freshLikes = freshPage.findViewById(R.id.likeview);
		Host.waitFor(() -> freshLikes.getText().toString().equals("1 likes"));
	}

	@Test
	public void pagesSwipedAwayStopFollowingTheirLikes() throws Exception {
		String first = null;
		for (int i = 0; i < 5; i++) {
			String id = Host.record(601 + i, 514, 0, "house1.png");
			first = first == null ? id : first;
		}
		kalmadetail detail = open(first, "514", "0", null);
		page(detail, 601);
		((ExtendedViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(0, false);
		int likes = 1000 + new Random().nextInt(99999);
		AtomicBoolean seen = new AtomicBoolean();
		Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/601/likes");
		ref.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				seen.set(("" + likes).equals("" + snapshot.getValue()));
			}

			@Override
			public void onCancelled(FirebaseError error) {
			}
		});
		ref.setValue(likes);
		Host.waitFor(seen::get);
		assertNotEquals("" + likes, new DatabaseHandler(app).queryValue("select likes from records where serverId=601"));
	}

	@Test
	public void offlineLikesAreCountedLocally() throws Exception {
		String id = Host.record(401, 510, 4, "house1.png");
		DatabaseHandler db = new DatabaseHandler(app);
		db.query("update records set userLikes=1 where serverId=401");
		Host.offline();
		View page = page(open(id, "510", "0", null), 401);
		TextView likes = page.findViewById(R.id.likeview);
		assertEquals("5 likes", likes.getText().toString());
		page.findViewById(R.id.likebtn).performClick();
		assertEquals("6 likes", likes.getText().toString());
		assertEquals("2", db.queryValue("select userLikes from records where serverId=401"));
	}

	@Test
	public void shareSendsTheCachedImage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		kalmadetail detail = open(Host.record(301, 510, 0, "house5.png"), "510", "0", null);
		Host.waitFor(() -> ImageLoader.getInstance().getDiskCache().get("http://www.media-host.example/img/house5.png").exists());
		Host.withText(detail.getWindow().getDecorView(), "Share").performClick();
		assertSharedImage();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.sharePage));
		assertSharedImage();
	}

	@Test
	public void shareAndMenuWithoutACachedImageOrAnyPage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		kalmadetail detail = open(Host.record(301, 510, 0, "missing.png"), "510", "0", null);
		Host.withText(detail.getWindow().getDecorView(), "Share").performClick();
		assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(R.id.sharePage)));
		kalmadetail empty = open("1", "513", "0", null);
		Host.withText(empty.getWindow().getDecorView(), "Share").performClick();
		assertTrue(empty.onOptionsItemSelected(new RoboMenuItem(R.id.sharePage)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(empty.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(empty.isFinishing());
	}

	/**
	 * This takes the next started activity, so each share check consumes one chooser intent.
	 */
	private static void assertSharedImage() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void everyEleventhPageAsksForAFullScreenAd() throws Exception {
		new Config(app).setLocal("admobFullscreen", "fullscreen-unit");
		String first = null;
		for (int i = 0; i < 12; i++) {
			String id = Host.record(500 + i, 510, 0, "house1.png");
			first = first == null ? id : first;
		}
		ExtendedViewPager pager = open(first, "510", "0", null).findViewById(R.id.view_pager);
		for (int i = 1; i < 12; i++) {
			pager.setCurrentItem(i);
			// An always-true condition runs the looper for one 50 ms step after each page change.
			Host.waitFor(() -> true);
		}
		assertEquals(1, ShadowLog.getLogsForTag("Detail Page").stream().filter(l -> l.msg.equals("onAdFailedToLoad (No fill)")).count());
		assertEquals(11, pager.getCurrentItem());
	}

	@Test
	public void screenshotsAreBlockedUnlessTheServerAllowsThem() {
		String id = Host.record(301, 510, 0, "house1.png");
		int flags = open(id, "510", "0", null).getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		new Config(app).setLocal("screenshotLocked", "0");
		flags = open(id, "510", "0", null).getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void backBookmarksThePageOrReturnsToTheMenu() {
		Host.record(301, 510, 0, "house1.png");
		String id = Host.record(302, 510, 0, "house2.png");
		kalmadetail detail = open(id, "510", "0", null);
		detail.onBackPressed();
		assertEquals(id, app.getSharedPreferences("mivinex", Context.MODE_PRIVATE).getString("lastBookmark", null));
		kalmadetail notified = open(id, "510", null, "1");
		notified.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.started(LandingActivity.class);
		assertTrue(notified.isFinishing());
	}
}
