package com.pribenix.iduplayer.util;

import android.content.DialogInterface;

/**
 * InfoDialog calls these after back closes it and on a left-button click.
 */
public interface IInfoDialogInterface {
	void onBackey(DialogInterface dialog);

	void onOkClick(DialogInterface dialog);
}
