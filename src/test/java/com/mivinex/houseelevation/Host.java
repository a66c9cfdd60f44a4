package com.mivinex.houseelevation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helpers: the app's background work (AQuery, Firebase, image loader) calls back through the main looper. */
final class Host {
	private Host() {
	}

	/** Runs the main looper's clock on until the condition holds; fails after 20 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Starts the activity that was started last, which must be of the given type. */
	static <T extends Activity> T next(Class<T> type) {
		return Robolectric.buildActivity(type, started(type)).setup().get();
	}

	/** Presses a button of the dialog shown last and lets its handler run. */
	static void press(int which) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Restarts the stub servers on a data folder whose store.json is the given text, or on
	 * stubs/data when it is null.
	 */
	static void serve(String store) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("stubs/start"));
		if (store != null) {
			java.nio.file.Path dir = Files.createTempDirectory("store");
			Files.write(dir.resolve("store.json"), store.getBytes("UTF-8"));
			command.add(dir.toString());
		}
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new AssertionError("stub servers did not start");
		}
	}

	/** Whether the stub servers recorded a click report of that package and type. */
	static boolean clicked(String pkg, String type) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/run/clicks.log")), "UTF-8").contains(" " + pkg + " " + type + "\n");
	}

	/** The next activity started, which must be of the given type. */
	static Intent started(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		}
		return intent;
	}

	/** The next activity started, which must view the given address. */
	static void viewed(String uri) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || !uri.equals(intent.getDataString())) {
			throw new AssertionError("expected a view of " + uri + " but got " + intent);
		}
	}

	/** The first view below root that shows the given text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Whether the image view shows a picture of the given width, such as a served image rather than a placeholder. */
	static boolean shows(android.widget.ImageView view, int width) {
		return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
	}

	/** Adds a record and returns its _id. */
	static String record(int serverId, int category, int likes, String image) {
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("serverId", serverId);
		row.put("title", "Record " + serverId);
		row.put("textlong", image);
		row.put("category", category);
		row.put("likes", likes);
		return "" + new DatabaseHandler(RuntimeEnvironment.getApplication()).insert("records", row);
	}

	/** Takes the network away. */
	static void offline() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The texts of the visible views below v, one a line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
