package com.ralmenix.android.roomba.entity;

/**
 * A track point (signed map coordinates). type is the cleaned area on the first point of a
 * track and 9 on the others.
 */
public class MapFloatPoint {
	public float x;
	public float y;
	public int type;
	private String fromId;

	public MapFloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MapFloatPoint)) {
			return false;
		}
		MapFloatPoint p = (MapFloatPoint) o;
		return Float.compare(x, p.x) == 0 && Float.compare(y, p.y) == 0 && type == p.type;
	}

	@Override
	public int hashCode() {
		int h = Float.floatToIntBits(x);
		h = 31 * h + Float.floatToIntBits(y);
		return 31 * h + type;
	}
}
