/*
 * Backs a spinner of city names for one postal code, taking new lists through
 * setCitiesFromPostcode and moving the selection of the spinner given at construction through
 * choseCity. The list may be replaced by null, which getCount reports as zero rows.
 */
package com.futuremind.calculator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.CityWithCode;
import com.futuremind.calculator.ui.interfaces.CitySelectedListener;

import java.util.ArrayList;

public class CitySpinnerArrayAdapter extends BaseAdapter implements CitySelectedListener{

    /**
     * The initial empty list is overwritten by the constructor argument, which may itself be null.
     */
    private ArrayList<CityWithCode> values = new ArrayList<CityWithCode>();
    private LayoutInflater mLayoutInflater;
    private Spinner parent;

    public CitySpinnerArrayAdapter(Context context, ArrayList values, Spinner spinner) {
        this.values = values;
        mLayoutInflater = LayoutInflater.from(context);
        parent = spinner;
    }

    @Override
    public int getCount() {
        if (values != null)
            return values.size();
        else {
            return 0;
        }
    }

    @Override
    public CityWithCode getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.spiner_layout, null);
        CityWithCode item = getItem(position);
        textView.setText(item.getCity());
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use a layout separate from the closed view built in getView; both show
        // only the city name.
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.spinner_drop_down_item, null);
        CityWithCode item = getItem(position);
        textView.setText(item.getCity());
        return textView;
    }

    @Override
    public void setCitiesFromPostcode(ArrayList<CityWithCode> cities) {
        values = cities;
        notifyDataSetChanged();
    }

    @Override
    public void choseCity(int positionInList) {
        // Passing false selects the row without animation; positionInList must be inside the
        // current list.
        parent.setSelection(positionInList,false);
    }

    /**
     * Returns the field itself, so callers get null after the list has been cleared.
     */
    public ArrayList<CityWithCode> getValues() {
        return values;
    }
}
