/*
 * Integer span whose start is fixed while extendEnd grows the end by one. toString prints a single
 * number when start equals end, else "start - end".
 */
package com.velbevik.model;

public final class IntRange extends BaseModel {

	private final int start;
	private int end;
	public String note;
	public String tag;
	public String label;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public final int getStart() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	@Override
	public final String toString() {
		if(start==end){
			return ""+start;
		} else {
			return String.format("%d - %d", start, end);
		}
	}

	public final void extendEnd(){
		end++;
	}
}
