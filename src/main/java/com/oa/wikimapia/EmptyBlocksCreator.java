package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds EmptyBlocks values from a Parcel.
 */
class EmptyBlocksCreator implements Parcelable.Creator {
	public Object createFromParcel(Parcel parcel) {
		return new EmptyBlocks(parcel);
	}

	public Object[] newArray(int size) {
		// Returns a typed EmptyBlocks array, as the Parcel framework expects.
		return new EmptyBlocks[size];
	}
}
