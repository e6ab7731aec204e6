/*
 * Wraps an outline's edge list so it can be written to and read from a Parcel, the form kept in
 * the points blob.
 */
package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An object's outline as Parcel data, the blob kept in tobject.points.
 */
public class ParcelablePolygon implements Parcelable
{
	ArrayList<MapObject.point> points;

	public ParcelablePolygon(ArrayList<MapObject.point> points)
	{
		this.points = points;
	}

	ParcelablePolygon(Parcel in)
	{
		points = new ArrayList<MapObject.point>();
		// readTypedList needs the list created first and the point CREATOR to rebuild each edge in
		// the order writeTypedList wrote them.
		in.readTypedList(points, MapObject.point.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeTypedList(points);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Object createFromParcel(Parcel in)
		{
			return new ParcelablePolygon(in);
		}

		public Object[] newArray(int size)
		{
			return new ParcelablePolygon[size];
		}
	};
}
