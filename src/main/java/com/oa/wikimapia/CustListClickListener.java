package com.oa.wikimapia;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the settings screen picked in CustActivity's list; row 3 (only there while ads show)
 * buys ad removal.
 */
class CustListClickListener implements AdapterView.OnItemClickListener {
	final Context context;
	final CustActivity activity;

	CustListClickListener(Context context, CustActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Positions must follow the row order of CustActivity's list. Positions not listed are
		// ignored.
		switch (position) {
		case 0:
			activity.openDownloads();
			break;
		case 1:
			activity.openViewer();
			break;
		case 2:
			activity.openAbout();
			break;
		case 3:
			// CustActivity.onActivityResult hands the result to the billing.
			AppState.mainActivity.adHelper.purchaseRemoveAds(activity);
			break;
		}
	}
}
