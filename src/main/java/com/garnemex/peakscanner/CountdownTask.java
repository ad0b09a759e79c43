package com.garnemex.peakscanner;

import java.util.TimerTask;

// Decrements the activity's countdown on each tick until it reaches zero
class CountdownTask extends TimerTask 
{
	final MainActivity activity;
	
	CountdownTask(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		// Stops at zero rather than going negative.
		if (activity.hideCountdown > 0)
			activity.hideCountdown--;
	}
}
