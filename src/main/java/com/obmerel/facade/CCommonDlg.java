package com.obmerel.facade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with an optional title and icon and two buttons. A button closes the dialog
 * after its listener runs, also when the listener is null.
 */
public class CCommonDlg extends AlertDialog {
	/** The two flags are passed by every caller, but no caller shows what they change; unused. */
	public CCommonDlg(Context context, boolean flag1, boolean flag2) {
		super(context);
	}
	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		setPositiveButton(getContext().getString(textId), listener);
	}
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}
	public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		setNegativeButton(getContext().getString(textId), listener);
	}
	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}
}
