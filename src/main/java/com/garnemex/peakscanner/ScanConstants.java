package com.garnemex.peakscanner;

public class ScanConstants
{
	/**
	 * Divisor in Marker.computeMarkerSize, so zero makes every size meaningless.
	 */
	public static int range = 0;

}
