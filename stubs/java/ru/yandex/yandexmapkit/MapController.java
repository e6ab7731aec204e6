// Plain stand-in for Yandex MapKit's MapController (that library is served by no registry).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Position, layer and projection of one MapView: Web Mercator with 256-pixel tiles (world size
 * 256 * 2^zoom pixels) about the centre, screen (0,0) being the view's top-left corner.
 */
public class MapController
{
	private static final double MAX_LAT = 85.0511;

	private final MapView mapView;
	private final OverlayManager overlayManager;
	private final List<MapLayer> layers = new ArrayList<MapLayer>();
	private final List<OnMapListener> mapListeners = new ArrayList<OnMapListener>();
	MapLayer currentLayer;
	BalloonItem balloon;
	boolean scaleView;
	boolean jamsButton;
	private double lat = 55.7520;
	private double lon = 37.6175;
	private float zoom = 15;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
		layers.add(new MapLayer("map", "Map", 0xFFF2EFE6));
		layers.add(new MapLayer("sat", "Satellite", 0xFFD8E2CC));
		layers.add(new MapLayer("sat,skl", "Hybrid", 0xFFDDE3EA));
		layers.add(new MapLayer("pmap", "People's map", 0xFFF5EED2));
		currentLayer = layers.get(0);
		overlayManager = new OverlayManager(this);
	}

	public MapView getMapView()
	{
		return mapView;
	}

	public OverlayManager getOverlayManager()
	{
		return overlayManager;
	}

	public List<MapLayer> getListMapLayer()
	{
		return layers;
	}

	public void setCurrentMapLayer(MapLayer layer)
	{
		currentLayer = layer;
		notifyRepaint();
	}

	public void addMapListener(OnMapListener listener)
	{
		mapListeners.add(listener);
	}

	public void showScaleView(boolean show)
	{
		scaleView = show;
	}

	public void showJamsButton(boolean show)
	{
		jamsButton = show;
	}

	public float getZoomCurrent()
	{
		return zoom;
	}

	public void setPositionAnimationTo(GeoPoint point)
	{
		moveTo(point.getLat(), point.getLon(), zoom);
	}

	public void setPositionAnimationTo(GeoPoint point, float zoom)
	{
		moveTo(point.getLat(), point.getLon(), zoom);
	}

	public void setPositionNoAnimationTo(GeoPoint point)
	{
		moveTo(point.getLat(), point.getLon(), zoom);
	}

	public void setPositionNoAnimationTo(GeoPoint point, float zoom)
	{
		moveTo(point.getLat(), point.getLon(), zoom);
	}

	public void showBalloon(BalloonItem balloonItem)
	{
		balloon = balloonItem;
		notifyRepaint();
	}

	/** Asks the view to draw again; fine from any thread. */
	public void notifyRepaint()
	{
		mapView.postInvalidate();
	}

	/** The point under a screen point; its longitude is wrapped into -180..180. */
	public GeoPoint getGeoPoint(ScreenPoint p)
	{
		double size = worldSize();
		double x = mercatorX(lon) + (p.getX() - mapView.getWidth() / 2.0) / size;
		double y = mercatorY(lat) + (p.getY() - mapView.getHeight() / 2.0) / size;
		double outLon = x * 360 - 180;
		outLon -= 360 * Math.floor((outLon + 180) / 360);
		double outLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint(outLat, outLon);
	}

	/** The screen point of a geo point, taking the copy of the world nearest the centre. */
	public ScreenPoint getScreenPoint(GeoPoint g)
	{
		double size = worldSize();
		double dx = mercatorX(g.getLon()) - mercatorX(lon);
		dx -= Math.floor(dx + 0.5);
		double dy = mercatorY(g.getLat()) - mercatorY(lat);
		return new ScreenPoint((float) (dx * size + mapView.getWidth() / 2.0), (float) (dy * size + mapView.getHeight() / 2.0));
	}

	/** Pans the map so that the content moves by (dx, dy) pixels. */
	void scrollBy(float dx, float dy)
	{
		GeoPoint c = getGeoPoint(new ScreenPoint(mapView.getWidth() / 2f - dx, mapView.getHeight() / 2f - dy));
		moveTo(c.getLat(), c.getLon(), zoom);
	}

	private void moveTo(double lat, double lon, float zoom)
	{
		this.lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		this.lon = lon;
		this.zoom = zoom;
		notifyRepaint();
	}

	private double worldSize()
	{
		return 256 * Math.pow(2, zoom);
	}

	/** Longitude as a fraction of the world width, 0 at -180. */
	private static double mercatorX(double lon)
	{
		return (lon + 180) / 360;
	}

	/** Latitude as a fraction of the world height, 0 at the top. */
	private static double mercatorY(double lat)
	{
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
