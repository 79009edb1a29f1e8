/*
 * Shows one stored message, invoice, letter or parcel, and drives the actions a user can take on
 * it: reply, forward, edit as draft, trash, restore and permanent delete. Two cursor loaders feed
 * it. On first delivery the message loader fills the header, status strip and subtype-specific
 * body, then starts network requests for full content and the attachment list; the attachments
 * loader rebuilds the clickable attachment rows. Request callbacks and restored state set
 * msgLoaded, which gates reply, forward and edit, while trashController, built on the first
 * message delivery, gates the trash actions. Forwarding with attachments goes through a loading
 * dialog that calls back onDownloadAttachmentsForwardEnd with local file paths.
 */
package pl.mivelio.efaktury.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseMessageFragment;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.rest.requests.GetAttachmentListRequest;
import pl.mivelio.efaktury.rest.requests.GetAttachmentRequest;
import pl.mivelio.efaktury.rest.requests.GetMessageRequest;
import pl.mivelio.efaktury.rest.requests.GetParcelRequest;
import pl.mivelio.efaktury.utils.DateTimeUtils;
import pl.mivelio.efaktury.utils.FileUtils;
import pl.mivelio.efaktury.utils.HtmlUtils;
import pl.mivelio.efaktury.utils.TabletHelper;
import pl.mivelio.efaktury.utils.TrashController;
import pl.mivelio.efaktury.view.messageDetailsViews.InvoiceDetailsViewProvider;
import pl.mivelio.efaktury.view.messageDetailsViews.LetterDetailsViewProvider;
import pl.mivelio.efaktury.view.messageDetailsViews.MessageDetailsViewProvider;
import pl.mivelio.efaktury.view.messageDetailsViews.PackageDetailsViewProvider;

/**
 * Serves as the LoaderCallbacks for both cursors and as the raw RequestListener for the message
 * and attachment-list requests, so both request kinds arrive in the same onRequestSuccess and
 * onRequestFailure. Attachment downloads use their own per-row listener instead.
 */
public class MessageDetailsFragment extends BaseMessageFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        RequestListener {

    /**
     * Loader ids only need to differ from each other within this fragment's LoaderManager.
     * onLoadFinished sends the message id to one branch and every other id to the attachments
     * branch.
     */
    private static final int ADDRESSES_LOADER_ID = 643;

    private static final int ATTACHMENTS_LOADER_ID = 432;

    /**
     * Tag under which the forward-loading dialog is added to the activity's fragment manager.
     */
    private static final String ATTACHMENTS_LOADING_DIALOG_TAG = "attachments_dialog_tag";

    private static final int MESSAGE_LOADER_ID = 542;

    /**
     * Argument key for the local row id. It is the selection value for the message query and the
     * messageId filter for attachments, and handleActionEdit passes it on to the compose screen.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";

    public static final String EXTRA_REGISTERED = "registered";

    /**
     * Read both into the isParcel field and, in onCreateLoader, straight from the loader
     * arguments, so the query URI, projection and UI branches all follow the same value.
     */
    public static final String EXTRA_PARCEL = "parcel";

    public static final String EXTRA_TRASH = "is_trash";

    private static final int PARCEL_LOADER_ID = 743;

    /**
     * Not set by newInstance: onLoadFinished writes the message's folder name into the fragment
     * arguments on every message delivery.
     */
    public static final String EXTRA_FOLDER = "folder";

    /**
     * Saved-state keys for the three flags written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SS_DETAILS_LOADED = "details_loaded";

    private static final String MSG_LOADED = "message_loaded";

    private static final String IS_ATTACHMENT_AVAILABLE = "IS_ATTACHMENT_AVAILABLE";

    /**
     * Current message row, delivered by the message CursorLoader, which owns it and closes it when
     * a newer cursor replaces it. Null until the first non-empty delivery; reply, forward and edit
     * all read columns from it.
     */
    private Cursor messageCursor;

    /**
     * True once the network requests for this message were started, or skipped for a row without a
     * remote id. It is kept across recreation so they are not sent twice.
     */
    private boolean detailsLoaded = false;

    /**
     * Set by onMessageLoaded. Reply, forward and edit refuse to act, showing a wait toast, until
     * it is true.
     */
    private boolean msgLoaded = false;

    /**
     * Saved and restored with the other flags; set to false when a request reporting to this
     * fragment fails for a reason other than authentication.
     */
    private boolean isAttachmentAvailable = true;

    // views
    private LinearLayout statusContainer;

    /**
     * Passed to the view provider created in initUi, which builds the subtype body inside it.
     */
    private ViewGroup contentContainer;

    /**
     * Hidden by onMessageLoaded once a request completes, fails, or state says details were
     * already loaded.
     */
    private View contentProgressBar;

    private TextView originTextView;

    private TextView destinationTextView;

    private TextView dateTextView;

    private ImageView messageTypeIcon;

    private TextView subjectTextView;

    private ImageView infoImgView;

    private TextView numberTextView;

    /**
     * Copied from the arguments in onActivityCreated. For registered mail the GetMessageRequest is
     * skipped, and a successful request instead re-inits the UI and restarts the message loader.
     */
    private boolean isRegistered = false;

    private boolean isParcel = false;

