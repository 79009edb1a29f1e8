/*
 * Shows the address book settings screen: the current sort and display name orders, and an entry
 * to group management. Tapping sort or display opens NameOrderDialogFragment for that type with
 * reloadListener attached. Once a choice is saved, the listener refreshes the labels from
 * SettingsManager and resets the loader of the contacts list fragment. The groups entry replaces
 * the contacts container with GroupsManagementFragment and adds it to the back stack.
 */
package pl.cyrelor.addressbook.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.preferences.SettingsManager;

public class SettingsFragment extends Fragment {

    /**
     * Finds the contacts list fragment by the simple name of its class, which must be the tag it
     * was added under, so the new order reaches that list as well as these labels.
     */
    private NameOrderDialogFragment.ReloadListener reloadListener = new NameOrderDialogFragment.ReloadListener() {
        @Override
        public void reloadUI() {
            loadSettingsStates();
            ContactsListFragment contactsListFragment =
                    (ContactsListFragment) getFragmentManager().findFragmentByTag(ContactsListFragment.class.getSimpleName());
            contactsListFragment.resetLoader();
        }
    };

    View sortingBtn;
    View displayBtn;
    View groupsBtn;

    TextView sortingTv;
    TextView displayTv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_settings, null);
        sortingBtn = parentView.findViewById(R.id.sorting_container);
        displayBtn = parentView.findViewById(R.id.display_container);
        groupsBtn = parentView.findViewById(R.id.groups_container);
        sortingTv = (TextView)parentView.findViewById(R.id.sorting_value);
        displayTv = (TextView)parentView.findViewById(R.id.display_value);

        sortingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NameOrderDialogFragment orderDialogFragment =
                        NameOrderDialogFragment.newInstance("address_sort_order");
                orderDialogFragment.setReloadListener(reloadListener);
                // The type string is also used as the dialog's fragment tag.
                orderDialogFragment.show(getActivity().getSupportFragmentManager(), "address_sort_order");
            }
        });

        displayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NameOrderDialogFragment orderDialogFragment =
                        NameOrderDialogFragment.newInstance("address_display_order");
                orderDialogFragment.setReloadListener(reloadListener);
                orderDialogFragment.show(getActivity().getSupportFragmentManager(), "address_display_order");
            }
        });

        groupsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Replacing contacts_container and adding to the back stack lets the back button
                // return to this screen. The same fade animations run for entering, leaving and
                // popping.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.contacts_container, new GroupsManagementFragment(), GroupsManagementFragment.class.getSimpleName())
                        .addToBackStack(GroupsManagementFragment.class.getSimpleName())
                        .commit();
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks the support action bar, then sets the title on the toolbar.
        if ( ((ContactsActivity)getActivity()).getSupportActionBar() != null) {
            ((ContactsActivity)getActivity()).getToolbar().setTitle(R.string.title_fragment_addressbook_settings);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the label views exist when the stored values are applied.
        loadSettingsStates();
    }

    private void loadSettingsStates() {
        // 2 = last name, first name
        if (SettingsManager.getSortOrder(getActivity()) == 2) {
            sortingTv.setText(R.string.settings_order_last_first_name);
        } else {
            sortingTv.setText(R.string.settings_order_first_last_name);
        }

        if (SettingsManager.getDisplayOrder(getActivity()) == 2) {
            displayTv.setText(R.string.settings_order_last_first_name);
        } else {
            displayTv.setText(R.string.settings_order_first_last_name);
        }
    }

}
