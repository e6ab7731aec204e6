/*
 * Handles a tap in the map selection list: it stores the chosen map name in AppState, saves
 * settings and the location, rebuilds the main map and closes the selection screen.
 */
package com.oa.wikimapia;

import android.view.View;
import android.widget.AdapterView;

class MapSelItemClickListener implements AdapterView.OnItemClickListener {
	final MapSelActivity activity;

	MapSelItemClickListener(MapSelActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The list position is used directly as an index into mapEntries.
		AppState.mapName = activity.mapEntries.get(position).mapName;
		AppState.saveSettings();
		AppState.mainActivity.saveLocation();
		AppState.updateMapType();
		AppState.mainActivity.setupMap();

		activity.finish();
	}
}
