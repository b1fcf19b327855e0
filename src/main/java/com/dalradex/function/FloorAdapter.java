/*
 * Serves a fixed array of floor names to the action bar's list navigation. getView draws the
 * closed entry and getDropDownView the open list, both through nameView, which reuses a given view
 * or inflates a new one. The item id is the position, so the position that the navigation listener
 * gets indexes both this array and the caller's parallel floor list.
 */
package com.dalradex.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The floor names for the action bar's drop-down list. */
public class FloorAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's array is kept, not copied, and it must stay in step with the list that
     * positions are looked up in.
     */
    private final String[] names;

    public FloorAdapter(LayoutInflater inflater, String[] names) {
        this.inflater = inflater;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return nameView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return nameView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View nameView(int layout, int position, View convertView, ViewGroup parent) {
        // inflated in the action bar's own theme, so that the name is light on its dark bar
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.cloneInContext(parent.getContext()).inflate(layout, parent, false));
        // A reused view only needs its text replaced, since both layouts are plain text views.
        view.setText(names[position]);
        return view;
    }
}
