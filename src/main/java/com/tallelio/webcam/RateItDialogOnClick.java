/*
 * Shows a two-button prompt in which only the positive button has this fragment as its listener,
 * so onClick runs just for "Rate it" and opens the store's details page for this package; "Not
 * now" has no listener and only dismisses the dialog.
 */
package com.tallelio.webcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to rate the app; rating opens the app's market page.
 */
public class RateItDialogOnClick extends DialogFragment implements DialogInterface.OnClickListener
{
	public static void show(Activity activity, FragmentManager fragmentManager)
	{
		new RateItDialogOnClick().show(fragmentManager, "rate");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
				.setTitle("Rate this app")
				.setMessage("If you enjoy using it, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate it", this)
				.setNegativeButton("Not now", null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + getActivity().getPackageName())));
	}
}
