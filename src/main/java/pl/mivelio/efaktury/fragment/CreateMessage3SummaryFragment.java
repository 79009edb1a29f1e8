/*
 * Shows the summary step of message creation. It loads one stored message row by its local id
 * through a cursor loader and copies the columns into a NewMessage. It then fills the labels for
 * either the PPOST layout or the electronic layout. The next button posts that NewMessage to the
 * shop cart through the content manager. The shared shopcartListener closes the progress dialog
 * and, on success, passes the response and local id to CreateMessageActivity.goToPayment. Because
 * onActivityCreated re-attaches the listener to a pending request under the same cache key, a
 * result that arrives after the fragment is recreated is still handled.
 */
package pl.mivelio.efaktury.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import java.util.ArrayList;

import pl.cyvarix.common.ApiConst;
import pl.cyvarix.common.fragment.WebViewDialogFragment;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyvarix.common.views.ProgressDialog;
import pl.mivelio.efaktury.Globals;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.adapters.BaseSettingSpinnerAdapter;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.requests.PostAddMessageToShopCart;

public class CreateMessage3SummaryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String GA_NAME = "analytics_name";
    /**
     * Argument key under which newInstance stores the local message id; onActivityCreated reads it
     * back.
     */
    private static final String MESSAGE_ID = "message_id";

    private TextView typeTitle;
    private TextView typeInfo;
    private TextView deliveryValue;
    private TextView priorityValue;
    private TextView sheetsNoValue;
    private TextView formatValue;
    private TextView price;
    private View nextBtn;
    private View consumerBtn;
    private View ppostView;
    private ProgressDialog progressDialog;
    /**
     * Filled in two stages: the id comes from the arguments in onActivityCreated and the other
     * fields from the cursor in onLoadFinished. handleNext sends it as it stands when the button
     * is clicked.
     */
    private NewMessage message;

    /**
     * The id is kept in the arguments bundle rather than a field, so it is still available when
     * the framework recreates the fragment.
     */
    public static CreateMessage3SummaryFragment newInstance(String messageId) {
        CreateMessage3SummaryFragment fragment = new CreateMessage3SummaryFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The NewMessage exists from construction, so onActivityCreated can set its id without a null
     * check.
     */
    public CreateMessage3SummaryFragment() {
        message = new NewMessage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views are bound here; listeners and texts are set by initUi once the row has
        // loaded.
        View view = inflater.inflate(R.layout.summary_layout, container, false);
        typeTitle = (TextView) view.findViewById(R.id.letter_type);
        typeInfo = (TextView) view.findViewById(R.id.letter_type_info);
        deliveryValue = (TextView) view.findViewById(R.id.deliver_type_value);
        priorityValue = (TextView) view.findViewById(R.id.priority_value);
        sheetsNoValue = (TextView) view.findViewById(R.id.sheets_value);
        formatValue = (TextView) view.findViewById(R.id.format_value);
        price = (TextView) view.findViewById(R.id.price_value);
        nextBtn = view.findViewById(R.id.btn_next);
        consumerBtn = view.findViewById(R.id.consumer_btn);
        ppostView = view.findViewById(R.id.ppost_include);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The id must be set before initLoader, because onCreateLoader uses message.getId() as the
        // selection argument.
        message.setId(getArguments().getString(MESSAGE_ID));
        // Loader id 123 is local to this fragment's LoaderManager. After a configuration change,
        // initLoader reuses the existing loader and delivers its last cursor again.
        getLoaderManager().initLoader(123, null, this);
        progressDialog = new ProgressDialog(getActivity());
        // Re-attaches shopcartListener to a request still running under the PreorderResponse
        // simple-name cache key, for example one started by handleNext before a rotation.
        contentManager.addListenerIfPending(PostAddMessageToShopCart.PreorderResponse.class,
                PostAddMessageToShopCart.PreorderResponse.class.getSimpleName(),shopcartListener);
        // The dialog shown here is closed by shopcartListener: by onRequestNotFound when nothing
        // is pending, or by the pending request's result.
        progressDialog.show();
    }

    /**
     * Uses the same cache key that onActivityCreated looks up, so a recreated fragment can attach
     * to this request; -1L is passed as the cache expiry duration.
     */
    private void handleNext(){
        progressDialog.show();
        contentManager.execute(new PostAddMessageToShopCart(getActivity(), message),
                PostAddMessageToShopCart.PreorderResponse.class.getSimpleName(), -1L, shopcartListener);
    }

    @Override
    public void onResume() {
        // The host activity must implement ToolbarDistributor, or these casts throw
        // ClassCastException.
        super.onResume();
        ((ToolbarDistributor) getActivity()).getToolbar().setTitle(R.string.summary_title);
        ((ToolbarDistributor) getActivity()).getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the system back press.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the row whose local _id equals message.getId(). The projected column names must
        // match the names read in onLoadFinished.
        return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, new String[]{
                "remote_id",
                "cookie_guid",
                "type",
                "electronic_message_delivery_quality",
                "hybrid_message_delivery_quality",
                "hybrid_message_service_category",
                "message_print_color",
                "message_print_mode",
                "sheet_count",
                "price",
                "page_format"
        }, "_id=?", new String[]{message.getId()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Registers the cursor for changes on the messages URI, so the loader reloads and this
        // callback runs again, rebuilding message and the texts.
        data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_MESSAGES);
        // Only the first row of the result is read.
        data.moveToFirst();
        message.setRemoteId(data.getString(data.getColumnIndex("remote_id")));
        message.setCookieGuid(data.getString(data.getColumnIndex("cookie_guid")));
        message.setType(data.getString(data.getColumnIndex("type")));
        message.setElectronicDeliveryQuality(data.getString(data.getColumnIndex("electronic_message_delivery_quality")));
        message.setHybridDeliveryQuality(data.getString(data.getColumnIndex("hybrid_message_delivery_quality")));
        message.setHybridServiceCategory(data.getString(data.getColumnIndex("hybrid_message_service_category")));
        message.setPrintColor(data.getString(data.getColumnIndex("message_print_color")));
        // sheet_count is the one column read as an int; every other column is copied as a string.
        message.setSheetCount(data.getInt(data.getColumnIndex("sheet_count")));
        message.setPrice(data.getString(data.getColumnIndex("price")));
        message.setPrintMode(data.getString(data.getColumnIndex("message_print_mode")));
        message.setPageFormat(data.getString(data.getColumnIndex("page_format")));

        // initUi runs after every load, so the click listeners are set again and all texts are
        // rewritten each time.
        initUi();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A type equal to "PPOST" shows the paper-post section with delivery, priority, sheet count,
     * page format and price. Any other type, including null, gets the electronic texts with only
     * delivery and price.
     */
    public void initUi() {
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNext();
            }
        });
        consumerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the consumer information page in a dialog, using the dialog's class name
                // as the fragment tag.
                WebViewDialogFragment fragment = WebViewDialogFragment.newInstance(ApiConst.CONSUMER_INFO_URL_3);
                fragment.show(getActivity().getSupportFragmentManager(), WebViewDialogFragment.class.getSimpleName());
            }
        });
        if ("PPOST".equals(message.getType())) {
            ppostView.setVisibility(View.VISIBLE);
            typeTitle.setText(R.string.summary_type_ppost);
            typeInfo.setText(R.string.summary_type_info_ppost);
            // getMessageString maps the stored hybrid delivery quality to the short title resource
            // of the matching option in Globals.ppostDeliveryTypes.
            deliveryValue.setText(getString(getMessageString(message.getHybridDeliveryQuality(), Globals.ppostDeliveryTypes)));
            // Priority reads "no" only for the ECONOMIC category; any other value, null included,
            // reads "yes".
            priorityValue.setText(getString("ECONOMIC".equals(message.getHybridServiceCategory()) ? R.string.no : R.string.yes));
            sheetsNoValue.setText(String.valueOf(message.getSheetCount()));
            formatValue.setText(constructPageFormat(message.getPageFormat(), message.getPrintColor(), message.getPrintMode()));
            // The price is stored as text and parsed to a double for the format string; for
            // example, "12.5" becomes 12.5 and is inserted into summary_price_value.
            price.setText(String.format(getString(R.string.summary_price_value), Double.parseDouble(message.getPrice())));
        } else {
            typeTitle.setText(R.string.summary_type_epost);
            typeInfo.setText(R.string.summary_type_info_epost);
            deliveryValue.setText(getString(getMessageString(message.getElectronicDeliveryQuality(), Globals.epostDeliveryTypes)));
            price.setText(String.format(getString(R.string.summary_price_value), Double.parseDouble(message.getPrice())));
        }
    }

    /**
     * Each non-empty part is appended with a ", " prefix, and the first two characters are cut at
     * the end. For example, "A4", "COLOR", "DUPLEX" gives ", A4, <color>, <double-sided>", which
     * is returned as "A4, <color>, <double-sided>". Any colour other than "COLOR" maps to the
     * black-and-white label, and any mode other than "DUPLEX" maps to single-sided.
     */
    private String constructPageFormat(String pageFormat, String printColor, String printMode) {
        String result = "";
        if (pageFormat != null && !pageFormat.isEmpty()) {
            result += ", " + pageFormat;
        }
        if (printColor != null && !printColor.isEmpty()) {
            result += ", " + (printColor.equals("COLOR") ? getActivity().getString(R.string.msg_settings_print_color_color) : getActivity().getString(R.string.msg_settings_print_color_bw));
        }
        if (printMode != null && !printMode.isEmpty()) {
            result += ", " + (printMode.equals("DUPLEX") ? getActivity().getString(R.string.msg_settings_print_sides_double) : getActivity().getString(R.string.msg_settings_print_sides_single));
        }
        return result.substring(2, result.length());
    }

    /**
     * Linear search by id that returns the shortTitleRes of the first matching option, or 0 if
     * none matches. value must be non-null, since equals is called on it.
     */
    private int getMessageString(String value, ArrayList<BaseSettingSpinnerAdapter.Item> options){
        for(int i=0; i<options.size(); i++){
            BaseSettingSpinnerAdapter.Item option = options.get(i);
            if(value.equals(option.id)){
                return option.shortTitleRes;
            }
        }
        return 0;
    }

    /**
     * Shared by handleNext and the pending-request lookup in onActivityCreated, so both paths
     * close the dialog and continue in the same way.
     */
    PendingRequestListener shopcartListener = new PendingRequestListener<PostAddMessageToShopCart.PreorderResponse>() {

        @Override
        public void onRequestNotFound() {
            progressDialog.dismiss();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The getActivity check skips the toast and dismissal when the result arrives after
            // the fragment has been detached.
            if (getActivity() != null) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), spiceException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(PostAddMessageToShopCart.PreorderResponse receivedMessageStatus) {
            // The host must be CreateMessageActivity. It receives both the preorder response and
            // the local message id.
            if (getActivity() != null) {
                progressDialog.dismiss();
                ((CreateMessageActivity) getActivity()).goToPayment(receivedMessageStatus, message.getId());
            }
        }
    };
}
