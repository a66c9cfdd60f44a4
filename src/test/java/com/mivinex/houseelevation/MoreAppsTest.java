/*
 * Robolectric tests of appsternetworkActivity, the more-apps screen, fed by the local servers'
 * moreapps data. They check the banner fields, the two grids, the promotion image and the page's
 * layout. They cover the fallback to a store search when the data is empty or null, and the click
 * type logged by each action. Host.serve swaps the served data, and the finally block restores the
 * default data.
 */
package com.mivinex.houseelevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
	/**
	 * Either outcome ends the wait: a started activity means the screen fell back to a store
	 * search, and a grid adapter means the data was shown.
	 */
	private static appsternetworkActivity open() throws Exception {
		appsternetworkActivity more = Robolectric.buildActivity(appsternetworkActivity.class).setup().get();
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| ((GridView) more.findViewById(R.id.itemlisting)).getAdapter() != null);
		return more;
	}

	private static String text(appsternetworkActivity more, int id) {
		return ((TextView) more.findViewById(id)).getText().toString();
	}

	@Test
	public void theBannerListFillsTheScreen() throws Exception {
		appsternetworkActivity more = open();
		assertEquals("Sample App 1", text(more, R.id.featuredTitle));
		assertEquals("Sample Studio", text(more, R.id.developerName));
		assertEquals("3 MB", text(more, R.id.appsize));
		assertEquals("A sample app number 1.", text(more, R.id.textDescription));
		for (int id : new int[] {R.id.LinearLayout1, R.id.shareApp, R.id.openStore}) {
			assertEquals("com.example.sample1", more.findViewById(id).getContentDescription());
		}
		assertEquals(6, ((GridView) more.findViewById(R.id.featureditemlisting)).getAdapter().getCount());
		assertEquals(2, ((GridView) more.findViewById(R.id.itemlisting)).getAdapter().getCount());
		ImageView promotion = more.findViewById(R.id.promotionGraphic);
		assertEquals(View.VISIBLE, promotion.getVisibility());
		assertEquals("http://www.moreapps.example/promo", promotion.getContentDescription());
		Host.waitFor(() -> Host.shows((ImageView) more.findViewById(R.id.featuredGraphic), 96)
				&& Host.shows((ImageView) more.findViewById(R.id.app_image), 24) && Host.shows(promotion, 96));
	}

	@Test
	public void opensUnderAnActionBarWithoutItsTitleView() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), appsternetworkActivity.class), 0);
		info.theme = android.R.style.Theme_Material_Light;
		shadowOf(pm).addOrUpdateActivity(info);
		assertEquals("Sample App 1", text(open(), R.id.featuredTitle));
	}

	@Test
	public void withoutAPromotionOrAnAnswer() throws Exception {
		JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/store.json")), "UTF-8"));
		try {
			store.getJSONObject("moreapps").remove("promotion");
			Host.serve(store.toString());
			appsternetworkActivity more = open();
			assertEquals(View.GONE, more.findViewById(R.id.promotionGraphic).getVisibility());
			LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) more.findViewById(R.id.itemlisting).getLayoutParams();
			assertEquals(2, margins.leftMargin);
			assertEquals(0, margins.topMargin);
			assertEquals("Sample App 1", text(more, R.id.featuredTitle));

			for (Object reply : new Object[] {new JSONObject(), null}) {
				store.put("moreapps", reply);
				Host.serve(store.toString());
				open();
				Host.viewed("market://search?q=houseelevation");
			}
		} finally {
			// This restores the default data so later tests see the usual apps.
			Host.serve(null);
		}
	}

	@Test
	public void actionsReportTheClickAndOpenTheirTarget() throws Exception {
		appsternetworkActivity more = open();
		more.findViewById(R.id.openStore).performClick();
		assertTrue(Host.clicked("com.example.sample1", "1"));
		Host.viewed("market://details?id=com.example.sample1");

		more.findViewById(R.id.shareApp).performClick();
		assertTrue(Host.clicked("com.example.sample1", "5"));
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.example.sample1"));

		more.findViewById(R.id.promotionGraphic).performClick();
		assertTrue(Host.clicked("http://www.moreapps.example/promo", "3"));
		Intent promotion = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertTrue(promotion.hasCategory(Intent.CATEGORY_BROWSABLE));
		Host.viewed("http://www.moreapps.example/promo");

		GridView featured = more.findViewById(R.id.featureditemlisting);
		featured.getAdapter().getView(0, null, featured).performClick();
		assertTrue(Host.clicked("com.example.sample2", "1"));
		Host.viewed("market://details?id=com.example.sample2");
	}
}
