package com.garnemex.peakscanner;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Closes the given dialog and opens the Facebook page in the browser.
 */
class FacebookButtonListener implements View.OnClickListener
{
	final MainActivity activity;
	final Dialog dialog;
	FacebookButtonListener(MainActivity activity, Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.facebook_url))));
	}
}
