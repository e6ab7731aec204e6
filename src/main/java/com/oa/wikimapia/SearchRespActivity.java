/*
 * Lists the main activity's search results. A tap records the chosen position, centers the main
 * map on the result, shows the history control and brings the existing main activity back to the
 * front.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SearchRespActivity extends Activity implements AdapterView.OnItemClickListener{
	Context appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_resp_activity);
		appContext = getApplicationContext();
		
		ListView l = (ListView)this.findViewById(R.id.resp_list);
		l.setAdapter(new SearchResultAdapter(this, R.layout.search_item,
				AppState.mainActivity.items));
		l.setClickable(true);
		l.setOnItemClickListener(this);
		// Reopening the list scrolls back to the item chosen before.
		l.setSelection(AppState.mainActivity.searchPosition);
		

	}

	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final SearchResult item = AppState.mainActivity.items.get(position);
		
		AppState.mainActivity.searchPosition = position;
		Intent i = new Intent(AppState.mainActivity, MainActivity.class);
		// CLEAR_TOP together with SINGLE_TOP removes the activities above the existing main
		// activity and reuses that instance instead of creating a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The map is moved on the stored main activity before that activity is brought forward.
		AppState.mainActivity.mapWrapper.setCenter(item.latitude, item.longitude);
		AppState.mainActivity.findViewById(R.id.show_history).setVisibility(View.VISIBLE);
		startActivity(i);
	}
	
	
}
