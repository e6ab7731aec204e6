package com.oa.wikimapia;

import java.util.ArrayList;

/**
 * Progress of an offline download, saved in the single row of taborteddownl so it can resume.
 */
public class DownloadState {
	/**
	 * Stored in the "level" column.
	 */
	int total;
	int current;
	long httpTime;
	long parseTime;
	long saveTime;
	double lat1;
	double lon1;
	double lat2;
	double lon2;
	int step;
	boolean finished;
	String message = "";
	// DownloadBlock items still to fetch
	ArrayList<DownloadBlock> blocks = new ArrayList<DownloadBlock>();

	// read and written only by the old DownloadService
	int minLon;
	int maxLon;
	int minLat;
	int maxLat;
	int level;
	int stepDone;
	int blockWidth;
	int blockHeight;
	int curLon;
	int curLat;
	int textDone;
	int imageDone;
	EmptyBlocksOperations emptyBlocks;
}
