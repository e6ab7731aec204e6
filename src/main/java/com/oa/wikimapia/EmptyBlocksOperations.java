/*
 * Holds a list of integer rectangles and tests whether a point lies in any of them. The class is
 * Parcelable, so the list can pass between components. addBlock drops rectangles whose level
 * reaches maxLevel, and the parcel form writes the list that the EmptyBlocks.CREATOR constructor
 * reads back.
 */
package com.oa.wikimapia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EmptyBlocksOperations implements Parcelable {
	ArrayList blocks;
	final int maxLevel = 4;

	public EmptyBlocksOperations() {
		blocks = new ArrayList();
	}

	/**
	 * Only levels below 4 are stored; level 4 or higher is ignored without notice.
	 */
	public void addBlock(int minX, int maxX, int minY, int maxY, int level) {
		if (level < maxLevel) {
			EmptyBlocks block = new EmptyBlocks();
			block.minX = minX;
			block.maxX = maxX;
			block.minY = minY;
			block.maxY = maxY;
			blocks.add(block);
		}
	}

	/**
	 * Ranges are half-open, minimum included and maximum excluded: a block from x 0 to 10 contains
	 * x 0 but not x 10. The scan stops at the first match.
	 */
	public boolean containsPoint(int x, int y) {
		boolean result = false;

		for (int i = 0; i < blocks.size(); i++) {
			EmptyBlocks block = (EmptyBlocks) blocks.get(i);

			if (block.minX <= x && x < block.maxX) {
				if (block.minY <= y && y < block.maxY) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Reads the list back in the order writeToParcel wrote it.
	 */
	EmptyBlocksOperations(Parcel in) {
		blocks = new ArrayList();
		in.readTypedList(blocks, EmptyBlocks.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(blocks);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new EmptyBlocksCreator();
}
