/*
 * Second step of composing a message: it shows the delivery and print settings for an electronic
 * (EPOST) or postal message, saves every change to the local mailbox provider and the server, and
 * sends the message when the user moves on. Loading is chained. onActivityCreated starts the
 * recipient loader, its country code starts the message loader, and that loader fills the shared
 * message object, applies defaults and builds the controls in initUi. The spinner and checkbox
 * listeners write into that same object and call saveMessage. The next action checks attachment
 * states with an asynchronous query, then either shows a notice or posts the send request, whose
 * listener opens the summary step.
 */
package pl.mivelio.efaktury.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyvarix.common.views.ProgressDialog;
import pl.mivelio.efaktury.Globals;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.adapters.AdvancedSettingsSpinnerAdapter;
import pl.mivelio.efaktury.adapters.BaseSettingSpinnerAdapter;
import pl.mivelio.efaktury.database.DbContract;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.SendMessageResponse;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;
import pl.mivelio.efaktury.rest.requests.CreateOrUpdateMessageRequest;
import pl.mivelio.efaktury.rest.requests.PostSendMessage;
import pl.mivelio.efaktury.utils.UploadAttachmentsHandler;

/**
 * The fragment is its own callback for both cursor loaders and its own send-error handler, which
 * postSendMessage passes to PostSendMessage.
 */
