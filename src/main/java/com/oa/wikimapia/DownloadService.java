package com.oa.wikimapia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Foreground service that downloads places in a region in up to three stages (blocks,
 * descriptions, images) and saves state after each item so a restart resumes.
 */
public class DownloadService extends Service {
	SQLiteDatabase db;

	int minLon;
	int maxLon;
	int minLat;
	int maxLat;
	int blockWidth;
	int blockHeight;
	int level;
	int curLon;
	int curLat;
	ArrayList places;
	String currentUrl;
	GeoPoint topLeft;
	GeoPoint bottomRight;
	ResponseData response;
	long timeRequests;
	long timeParsing;
	long timeDb;
	int levelCount;

	// current download step description
	int stage = 0;
	int stageCount = 1;// number of stages (text and image count)
	int stepItems = 0;// number of elements in curret stage
	int stepDone = 0;// number of elements downloaded in current stage
	int totalBlocks = 0;// number of blocks to be downloaded
	int blocksDone = 0;// number of blocks already downloaded
	int pageNo;// downloaded pages count
	int pageCount;// pages count in current block
	ArrayList<String> imageUrls = new ArrayList<String>();// list of images
															// download urls
	int notificationId = 1;
	public boolean cancelled = false;// cancell download

	int textDone = 0;// downloaded text num
	int imageDone = 0;// downloaded image num
	boolean finished = false;// is downloading finished

	DownloadState state;// data for resuming download

	EmptyBlocksOperations emptyBlocks; // set of empty blocks

	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;

	Context appContext;

	final Messenger messenger = new Messenger(new IncomingHandler(this));

	// list of UI clients to be notified about progress
	ArrayList clients = new ArrayList();

