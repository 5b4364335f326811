// Stand-in for Kongzue DialogV3's com.kongzue.dialog.v3.MessageDialog (not served): a message
// dialog with a title, a message, an OK button and optionally a cancel button, shown at once on
// the given activity (an AppCompat alert dialog). OK runs its listener and closes the dialog
// unless the listener returns true; cancel closes it.
package com.kongzue.dialog.v3;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;

public class MessageDialog extends BaseDialog {

    private OnDialogButtonClickListener okListener;

    public static MessageDialog show(AppCompatActivity activity, String title, String message, String okText) {
        return show(activity, title, message, okText, null);
    }

    public static MessageDialog show(AppCompatActivity activity, String title, String message, String okText, String cancelText) {
        final MessageDialog messageDialog = new MessageDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, null);
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaces the button's own click so that the listener decides whether to close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnDialogButtonClickListener l = messageDialog.okListener;
                if (l == null || !l.onClick(messageDialog, v)) {
                    dialog.dismiss();
                }
            }
        });
        return messageDialog;
    }

    public MessageDialog setOnOkButtonClickListener(OnDialogButtonClickListener listener) {
        okListener = listener;
        return this;
    }
}
