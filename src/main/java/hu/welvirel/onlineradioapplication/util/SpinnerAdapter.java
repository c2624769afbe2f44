/*
 * An ArrayAdapter of strings that puts an icon, taken from a parallel array of drawable ids, to
 * the left of each row, in both the closed spinner and its dropdown.
 */
package hu.welvirel.onlineradioapplication.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.R;

/**
 * Rows of an icon and a text. An image of 0 shows no icon.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Indexed by item position, so it needs an entry for every item.
     */
    private final int[] images;

    public SpinnerAdapter(Context context, String[] items, int[] images) {
        super(context, R.layout.support_simple_spinner_dropdown_item, items);
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withIcon(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withIcon(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Runs on every bind, so a recycled view gets this row's icon, or none, instead of keeping the
     * previous row's. The cast relies on the row layout being a TextView.
     */
    private View withIcon(View view, int position) {
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
        return view;
    }
}
