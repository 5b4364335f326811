/*
 * Builds and shows a centered AlertDialog whose content is a list of strings drawn by
 * CenterDialogAdapter. Each show call creates a new dialog and list, so the item listener must be
 * set after show, and dismiss acts on the most recent dialog.
 */
package com.velrolia.popupwindowlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class OptionCenterDialog {
    private AlertDialog dialog;
    private ListView dialog_lv;

    public void show(Context ctx, ArrayList<String> data) {
        dialog = new AlertDialog.Builder(ctx).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        View layout = LayoutInflater.from(ctx).inflate(R.layout.__picker_dialog_photo_pager,
                null);

        // Content, gravity and background are applied after show, to the window of the dialog as
        // it is then.
        dialog.show();
        dialog.setContentView(layout);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.__picker_bg_dialog);

        dialog_lv = layout.findViewById(R.id.dialog_lv);
        CenterDialogAdapter dialogAdapter = new CenterDialogAdapter(ctx, data);
        dialog_lv.setAdapter(dialogAdapter);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        // dialog_lv is assigned only in show, so calling this first throws a NullPointerException.
        dialog_lv.setOnItemClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
