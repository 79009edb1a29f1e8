/*
 * Shows a form for entering or editing one recipient, validates it, and hands the result to the
 * hosting ReverseActivity, optionally also posting it as a contact to the address book service. A
 * recipient passed through newInstance is read from the arguments and edited in place; otherwise a
 * new Recipient is built on submit. Views are inflated in onCreateView, and listeners, the country
 * wrapper and the form contents are set up afterwards in onActivityCreated. Submitting, from the
 * accept menu item or the Done key on the city field, runs isRecipientDataValid and then
 * saveRecipientData, which either closes the sub-fragment at once or waits for ContactCallback.
 * Login and contact picking use startActivityForResult and return through onActivityResult, keyed
 * by the request-code constants.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.activities.BaseActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.rest.CyvarixBaseSpiceService;
import pl.cyvarix.common.utils.UTF16TextWatcher;
import pl.cyvarix.common.views.CountryTextViewWrapper;
import pl.cyvarix.common.views.ProgressDialog;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.requests.PostContactRequest;
import pl.cyrelor.addressbook.rest.responses.PostContactResponse;
import pl.renririo.neokartka.R;

/**
 * The host activity must be an AppCompatActivity, a BaseActivity and a ReverseActivity, because
 * getActivity() is cast to each of these in different methods.
 */
