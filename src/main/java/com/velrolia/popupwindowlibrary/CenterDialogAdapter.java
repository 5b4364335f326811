/*
 * Supplies list rows from a list of strings, inflating each row once and reusing recycled rows
 * through a holder kept in the view's tag. Each row's background depends on where it sits in the
 * list, so the first and last rows get their own selector drawables; the centered option dialog
 * hands it the caller's option list.
 */
package com.velrolia.popupwindowlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CenterDialogAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> options;

    public CenterDialogAdapter(Context context, ArrayList<String> options) {
        this.options = options;
        mContext = context;
    }

    @Override
    public int getCount() {
        // The options list must not be null, since its size is read on every call.
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView tv_dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // TextView is cached in the tag; recycled rows reuse that holder and skip findViewById.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.__picker_item_dialog, null);
            holder.tv_dialog = convertView.findViewById(R.id.tv_dialog);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The first-row check comes first, so a one-item list gets the top background; with three
        // items, row 0 gets top, row 2 bottom and row 1 the middle selector.
        if (position == 0) {
            holder.tv_dialog.setBackgroundResource(R.drawable.__picker_item_dialog_selector_top);
        } else if ((position + 1) == getCount()) {
            holder.tv_dialog.setBackgroundResource(R.drawable.__picker_item_dialog_selector_bottom);
        } else {
            holder.tv_dialog.setBackgroundResource(R.drawable.__picker_item_dialog_selector);
        }

        holder.tv_dialog.setText(options.get(position));

        return convertView;
    }
}
