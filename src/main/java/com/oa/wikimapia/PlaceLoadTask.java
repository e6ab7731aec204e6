/*
 * Loads Wikimapia places inside the rectangle of two map corners on a background thread and stores
 * them in the local SQLite table tobject. doInBackground builds a box URL, fetches it with
 * httpRequest, and parses the text by plain string search in parseBoxResults. It then saves new
 * places through a static InsertHelper, which initColumnIndexes opens before saveToDatabase and
 * closeInsertHelper closes after it. Errors travel in the response field, which
 * ProgressStopRunnable reads on the UI thread once the task ends. The other public helpers build a
 * place.getbyarea URL, parse its result and trim place description HTML; doInBackground does not
 * call them.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringEscapeUtils;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PlaceLoadTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Copies of the corners passed to the constructor; the first corner's longitude becomes
	 * lon_min and the second's becomes lon_max.
	 */
	GeoPoint firstCorner;
	GeoPoint secondCorner;
	MainActivity activity;
	ArrayList<MapObject> places;
	Context context;
	/**
	 * Set by doInBackground before any return, then read on the UI thread by ProgressStopRunnable
	 * to decide whether to show an error.
	 */
	ResponseData response;
	
	/**
	 * Shared by every task: initColumnIndexes replaces it and closeInsertHelper closes it, so
	 * saveToDatabase only works between those two calls.
	 */
	static DatabaseUtils.InsertHelper insertHelper;
	//cursor indexes
	static int idColumn;
	static int nameColumn;
	static int urlColumn;
	static int northColumn;
	static int southColumn;
	static int eastColumn;
	static int westColumn;
	static int squareColumn;
	static int pointsColumn;
	static int eastpColumn;
	static int westpColumn;
	/**
	 * Maximum number of results requested when a URL builder is asked to add the count parameter.
	 */
	static int resultCount=100;
	
	
	/**
	 * Shifts a longitude by one full turn toward -180..180, and only once, e.g. 190 becomes -170
	 * and -200 becomes 160.
	 */
	public static double normalizeLongitude(double value){
		if (value > 180.0) value -= 360.0;
		if (value < -180.0) value += 360.0;
		return value;
	}
	
	
	/**
	 * Sends a GET, or a POST when parameters is not empty, and returns the body as text or as raw
	 * bytes in response.bytes. URL, IO and access errors come back in response.error rather than
	 * as exceptions.
	 */
	static public ResponseData httpRequest(Context context, String url,
			String parameters, String logTag, String responseFormat, boolean zipIt) {
		ResponseData response = new ResponseData();
		response.text = "";
		response.error = "";
        StringBuilder text = new StringBuilder(); 
        byte[] stream = new byte[32768];
        long timeMarker=SystemClock.uptimeMillis();
		
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoInput(true);
			// Both connecting and reading give up after ten seconds, which surfaces as an IO
			// error.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Starts the query
			if (!parameters.equals("")) {
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(parameters);
				osw.close();
			}
		
			// Any response code other than 200 is reported as an error
			if ( con.getResponseCode() != 200) {
		    	// The connection is dropped without reading the body.
		    	response.error = "Response code "+con.getResponseCode();
		    	con.disconnect();
		    	return response;
		    }
            // The precedence is (pre-GINGERBREAD and zipIt) or bin. Those cases keep raw bytes,
            // and the gzip ones are unpacked below. Everything else is read as text with the
            // platform default charset.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && zipIt || responseFormat.equals("bin")) {
				response.bytes = new ByteArrayOutputStream();
	            InputStream iss = con.getInputStream();
	            int size = iss.read(stream);
	            while(size != -1) {
	            	response.bytes.write(stream, 0, size);
	                size = iss.read(stream);
	            }
	            iss.close();
			} else {
	            InputStreamReader isr = new InputStreamReader(con.getInputStream());

	            char[] tstream = new char[32768];
	            int size = isr.read(tstream);
	            while(size != -1) {
	            	text.append(tstream, 0, size);
	            	size = isr.read(tstream);
	            }
	            isr.close();
			}
			
		} catch (MalformedURLException e) {
			response.error = "URL " + e.getMessage();
            return response;
        } catch (IOException e) {
        	response.error = "IO " + e.getMessage();
            return response;
        } catch(IllegalAccessError i) {
        	response.error = "Access " + i.getMessage();
        	return response;
        }
		// Stays empty when the bytes branch was taken, unless the gunzip step below replaces it.
		response.text = text.toString();
		//try to unzip
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && zipIt && responseFormat.equals("text")) {
			try {
				GZIPInputStream zstream = new GZIPInputStream(new ByteArrayInputStream(response.bytes.toByteArray()));
				int bufferLength = 4096;
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] data = new byte[bufferLength];
				while (true) {
					int bytesRead = zstream.read(data, 0, data.length);
					if (bytesRead == -1) {
						break;
					} else {
						baos.write(data, 0, bytesRead);						
					}
				}
				zstream.close();
				baos.close();
				// Decodes the unpacked bytes with the platform default charset.
				response.text = baos.toString();
			} catch (IOException e) {
            	response.error = "IO " + e.getMessage();
                return response;
            }
		}
		long now = SystemClock.uptimeMillis();
		Log.v("TAG", "HTTP "+String.valueOf(now-timeMarker));
		return response;
	}


	/**
	 * Builds the box API URL. Latitudes are ordered so either corner may be the upper one: corners
	 * at 55.8 and 55.7 give lat_min=55.7 and lat_max=55.8. Longitudes are used as given.
	 */
	public static String buildBoxUrl(Context context, GeoPoint firstCorner,
			GeoPoint secondCorner, boolean useCountParameter) {
		// +180 is sent as -180
		double minLongitude = firstCorner.getLon();
		if (minLongitude == 180.0)
			minLongitude = -180.0;
		String apiKey = ApiKeyHelper.getApiKey();
		String url = "http://api.wikimapia.org/?function=box"
				+ "&key=" + apiKey;
		url = url + "&lon_min=" + minLongitude;
		url = url + "&lon_max=" + secondCorner.getLon();
		if (firstCorner.getLat() < secondCorner.getLat()) {
			url = url + "&lat_min=" + firstCorner.getLat();
			url = url + "&lat_max=" + secondCorner.getLat();
		} else {
			url = url + "&lat_min=" + secondCorner.getLat();
			url = url + "&lat_max=" + firstCorner.getLat();
		}
		url = url + "&language=" + AppState.language;
		url = url + "&format=json";
		if (useCountParameter) url = url + "&count=" + String.valueOf(resultCount);
		url = url + "&pack=gzip";
		// the API key is masked in the log
		String logUrl = (apiKey == null || apiKey.length() == 0) ? url : url.replace(apiKey, "***");
		Log.v("TAG", logUrl);
		// An analytics event is sent for each URL built.
		AppState.tracker.send(MapBuilder.createEvent("ui_action", "area_request", apiKey, null).build());
		return url;
	}

	// returns the text between str1 and str2 and drops the response text up to the end of str2
	static String extractUntil(ResponseData response, String str1, String str2)
			throws DownloadStoppedException {
		// Consumes response.text, so callers must ask for fields in the order they appear. If
		// either marker is missing it throws DownloadStoppedException and leaves the text
		// unchanged. Example: for text {"id":"42","x":1 with markers "id":" and ", it returns 42
		// and leaves "x":1.
		int position1;
		String result;
		// An empty start marker reads from the current start of the text.
		if (str1.equals(""))
			position1 = 0;
		else
			position1 = response.text.indexOf(str1);
		if (position1 == -1) {
			throw new DownloadStoppedException("Parsing error");
		}
		result=response.text.substring(position1 + str1.length());
		position1 = result.indexOf(str2);
		if (position1 < 0) {
			throw new DownloadStoppedException("Parsing error");
		}
		response.text=result.substring(position1 + str2.length());
		return result.substring(0, position1);
	}
	
	/**
	 * Must run before saveToDatabase, which binds values by the helper and the column indexes set
	 * here.
	 */
	static void initColumnIndexes(SQLiteDatabase database) {
		insertHelper = new DatabaseUtils.InsertHelper(database, "tobject");
		idColumn = insertHelper.getColumnIndex("id");
		nameColumn = insertHelper.getColumnIndex("name");
		urlColumn = insertHelper.getColumnIndex("url");
		northColumn = insertHelper.getColumnIndex("north");
		southColumn = insertHelper.getColumnIndex("south");
		eastColumn = insertHelper.getColumnIndex("east");
		westColumn = insertHelper.getColumnIndex("west");
		squareColumn = insertHelper.getColumnIndex("square");
		pointsColumn = insertHelper.getColumnIndex("points");
		eastpColumn = insertHelper.getColumnIndex("eastp");
		westpColumn = insertHelper.getColumnIndex("westp");
	}

	/**
	 * Stores the places not already in tobject and then empties the list; null or empty input does
	 * nothing. The list is changed in place, so duplicates are removed even when nothing new
	 * remains.
	 */
	static void saveToDatabase(SQLiteDatabase database, ArrayList<MapObject> places) {
		if (places == null || places.size()<1) return;
		long timeMarker = SystemClock.uptimeMillis();
		
		// drop places that are already stored
		int index = 0;
		// The index only advances when the entry stays, so removing a place doesn't skip the one
		// after it.
		while (index < places.size()) {
			Cursor cursor = database.query(
				"tobject",
				new String[] { "id" },
				"id=?",
				new String[]{Long.toString(places.get(index).id)},
				null,
				null,
				null,
				"1");
			if (cursor!=null && cursor.getCount()>0) {
				places.remove(index);
			} else {
				index++;
			}
			cursor.close();
		}
		
		if (places.size()>0) {
			
			// Non-exclusive transactions need HONEYCOMB; older versions fall back to the exclusive
			// beginTransaction.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				database.beginTransactionNonExclusive();
			} else {
				database.beginTransaction();
			}
			int points = 0;
			int added = 0;
			// All inserts run inside the one transaction and are committed together after the
			// loop.
			for (int i = 0; i < places.size(); i++) {
				long id = places.get(i).id;
				double westp=places.get(i).west;
				double eastp=places.get(i).east;
				// eastp and westp hold the bounds moved to 0..360, e.g. west -170 is stored as
				// 190, while east and west keep their -180..180 values.
				if (westp<0.0) westp=westp + 360.0;
				if (eastp<0.0) eastp=eastp + 360.0;
				// prepareForReplace makes execute an insert-or-replace keyed by id.
				insertHelper.prepareForReplace();
				insertHelper.bind(idColumn, id);
				insertHelper.bind(nameColumn, places.get(i).name);
				insertHelper.bind(urlColumn, places.get(i).url);
				insertHelper.bind(northColumn, places.get(i).north);
				insertHelper.bind(southColumn, places.get(i).south);
				insertHelper.bind(eastColumn, places.get(i).east);
				insertHelper.bind(westColumn, places.get(i).west);
				insertHelper.bind(eastpColumn, eastp);
				insertHelper.bind(westpColumn, westp);
				insertHelper.bind(squareColumn, places.get(i).square);
				
				// The edge list is stored as the marshalled bytes of a Parcel written by
				// ParcelablePolygon; the parcel is recycled once the bytes are copied out.
				Parcel parcel = Parcel.obtain();
				ParcelablePolygon store=new ParcelablePolygon(places.get(i).polygon);
				store.writeToParcel(parcel, 0);
				byte[] bytes=parcel.marshall();
				parcel.recycle();
				insertHelper.bind(pointsColumn, bytes);
				insertHelper.execute();
				added++;
				points = points + places.get(i).polygon.size();
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			
			long now = SystemClock.uptimeMillis();
			Log.v("TAG", "SAVEDB2 " + String.valueOf(now - timeMarker));
			// Only a list that reached the insert step is cleared here; a list holding only stored
			// places ends empty through the removals above.
			places.clear();
		}
	}
	
	/**
	 * Cuts downloaded page HTML down to the place info block and adapts it for display. If the
	 * start or end marker is missing, it sets response.error from a string resource and leaves the
	 * text cut only as far as it got.
	 */
	public static void formatPlaceDescription(ResponseData response, String url) {
		long timeMarker=SystemClock.uptimeMillis();
		int position1 = response.text.indexOf("<div id=\"placeinfo\">");
		if (position1 == -1) {
			response.error=AppState.mainActivity.getString(R.string.tags);
			return;
		}
		response.text = response.text.substring(position1);

		position1 = response.text.indexOf("<!-- comments end -->");
		if (position1 == -1) {
			response.error=AppState.mainActivity.getString(R.string.tage);
			return;
		}
		// The end marker itself is kept in the result.
		response.text = response.text.substring(0, position1 + ("<!-- comments end -->").length());
		position1 = response.text.indexOf("<!-- Place description -->");
		
		String title=Uri.decode(url);
		// When the description marker exists, a link goes in front of it, with the url and its
		// decoded form both HTML-escaped.
		if (position1 >= 0) {
			response.text = response.text.substring(0,position1) + "<a href=\"" + StringEscapeUtils.escapeHtml4(url) + "\">" + StringEscapeUtils.escapeHtml4(title) + "</a><p>" + response.text.substring(position1);
		}
		int startPosition = 0;
		while (true) {
			// Each thumbs icon gets an arrow entity after its tag. Searching on from the tag's end
			// keeps the loop from finding the same tag twice.
			position1 = response.text.indexOf("<i class=\"icon-thumbs-up\">", startPosition);
			if (position1 < 0) break;
			startPosition = position1 + ("<i class=\"icon-thumbs-up\">").length();
			response.text = response.text.substring(0, startPosition) + "&#8593;" + response.text.substring(startPosition);
		}
		startPosition = 0;
		while (true) {
			position1 = response.text.indexOf("<i class=\"icon-thumbs-down\">", startPosition);
			if (position1 <= 0) break;
			startPosition = position1 + ("<i class=\"icon-thumbs-down\">").length();
			response.text = response.text.substring(0, startPosition) + "&#8595;" + response.text.substring(startPosition);
		}
		// Only the first iframe block is cut out.
		position1 = response.text.indexOf("<iframe");
		int position2 = response.text.indexOf("</iframe>");
		if (position1 >=0 && position2 >= 0) response.text = response.text.substring(0,position1)+response.text.substring(position2 + ("</iframe>").length());
		// Each pass removes the text from the first script opening tag through the first closing
		// tag.
		while (true) {
			position1 = response.text.indexOf("<script");
			position2 = response.text.indexOf("</script>");
			if (position1<=0 || position2<=0) break;
			response.text = response.text.substring(0,position1)+response.text.substring(position2 + ("</script>").length());
		}
		long now = SystemClock.uptimeMillis();
		Log.v("TAG", "PARSE " + String.valueOf(now - timeMarker));
		return;
	}

	/**
	 * Parses each place of a box response into the list, kept in ascending order of bounding area.
	 * It stops quietly when no further id is found, but a place cut off partway throws
	 * DownloadStoppedException.
	 */
	public static void parseBoxResults(ResponseData response, ArrayList<MapObject> places) throws DownloadStoppedException {
		long timeMarker = SystemClock.uptimeMillis();
		while (true) {
			
			String idl;
			try {
				idl = extractUntil(response, "\"id\":\"", "\",");
			} catch (DownloadStoppedException e) {
				break;
			}
			MapObject newMO = new MapObject();
			newMO.id = Integer.valueOf(idl);
	
			String oldName;
			newMO.name = extractUntil(response, "\"name\":\"", "\",");
			// unescape until the name no longer changes
			do {
				// For example &amp;amp; becomes &amp; on the first pass and & on the second, and
				// the third pass changes nothing.
				oldName=newMO.name;
				newMO.name = StringEscapeUtils.unescapeHtml4(oldName);
			} while (!newMO.name.equals(oldName));
	
			newMO.url = extractUntil(response, "\"url\":\"", "\",");
			newMO.north = Double.parseDouble(extractUntil(response, "\"north\":", ","));
			newMO.south = Double.parseDouble(extractUntil(response, "\"south\":", ","));
			newMO.east = Double.parseDouble(extractUntil(response, "\"east\":", ","));
			newMO.west = Double.parseDouble(extractUntil(response, "\"west\":", ","));
			newMO.east = normalizeLongitude(newMO.east);
			newMO.west = normalizeLongitude(newMO.west);
	
			int count=0;
			MapObject.point oldPoint, newPoint=new MapObject.point();
			// each stored point is an edge: it starts at x1/y1 and ends at the next vertex in x2/y2
			do {
				// Repeats until the text left after a vertex starts with ]}, which closes the
				// polygon array. For vertices A, B, C it stores A to B and B to C, and the step
				// below adds C to A.
				count++;
				double x=Double.valueOf(extractUntil(response, "\"x\":", ","));
				double y=Double.valueOf(extractUntil(response, "\"y\":", "}"));
				double xn=normalizeLongitude(x);
				if (count != 1) {
					oldPoint=newPoint;
					oldPoint.x2 = xn;
					oldPoint.y2 = y;
					newMO.polygon.add(oldPoint);
				}
				newPoint = new MapObject.point();
				newPoint.x1 = xn;
				newPoint.y1 = y;
			} while (!response.text.substring(0,2).equals("]}"));
			// the last edge goes back to the first vertex
			if (newMO.polygon.size()>0) {
				newPoint.x2 = newMO.polygon.get(0).x1;
				newPoint.y2 = newMO.polygon.get(0).y1;
				newMO.polygon.add(newPoint);
			}
			// Width wraps across the antimeridian: west 170 and east -170 give -170 + 360 - 170 =
			// 20 degrees.
			double width = newMO.west > newMO.east ? newMO.east + 360.0 - newMO.west : newMO.east - newMO.west;
			double height = Math.abs(newMO.north - newMO.south);
			// This area in square degrees is the sort key for the list.
			newMO.square=Math.abs(width) * height;
			int j=0;
			// A new place goes before the first one with an equal or larger area; for areas 1, 4,
			// 9 a new 4 gets j = 1.
			for (int i = 0; i<places.size(); i++){
				if (places.get(i).square>=newMO.square) break;
				j=i+1;
			}
			places.add(j, newMO);
		}
		long now = SystemClock.uptimeMillis();
		Log.v("TAG", "PARSE " + String.valueOf(now - timeMarker));
	}

	/**
	 * Parses a place.getbyarea response the same way as parseBoxResults, but reads fields in this
	 * response's order. It returns the found count from the header, which need not equal the
	 * number of places added.
	 */
	public static int parsePlaceResults(ResponseData response, ArrayList<MapObject> places) throws DownloadStoppedException {
		long timeMarker = SystemClock.uptimeMillis();
		MapObject newMO;
		int numFound = Integer.valueOf(extractUntil(response, "found\":\"", "\""));
		while (true) {
			
			String idl;
			try {
				// Ids here are unquoted numbers ended by a comma.
				idl = extractUntil(response, "\"id\":", ",");
			} catch (DownloadStoppedException e) {
				break;
			}
			newMO = new MapObject();
			newMO.id = Integer.valueOf(idl);
			// The link sits inside an HTML string with escaped quotes, so its markers include
			// backslashes and the value is unescaped afterwards.
			newMO.url = extractUntil(response, "href=\\\"", "\\\">");
			newMO.url=StringEscapeUtils.unescapeJava(newMO.url);
			// Reads the rest of the link up to the closing anchor tag, kept as a fallback name.
			String linkText = StringEscapeUtils.unescapeJava(extractUntil(response, "", "<\\/a>\""));
			newMO.name="";
			
			newMO.name = extractUntil(response, "\"title\":\"", "\"");
			newMO.name=StringEscapeUtils.unescapeJava(newMO.name);
			// fall back to the link text when there is no title
			if (newMO.name.equals("")) newMO.name = linkText;
			

			int count=0;
			MapObject.point oldPoint, newPoint=new MapObject.point();
			// Vertices are read at fixed offsets from the text between the polygon brackets. For
			// "x":37.5,"y":55.7},{"x":37.6 the code skips 4 chars for "x":, then 5 for ,"y":, then
			// 3 for },{ to reach the next x.
			String pl = extractUntil(response, "\"polygon\":[{", "]");
			int start=0;
			int sl=pl.length();
			while (start<sl){
				double y;
				count++;
				start=start+4;
				int after=pl.indexOf(",", start);
				double x=Double.valueOf(pl.substring(start, after));
				start=after+5;
				after=pl.indexOf("}", start);
				y=Double.valueOf(pl.substring(start, after));
				// After the last vertex this jumps past the end of the text, which ends the loop.
				start=after+3;
				
				double xn=normalizeLongitude(x);
				if (count != 1) {
					oldPoint=newPoint;
					oldPoint.x2 = xn;
					oldPoint.y2 = y;
					newMO.polygon.add(oldPoint);
				}
				newPoint = new MapObject.point();
				newPoint.x1 = xn;
				newPoint.y1 = y;
			}
			if (newMO.polygon.size()>0) {
				newPoint.x2 = newMO.polygon.get(0).x1;
				newPoint.y2 = newMO.polygon.get(0).y1;
				newMO.polygon.add(newPoint);
			}
			double width;
			// In this response the bounds follow the polygon, so they must be read after it.
			newMO.north = Double.parseDouble(extractUntil(response, "\"north\":", ","));
			newMO.south = Double.parseDouble(extractUntil(response, "\"south\":", ","));
			newMO.east = Double.parseDouble(extractUntil(response, "\"east\":", ","));
			newMO.west = Double.parseDouble(extractUntil(response, "\"west\":", ","));
			newMO.east = normalizeLongitude(newMO.east);
			newMO.west = normalizeLongitude(newMO.west);

			// skip to the end of the place entry
			extractUntil(response, "zoom", "}");
			
			width = newMO.west > newMO.east ? newMO.east + 360.0 - newMO.west : newMO.east - newMO.west;
			double height = Math.abs(newMO.north - newMO.south);
			newMO.square=Math.abs(width) * height;

			int j=0;
			for (int i = 0; i<places.size(); i++){
				if (places.get(i).square>=newMO.square) break;
				j=i+1;
			}
			places.add(j, newMO);
		}
		long now = SystemClock.uptimeMillis();
		Log.v("TAG", "PARSE " + String.valueOf(now - timeMarker));
		return numFound;
	}
	
	/**
	 * Builds the place.getbyarea URL with the same corner handling as buildBoxUrl, asking for
	 * latitude/longitude geometry and location data blocks.
	 */
	public static String buildPlaceUrl(Context context,
			GeoPoint firstCorner, GeoPoint secondCorner, boolean useCountParameter) {
		double minLongitude = firstCorner.getLon();
		if (minLongitude == 180.0)
			minLongitude = -180.0;
		String apiKey = ApiKeyHelper.getApiKey();
		String url = "http://api.wikimapia.org/?key=" + apiKey
				+ "&function=place.getbyarea"
				+ "&coordsby=latlon"
				+ "&format=json"
				+ "&pack=gzip"
				+ "&data_blocks=geometry,location";
		url = url + "&lon_min=" + minLongitude;
		url = url + "&lon_max=" + secondCorner.getLon();
		if (firstCorner.getLat() < secondCorner.getLat()) {
			url = url + "&lat_min=" + firstCorner.getLat();
			url = url + "&lat_max=" + secondCorner.getLat();
		} else {
			url = url + "&lat_min=" + secondCorner.getLat();
			url = url + "&lat_max=" + firstCorner.getLat();
		}
		url = url + "&language=" + AppState.language;
		if (useCountParameter) url = url + "&count=" + String.valueOf(resultCount);
		AppState.tracker.send(MapBuilder.createEvent("ui_action", "area_request", apiKey, null).build());
		// the API key is masked in the log
		String logUrl = (apiKey == null || apiKey.length() == 0) ? url : url.replace(apiKey, "***");
		Log.v("TAG", logUrl);
		return url;
	}

	/**
	 * Must follow initColumnIndexes, since it closes the helper that call created.
	 */
	static void closeInsertHelper() {
		insertHelper.close();
	}
	
	/**
	 * Hands the searched corners to the activity and advances the shared progress.
	 */
	void storeSearchArea() {
		activity.startPoint=firstCorner;
		activity.endPoint=secondCorner;
		AppState.advanceProgress();
	}

	/**
	 * The corners are copied into new GeoPoint objects, and the spinner start is posted to the UI
	 * thread.
	 */
	PlaceLoadTask(MainActivity activity, GeoPoint startPoint, GeoPoint endPoint) {
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.firstCorner = new GeoPoint(startPoint.getLat(), startPoint.getLon());
		this.secondCorner = new GeoPoint(endPoint.getLat(), endPoint.getLon());
		activity.runOnUiThread(new ProgressStartRunnable(this));
	}

	/**
	 * Runs off the UI thread in the order request, key limit check, parse, then save. Any failure
	 * returns early with response.error set and nothing saved.
	 */
	@Override
	protected Void doInBackground(Void... param) {
		SQLiteDatabase database;

		String url = buildBoxUrl(context, firstCorner, secondCorner, true);
		response = httpRequest(context, url, "", "SendWiki:", "text", true);

		if (!response.error.equals("")) return null;
		// The error is tested again after checkKeyLimit, which receives the response; the task
		// stops if the error is no longer empty.
		AppState.checkKeyLimit(response);
		if (!response.error.equals("")) return null;
		places = new ArrayList<MapObject>();
		try {
			parseBoxResults(response, places);
		} catch (DownloadStoppedException e) {
			response.error=e.getMessage();
			return null;
		}
		database = activity.database;
		// The helper opened here is closed right after saving, on the same background thread.
		initColumnIndexes(database);
		saveToDatabase(database, places);

		closeInsertHelper();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... unused) {
		return;
	}

	/**
	 * Runs on the UI thread: it stops the spinner, shows any error, and stores the corners even
	 * when the load failed.
	 */
	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		activity.runOnUiThread(new ProgressStopRunnable(this));
		storeSearchArea();
	}


}
