/*
 * Holds one peak's position, height, screen placement and display flags, and works out a marker
 * size from its distance. setDistance stores the distance and recomputes markerSize with a fixed
 * 30000 cap, while computeMarkerSize returns a size scaled to ScanConstants.range. compareTo
 * orders markers by ascending distance, so sorting puts the nearest first.
 */
package com.garnemex.peakscanner;

public class Marker implements Comparable
{
	int markerSize;
	float latitude = 0;
	float longitude = 0;
	int height = 0;
	float east = 0;
	float north = 0;
	float up = 0;
	float w = 0;
	int hitCount = 0;
	int distance = 0;
	float bearing = 0;
	int heightDifference = 0;
	String label = "";
	String note = "";
	int screenX = 0;
	int screenY = 0;
	boolean selected = false;
	boolean visible = false;
	boolean occluded = false;
	boolean duplicate = false; 	
	
	Marker()
	{}
	
	public int computeMarkerSize()
	{
		// Scales by the shared ScanConstants.range rather than the fixed 30000 used in
		// setDistance.
		double r = ScanConstants.range - distance;
		r = (r < 0) ? 0 : r;
		r = r / ScanConstants.range;
		// Falls quadratically from 110 at distance 0 to 20 at distance >= range; range 100,
		// distance 50 gives 42.
		return (int)(r * r * 90 + 20);
	}
	
	void setDistance(int distance)
	{
		int maxDistance = 30000;
		this.distance = distance;
		float size = maxDistance - distance;
		size = (size < 0) ? 0 : size;
		size = size / maxDistance;
		size *= size;
		size *= size;
		// Fourth-power falloff: distance 0 gives 124, 15000 gives 20, 30000 or beyond gives 14.
		this.markerSize = (int)(14 + 110 * size);
	}
	
	@Override
	public int compareTo(Object obj)
	{
		int result = 0;
		// A non-Marker argument throws ClassCastException.
		Marker m = (Marker)obj;
		result = this.distance - m.distance;
		result = (result < 0) ? -1 : ((result > 0) ? 1 : 0);
		return result;
	}	
}
