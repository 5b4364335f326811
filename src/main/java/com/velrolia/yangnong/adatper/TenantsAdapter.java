/*
 * Supplies the project names for a Spinner from a list of ProjectBean. getView builds the closed
 * Spinner's row from simple_spinner_item, and getDropDownView builds the open list's rows from
 * simple_spinner_dropdown_item. Both go through bind, which reuses a recycled TextView when one is
 * passed and sets its text to the bean's name.
 */
package com.velrolia.yangnong.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrolia.yangnong.bean.ProjectBean;

import java.util.List;

/**
 * The project names of the login screen's project Spinner.
 */
public class TenantsAdapter extends BaseAdapter {

    private final Context context;
    private List<ProjectBean> projectBeansList;

    public TenantsAdapter(Context context, List<ProjectBean> projectBeansList) {
        this.context = context;
        this.projectBeansList = projectBeansList;
    }

    /**
     * This only swaps the backing list. A Spinner already showing it picks up the change after
     * notifyDataSetChanged is called.
     */
    public void setProjectBeansList(List<ProjectBean> projectBeansList) {
        this.projectBeansList = projectBeansList;
    }

    @Override
    public int getCount() {
        return projectBeansList.size();
    }

    @Override
    public ProjectBean getItem(int position) {
        return projectBeansList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // The cast holds because both platform spinner layouts have a TextView as their root; a
        // recycled view already is one.
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        textView.setText(getItem(position).getName());
        return textView;
    }
}
