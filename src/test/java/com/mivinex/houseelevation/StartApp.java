/*
 * Launches the app the way the launcher would and prints the visible texts of the splash. It then
 * advances time until LandingActivity opens and prints that screen too, once its FeaturedApp view
 * is visible.
 */
package com.mivinex.houseelevation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The README's start: runs the launcher activity against the stub servers and prints the screen that follows the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mivinex.houseelevation");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("== " + splash.getClass().getSimpleName() + "\n" + Host.texts(splash.getWindow().getDecorView()));
		// Two real seconds let the splash's background work progress before the looper's queued
		// delays are run.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Activity shown = Host.next(LandingActivity.class);
		// Waits until FeaturedApp is visible, so the printed texts include the featured app.
		Host.waitFor(() -> shown.findViewById(R.id.FeaturedApp).getVisibility() == android.view.View.VISIBLE);
		System.out.println("== " + shown.getClass().getSimpleName() + " (" + shown.getTitle() + ")\n"
				+ Host.texts(shown.getWindow().getDecorView()));
	}
}
