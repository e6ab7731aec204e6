/*
 * Binds two checkboxes to the shared text and image download flags in AppState and saves the
 * settings after each click. Image download depends on text download, so onCreate loads the stored
 * flags and then applies that dependency.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class DownlCustActivity extends Activity {
	Context appContext;

	public void loadCheckboxes() {
		((CheckBox) findViewById(R.id.custtext))
				.setChecked(AppState.customTextEnabled);
		((CheckBox) findViewById(R.id.custimg))
				.setChecked(AppState.customImageEnabled);
	}

	public void updateImageCheckbox() {
		CheckBox check = (CheckBox) findViewById(R.id.custimg);
		TextView text = ((TextView) findViewById(R.id.custt2));
		check.setEnabled(AppState.customTextEnabled);
		// Turning text off also clears and disables the image option, so the image flag is never
		// left set without text; the label turns grey.
		if (!AppState.customTextEnabled) {
			AppState.customImageEnabled = false;
			check.setChecked(AppState.customImageEnabled);
			text.setTextColor(Color.GRAY);
		} else {
			text.setTextColor(Color.WHITE);
		}
	}

	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();

		// Check which checkbox was clicked
		switch (view.getId()) {
		case R.id.custtext:
			AppState.customTextEnabled = checked;
			updateImageCheckbox();
			break;
		case R.id.custimg:
			AppState.customImageEnabled = checked;
			break;

		}
		// Saved for either checkbox after updateImageCheckbox may have cleared the image flag, so
		// both changes are stored together.
		AppState.saveSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downlcustactivity);
		appContext = getApplicationContext();

		loadCheckboxes();
		updateImageCheckbox();
	}

}
