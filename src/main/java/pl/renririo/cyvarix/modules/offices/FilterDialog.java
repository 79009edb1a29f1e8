/*
 * Shows a list of filter toggles whose rows come from FilterAdapter, which reads and writes the
 * filters map held by the host activity. Each row click flips that entry and rebuilds the list.
 * Closing the dialog calls ActivityOffices.applyFilters only if some row was clicked. The host
 * must be an ActivityOffices, because the adapter constructor and onDismiss both cast to it.
 */
package pl.renririo.cyvarix.modules.offices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import pl.renririo.cyvarix.R;

/**
 * FilterDialog to okno pozwalające na zmianę stanu poszczególnych filtrów
 */
public class FilterDialog extends DialogFragment {
    private static final String TAG = "FilterDialog";

    private boolean filtersAltered = false;
    private FilterAdapter adapter;
    private ListView filterList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        adapter = new FilterAdapter(getActivity());

        filterList = new ListView(getActivity());
        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set on every click, so clicking a row twice still counts as a change and
                // triggers applyFilters.
                filtersAltered = true;
                ((FilterAdapter) parent.getAdapter()).toggleFilter(position);
            }
        });

        builder.setTitle(R.string.filters);
        builder.setView(filterList);
        // A null listener makes the button only close the dialog; applying happens in onDismiss.
        builder.setPositiveButton(R.string.filter_ok, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs however the dialog closes, so back or an outside tap applies changes too.
        if (filtersAltered) {
            ((ActivityOffices) getActivity()).applyFilters();
        }
    }
}
