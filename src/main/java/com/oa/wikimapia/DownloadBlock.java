package com.oa.wikimapia;

import java.io.Serializable;

/**
 * An area with the pages of places still to fetch for it.
 */
public class DownloadBlock implements Serializable {
	double lat1;
	double lon1;
	double lat2;
	double lon2;
	int firstPage;
	int lastPage;
}