    /**
     * When true the options menu is built for the trash folder, and the flag is also passed to
     * GetMessageRequest.
     */
    private boolean isTrash = false;

    private ImageView attachments;

    /**
     * Cleared and refilled with one row per attachment by initAttachments; its visibility follows
     * its child count.
     */
    private ViewGroup attachmentsContainer;

    /**
     * One entry per attachment row, in row order, rebuilt on every attachments delivery and handed
     * to the forward-loading dialog.
     */
    private List<Attachment> attachmentsCacheList = new ArrayList<>();

    /**
     * Local file paths returned by the forward-loading dialog. handleActionForward copies them
     * into the intent and clears the list, so a later forward starts empty.
     */
    private ArrayList<String> savedUrls = new ArrayList<>();

    /**
     * Created once, from the subtype of the first delivered message, and reused by later
     * deliveries, which only call initView again.
     */
    private MessageDetailsViewProvider contentViewProvider;

    /**
     * Null until the first message delivery supplies a remote id; every trash action checks it
     * first.
     */
    private TrashController trashController;

    /**
     * Parameter order is messageId, isRegistered, isTrash, isParcel. Swapping the two trailing
     * booleans would open a trash message as a parcel or the reverse.
     */
    public static MessageDetailsFragment newInstance(String messageId, boolean isRegistered, boolean isTrash, boolean isParcel) {

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE_ID, messageId);
        bundle.putBoolean(EXTRA_REGISTERED, isRegistered);
        bundle.putBoolean(EXTRA_PARCEL, isParcel);
        bundle.putBoolean(EXTRA_TRASH, isTrash);

