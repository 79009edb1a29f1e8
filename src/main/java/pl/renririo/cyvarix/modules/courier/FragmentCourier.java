/*
 * Runs a courier pickup order form: it binds the form views, pre-fills sender data from the
 * logged-in profile or a picked contact, validates input and starts sending. Network work goes to
 * task objects for session init, post code lookup, time slots and sending. Each task gets this
 * fragment and, after init, the session id. Public methods such as setSessionInitiated,
 * onPostCodeDataReceived and onTimeDataReceived put their results into the views. The post code
 * field's tag carries CODE_OK only after a successful lookup, and validateForm refuses to send
 * without it. The fragment is retained, so the session id, captcha bitmap and country list outlive
 * activity recreation.
 */
package pl.renririo.cyvarix.modules.courier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.utils.PostCodeTextWatcher;

public class FragmentCourier extends Fragment {

	private static final String TAG = FragmentCourier.class.getCanonicalName();
	/**
	 * Request code for the contact picker, handled in onActivityResult to fill the address fields.
	 */
	public static final int REQUEST_CONTACT = 13;
	/**
	 * Request code for the login screen, started when the contacts button is tapped without an
	 * account; on success the contact picker follows.
	 */
	public static final int LOG_IN = 14;
	/**
	 * Tag value placed on the post code field once the lookup returned a province, a county and
	 * places; validateForm rejects any other tag.
	 */
	private static final String CODE_OK = "code_ok";

	/** Contact button */
	private View addContact;
	/** Input */
	private EditText nameEt, companyEt, emailEt, phoneEt, codeEt, streetEt, buildingNoEt, apartmentNoEt, wojewodztwoEt,
			powiatEt, dateEt, massEt, placeEt, descEt;
	/** Place spinner */
	private Spinner placesSpinner;
	/** Time spinner */
	private Spinner timesSpinner;
	/** Country list */
	private ArrayList<String> countries;
	/** Dom/foreign spinner */
	private Spinner domesticForeignSpinner;
	/** Country entry */
	private AutoCompleteTextView countryEt;
	/** Type spinner */
	private Spinner typeSpinner;
	/** Captcha */
	private ImageView captchaView;
	/**
	 * Captcha answer, required only while captchaLayout is visible.
	 */
	private EditText captchaEt;
	/** Code progressbar */
	private View codeProgressBar;
	/** CheckBox */
	private CheckBox policy;
	/** Button */
	private Button sendBtn;
	/** Toast */
	private Toast shortenInfo;
	/** Layout */
	private View captchaLayout;

