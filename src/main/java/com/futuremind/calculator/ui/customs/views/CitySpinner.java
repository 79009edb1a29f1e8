/*
 * Spinner that stores a row position and reselects it when told its adapter has been filled.
 */
package com.futuremind.calculator.ui.customs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.futuremind.calculator.ui.interfaces.AdapterPopulatedListener;

public class CitySpinner extends Spinner implements AdapterPopulatedListener {

    /**
     * Defaults to 0, so without setPostion the first row is reselected; a negative value turns
     * reselection off.
     */
    private int position;

    public CitySpinner(Context context) {
        super(context);
    }

    public CitySpinner(Context context, int mode) {
        super(context, mode);
    }

    public CitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CitySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CitySpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public void setPostion(int pos) {
        this.position = pos;
    }

    @Override
    public void adapterPopulated() {
        // Runs on every adapterPopulated call, replacing any row picked since.
        if (position >= 0)
            this.setSelection(position);
    }
}
