/*
 * Shows a form for adding a new contact or editing a stored one, and sends it to the server. With
 * a contact id, a cursor loader reads that contact from the local provider and fills the form
 * once; a second loader always lists every group with a flag telling whether the contact belongs
 * to it, and the ticks feed a multi-select spinner. On save the fragment checks that the device is
 * online, validates the fields, builds an Address from them, and sends a POST for a new contact or
 * a PUT for an existing one through the host activity's content manager. The two callbacks hide
 * the loading overlay and, on success, pop the back stack. Picking a country switches between the
 * Polish and the foreign postcode field, and the country, group ticks, checkbox and loaded flag
 * survive recreation through the saved state.
 */
package pl.cyrelor.addressbook.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyvarix.common.views.CountryTextViewWrapper;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.adapters.GroupsSpinnerAdapter;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.requests.PostContactRequest;
import pl.cyrelor.addressbook.rest.requests.PutContactRequest;
import pl.cyrelor.addressbook.rest.responses.PostContactResponse;
import pl.cyrelor.addressbook.views.MultiSpinner;

public class AddEditContactFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the contact id. A null id puts the fragment in add mode and a non-null id
     * in edit mode.
     */
    protected static final String CONTACT_ID_PASSER = "contact_id_passer";
    /**
     * Argument key read in onCreate with a default of false. newInstance does not set it.
     */
    protected static final String ADDING_ALLOWED_PASSER = "adding_allowed_passer";
    /**
     * Loader id for the single-contact query. The groups loader uses 1103 in initLoader,
     * onCreateLoader and onLoadFinished, and all three must match.
     */
    private static final int LOADER_SINGLE_CONTACT = 1102;
    /**
     * Saved-state key for the adapter's group list, including the user's ticks.
     */
    private static final String GROUPS_PASSER = "groups_passer";
    private static final String SAVE_CONTACT_PASSER = "save_contact_passer";
    private static final String COUNTRY_PASSER = "country_passer";
    private static final String CONTACT_LOADED_PASSER = "contact_loaded_passer";

    private EditText firstNameEt;

    private EditText lastNameEt;

    private EditText streetEt;

    private EditText houseNoEt;

    private EditText cityEt;

    private EditText zipCodeEt;

    private EditText foreignZipCodeEt;

    private EditText flatNoEt;

    private EditText companyEt;

    private EditText titleEt;

    private GroupsSpinnerAdapter groupsAdapter;

    /**
     * When true, onActivityCreated makes the save-in-address-book checkbox visible.
     */
    protected boolean isAddingAllowed;

    private MultiSpinner groupsSpinner;

    protected TextView cyvarixIdTv;

    protected CheckBox addContactCb;

    protected View loaderOverlay;

    /**
     * Null means adding. It also picks POST or PUT, the toolbar title, and whether the contact
     * loader starts.
     */
    protected String contactId;

    /**
     * Kept so a repeated offline tap cancels the toast already showing instead of queueing another
     * one.
     */
    private Toast offlineToast;

    private CountryTextViewWrapper countryWrapper;

    private AutoCompleteTextView userCountry;

    /**
     * The edited contact's e-mail: the form has no field for it, but a PUT must send it back.
     */
    private String email;

    /**
     * Set once the stored contact has been put into the form, so a redelivered cursor does not
     * overwrite the user's edits.
     */
    private boolean contactLoaded;

    public AddEditContactFragment() {
    }

    /**
     * Pass null to open an empty form for adding a contact.
     */
    public static AddEditContactFragment newInstance(String contactId) {
        AddEditContactFragment fragment = new AddEditContactFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_ID_PASSER, contactId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments must be set, as newInstance does. getArguments() returns null otherwise, and
        // this line would throw.
        contactId = getArguments().getString(CONTACT_ID_PASSER, null);
        isAddingAllowed = getArguments().getBoolean(ADDING_ALLOWED_PASSER, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.addcontact_fragment, null);
        titleEt = (EditText) view.findViewById(R.id.title);
        firstNameEt = (EditText) view.findViewById(R.id.first_name);
        lastNameEt = (EditText) view.findViewById(R.id.last_name);
        streetEt = (EditText) view.findViewById(R.id.street);
        houseNoEt = (EditText) view.findViewById(R.id.bld_no);
        flatNoEt = (EditText) view.findViewById(R.id.apt_no);
        cityEt = (EditText) view.findViewById(R.id.city);
        userCountry = (AutoCompleteTextView) view.findViewById(R.id.country);
        zipCodeEt = (EditText) view.findViewById(R.id.zipcode);
        foreignZipCodeEt = (EditText) view.findViewById(R.id.foreign_zipcode);
        companyEt = (EditText) view.findViewById(R.id.company);

        loaderOverlay = view.findViewById(R.id.loading_overlay);
        groupsSpinner = (MultiSpinner) view.findViewById(R.id.groups);
        cyvarixIdTv = (TextView) view.findViewById(R.id.cyvarixId);
        addContactCb = (CheckBox) view.findViewById(R.id.save_in_address_book);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored so that form contents brought back after recreation are not overwritten when
        // the contact cursor arrives again.
        contactLoaded = savedInstanceState != null && savedInstanceState.getBoolean(CONTACT_LOADED_PASSER, false);
        if (contactId != null) {
            getLoaderManager().initLoader(LOADER_SINGLE_CONTACT, null, this);
        }
        // groups loader
        getLoaderManager().initLoader(1103, null, this);

        // The cast requires the host activity to be a CommonBaseActivity. Its content manager also
        // runs the save requests.
        countryWrapper = new CountryTextViewWrapper(getActivity(), userCountry, ((CommonBaseActivity) getActivity()).getContentManager());
        countryWrapper.setCountrySelectedListener(new CountryTextViewWrapper.CountrySelectedListener() {
            @Override
            public void onCountrySelected(Country country) {
                // Each country the user picks shows the Polish postcode field only for Poland and
                // the foreign one otherwise.
                setPolishCodeVisibility(country.countryId.equals(Country.getPoland().countryId));
            }
        });

        groupsAdapter = new GroupsSpinnerAdapter(getActivity());
        groupsSpinner.setAdapter(groupsAdapter);
        // On recreation the country, the group list with its ticks and the checkbox come back from
        // the bundle. A fresh form starts with Poland. Restoring the groups here matters because
        // onLoadFinished copies the ticks from whatever the adapter already shows.
        if (savedInstanceState != null) {
            Country country = (Country) savedInstanceState.getSerializable(COUNTRY_PASSER);
            if (country != null) {
                countryWrapper.setCountryWithId(country.countryId);
            }
            groupsAdapter.setGroups((ArrayList<GroupDetails>) savedInstanceState.getSerializable(GROUPS_PASSER));
            addContactCb.setChecked(savedInstanceState.getBoolean(SAVE_CONTACT_PASSER, false));
        } else {
            countryWrapper.setCountryWithId(Country.getPoland().countryId);
        }

        if (isAddingAllowed) {
            addContactCb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ToolbarDistributor) getActivity()).getToolbar().setTitle(contactId == null ?
                R.string.title_fragment_add_contact :
                R.string.title_fragment_edit_contact);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(COUNTRY_PASSER, countryWrapper.getCountry());
        outState.putSerializable(GROUPS_PASSER, groupsAdapter.getGroups());
        outState.putBoolean(SAVE_CONTACT_PASSER, addContactCb.isChecked());
        // contactLoaded is saved so the one-time fill in onLoadFinished is not repeated after
        // recreation.
        outState.putBoolean(CONTACT_LOADED_PASSER, contactLoaded);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item is consumed in every case: offline it shows a toast, an invalid form sends
        // nothing, and a valid form starts a request.
        if (item.getItemId() == R.id.action_save) {
            if (CommonUtils.isOnline(getActivity())) {
                if (validateForm()) {
                    // The overlay stays up until one of the callbacks hides it.
                    loaderOverlay.setVisibility(View.VISIBLE);
                    // A null id posts a new contact; otherwise the same form data is sent as a PUT
                    // for the edited contact.
                    if (contactId == null) {
                        ((CommonBaseActivity) getActivity()).getContentManager().execute(new PostContactRequest(getActivity(), generateAddress()), "SEND_CONTACT_CACHE_KEY", -1L, new SendContactCallback());
                    } else {
                        ((CommonBaseActivity) getActivity()).getContentManager().execute(new PutContactRequest(getActivity(), generateAddress()), "SEND_CONTACT_CACHE_KEY", -1L, new PutContactCallback());
                    }
                }
            } else {
                showOfflineToast();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling the previous toast keeps only one offline message on screen however often save is
     * tapped.
     */
    private void showOfflineToast() {
        if (offlineToast != null) {
            offlineToast.cancel();
        }
        offlineToast = Toast.makeText(getActivity(), R.string.offline_addressbook, Toast.LENGTH_LONG);
        offlineToast.show();
    }

    protected void hideKeyboard() {
        // The current focus can be null, and getActivity() is null once the fragment is detached.
        // Either case skips hiding the keyboard.
        if (getActivity() != null && getActivity().getCurrentFocus() != null)  {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Handles the POST result. Each callback does nothing when getActivity() is null, so a reply
     * that arrives after the fragment is detached touches no views.
     */
    private class SendContactCallback implements RequestListener<PostContactResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_not_added, Toast.LENGTH_LONG).show();
                loaderOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRequestSuccess(PostContactResponse result) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_added, Toast.LENGTH_LONG).show();
                loaderOverlay.setVisibility(View.GONE);
                hideKeyboard();
                // Leaving via the back stack returns the user to the screen that opened the form.
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Handles the PUT result. Failure reuses the not-added message, and success shows the updated
     * message.
     */
    private class PutContactCallback implements RequestListener<HttpStatus> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_not_added, Toast.LENGTH_LONG).show();
                loaderOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRequestSuccess(HttpStatus result) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_updated, Toast.LENGTH_SHORT).show();
                loaderOverlay.setVisibility(View.GONE);
                hideKeyboard();
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Exactly one of the two postcode fields is visible at a time.
     */
    private void setPolishCodeVisibility(boolean isPolishCode) {
        zipCodeEt.setVisibility(isPolishCode ? View.VISIBLE : View.GONE);
        foreignZipCodeEt.setVisibility(isPolishCode ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the request body from the current fields. The postcode comes from the field that
     * matches the selected country: Poland reads zipCodeEt and any other country reads
     * foreignZipCodeEt. It calls getCountry() without a null check, so it runs only after
     * validateForm. email is the value kept from the contact cursor, or null when adding.
     * groupDetails carries the adapter's current ticks.
     */
    public Address generateAddress() {
        Address address = new Address();
        address.id = contactId;
        address.title = titleEt.getText().toString();
        address.firstName = firstNameEt.getText().toString();
        address.lastName = lastNameEt.getText().toString();
        address.street = streetEt.getText().toString();
        address.houseNo = houseNoEt.getText().toString();
        address.flatNo = flatNoEt.getText().toString();
        address.city = cityEt.getText().toString();
        address.zipCode = (countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId) ?
                zipCodeEt : foreignZipCodeEt).getText().toString();
        address.countryCode = countryWrapper.getCountry().countryId;
        address.companyName = companyEt.getText().toString();
        // The mailbox id is the text that loadContact put into cyvarixIdTv.
        address.mailboxId = cyvarixIdTv.getText().toString();
        address.email = email;
        address.groupDetails = groupsAdapter.getGroups();

        return address;
    }

    /**
     * Runs every check without stopping early so each field can show its own error. The postcode
     * is checked only when it has more than one character. For example, an empty postcode or "1"
     * passes, while "12" is checked with the rule for the selected country. A null country is
     * handled as a foreign country.
     */
    public boolean validateForm() {
        boolean isValid = true;

        boolean isPolishCode = countryWrapper.getCountry() != null && countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId);
        if (isPolishCode ?
                zipCodeEt.getText().toString().length() > 1 && !CommonUtils.validatePostCode(zipCodeEt, getActivity()) :
                foreignZipCodeEt.getText().toString().length() > 1 && !CommonUtils.isFieldFilled(foreignZipCodeEt, getActivity())) {
            isValid = false;
        }

        // every check runs so that each field gets its own error
        boolean isOneFilled = CommonUtils.isOneOfFieldsFilled(firstNameEt, lastNameEt, companyEt, getActivity());
        boolean isCountrySet = CommonUtils.checkRequiredField(userCountry, getActivity(), countryWrapper.getCountry());
        // The result is valid only when a name or company is filled, the postcode passes, and a
        // country is set.
        return isOneFilled && isValid && isCountrySet;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_SINGLE_CONTACT:
                // Selects the edited contact's row by id, passed as a bound selection argument.
                return new CursorLoader(getActivity(), AddressProvider.URI.QUERY_CONTACT_URI, null, "contacts.id=?", new String[]{contactId}, null);
            case 1103:
                // The fourth column is a computed SQL expression aliased group_selected, which
                // onLoadFinished reads as 1 or 0.
                String[] projection = {
                        "groups.id",
                        "groups.name",
                        "groups.date_created",
                        getGroupSelectedAlias(contactId)
                };
                return new CursorLoader(getActivity(), AddressProvider.URI.QUERY_GROUPS_URI, projection, null, null, null);
            default:
                break;
        }
        // An unknown loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_SINGLE_CONTACT:
                // When the contact is not found, the form is left untouched.
                if (data.getCount() == 0) {
                    return;
                }
                data.moveToFirst();
                Address address = new Address();
                address.firstName = data.getString(data.getColumnIndex("first_name"));
                address.lastName = data.getString(data.getColumnIndex("surname"));
                address.street = data.getString(data.getColumnIndex("street"));
                address.houseNo = data.getString(data.getColumnIndex("house_no"));
                address.flatNo = data.getString(data.getColumnIndex("flat_no"));
                address.city = data.getString(data.getColumnIndex("city"));
                address.countryCode = data.getString(data.getColumnIndex("country_code"));
                address.zipCode = data.getString(data.getColumnIndex("postal_code"));
                address.companyName = data.getString(data.getColumnIndex("company_name"));
                address.mailboxId = data.getString(data.getColumnIndex("mailbox_id"));
                address.title = data.getString(data.getColumnIndex("title"));
                // email is taken on every delivery, even when the form is not refilled, so a PUT
                // carries the stored value.
                email = data.getString(data.getColumnIndex("email"));

                // The form is filled only once, so a later reload of the cursor does not discard
                // the user's edits.
                if (!contactLoaded) {
                    loadContact(address);
                    contactLoaded = true;
                }
                break;
            case 1103:
                // An empty groups cursor leaves the adapter's current list in place.
                if (data.getCount() == 0) {
                    return;
                }
                ArrayList<GroupDetails> groups = new ArrayList<>();
                ArrayList<GroupDetails> shownGroups = groupsAdapter.getGroups();
                // The cursor is moved before the first row, so moveToNext visits every row
                // starting with the first, even when a cursor is delivered again.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    GroupDetails group = new GroupDetails();
                    group.id = data.getString(data.getColumnIndex("id"));
                    group.name = data.getString(data.getColumnIndex("name"));
                    group.dateCreated = data.getString(data.getColumnIndex("date_created"));
                    // The EXISTS expression yields 1 when the contact is in this group.
                    group.selected = data.getInt(data.getColumnIndex("group_selected")) == 1;
                    // A cursor delivered again keeps the ticks already shown (restored or changed).
                    if (shownGroups != null) {
                        for (GroupDetails shown : shownGroups) {
                            // A tick already shown wins over the database value. For example, a
                            // group stored as selected that the user unticked before rotating
                            // stays unticked.
                            if (shown.id.equals(group.id)) {
                                group.selected = shown.selected;
                            }
                        }
                    }

                    groups.add(group);
                }
                // Ties the cursor to the groups URI so that changes notified there make the loader
                // deliver a fresh cursor.
                data.setNotificationUri(getActivity().getContentResolver(), AddressProvider.URI.QUERY_GROUPS_URI);
                groupsAdapter.setGroups(groups);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing to release: both cursors are copied into plain objects in onLoadFinished and are not
     * kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns a column expression that is true when a contacts_in_groups row links the given
     * contact to the current group row. For example, the id O'Brien becomes 'O''Brien' in the SQL.
     * A null id is turned into the text null by String.valueOf.
     */
    private String getGroupSelectedAlias(String contactId) {
        // quotes are doubled so the id stays inside the SQL string literal
        return "EXISTS(SELECT NULL FROM contacts, contacts_in_groups WHERE contacts.id=contacts_in_groups.address_id AND contacts_in_groups.group_id=groups.id AND contacts.id = '"
                + String.valueOf(contactId).replace("'", "''") + "') AS group_selected";
    }

    /**
     * Copies a stored contact into the form. countryCode must be non-null because equals is called
     * on it. The postcode goes into the field that matches the country, and that field is made
     * visible.
     */
    private void loadContact(Address address) {
        firstNameEt.setText(address.firstName);
        lastNameEt.setText(address.lastName);
        streetEt.setText(address.street);
        houseNoEt.setText(address.houseNo);
        flatNoEt.setText(address.flatNo);
        cityEt.setText(address.city);
        titleEt.setText(address.title);
        if (address.countryCode.equals(Country.getPoland().countryId)) {
            zipCodeEt.setText(address.zipCode);
            setPolishCodeVisibility(true);
        } else {
            foreignZipCodeEt.setText(address.zipCode);
            setPolishCodeVisibility(false);
        }
        // The country field is set after the postcode so the text view shows the stored country.
        countryWrapper.setCountryWithId(address.countryCode);
        companyEt.setText(address.companyName);
        cyvarixIdTv.setText(address.mailboxId);
    }
}
