/*
 * Fills each search result row from its SearchResult, reusing recycled rows, and prints the
 * distance in metres or kilometres.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the search results list: title, tags and distance.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResult> {
	final int resource;

	public SearchResultAdapter(Context context, int resource, List<SearchResult> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		SearchResult item = getItem(position);
		((TextView) row.findViewById(R.id.search_title)).setText(item.title);
		((TextView) row.findViewById(R.id.search_tags)).setText(item.tags);
		((TextView) row.findViewById(R.id.search_distance)).setText(formatDistance(item.distance));
		return row;
	}

	/** Metres below 1000, else kilometres with one decimal. */
	static String formatDistance(int metres) {
		// Example: 999 gives "999 m", 2340 gives "2.3 km"; String.format uses the default locale,
		// so the decimal mark may be a comma.
		if (metres < 1000)
			return metres + " m";
		return String.format("%.1f km", metres / 1000.0);
	}
}
