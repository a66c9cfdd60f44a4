/*
 * Binds rows from a list of string maps to grid cells built from listing_item. A cell's image
 * address is the stored imageurl setting plus img/ and the row's image value, or a fixed default
 * host when that setting is unset. Tapping a cell starts kalmadetail with the row's _id and the
 * adapter's category and ltFlag, all passed as strings.
 */
package com.mivinex.houseelevation;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/** HomeActivity's grid of records: each cell shows the record's image and title and opens it in kalmadetail. */
public class CustomListingAdp extends BaseAdapter {
	private Context context;
	/**
	 * Rows are read by key: image, title and _id; the list is used as given, not copied.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Both the category and ltFlag are only forwarded to the detail page, as strings.
	 */
	private Integer categoryId;
	private Integer ltFlag;
	private Config config;

	public CustomListingAdp(Context context, ArrayList<HashMap<String, String>> data, Integer categoryId, Integer ltFlag) {
		this.context = context;
		this.data = data;
		this.categoryId = categoryId;
		this.ltFlag = ltFlag;
		// Config reads the app-wide preferences, so a new imageurl value takes effect on the next
		// bind.
		config = new Config(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are; only a null convertView inflates a new one.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listing_item, parent, false);
		}
		final HashMap<String, String> item = data.get(position);
		String url;
		if (config.getLocal("imageurl") != null) {
			url = config.getLocal("imageurl") + "img/" + item.get("image");
		} else {
			url = "http://www.media-host.example/img/" + item.get("image");
		}
		AQuery aq = new AQuery(convertView);
		// AQuery loads the image with memory and file caching and no target width, showing noimage
		// when loading fails.
		aq.id(R.id.image).image(url, true, true, 0, R.drawable.noimage);
		aq.id(R.id.title).text(item.get("title"));
		// The listener is replaced on every bind, so a recycled cell opens the row now bound to it
		// rather than an earlier one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the given context is
				// not an activity.
				Intent i = new Intent(context, kalmadetail.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("itemID", item.get("_id"));
				// String.valueOf on a null Integer yields the text "null", not a null extra.
				i.putExtra("category", String.valueOf(categoryId));
				i.putExtra("ltFlag", String.valueOf(ltFlag));
				context.startActivity(i);
			}
		});
		return convertView;
	}
}
