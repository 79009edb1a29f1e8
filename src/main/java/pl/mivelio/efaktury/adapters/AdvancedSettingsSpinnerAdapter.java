/*
 * Builds the drop-down rows of a settings spinner, each showing an item's long title and its
 * description, while the closed spinner view comes from BaseSettingSpinnerAdapter. A row's
 * TextViews are found once, kept in an ItemHolder stored as the view's tag, and reused when the
 * row is recycled.
 */
package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mivelio.efaktury.R;

public class AdvancedSettingsSpinnerAdapter extends BaseSettingSpinnerAdapter {
    private Context cxt;

    public AdvancedSettingsSpinnerAdapter(Context context,
                                  ArrayList<Item> items) {
        super(context, items);
        this.cxt = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ItemHolder itemHolder = null;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder attached. Otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(cxt)
                    .inflate(R.layout.item_new_message_settings, null);
            itemHolder = new ItemHolder();
            itemHolder.title = (TextView) convertView.findViewById(R.id.title);
            itemHolder.desc = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        // Both texts are set on every call, so a recycled row never keeps another item's title or
        // description.
        itemHolder.title.setText(getItem(position).longTitleRes);
        itemHolder.desc.setText(getItem(position).descRes);
        return convertView;
    }
}
