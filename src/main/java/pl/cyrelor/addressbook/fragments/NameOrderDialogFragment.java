/*
 * Lets the user choose first-last or last-first name order for either sorting or display, as
 * chosen by the type string given to newInstance. onCreateDialog validates that type and checks
 * the radio button that matches the setting stored in SettingsManager. It then wires both buttons
 * to save 1 or 2 for that type. Each choice calls the optional ReloadListener and dismisses the
 * dialog.
 */
package pl.cyrelor.addressbook.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.preferences.SettingsManager;

public class NameOrderDialogFragment extends DialogFragment {
    private Dialog dialog;
    /**
     * Argument key, whose value must be "address_sort_order" or "address_display_order".
     */
    public static final String ARGS_TYPE = "type";
    private ReloadListener listener;
    private RadioButton firstLastBtn;
    private RadioButton lastFirstBtn;

    public interface ReloadListener {
        void reloadUI();
    }

    public static NameOrderDialogFragment newInstance(String type) {
        NameOrderDialogFragment nameOrderDialogFragment = new NameOrderDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TYPE, type);
        nameOrderDialogFragment.setArguments(args);
        return nameOrderDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String type = getArguments().getString(ARGS_TYPE);

        // && binds tighter than ||, so this throws when the type is null or matches neither
        // allowed string.
        if (type == null || !type.equals("address_sort_order") && !type.equals("address_display_order"))
            throw new IllegalStateException(NameOrderDialogFragment.class.getSimpleName() + " should be created using newInstance() and providing appropriate type.");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view = inflater.inflate(R.layout.fragment_name_order, null);

        firstLastBtn = (RadioButton) view.findViewById(R.id.order_first_last_name);
        lastFirstBtn = (RadioButton) view.findViewById(R.id.order_last_first_name);

        // Shows the stored setting as the checked button when the dialog opens.
        checkButtons(type);
        
        firstLastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 1 = first name, last name
                if (type.equals("address_sort_order")) {
                    SettingsManager.setSortOrder(getActivity(), 1);
                } else {
                    SettingsManager.setDisplayOrder(getActivity(), 1);
                }

                firstLastBtn.setChecked(true);
                lastFirstBtn.setChecked(false);

                // The listener is null after recreation unless setReloadListener() is called again.
                if (listener != null) listener.reloadUI();
                // The stored value is written before the listener runs, so reloadUI reads the new
                // order.
                dialog.dismiss();
            }
        });

        lastFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 2 = last name, first name
                if (type.equals("address_sort_order")) {
                    SettingsManager.setSortOrder(getActivity(), 2);
                } else {
                    SettingsManager.setDisplayOrder(getActivity(), 2);
                }
                firstLastBtn.setChecked(false);
                lastFirstBtn.setChecked(true);


                if (listener != null) listener.reloadUI();
                dialog.dismiss();
            }
        });


        // Any type other than the sort type is the display type here, since the check above allows
        // only these two.
        builder.setTitle(type.equals("address_sort_order") ? R.string.settings_order_dialog_title_sorting : R.string.settings_order_dialog_title_display);
        builder.setView(view);
        dialog = builder.create();

        return dialog;
    }

    /**
     * Any stored value other than 1 checks the last-first button, so both 2 and 0 select it.
     */
    private void checkButtons(String type) {
        if (type.equals("address_sort_order")) {
            if (SettingsManager.getSortOrder(getActivity()) == 1) {
                firstLastBtn.setChecked(true);
            } else {
                lastFirstBtn.setChecked(true);
            }
        } else {
            if (SettingsManager.getDisplayOrder(getActivity()) == 1) {
                firstLastBtn.setChecked(true);
            } else {
                lastFirstBtn.setChecked(true);
            }
        }
    }

    /**
     * Called by the host after newInstance; the listener lives only in this field.
     */
    public void setReloadListener(ReloadListener listener) {
        this.listener = listener;
    }
}
