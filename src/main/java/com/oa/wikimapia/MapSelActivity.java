/*
 * Lists eight map choices, each with an icon, a title and a mapName, in a ListView backed by
 * MapSelectAdapter. Entries are built with enabled false, and then every entry whose mapName
 * exactly equals AppState.mapName is marked enabled, so the current map is flagged. Taps on a row
 * are passed to MapSelItemClickListener, which gets this activity.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class MapSelActivity extends Activity
{
  Context appContext;
  ArrayList<MapSelItem> mapEntries;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mapselactivity);
    appContext = getApplicationContext();

    ListView list = (ListView) findViewById(R.id.mapsellist);
    mapEntries = new ArrayList<MapSelItem>();

    // Each entry starts with enabled false; the loop below sets it only for the current map.
    MapSelItem mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.map_schem;
    mi.title = appContext.getString(R.string.schem);
    mi.mapName = "map";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.map_sat;
    mi.title = appContext.getString(R.string.sat);
    // This mapName is the whole string sat,skl, and the match below compares it with
    // AppState.mapName exactly.
    mi.mapName = "sat,skl";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.map_nar;
    mi.title = appContext.getString(R.string.nar);
    mi.mapName = "pmap";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.gmap_schem;
    mi.title = appContext.getString(R.string.gschem);
    mi.mapName = "gmap";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.gmap_sat;
    mi.title = appContext.getString(R.string.gsat);
    mi.mapName = "gsat";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.osm_map;
    mi.title = appContext.getString(R.string.osm);
    mi.mapName = "osm";
    mapEntries.add(mi);

    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.map_bing;
    mi.title = appContext.getString(R.string.bmap);
    mi.mapName = "bmap";
    mapEntries.add(mi);
    
    mi = new MapSelItem();
    mi.enabled = false;
    mi.icon = R.drawable.sat_bing;
    mi.title = appContext.getString(R.string.bsat);
    mi.mapName = "bsat";
    mapEntries.add(mi);    

    // If no mapName matches, no row is marked enabled.
    for (int i = 0; i < mapEntries.size(); i++)
    {
      if (mapEntries.get(i).mapName.equals(AppState.mapName)) 
        mapEntries.get(i).enabled = true;
    }

    MapSelectAdapter adapter = new MapSelectAdapter(appContext, R.layout.mapselline, mapEntries);
    list.setAdapter(adapter);
    list.setClickable(true);
    // Item taps go to MapSelItemClickListener, which is given this activity.
    list.setOnItemClickListener(new MapSelItemClickListener(this));
  }
}
