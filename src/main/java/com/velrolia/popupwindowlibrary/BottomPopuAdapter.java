/*
 * Shows a list of strings as one text row each, built from __picker_item_dialog. Rows are
 * recycled: getView reuses convertView when the list passes one and only rebinds its text. The
 * adapter keeps the caller's list, so getCount and getItem read it as it stands at each call.
 */
package com.velrolia.popupwindowlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the bottom dialog's list: one text row per option.
 */
public class BottomPopuAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> options;

    public BottomPopuAdapter(Context context, List<String> options) {
        mContext = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids follow positions when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.__picker_item_dialog, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.tv_dialog);
        // The selector background is set on every bind, on recycled rows as well as new ones.
        textView.setBackgroundResource(R.drawable.__picker_item_dialog_selector);
        textView.setText(options.get(position));
        return convertView;
    }
}
