/*
 * Click handler that first runs the inherited DialogDismissListener.onClick, then starts
 * PreferencesActivity for a result with request code 0, which is what routes control back to
 * MainActivity.onActivityResult.
 */
package com.garnemex.peakscanner;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/**
 * Closes the given dialog and opens the settings screen; MainActivity.onActivityResult reloads the
 * preferences and the peaks on return.
 */
class SettingsButtonListener extends DialogDismissListener
{
	SettingsButtonListener(MainActivity activity, Dialog dialog)
	{
		super(activity, dialog);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		activity.startActivityForResult(new Intent(activity, PreferencesActivity.class), 0);
	}
}
