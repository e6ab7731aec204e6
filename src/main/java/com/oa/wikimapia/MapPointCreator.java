/*
 * Rebuilds MapObject.point values from a Parcel. The untyped Creator methods createFromParcel and
 * newArray delegate to the typed newPoint and newPointArray.
 */
package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds MapObject.point values from a Parcel.
 */
class MapPointCreator implements Parcelable.Creator {
	public MapObject.point newPoint(Parcel p) {
		return new MapObject.point(p);
	}

	public MapObject.point[] newPointArray(int size) {
		// Slots start null; the caller fills them.
		return new MapObject.point[size];
	}

	public Object createFromParcel(Parcel parcel) {
		return newPoint(parcel);
	}

	public Object[] newArray(int size) {
		return newPointArray(size);
	}
}
