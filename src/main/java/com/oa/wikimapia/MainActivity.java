/*
 * Main map screen. onCreate checks that external storage is mounted and opens a writable SQLite
 * database. It then loads settings and calls setupMap, which builds either a Yandex map or an
 * osmdroid map and hides both behind mapWrapper, so the rest of the code uses one interface. The
 * view's centre and zoom persist in table tlocation: restoreLocation reads them once the map
 * exists, and saveLocation writes them on onStop. Menu items open other activities or toggle
 * online mode. The url button shows the selected object's description from table tdescr, or starts
 * a DescriptionTask to fetch it.
 */
package com.oa.wikimapia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger.LogLevel;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MainActivity extends FragmentActivity implements View.OnClickListener, OnMapListener
{
  boolean pacificMode = false;
  PlaceLoadTask session = null;
  boolean renderReady = false;
  /**
   * When true, onResume hides and re-shows resumeDialog.
   */
  boolean dialogShowing = false;
  AlertDialog resumeDialog;
  int retryCount = 0;
  int searchPosition = 0;
  /**
   * Map-neutral facade created by setupMap; it stays null if onCreate returns early, which onStop
   * checks.
   */
  MapWrapper mapWrapper;
  ru.yandex.yandexmapkit.MapView yandexMapView;
  MapController mapController;
  OverlayManager overlayManager;

  OsmLocationOverlay osmLocationOverlay;

  MapTouchOverlay yandexPoiOverlay;

  OverlayItem marker;
  ru.yandex.yandexmapkit.overlay.Overlay yandexOverlay;
  Bitmap cachedBitmap;
  Drawable markerIcon;
  ObjectOverlayRenderer overlayRenderer;
  ArrayList<MapObject> visibleObjects;
  ArrayList<SearchResult> items;
  GeoPoint renderedBottomRight;
  Context appContext;
  /**
   * Opened in onCreate; restoreLocation, saveLocation and showDescription all read or write it.
   */
  SQLiteDatabase database;
  /**
   * Object whose description the url button shows; while it is null the button does nothing.
   */
  MapObject selectedObject;
  int renderedWidth;
  int renderedHeight;
  GeoPoint topLeft;
  GeoPoint bottomRight;
  float lastZoom;
  int lastWidth;
  int lastHeight;
  float renderedZoom;
  public AesCipher cipher;

  GeoPoint startPoint;
  GeoPoint endPoint;
  GeoPoint renderedTopLeft;
  /**
   * Kept so that showDescription does not start a second fetch while one is still RUNNING.
   */
  DescriptionTask descriptionTask;

  Bitmap scaledBitmap;
  DefaultResourceProxyImpl resourceProxy;
  org.osmdroid.views.MapView osmMapView;

  MyLocationListener locationListener;

  public AdManager adHelper;

  // Called when the activity is first created.
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, which runs further down.
    getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setProgressBarIndeterminate(true);

    BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
    appContext = getApplicationContext();
    // Published early so code reached through AppState, such as the ObjectOverlayRenderer built
    // below, can find this activity.
    AppState.mainActivity = this;

    AppState.tracker = EasyTracker.getInstance(this);
    AppState.tracker.activityStart(this);

    cipher = new AesCipher();

    GoogleAnalytics.getInstance(this).getLogger().setLogLevel(LogLevel.VERBOSE);

    try
    {
      // Loading the class here runs AsyncTask's static initialisation on this main thread before
      // any task is created; a missing class is only logged.
      Class.forName("android.os.AsyncTask");
    } catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }

    // On false, checkStorage has already called finish(), so setup stops and mapWrapper stays
    // null.
    if (!checkStorage()) return;

    DbHelper dbHelper = new DbHelper(appContext);

    try
    {
      database = dbHelper.getWritableDatabase();
      // Write-ahead logging is enabled only on API 11 and up. synchronous=OFF lets SQLite skip
      // syncing to disk, which speeds up writes but can lose recent ones if power fails.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) database.enableWriteAheadLogging();
      database.execSQL("PRAGMA synchronous=OFF");
    } catch (SQLiteException se)
    {
      // On failure the error text is shown and setup stops, so the activity has neither database
      // nor map.
      Toast toast = Toast.makeText(appContext, se.getMessage(), Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // Settings must be loaded before setupMap, which reads AppState.mapType and AppState.mapName.
    AppState.loadSettings();
    AppState.updateMapType();
    setContentView(R.layout.activity_main);

    adHelper = new AdManager();
    adHelper.attachTopAd(this, R.id.adView);

    visibleObjects = new ArrayList<MapObject>();
    overlayRenderer = new ObjectOverlayRenderer(AppState.mainActivity);
    setupMap();

    Button button_history = (Button) findViewById(R.id.show_history);
    button_history.setOnClickListener(this);

    DownloadState ds = new DownloadState();
    AppState.loadDownloadState(ds);
    AppState.showDownloadDialog(this, ds);
  }

  /**
   * Returns true only for MEDIA_MOUNTED; a read-only or absent card shows sd_error, finishes the
   * activity and returns false.
   */
  public boolean checkStorage()
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      return true;
    } else
    {
      Toast toast = Toast.makeText(appContext, getString(R.string.sd_error), Toast.LENGTH_LONG);
      toast.show();
    }

    finish();

    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    // The item's title and icon name the mode the toggle will switch to, so while online it reads
    // offline.
    if (AppState.onlineEnabled)
    {
      menu.findItem(R.id.mode).setTitle(getString(R.string.offline));
      menu.findItem(R.id.mode).setIcon(R.drawable.presence_offline);
    } else
    {
      menu.findItem(R.id.mode).setTitle(getString(R.string.online));
      menu.findItem(R.id.mode).setIcon(R.drawable.presence_online);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);

    // Every item returns true, whether or not it matched one of these ids.
    if (item.getItemId() == R.id.layers)
    {
      openMapSelection();
    } else if (item.getItemId() == R.id.download)
    {
      openDownloads();
    } else if (item.getItemId() == R.id.mode)
    {
      toggleOfflineMode();
    } else if (item.getItemId() == R.id.cust)
    {
      openCustomize();
    } else if (item.getItemId() == R.id.exit)
    {
      confirmExit();
    } else if (item.getItemId() == R.id.search)
    {
      showSearchDialog();
    }

    return true;
  }

  public void showSearchDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.searchdialog, null);
    builder.setView(dialogView);

    final EditText editText = (EditText) dialogView.findViewById(R.id.search);
    final RadioButton button = (RadioButton) dialogView.findViewById(R.id.radio_address);

    // The view's corners and centre; saveLocation passes the same halved values.
    final GeoPoint startPoint = mapWrapper.toGeoPoint(0, 0);
    final GeoPoint endPoint = mapWrapper.toGeoPoint(mapWrapper.getWidth(), mapWrapper.getHeight());
    final GeoPoint targetPoint = mapWrapper.toGeoPoint(mapWrapper.getWidth() / 2, mapWrapper.getHeight() / 2);

    // The corners and centre are captured now, so the search uses the view as it was when the
    // dialog opened, even if the map moves before ok is pressed.
    builder.setPositiveButton("ok", new SearchDialogClickListener(this, editText, button, startPoint, endPoint, targetPoint));
    builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
    builder.show();
  }

  public void confirmExit()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.exit));
    builder.setMessage(getString(R.string.exit_question));
    builder.setCancelable(true);

    builder.setPositiveButton(getString(R.string.yes), new MainExitClickListener(this));

    // A null listener just dismisses the dialog.
    builder.setNegativeButton(getString(R.string.no), null);

    builder.show();
  }

  public void openCustomize()
  {
    Intent custOptions = new Intent(this, CustActivity.class);
    startActivity(custOptions);
  }

  public void toggleOfflineMode()
  {
    if (AppState.onlineEnabled)
    {
      AppState.onlineEnabled = false;
    } else
    {
      AppState.onlineEnabled = true;
    }
    // The flag is saved before the redraw, so the new mode persists even if the redraw fails.
    AppState.saveSettings();
    AppState.mainActivity.mapWrapper.redraw();
  }

  public void openDownloads()
  {
    Intent downloadOptions = new Intent(this, TwoProgressDialogNew.class);
    startActivity(downloadOptions);
  }

  public void openMapSelection()
  {
    Intent selOptions = new Intent(this, MapSelActivity.class);
    startActivity(selOptions);
  }

  public void showDescription()
  {
    if (selectedObject != null)
    {
      // The id is built into the where clause; a cached row opens WebActivity with the text in the
      // extra named content.
      Cursor cursor = database.query("tdescr", null, "id=" + selectedObject.id, null, null, null, null, null);

      if (cursor.moveToFirst())
      {
        String descr = cursor.getString(cursor.getColumnIndex("descr"));
        Intent i = new Intent(AppState.mainActivity, WebActivity.class);
        Bundle b = new Bundle();
        b.putString("content", descr);
        i.putExtras(b);
        startActivity(i);
      } else
      {
        // With no cached row, a fetch from selectedObject.url starts unless the previous task is
        // RUNNING; a PENDING or FINISHED task is replaced by a new one.
        if (descriptionTask == null || descriptionTask.getStatus() != AsyncTask.Status.RUNNING)
        {
          descriptionTask = new DescriptionTask(selectedObject.url);
          descriptionTask.execute();
        }
      }
      cursor.close();
    }
  }

  @Override
  public void onMapActionEvent(MapEvent event)
  {
    switch (event.getMsg())
    {
      case 1:
        break;
      case 2:
        break;
    }
  }

  public void setupMap()
  {
    ViewGroup parent = (ViewGroup) findViewById(R.id.mapplace);
    // The container is emptied so it holds only the map view added below.
    parent.removeAllViews();

    // mapType 1 builds the Yandex map, and mapType 2 builds the osmdroid map.
    if (AppState.mapType == 1)
    {
      mapWrapper = new YandexMapAdapter();
      parent.addView(View.inflate(appContext, R.layout.ymap, null));
      yandexMapView = (ru.yandex.yandexmapkit.MapView) findViewById(R.id.mapyandex);
      mapController = yandexMapView.getMapController();

      List<MapLayer> ml = mapController.getListMapLayer();

      // Selects the first layer whose requestName equals mapName; with no match the kit's current
      // layer stays.
      for (int i = 0; i < ml.size(); i++)
      {
        if (ml.get(i).requestName.equals(AppState.mapName))
        {
          mapController.setCurrentMapLayer(ml.get(i));
          break;
        }
      }

      mapController.addMapListener(this);
      mapController.showScaleView(true);
      overlayManager = mapController.getOverlayManager();

      yandexPoiOverlay = new MapTouchOverlay(mapController, yandexMapView, this);

      Resources res = getResources();
      Bitmap markerBitmap = BitmapFactory.decodeResource(res, android.R.drawable.alert_dark_frame);
      markerIcon = new BitmapDrawable(res, markerBitmap);
      yandexOverlay = new ru.yandex.yandexmapkit.overlay.Overlay(mapController);

      overlayManager.addOverlay(yandexOverlay);
      marker = new OverlayItem(new GeoPoint(55.734029, 37.588499), markerIcon);
      // The marker's priority 5 is above the overlay's priority 3, which is set below.
      marker.setPriority(((byte) 5));
      yandexPoiOverlay.addOverlayItem(marker);

      yandexMapView.showZoomButtons(true);
      mapController.showJamsButton(false);

      yandexPoiOverlay.setPriority(((byte) 3));
      overlayManager.addOverlay(yandexPoiOverlay);

      overlayManager.getMyLocation().setEnabled(true);
      locationListener = new MyLocationListener(this);
      overlayManager.getMyLocation().addMyLocationListener(locationListener);

      ImageButton findButton = (ImageButton) findViewById(R.id.ymk_find_me);
      findButton.setOnClickListener(this);
    } else if (AppState.mapType == 2)
    {
      mapWrapper = new OsmMapWrapper();
      parent.addView(View.inflate(appContext, R.layout.gmap, null));
      osmMapView = (org.osmdroid.views.MapView) findViewById(R.id.osmmap);
      osmMapView.setMultiTouchControls(true);

      // bmap and bsat use Bing tiles with the Road and AerialWithLabels styles, and
      // retrieveBingKey is called before each tile source is built.
      if (AppState.mapName.equals("bmap"))
      {
        BingMapTileSource.retrieveBingKey(this);
        BingMapTileSource bmts = new BingMapTileSource(AppState.language);
        bmts.setStyle("Road");
        osmMapView.setTileSource(bmts);
      }

      if (AppState.mapName.equals("bsat"))
      {
        BingMapTileSource.retrieveBingKey(this);
        BingMapTileSource bmts = new BingMapTileSource(AppState.language);
        bmts.setStyle("AerialWithLabels");
        osmMapView.setTileSource(bmts);
      }

      // gmap and gsat use a WikimapiaTileSource with zooms 1 to 20, 256-pixel .png tiles and one
      // base URL each; other names such as osm keep the view's default source.
      if (AppState.mapName.equals("gmap") || AppState.mapName.equals("gsat"))
      {
        int maximumZoomLevel = 20;
        String tileSourceName;
        String[] urlProvider;

        if (AppState.mapName.equals("gmap"))
        {
          urlProvider = new String[]
          {"http://mt3.google.com/vt/v=w2.99"};
          tileSourceName = "GMAP";
        } else
        {
          urlProvider = new String[]
          {"http://khms1.google.com/kh/v=150"};
          tileSourceName = "GSAT";
        }

        final ITileSource tileSource = new WikimapiaTileSource(this, tileSourceName, null, 1, maximumZoomLevel, 256, ".png", urlProvider);
        osmMapView.setTileSource(tileSource);
      }

      resourceProxy = new DefaultResourceProxyImpl(appContext);
      osmLocationOverlay = new OsmLocationOverlay(this, osmMapView, resourceProxy);

      osmLocationOverlay.enableMyLocation();
      osmLocationOverlay.enableCompass();
      osmLocationOverlay.disableCompass();
      osmLocationOverlay.initOverlay();
      osmLocationOverlay.setTracking(true);

      osmLocationOverlay.runOnFirstFix(new NoOpRunnable(this));

      osmMapView.getOverlayManager().add(osmLocationOverlay);
      OsmOverlay osmOverlay = new OsmOverlay(appContext);
      osmMapView.getOverlayManager().add(osmOverlay);

      OSMScaleBarOverlay osmScaleBarOverlay = new OSMScaleBarOverlay(getBaseContext());
      // Converts 16 dp to pixels, rounding to nearest: at density 1.5, 16*1.5+0.5 = 24.5 truncates
      // to 24.
      final int offsetX = (int) (16 * appContext.getResources().getDisplayMetrics().density + 0.5f);
      osmScaleBarOverlay.setOffset(offsetX);
      osmScaleBarOverlay.applyDefaults();
      osmScaleBarOverlay.setFactor(1.0f);

      osmMapView.getOverlayManager().add(osmScaleBarOverlay);

      ImageButton zoomButton = (ImageButton) findViewById(R.id.zoom_in);
      zoomButton.setOnClickListener(this);

      zoomButton = (ImageButton) findViewById(R.id.zoom_out);
      zoomButton.setOnClickListener(this);

      ImageButton findButton = (ImageButton) findViewById(R.id.find_me);
      findButton.setOnClickListener(this);
    }

    // Runs for both map types, after the map exists, so the saved view applies to whichever map
    // was built.
    restoreLocation();

    ImageButton urlButton = (ImageButton) findViewById(R.id.url);
    urlButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    // zoom_in and zoom_out get this listener only in setupMap's osmdroid branch, so osmMapView is
    // set whenever they fire.
    if (v.getId() == R.id.url)
    {
      showDescription();
    } else if (v.getId() == R.id.show_history)
    {
      startActivity(new Intent(AppState.mainActivity, SearchRespActivity.class));
    } else if (v.getId() == R.id.zoom_in)
    {
      osmMapView.getController().zoomIn();
    } else if (v.getId() == R.id.zoom_out)
    {
      osmMapView.getController().zoomOut();
    } else if (v.getId() == R.id.find_me || v.getId() == R.id.ymk_find_me)
    {
      moveToMyLocation();
    }
  }

  public void moveToMyLocation()
  {
    // Centers on the device location from mapWrapper.getMyLocation. A null value shows the "no
    // location" toast and leaves the map where it is.
    GeoPoint d = mapWrapper.getMyLocation();

    if (d == null)
    {
      Toast toast = Toast.makeText(appContext, getString(R.string.no_loc), Toast.LENGTH_LONG);
      toast.show();
    } else
    {
      mapWrapper.moveTo(d.getLat(), d.getLon(), 17, true);
    }
  }

  public void restoreLocation()
  {
    // Only the first row is read, and saveLocation keeps a single row by replacing id 1; an empty
    // table leaves the map at its default view.
    Cursor cursor = database.query("tlocation", null, null, null, null, null, null);

    if (cursor.moveToFirst())
    {
      double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
      double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
      float zoom = cursor.getFloat(cursor.getColumnIndex("zoom"));
      mapWrapper.moveTo(lat, lon, zoom, false);
    }
    cursor.close();
  }

  public void saveLocation()
  {
    // Saves the coordinates of the centre pixel, for example point (240, 400) in a 480x800 view.
    // replace inserts row id 1 or overwrites it.
    GeoPoint startPoint = mapWrapper.toGeoPoint(mapWrapper.getWidth() / 2, mapWrapper.getHeight() / 2);
    ContentValues values = new ContentValues();
    values.put("id", 1);
    values.put("lat", startPoint.getLat());
    values.put("lon", startPoint.getLon());
    values.put("zoom", mapWrapper.getZoomScale());
    database.replace("tlocation", null, values);
  }

  @SuppressLint("NewApi")
  @Override
  public void onStop()
  {
    // The map is not set up when startup stopped early (no storage or no database)
    if (mapWrapper != null) saveLocation();
    super.onStop();
    AppState.tracker.activityStop(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Hiding and then showing the dialog again brings it back in front after the activity resumes.
    if (dialogShowing)
    {
      resumeDialog.hide();
      resumeDialog.show();
    }
  }
}
