/*
 * Fills each map selection row from its MapSelItem, reusing a recycled row when the list passes
 * one and inflating the given layout otherwise.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the map selection list: icon, title and a mark on the current map.
 */
public class MapSelectAdapter extends ArrayAdapter<MapSelItem>
{
	int resource;
	LayoutInflater inflater;

	public MapSelectAdapter(Context context, int resource, ArrayList<MapSelItem> items)
	{
		super(context, resource, items);
		this.resource = resource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// attachToRoot is false because the list adds the row itself; a reused row keeps its old
		// icon, title and mark, so all three are set again below.
		if (row == null) row = inflater.inflate(resource, parent, false);

		MapSelItem item = getItem(position);
		((ImageView) row.findViewById(R.id.mapsel_icon)).setImageResource(item.icon);
		((TextView) row.findViewById(R.id.mapsel_title)).setText(item.title);
		((RadioButton) row.findViewById(R.id.mapsel_mark)).setChecked(item.enabled);
		return row;
	}
}
