/*
 * Exercises the app's notification paths under Robolectric: the polling service, incoming push
 * messages of several types, and the connectivity broadcast that uploads likes saved while
 * offline. Posted notifications are read back from the shadow NotificationManager. Their
 * PendingIntents are unwrapped to the Intents they carry, so each test can check the title, text,
 * action label and what a tap opens. DatabaseHandler and Config are queried afterwards to confirm
 * what each path stored. Asynchronous work is awaited through Host.waitFor before any assertion.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.EventTarget;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.RepoManager;
import com.firebase.client.utilities.ParsedUrl;
import com.firebase.client.utilities.Utilities;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final DatabaseHandler db = new DatabaseHandler(app);

	/**
	 * Lists every notification posted so far. The list grows with each post and is emptied by
	 * cancelAll, so tests that count posts depend on it starting empty.
	 */
	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Recovers the Intent a PendingIntent was built from, so a test can check the activity or
	 * market link that a tap or an action would open.
	 */
	private static Intent target(PendingIntent intent) {
		return shadowOf(intent).getSavedIntent();
	}

	/**
	 * Arguments alternate key and value, so ("type","1","title","Hello") becomes {type=1,
	 * title=Hello}. An odd count throws at keyValues[i + 1] for the last key.
	 */
	private Notification push(String... keyValues) throws Exception {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put(keyValues[i], keyValues[i + 1]);
		}
		// The service is created by Robolectric and handed the message directly, without any
		// delivery through the system.
		Robolectric.setupService(MyFirebaseMessagingService.class)
				.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").setData(data).build());
		// Expects exactly one post, so a test that pushes twice must cancel the first notification
		// in between.
		Host.waitFor(() -> posted().size() == 1);
		Notification n = posted().get(0);
		// A missing title or text key makes data.get return null, so the assertion then expects
		// the notification to carry none.
		assertEquals(data.get("title"), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(data.get("text"), n.extras.getString(Notification.EXTRA_TEXT));
		return n;
	}

	@Test
	public void pollingPostsTheWaitingNotificationOnceAndRefreshesTheFeed() throws Exception {
		Robolectric.buildService(notificationService.class).create().startCommand(0, 1);
		// Waits for both effects of one polling run: the notification, and the feed refresh that
		// leaves six rows in records.
		Host.waitFor(() -> posted().size() == 1 && db.query("select * from records").getCount() == 6);
		Notification n = posted().get(0);
		assertEquals("New designs", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fresh house elevations are here.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Install", n.actions[0].title);
		assertEquals("market://details?id=com.example.sample1", target(n.actions[0].actionIntent).getDataString());
		Config config = new Config(app);
		// notificationID and lastNotification record which notification was last shown; the second
		// run below relies on them being unchanged.
		assertEquals("1", config.getLocal("notificationID"));
		assertEquals("2026-12-01 10:00:00", config.getLocal("lastNotification"));

		// A second start with start id 2. Because notificationID is still "1", the same waiting
		// notification must not be posted again.
		Robolectric.buildService(notificationService.class).create().startCommand(0, 2);
		// When nothing is supposed to happen there is no condition to wait on, so the test lets
		// two seconds pass and then checks that the count is still one.
		long end = System.currentTimeMillis() + 2000;
		Host.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(1, posted().size());
		assertEquals("1", config.getLocal("notificationID"));
	}

	@Test
	public void textAndRatingPushes() throws Exception {
		// Type 1 is plain text: it has no action buttons, and tapping it opens SplashActivity.
		Notification text = push("type", "1", "title", "Hello", "text", "New pictures");
		assertNull(text.actions);
		assertEquals(SplashActivity.class.getName(), target(text.contentIntent).getComponent().getClassName());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Type 3 asks for a rating: its action links to this app's own market page.
		Notification rate = push("type", "3", "title", "Like it?", "text", "Rate us");
		assertEquals("Rate Us", rate.actions[0].title);
		assertEquals("market://details?id=com.mivinex.houseelevation", target(rate.actions[0].actionIntent).getDataString());
	}

	@Test
	public void newAppPushStoresTheAppAndShowsItsPicture() throws Exception {
		// Type 2 announces another app. app_url is the package used in the market link, and the
		// large_icon image ends up as the big picture (EXTRA_PICTURE).
		Notification n = push("type", "2", "title", "Sample App 3", "text", "Try it", "app_url", "com.example.sample3",
				"large_icon", "logo3.png");
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		assertEquals("Install", n.actions[0].title);
		assertEquals("market://details?id=com.example.sample3", target(n.actions[0].actionIntent).getDataString());
		// The announced app is also saved in notifications with showed=0.
		assertEquals("com.example.sample3", db.queryValue("select app_url from notifications where showed=0"));
	}

	@Test
	public void imagePushWhoseIconIsMissingStillNotifies() throws Exception {
		// An icon that cannot be loaded must still leave the notification and its Install action
		// in place.
		Notification n = push("type", "2", "title", "Sample App 4", "text", "Try it", "app_url", "com.example.sample4",
				"large_icon", "missing.png");
		assertEquals("Install", n.actions[0].title);
	}

	@Test
	public void recordPushStoresTheRecordAndOpensIt() throws Exception {
		// Seeds server record 106 with textlong old.png. The returned local id is what the push
		// must update and what its content intent must carry.
		String id = Host.record(106, 512, 0, "old.png");
		// Type 5 carries the record itself as JSON in app_url, which names the same server id 106.
		Notification n = push("type", "5", "title", "New elevation", "text", "Have a look", "large_icon", "house6.png",
				"app_url", "{\"id\":\"106\",\"title\":\"Elevation 6\",\"text\":\"house6.png\",\"category\":\"512\",\"seq\":\"6\"}");
		// The row under the same local id now holds the pushed image name.
		assertEquals("house6.png", db.queryValue("select textlong from records where _id=" + id));
		Intent open = target(n.contentIntent);
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("itemID"));
		assertEquals("512", open.getStringExtra("category"));
	}

	/**
	 * Reads the stored like count for one server id once, through the default Firebase client.
	 * onCancelled leaves the value null, so only a delivered value ends the wait.
	 */
	private static Object likesStoreCount(String serverId) throws Exception {
		AtomicReference<Object> value = new AtomicReference<>();
		new Firebase("https://likes-store.example/" + serverId).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value.set(snapshot.getValue());
			}

			@Override
			public void onCancelled(FirebaseError error) {
			}
		});
		Host.waitFor(() -> value.get() != null);
		return value.get();
	}

	/** Writes the value through a client of its own, as another device would, and waits until the server has it. */
	private static void anotherDevice(String url, Object value) throws Exception {
		// A Config of its own makes RepoManager.getRepo return a repo apart from the one the app's
		// default client uses, much as a separate device would.
		com.firebase.client.Config config = new com.firebase.client.Config();
		// Runs each Firebase event at once on the thread that posts it, so the completion callback
		// fires without any Android looper being pumped.
		config.setEventTarget(new EventTarget() {
			@Override
			public void postEvent(Runnable event) {
				event.run();
			}

			@Override
			public void shutdown() {
			}

			@Override
			public void restart() {
			}
		});
		ParsedUrl parsed = Utilities.parseUrl(url);
		CountDownLatch saved = new CountDownLatch(1);
		// The latch is counted down on completion whether or not error is set, so await returns
		// after either outcome.
		new Firebase(RepoManager.getRepo(config, parsed.repoInfo), parsed.path).setValue(value, (error, ref) -> saved.countDown());
		saved.await();
	}

	@Test
	public void reconnectingSendsOfflineLikes() throws Exception {
		Host.record(103, 511, 0, "house3.png");
		// Two likes are left pending in the local row, waiting for the network to return.
		db.query("update records set userLikes=2 where serverId=103");
		// The current server count, taken as the baseline before the upload.
		long before = (Long) likesStoreCount("103");
		// A connectivity broadcast reporting a connected Wi-Fi network, which the app's receiver
		// reacts to.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		app.sendBroadcast(change);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time until a log line under the "app" tag ends in "
		// connected", which shows that the receiver has run.
		while (ShadowLog.getLogsForTag("app").stream().noneMatch(l -> l.msg.endsWith(" connected"))) {
			main.runOneTask(); // delivers the broadcast, whose receiver asks for the count
		}
		// Sleeps while the main looper has nothing queued; the loop ends once the count read posts
		// its result.
		while (main.isIdle()) {
			Thread.sleep(10); // until the receiver's read of the count comes back
		}
		// Another client adds 5 after the app has read the count. The final count of before + 7
		// (before + 5 + 2) holds only if the app's two pending likes land on top of that change
		// instead of writing before + 2 over it.
		anotherDevice("https://likes-store.example/103", before + 5);
		// userLikes is reset to 0 once the pending likes have been sent.
		Host.waitFor(() -> "0".equals(db.queryValue("select userLikes from records where serverId=103")));
		assertEquals(before + 7, likesStoreCount("103"));
	}
}
