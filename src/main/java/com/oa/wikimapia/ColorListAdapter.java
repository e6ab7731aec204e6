package com.oa.wikimapia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for colour names that shows each name in its own colour; both row layouts are
 * a single TextView.
 */
public class ColorListAdapter extends ArrayAdapter<String> {

	public ColorListAdapter(Context context, int resource, List<String> colourNames) {
		super(context, resource, colourNames);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both row layouts must have a TextView as their root, or this cast fails.
		return colour((TextView) super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return colour((TextView) super.getDropDownView(position, convertView, parent), position);
	}

	private TextView colour(TextView text, int position) {
		// Each item must be a name or #hex value that Color.parseColor accepts; otherwise it
		// throws IllegalArgumentException.
		text.setTextColor(Color.parseColor(getItem(position)));
		return text;
	}
}
