// Stand-in for Kongzue DialogV3's com.kongzue.dialog.interfaces.OnDialogButtonClickListener (not
// served): a dialog button's click; returning false lets the dialog close, true keeps it open.
package com.kongzue.dialog.interfaces;

import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

public interface OnDialogButtonClickListener {

    boolean onClick(BaseDialog baseDialog, View v);
}
