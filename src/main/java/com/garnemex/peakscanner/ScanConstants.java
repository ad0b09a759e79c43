package com.garnemex.peakscanner;

public class ScanConstants
{
	/**
	 * Divisor in Marker.computeRank, so zero makes every rank meaningless.
	 */
	public static int range = 0;

}
