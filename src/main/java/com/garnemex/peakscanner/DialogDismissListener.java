/*
 * Click handler that closes the dialog passed at construction, so the view it is set on dismisses
 * that dialog.
 */
package com.garnemex.peakscanner;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener
{
	final MainActivity activity;
	final Dialog dialog;
	DialogDismissListener(MainActivity activity, Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
