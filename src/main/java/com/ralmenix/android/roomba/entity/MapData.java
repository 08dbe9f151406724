/*
 * Holds a square grid of ints with side map_maxLength and a list of track points. The grid stays
 * null until init or setMap_maxLength allocates it. clearData rebuilds both at the current length.
 */
package com.ralmenix.android.roomba.entity;

import java.util.ArrayList;
import java.util.List;

public class MapData {
	public final String TAG = "MapData - ";
	public String id = null;
	public int[][] maps = null;
	public List<MapFloatPoint> tracks = null;
	public int map_maxLength = 0;
	
	public void init(int len){
		map_maxLength = len;
		maps = new int[map_maxLength][map_maxLength];
		tracks = new ArrayList<MapFloatPoint>();
	}
	
	public void setMap_maxLength(int map_maxLength) {
		this.map_maxLength = map_maxLength;
		maps = new int[map_maxLength][map_maxLength];
		tracks = new ArrayList<MapFloatPoint>();
	}
	
	/**
	 * The old list is emptied before it is replaced, so any holder of the previous reference also
	 * sees it empty.
	 */
	public void clearData(){
		maps = new int[map_maxLength][map_maxLength];
		if(tracks != null){
			tracks.clear();
		}
		tracks = new ArrayList<MapFloatPoint>();
	}

	@Override
	public String toString() {
		return "地图长度 - " + map_maxLength + " , " + "地图轨迹长度 - " + (tracks == null ? 0 : tracks.size());
	}

}
