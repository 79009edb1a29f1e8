/*
 * A form that loads the stored client profile from ProfileHelper into editable fields, validates
 * it and writes it back. onActivityCreated builds the progress dialog and the country picker
 * wrapper, locks fields by account type and auth level, and fills the form; it then restores any
 * saved country and overlay state, sets section visibility and attaches text watchers. On save,
 * the values go into ProfileHelper, or the profile is removed when the form is blank. With an
 * account, the profile is also sent through a RoboSpice request keyed by CACHE_SEND_PROFILE, whose
 * SendClientCallback dismisses the dialog. The Polish and foreign postcode fields are toggled so
 * that one of them is visible.
 */
package pl.cyvarix.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import pl.cyvarix.common.R;
import pl.cyvarix.common.activity.ClientAccountActivity;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.requests.SendClientProfileRequest;
import pl.cyvarix.common.authentication.rest.responses.SendResponse;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.UTF16TextWatcher;
import pl.cyvarix.common.views.CountryTextViewWrapper;
import pl.cyvarix.common.views.ProgressDialog;

public class EditProfileFragment extends Fragment {

    /**
     * Cache key shared by the execute call in onOptionsItemSelected and by addListenerIfPending in
     * onStart, so a send still running when the fragment is recreated is matched to a new
     * callback.
     */
    public static String CACHE_SEND_PROFILE = "cache_send_profile";
    private static final String COUNTRY_PASSER = "country_passer";
    private static final String OVERLAY_VISIBILITY = "overlay_visible";

    private EditText companyEt;
    private EditText nipEt;
    private EditText emailEt;
    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText phoneEt;
    private EditText streetEt;
    private EditText bldNoEt;
    private EditText aptNoEt;
    private EditText cityEt;
    private AutoCompleteTextView userCountry;
    private EditText zipCodeEt;
    private EditText foreignZipCodeEt;

    private View companyContainer;
    private View emailContainer;
    private ProgressDialog progressDialog;

    private CountryTextViewWrapper countryWrapper;
    private ProfileHelper profileHelper;
    private boolean countryInitialised = false;

