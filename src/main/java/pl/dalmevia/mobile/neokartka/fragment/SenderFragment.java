/*
 * Edits the sender's name, e-mail and address in a form, validates it, and hands the result to a
 * ReverseActivity host. onActivityCreated reads the Sender from the arguments, or starts a blank
 * one. It then wires a country autocomplete whose selection switches between a Polish zip field
 * and a free-form foreign one, fills the form, restores a saved country and attaches text
 * watchers. The accept menu item runs setSender: validate, copy the form back into the same Sender
 * object, pass it to the activity, and close the subfragment. A user who is not logged in gets the
 * details saved to the local profile or is first asked by a dialog. Login status also decides the
 * header text and whether e-mail is shown and required.
 */
package pl.dalmevia.mobile.neokartka.fragment;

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
import android.widget.TextView;
import android.widget.Toast;

import pl.dalmevia.mobile.neokartka.activities.BaseActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.rest.entities.Sender;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.UTF16TextWatcher;
import pl.cyvarix.common.views.CountryTextViewWrapper;
import pl.renririo.neokartka.R;

public class SenderFragment extends Fragment implements AcceptDeclineDialog.AcceptListener {

    /**
     * Saved-state key for the selected country, which after recreation overrides the country taken
     * from the Sender.
     */
    private static final String SS_COUNTRY = "country";
    private static final String ARGS_SENDER = "sender";

    private TextView firstNameEt;
    private TextView lastNameEt;
    private TextView emailEt;
    private TextView streetEt;
    private TextView bldEt;
    private TextView aptEt;
    private TextView cityEt;
    private TextView zipCodeEt;
    private TextView foreignZipCodeEt;
    private AutoCompleteTextView countryEt;
    private TextView sectionHeader;

    private CountryTextViewWrapper countryWrapper;
    private boolean countryInitialised = false;
    /**
     * The same instance is filled by updateSenderFromForm and passed to the activity, so the
     * activity receives this object itself.
     */
    private Sender sender;

    public static SenderFragment newInstance(Sender sender) {
        SenderFragment f = new SenderFragment();
        Bundle args = new Bundle();
        // Sender may be null here; onActivityCreated substitutes a blank one.
        args.putSerializable(ARGS_SENDER, sender);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied
        // against the container.
        View v = inflater.inflate(R.layout.fragment_sender, null);
        sectionHeader = (TextView) v.findViewById(R.id.sender_details_header);
        firstNameEt = (TextView) v.findViewById(R.id.first_name);
        lastNameEt = (TextView) v.findViewById(R.id.last_name);
        emailEt = (TextView) v.findViewById(R.id.email);
        streetEt = (TextView) v.findViewById(R.id.street);
        bldEt = (TextView) v.findViewById(R.id.bld_no);
        aptEt = (TextView) v.findViewById(R.id.apt_no);
        zipCodeEt = (TextView) v.findViewById(R.id.zipcode);
        foreignZipCodeEt = (TextView) v.findViewById(R.id.foreign_zipcode);
        cityEt = (TextView) v.findViewById(R.id.city);
        countryEt = (AutoCompleteTextView) v.findViewById(R.id.country);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // profileHelper must be set before setSender or setAcceptResult run, since both use it.
        profileHelper = ProfileHelper.getInstance(getActivity());

        // getArguments() must be non-null, so the fragment has to be created through newInstance.
        sender = (Sender) getArguments().getSerializable(ARGS_SENDER);
        countryWrapper = new CountryTextViewWrapper(getActivity(), countryEt, ((BaseActivity) getActivity()).getContentManager());
        countryWrapper.setCountrySelectedListener(new CountryTextViewWrapper.CountrySelectedListener() {
            @Override
            public void onCountrySelected(Country c) {
                // Choosing Poland shows the Polish zip field and hides the foreign one; any other
                // country does the reverse.
                setPolishCodeVisibility(c.countryId.equals(Country.getPoland().countryId));
                countryInitialised = true;
            }
        });

        if (sender == null) {
            sender = new Sender();
        }
        // The form is filled before the saved state is applied, so a country restored after
        // rotation replaces the one from the Sender.
        populateForm(sender);

        if (savedInstanceState != null) {
            Country country = (Country) savedInstanceState.getSerializable(SS_COUNTRY);
            countryWrapper.setCountryWithId(country.countryId);
        }
        // Watchers are attached after every programmatic setText above, so filling the form does
        // not trigger them.
        addTextWatchers();
    }