        MessageDetailsFragment fragment = new MessageDetailsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /*
     * (non-Javadoc)
     * @see
     * pl.mivelio.efaktury.fragment.base.BaseMessageFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check state
        if (savedInstanceState != null) {
            // Only these flags are restored; views, cursor and trashController are rebuilt from
            // the loader's redelivered cursor.
            detailsLoaded = savedInstanceState.getBoolean(SS_DETAILS_LOADED);
            msgLoaded = savedInstanceState.getBoolean(MSG_LOADED);
            isAttachmentAvailable = savedInstanceState.getBoolean(IS_ATTACHMENT_AVAILABLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the three flags survive recreation; cursors, controller and cached lists come back
        // through the loaders.
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_DETAILS_LOADED, detailsLoaded);
        outState.putBoolean(MSG_LOADED, msgLoaded);
        outState.putBoolean(IS_ATTACHMENT_AVAILABLE, isAttachmentAvailable);
    }

    /*
    * (non-Javadoc)
    * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionForward(boolean)
    */
    // after downloading all attachments of message, forward activity will be started
    // when all attachments are ready, calling this method once again will start forward activity
    @Override
    protected boolean handleActionForward(boolean forwardNow) {
        // A null cursor returns false before any column access. Subject and content are read
        // before the msgLoaded check, so a row must already be delivered.
        if (messageCursor == null) {
            return false;
        }
        String content = messageCursor.getString(messageCursor.getColumnIndex("messageContent"));
        String subject = messageCursor.getString(messageCursor.getColumnIndex("subject"));

        if (!msgLoaded) {
            Toast.makeText(getActivity(), R.string.forward_wait_for_content, Toast.LENGTH_SHORT).show();
            return false;
        }

        // HtmlUtils decides what of the stored content can be forwarded; a null content or a null
        // result ends in the non-forwardable toast.
        String forwardableContent = null;
        if (content != null) {
            forwardableContent = HtmlUtils.getForwardableContent(content);
        }

        String forwardableSubject = getString(R.string.forwardable_subject, subject);

        if (forwardableContent != null) {
            // First tap: savedUrls is empty and forwardNow is false, so the loading dialog is
            // shown and nothing is forwarded yet. The dialog later calls
            // onDownloadAttachmentsForwardEnd, which adds the paths and calls back with forwardNow
            // true. That call passes this check and sends the intent even when the path list is
            // still empty. If savedUrls already holds paths, a plain call forwards at once.
            if (savedUrls.isEmpty()) {
                if (!forwardNow) {
                    handleAttachmentsLoad();
                    return false;
                }
            }
            // Copy first, then clear: the intent keeps its own list while the field is emptied for
            // the next forward.
            ArrayList<String> filepaths = new ArrayList<String>(savedUrls);
            savedUrls.clear();
            // open forward activity
            Intent intent = new Intent(getActivity(), CreateMessageActivity.class);
            intent.putExtra("extra_subject", forwardableSubject);
            intent.putExtra("extra_content", forwardableContent);
            intent.putStringArrayListExtra("extra_attachment_filepath", filepaths);
            startActivity(intent);
            return true;
        } else {
            Toast.makeText(getActivity(), R.string.text_non_forwardable, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void handleAttachmentsLoad() {
        // Request code 11 must match the case in onDownloadAttachmentsForwardEnd.
        // setCancelable(false) keeps back presses and outside touches from dismissing the dialog.
        ForwardMessageWithAttachmentLoadingDialog dialog = ForwardMessageWithAttachmentLoadingDialog.newInstance(getAttachmentsCacheList());
        dialog.setCancelable(false);
        dialog.setTargetFragment(this, 11);
        dialog.show(getActivity().getSupportFragmentManager(), ATTACHMENTS_LOADING_DIALOG_TAG);
    }

    /*
     * (non-Javadoc)
     * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionReply()
     */
    @Override
    protected boolean handleActionReply() {

        if (messageCursor == null) {
            return false;
        }
        // The subject template wraps the original subject; the recipient is built from the address
        // columns joined from recipient_address.
        String subject = getString(R.string.reply_subject, messageCursor.getString(messageCursor.getColumnIndex("subject")));
        MessageAddress sender = createSenderAddress(messageCursor);

        // Reply needs a mailbox id for the recipient. With a null or empty one, the loaded check
        // is never reached and an error toast is shown instead.
        if (sender.mailboxId != null && !sender.mailboxId.isEmpty()) {

            if (!msgLoaded) {
                Toast.makeText(getActivity(), R.string.forward_wait_for_content, Toast.LENGTH_SHORT).show();
                return false;
            }

            // open reply activity
            Intent intent = new Intent(getActivity(), CreateMessageActivity.class);
            intent.putExtra("extra_subject", subject);
            intent.putExtra("extra_recipient", sender);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.error_recipient_no_mailbox_id, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionEdit()
     */
    @Override
    protected boolean handleActionEdit() {
        // Unlike reply and forward, a not-yet-loaded message returns true here after the toast.
        if (!msgLoaded) {
            Toast.makeText(getActivity(), R.string.forward_wait_for_content, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Opens the compose screen with this row's local id and the folder value DRAFT.
        Intent setupAnonymousPINActivity = new Intent(getActivity(), CreateMessageActivity.class);
        setupAnonymousPINActivity.putExtra("extra_message_id", getArguments().getString(EXTRA_MESSAGE_ID));
        setupAnonymousPINActivity.putExtra("extra_folder", "DRAFT");
        startActivity(setupAnonymousPINActivity);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionRecover()
     */
    @Override
    protected boolean handleActionRecover() {
        // trashController is only built after messageCursor is set, so the cursor is non-null
        // whenever this check passes. Restore passes the current folder name from the cursor.
        if (checkIfCanDoTrashAction()) {
            trashController.handleRestoreFromTrash(getActivity(),
                    contentManager, messageCursor.getString(messageCursor.getColumnIndex("messageFolderName")));
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionMoveToTrash()
     */
    @Override
    protected boolean handleActionMoveToTrash() {
        // Like the other trash handlers, returns true whether or not the controller existed; when
        // it did not, the wait toast is the only feedback.
        if (checkIfCanDoTrashAction()) {
            trashController.handleMoveToTrash(getActivity(), contentManager);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see pl.mivelio.efaktury.fragment.base.BaseMessageFragment#handleActionPermanentlyDelete()
     */
    @Override
    protected boolean handleActionPermanentlyDelete() {
        if (checkIfCanDoTrashAction()) {
            showDeletePermanentlyDialog();
        }
        return true;
    }


    private void showDeletePermanentlyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button re-checks the controller at click time before deleting permanently;
        // the negative button only closes the dialog.
        builder.setMessage(R.string.message_permanently_delete_dialog_msg).setPositiveButton(R.string.message_permanently_delete_dialog_pos_btn,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        if (checkIfCanDoTrashAction()) {
                            trashController.handlePermanentlyRemoveFromTrash(getActivity(), contentManager);
                        }
                    }
                }).setNegativeButton(R.string.message_permanently_delete_dialog_neg_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // leave empty
            }
        });
        builder.show();
    }

    /**
     * Creates sender address based on message data; mailbox id, first name, last name and company
     * fields will be filled.
     *
     * @param messageCursor cursor positioned on the message
     */
    private MessageAddress createSenderAddress(Cursor messageCursor) {

        // Fields come from the recipient_address columns joined into the message projection.
        // initAddressType is called after all four are set.
        MessageAddress sender = new MessageAddress();
        sender.mailboxId = messageCursor.getString(messageCursor.getColumnIndex("mailbox_id"));

        sender.firstName = messageCursor.getString(messageCursor.getColumnIndex("first_name"));
        sender.lastName = messageCursor.getString(messageCursor.getColumnIndex("last_name"));
        sender.company = messageCursor.getString(messageCursor.getColumnIndex("company"));
        sender.initAddressType();

        return sender;
    }

    public void onStart() {
        super.onStart();
        // ////////////////////////////////////////////////////
        // start Google Analytics, set messages fragment name
        Tracker t = ((CyvarixApp) getActivity().getApplication()).getTracker();
        t.setScreenName(getString(R.string.fragment_efaktury_message_details));
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // stop Google Analytics, set messages fragment name
        // ////////////////////////////////////////////////////
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only looks up views here. All content is filled in later from loader callbacks, so the
        // views stay empty until the first cursor arrives.
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);

        statusContainer = (LinearLayout) view.findViewById(R.id.status_container);
        contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        contentProgressBar = view.findViewById(R.id.content_progress_bar);

        originTextView = (TextView) view.findViewById(R.id.message_details_header_origin);
        destinationTextView = (TextView) view.findViewById(R.id.message_details_header_destination);
        dateTextView = (TextView) view.findViewById(R.id.message_details_header_date);
        messageTypeIcon = (ImageView) view.findViewById(R.id.message_details_header_type);
        subjectTextView = (TextView) view.findViewById(R.id.message_more_info_subject);
        infoImgView = (ImageView) view.findViewById(R.id.message_details_header_info);
        numberTextView = (TextView) view.findViewById(R.id.message_status_number);
        attachments = (ImageView) view.findViewById(R.id.msg_attachment);
        attachmentsContainer = (LinearLayout) view.findViewById(R.id.message_details_invoice_attachments);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle viewState) {
        super.onActivityCreated(viewState);

        // Flags are copied before the loaders start because onLoadFinished and initUi read them.
        // After recreation, initLoader reuses an existing loader and redelivers its last cursor
        // instead of querying again.
        isRegistered = getArguments().getBoolean(EXTRA_REGISTERED);
        isParcel = getArguments().getBoolean(EXTRA_PARCEL, false);
        isTrash = getArguments().getBoolean(EXTRA_TRASH);

        // init loader
        getLoaderManager().initLoader(MESSAGE_LOADER_ID, getArguments(), this);
        getLoaderManager().initLoader(ATTACHMENTS_LOADER_ID, getArguments(), this);
    }

    private void requestMessage(String remoteId, String messageSubType) {

        // Parcels use GetParcelRequest with no listener, so only the message and attachment-list
        // requests report back to this fragment. Other subtypes use GetMessageRequest with the
        // trash flag. messageSubType must be non-null here.
        if (messageSubType.equals("PARCEL")) {
            GetParcelRequest request = new GetParcelRequest(getActivity(), remoteId);
            contentManager.execute(request, null);
        } else {
            GetMessageRequest request = new GetMessageRequest(getActivity(), remoteId, isTrash);
            contentManager.execute(request, this);
        }
    }

    private void requestAttachments(String remoteId) {
        // The attachment-list request reports to this fragment too, so its success or failure also
        // runs onMessageLoaded.
        GetAttachmentListRequest request = new GetAttachmentListRequest(getActivity(), remoteId);
        contentManager.execute(request, this);
    }

    /**
     * Makes the row's progress bar visible before starting, which the row click handler treats as
     * a download in progress. AttachmentProgressListener hides it again on success or failure.
     */
    private void downloadAttachment(ProgressBar progressView, String attachmentId, String name, long size, String contentType) {
        // Google Analitics
        CyvarixApp application = (CyvarixApp) getActivity().getApplication();
        CommonUtils.pushEventToGoogleAnalytics(application, getString(R.string.ga_event_category_efaktury), getString(R.string.ga_event_action_download_attachment), "");
        progressView.setVisibility(View.VISIBLE);
        GetAttachmentRequest request = new GetAttachmentRequest(getActivity(), attachmentId, name, size, contentType);
        contentManager.execute(request, new AttachmentProgressListener(progressView));
    }


    /**
     * Exposes the SpiceManager inherited from the base fragment.
     */
    public SpiceManager getContentManager() {
        return this.contentManager;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        // Returns null for ids other than the two declared here.
        Loader<Cursor> loader = null;
        switch (id) {
            case MESSAGE_LOADER_ID:
                // When EXTRA_PARCEL is set, the message query uses the parcel URI and adds the
                // parcel columns. The selection matches the local id from the arguments.
                loader = new CursorLoader(getActivity(),
                        (arguments.getBoolean(EXTRA_PARCEL, false) ? MailboxProvider.URI.QUERY_PARCEL : MailboxProvider.URI.QUERY_MESSAGES_WITH_ADDRESSES),
                        getMessageProjection(arguments.getBoolean(EXTRA_PARCEL, false)),
                        "messages._id=?", new String[]{arguments.getString(EXTRA_MESSAGE_ID)}, null);
                break;
            case ATTACHMENTS_LOADER_ID:
                // Attachments for the same local message id, newest first by dateCreated.
                loader = new CursorLoader(getActivity(),
                        MailboxProvider.URI.QUERY_ATTACHMENTS, new String[]{"remote_id",
                        "name", "size", "filePath", "contentType"},
                        "messageId=?",
                        new String[]{arguments.getString(EXTRA_MESSAGE_ID)},
                        "dateCreated DESC");
                break;

        }
        return loader;
    }

    private void initTrasher(String remoteId) {
        // Replaces any previous controller with one bound to this remote id.
        trashController = null;
        trashController = new TrashController(remoteId);
    }

    /**
     * Shared guard for restore, move to trash and permanent delete. Before the first message
     * delivery there is no controller, and a long wait toast is shown instead.
     */
    private boolean checkIfCanDoTrashAction() {
        if (trashController != null) {
            return true;
        }
        Toast.makeText(getActivity(), R.string.forward_wait_for_content, Toast.LENGTH_LONG).show();
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader,
     * java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Ignores deliveries after the fragment has left its activity, since the UI code needs a
        // context and the toolbar.
        if (cursor == null || getActivity() == null) {
            return;
        }

        // Writes the whole cursor to the debug log on every delivery.
        Log.d("ScannedCursor", DatabaseUtils.dumpCursorToString(cursor));

        switch (loader.getId()) {
            case MESSAGE_LOADER_ID:
                // An empty result leaves messageCursor and the UI unchanged.
                if (cursor.getCount() < 1) {
                    return;
                }
                messageCursor = cursor;
                // register content observer, for notification when message information updated during getMessage operation,
                cursor.setNotificationUri(getActivity().getContentResolver(), (isParcel ? MailboxProvider.URI.QUERY_PARCEL : MailboxProvider.URI.QUERY_MESSAGES_WITH_ADDRESSES));
                // Moves to the first row before any column read below.
                cursor.moveToFirst();

                // The subtype drives the toolbar title, the kind of request sent and, in initUi,
                // the body layout.
                String messageSubType = cursor.getString(cursor.getColumnIndex("messageSubType"));
                // Phones set the toolbar title from the subtype; tablets skip this.
                if (!TabletHelper.isTablet(getActivity())) {
                    setTitle(cursor.getString(cursor.getColumnIndex("messageSubType")));
                }

                initUi(cursor);
                initAddressUi(cursor);
                // Written into the arguments each time the message is delivered, so the latest
                // folder name is what they hold.
                getArguments().putString(EXTRA_FOLDER, cursor.getString(cursor.getColumnIndex("messageFolderName")));
                // detailsLoaded is saved in the instance state, so after recreation the network
                // requests are not sent again; the trash controller is built once per instance.
                String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
                if (trashController == null) {
                    initTrasher(remoteId);
                    if (detailsLoaded) {
                        onMessageLoaded();
                    }
                }
                // First delivery with remote id R, not registered: requestMessage(R, subtype) and
                // requestAttachments(R) run, and detailsLoaded becomes true. A later redelivery,
                // for example from restartLoader or a provider notification, then skips this
                // block. Registered mail skips the message request and only re-inits the UI before
                // asking for attachments. Without a remote id no request is sent and the content
                // is marked loaded at once.
                if (!detailsLoaded) {
                    if (remoteId != null) {
                        if (!isRegistered) {
                            requestMessage(remoteId, messageSubType);
                        } else {
                            initUi(messageCursor);
                        }
                        requestAttachments(remoteId);
                    } else {
                        onMessageLoaded();
                    }
                    detailsLoaded = true;
                }
                break;
            default:
                // Any non-message loader id lands here, which in this fragment can only be the
                // attachments loader.
                cursor.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_ATTACHMENTS);
                initAttachments(cursor);
                break;
        }

    }

    /**
     * Parcel queries get every parcel column through a table wildcard appended after the fixed
     * message and address list.
     */
    private String[] getMessageProjection(boolean isParcel) {
        // columns taken from messages and addresses, plus parcel columns for parcels
        List<String> projectionColumns = new ArrayList<>();
        projectionColumns.addAll(Arrays.asList(getMessagesProjectionList()));
        if (isParcel) {
            projectionColumns.add(parcelProjection());
        }

        return projectionColumns.toArray(new String[projectionColumns.size()]);
    }

    /**
     * Columns are later read by bare name through getColumnIndex, such as subject or first_name. A
     * name dropped here makes that lookup return -1 and the read on it fail.
     */
    private String[] getMessagesProjectionList() {
        return new String[]{"messages.remote_id",
                "messages.subject",
                "messages._from",
                "messages.receivedDate",
                "messages.creationDate",
                "messages.sentDate",
                "messages.messageSubType",
                "messages.messageFolderName",
                "messages.messageStatus",
                "messages.registeredMailNumber",
                "messages.type",
                "messages.hasAttachments",
                "messages.messageContent",
                "messages.invoice_customer_name",
                "messages.invoice_payment_amount",
                "messages.invoice_date",
                "messages.invoice_deadline",
                "messages.invoice_no",
                "messages.invoice_account_no",
                "messages.invoice_issuer_name",
                "messages.invoice_title",
                "messages.registeredExpirationDate",
                "recipient_address.first_name",
                "recipient_address.last_name",
                "recipient_address.company",
                "recipient_address.street",
                "recipient_address.street_no",
                "recipient_address.flat_no",
                "recipient_address.city",
                "recipient_address.zipcode",
                "recipient_address.mailbox_id",
                "recipient_address.contry_code",
                "recipient_address.email"
        };
    }

    private String parcelProjection() {
        return "parcel" + ".*";
    }

    private void setTitle(String messageSubType) {
        // Unknown subtypes, including SCANNED, fall back to the confirmations title. The cast
        // requires the hosting activity to implement ToolbarDistributor.
        int title = 0;
        if (messageSubType.equals("INVOICE")) {
            title = R.string.title_invoice;
        } else if (messageSubType.equals("LETTER")) {
            title = R.string.title_neoletter;
        } else if (messageSubType.equals("PARCEL")) {
            title = R.string.title_parcel;
        } else {
            title = R.string.title_confirmations;
        }
        ((ToolbarDistributor) getActivity()).getToolbar().setTitle(title);
    }

    /**
     * A name takes precedence over the company. First A and last B gives "A B"; first A with last
     * null gives "A"; first empty and company C gives "C". A last name without a first name is not
     * shown.
     */
    public String setOriginText(Cursor cursor) {
        String originText = "";
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String company = cursor.getString(cursor.getColumnIndex("company"));

        if (firstName != null && !firstName.isEmpty()) {
            originText += firstName;
            if (lastName != null && !lastName.isEmpty()) {
                originText += " " + lastName;
            }
        } else if (company != null && !company.isEmpty()) {
            originText += company;
        }
        return originText;
    }

    /**
     * Nothing is shown without a street. Street S, number 5, flat 2, zipcode Z, city C gives "S
     * 5/2, Z C". The flat needs a street number, while zipcode and city are added whether or not a
     * number is present.
     */
    public String setDestinationText(Cursor cursor) {
        String destinationText = "";
        String street = cursor.getString(cursor.getColumnIndex("street"));
        String streetNo = cursor.getString(cursor.getColumnIndex("street_no"));
        String flatNo = cursor.getString(cursor.getColumnIndex("flat_no"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));

        if (street != null && !street.isEmpty()) {
            destinationText += street;
            if (streetNo != null && !streetNo.isEmpty()) {
                destinationText += " " + streetNo;
                if (flatNo != null && !flatNo.isEmpty()) {
                    destinationText += "/" + flatNo;
                }
            }
            if (zipcode != null && !zipcode.isEmpty()) {
                destinationText += ", " + zipcode;
            }
            if (city != null && !city.isEmpty()) {
                destinationText += " " + city;
            }
        }

        return destinationText;
    }

    private void initAddressUi(Cursor cursor) {
        originTextView.setText(setOriginText(cursor));
        destinationTextView.setText(setDestinationText(cursor));
    }

    /**
     * Initialises message UI based on message subType,
     *
     * @param messageCursor cursor positioned on the message
     */
    private void initUi(Cursor messageCursor) {

        // Builds the status strip first, then the menu, header texts, icon and subtype body;
        // parcels and trash change which menu and subject source are used.
        initStatusView(messageCursor);

        // Non-parcels and anything in trash get the menu for their folder, with trash forced to
        // the TRASH api name. A parcel outside trash changes the menu by subtype only when it is
        // SENT or has status REJECTED or EXPIRED; otherwise the menu is left as is.
        if (!isParcel || isTrash) {
            invalidateOptionsMenuByFolder(isTrash ? MailboxFoldersDrawerFragment.MailboxFolder.FolderType.TRASH.apiName() : messageCursor.getString(messageCursor.getColumnIndex("messageFolderName")));
        } else if (checkIfPackageHasRemovalAllowingStatus(messageCursor)) {
            invalidateOptionsMenuByFolderSubtype(messageCursor.getString(messageCursor.getColumnIndex("messageSubType")));
        }

        // Parcels take the subject from con_description only when it is present and non-empty;
        // otherwise the subject view keeps its earlier text.
        if (!isParcel) {
            subjectTextView.setText(messageCursor.getString(messageCursor.getColumnIndex("subject")));
        } else if (!messageCursor.isNull(messageCursor.getColumnIndex("con_description"))
                && !messageCursor.getString(messageCursor.getColumnIndex("con_description")).isEmpty()) {
            subjectTextView.setText(messageCursor.getString(messageCursor.getColumnIndex("con_description")));
        }
        // The folder type found for the folder name decides which timestamp column is displayed,
        // formatted as day, short month, year and 24-hour time.
        dateTextView.setText(DateTimeUtils.timeStampToDate(messageCursor.getLong(messageCursor.getColumnIndex(
                MailboxFoldersDrawerFragment.MailboxFolder.FolderType.findForApiName(messageCursor.getString(messageCursor.getColumnIndex("messageFolderName"))).displayDateField()
        )), "dd MMM yyyy, HH:mm"));
        // The attachment icon shows only when hasAttachments equals 1.
        attachments.setVisibility(messageCursor.getInt(messageCursor.getColumnIndex("hasAttachments")) == 1 ? View.VISIBLE : View.GONE);
        initMessageTypeIcon(messageCursor.getString(messageCursor.getColumnIndex("type")),
                messageCursor.getString(messageCursor.getColumnIndex("messageSubType")));

        if (contentViewProvider == null) {
            String messageSubType = messageCursor.getString(messageCursor.getColumnIndex("messageSubType"));
            // Letters, confirmations and scanned items share the letter layout.
            switch (messageSubType) {
                case "INVOICE":
                    contentViewProvider = new InvoiceDetailsViewProvider(getActivity(), contentContainer);
                    break;
                case "PARCEL":
                    contentViewProvider = new PackageDetailsViewProvider(getActivity(), contentContainer);
                    break;
                case "LETTER":
                case "CONFIRMATION":
                case "SCANNED":
                    contentViewProvider = new LetterDetailsViewProvider(getActivity(), contentContainer);
                    break;
            }
        }
        contentViewProvider.initView(messageCursor);

    }

    private boolean checkIfPackageHasRemovalAllowingStatus(Cursor messageCursor) {

        // A SENT parcel allows removal before its status is even read.
        if (messageCursor.getString(messageCursor.getColumnIndex("messageFolderName")).equals("SENT")) {
            return true;
        }

        // A null or empty status means no removal; only REJECTED or EXPIRED allow it.
        String mailboxStatus = messageCursor.getString(messageCursor.getColumnIndex("mailbox_status"));
        if (mailboxStatus == null || mailboxStatus.isEmpty()) {
            return false;
        }

        return mailboxStatus.equals("REJECTED") || mailboxStatus.equals("EXPIRED");
    }

    private void initStatusView(Cursor messageCursor) {
        // Three layouts. A sent non-parcel shows its registered number when it has one, a parcel
        // gets its own inflated status block, and everything else hides the strip.
        if (messageCursor.getString(messageCursor.getColumnIndex("messageFolderName")).equals("SENT") && !isParcel) {
            statusContainer.setVisibility(View.VISIBLE);
            if (messageCursor.isNull(messageCursor.getColumnIndex("registeredMailNumber"))
                    || messageCursor.getString(messageCursor.getColumnIndex("registeredMailNumber")).isEmpty()) {
                statusContainer.setVisibility(View.GONE);
            } else {
                numberTextView.setText(getString(R.string.msg_header_number) + " " + messageCursor.getString(messageCursor.getColumnIndex("registeredMailNumber")));
                // Inside this branch isParcel is false, so the number view is always made visible.
                numberTextView.setVisibility((isParcel ? View.GONE : View.VISIBLE));
                infoImgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies only what follows the label text in the number view, so the
                        // clipboard gets the number part, starting with the space that followed
                        // the label.
                        String text2Clipbrd = numberTextView.getText().toString().substring(getString(R.string.msg_header_number).length());
                        clipboard.setPrimaryClip(ClipData.newPlainText(numberTextView.getText().toString(), text2Clipbrd));
                        Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else if (isParcel) {
            statusContainer.setVisibility(View.VISIBLE);
            // Previous children are removed so that each delivery shows a single parcel status
            // block.
            statusContainer.removeAllViews();

            View parcelStatus = LayoutInflater.from(getActivity()).inflate(R.layout.parcel_status_container, null, false);
            TextView mailboxStatus = (TextView) parcelStatus.findViewById(R.id.parcel_status_value);
            TextView bottomInfo = (TextView) parcelStatus.findViewById(R.id.parcel_bottom_info);
            // The bottom note appears only for parcels in PENDING_OUTBOX; the status value shows
            // the registeredMailNumber column.
            boolean isOutbox = messageCursor.getString(messageCursor.getColumnIndex("messageFolderName")).equals("PENDING_OUTBOX");
            bottomInfo.setVisibility(isOutbox ? View.VISIBLE : View.GONE);
            mailboxStatus.setText(messageCursor.getString(messageCursor.getColumnIndex("registeredMailNumber")));
            statusContainer.addView(parcelStatus);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }

    private void initMessageTypeIcon(String messageType, String messageSubtype) {

        // A null type leaves the icon unchanged, and so do subtypes not listed here, such as
        // SCANNED.
        if (messageType == null) {
            return;
        }
        switch (messageSubtype) {
            case "LETTER":
                // Letters pick the icon from the type: EPOST gets one icon, any other value gets
                // the other.
                messageTypeIcon.setImageResource(messageType.equals("EPOST")
                        ? R.drawable.ic_message_type_epost
                        : R.drawable.ic_message_type_ppost);
                break;
            case "PARCEL":
                messageTypeIcon.setImageResource(R.drawable.ic_message_type_parcel);
                break;
            case "INVOICE":
                messageTypeIcon.setImageResource(R.drawable.ic_message_type_invoice);
                break;
            case "CONFIRMATION":
                messageTypeIcon.setImageResource(R.drawable.ic_message_type_confirmation);
                break;
        }
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public List<Attachment> getAttachmentsCacheList() {
        return attachmentsCacheList;
    }

    /**
     * Views and the forward cache are cleared on each cursor delivery, so a new delivery replaces rows
     * instead of adding to them. Iteration starts from the cursor's first row.
     */
    private void initAttachments(Cursor cursor) {
        if (cursor != null) {
            attachmentsContainer.removeAllViews();
            attachmentsCacheList.clear();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final String attachmentId = cursor.getString(cursor.getColumnIndex("remote_id"));
                final String name = cursor.getString(cursor.getColumnIndex("name"));
                final long size = cursor.getLong(cursor.getColumnIndex("size"));
                final String filepath = cursor.getString(cursor.getColumnIndex("filePath"));
                final String contentType = cursor.getString(cursor.getColumnIndex("contentType"));

                // init view
                View attachmentRow = LayoutInflater.from(getActivity()).inflate(R.layout.row_attachment, null);
                TextView nameView = ((TextView) attachmentRow.findViewById(R.id.name));
                final ProgressBar progressView = ((ProgressBar) attachmentRow.findViewById(R.id.progress));
                nameView.setText(cursor.getString(cursor.getColumnIndex("name")));

                // Each row's data is also cached for forwarding, in the same order as the rows.
                cacheAttachmentsForward(attachmentId, name, size, filepath, contentType);

                attachmentRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The progress bar's visibility doubles as the download-in-progress flag.
                        // While it is visible a tap only warns; otherwise an empty path starts a
                        // download and a stored path opens the local file. The path is fixed when
                        // the row is built, so the row opens a downloaded file only after a new
                        // delivery brings its path.
                        if (progressView.getVisibility() == View.VISIBLE) {
                            Toast.makeText(getActivity(), R.string.file_is_being_downloaded, Toast.LENGTH_SHORT).show();
                        } else if (filepath == null || filepath.isEmpty()) {
                            // file doesn't exist
                            downloadAttachment(progressView, attachmentId, name, size, contentType);
                        } else {
                            // file exists
                            openAttachment(filepath);
                        }
                    }
                });

                // add to the view
                attachmentsContainer.addView(attachmentRow);
            }
        } else if (attachmentsContainer.getChildCount() == 0) {
            // A null cursor, as passed by onRequestFailure, adds the unavailable text only when no
            // rows are shown yet, so existing rows or an earlier notice are not duplicated.
            TextView unavail = new TextView(getActivity());
            unavail.setText(R.string.error_attachments_unavailable);
            attachmentsContainer.addView(unavail);
        }
        // Container visibility follows its child count, so an empty attachments result hides it.
        if (attachmentsContainer.getChildCount() > 0) {
            attachmentsContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }
    }

    private void openAttachment(String filepath) {
        // Logs the path at info level, then records an analytics event before opening the file.
        Log.i("aaa", "" + filepath);

        // Google Analitics
        CyvarixApp application = (CyvarixApp) getActivity().getApplication();
        CommonUtils.pushEventToGoogleAnalytics(application, getString(R.string.ga_event_category_efaktury), getString(R.string.ga_event_action_open_attachment), "");

        File file = new File(filepath);
        FileUtils.openAttachment(file, getActivity());
    }

    private void cacheAttachmentsForward(String attachmentId, String name, long size, String filepath, String contentType) {
        Attachment attachmentCache = new Attachment();
        attachmentCache.setRemoteId(attachmentId);
        attachmentCache.setFilename(name);
        // Size is narrowed to int; a value above Integer.MAX_VALUE does not fit and wraps.
        attachmentCache.setSize((int) size);
        attachmentCache.setFilepath(filepath);
        attachmentCache.setContentType(contentType);
        attachmentsCacheList.add(attachmentCache);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /*
     * (non-Javadoc)
     * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
     */
    @Override
    public void onRequestFailure(SpiceException exception) {
        // An authentication failure closes the hosting activity and asks the user to log in again.
        // Any other failure marks attachments unavailable and shows the notice. Both paths end in
        // onMessageLoaded, so actions waiting on msgLoaded unlock even without content.
        if (exception.getCause() instanceof AuthenticationException && getActivity() != null) {
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.login_again, Toast.LENGTH_LONG).show();
        } else {
            // when error occured, set attachments state to unavailable
            isAttachmentAvailable = false;
            initAttachments(null);
        }
        onMessageLoaded();
    }

    private void onMessageLoaded() {
        // Shared by request success, request failure, restored state and rows without a remote id.
        msgLoaded = true;
        contentProgressBar.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
     */
    @Override
    public void onRequestSuccess(Object result) {
        // The result object is not read. For registered mail the UI is rebuilt from the current
        // cursor and the message loader is restarted. detailsLoaded is already true, so the fresh
        // delivery does not send requests again.
        if (isRegistered) {
            initUi(messageCursor);
            getLoaderManager().restartLoader(MESSAGE_LOADER_ID, getArguments(), this);
        }
        onMessageLoaded();
    }

    /**
     * Per-download listener bound to one row's progress bar; each callback returns early once the
     * fragment has no activity.
     */
    private class AttachmentProgressListener implements RequestListener<File>, RequestProgressListener {

        ProgressBar progressView;

        public AttachmentProgressListener(ProgressBar progressView) {
            this.progressView = progressView;
        }

        @Override
        public void onRequestProgressUpdate(RequestProgress progress) {

            if (getActivity() == null) {
                return;
            }

            Log.d(MessageDetailsFragment.class.getSimpleName(), progress.getProgress() + " progress");

            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
            }

            // Progress arrives as a fraction: 0.375 times 100 is 37.5, which the cast truncates to
            // 37.
            progressView.setProgress((int) (100 * progress.getProgress()));
        }

        /*
         * (non-Javadoc)
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
         */
        @Override
        public void onRequestFailure(SpiceException exception) {
            if (getActivity() == null) {
                return;
            }
            // Hiding the bar lets the row's click handler start another try. Only a
            // cache-directory IOException gets its own toast; other failures stay silent.
            progressView.setVisibility(View.INVISIBLE);
            if (exception.getCause() instanceof IOException && "unavailable_cache_dir".equals(exception.getCause().getMessage())) {
                Toast.makeText(getActivity(), R.string.cache_dir_unavailable, Toast.LENGTH_LONG).show();
            }
        }

        /*
         * (non-Javadoc)
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
         */
        @Override
        public void onRequestSuccess(File file) {
            if (getActivity() == null) {
                return;
            }
            progressView.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.attachment_downloaded, Toast.LENGTH_SHORT).show();
            // The file opens only while the fragment is visible; otherwise the toast is the only
            // sign of success.
            if (isVisible()) {
                FileUtils.openAttachment(file, getActivity());
            }
        }
    }

    /**
     * Counterpart of handleAttachmentsLoad: code 11 appends the dialog's paths and forwards at
     * once with forwardNow true; other codes are ignored.
     */
    public void onDownloadAttachmentsForwardEnd(int requestCode, ArrayList<String> savedUrls) {
        switch (requestCode) {
            case 11:
                this.savedUrls.addAll(savedUrls);
                handleActionForward(true);
                break;
        }
    }
}