public class CreateMessage2SettingsFragment extends BaseFragment
                                            implements LoaderManager.LoaderCallbacks<Cursor>, PostSendMessage.SendMessageErrorHandler {

    /**
     * Argument key under which newInstance stores the local message id that onActivityCreated
     * reads back.
     */
    private static final String MESSAGE_ID = "message_id";

    /**
     * Loader ids told apart in onCreateLoader and onLoadFinished; LOADER_MESSAGE also serves as
     * the token of the attachment query.
     */
    private static final int LOADER_MESSAGE = 111;
    private static final int LOADER_RECIPIENT = 112;

    /**
     * Recipient country codes for which initUi drops the last postal delivery type.
     */
    private static final String countryCodeDenmark = "DK";
    private static final String countryCodeBrazil = "BR";
    private static final String countryCodeGB = "GB";

    /**
     * Country code from the recipient loader; it is set before the message loader starts, so
     * initUi and setPriority can compare against it.
     */
    private String countryCode;

    private ViewGroup contentRoot;

    private View msgInfoBtn;

    private View epostContainer;
    private View ppostContainer;

    private TextView messageType;
    private Spinner epostDeliveryTypeSpinner;
    private Spinner ppostDeliveryTypeSpinner;
    private Spinner ppostPrintColorSpinner;
    private Spinner ppostPrintModeSpinner;
    private CheckedTextView ppostMessagePriority;

    private Crouton crouton;
    /**
     * Tapping a persistent notice leaves this step through the activity's back handling; the null
     * check covers a tap after the fragment is detached.
     */
    private View.OnClickListener croutonClickListener = view1 -> {

        Activity activity = getActivity();
        if (activity != null)
            activity.onBackPressed();
    };

    private UploadAttachmentsHandler uploadAttachmentsHandler;
    /**
     * Handles local upload broadcasts: the error action shows a persistent notice that goes back
     * when tapped, the success action a short info notice. The error filter is registered in
     * onResume, the success filter only once a send waits on attachments, and onPause removes
     * both.
     */
    private BroadcastReceiver attachmentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("action_upload_attachment_error")) {
                showCroutonMessage(contentRoot, getString(R.string.attachment_upload_error), croutonClickListener);
            } else if (intent.getAction().equals("action_upload_attachment")) {
                showCroutonMessage(contentRoot, getString(R.string.attachments_uploaded), null, true);
            }
        }
    };

    private ProgressDialog progressDialog;
    /**
     * Shared in-memory copy of the message: filled by the message loader, changed by the settings
     * listeners, and persisted from here by both save methods.
     */
    private NewMessage message = new NewMessage();

    /**
     * Listener for the send request, also reattached in onActivityCreated to a send still running
     * under the same cache key.
     */
    PendingRequestListener<SendMessageResponse> requestListener = new PendingRequestListener<SendMessageResponse>() {

        @Override
        public void onRequestNotFound() {

            // Reached when reattaching finds no pending send, so the dialog shown in
            // onActivityCreated is closed.
            progressDialog.dismiss();
        }

        @Override
        public void onRequestFailure(SpiceException e) {

            if (getActivity() == null)
                return;

            progressDialog.dismiss();

            // Offline failures get a toast and stop here, before the cause is looked up.
            if (!CommonUtils.isOnline(getActivity())) {
                Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }

            // The cause's message is a key into SENDING_ERRORS; a known key shows the mapped text
            // as a persistent notice, while an error text without an entry leaves only the closed
            // dialog.
            String errorMessage = e.getCause().getMessage();
            Integer messageRes = DbContract.Attachments.SENDING_ERRORS.get(errorMessage);

            if (messageRes != null)
                showCroutonMessage(contentRoot, getString(messageRes), croutonClickListener);
        }

        @Override
        public void onRequestSuccess(final SendMessageResponse result) {

            // The summary step replaces this one on the back stack, so going back from the summary
            // returns to these settings; nothing happens once the fragment is detached.
            if (getActivity() != null) {
                progressDialog.dismiss();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                                             R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                        .replace(R.id.fragment_container, CreateMessage3SummaryFragment.newInstance(message.getId()),
                                 "CreateMessage3SummaryFragment")
                        .addToBackStack(CreateMessage3SummaryFragment.class.getSimpleName())
                        .commit();
            }
        }
    };

    /**
     * Only the id travels in the arguments; everything else about the message is loaded from the
     * provider once the activity exists.
     */
    public static CreateMessage2SettingsFragment newInstance(String messageId) {

        CreateMessage2SettingsFragment fragment = new CreateMessage2SettingsFragment();

        Bundle args = new Bundle();
        args.putString(MESSAGE_ID, messageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are only looked up here; their contents depend on message type and country and are
        // filled by initUi after both loaders finish.
        View view = inflater.inflate(R.layout.fragment_new_message_step2, container, false);

        contentRoot = (ViewGroup)view.findViewById(R.id.contentRoot);

        msgInfoBtn = view.findViewById(R.id.msg_info_btn);

        epostContainer = view.findViewById(R.id.container_epost);
        ppostContainer = view.findViewById(R.id.container_ppost);

        messageType = (TextView)view.findViewById(R.id.message_type);
        // Each settings widget is looked up inside its own EPOST or PPOST container.
        epostDeliveryTypeSpinner = (Spinner)epostContainer.findViewById(R.id.epost_delivery_type_spinner);

        ppostDeliveryTypeSpinner = (Spinner)ppostContainer.findViewById(R.id.ppost_delivery_type_spinner);
        ppostPrintColorSpinner = (Spinner)ppostContainer.findViewById(R.id.ppost_print_color_spinner);
        ppostPrintModeSpinner = (Spinner)ppostContainer.findViewById(R.id.ppost_print_type_spinner);
        ppostMessagePriority = (CheckedTextView) ppostContainer.findViewById(R.id.ppost_message_priority);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The id must be set before any loader starts, since both select rows by it.
        message.setId(getArguments().getString(MESSAGE_ID));

        // Only the recipient loader starts here; onLoadFinished starts the message loader once the
        // country code is known, because initUi needs it.
        getLoaderManager().initLoader(LOADER_RECIPIENT, null, this);

        progressDialog = new ProgressDialog(getActivity());

        // The info button opens the info screen on the back stack with the same fade animations as
        // the summary step.
        msgInfoBtn.setOnClickListener(v -> {getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                                         R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                    .replace(R.id.fragment_container, NeoletterInfoFragment.newInstance(), "NeoletterInfoFragment")
                    .addToBackStack(NeoletterInfoFragment.class.getSimpleName())
                    .commit();
        });

        contentManager.addListenerIfPending(SendMessageResponse.class, SendMessageResponse.class.getName(), requestListener);

        // The dialog stays up until requestListener dismisses it, in onRequestNotFound or when a
        // reattached send finishes.
        progressDialog.show();
    }

    /**
     * The local update is written first; the remote request is given only the message id.
     */
    public void saveMessage() {

        // The values come from the whole current message, so every setting changed so far is
        // written in one update.
        ContentValues contentValues = MessagePersistenceModel.from(getActivity(), message).getContentValues();
        getActivity().getContentResolver().update(MailboxProvider.URI.UPDATE_MESSAGE, contentValues, "_id=?", new String[] {message.getId()});
        // Notifying QUERY_MESSAGES lets observers of that URI reload, including the message cursor
        // given that notification URI in onLoadFinished.
        getActivity().getContentResolver().notifyChange(MailboxProvider.URI.QUERY_MESSAGES, null);
        saveMessageRemotely();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver drops every filter this receiver holds: the error filter from
        // onResume and the success filter from initAttachmentsUploadListener.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(attachmentsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ToolbarDistributor)getActivity()).getToolbar().setTitle(R.string.msg_settings_title);
        ((ToolbarDistributor)getActivity()).getToolbar().setNavigationIcon(R.drawable.abc_ic_clear_material);

        // While resumed only upload errors are heard; success broadcasts are added just when a
        // send waits on attachments.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(attachmentsReceiver, new IntentFilter("action_upload_attachment_error"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // menu_next supplies the go_to_summary item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.go_to_summary) {

            // Next does not navigate directly; the summary opens only from requestListener after a
            // successful send.
            handleNext();

            return true;
        }

        // Home navigation behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the controls for the loaded message: type EPOST gets the electronic section, any
     * other type the postal one. Each spinner is preselected from the stored value before its
     * listener is attached, and each listener writes the chosen item's id into message and calls
     * saveMessage unless its adapter's checkIfInit returns true.
     */
    private void initUi() {

        // Requires a non-null type.
        if (message.getType().equals("EPOST")) {

            epostContainer.setVisibility(View.VISIBLE);
            ppostContainer.setVisibility(View.GONE);

            final AdvancedSettingsSpinnerAdapter epostDeliveryAdapter =
                    new AdvancedSettingsSpinnerAdapter(getActivity(), Globals.epostDeliveryTypes);
            epostDeliveryTypeSpinner.setAdapter(epostDeliveryAdapter);
            // getPositionForValue turns the stored quality id into an index in the adapter's list.
            epostDeliveryTypeSpinner.setSelection(epostDeliveryAdapter.getPositionForValue(message.getElectronicDeliveryQuality()));
            epostDeliveryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Stores the chosen item's id, the same kind of value getPositionForValue
                    // looks up when the spinner is rebuilt.
                    message.setElectronicDeliveryQuality(epostDeliveryAdapter.getItem(position).id);

                    if (!epostDeliveryAdapter.checkIfInit())
                        saveMessage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            messageType.setText(R.string.msg_settings_type_epost);
        } else {

            ppostContainer.setVisibility(View.VISIBLE);
            epostContainer.setVisibility(View.GONE);

            // clone makes a shallow copy, so dropping the last entry leaves the shared Globals
            // list intact for later messages; a list of four types becomes three for a GB
            // recipient.
            ArrayList ppostSettingsOptionsOverride = (ArrayList) Globals.ppostDeliveryTypes.clone();

            // the last delivery type is not offered for these countries
            if (countryCode.equals(countryCodeBrazil) || countryCode.equals(countryCodeDenmark)
                    || countryCode.equals(countryCodeGB))
                ppostSettingsOptionsOverride.remove(ppostSettingsOptionsOverride.size() - 1);

            final AdvancedSettingsSpinnerAdapter ppostDeliveryAdapter =
                    new AdvancedSettingsSpinnerAdapter(getActivity(), ppostSettingsOptionsOverride);
            ppostDeliveryTypeSpinner.setAdapter(ppostDeliveryAdapter);
            ppostDeliveryTypeSpinner.setSelection(ppostDeliveryAdapter.getPositionForValue(message.getHybridDeliveryQuality()));
            ppostDeliveryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    message.setHybridDeliveryQuality(ppostDeliveryAdapter.getItem(position).id);
                    // Each delivery choice reruns setPriority, which may force the service
                    // category before the save below.
                    setPriority();

                    if (!ppostDeliveryAdapter.checkIfInit())
                        saveMessage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final BaseSettingSpinnerAdapter ppostPrintColorTypesAdapter =
                    new BaseSettingSpinnerAdapter(getActivity(), Globals.ppostPrintColorTypes);
            ppostPrintColorSpinner.setAdapter(ppostPrintColorTypesAdapter);
            // selectItem turns the stored print colour into the spinner position.
            ppostPrintColorSpinner.setSelection(((BaseSettingSpinnerAdapter)ppostPrintColorSpinner.getAdapter()).selectItem(message.getPrintColor()));
            ppostPrintColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    message.setPrintColor(((BaseSettingSpinnerAdapter)parent.getAdapter()).getItem(position).id);

                    if (!ppostPrintColorTypesAdapter.checkIfInit())
                        saveMessage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final AdvancedSettingsSpinnerAdapter ppostPrintModeAdapter =
                    new AdvancedSettingsSpinnerAdapter(getActivity(), Globals.ppostPrintTypeModes);
            // The cast needs AdvancedSettingsSpinnerAdapter to extend BaseSettingSpinnerAdapter;
            // selectItem then finds the stored print mode's position.
            ppostPrintModeSpinner.setAdapter(ppostPrintModeAdapter);
            ppostPrintModeSpinner.setSelection(((BaseSettingSpinnerAdapter)ppostPrintModeSpinner.getAdapter()).selectItem(message.getPrintMode()));
            ppostPrintModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    message.setPrintMode(((BaseSettingSpinnerAdapter)parent.getAdapter()).getItem(position).id);

                    if (!ppostPrintModeAdapter.checkIfInit())
                        saveMessage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Checked unless the stored category is exactly ECONOMIC, so a null category shows as
            // priority.
            ppostMessagePriority.setChecked(!"ECONOMIC".equals(message.getHybridServiceCategory()));
            // CheckedTextView does not toggle itself on click, so the listener flips the state,
            // stores PRIORITY or ECONOMIC from the new state and saves.
            ppostMessagePriority.setOnClickListener(view -> {

                if (ppostMessagePriority.isChecked())
                    ppostMessagePriority.setChecked(false);
                else
                    ppostMessagePriority.setChecked(true);

                message.setHybridServiceCategory(ppostMessagePriority.isChecked() ? "PRIORITY" : "ECONOMIC");

                saveMessage();
            });

            messageType.setText(R.string.msg_settings_type_ppost);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The message loader reads the settings columns of the message row; the recipient loader
        // reads the country code of the address rows linked to the message. Any other id yields
        // null.
        switch (id) {
            case LOADER_MESSAGE:
                return new CursorLoader(
                        getActivity(),
                        MailboxProvider.URI.QUERY_MESSAGES,
                        new String[] {
                                "remote_id", "type", "electronic_message_delivery_quality", "hybrid_message_delivery_quality",
                                "hybrid_message_service_category", "message_print_color", "message_print_mode" },
                        "_id=?",
                        new String[]{message.getId()}, null);
            case LOADER_RECIPIENT:
                return new CursorLoader(
                        getActivity(),
                        MailboxProvider.URI.QUERY_ADDRESS,
                        new String[]{"contry_code"},
                        "msg_id=?",
                        new String[]{message.getId()}, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_MESSAGE:

            // The notification URI is the one saveMessage notifies, so local saves make this
            // loader deliver a fresh cursor and rerun initUi.
            cursor.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_MESSAGES);
            // Only the first row is read; the selection is by local id.
            cursor.moveToFirst();

            message.setRemoteId(cursor.getString(cursor.getColumnIndex("remote_id")));
            message.setType(cursor.getString(cursor.getColumnIndex("type")));
            message.setElectronicDeliveryQuality(cursor.getString(cursor.getColumnIndex("electronic_message_delivery_quality")));
            message.setHybridServiceCategory(cursor.getString(cursor.getColumnIndex("hybrid_message_service_category")));
            message.setHybridDeliveryQuality(cursor.getString(cursor.getColumnIndex("hybrid_message_delivery_quality")));
            message.setPrintMode(cursor.getString(cursor.getColumnIndex("message_print_mode")));
            message.setPrintColor(cursor.getString(cursor.getColumnIndex("message_print_color")));

            // Defaults are filled and saved before initUi, so the spinners have stored values to
            // preselect.
            initOptionsIfMissing(message);
            initUi();

            break;
        case LOADER_RECIPIENT:

            // Without a cursor the message loader never starts and the settings are not built.
            if (cursor == null)
                return;

            cursor.moveToFirst();
            // Only the first address row's country code is used.
            countryCode = cursor.getString(cursor.getColumnIndex("contry_code"));

            // Starting the message loader here guarantees countryCode is set before initUi and
            // setPriority read it.
            getLoaderManager().initLoader(LOADER_MESSAGE, null, this);

            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Applies defaults only when the field needed by the type is missing: print mode for PPOST,
     * electronic delivery quality for EPOST. Other types, and messages that already have the
     * field, keep their loaded values. Defaults are saved locally only, with no remote request.
     */
    private void initOptionsIfMissing(NewMessage message) {

        if ("PPOST".equals(message.getType()) && message.getPrintMode() == null) {
            message.setDefaultOptions();
            saveMessageLocally();
        } else if ("EPOST".equals(message.getType()) && message.getElectronicDeliveryQuality() == null) {
            message.setDefaultOptions();
            saveMessageLocally();
        }
    }

    /**
     * Only a recipient whose code equals Country.POLAND's id may choose the category; for any
     * other code, e.g. GB, the box is checked and disabled and message gets PRIORITY.
     */
    private void setPriority() {

        if (Country.POLAND.countryId.equals(countryCode))
            ppostMessagePriority.setEnabled(true);
        else {
            ppostMessagePriority.setChecked(true);
            ppostMessagePriority.setEnabled(false);
            message.setHybridServiceCategory(ppostMessagePriority.isChecked() ? "PRIORITY" : "ECONOMIC");
        }
    }

    /**
     * Unlike saveMessage, the update goes through NotifyingQueryHandler rather than directly
     * through the content resolver, and nothing is sent to the server.
     */
    private void saveMessageLocally() {

        ContentValues contentValues = MessagePersistenceModel.from(getActivity(), message).getContentValues();
        NotifyingQueryHandler updateMessageHandler = new NotifyingQueryHandler(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, null);
        updateMessageHandler.startUpdate(127, null, MailboxProvider.URI.UPDATE_MESSAGE, contentValues, "_id=?", new String[] {message.getId()});
    }

    private void saveMessageRemotely() {

        // The request gets only the local id, so it relies on the message state already written to
        // the provider, which saveMessage writes first.
        CreateOrUpdateMessageRequest createOrUpdateMessageRequest = new CreateOrUpdateMessageRequest(getActivity(), message.getId());
        // Nothing here observes the result of this save request.
        contentManager.execute(createOrUpdateMessageRequest, null);
    }

    private void handleNext() {

        // The dialog is shown before the attachment check and stays up if the message goes on to
        // send.
        progressDialog.show();
        checkAttachmentsPostSendMessage();
    }

    private void checkAttachmentsPostSendMessage() {

        // Looks for any attachment of this message not in IDLE state. A row means the send waits:
        // the dialog hides, upload-success broadcasts are heard and the first row's status picks
        // an info notice. No rows means the message is sent.
        NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), MailboxProvider.URI.QUERY_ATTACHMENTS, new NotifyingQueryHandler.SimpleQueryListener() {

            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                if (getActivity() == null)
                    return;

                if (cursor.moveToFirst()) {
                    initAttachmentsUploadListener();

                    progressDialog.hide();

                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    // Statuses without an entry show no notice.
                    Integer messageRes = DbContract.Attachments.SENDING_STATE_INFO_MESSAGES.get(status);
                    if (messageRes != null)
                        showCroutonMessage(contentRoot, getString(messageRes), croutonClickListener, true);
                } else {
                    postSendMessage();
                }
            }
        });

        // LOADER_MESSAGE is reused as the query token.
        queryHandler.startQuery(LOADER_MESSAGE, null, MailboxProvider.URI.QUERY_ATTACHMENTS,
                new String[]{"status"},
                "messageId=? AND status <> ?",
                new String[]{message.getId(), DbContract.Attachments.SendingState.IDLE}, null);
    }

    private void initAttachmentsUploadListener() {

        // Adds the success action to the same receiver; onPause removes it along with the error
        // filter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(attachmentsReceiver, new IntentFilter("action_upload_attachment"));
    }

    private void postSendMessage() {

        PostSendMessage postSendMessage = new PostSendMessage(getActivity(), message.getId(), this);
        // The cache key matches the one onActivityCreated reattaches with, so a send still running
        // survives the fragment being recreated.
        contentManager.execute(postSendMessage, SendMessageResponse.class.getName(), -1L, requestListener);
    }

    @Override
    public void handleError(int errorCode) {

        // Every error code gets the same untrusted-recipient toast, posted through runOnUiThread
        // so it works whichever thread calls it.
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.untrusted_recipent, Toast.LENGTH_LONG).show());
    }

    /**
     * Non-info variant: the notice stays until tapped.
     */
    public void showCroutonMessage(ViewGroup container, String message, View.OnClickListener listener) {
        showCroutonMessage(container, message, listener, false);
    }

    public void showCroutonMessage(ViewGroup container, String message, View.OnClickListener onClickListener, boolean infoMessage) {

        if (getActivity() == null)
            return;

        // Any shown notice is cancelled first, so at most one is visible.
        Crouton.cancelAllCroutons();
        crouton = Crouton.makeText(getActivity(), message, CommonUtils.NO_CONNECTION, container);
        // info messages hide after 3 seconds, others stay until dismissed
        Configuration config = new Configuration.Builder().setDuration(infoMessage ? 3000 : -1).build();
        crouton.setConfiguration(config);

        // The upload-success notice passes a null listener here.
        crouton.setOnClickListener(onClickListener);

        crouton.show();
    }
}
