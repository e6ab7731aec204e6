// Plain stand-in for BingMapTileSource of osmdroid's bonus pack (served by no registry for
// osmdroid 4.3). Road or aerial-with-labels tiles by quadkey; no network for the key.
package org.osmdroid.tileprovider.tilesource.bing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.QuadTreeTileSource;

/** Bing-like tiles: setStyle("Road") gives road tiles, "AerialWithLabels" aerial ones. */
public class BingMapTileSource extends QuadTreeTileSource
{
	private static final String STYLE_ROAD = "Road";
	private static final String STYLE_AERIAL_WITH_LABELS = "AerialWithLabels";

	private static String bingKey = "";

	private final String language;
	private String style = STYLE_ROAD;

	public BingMapTileSource(String language)
	{
		super("Bing", ResourceProxy.string.bing, 1, 19, 256, ".png", new String[] {
				"http://ecn.t0.tiles.virtualearth.net/tiles/", "http://ecn.t1.tiles.virtualearth.net/tiles/",
				"http://ecn.t2.tiles.virtualearth.net/tiles/", "http://ecn.t3.tiles.virtualearth.net/tiles/"});
		this.language = language;
	}

	/** Reads the key from the manifest meta-data BING_KEY, when there. */
	public static void retrieveBingKey(Context context)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("BING_KEY") != null) bingKey = info.metaData.getString("BING_KEY");
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	/** Each style has its own tile cache folder. */
	@Override
	public String pathBase()
	{
		return mName + style;
	}

	@Override
	public String getTileURLString(MapTile tile)
	{
		boolean road = !STYLE_AERIAL_WITH_LABELS.equals(style);
		return getBaseUrl() + (road ? "r" : "h") + quadTree(tile) + (road ? ".png" : ".jpeg") + "?g=1&mkt=" + language;
	}
}