	/**
	 * Iterates backwards so removing a dead client does not skip the next one.
	 */
	final void notifyClients() {
		// notify about progress
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, 1,
						0, 0);
				((Messenger) clients.get(i)).send(msg);
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				clients.remove(i);
			}
		}

	}

	final void startDownload() {
		stage = 1;
		appContext = getApplicationContext();

		// setup notifications and progress UI
		notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.download)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("").setWhen(0);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, TwoProgressDialogNew.class);
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("fromnot", true);
		notificationIntent.putExtras(mBundle);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		Notification n = notificationBuilder.build();
		notificationManager.notify(notificationId, n);
		// Runs in the foreground so a long download keeps going while the app is in the
		// background.
		startForeground(notificationId, n);

		// load saved download state and settings
		state = new DownloadState();
		AppState.loadDownloadState(state);
		AppState.loadSettings();
		if (AppState.customImageEnabled) {
			// Stage count starts at 1 for the blocks stage; each enabled optional stage adds one,
			// giving the "step N from M" text.
			stageCount++;
		}
		if (AppState.customTextEnabled) {
			stageCount++;
		}

		// setup download parameters
		topLeft = new GeoPoint(state.lat1, state.lon1);
		bottomRight = new GeoPoint(state.lat2, state.lon2);
		db = AppState.mainActivity.database;
		PlaceLoadTask.initColumnIndexes(db);

		// setup blocks step range
		blockWidth = 6;
		blockHeight = 4;
		// Zero bounds in the saved state mean no download in progress, so bounds are computed
		// fresh from the corners.
		if (state.minLon == 0 && state.minLat == 0) {
			// start block download

			minLon = (int) Math.ceil((float) topLeft.getLon() * 1000);
			maxLon = (int) Math.ceil((float) bottomRight.getLon() * 1000);
			minLat = (int) Math.ceil((float) bottomRight.getLat() * 1000);
			maxLat = (int) Math.ceil((float) topLeft.getLat() * 1000);
			// A region crossing the 180 meridian has east below west; adding 360000 keeps the
			// range increasing, to be wrapped back when a block is requested.
			if (maxLon < minLon) {
				maxLon += 360 * 1000;
			}

			timeRequests = 0;
			timeParsing = 0;
			timeDb = 0;

			emptyBlocks = new EmptyBlocksOperations();

		} else {
			// resume online block download
			minLon = state.minLon;
			maxLon = state.maxLon;
			minLat = state.minLat;
			maxLat = state.maxLat;
			timeRequests = state.httpTime;
			timeParsing = state.parseTime;
			timeDb = state.saveTime;

			emptyBlocks = state.emptyBlocks;
		}

		// download blocks
		if (state.step <= 1) {
			int w = 0;
			int h = 0;
			levelCount = 0;
			// Counts levels by growing blocks 4x per side from 6x4 until one block covers the
			// region, e.g. 100x50 needs 17*13=221, then 5*4=20, then 2*1=2, then 1, giving 4
			// levels; the download then goes from largest blocks to smallest.
			do {
				if (w == 0) {
					w = blockWidth;
					h = blockHeight;
				} else {
					w = w * 4;
					h = h * 4;
				}
				stepItems = (int) Math.ceil((double) (maxLon - minLon + 1) / w)
						* (int) Math.ceil((double) (maxLat - minLat + 1) / h);

				totalBlocks = totalBlocks + stepItems;
				levelCount++;
			} while (stepItems > 1);
			blockWidth = w;
			blockHeight = h;

			places = new ArrayList();
			level = 0;

			// download blocks from all levels

			// attempt counter, after limit will stop downloading
			int failCount = 0;
			int i = 0;
			long requestStarted = 0;

			// download loop
			while (true) {
				i++;
				stepDone = 0;

				curLon = minLon;
				curLat = minLat;
				// Only the first pass after a resume restores the saved level, block size and
				// position.
				if (i == 1 && state.blockWidth != 0) {
					level = state.level;
					stepDone = state.stepDone;
					blockWidth = state.blockWidth;
					blockHeight = state.blockHeight;
					curLon = state.curLon;
					curLat = state.curLat;
				}
				stepItems = (int) Math.ceil((double) (maxLon - minLon + 1)
						/ blockWidth)
						* (int) Math.ceil((double) (maxLat - minLat + 1)
								/ blockHeight);

				// block download loop
				do {
					// save blocks from current level to database
					long dbStarted = SystemClock.uptimeMillis();
					// Places parsed for the previous block are flushed before the state save so
					// the saved position never gets ahead of the stored data.
					PlaceLoadTask.saveToDatabase(db, places);
					long dbEnded = SystemClock.uptimeMillis();
					Log.v("TAG", "DB" + String.valueOf(dbEnded-dbStarted));
					
					timeDb = timeDb + dbEnded - dbStarted;

					// block operation done, save state info
					saveBlockState();
					saveState();

					// calculate block bounds
					GeoPoint topLeft2;
					GeoPoint bottomRight2;

					int xleft = curLon;
					// Undoes the +360000 shift so requests use longitudes in -180..180.
					if (xleft > 180 * 1000) {
						xleft -= 360 * 1000;
					}
					int yleft = curLat + blockHeight;
					topLeft2 = new GeoPoint((double) yleft / 1000, (double) xleft / 1000);

					int xright = curLon + blockWidth;
					if (xright > 180 * 1000) {
						xright -= 360 * 1000;
					}
					int yright = curLat;
					bottomRight2 = new GeoPoint((double) yright / 1000, (double) xright / 1000);
					pageNo = 0;
					pageCount = 0;

					// prepare block request url
					String urlBase = PlaceLoadTask.buildBoxUrl(appContext, topLeft2, bottomRight2, true);

					// notify MainActivity about blocks download progress
					notifyClients();
					if (!updateNotification()) {
						finishService();
						return;
					}

					// Skips requests for blocks an earlier, larger block already showed to be
					// empty.
					if (!emptyBlocks.containsPoint(curLon, curLat)) {

						do { // request all pages in a row for this block

							failCount = 0;

							do {

								// requesting data from server with fail counter

								failCount++;
								// if fail counter exceeds 5 stop the service
								if (failCount > 5) {
									finishService();
									return;
								}

								currentUrl = urlBase;

								currentUrl += "&page=" + String.valueOf(pageNo + 1);
								Log.v("TAG", currentUrl);

								long waitMs = 0;
								if (requestStarted != 0) {
									waitMs = SystemClock.uptimeMillis() - requestStarted;
								}
								// keep at least 2 seconds between requests
								if (waitMs < 2000
										&& waitMs > 0)
									try {
										Thread.sleep(2000
												- waitMs);
									} catch (InterruptedException e) {
									}
								;

								requestStarted = SystemClock.uptimeMillis();
								// load remote data
								response = PlaceLoadTask.httpRequest(appContext,
										currentUrl, "", "SendWiki:", "text", true);

								long requestEnded = SystemClock.uptimeMillis();
								Log.v("Resp", "Resp:" + response.text);
								timeRequests = timeRequests + requestEnded
										- requestStarted;
								Log.v("TAG", "current:" + String.valueOf(stepDone));

								if (cancelled) {
									finishService();
									return;
								}

								AppState.checkKeyLimit(response);

								// check error code
							} while (!response.error.equals(""));

							// parse returned json data to list of places
							long parseStarted = SystemClock.uptimeMillis();
							try {
								PlaceLoadTask.parsePlaceResults(response, places);
							} catch (DownloadStoppedException e) {
								response.error = e.getMessage();
								finishService();
								return;
							}

							long parseEnded = SystemClock.uptimeMillis();
							timeParsing = timeParsing + parseEnded
									- parseStarted;

							// inc downloaded page number
							pageNo++;

							// when first page loaded, calculate number of pages
							// for this block
							if (pageNo == 1) {
								// parse found number
								int found = 0;
								try {
									// The "found" count may end with a quote or a closing brace;
									// both are tried before giving up.
									found = Integer.valueOf(PlaceLoadTask.extractUntil(response, "\"found\":",
											"\""));
								} catch (DownloadStoppedException e) {
									try {
										found = Integer.valueOf(PlaceLoadTask.extractUntil(response, "\"found\":",
												"}"));
									} catch (DownloadStoppedException e1) {
										response.error = e1.getMessage();
										finishService();
										return;
									}
								}

								emptyBlocks.addBlock(curLon, curLon + blockWidth,
										curLat, curLat + blockHeight, found);

								// Rounds up, e.g. found 101 with page size 50 gives 3 pages.
								pageCount = found / PlaceLoadTask.resultCount;
								if(found%PlaceLoadTask.resultCount != 0) {
									pageCount++;
								}
								
							}

							// save downloaded places to database
							PlaceLoadTask.saveToDatabase(db, places);

							// notify MainActivity about download progress
							notifyClients();
							if (!updateNotification()) {
								finishService();
								return;
							}

						} while (pageNo < pageCount);

					}
					blocksDone++;
					stepDone++;

					Log.v("TAG", String.valueOf(timeRequests) + " "
							+ String.valueOf(timeParsing) + " "
							+ String.valueOf(timeDb));

					// advance to next block
					curLon += blockWidth;
					// Rows advance by latitude after longitude passes maxLon; the loop ends once
					// curLat passes maxLat.
					if (!(curLon <= maxLon || curLat <= maxLat)) {
						break;
					}
					if (curLon > maxLon) {
						curLat += blockHeight;
						curLon = minLon;
						if (!(curLat <= maxLat))
							break;
					}

				} while (true);
				// download next level
				blockWidth = blockWidth / 4;
				blockHeight = blockHeight / 4;
				level++;

				if (level >= levelCount) {
					// download of all levels done
					// save blocks from current level to database
					long dbStarted = SystemClock.uptimeMillis();
					PlaceLoadTask.saveToDatabase(db, places);
					long dbEnded = SystemClock.uptimeMillis();
					timeDb = timeDb + dbEnded - dbStarted;
					notifyClients();
					if (!updateNotification()) {
						finishService();
						return;
					}
					break;
				}

			}// block download loop end

		}

		// download descriptions
		if (AppState.customTextEnabled && state.step <= 2) {
			if (!downloadDescriptions()) {
				finishService();
				return;
			}
			
			// The stage methods return true on a request error and report it in response.error, so
			// it is checked here.
			if (!response.error.equals("")) {
				finishService();
				return;
			}
		}
		// download images
		if (AppState.customImageEnabled && state.step <= 3) {
			if (!downloadImages()) {
				finishService();
				return;
			}
			if (!response.error.equals("")) {
				finishService();
				return;
			}
		}

		notifyClients();
		if (!updateNotification()) {
			finishService();
			return;
		}
		finished = true;

		finishService();

	}

	// create cursor to iterate over all objects in bounds
	Cursor queryObjects(int mode) {
		// query database to get objects list
		String where = "";
		// corrections for crossing 180 longitude
		int x = minLon;
		if (x > 180 * 1000) {
			x -= 360 * 1000;
		}
		int y = minLat;
		stepItems = 0;
		stepDone = 0;
		GeoPoint geoMin = new GeoPoint((double) y / 1000, (double) x / 1000);
		x = maxLon;
		if (x > 180 * 1000) {
			x -= 360 * 1000;
		}
		y = maxLat;
		GeoPoint geoMax = new GeoPoint((double) y / 1000, (double) x / 1000);

		double minLatX = geoMax.getLat();
		double maxLatX = geoMin.getLat();
		double minLngX = geoMin.getLon();
		double maxLngX = geoMax.getLon();
		boolean crossing = false;

		// A west edge in the far east or far west is treated as possibly crossing 180, and the
		// query switches to the westp/eastp columns with negative longitudes shifted by 360.
		if ((90 < minLngX && minLngX <= 180)
				|| (-180 <= minLngX && minLngX < -90)) {
			crossing = true;
			if (minLngX < 0)
				minLngX = minLngX + 360;
			if (maxLngX < 0)
				maxLngX = maxLngX + 360;
		}
		if (crossing == false) {
			where = "north >= " + String.valueOf(maxLatX) + " and south <= "
					+ String.valueOf(minLatX) + " and west  <= "
					+ String.valueOf(maxLngX) + " and east  >= "
					+ String.valueOf(minLngX);
		} else {
			where = "north >= " + String.valueOf(maxLatX) + " and south <= "
					+ String.valueOf(minLatX) + " and westp  <= "
					+ String.valueOf(maxLngX) + " and eastp  >= "
					+ String.valueOf(minLngX);
		}
		;

		Cursor cursor;
		if (mode == 1) {
			cursor = db.query("tobject", new String[] { "id", "url" }, where,
					null, null, null, null, null);
		} else {
			String sql = "select b.descr from tobject a INNER JOIN tdescr b ON a.id=b.id where "
					+ where;
			cursor = db.rawQuery(sql, null);
		}

		return cursor;
	}

	void parseImageUrls(String html) {
		// parse url list from html

		int p1 = html.indexOf("<div id=\"place-photos\"");
		if (p1 >= 0) {
			String s = html.substring(p1);
			while (true) {
				// Only image sources under photos.wikimapia.org inside the place-photos div are
				// collected.
				int p2 = s.indexOf("src=\"http://photos.wikimapia.org");
				if (p2 < 0)
					break;
				// Skips the 5 characters src=" so the url starts at http.
				s = s.substring(p2 + 5);
				p2 = s.indexOf("\"");
				String url = s.substring(0, p2);
				imageUrls.add(url);
				s = s.substring(p2);
			}
		}
	}

	// download description phase implementation
	public boolean downloadDescriptions() {
		// iterate all objects in bounds
		Cursor cursor = queryObjects(1);
		if (cursor.moveToFirst()) {
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "tdescr");
			final int idColumn = ih.getColumnIndex("id");
			final int descrColumn = ih.getColumnIndex("descr");

			stepDone = 0;
			stepItems = cursor.getCount();
			stage = 2;
			// restore state
			textDone = state.textDone;
			// Resumes from the saved position; textDone counts descriptions already stored.
			if (textDone != 0) {
				cursor.moveToPosition(textDone);
				stepDone = textDone;
			}

			notifyClients();

			// a resume after the last description finds none left
			if (!cursor.isAfterLast())
			do {
				// download object description
				String descrUrl = cursor.getString(cursor.getColumnIndex("url"));
				response = PlaceLoadTask.httpRequest(appContext, descrUrl,
						"", "SendWiki:", "text", false);
				if (!response.error.equals("")) {
					cursor.close();
					// error is reported through response.error
					return true;
				}
				// parse description from html
				PlaceLoadTask.formatPlaceDescription(response, descrUrl);
				if (!response.error.equals("")) {
					cursor.close();
					// error is reported through response.error
					return true;
				}
				// place description data in database
				db.beginTransaction();
				ih.prepareForInsert();
				ih.bind(idColumn, cursor.getInt(cursor.getColumnIndex("id")));
				ih.bind(descrColumn, response.text);
				ih.execute();

				stepDone++;

				db.setTransactionSuccessful();
				db.endTransaction();

				 // Progress is saved after each commit so a restart skips finished objects.
				 textDone=stepDone;
				 saveState();

				// update notifications state
				notifyClients();
				boolean res = updateNotification();
				if (res)
					continue;
				else {
					cursor.close();
					return res;
				}

				// while has more objects
			} while (cursor.moveToNext());

		}
		cursor.close();
		return true;
	}

	// download image phase implementation
	boolean downloadImages() {
		Cursor cursor = queryObjects(2);

		if (!cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		do {
			parseImageUrls(cursor.getString(cursor.getColumnIndex("descr")));
		} while (cursor.moveToNext());
		cursor.close();

		stage = 3;
		stepItems = imageUrls.size();

		notifyClients();
		boolean res = updateNotification();
		if (!res)
			return res;

		// now download files

		int i;
		imageDone = state.imageDone;
		if (imageDone != 0) {
			i = imageDone;
		} else {
			i = 0;
		}
		stepDone = i;
		for (; i < imageUrls.size(); i++) {
			// download jpeg data
			response = PlaceLoadTask.httpRequest(appContext, imageUrls.get(i),
					"", "ImgDwnl:", "bin", false);
			if (response.error != "") {

				return true;// error is reported through response.error

			}
			// extract name
			String fname = imageUrls.get(i).substring(
					imageUrls.get(i).indexOf(".org/") + 4);

			// save to file
			String storageDir = AppState.getStorageDirectory();
			String name = storageDir + fname;
			File file = new File(name);
			boolean inside;
			try {
				inside = isInsideDirectory(new File(storageDir), file);
			} catch (IOException e) {
				response.error = e.getMessage();
				return true;// error is reported through response.error
			}

			// Files whose resolved path would lie outside the storage directory are skipped but
			// still counted as done.
			if (inside) {
				String dirs = name.substring(0, name.lastIndexOf("/"));
				File folder = new File(dirs);
				if (!folder.exists()) {
					folder.mkdirs();
				}

				FileOutputStream fos;
				try {
					fos = new FileOutputStream(file);

					try {
						fos.write(response.bytes.toByteArray());
					} finally {
						fos.close();
					}
				} catch (Exception e1) {
					response.error = e1.getMessage();
					return true;// error is reported through response.error

				}
			}

			stepDone++;

			// save image download status in database
			imageDone = stepDone;

			saveState();
			notifyClients();

			res = updateNotification();
			if (!res)
				return res;

		}
		return true;
	}

	// check that file resolves to a location below the base directory
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// A trailing separator stops a sibling like "/dataX" from matching base "/data".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// save allstate info to state object and pass it to AppState for saving to
	// database
	void saveState() {
		state.minLon = minLon;
		state.maxLon = maxLon;
		state.minLat = minLat;
		state.maxLat = maxLat;
		state.httpTime = timeRequests;
		state.parseTime = timeParsing;
		state.saveTime = timeDb;

		state.step = stage;
		state.finished = finished;
		state.message = response.error;
		state.textDone = textDone;
		state.imageDone = imageDone;
		DownloadServiceNew.saveState(state, db);

	}

	// show notification about download progress
	public boolean updateNotification() {
		String status = getString(R.string.step) + " " + String.valueOf(stage)
				+ getString(R.string.from) + " " + String.valueOf(stageCount)
				+ ". ";
		if(cancelled) {
			return false;
		}
		if (stage == 1) {
			status += getString(R.string.download_block) + " "
					+ String.valueOf(blocksDone) + "/"
					+ String.valueOf(totalBlocks);
		} else if (stage == 2) {
			status += getString(R.string.download_text) + " "
					+ String.valueOf(stepDone) + "/" + String.valueOf(stepItems);
		} else if (stage == 3) {
			status += getString(R.string.download_image) + " "
					+ String.valueOf(stepDone) + "/" + String.valueOf(stepItems);
		}
		notificationBuilder.setContentText(status);
		notificationManager.notify(notificationId, notificationBuilder.build());
		return true;
	}

	// save state, notify clients and stop self
	public void finishService() {
	
			saveState();
			notifyClients();
		// Called before stopSelf so the progress dialog learns of the stop, whether finished,
		// cancelled or failed.
		TwoProgressDialogNew.instance.onServiceStopped();

		stopSelf();
	}

	// save state about block download from this service object to state for
	// resuming interrupted download
	public void saveBlockState() {
		state.level = level;
		state.stepDone = stepDone;
		state.blockWidth = blockWidth;
		state.blockHeight = blockHeight;
		state.curLon = curLon;
		state.curLat = curLat;
		state.emptyBlocks = emptyBlocks;

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationManager.cancelAll();
		// The final notification sounds only on success or on a reported error; a plain cancel
		// just clears it.
		if (finished == true) {
			notificationBuilder.setSound(alarmSound);
			notificationBuilder.setSmallIcon(R.drawable.download_finished);
			notificationBuilder
					.setContentText(getString(R.string.download_finished));
			notificationManager.notify(notificationId,
					notificationBuilder.build());
		} else if(!response.error.equals("")){
			notificationBuilder.setSound(alarmSound);
			notificationBuilder.setSmallIcon(R.drawable.download_error);
			notificationBuilder
					.setContentText(getString(R.string.error) + ": " + response.error);
			notificationManager.notify(notificationId,
					notificationBuilder.build());
		}

		AppState.advanceProgress();
	}

	private final IBinder binder = new DownloadBinder(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		response = new ResponseData();

		AppState.loaderThread = new Thread(null, worker, "Background");
		AppState.loaderThread.start();
		// START_STICKY asks the system to restart the service, and the saved state lets the
		// download resume.
		return Service.START_STICKY;

	}

	// download process runnable
	private Runnable worker = new DownloadRunnable(this);

}
