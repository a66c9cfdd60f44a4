/*
 * Binds app rows to moreapps_item cells that show a logo, title, developer name and size. The
 * row's package name is stored as the cell's content description, and a tap passes the cell itself
 * to the owning appsternetworkActivity's openStoreAction. MoreAppsTest shows that tapping a
 * featured cell reports a click for that package and opens its store page.
 */
package com.mivinex.houseelevation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/** The more-apps grids: each cell shows an app and opens its store page as openStoreAction does. */
public class CustomMoreAppsAdp extends BaseAdapter {
	private Context context;
	/**
	 * Rows are read by the keys logo, title, developer_name, size and package.
	 */
	private ArrayList<HashMap<String, String>> data;

	public CustomMoreAppsAdp(Context context, ArrayList<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.moreapps_item, parent, false);
		}
		HashMap<String, String> item = data.get(position);
		AQuery aq = new AQuery(convertView);
		// Logos come from a fixed host and are cached in memory and on file, with noimage shown on
		// failure.
		aq.id(R.id.app_image).image("http://www.moreapps.example/app/" + item.get("logo"), true, true, 0, R.drawable.noimage);
		aq.id(R.id.title).text(item.get("title"));
		aq.id(R.id.developerName).text(item.get("developer_name"));
		aq.id(R.id.appsize).text(item.get("size"));
		// This field is the only place the cell keeps its package, so the click handler gets it
		// from the view it is handed.
		convertView.setContentDescription(item.get("package"));
		// The cast requires the adapter's context to be an appsternetworkActivity; any other
		// context throws ClassCastException on a tap.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((appsternetworkActivity) context).openStoreAction(v);
			}
		});
		return convertView;
	}
}
