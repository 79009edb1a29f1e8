package pl.renririo.cyvarix.modules.offices;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;

/**
 * Obsluguje liste filtrow widoczna w dialogu
 */
public class FilterAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    // Kontekst wywolujacy adapter
    private Context cxt;
    // Zawiera listę obiektow opisujacych znajdujace sie w menu filtry
    private ArrayList<FilterItem> data;
    // Odnosnik do tablicy filtrow zawartej w ActivityOffices
    private HashMap<String, Boolean> filters;
    // Obiekt do operacji na zasobach
    private Resources res;

    /**
     * Konstruktor
     *
     * @param context - kontekst wywolujacy, domyslnie ActivityOffices
     */
    public FilterAdapter(Context context) {
        cxt = context;
        // The context must be an ActivityOffices, or this cast throws. The map is shared with the
        // activity, not copied, so every toggle writes straight into the activity's filter state.
        filters = ((ActivityOffices) context).filters;
        // This needs filters to be set first. Passing false skips the notify, because no list is
        // attached yet.
        updateData(context, false);
        inflater = LayoutInflater.from(context);
        res = context.getResources();
    }

    /**
     * Aktualizuje poszczegolne itemy przekazywane do listy filtrow - na podstawie wartosci tablicy filtrow zawartej w ActivityOffices
     *
     * @param context       - kontekst, zwykle ActivityOffices
     * @param updateAdapter - czy uaktualnic informacje w adapterze - da sie tym zaladowac itemy poczatkowo
     */
    public void updateData(Context context, boolean updateAdapter) {
        // The list is rebuilt from the map every time. The order of the adds fixes each filter's
        // position in the dialog.
        data = new ArrayList<FilterItem>();
        // The map must hold every key listed here. A missing key returns null, and unboxing it
        // into FilterItem throws.
        data.add(new FilterItem("filter_open",
                context.getString(R.string.action_filter_open),
                filters.get("filter_open"), R.drawable.ic_filter_open));
        data.add(new FilterItem("filter_cyvarix",
                context.getString(R.string.action_filter_cyvarix),
                filters.get("filter_cyvarix"), R.drawable.ic_uslugi_cyvarix));
        data.add(new FilterItem("filter_pocztex",
                context.getString(R.string.action_filter_pocztex),
                filters.get("filter_pocztex"), R.drawable.ic_filter_pocztex));
        data.add(new FilterItem("filter_atm",
                context.getString(R.string.action_filter_atm),
                filters.get("filter_atm"), R.drawable.ic_filter_atm));
        data.add(new FilterItem("filter_chargephone",
                context.getString(R.string.action_filter_chargephone),
                filters.get("filter_chargephone"), R.drawable.ic_filter_charge_phone));
        data.add(new FilterItem("filter_collect",
                context.getString(R.string.action_filter_collect),
                filters.get("filter_collect"), R.drawable.ic_filter_package));
        data.add(new FilterItem("filter_pobox",
                context.getString(R.string.action_filter_pobox),
                filters.get("filter_pobox"), R.drawable.ic_filter_pobox));
        data.add(new FilterItem("filter_ecommerce",
                context.getString(R.string.action_filter_ecommerce),
                filters.get("filter_ecommerce"), R.drawable.ic_filter_ecommerce));
        data.add(new FilterItem("filter_handicapped",
                context.getString(R.string.action_filter_handicapped),
                filters.get("filter_handicapped"), R.drawable.ic_filter_handicapped));
        data.add(new FilterItem("filter_tez",
                context.getString(R.string.action_filter_tez),
                filters.get("filter_tez"), R.drawable.ic_express_abroad));
        if (updateAdapter) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because the list order is fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterHolder row = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_filter_list, null);
            row = new FilterHolder();
            row.name = (TextView) convertView.findViewById(R.id.filter_name);
            row.active = (CheckBox) convertView.findViewById(R.id.filter_active);
            // The holder is kept on the row view so recycled rows skip findViewById.
            convertView.setTag(row);
        } else {
            row = (FilterHolder) convertView.getTag();
        }
        row.name.setText(getItem(position).name);
        row.active.setChecked(getItem(position).active);

        //dynamiczne przypisanie drawablesow
        Drawable icon = res.getDrawable(
                getItem(position).iconId);

        // The icon sits left of the name at its intrinsic size.
        row.name.setCompoundDrawablesWithIntrinsicBounds(icon, null, null,
                null);

        return convertView;
    }

    private static class FilterHolder {
        private TextView name;
        private CheckBox active;
    }

    /**
     * Zmienia wartość tablicy filtrow w ActivityOffices, tj. przelacza busla na filtrze
     *
     * @param position - pozycja filtra do przelaczenia
     */
    public void toggleFilter(int position) {
        // The item's active flag mirrors the map, because updateData rebuilds the items after
        // every toggle. Negating it flips the stored value.
        filters.put(getItem(position).key, !getItem(position).active);
        // This fires after any toggle that leaves filter_cyvarix on, not only when that filter is
        // clicked.
        if (filters.get("filter_cyvarix")) {
            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) cxt.getApplicationContext(),
                    cxt.getString(R.string.ga_category_office),
                    cxt.getString(R.string.ga_event_action_set_filter_cyvarix),
                    "");
        }
        // uaktualnij zawartosc dialogu
        updateData(cxt, true);
    }

}
