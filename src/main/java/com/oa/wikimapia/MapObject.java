package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A place with its bounds and its outline, kept as a list of edges.
 */
public class MapObject
{
	int id;
	String name;
	String url;
	double north;
	double south;
	double east;
	double west;
	double square;
	/**
	 * Edges as pairs of points; the list is kept as a ParcelablePolygon blob.
	 */
	ArrayList<point> polygon = new ArrayList<point>();

	/**
	 * One edge of the outline, from lon/lat x1,y1 to x2,y2.
	 */
	static class point implements Parcelable
	{
		double x1;
		double y1;
		double x2;
		double y2;

		point()
		{
		}

		point(Parcel in)
		{
			// Read order must match writeToParcel. Saved blobs rely on this order too.
			x1 = in.readDouble();
			y1 = in.readDouble();
			x2 = in.readDouble();
			y2 = in.readDouble();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeDouble(x1);
			out.writeDouble(y1);
			out.writeDouble(x2);
			out.writeDouble(y2);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator CREATOR = new MapPointCreator();
	}
}
