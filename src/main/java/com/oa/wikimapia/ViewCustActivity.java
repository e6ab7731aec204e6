/*
 * Settings screen with colour and width spinners, a language spinner filled from a string array,
 * and a touch checkbox. Each control starts from the current AppState value. Every change is
 * written back to AppState and saved at once. One onItemSelected serves all three spinners and
 * tells them apart by view id.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class ViewCustActivity extends Activity implements
		AdapterView.OnItemSelectedListener {

	public void onCheckboxClicked(View v) {
		// Only the touch checkbox is handled; clicks from any other view are ignored.
		if (v.getId() == R.id.touch) {
			CheckBox touch = (CheckBox) v;
			AppState.touchEnabled = touch.isChecked();
			AppState.saveSettings();
		}
	}

	Context appContext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcustactivity);
		appContext = this.getApplicationContext();

		// colors
		{
			// Colour names are stored as plain strings in AppState.customColor.
			List<String> itemList = new ArrayList<String>();
			itemList.add("red");
			itemList.add("blue");
			itemList.add("green");
			itemList.add("black");
			itemList.add("yellow");
			Spinner spinner = (Spinner) findViewById(R.id.color_spinner);

			ColorListAdapter dataAdapter = new ColorListAdapter(this,
					R.layout.color_spinner, itemList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(this);
			// A saved colour missing from the list leaves the spinner on its first item, red.
			if (itemList.lastIndexOf(AppState.customColor) >= 0)
				spinner.setSelection(itemList.lastIndexOf(AppState.customColor));
		}

		// line widths
		{
			List<Integer> itemList = new ArrayList<Integer>();
			itemList.add(1);
			itemList.add(2);
			itemList.add(3);
			itemList.add(4);
			itemList.add(5);

			Spinner spinner = (Spinner) findViewById(R.id.width_spinner);

			ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item, itemList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(this);

			// A saved width outside 1 to 5 leaves the first item, 1, selected.
			if (itemList.lastIndexOf(AppState.customWidth) >= 0)
				spinner.setSelection(itemList.lastIndexOf(AppState.customWidth));
		}

		CheckBox touch = (CheckBox) findViewById(R.id.touch);
		touch.setChecked(AppState.touchEnabled);

		// language, string list is hardcoded in android strings resources
		{
			Spinner spinner = (Spinner) findViewById(R.id.lan_spinner);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
			        R.array.lan_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// Each entry's first two characters are compared with AppState.language, and the first
			// match wins. Every entry must be at least two characters long.
			for (int i = 0; i < adapter.getCount(); i++) {
				String item = adapter.getItem(i).toString();
				if (item.substring(0, 2).equals(AppState.language)) {
					spinner.setSelection(i);
					break;
				}
			}
			
			spinner.setOnItemSelectedListener(this);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
		if (parent.getId() == R.id.color_spinner)
			AppState.customColor = (String) parent.getItemAtPosition(pos);
		else if (parent.getId() == R.id.width_spinner)
			AppState.customWidth = (Integer) parent.getItemAtPosition(pos);
		else if (parent.getId() == R.id.lan_spinner)
			AppState.language = ((String) parent.getItemAtPosition(pos)).substring(0, 2);
		// Runs for every selection event, including ones from an id that no branch matched.
		AppState.saveSettings();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