public class RecipientDetailsFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the recipient; a missing or null value means a
     * new recipient is being created.
     */
    private static final String ARG_RECIPIENT = "recipient";
    /**
     * Saved-state keys for the chosen country and the checkbox visibility, read back in
     * onActivityCreated in place of refilling the form from the recipient.
     */
    private static final String COUNTRY_PASSER = "country_passer";
    private static final String CBOX_VISIBILITY_PASSER = "cbox_visibility_passer";

    /**
     * Bound to the fragment's attachment: created and started in onAttach, stopped in onDetach.
     */
    private SpiceManager contentManager;
    /**
     * Request codes for startActivityForResult. REQUEST_CONTACT picks a contact, LOG_IN logs in
     * before picking one, and LOGGED_IN logs in after the save checkbox is ticked without an
     * account.
     */
    public static final int REQUEST_CONTACT = 11;
    public static final int LOG_IN = 12;
    public static final int LOGGED_IN = 13;

    /**
     * Shown while the contact is being posted and dismissed by ContactCallback on either outcome.
     */
    ProgressDialog progressDialog;

    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText companyEt;
    private EditText streetEt;
    private EditText bldEt;
    private EditText aptEt;
    private EditText zipCodeEt;
    private EditText foreignZipCodeEt;
    private EditText cityEt;
    private EditText salutationEt;
    private AutoCompleteTextView countryEt;
    /**
     * When ticked at submit time, the recipient is also posted to the address book.
     */
    private CheckBox saveInAddressBook;
    private View addFromContacts;

    private InputMethodManager inputManager;
    private CountryTextViewWrapper countryWrapper;
    private Recipient recipient;

    /**
     * Whether the save-to-address-book checkbox is shown. It becomes false when a recipient came
     * from the arguments or from a picked contact, and it survives recreation through the saved
     * state.
     */
    private boolean isCheckBoxVisible = true;

    /**
     * Pass null to create a new recipient. Both the action bar title and the initial checkbox
     * visibility depend on whether this value is null.
     */
    public static RecipientDetailsFragment newInstance(Recipient recipient) {
        RecipientDetailsFragment fragment = new RecipientDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECIPIENT, recipient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and the accept item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // A new SpiceManager is made on each attach and started with the activity, paired with
        // shouldStop in onDetach.
        contentManager = new SpiceManager(CyvarixBaseSpiceService.class);
        contentManager.start(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        contentManager.shouldStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole Country is saved, but only its countryId is used on restore, through
        // setCountryWithId.
        outState.putSerializable(COUNTRY_PASSER, countryWrapper.getCountry());
        outState.putBoolean(CBOX_VISIBILITY_PASSER, isCheckBoxVisible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters from the container are not applied
        // to the root view.
        View view = inflater.inflate(R.layout.fragment_recipient_details, null);

        // the recipient field is only assigned later, so read it from the arguments here
        Recipient argRecipient = getArguments() != null ? (Recipient) getArguments().getSerializable(ARG_RECIPIENT) : null;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(argRecipient == null ? R.string.recipients_details_title : R.string.edit_recipients_details_title);

        addFromContacts = view.findViewById(R.id.add_from_contacts);
        salutationEt = (EditText) view.findViewById(R.id.salutation);
        firstNameEt = (EditText) view.findViewById(R.id.first_name);
        lastNameEt = (EditText) view.findViewById(R.id.last_name);
        companyEt = (EditText) view.findViewById(R.id.company);
        streetEt = (EditText) view.findViewById(R.id.street);
        bldEt = (EditText) view.findViewById(R.id.bld_no);
        aptEt = (EditText) view.findViewById(R.id.apt_no);
        zipCodeEt = (EditText)view.findViewById(R.id.zipcode);
        foreignZipCodeEt = (EditText) view.findViewById(R.id.foreign_zipcode);
        cityEt = (EditText)view.findViewById(R.id.city);
        countryEt = (AutoCompleteTextView)view.findViewById(R.id.country);
        saveInAddressBook = (CheckBox) view.findViewById(R.id.saveInAddressBook);
        // The Done action on the city field submits the form just like the accept menu item; any
        // other action returns false so default handling still runs.
        cityEt.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitForm();
                return true;
            }
            return false;
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Shows the up arrow; setHomeButtonEnabled(false) is applied after it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        addFromContacts.setOnClickListener(v -> addRecipientFromContacts());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setText(getString(R.string.saving_contact));

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // One watcher instance is shared by the eight free-text fields; the zip code and country
        // fields are not given it.
        UTF16TextWatcher textWatcher = new UTF16TextWatcher(getActivity());
        salutationEt.addTextChangedListener(textWatcher);
        firstNameEt.addTextChangedListener(textWatcher);
        lastNameEt.addTextChangedListener(textWatcher);
        companyEt.addTextChangedListener(textWatcher);
        streetEt.addTextChangedListener(textWatcher);
        bldEt.addTextChangedListener(textWatcher);
        aptEt.addTextChangedListener(textWatcher);
        cityEt.addTextChangedListener(textWatcher);

        // The wrapper runs its requests through the BaseActivity's content manager rather than
        // this fragment's own manager.
        countryWrapper = new CountryTextViewWrapper(getActivity(), countryEt, ((BaseActivity) getActivity()).getContentManager());

        // A recipient passed in is edited in place; when one is passed the checkbox starts
        // hidden.
        if (getArguments() != null) {
            recipient = (Recipient) getArguments().getSerializable(ARG_RECIPIENT);
            isCheckBoxVisible = recipient == null;
        }

        // On recreation only the country and the checkbox visibility come from saved state.
        // fillFormWithRecipient is skipped so the recipient's stored values do not overwrite what
        // the user has typed since.
        if (savedInstance != null) {
            Country country = (Country) savedInstance.getSerializable(COUNTRY_PASSER);
            countryWrapper.setCountryWithId(country.countryId);

            isCheckBoxVisible = savedInstance.getBoolean(CBOX_VISIBILITY_PASSER, true);
        } else {
            fillFormWithRecipient();
        }

        // A logged-in user gets the checkbox ticked by default. setCheckBoxVisibility, called
        // next, unticks it again when the checkbox is hidden, so an edited recipient is not saved
        // to the address book.
        if(AccountUtils.isLogged(getActivity())) {
            saveInAddressBook.setChecked(true);
        }

        setCheckBoxVisibility();

        // Registered only after the defaults above are applied, so the programmatic
        // setChecked(true) does not start a login. Ticking the box without a login opens
        // LoginActivity, and onActivityResult sets the box to match the result.
        saveInAddressBook.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if(isChecked && !AccountUtils.isLogged(getActivity())) {
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGGED_IN);
            }
        });

        // Selecting Poland shows the fixed-format Polish zip field; any other country shows the
        // free-form foreign field.
        countryWrapper.setCountrySelectedListener(country -> {
            boolean isPoland = country.countryId.equals(Country.getPoland().countryId);
            setPolishCodeVisiblity(isPoland);
        });
    }

    /**
     * Auto-fill form with data from recipient
     */
    private void fillFormWithRecipient() {
        // company and aptNo are only written when not null, so the fields stay empty otherwise.
        // The zip code goes to the Polish or the foreign field according to countryCode, the same
        // split fillRecipientWithData reads back. With no recipient the country defaults to
        // Poland.
        if(recipient != null) {
            salutationEt.setText(recipient.prefix);
            firstNameEt.setText(recipient.firstName);
            lastNameEt.setText(recipient.lastName);
            if(recipient.company != null) {
                companyEt.setText(recipient.company);
            }
            streetEt.setText(recipient.street);
            bldEt.setText(recipient.bldNo);
            if(recipient.aptNo != null) {
                aptEt.setText(recipient.aptNo);
            }
            cityEt.setText(recipient.city);
            countryWrapper.setCountryWithId(recipient.country.countryId);
            if (recipient.countryCode.equals(Country.getPoland().countryId)) {
                zipCodeEt.setText(recipient.code);
            } else {
                foreignZipCodeEt.setText(recipient.code);
            }
        } else {
            countryWrapper.setCountryWithId(Country.getPoland().countryId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item is passed to super, but the method still reports it as not handled.
        if (item.getItemId() == R.id.accept) {
            submitForm();
            return true;
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The focused view's window token is needed to hide the keyboard, so nothing is done when
        // no view has focus.
        if(getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     *  Set visibility for Polish/Foreign ZipCode EditTexts
     */
    private void setPolishCodeVisiblity(boolean visible) {
        // The two zip fields are mutually exclusive: true shows the Polish field and hides the
        // foreign one, false does the reverse.
        zipCodeEt.setVisibility(visible ? View.VISIBLE : View.GONE);
        foreignZipCodeEt.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     *  Opens AdrrBk Log in screen if absent Account else Contacts list
     */
    private void addRecipientFromContacts() {
        // Without an account, login is started under LOG_IN, and onActivityResult opens the
        // contact list once login succeeds.
        if (AccountUtils.getAccount(getActivity()) != null) {
            startActivityForResult(
                    new Intent(getActivity(), ContactsActivity.class), REQUEST_CONTACT);
        } else {
            startActivityForResult(
                    new Intent(getActivity(), LoginActivity.class), LOG_IN);
        }
    }

    /**
     *  Sumbits form press, if data is correct, saves recipient data.
     *  In case of incorrect data display Toast with notification
     */
    private void submitForm() {
        // Validation has already put an error on each bad field; the toast only gives a general
        // prompt to correct the form.
        if (isRecipientDataValid()) {
            saveRecipientData();
        } else {
            Toast.makeText(getActivity(),
                    R.string.correct_form, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks if recipient data is valid; either company name or both first name
     * and last name must not be empty, address fields must be filled in
     * @return True if data is valid
     */
    private boolean isRecipientDataValid() {
        // Every check runs even after one has failed, so all errors appear at once. Example:
        // company empty, first name filled, last name empty. The company error is set, then
        // cleared in the first-name branch, and then only the last name keeps an error, giving a
        // result of false.
        boolean result = true;
        //adds check for name or company
        if (companyEt.getText().toString().trim().length() < 1) {
            companyEt.setError(getString(R.string.error_name_or_company));
            if (firstNameEt.getText().toString().trim().length() < 1) {
                firstNameEt.setError(getString(R.string.error_name_or_company));
                result = false;
            } else {
                companyEt.setError(null);
                firstNameEt.setError(null);
            }

            if (lastNameEt.getText().toString().trim().length() < 1) {
                lastNameEt.setError(getString(R.string.error_name_or_company));
                result = false;
            } else {
                companyEt.setError(null);
                lastNameEt.setError(null);
            }
        } else {
            companyEt.setError(null);
            firstNameEt.setError(null);
            lastNameEt.setError(null);
        }

        if (isFieldEmpty(streetEt)) {
            result = false;}

        if (isFieldEmpty(bldEt)) {
            result = false;}

        if (isFieldEmpty(cityEt)) {
            result = false;}

        if (!countryWrapper.isValidCountrySelected()) {
            result = false;
        }
        if (!isPostCodeValid()) {
            result = false;
        }

        // This cross-recipient check adds a toast and a country-field error on top of any
        // per-field errors.
        if(!isAllRecipientsSameCountry(countryEt)) {
            String errorValue = determineErrorValue(countryEt.getText().toString());
            Toast.makeText(getActivity(), errorValue, Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Checks if send recipients are from same country
     * @param field country country where recipient is located
     * @return true if there are no other recipients, recipients are from same country,
     * or neither the first recipient nor this one is in Poland
     */
    private boolean isAllRecipientsSameCountry(EditText field) {
        // The field's display text is compared against countryName values, not country ids.
        String countryId = field.getText().toString();
        List<Recipient> recipients = ((ReverseActivity) getActivity()).getRecipients();

        // With no recipients yet, any country is accepted.
        if(recipients == null || recipients.isEmpty() || recipients.size() < 1)
            return true;

        // One existing recipient while one is being edited is taken to be that same recipient, so
        // its country may change freely.
        if(recipients.size() == 1 && recipient != null)
            return true;

        // Matching the first recipient's country always passes, so the first recipient sets the
        // reference for the rest.
        if(recipients.get(0).country != null && recipients.get(0).country.countryName.equals(countryId))
            return true;

        // A mismatch is otherwise accepted only when neither country is Poland. Example: Germany
        // first and France now passes, while Germany first and Poland now fails, as does Poland
        // first and any other country now.
        return recipients.get(0).country != null
                && !recipients.get(0).country.countryName.equals(Country.getPoland().countryName)
                && !countryId.equals(Country.getPoland().countryName);
    }

    /**
     * Determines error Value, depending on first destination
     * @param countryId country of validated recipient
     * @return string with proper error message
     */
    private String determineErrorValue(String countryId) {
        // Also marks the country field as a side effect. A recipient in Poland gets the message
        // for the abroad case, because the other recipients are abroad. Any other country gets the
        // Poland message.
        countryEt.setError(getString(R.string.error_wrong_destination));
        if (countryId.equals(Country.getPoland().countryName)) {
            return getActivity().getString(R.string.country_abroad_error);
        } else {
            return getActivity().getString(R.string.country_poland_error);
        }
    }

    /**
     * Checks if there is nothing in field, displays error if it is empty
     * otherwise remove previous error( if any )
     * @param field EditText to validate
     * @return  true if field is empty else false
     */
    private boolean isFieldEmpty(EditText field) {
        // Trimming means a field holding only whitespace counts as empty and gets the error.
        if (field.getText().toString().trim().length() < 1) {
            field.setError(getString(R.string.error_empty));
            return true;
        } else {
            field.setError(null);
            return false;
        }
    }

    /**
     * Checks if zip code is written correctly. For Poland accepts
     * XX-XXX, otherwise accepts from 1 to 10 characters.
     * @return true if zipcode is valid.
     */
    private boolean isPostCodeValid() {
        // The Polish field and the foreign field are validated separately, and only the one
        // matching the selected country is checked.
        boolean result = false;

        if (countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId)) {
            // FOR POLAND

            String postCode = zipCodeEt.getText().toString();
            // Length must be exactly six, so "00950" fails here before any character is examined.
            if (postCode.length() != 6) {
                result = false;
            } else {
                for (int i=0; i<postCode.length(); i++) {
                    char c = postCode.charAt(i);

                    boolean isDigit = (c >= '0' && c <= '9');

                    // Index 2 must be a non-digit and every other index a digit. "00-950" passes;
                    // "009-50" fails at index 2. The third character may be any non-digit, not
                    // only a hyphen.
                    if ( (i == 2 && isDigit) || (i != 2 && !isDigit) ) {
                        zipCodeEt.setError(getString(R.string.error_wrong_format));
                        return false;
                    }
                }

                result = true;
            }

            // The early return inside the loop sets its own error; this block covers the length
            // failure and the success path.
            if (result == true) {
                zipCodeEt.setError(null);
            } else {
                zipCodeEt.setError(getString(R.string.error_wrong_format));
            }

        } else {
            // FOR OUTSIDE POLAND
            String postCode = foreignZipCodeEt.getText().toString();

            // The text is not trimmed, so spaces count toward the limit of one to ten characters.
            if (postCode.length() > 0 && postCode.length() <= 10) {
                foreignZipCodeEt.setError(null);
                result = true;
            } else {
                foreignZipCodeEt.setError(getString(R.string.error_wrong_format));
                result = false;
            }
        }

        return result;
    }

    /**
     * Saves recipient to list depending whether recipient already exist or not,
     * if save in Address book is checked save contact in Address Book.
     */
    private void saveRecipientData() {
        // The new Recipient is stored in the field, so a second submit from the same form updates
        // it instead of adding a duplicate.
        if(recipient == null) {
            recipient = fillRecipientWithData(new Recipient());
            ((ReverseActivity) getActivity()).addRecipient(recipient);
        } else {
            recipient = fillRecipientWithData(recipient);
            ((ReverseActivity) getActivity()).updateRecipient(recipient);
        }

        // When saving to the address book, the sub-fragment is closed only by ContactCallback on
        // success. On failure the form stays open with a toast, and the recipient has already been
        // added or updated in the activity.
        if (saveInAddressBook.isChecked()) {
            Address contact = new Address();
            if (recipient != null) {
                contact.title = recipient.prefix;
                contact.firstName = recipient.firstName;
                contact.lastName = recipient.lastName;
                contact.companyName = recipient.company;
                contact.street = recipient.street;
                contact.houseNo = recipient.bldNo;
                contact.flatNo = recipient.aptNo;
                contact.zipCode = recipient.code;
                contact.city = recipient.city;
                contact.countryCode = recipient.countryCode;

                progressDialog.show();
                ((ReverseActivity) getActivity()).getContentManager()
                        .execute(new PostContactRequest(getActivity(), contact),
                                "SEND_CONTACT_CACHE_KEY", -1L,
                                new ContactCallback());
            }
        } else {
            ((ReverseActivity) getActivity()).closeSubFragment();
        }
    }

    /**
     * Mutates and returns the same object. Empty fields become empty strings rather than null, and
     * the zip code is read from the Polish or foreign field using the same Poland test that picks
     * the visible field.
     */
    private Recipient fillRecipientWithData(Recipient recipient) {
        recipient.prefix = salutationEt.getText().toString();
        recipient.firstName = firstNameEt.getText().toString();
        recipient.lastName = lastNameEt.getText().toString();
        recipient.company = companyEt.getText().toString();
        recipient.street = streetEt.getText().toString();
        recipient.bldNo = bldEt.getText().toString();
        recipient.aptNo = aptEt.getText().toString();
        recipient.city = cityEt.getText().toString();
        recipient.country = countryWrapper.getCountry();

        if (recipient.country.countryId.equals(Country.getPoland().countryId)) {
            recipient.code = zipCodeEt.getText().toString();
        } else {
            recipient.code = foreignZipCodeEt.getText().toString();
        }

        recipient.countryCode = recipient.country != null ? recipient.country.countryId : "PL";

        return recipient;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode selects how each result from the screens opened by this fragment is handled.
        switch(requestCode) {
            case REQUEST_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    // A picked contact is already in the address book, so the checkbox is hidden,
                    // which also unticks it, before the form is filled.
                    isCheckBoxVisible = false;
                    setCheckBoxVisibility();
                    fillFormFromContact((Address) data.getExtras().getSerializable("result_contact"));
                }
                break;
            case LOG_IN:
                // After a successful login started from the contacts button, the contact list is
                // opened straight away.
                if (resultCode == Activity.RESULT_OK) {
                    startActivityForResult(
                            new Intent(getActivity(), ContactsActivity.class), REQUEST_CONTACT);
                }
            case LOGGED_IN:
                if (resultCode == Activity.RESULT_OK) {
                    // The checkbox ends up ticked only if login succeeded, so cancelling login
                    // leaves it unticked.
                    saveInAddressBook.setChecked(true);
                } else {
                    saveInAddressBook.setChecked(false);
                }
        }
    }

    /**
     * Chceckbox can be checked only if recipient's details are not from AddrBk
     */
    private void setCheckBoxVisibility() {
        // Hiding also unticks the box, so a hidden checkbox can never trigger an address book
        // save.
        if(isCheckBoxVisible) {
            saveInAddressBook.setVisibility(View.VISIBLE);
        } else {
            saveInAddressBook.setChecked(false);
            saveInAddressBook.setVisibility(View.GONE);
        }
    }


    /**
     * Fill form's recipient details with data taken from contact
     * @param contact details of chosen recipient
     */
    public void fillFormFromContact(Address contact) {
        // Each contact value is cut to the length limit from its integer resource. The display
        // names of the fields that were cut are collected here and reported together in one toast
        // at the end.
        ArrayList<String> listOfShortenFields = new ArrayList<>();

        salutationEt.setText(checkAndShortenString(contact.title,
                getResources().getInteger(R.integer.recipient_salutation_length),
                getString(R.string.shorten_salutation), listOfShortenFields));

        companyEt.setText(checkAndShortenString(contact.companyName,
                getResources().getInteger(R.integer.recipient_company_length),
                getString(R.string.shorten_company_name), listOfShortenFields));

        firstNameEt.setText(checkAndShortenString(contact.firstName,
                getResources().getInteger(R.integer.recipient_first_name_length),
                getString(R.string.shorten_first_name), listOfShortenFields));

        lastNameEt.setText(checkAndShortenString(contact.lastName,
                getResources().getInteger(R.integer.recipient_last_name_length),
                getString(R.string.shorten_last_name), listOfShortenFields));

        streetEt.setText(checkAndShortenString(contact.street,
                getResources().getInteger(R.integer.recipient_street_length),
                getString(R.string.shorten_street), listOfShortenFields));

        cityEt.setText(checkAndShortenString(contact.city,
                getResources().getInteger(R.integer.recipient_city_length),
                getString(R.string.shorten_city), listOfShortenFields));

        // The contact's countryCode decides which zip field gets the value, matching which field
        // the selected country will show.
        if(contact.countryCode.equals(Country.getPoland().countryId)) {
            zipCodeEt.setText(checkAndShortenString(contact.zipCode,
                getResources().getInteger(R.integer.recipient_zipcode_foreign_length),
                getString(R.string.shorten_zip), listOfShortenFields));
        } else {
            foreignZipCodeEt.setText(checkAndShortenString(contact.zipCode,
                    getResources().getInteger(R.integer.recipient_zipcode_foreign_length),
                    getString(R.string.shorten_zip), listOfShortenFields));
        }

        bldEt.setText(checkAndShortenString(contact.houseNo,
                getResources().getInteger(R.integer.recipient_house_no_length),
                getString(R.string.shorten_house), listOfShortenFields));

        aptEt.setText(checkAndShortenString(contact.flatNo,
                getResources().getInteger(R.integer.recipient_flat_no_length),
                getString(R.string.shorten_flat), listOfShortenFields));

        countryWrapper.setCountryWithId(contact.countryCode);

        // if any field has been shorten, show message
        if (!listOfShortenFields.isEmpty()) {
            Toast.makeText(getActivity(), getResources()
                    .getQuantityString(R.plurals.shorten_info, listOfShortenFields.size(),
                            TextUtils.join(", ", listOfShortenFields)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Checks if string is not longer than allowed, if it is shortens it
     * @param value value
     * @param maxValue maximum length
     * @param fieldName field name
     * @param listOfShortenFields list of shortened fields
     * @return shortened string
     */
    private String checkAndShortenString(String value, int maxValue, String fieldName,
                                         ArrayList<String> listOfShortenFields) {
        // Null and short values pass through unchanged. Example: maxValue 5 and "Warszawa" gives
        // "Warsz", and fieldName is added to the list.
        if (value != null && value.length() > maxValue) {
            value = value.substring(0, maxValue);
            listOfShortenFields.add(fieldName);
        }
        return value;
    }

    /**
     *  Listener of callbacks of PostContactRequest
     */
    private class ContactCallback implements RequestListener<PostContactResponse> {

        @Override
        public void onRequestFailure(SpiceException error) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_not_added,
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }

        @Override
        public void onRequestSuccess(PostContactResponse result) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.contact_added,
                        Toast.LENGTH_SHORT).show();
                // Closing happens only after a successful post; the failure path leaves the form
                // open so the user can retry or untick the box.
                progressDialog.dismiss();
                ((ReverseActivity) getActivity()).closeSubFragment();
            }
        }
    }
}
