/*
 * Shows a form for subscribing to a product and sends it as a PostSubscribeProductRequest. The
 * issuer's logo and name come from the arguments, and the address fields are pre-filled from
 * ProfileHelper. The country field autocompletes from CountriesProvider. Ticking the consent box
 * opens an AcceptDeclineDialog, and the dialog's answer sets the box through setAcceptResult. The
 * order button checks every required field and the consent, then sends the request under
 * SUBSCRIBE_CACHE_KEY. onStart attaches a listener under that same key if the request is still
 * pending, so a recreated fragment still gets its result. On success the back stack is popped past
 * ProductsListFragment.
 */
package pl.mivelio.efaktury.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.db.countries.CountriesProvider;
import pl.cyvarix.common.db.countries.GetCountriesRequest;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.base.BaseActivity;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.rest.entities.SubscriptionAddress;
import pl.mivelio.efaktury.rest.requests.PostSubscribeProductRequest;
import pl.mivelio.efaktury.utils.RequestUtils;

public class AddSubscriptionFormFragment extends
        BaseFragment implements AcceptDeclineDialog.AcceptListener, View.OnClickListener {

    /**
     * Used both when sending the request and when re-attaching to it in onStart; the two calls
     * must use the same key.
     */
    private static final String SUBSCRIBE_CACHE_KEY = "subscribe_cache_key";

    private static final String ARG_ID = "id";
    private static final String ARG_NAME = "name";
    private static final String ARG_LOGO = "logo";

    /**
     * These views are bound in onCreateView and are valid only while the view exists.
     */
    ImageView logo;
    TextView issuerName;
    CheckBox consentCb;
    EditText firstNameEt;
    EditText lastNameEt;
    EditText streetEt;
    EditText bldEt;
    EditText aptEt;
    EditText codeEt;
    EditText cityEt;
    AutoCompleteTextView countryEt;
    Button orderBtn;
    EditText subscriptionIdEt;
    EditText subscriptionNameEt;
    View progressLayout;

    /**
     * Passed to AcceptDeclineDialog as its request id; setAcceptResult does not look at the id it
     * gets back.
     */
    private static final int CHECKBOX_INVOICE = 327;
    /**
     * Read from the arguments in onActivityCreated and sent with every order.
     */
    private String productId;
    private String subscriptionId;
    private String subscriptionName;

    public static AddSubscriptionFormFragment newInstance(String id, String issuerName, String logo) {
        AddSubscriptionFormFragment fragment = new AddSubscriptionFormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_NAME, issuerName);
        args.putString(ARG_LOGO, logo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_sub_form, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_subscription_ab_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logo = (ImageView) view.findViewById(R.id.logo);
        issuerName = (TextView) view.findViewById(R.id.issuer_name);
        consentCb = (CheckBox) view.findViewById(R.id.consent);
        // Lets the long consent label wrap over as many lines as it needs.
        consentCb.setMaxLines(Integer.MAX_VALUE);
        firstNameEt = (EditText) view.findViewById(R.id.first_name);
        lastNameEt = (EditText) view.findViewById(R.id.last_name);
        streetEt = (EditText) view.findViewById(R.id.street);
        bldEt = (EditText) view.findViewById(R.id.bld);
        aptEt = (EditText) view.findViewById(R.id.apt);
        codeEt = (EditText) view.findViewById(R.id.code);
        cityEt = (EditText) view.findViewById(R.id.city);
        countryEt = (AutoCompleteTextView) view.findViewById(R.id.country);
        subscriptionIdEt = (EditText) view.findViewById(R.id.sub_id);
        subscriptionNameEt = (EditText) view.findViewById(R.id.sub_name);
        progressLayout = view.findViewById(R.id.form_sending_progress);
        orderBtn = (Button) view.findViewById(R.id.order_btn);
        orderBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        productId = args.getString(ARG_ID);
        // initUI runs before the pre-fill because it only reads the arguments. The countries
        // request and the adapter setup come last.
        initUI(args);
        preFillWithProfileData();
        requestCountries();
        setCountriesAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-attaches to a subscribe request started before the fragment was recreated; nothing
        // happens if none is pending.
        contentManager.addListenerIfPending(String.class, SUBSCRIBE_CACHE_KEY,
                new SubscribeProductRequestListener());
        // Logs a screen view each time the fragment starts.
        Tracker t = ((CyvarixApp) getActivity().getApplication()).getTracker();
        t.setScreenName(getString(R.string.fragment_efaktury_sub_form));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initUI(final Bundle args) {
        String logoUrl = args.getString(ARG_LOGO);
        // The logo is loaded only when one was given. The value is a path appended to a fixed API
        // base, and the image is scaled to fit the square logo dimension.
        if (logoUrl != null) {
            RequestUtils.getImageLoader(getActivity())
                .load("https://mailbox.example/mailboxapi/v2" + logoUrl)
                .resizeDimen(R.dimen.subscription_logo_size, R.dimen.subscription_logo_size)
                .centerInside()
                .into(logo);
        }
        issuerName.setText(args.getString(ARG_NAME));
        // checking the consent box asks for confirmation of the full consent text first
        consentCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the change to checked opens the dialog; unticking needs no confirmation.
                // Declining sets the box back to unchecked through setAcceptResult.
                if (consentCb.isChecked()) {
                    AcceptDeclineDialog fragment = AcceptDeclineDialog.newInstance(
                            getString(R.string.subs_consent_full, args.getString(ARG_NAME)),
                            getString(R.string.profile_dialog_accept),
                            getString(R.string.profile_dialog_decline),
                            CHECKBOX_INVOICE);
                    fragment.setAcceptListener(AddSubscriptionFormFragment.this);
                    fragment.show(getActivity().getSupportFragmentManager(), "AcceptDecline");
                }
            }
        });
    }

    @Override
    public void setAcceptResult(boolean accepted, int id) {
        consentCb.setChecked(accepted);
    }

    private void preFillWithProfileData() {
        ProfileHelper profileHelper = ProfileHelper.getInstance(getActivity());
        firstNameEt.setText(profileHelper.getFirstName());
        lastNameEt.setText(profileHelper.getLastName());
        streetEt.setText(profileHelper.getStreet());
        bldEt.setText(profileHelper.getHouse());
        aptEt.setText(profileHelper.getFlat());
        codeEt.setText(profileHelper.getZipCode());
        cityEt.setText(profileHelper.getCity());
    }

    private void requestCountries() {
        // Has no listener, so nothing here reacts to the result; the adapter reads countries
        // straight from CountriesProvider.
        contentManager.execute(new GetCountriesRequest(getActivity()), null);
    }

    /**
     * Copies the field texts as they are, except that hyphens are taken out of the postal code,
     * e.g. "12-345" becomes "12345". The flat number and country may be empty.
     */
    private SubscriptionAddress createSubscriptionAddress() {
        SubscriptionAddress address = new SubscriptionAddress();
        address.firstName = firstNameEt.getText().toString();
        address.surname = lastNameEt.getText().toString();
        address.street = streetEt.getText().toString();
        address.houseNo = bldEt.getText().toString();
        address.flatNo = aptEt.getText().toString();
        address.city = cityEt.getText().toString();
        address.country = countryEt.getText().toString();
        address.postalCode = codeEt.getText().toString().replace("-", "");
        return address;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.order_btn:
            if (checkFormValidity()) {
                // The keyboard is hidden only when the form passes, so the error markers stay
                // visible with the keyboard open otherwise.
                hideKeyboard();
                orderSubscription();
            }
            break;
        default:
            break;
        }
    }

    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(getView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean checkFormValidity() {
        // Uses &= rather than && so every field is checked and shows its own error at once. For
        // example, an empty first name and an empty city both get marked in one pass. The flat
        // number and country are not required.
        boolean isValid = CommonUtils.isFieldFilled(firstNameEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(lastNameEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(streetEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(bldEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(codeEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(cityEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(subscriptionIdEt, getActivity());
        isValid &= CommonUtils.isFieldFilled(subscriptionNameEt, getActivity());
        // Runs even when the code field is empty, so that field can fail both the filled check and
        // the format check.
        isValid &= CommonUtils.validatePostCode(codeEt, getActivity());
        // An unchecked consent box gets an error marker and the whole form fails, even when every
        // field is filled.
        if (!consentCb.isChecked()) {
            consentCb.setError(getActivity().getString(R.string.error_accept_consent_invoice));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Shows the progress layout and sends the request through the activity's SpiceManager under
     * SUBSCRIBE_CACHE_KEY. The result reaches a new SubscribeProductRequestListener.
     */
    private void orderSubscription() {
        subscriptionId = subscriptionIdEt.getText().toString();
        subscriptionName = subscriptionNameEt.getText().toString();
        progressLayout.setVisibility(View.VISIBLE);
        PostSubscribeProductRequest request = new PostSubscribeProductRequest(getActivity(),
                productId, subscriptionId, subscriptionName, createSubscriptionAddress());
        ((BaseActivity)getActivity()).getSpiceManager().execute(request, SUBSCRIBE_CACHE_KEY,
                -1L, new SubscribeProductRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow pops only the top back-stack entry, and the item is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCountriesAdapter() {
        // The adapter starts with no cursor; the filter below supplies one for each typed
        // constraint.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.row_country, null, new String[] { "name" },
                new int[] { android.R.id.text1 }, 0);
        countryEt.setAdapter(adapter);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Matches countries whose name contains the typed text, e.g. the constraint "an"
                // gives the selection argument "%an%".
                return getActivity().getContentResolver().query(CountriesProvider.URI.QUERY_COUNTRIES,
                        new String[] { "_id", "name" },
                        "name LIKE ?",
                        new String[] { "%" + constraint + "%" }, null);
            }
        });
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Puts the picked row's name into the field, instead of the cursor's default
                // string.
                return cursor.getString(cursor.getColumnIndex("name"));
            }
        });
    }

    /**
     * Handles both a freshly sent request and one re-attached in onStart. Both paths hide the
     * progress layout.
     */
    private class SubscribeProductRequestListener implements PendingRequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The error toast needs an attached activity, but the progress layout is hidden either
            // way.
            if (getActivity() != null)
                Toast.makeText(getActivity(), R.string.subscription_add_error, Toast.LENGTH_LONG)
                        .show();
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onRequestSuccess(String result) {
            progressLayout.setVisibility(View.GONE);
            if (getActivity() != null) {
                // Logs a subscription event before telling the user and leaving the form.
                CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getActivity().getApplication(),
                        getString(R.string.ga_event_category_efaktury),
                        getString(R.string.ga_event_action_add_subscription),
                        "");
                Toast.makeText(getActivity(), R.string.subscription_added, Toast.LENGTH_LONG)
                        .show();
                // Pops every entry down to and including the one named after ProductsListFragment,
                // so the user returns to the screen below the product list.
                getActivity().getSupportFragmentManager().popBackStack(
                        ProductsListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        /**
         * Called when no request is pending under the key in onStart; nothing needs to be done
         * then.
         */
        @Override
        public void onRequestNotFound() {

        }
    }
}