    /**
     * Read from the arguments in onCreateView; onRequestSuccess uses it to decide whether a
     * successful send should finish the host activity.
     */
    private boolean completeMissingBuyerData = false;
    private static final String COMP_DATA_ARG = "missingDataArg";

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    /**
     * Marks the instance with COMP_DATA_ARG so that a successful send finishes the activity with
     * RESULT_OK, but only once the buyer details check passes.
     */
    public static EditProfileFragment newCompleteDataInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle editProfileArgs = new Bundle();
        editProfileArgs.putBoolean(COMP_DATA_ARG, true);
        fragment.setArguments(editProfileArgs);
        return fragment;
    }

    /**
     * onActivityCreated runs before onStart, so the progressDialog the callback dismisses already
     * exists when it is reattached here.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((CommonBaseActivity)getActivity())
                .getContentManager()
                .addListenerIfPending(SendResponse.class, CACHE_SEND_PROFILE, new SendClientCallback());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the save and clear actions never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        companyContainer = view.findViewById(R.id.company_container);
        companyEt = (EditText) view.findViewById(R.id.company);
        nipEt = (EditText) view.findViewById(R.id.nip);
        emailContainer = view.findViewById(R.id.email_container);
        emailEt = (EditText) view.findViewById(R.id.email);
        firstNameEt = (EditText) view.findViewById(R.id.first_name);
        lastNameEt = (EditText) view.findViewById(R.id.last_name);
        phoneEt = (EditText) view.findViewById(R.id.phone);
        streetEt = (EditText) view.findViewById(R.id.street);
        bldNoEt = (EditText) view.findViewById(R.id.bld_no);
        aptNoEt = (EditText) view.findViewById(R.id.apt_no);
        cityEt = (EditText) view.findViewById(R.id.city);
        userCountry = (AutoCompleteTextView) view.findViewById(R.id.country);
        zipCodeEt = (EditText) view.findViewById(R.id.zipcode);
        foreignZipCodeEt = (EditText) view.findViewById(R.id.foreign_zipcode);

        // Instances made by newInstance have no arguments, so this defaults to false.
        completeMissingBuyerData = getArguments() != null ? getArguments().getBoolean(COMP_DATA_ARG, false) : false;

        return view;
    }

    /**
     * Applies only when an account exists. A business account always has the country locked; at P3
     * it also has company, names and nip locked. Any other type at P3 loses only the names. In
     * every other case all fields stay editable.
     */
    private void determineEditAccess(String authLevel, String accountType) {
        if (AccountUtils.getAccount(getActivity()) != null) {
            if (ProfileConstants.AccountType.BUSINESS.equals(accountType)) {
                if (ProfileConstants.AuthLevel.P3.equals(authLevel)) {
                    companyEt.setEnabled(false);
                    firstNameEt.setEnabled(false);
                    lastNameEt.setEnabled(false);
                    nipEt.setEnabled(false);
                }
                userCountry.setEnabled(false);
            } else if (ProfileConstants.AuthLevel.P3.equals(authLevel)) {
                firstNameEt.setEnabled(false);
                lastNameEt.setEnabled(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to ClientAccountActivity, so this fragment may only live in that
        // activity; the title is set only when an action bar is present.
        if (((ClientAccountActivity) getActivity()).getSupportActionBar() != null) {
            ((ClientAccountActivity) getActivity()).getToolbar().setTitle(R.string.title_fragment_edit_profile);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Both countryWrapper and progressDialog are created in onActivityCreated, so this relies
        // on that having run; the Country object itself is stored, not just its id.
        savedInstanceState.putSerializable(COUNTRY_PASSER, countryWrapper.getCountry());
        savedInstanceState.putBoolean(OVERLAY_VISIBILITY, progressDialog.isShowing());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setText(getString(R.string.profile_saving));

        countryWrapper = new CountryTextViewWrapper(getActivity(), userCountry,
                ((CommonBaseActivity)getActivity()).getContentManager());
        countryWrapper.setCountrySelectedListener(new CountryTextViewWrapper.CountrySelectedListener() {
            @Override
            public void onCountrySelected(Country country) {
                // Keeps the postcode field in step with the picker: choosing Poland shows
                // zipCodeEt, and any other country shows foreignZipCodeEt.
                setPolishCodeVisibility(country.countryId.equals(Country.getPoland().countryId));
                countryInitialised = true;
            }
        });

        profileHelper = ProfileHelper.getInstance(getActivity());
        // Locking must happen after onCreateView has bound the EditTexts, which is guaranteed by
        // running in onActivityCreated.
        determineEditAccess(profileHelper.getAuthLevel(), profileHelper.getCustomerType());

        if (savedInstanceState != null) {
            // Re-shows the saving overlay after recreation; the callback reattached in onStart
            // dismisses it when the pending request ends.
            if (savedInstanceState.getBoolean(OVERLAY_VISIBILITY)) {
                progressDialog.show();
            }
        }
        loadUserData();
        if (savedInstanceState != null) {
            // Applied after loadUserData so the restored choice wins over the stored country.
            Country savedCountry = (Country) savedInstanceState.getSerializable(COUNTRY_PASSER);
            if (savedCountry != null) {
                countryWrapper.setCountryWithId(savedCountry.countryId);
                setPolishCodeVisibility(savedCountry.countryId.equals(Country.getPoland().countryId));
            }
        }
        // Runs after the restore steps, so the sections shown depend only on the current account
        // state, not on saved state.
        determineViewsVisibility();
        // Watchers are attached after the fields are filled, so the programmatic setText calls
        // above run without them.
        addTextWatchers();
    }

    private void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fills every field from ProfileHelper. The stored postcode goes into the Polish or the
     * foreign field depending on whether the stored country code equals the Poland id.
     * getCountryCode() is dereferenced, so it must not return null.
     */
    private void loadUserData() {
        companyEt.setText(profileHelper.getCompanyName());
        nipEt.setText(profileHelper.getNip());
        emailEt.setText(profileHelper.getEmail());
        firstNameEt.setText(profileHelper.getFirstName());
        lastNameEt.setText(profileHelper.getLastName());
        phoneEt.setText(profileHelper.getPhone());
        streetEt.setText(profileHelper.getStreet());
        bldNoEt.setText(profileHelper.getHouse());
        aptNoEt.setText(profileHelper.getFlat());
        cityEt.setText(profileHelper.getCity());
        if (profileHelper.getCountryCode().equals(Country.getPoland().countryId)) {
            zipCodeEt.setText(profileHelper.getZipCode());
            setPolishCodeVisibility(true);
        } else {
            foreignZipCodeEt.setText(profileHelper.getZipCode());
            setPolishCodeVisibility(false);
        }
        // The wrapper is given the stored country last, after the postcode field has already been
        // chosen from the same code.
        countryWrapper.setCountryWithId(profileHelper.getCountryCode());
    }

    /**
     * Without an account, the email section is shown. With a business account, the company section
     * is shown. validateForm relies on this, because it checks company, nip and email as required
     * only when their containers are not GONE.
     */
    private void determineViewsVisibility() {
        if (AccountUtils.getAccount(getActivity()) == null) {
            emailContainer.setVisibility(View.VISIBLE);
        } else {
            if (ProfileConstants.AccountType.BUSINESS.equals(profileHelper.getCustomerType())) {
                companyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One shared UTF16TextWatcher instance, with an empty beforeTextChanged, is attached to ten
     * fields; phone, company and nip get none.
     */
    private void addTextWatchers() {
        UTF16TextWatcher textWatcher = new UTF16TextWatcher(getActivity()) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };
        firstNameEt.addTextChangedListener(textWatcher);
        lastNameEt.addTextChangedListener(textWatcher);
        emailEt.addTextChangedListener(textWatcher);
        streetEt.addTextChangedListener(textWatcher);
        bldNoEt.addTextChangedListener(textWatcher);
        aptNoEt.addTextChangedListener(textWatcher);
        zipCodeEt.addTextChangedListener(textWatcher);
        foreignZipCodeEt.addTextChangedListener(textWatcher);
        cityEt.addTextChangedListener(textWatcher);
        userCountry.addTextChangedListener(textWatcher);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A logged-in user gets the menu without the clear action; a guest gets the variant whose
        // action_clear item leads to clearForm.
        if (AccountUtils.isLogged(getActivity())) {
            inflater.inflate(R.menu.edit_profile_menu, menu);
        } else {
            inflater.inflate(R.menu.edit_profile_menu_with_clear, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save) {
            if (validateForm()) {
                // The fields are written into ProfileHelper, or the profile is removed, before any
                // request is built, so local storage is updated even if the send later fails.
                setProfileData();
                if (AccountUtils.getAccount(getActivity()) != null) {

                    ((CommonBaseActivity) getActivity())
                            .getContentManager()
                            .execute(new SendClientProfileRequest(getActivity()), CACHE_SEND_PROFILE, -1L, new SendClientCallback());
                    // The overlay stays up until SendClientCallback dismisses it on success or
                    // failure.
                    progressDialog.show();
                } else {
                    // Without an account nothing is sent; the profile is only saved locally and
                    // the fragment pops itself off the back stack.
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                hideKeyboard();
            }
            // The event is consumed even when validation fails, so the user stays on the form with
            // the field errors visible.
            return true;
        } else if (item.getItemId() == R.id.action_clear) {
            clearForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Company and nip are left untouched, matching isFormCleared, which ignores them as well.
     */
    private void clearForm() {
        emailEt.setText("");
        firstNameEt.setText("");
        lastNameEt.setText("");
        phoneEt.setText("");
        streetEt.setText("");
        bldNoEt.setText("");
        aptNoEt.setText("");
        cityEt.setText("");
        userCountry.setText("");
        zipCodeEt.setText("");
        foreignZipCodeEt.setText("");
    }

    private void setProfileData() {
        // A form that isFormCleared judges blank deletes the stored profile instead of saving
        // empty strings. validateForm lets a guest reach this path straight away.
        if (isFormCleared()) {
            profileHelper.removeProfile();
        } else {
            profileHelper.setCompanyName(companyEt.getText().toString());
            profileHelper.setNip(nipEt.getText().toString());
            profileHelper.setEmail(emailEt.getText().toString());
            profileHelper.setFirstName(firstNameEt.getText().toString());
            profileHelper.setLastName(lastNameEt.getText().toString());
            profileHelper.setPhone(phoneEt.getText().toString());
            profileHelper.setStreet(streetEt.getText().toString());
            profileHelper.setHouse(bldNoEt.getText().toString());
            profileHelper.setFlat(aptNoEt.getText().toString());
            profileHelper.setCity(cityEt.getText().toString());
            // getCountry() is dereferenced, so a country must be selected by this point.
            profileHelper.setCountryCode(countryWrapper.getCountry().countryId);
            if (!AccountUtils.isLogged(getContext())) {
                // A guest profile is always stored as INDIVIDUAL; a logged-in user keeps the type
                // already in ProfileHelper.
                profileHelper.setCustomerType(ProfileConstants.AccountType.INDIVIDUAL);
            }
            // Only the postcode field matching the selected country is stored. For example, with
            // Poland selected, zipCodeEt's text is saved and foreignZipCodeEt is ignored.
            profileHelper.setZipCode(countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId)
                    ? zipCodeEt.getText().toString() : foreignZipCodeEt.getText().toString());

            profileHelper.saveProfile();
        }
    }

    /**
     * Keeps exactly one of the two postcode fields visible.
     */
    private void setPolishCodeVisibility(boolean poland) {
        zipCodeEt.setVisibility(poland ? View.VISIBLE : View.GONE);
        foreignZipCodeEt.setVisibility(poland ? View.GONE : View.VISIBLE);
    }

    /**
     * Each step ANDs the current field's emptiness with the previous result, so the result is true
     * only when all eleven listed fields are empty. For example, if only city holds text,
     * formCleared turns false at the cityEt line and stays false through the remaining lines.
     * Company and nip are not checked.
     */
    private boolean isFormCleared() {
        boolean formCleared = emailEt.getText().length() <= 0;
        formCleared = firstNameEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = lastNameEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = phoneEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = streetEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = bldNoEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = aptNoEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = cityEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = userCountry.getText().length() <= 0 && formCleared ? true : false;
        formCleared = zipCodeEt.getText().length() <= 0 && formCleared ? true : false;
        formCleared = foreignZipCodeEt.getText().length() <= 0 && formCleared ? true : false;
        return formCleared;
    }

    /**
     * No check returns early; every check runs, so each failing field can be flagged in one pass.
     * Only a guest with a blank form is accepted at once, and setProfileData then removes the
     * profile.
     */
    private boolean validateForm() {
        boolean isValid = true;
        if(!AccountUtils.isLogged(getActivity()) && isFormCleared()) {
            return true;
        }
        if (companyContainer.getVisibility() != View.GONE && !CommonUtils.isFieldFilled(companyEt, getActivity())) {
            isValid = false;
        }
        if (companyContainer.getVisibility() != View.GONE && !CommonUtils.validateNip(nipEt)) {
            isValid = false;
        }
        // When the email section is visible and empty, the form is invalid. Otherwise any
        // non-empty email, shown or not, must match Patterns.EMAIL_ADDRESS, and this method sets
        // the format error itself.
        if (emailContainer.getVisibility() != View.GONE && !CommonUtils.isFieldFilled(emailEt, getActivity())) {
            isValid = false;
        } else if (emailEt.getText().length() > 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailEt.getText()).matches()) {
                emailEt.setError(getString(R.string.error_wrong_format));
                isValid = false;
            }
        }

        // With Poland selected, the Polish postcode rules apply to zipCodeEt. Any other country,
        // or none selected, only requires the foreign field to be filled.
        if (countryWrapper.getCountry() != null
                && countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId)) {
            if (!CommonUtils.validatePostCode(zipCodeEt, getActivity())) {
                isValid = false;
            }
        } else {
            if (!CommonUtils.isFieldFilled(foreignZipCodeEt, getActivity())) {
                isValid = false;
            }
        }

        // Phone is optional: it is checked only when something was typed.
        if (phoneEt.getText().toString().length() > 0
                && !CommonUtils.checkPhoneNumber(phoneEt, getActivity())) {
            isValid = false;
        }
        // The business flag is passed to checkRequiredField for both name fields.
        boolean isCompanyCustomer = ProfileConstants.AccountType.BUSINESS.equals(profileHelper.getCustomerType());
        if (!CommonUtils.checkRequiredField(firstNameEt, getActivity(), isCompanyCustomer)) {
            isValid = false;
        }
        if (!CommonUtils.checkRequiredField(lastNameEt, getActivity(), isCompanyCustomer)) {
            isValid = false;
        }
        if (!CommonUtils.isFieldFilled(streetEt, getActivity())) {
            isValid = false;
        }
        if (!CommonUtils.isFieldFilled(bldNoEt, getActivity())) {
            isValid = false;
        }
        if (!CommonUtils.isFieldFilled(cityEt, getActivity())) {
            isValid = false;
        }
        // This check receives the selected Country object, which may be null when nothing has been
        // picked.
        if(!CommonUtils.checkRequiredField(userCountry, getActivity(), countryWrapper.getCountry())) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Used both for a new send and for reattaching in onStart. Each result path that can run here
     * dismisses the overlay; toasts and activity changes run only while the fragment is attached
     * to an activity.
     */
    public class SendClientCallback implements PendingRequestListener<SendResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (EditProfileFragment.this.getActivity() != null) {
                Toast.makeText(EditProfileFragment.this.getActivity(), R.string.profile_not_saved, Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
        }

        @Override
        public void onRequestSuccess(SendResponse result) {
            progressDialog.dismiss();
            ProfileHelper profileHelper = ProfileHelper.getInstance(EditProfileFragment.this.getActivity());
            if (EditProfileFragment.this.getActivity() != null) {
                Toast.makeText(EditProfileFragment.this.getActivity(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
                // In complete-data mode, a send that passes checkBuyerDetails marks the buyer data
                // correct, saves it and finishes the activity with RESULT_OK. A send that fails
                // the check shows error_details and stays on the form. Outside that mode the form
                // simply stays open.
                if (completeMissingBuyerData && profileHelper.checkBuyerDetails()) {
                    profileHelper.setBuyerDataCorrect(true);
                    profileHelper.saveProfile();
                    EditProfileFragment.this.getActivity().setResult(Activity.RESULT_OK);
                    EditProfileFragment.this.getActivity().finish();
                } else {
                    if (completeMissingBuyerData) {
                        Toast.makeText(EditProfileFragment.this.getActivity(), R.string.error_details, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onRequestNotFound() {

        }
    }
}
