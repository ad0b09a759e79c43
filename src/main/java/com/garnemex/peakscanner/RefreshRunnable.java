/*
 * Runnable that asks the activity to dismiss its splash screen when it runs.
 */
package com.garnemex.peakscanner;

class RefreshRunnable implements Runnable
{
	final MainActivity activity;
	RefreshRunnable(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.dismissSplash();
	}
}
