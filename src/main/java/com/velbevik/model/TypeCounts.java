/*
 * Maps type ids to point counts. An unknown type reads as zero, and put overwrites any earlier
 * count for the same id.
 */
package com.velbevik.model;

import android.util.SparseIntArray;

/**
 * How many points of each type a route holds.
 */
public final class TypeCounts {
	private final SparseIntArray counts = new SparseIntArray();

	public int countOf(int typeId) {
		return counts.get(typeId, 0);
	}

	public void put(int typeId, int count) {
		counts.put(typeId, count);
	}
}
