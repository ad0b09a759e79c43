package com.garnemex.peakscanner;

public class Marker implements Comparable
{
	int priority;
	float rating = 0;
	float bearing = 0;
	int hits = 0;
	float altitude = 0;
	float minAltitude = 0;
	float maxAltitude = 0;
	float prominence = 0;
	int hitCount = 0;
	int index = 0;
	float ratio = 0;
	int level = 0;
	String label = "";
	String note = "";
	int order = 0;
	int count = 0;
	boolean selected = false;
	boolean visible = false;
	boolean checked = false;
	boolean highlighted = false; 	
	
	Marker()
	{}
	
	public int computeRank()
	{
		double r = ScanConstants.range - index;
		r = (r < 0) ? 0 : r;
		r = r / ScanConstants.range;
		// Falls quadratically from 110 at index 0 to 20 at index >= range; range 100, index 50
		// gives 42.
		return (int)(r * r * 90 + 20);
	}
	
	void setIndex(int loc)
	{
		int maxLoc = 30000;
		this.index = loc;
		float priority = maxLoc - loc;
		priority = (priority < 0) ? 0 : priority;
		priority = priority / maxLoc;
		priority *= priority;
		priority *= priority;
		// Fourth-power falloff: loc 0 gives 124, loc 15000 gives 20, loc 30000 or beyond gives 14.
		this.priority = (int)(14 + 110 * priority);
	}
	
	@Override
	public int compareTo(Object obj)
	{
		int result = 0;
		Marker m = (Marker)obj;
		result = this.index - m.index;
		result = (result < 0) ? -1 : ((result > 0) ? 1 : 0);
		return result;
	}	
}
