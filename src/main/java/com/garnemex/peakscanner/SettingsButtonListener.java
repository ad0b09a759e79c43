package com.garnemex.peakscanner;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/**
 * Closes the given dialog and opens the settings screen; MainActivity.onActivityResult reloads the
 * preferences and the peaks on return.
 */
class SettingsButtonListener implements View.OnClickListener
{
	final MainActivity activity;
	final Dialog dialog;
	SettingsButtonListener(MainActivity activity, Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		activity.startActivityForResult(new Intent(activity, PreferencesActivity.class), 0);
	}
}
