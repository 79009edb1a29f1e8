/*
 * Shows FieldValue labels in a spinner, with one layout for the closed view and another for the
 * drop-down rows.
 */
package com.futuremind.calculator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.FieldValue;

import java.util.ArrayList;

public class SpinnerArrayAdapter extends ArrayAdapter implements SpinnerAdapter {

    /**
     * Holds the same list given to the ArrayAdapter constructor, so getItem here and the count
     * kept by ArrayAdapter index the same elements.
     */
    ArrayList<FieldValue> values;
    LayoutInflater mLayoutInflater;

    /**
     * The resource id reaches ArrayAdapter but does not shape rows, since both view methods
     * inflate their own layouts.
     */
    public SpinnerArrayAdapter(Context context, int resource, ArrayList values) {
        super(context, resource, values);
        this.values = values;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public FieldValue getItem(int i) {
        return values.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.spiner_layout, null);
        FieldValue item = getItem(position);
        textView.setText(item.getLabel());
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.spinner_drop_down_item, null);
        FieldValue item = getItem(position);
        textView.setText(item.getLabel());
        return textView;
    }
}
