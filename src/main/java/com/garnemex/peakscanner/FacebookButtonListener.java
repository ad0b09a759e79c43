/*
 * Click handler for a dialog button: the inherited DialogDismissListener.onClick runs first, then
 * a view intent for the facebook_url string resource is started.
 */
package com.garnemex.peakscanner;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Closes the given dialog and opens the Facebook page in the browser.
 */
class FacebookButtonListener extends DialogDismissListener
{
	FacebookButtonListener(MainActivity activity, Dialog dialog)
	{
		super(activity, dialog);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.facebook_url))));
	}
}