	/**
	 * Session id from the init step, handed to every later task; it stays null until
	 * setSessionInitiated runs.
	 */
	private String sessionId;
	/**
	 * Kept so initForm can show the captcha again when the views are rebuilt for this retained
	 * fragment.
	 */
	private Bitmap captchaBmp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_courier, container, false);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.activity_courier);

		// Set up the toolbar
		if (toolbar != null) {
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		}
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		return v;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Starts the session before any view exists. Because the instance is retained, this runs
		// once per fragment rather than once per activity.
		initSession();
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Retaining the instance keeps sessionId, captchaBmp and countries when the activity is
		// recreated.
		setRetainInstance(true);
		// initForm must run first: it binds the view fields that setDate and
		// fillSenderDataFromProfile write to.
		initForm();
		checkConnection();
		fillSenderDataFromProfile();
	}

	/* Session init */

	private boolean checkConnection() {
		// Callers skip their network task when this returns false; the user sees an info message
		// rather than an error.
		if (!CommonUtils.isOnline(getActivity())) {
			// Cancelling queued croutons first keeps repeated offline checks from stacking
			// messages.
			Crouton.cancelAllCroutons();
			Crouton.makeText(getActivity(), R.string.no_connection, Style.INFO).show();
			return false;
		}
		return true;
	}

	private void initSession() {
		// Also used when the captcha image is tapped, which replaces the session id and captcha.
		CourierFormInitTask initTask = new CourierFormInitTask(this);
		initTask.execute();
	}

	public void setSessionInitiated(String sessionId, Bitmap captchaBmp, ArrayList<String> countryList) {
		// Ignores results that arrive after the fragment has left its activity.
		if (getActivity() == null) {
			return;
		}
		this.sessionId = sessionId;

		// A null bitmap means no captcha is needed; hiding the layout also makes validateForm skip
		// the captcha field.
		if (captchaBmp != null) {
			this.captchaBmp = captchaBmp;
			captchaView.setImageBitmap(captchaBmp);
			captchaLayout.setVisibility(View.VISIBLE);
		} else {
			this.captchaBmp = null;
			captchaLayout.setVisibility(View.GONE);
		}

		// The same list later limits validateForm to country names that appear in it.
		countries = countryList;
		ArrayAdapter<String> contryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_form_spinner,
				countries);
		countryEt.setAdapter(contryAdapter);
	}

	/* Postcode Helpers */

	@SuppressWarnings("unchecked")
	public void sendPostCode(String postCode) {
		// The progress bar is shown only when the lookup actually starts, and
		// onPostCodeDataReceived hides it in both branches.
		if (checkConnection()) {
			codeProgressBar.setVisibility(View.VISIBLE);
			CourierFormPostCodeTask postCodeTask = new CourierFormPostCodeTask(this, sessionId);
			postCodeTask.execute(postCode);
		}
	}

	public void onPostCodeDataReceived(String wojewodztwo, String powiat, ArrayList<String> places) {
		Log.i(TAG, wojewodztwo + "/" + powiat + "/" + places);
		// Success needs non-null, non-empty province and county and at least one place. For
		// example, an empty places list or a null county goes to the error branch.
		if (wojewodztwo != null && powiat != null && places != null && places.size() > 0 && (wojewodztwo.isEmpty() != true && powiat.isEmpty() != true)) {
			codeProgressBar.setVisibility(View.GONE);
			placesSpinner.setVisibility(View.VISIBLE);
			wojewodztwoEt.setVisibility(View.VISIBLE);
			powiatEt.setVisibility(View.VISIBLE);
			wojewodztwoEt.setText(wojewodztwo);
			powiatEt.setText(powiat);
			ArrayAdapter<String> placesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_form_spinner,
					places);
			placesSpinner.setAdapter(placesAdapter);
			// Marks the code as confirmed, which validateForm requires before sending.
			codeEt.setTag(CODE_OK);
		} else {
			codeProgressBar.setVisibility(View.GONE);
			codeEt.setError(getString(R.string.error_wrong_code));
			placesSpinner.setVisibility(View.GONE);
			wojewodztwoEt.setVisibility(View.GONE);
			powiatEt.setVisibility(View.GONE);
			// Dropping the adapter removes the places of a previously accepted code.
			placesSpinner.setAdapter(null);
			codeEt.setTag(null);
		}
	}

	/**
	 * Resets to the neutral state with no error, while the code is still incomplete.
	 */
	public void postCodeNotComplete() {
		codeEt.setError(null);
		placesSpinner.setVisibility(View.GONE);
		wojewodztwoEt.setVisibility(View.GONE);
		powiatEt.setVisibility(View.GONE);
		placesSpinner.setAdapter(null);
		codeEt.setTag(null);
	}

	/**
	 * Checks characters only: index 2 must be a non-digit and every other index a digit. So
	 * "00-950" passes, while "00950" fails at index 2. Length is not checked, so a prefix such as
	 * "12-3", or an empty string, also passes.
	 */
	public boolean validatePostCode(final String text) {
		for (int i = 0; i < text.length(); i++) {
			char chr = text.charAt(i);
			boolean isNum = chr >= '0' && chr <= '9';
			if (i == 2 && isNum) {
				codeEt.setError(getString(R.string.error_code_wrong_format));
				codeEt.setTag(null);
				return false;
			}
			if (i != 2 && !isNum) {
				codeEt.setError(getString(R.string.error_code_wrong_format));
				codeEt.setTag(null);
				return false;
			}

		}
		// On success the tag is left as it was; only a successful lookup sets CODE_OK.
		codeEt.setError(null);
		return true;
	}

	/* Date Helpers */

	public void showDatePickerDialog(View v) {
		// The field's current text is passed so the picker opens on the date already chosen.
		FragmentDatePicker newFragment = FragmentDatePicker.newInstance(((TextView) v).getText().toString());
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	@SuppressWarnings("unchecked")
	public void setDate(String dateText) {
		// The text is set even when offline; only the time slot lookup is skipped.
		dateEt.setText(dateText);
		if (getActivity() != null) {
			if (checkConnection()) {
				CourierFormDateTask dateTask = new CourierFormDateTask(this, sessionId);
				dateTask.execute(dateText);
			}
		}
	}

	public void onTimeDataReceived(ArrayList<String> times) {
		// A null list leaves the current time slots untouched.
		if (times == null || getActivity() == null) {
			return;
		}
		ArrayAdapter<String> timesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_form_spinner, times);
		timesSpinner.setAdapter(timesAdapter);
		timesSpinner.setVisibility(View.VISIBLE);
	}

	/* Form send helpers */

	@SuppressWarnings("unchecked")
	public void sendForm() {
		// The && short-circuits, so while offline the fields are not validated and no errors are
		// marked.
		if (checkConnection() && validateForm()) {
			CourierFormSendTask task = new CourierFormSendTask(this, sessionId);
			task.execute();
		}
	}

	public void onFormResponseReceived(Integer result) {
		// Zero means success. Any other value shows a generic send error and leaves the form as it
		// is, so it can be sent again.
		if (result == 0) {
			CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getActivity().getApplication(),
					getString(R.string.ga_event_category_courier), getString(R.string.ga_event_action_courier), "");
			// The email currently in the field is shown on the success screen.
			showSuccessFragment(emailEt.getText().toString());
		} else {
			Toast.makeText(getActivity(), R.string.form_send_error, Toast.LENGTH_LONG).show();
		}
	}

	/* Common */
	private void initForm() {
		// getView is available here because onActivityCreated follows onCreateView.
		addContact = getView().findViewById(R.id.add_from_contacts);
		nameEt = (EditText) getView().findViewById(R.id.courier_name);
		companyEt = (EditText) getView().findViewById(R.id.courier_company);
		emailEt = (EditText) getView().findViewById(R.id.courier_email);
		phoneEt = (EditText) getView().findViewById(R.id.courier_phone);
		codeEt = (EditText) getView().findViewById(R.id.courier_code);
		placesSpinner = (Spinner) getView().findViewById(R.id.courier_place);
		streetEt = (EditText) getView().findViewById(R.id.courier_street);
		buildingNoEt = (EditText) getView().findViewById(R.id.courier_building_no);
		apartmentNoEt = (EditText) getView().findViewById(R.id.courier_apartment_no);
		wojewodztwoEt = (EditText) getView().findViewById(R.id.courier_wojewodztwo);
		powiatEt = (EditText) getView().findViewById(R.id.courier_powiat);
		dateEt = (EditText) getView().findViewById(R.id.courier_date);
		timesSpinner = (Spinner) getView().findViewById(R.id.courier_time);
		massEt = (EditText) getView().findViewById(R.id.courier_mass);
		domesticForeignSpinner = (Spinner) getView().findViewById(R.id.courier_destination);
		countryEt = (AutoCompleteTextView) getView().findViewById(R.id.courier_country);
		placeEt = (EditText) getView().findViewById(R.id.courier_place_destination);
		typeSpinner = (Spinner) getView().findViewById(R.id.courier_type);
		descEt = (EditText) getView().findViewById(R.id.courier_desc);
		policy = (CheckBox) getView().findViewById(R.id.courier_policy);
		codeProgressBar = getView().findViewById(R.id.courier_code_progress);
		captchaLayout = getView().findViewById(R.id.captcha_layout);
		captchaView = (ImageView) captchaLayout.findViewById(R.id.captcha_img);
		captchaEt = (EditText) captchaLayout.findViewById(R.id.courier_captcha);
		sendBtn = (Button) getView().findViewById(R.id.courier_send);

		// These stay hidden until a post code lookup succeeds.
		placesSpinner.setVisibility(View.GONE);
		wojewodztwoEt.setVisibility(View.GONE);
		powiatEt.setVisibility(View.GONE);

		// Type
		typeSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.courier_type,
				R.layout.row_form_spinner));

		// Domestic/foreign
		domesticForeignSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.courier_destination,
				R.layout.row_form_spinner));

		// Postcode
		codeEt.addTextChangedListener(new PostCodeTextWatcher(this));

		// Captcha
		if (captchaBmp != null) {
			// Restores a captcha fetched earlier, for example when views are rebuilt after
			// rotation.
			captchaView.setImageBitmap(captchaBmp);
			captchaLayout.setVisibility(View.VISIBLE);
		} else {
			captchaLayout.setVisibility(View.GONE);
		}
		captchaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the image starts a new session to obtain a fresh captcha.
				initSession();
			}
		});

		// Mass
		massEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Validates on every edit, so a format or over-limit error shows while typing.
				validateMass();
			}
			
			public void afterTextChanged(Editable s) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});

		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact list needs an account. Without one, login runs first under LOG_IN,
				// and onActivityResult then opens the contacts.
				if (AccountUtils.getAccount(getActivity()) != null) {
					Intent intent = new Intent(getActivity(), ContactsActivity.class);
					startActivityForResult(intent, REQUEST_CONTACT);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(intent, LOG_IN);
				}

			}
		});

		// Date + time

		// we want the current date - we have a specific time when to send
		// couriers,
		// if it is later that specified time, update settings day
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// The cut-off is 19:45. At 19:45 today is kept, while 19:46 or any time from 20:00 moves
		// to the next day.
		if (hour > 19 || (hour == 19 && c.get(Calendar.MINUTE) > 45)) {
			c.add(Calendar.DATE, 1);
		}
		int courierYear = c.get(Calendar.YEAR);
		int courierMonth = c.get(Calendar.MONTH) + 1; // Jan = 0, not 1
		int courierDay = c.get(Calendar.DATE);

		// format: DD-MM-YYYY
		String currentDate = String.format("%02d", courierDay) + "-" + String.format("%02d", courierMonth) + "-"
				+ courierYear;

		// Returning true consumes every touch, so the field never takes focus or opens the
		// keyboard. The picker opens only on finger up.
		dateEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePickerDialog(v);
				}
				return true;
			}
		});

		// Fills the date field and starts the first time slot lookup for the default day.
		setDate(currentDate);

		// Destination
		domesticForeignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 shows the destination place and parcel type. Any other position shows
				// the country field instead, and validateForm then requires it, because it checks
				// by visibility.
				if (position == 0) {
					getView().findViewById(R.id.courier_place_destination).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.courier_type).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.courier_country).setVisibility(View.GONE);
					getView().findViewById(R.id.courier_type_label).setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.courier_place_destination).setVisibility(View.GONE);
					getView().findViewById(R.id.courier_type).setVisibility(View.GONE);
					getView().findViewById(R.id.courier_country).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.courier_type_label).setVisibility(View.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Send
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before validating and sending.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				sendForm();
			}
		});
	}

	private void fillSenderDataFromProfile() {
		if (AccountUtils.getAccount(getActivity()) != null) {
			if (ProfileHelper.getInstance(getActivity()) != null) {
				ProfileHelper profile = ProfileHelper.getInstance(getActivity());
				// The last name and its separating space are appended only when it is non-null.
				nameEt.setText(new StringBuilder().append(profile.getFirstName())
						.append(profile.getLastName() != null ? " " + profile.getLastName() : "").toString());
				companyEt.setText(profile.getCompanyName());
				phoneEt.setText(profile.getPhone());
				emailEt.setText(profile.getEmail());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				// The picked contact comes back as a Serializable Address under "result_contact".
				Address ad = (Address) data.getExtras().getSerializable("result_contact");
				fillFormFromContact(ad);
			}
			break;
		case LOG_IN:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(getActivity(), ContactsActivity.class);
				// Once login succeeds, the contact picker opens and the flow started by the
				// contacts button finishes.
				startActivityForResult(intent, REQUEST_CONTACT);
			}
			break;
		}
	}

	/**
	 * Each address part is cut to its length limit from resources, and the names of the cut fields
	 * are collected for one combined toast.
	 */
	private void fillFormFromContact(Address ad) {
		ArrayList<String> messages = new ArrayList<String>();
		codeEt.setText(checkAndShortenString(ad.zipCode,
				getResources().getInteger(R.integer.courier_zipcode_length),
				getString(R.string.shorten_zip), messages));

		streetEt.setText(checkAndShortenString(ad.street,
				getResources().getInteger(R.integer.courier_street_length),
				getString(R.string.shorten_street), messages));

		buildingNoEt.setText(checkAndShortenString(ad.houseNo,
				getResources().getInteger(R.integer.courier_house_no_length),
				getString(R.string.shorten_house), messages));

		apartmentNoEt.setText(checkAndShortenString(ad.flatNo,
				getResources().getInteger(R.integer.courier_flat_no_length),
				getString(R.string.shorten_flat), messages));
		// The plural form follows the number of shortened fields, and their names are joined with
		// commas.
		if (messages.isEmpty() == false) {
			Toast.makeText(
					getActivity(),
					getResources().getQuantityString(R.plurals.shorten_courier_info, messages.size(),
							TextUtils.join(", ", messages)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every check runs without stopping at the first failure, so all invalid fields show their
	 * errors at once.
	 */
	private boolean validateForm() {
		boolean valid = true;

		// Clears a captcha error left by onCaptchaError, even when the captcha field is hidden and
		// not rechecked.
		captchaEt.setError(null);

		if (!checkRequiredField(nameEt)) {
			valid = false;
		}
		if (!checkRequiredField(phoneEt)) {
			valid = false;
		}

		if (!checkRequiredField(emailEt)) {
			valid = false;
		}
		if (!checkRequiredField(codeEt)) {
			valid = false;
		}
		if (!checkRequiredField(streetEt)) {
			valid = false;
		}
		if (!checkRequiredField(buildingNoEt)) {
			valid = false;
		}
		if (!checkRequiredField(massEt)) {
			valid = false;
		}
		// Fields hidden by the captcha or destination choice are skipped.
		if (captchaLayout.getVisibility() == View.VISIBLE) {
			if (!checkRequiredField(captchaEt)) {
				valid = false;
			}
		}
		if (placeEt.getVisibility() == View.VISIBLE) {
			if (!checkRequiredField(placeEt)) {
				valid = false;
			}
		}
		if (countryEt.getVisibility() == View.VISIBLE) {
			if (!checkRequiredField(countryEt)) {
				valid = false;
			}
			// The country must exactly match a list entry; if no list has arrived yet, any country
			// is rejected.
			if (countries == null || countries.contains(countryEt.getText().toString()) != true) {
				countryEt.setError(getString(R.string.error_wrong_country));
				valid = false;
			}
		}
		// A code that was typed but not confirmed by a lookup fails here even when its format is
		// right.
		if (codeEt.getTag() == null || codeEt.getTag().equals(CODE_OK) != true) {
			codeEt.setError(getString(R.string.error_wrong_code));
			valid = false;
		}
		// An empty mass is already flagged as required; skipping validateMass keeps that message
		// instead of a format error.
		if (massEt.getText().length() > 0) {
			if (!validateMass()) {
				valid = false;
			}
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(emailEt.getText()).matches()) {
			emailEt.setError(getString(R.string.error_wrong_email));
			valid = false;
		}
		if (!policy.isChecked()) {
			policy.setError(getString(R.string.error_empty));
			valid = false;
		} else {
			policy.setError(null);
		}
		return valid;
	}

	/**
	 * A comma is accepted as the decimal separator, so "2,5" parses as 2.5. Exactly 100 passes and
	 * 100.5 fails; text that cannot be parsed gets the format error.
	 */
	private boolean validateMass() {
		try {
			float mass = Float.parseFloat(massEt.getText().toString().replace(',', '.'));
			if (mass > 100) {
				massEt.setError(getString(R.string.error_max_100kg));
				return false;
			}
		} catch (NumberFormatException e) {
			massEt.setError(getString(R.string.error_mass_wrong_format));
			return false;
		}
		massEt.setError(null);
		return true;
	}

	/**
	 * Only the length is tested, so text made of spaces counts as filled.
	 */
	private boolean checkRequiredField(EditText field) {
		if (field.getText().length() < 1) {
			field.setError(getString(R.string.error_empty));
			return false;
		} else {
			field.setError(null);
		}
		return true;
	}

	/**
	 * Marks the captcha answer wrong without fetching a new image; tapping the image does that.
	 */
	public void onCaptchaError() {
		captchaEt.setError(getString(R.string.error_wrong_captcha));

	}

	/**
	 * Adds the success screen on top of the container rather than replacing the form, and only
	 * while attached to an activity.
	 */
	public void showSuccessFragment(String email) {
		if (getActivity() != null) {
			FragmentTransaction transactionFragment = getFragmentManager().beginTransaction();
			transactionFragment.add(R.id.container, FragmentCourierSuccess.newInstance(email),
					FragmentCourierSuccess.class.getName());
			transactionFragment.commit();
		}
	}

	/**
	 * Null passes through unchanged. A longer string is cut to its first shortenLength characters
	 * and the message recorded; for example, limit 6 turns "Street1234" into "Street".
	 */
	private String checkAndShortenString(String string, int shortenLength, String message, ArrayList<String> messages) {
		if (string != null) {
			if (string.length() > shortenLength) {
				messages.add(message);
				return string.substring(0, shortenLength);
			}
		}
		return string;
	}

}
