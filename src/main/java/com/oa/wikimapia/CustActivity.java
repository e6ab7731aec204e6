/*
 * Shows a menu list of customization options: download settings, viewer, about, and an
 * ad-disabling entry that appears only when the shared ad helper says ads should be shown. Item
 * clicks go to CustListClickListener, which receives this activity, and the open methods start the
 * matching screens.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class CustActivity extends Activity {
	Context appContext;

	public void openDownloads() {
		Intent i = new Intent(this, DownlCustActivity.class);
		this.startActivity(i);
	}

	public void openViewer() {
		Intent i = new Intent(this, ViewCustActivity.class);
		this.startActivity(i);
	}

	public void openAbout() {
		Intent i = new Intent(this, AboutActivity.class);
		this.startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the billing helper first; the default handling runs only when billing
		// exists and does not claim the result, so with no billing helper nothing is passed on.
		if (AppState.mainActivity.adHelper.billing != null) {
			if (!AppState.mainActivity.adHelper.billing.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custactivity);
		appContext = getApplicationContext();

		ArrayList<String> settingsList = new ArrayList<String>();
		settingsList.add(getString(R.string.custdownl));
		settingsList.add(getString(R.string.custview));
		settingsList.add(getString(R.string.about));

		// This entry is added last, so the first three positions stay the same whether or not it
		// is shown.
		if (AppState.mainActivity.adHelper.shouldShowAds()) {
			settingsList.add(getString(R.string.disablead));
		}

		ListView l = (ListView) this.findViewById(R.id.CustList);
		l.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, settingsList));
		l.setClickable(true);
		l.setOnItemClickListener(new CustListClickListener(this, this));

	}

}
