package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter over setting options: the closed view shows an option's short title. The first
 * selection made by code counts as the initial one (checkIfInit), so it is not saved.
 */
public class BaseSettingSpinnerAdapter extends ArrayAdapter<BaseSettingSpinnerAdapter.Item> {

    private boolean init = true;

    public BaseSettingSpinnerAdapter(Context context, ArrayList<Item> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).shortTitleRes);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).longTitleRes);
        return view;
    }

    /** The position of the option whose id is value, or 0 when none is. */
    public int getPositionForValue(String value) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).id.equals(value)) {
                return i;
            }
        }
        return 0;
    }

    public int selectItem(String value) {
        return getPositionForValue(value);
    }

    /** True on the first call only: the selection the spinner reports for its initial setting. */
    public boolean checkIfInit() {
        boolean wasInit = init;
        init = false;
        return wasInit;
    }

    public static class Item {
        public String id;
        public int shortTitleRes;
        public int longTitleRes;
        public int descRes;

        public Item(String id, int shortTitleRes, int longTitleRes, int descRes) {
            this.id = id;
            this.shortTitleRes = shortTitleRes;
            this.longTitleRes = longTitleRes;
            this.descRes = descRes;
        }
    }

    public static class ItemHolder {
        public TextView title;
        public TextView desc;
    }
}