    private void setPolishCodeVisibility(boolean visible) {
        // Exactly one of the two zip fields is visible at a time.
        zipCodeEt.setVisibility(visible ? View.VISIBLE : View.GONE);
        foreignZipCodeEt.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void addTextWatchers() {
        // One watcher instance serves all ten fields; its beforeTextChanged is overridden with an
        // empty body.
        UTF16TextWatcher watcher = new UTF16TextWatcher(getActivity()) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };
        firstNameEt.addTextChangedListener(watcher);
        lastNameEt.addTextChangedListener(watcher);
        emailEt.addTextChangedListener(watcher);
        streetEt.addTextChangedListener(watcher);
        bldEt.addTextChangedListener(watcher);
        aptEt.addTextChangedListener(watcher);
        zipCodeEt.addTextChangedListener(watcher);
        cityEt.addTextChangedListener(watcher);
        foreignZipCodeEt.addTextChangedListener(watcher);
        countryEt.addTextChangedListener(watcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden only when a view has focus, because the window token is taken
        // from that focused view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void populateForm(Sender sender) {
        sectionHeader.setText(AccountUtils.isLogged(getActivity()) ? R.string.sender_details : R.string.sender_and_buyer_details);
        firstNameEt.setText(sender.firstName);
        lastNameEt.setText(sender.lastName);
        emailEt.setText(sender.email);
        streetEt.setText(sender.street);
        bldEt.setText(sender.bldNo);
        aptEt.setText(sender.aptNo);
        cityEt.setText(sender.city);
        // The stored code goes into the Polish zip field for Poland and into the foreign field
        // otherwise, matching what updateSenderFromForm reads back.
        countryWrapper.setCountryWithId(sender.countryCode);
        if (sender.countryCode.equals(Country.getPoland().countryId)) {
            zipCodeEt.setText(sender.code);
        }
        else {
            foreignZipCodeEt.setText(sender.code);
        }
        // Logged-in users never see the e-mail field, and validateForm skips checking it for them.
        if (AccountUtils.isLogged(getActivity())) {
            emailEt.setVisibility(View.GONE);
        }
        else {
            emailEt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept) {
            setSender();
            return true;
        }
        else {
            // The superclass result is ignored, and any item other than accept reports false.
            super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Assigned in onActivityCreated.
     */
    ProfileHelper profileHelper;

    private void setSender() {
        if (validateForm()) {
            updateSenderFromForm();
            ReverseActivity act = (ReverseActivity) getActivity();
            act.setSender(sender);
            // Not logged in: either save to the profile at once or ask first. Logged in: just
            // close.
            if (!AccountUtils.isLogged(getActivity())) {
                if (!profileHelper.checkBuyerDetails()) {
                    // Closing is deferred to setAcceptResult, which runs once the user answers the
                    // dialog.
                    shouldSaveSenderInSettingDialog();
                }
                else {
                    saveSenderToProfile(profileHelper, sender);
                    ReverseActivity activity = (ReverseActivity) getActivity();
                    activity.closeSubFragment();
                }
            }
            else {
                ReverseActivity activity = (ReverseActivity) getActivity();
                activity.closeSubFragment();
            }

        }
        else {
            // The form stays open; field-level errors come from validateForm.
            Toast.makeText(getActivity(), R.string.correct_form, Toast.LENGTH_SHORT).show();
        }
    }

    private void shouldSaveSenderInSettingDialog() {
        // R.id.accept serves as the request code, which setAcceptResult checks before acting.
        AcceptDeclineDialog dialog = AcceptDeclineDialog.newInstance(getString(R.string.should_save_sender_in_settings_dialog),
                getString(R.string.payments_dialog_exit_warn_btn_ok),
                getString(R.string.payments_dialog_exit_warn_btn_cancel),
                R.id.accept);
        dialog.setAcceptListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "ShouldSaveSenderDialog");
    }

    private void updateSenderFromForm() {
        sender.firstName = firstNameEt.getText().toString();
        sender.lastName = lastNameEt.getText().toString();
        sender.email = emailEt.getText().toString();
        sender.street = streetEt.getText().toString();
        sender.bldNo = bldEt.getText().toString();
        sender.aptNo = aptEt.getText().toString();
        sender.city = cityEt.getText().toString();
        // The code is read from whichever zip field matches the selected country, so text left in
        // the hidden field is ignored.
        sender.code = countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId) ?
                zipCodeEt.getText().toString() : foreignZipCodeEt.getText().toString();
        sender.countryCode = countryWrapper.getCountry().countryId;
    }

    private void saveSenderToProfile(ProfileHelper helper, Sender sender) {
        helper.setFirstName(sender.firstName);
        helper.setLastName(sender.lastName);
        helper.setEmail(sender.email);
        helper.setStreet(sender.street);
        helper.setHouse(sender.bldNo);
        helper.setFlat(sender.aptNo);
        helper.setCity(sender.city);
        helper.setZipCode(sender.code);
        helper.setCountryCode(sender.countryCode);
        // Customer type is set to individual only for users who are not logged in.
        if (!AccountUtils.isLogged(getContext())) {
            helper.setCustomerType(ProfileConstants.AccountType.INDIVIDUAL);
        }
        // Persisted once, after all fields are set.
        helper.saveProfile();
        Toast.makeText(getActivity(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
    }

    private boolean validateForm() {
        // Every check runs even after an earlier failure, so all bad fields are marked at once.
        // The ternary only keeps isValid false once it has become false.
        boolean isValid = true;
        isValid = CommonUtils.isFieldFilled(firstNameEt, getActivity()) ? isValid : false;
        isValid = CommonUtils.isFieldFilled(lastNameEt, getActivity()) ? isValid : false;
        // For logged-in users e-mail is skipped. Otherwise it must be filled and match
        // Patterns.EMAIL_ADDRESS, so "abc" with no @ fails with a format error.
        if (AccountUtils.isLogged(getActivity()) || CommonUtils.isFieldFilled(emailEt, getActivity())) {
            if (!AccountUtils.isLogged(getActivity()) && emailEt.getText().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailEt.getText()).matches()) {
                emailEt.setError(getString(R.string.error_wrong_format));
                isValid = false;
            }
        }
        else {
            isValid = false;
        }
        isValid = CommonUtils.isFieldFilled(streetEt, getActivity()) ? isValid : false;
        isValid = CommonUtils.isFieldFilled(bldEt, getActivity()) ? isValid : false;
        isValid = CommonUtils.isFieldFilled(cityEt, getActivity()) ? isValid : false;
        isValid = countryWrapper.isValidCountrySelected() ? isValid : false;
        // For Poland the zip field goes through validatePostCode. For other countries the foreign
        // field must be filled and at most 10 characters: 10 passes, 11 fails.
        boolean isValidPostCode = countryWrapper.getCountry().countryId.equals(Country.getPoland().countryId) ?
                CommonUtils.validatePostCode(zipCodeEt, getActivity()) : (CommonUtils.isFieldFilled(foreignZipCodeEt, getActivity())
                && foreignZipCodeEt.getText().toString().length() <= 10);
        // Only the over-length case gets the format error here.
        if (!isValidPostCode && foreignZipCodeEt.getText().toString().length() > 10) {
            foreignZipCodeEt.setError(getString(R.string.error_wrong_format));
        }
        isValid = isValidPostCode ? isValid : false;

        return isValid;
    }

    @Override
    public void setAcceptResult(boolean isAccepted, int requestCode) {
        // Other request codes are ignored. On either answer the subfragment closes, but the
        // profile is saved only on accept.
        if (requestCode == R.id.accept) {
            if (isAccepted) {
                saveSenderToProfile(profileHelper, sender);
            }
            ReverseActivity activity = (ReverseActivity) getActivity();
            activity.closeSubFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected country is stored so onActivityCreated can restore it by id after
        // recreation.
        outState.putSerializable(SS_COUNTRY, countryWrapper.getCountry());
    }

}
