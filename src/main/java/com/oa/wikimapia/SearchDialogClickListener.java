/*
 * Dialog OK handler for a search. It reads the query text and, depending on a radio button, starts
 * either a geocode task bounded by the captured map corners and center, or a place search around
 * the center.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import ru.yandex.yandexmapkit.utils.GeoPoint;

class SearchDialogClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final EditText input;
	private final RadioButton searchModeButton;
	/**
	 * The view bounds are fixed when the listener is built, not reread on click.
	 */
	private final GeoPoint topLeft;
	private final GeoPoint bottomRight;
	private final GeoPoint center;

	SearchDialogClickListener(MainActivity activity, EditText input,
			RadioButton searchModeButton, GeoPoint topLeft,
			GeoPoint bottomRight, GeoPoint center) {
		this.activity = activity;
		this.input = input;
		this.searchModeButton = searchModeButton;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
		this.center = center;
	}

	public void onClick(DialogInterface dialog, int which) {
		String query = input.getText().toString();

		// Checked button selects geocoding; otherwise a place search runs, which uses only the
		// center.
		if (searchModeButton.isChecked())
			(new GeocodeTask(query, topLeft, bottomRight, center))
					.execute();
		else
			(new PlaceSearchTask(query, center)).execute();
	}
}
