/*
 * Carries the four integer bounds of a place-free rectangle through a Parcel; EmptyBlocksCreator
 * rebuilds it.
 */
package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rectangle known to hold no places.
 */
public class EmptyBlocks implements Parcelable {
	int minX;
	int maxX;
	int minY;
	int maxY;

	EmptyBlocks() {
	}

	/**
	 * Reads in the order writeToParcel writes: minX, maxX, minY, maxY; changing one order without
	 * the other swaps bounds.
	 */
	EmptyBlocks(Parcel in) {
		minX = in.readInt();
		maxX = in.readInt();
		minY = in.readInt();
		maxY = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(minX);
		out.writeInt(maxX);
		out.writeInt(minY);
		out.writeInt(maxY);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new EmptyBlocksCreator();
}
