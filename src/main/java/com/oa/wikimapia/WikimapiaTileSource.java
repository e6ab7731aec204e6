/*
 * osmdroid online tile source whose tile URL is the base URL followed by x, y and zoom query
 * parameters.
 */
package com.oa.wikimapia;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

class WikimapiaTileSource extends OnlineTileSourceBase {
    final MainActivity activity;
	WikimapiaTileSource(MainActivity activity, final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String[] aBaseUrl) {
            super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
            this.activity = activity;
    }

    @Override
    public String getTileURLString(final MapTile aTile) {
    	// The base URL must already carry a query string, since parameters are appended with &;
    	// tile 3,5 at zoom 4 adds &x=3&y=5&z=4.
    	return this.getBaseUrl() + "&x=" + aTile.getX() + "&y=" + aTile.getY() + "&z=" + aTile.getZoomLevel();
    }

}
