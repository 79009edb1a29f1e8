/*
 * Runs the first step of composing a message draft: the subject, a rich-text body, a single
 * recipient and its attachments. A new draft is first inserted into the local provider. The
 * returned row id becomes message.getId(), which keys the three cursor loaders (message row,
 * attachments, recipient) and every later save. A save writes the form into the local row. Once a
 * recipient has set the message type, a save also sends a create-or-update request, and its
 * returned remote id starts the attachment upload handler. While resumed, the draft is saved every
 * 20 seconds, and again on pause unless cleanFragment has deleted it as empty. Attachment rows are
 * tracked in a map from attachment id to view, and the static progress listener reads that same
 * map to update rows during uploads.
 */
package pl.mivelio.efaktury.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.database.DbContract;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.entities.ErrorResponse;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.rest.entities.NewMessage;
import pl.mivelio.efaktury.rest.entities.NewMessageResponse;
import pl.mivelio.efaktury.rest.models.AttachmentPersistenceModel;
import pl.mivelio.efaktury.rest.models.MessageAddressPersistenceModel;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;
import pl.mivelio.efaktury.rest.requests.CreateOrUpdateMessageRequest;
import pl.mivelio.efaktury.rest.requests.DeleteAttachmentRequest;
import pl.mivelio.efaktury.rest.requests.GetAttachmentListRequest;
import pl.mivelio.efaktury.utils.FileUtils;
import pl.mivelio.efaktury.utils.MessageAttachmentUploader;
import pl.mivelio.efaktury.utils.UploadAttachmentsHandler;
import pl.mivelio.efaktury.utils.richtext.RichEditorView;

public class CreateMessage1ContentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids for the message row, its attachments and its recipient; onLoadFinished tells the
     * three cursors apart by these values.
     */
    private static final int LOADER_MESSAGE = 111;
    private static final int LOADER_ATTACHMENT = 112;
    private static final int LOADER_RECIPIENT = 113;
    /**
     * Public request code for the contact picker; onActivityResult switches on it and on
     * REQUEST_PICK_ATTACHMENT.
     */
    public static final int RECIPIENT_CHOSEN = 10;
    private static final int REQUEST_PICK_ATTACHMENT = 301;

    /**
     * Rebuilt from the attachment cursor by showAttachments; cleanFragment walks it to find
     * attachments in the ERROR state.
     */
    private List<Attachment> attachments = new LinkedList<>();
    private TextView recipientName;
    private TextView recipientAddress;
    private ViewGroup attachmentsLayout;
    private View recipientHolder;
    private View recipientHintBefore;
    private View recipientHintAfter;
    private View recipientContainer;
    private EditText subject;
    private RichEditorView body;
    /**
     * Shared with attachmentProgressListener as the same object, so it is cleared in onCreate
     * rather than replaced; a new map would leave the listener looking at stale views.
     */
    private Map<String, View> mappedAttachmentsWithViews = new HashMap<>();
    private AttachmentProgressListener attachmentProgressListener = new AttachmentProgressListener(mappedAttachmentsWithViews);
    private FrameLayout progressBar;
    /**
     * True until the first remote save returns an id, so the full-screen progress overlay appears
     * only for that first save and later periodic saves run silently.
     */
    private boolean shouldShowProgress = true;
    private ViewGroup attachmentsRow;
    /**
     * Stays null until a remote save returns an id; until then saveAttachment only stores new
     * attachments locally in the WAITING state without starting an upload.
     */
    private UploadAttachmentsHandler uploadAttachmentHandler;
    /**
     * In-memory copy of the draft; the loaders refresh it from the local row and
     * saveMessageLocally writes it back.
     */
    private NewMessage message = new NewMessage();
    private Handler messageSavingHandler;
    /**
     * Delay between periodic saves in milliseconds, so 20000 means one save every 20 seconds.
     */
    private static final int MESSAGE_UPDATE_DELAY = 20000;
    // Periodically saves the draft and reschedules itself
    private Runnable saveTask = () -> {
        saveMessage();
        // Each run posts the next one, so one removeCallbacks in stopScheduledUpdate ends the
        // whole chain.
        scheduleNextSaveTask();
    };
    /**
     * Set by cleanFragment when the empty draft is deleted; it stops onPause from saving the row
     * again and stops the message loader from copying cursor values into the model.
     */
    private boolean leavingEmptyHanded;
    private ViewGroup wyswigControllerLayout;

    /**
     * Posts through the Handler made in onCreate, so the save runs on the thread that created the
     * fragment.
     */
    private void scheduleNextSaveTask() {
        messageSavingHandler.postDelayed(saveTask, MESSAGE_UPDATE_DELAY);
    }
    /**
     * The tag is the Attachment that showAttachments stored on the row's remove button.
     */
    private View.OnClickListener removeAttachmentClickListener = view -> {
        Attachment attachment = (Attachment) view.getTag();
        deleteAttachment(attachment);
    };

    /**
     * Looks up the row view by attachment id, so the attachment must already have been drawn by
     * showAttachments. The close icon is swapped for a spinner while the delete request runs. On
     * failure the icon comes back with a toast; on success this method changes nothing further.
     */
    private void deleteAttachment(Attachment attachment) {
        DeleteAttachmentRequest request = new DeleteAttachmentRequest(getActivity(), this.message.getRemoteId(), attachment);
        View attachementView = mappedAttachmentsWithViews.get(attachment.getId());
        View p = attachementView.findViewById(R.id.remove_attachment_progressbar);
        View close = attachementView.findViewById(R.id.remove_attachment);
        close.setVisibility(View.INVISIBLE);
        p.setVisibility(View.VISIBLE);

        contentManager.execute(
                request,
                new RequestListener<HttpStatus>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        close.setVisibility(View.VISIBLE);
                        p.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.attachment_delete_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestSuccess(HttpStatus result) {
                    }
                }
        );
    }

    /**
     * Builds a fragment for a fresh draft; onActivityCreated reads these keys and passes them to
     * createLocalDraftMessage, where each attachment path becomes a file Uri.
     */
    public static Fragment newInstance(MessageAddress recipientAddress, String subject, String body,
                                       ArrayList<String> attachments) {
        Fragment fragment = new CreateMessage1ContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_recipient", recipientAddress);
        args.putString("extra_subject", subject);
        args.putString("extra_content", body);
        args.putStringArrayList("extra_attachment_filepath", attachments);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for a draft that already has a local row; its id is read back with
     * getString in onActivityCreated.
     */
    public static Fragment newInstance(String messageId) {
        Fragment fragment = new CreateMessage1ContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_message_id", messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the local id means a recreated fragment reloads the same row instead of
        // inserting a second draft.
        outState.putString("extra_message_id", message.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // A restored id skips the draft insert in onActivityCreated unless the arguments carry
            // their own id, which then takes precedence.
            message.setId(savedInstanceState.getString("extra_message_id"));
        }
        messageSavingHandler = new Handler();
        // The map is shared with attachmentProgressListener, so it is emptied in place so that no
        // views from an earlier view hierarchy stay in it.
        mappedAttachmentsWithViews.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_message_step1, container, false);
        progressBar = (FrameLayout) view.findViewById(R.id.progress_bar);
        recipientHolder = view.findViewById(R.id.new_message_recipient_holder);
        recipientHintBefore = view.findViewById(R.id.new_message_recipient_hint_before);
        recipientHintAfter = view.findViewById(R.id.new_message_recipient_hint_after);
        recipientContainer = view.findViewById(R.id.recipient_container);
        recipientName = (TextView) view.findViewById(R.id.new_message_recipient_name);
        recipientAddress = (TextView) view.findViewById(R.id.new_message_recipient_address);
        attachmentsLayout = (ViewGroup) view.findViewById(R.id.new_message_attachments);
        attachmentsRow = (ViewGroup) view.findViewById(R.id.new_message_attachments_row);
        subject = (EditText) view.findViewById(R.id.new_message_subject_et);

        this.wyswigControllerLayout = (ViewGroup) view.findViewById(R.id.wyswig_controller);

        body = (RichEditorView) view.findViewById(R.id.richeditor);
        // The bold, italic and underline toolbar is visible only while the body editor has focus.
        body.setOnFocusChangeListener((v, hasFocus) -> {

            wyswigControllerLayout.setVisibility(hasFocus? View.VISIBLE : View.GONE);
        });

        // These effect names are the same strings that richEditorEffectsListener toggles, so each
        // toolbar button and its effect name must stay paired in both places.
        body.addEffectWatcher("strong", wyswigControllerLayout.findViewById(R.id.action_bold));
        body.addEffectWatcher("italic", wyswigControllerLayout.findViewById(R.id.action_italic));
        body.addEffectWatcher("underline", wyswigControllerLayout.findViewById(R.id.action_underline));

        wyswigControllerLayout.findViewById(R.id.action_bold).setOnClickListener(richEditorEffectsListener);
        wyswigControllerLayout.findViewById(R.id.action_italic).setOnClickListener(richEditorEffectsListener);
        wyswigControllerLayout.findViewById(R.id.action_underline).setOnClickListener(richEditorEffectsListener);

        return view;
    }

    private View.OnClickListener richEditorEffectsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's activated state becomes the result of toggleEffect. A view id that
            // matches none of the three buttons sets it to false without toggling anything.
            v.setActivated(v.getId()==R.id.action_bold?body.toggleEffect("strong"):
                (v.getId()==R.id.action_italic?body.toggleEffect("italic"):
                      (v.getId()==R.id.action_underline?body.toggleEffect("underline"):false)
                )
            );

        }
    };
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An id in the arguments overrides any id restored in onCreate; fresh drafts have no such
        // argument, so a restored id survives recreation.
        if (getArguments().containsKey("extra_message_id")) {
            message.setId(getArguments().getString("extra_message_id"));
        }
        // With no id this is a new draft, so a row is inserted first; the loaders and the save
        // schedule start only in the insert callback, once the id exists.
        if (message.getId() == null) {
            createLocalDraftMessage(getArguments().getString("extra_subject"),
                    getArguments().getString("extra_content"),
                    (MessageAddress) getArguments().getSerializable("extra_recipient"),
                    getArguments().getStringArrayList("extra_attachment_filepath"));
        } else {
            initLoaders();
        }

        // The recipient can be picked only while none is set; once chosen, tapping the container
        // does nothing.
        recipientContainer.setOnClickListener(view -> {
            if (message.getRecipientAddress() == null) {
                pickRecipient();
            }
        });
    }

    /**
     * Needs both ids, and the remote id stays null until a remote save has stored it in the local
     * row. The request is run with no listener, so its result is not handled in this class.
     */
    private void requestAttachments(String messageId, String messageLocalId) {
        if (messageLocalId == null || messageId == null) return;
        GetAttachmentListRequest request = new GetAttachmentListRequest(getActivity(), messageId);
        contentManager.execute(request, null);
    }

    private void createLocalDraftMessage(String subject, String messageContent, MessageAddress recipientAddress,
                                         ArrayList<String> attachmentFiles) {
        NotifyingQueryHandler.SimpleQueryListener listener = new NotifyingQueryHandler.SimpleQueryListener() {
            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {
                // Skipped only once the fragment has left its activity; the insert may complete
                // before the fragment's view is shown, and the new row's id must be taken then.
                if (!isAdded()) return;
                // The last path segment of the inserted row's Uri is the new local id, and every
                // loader and later save uses it.
                message.setId(uri.getLastPathSegment());
                initLoaders();
                // A prefilled recipient is stored with type EPOST; setting a type is what allows
                // saveMessageRemotely to send the draft.
                if (recipientAddress != null) {
                    setSelectedRecipient(recipientAddress, "EPOST");
                }
                // For share or view intents the attachment comes from the activity intent;
                // otherwise the file paths passed to newInstance are copied.
                if (!Intent.ACTION_SEND.equals(getActivity().getIntent().getAction()) && !Intent.ACTION_VIEW.equals(getActivity().getIntent().getAction())) {
                    if (attachmentFiles != null && !attachmentFiles.isEmpty()) {
                        ArrayList<Uri> attachments = new ArrayList<>();
                        for (String filepath : attachmentFiles) {
                            Uri uri1 = Uri.fromFile(new File(filepath));
                            attachments.add(uri1);
                        }
                        makeAttachmentLocalCopy(attachments);
                    }
                } else {
                    initWithAttachment(getActivity().getIntent());
                }
            }
        };
        // Creation date is stored as milliseconds since the epoch in text form.
        message.setCreationDate(String.valueOf(System.currentTimeMillis()));
        message.setContent(messageContent);
        message.setSubType("LETTER");
        message.setFolderName("DRAFT");
        message.setSubject(subject);
        // Fills the empty subject and body fields from the model before the insert, so prefilled
        // text shows at once.
        updateUi();
        saveMessageLocally(listener);
    }

    /**
     * Only called when the action is SEND or VIEW. The extra or data is cleared after use so that
     * running this again does not attach the same file twice. When no Uri is present, a toast
     * reports the error instead.
     */
    private void initWithAttachment(Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            Uri attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (attachment != null) {
                makeAttachmentLocalCopy(attachment);
                intent.removeExtra(Intent.EXTRA_STREAM);
                return;
            }
        } else if (action.equals(Intent.ACTION_VIEW)) {
            if (intent.getData() != null) {
                makeAttachmentLocalCopy(intent.getData());
                intent.setData(null);
                return;
            }
        }
        Toast.makeText(getActivity(), R.string.error_opening_file, Toast.LENGTH_LONG).show();
    }

    /**
     * initLoader reuses a loader that already exists with the same id, so repeat calls do not
     * restart queries; the periodic save starts here because the id is now known.
     */
    private void initLoaders() {
        getLoaderManager().initLoader(LOADER_ATTACHMENT, null, this);
        getLoaderManager().initLoader(LOADER_MESSAGE, null, this);
        getLoaderManager().initLoader(LOADER_RECIPIENT, null, this);
        startScheduledUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ToolbarDistributor) getActivity()).getToolbar().setTitle(R.string.title_new_neoletter);
        ((ToolbarDistributor) getActivity()).getToolbar().setNavigationIcon(R.drawable.abc_ic_clear_material);
        // Without an id the draft insert is still pending, and initLoaders starts the schedule
        // when it completes.
        if (message.getId() != null) {
            startScheduledUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The save is skipped after cleanFragment has deleted an empty draft, so the row is not
        // inserted again.
        if (!leavingEmptyHanded) {
            saveMessage();
        }
        stopScheduledUpdate();
    }

    private void stopScheduledUpdate() {
        messageSavingHandler.removeCallbacks(saveTask);
    }

    private void startScheduledUpdate() {
        // Removing pending runs first keeps one save chain alive even when onResume and
        // initLoaders both start it.
        stopScheduledUpdate();
        scheduleNextSaveTask();
    }

    private void pickRecipient() {
        Intent intent = new Intent(getActivity(), ContactsActivity.class);
        // Extra read by the contacts screen.
        intent.putExtra("MAILBOX_CALLED", true);
        startActivityForResult(intent, RECIPIENT_CHOSEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A chosen contact is not set as the recipient here; the edit-contact screen replaces
            // this fragment on the back stack, with the contact id or null when the result holds
            // no contact.
            case RECIPIENT_CHOSEN:
                if (resultCode == Activity.RESULT_OK) {
                    Address contact = (Address) data.getExtras().getSerializable("result_contact");
                    EditContactFragment fragment;
                    if (contact != null)
                        fragment = EditContactFragment.newInstance(contact.id, true);
                    else
                        fragment = EditContactFragment.newInstance(null, true);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, fragment, EditContactFragment.class.getSimpleName())
                            .addToBackStack(EditContactFragment.class.getSimpleName())
                            .commit();
                }
                break;
            case REQUEST_PICK_ATTACHMENT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content Uri is copied into a local file before it is stored as an
                    // attachment.
                    Uri o = data.getData();
                    makeAttachmentLocalCopy(o);
                }
                break;
        }
    }

    /**
     * Wraps a single Uri so that both entry points share one background copy.
     */
    public void makeAttachmentLocalCopy(Uri attachment) {
        ArrayList<Uri> list = new ArrayList<>();
        list.add(attachment);
        makeAttachmentLocalCopy(list);
    }

    /**
     * Copies each Uri to a file off the main thread and then stores the files as attachments. One
     * IOException drops the whole batch: with three Uris where the second fails, nothing is saved
     * and a toast reports the error. If the activity is gone, the Uris are skipped and the list
     * comes back empty, and then nothing is shown.
     */
    public void makeAttachmentLocalCopy(ArrayList<Uri> attachments) {
        new AsyncTask<ArrayList<Uri>, Void, ArrayList<File>>() {
            @Override
            protected ArrayList<File> doInBackground(ArrayList<Uri>... params) {
                ArrayList<File> files = new ArrayList<File>();
                for (Uri file : params[0]) {
                    try {
                        // Uses the application context so the copy does not hold the activity.
                        if (getActivity() != null)
                            files.add(FileUtils.uriCopyAsFile(getActivity().getApplicationContext(), file));
                    } catch (IOException e) {
                        return null;
                    }
                }
                return files;
            }

            @Override
            protected void onPostExecute(ArrayList<File> files) {
                if (files != null && !files.isEmpty()) {
                    for (File file : files) {
                        saveAttachment(file);
                    }
                } else if (files == null && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.error_opening_file, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(attachments);
    }

    /**
     * Inserts a local attachment row in the WAITING state, tied to the current local message id.
     * When the insert finishes, the row id is put on the attachment, which is uploaded at once if
     * the upload handler exists.
     */
    private void saveAttachment(final File file) {
        final Attachment attachment = new Attachment();
        attachment.setFilepath(file.getAbsolutePath());
        attachment.setMessageId(message.getId());
        attachment.setFilename(file.getName());
        attachment.setSendingState(DbContract.Attachments.SendingState.WAITING);
        NotifyingQueryHandler uploadAttachmentListener = new NotifyingQueryHandler(getActivity(),
                MailboxProvider.URI.INSERT_ATTACHMENT,
                new NotifyingQueryHandler.SimpleQueryListener() {
                    @Override
                    public void onInsertComplete(int token, Object cookie, Uri uri) {
                        super.onInsertComplete(token, cookie, uri);
                        String attachmentId = uri.getLastPathSegment();
                        attachment.setId(attachmentId);

                        if (uploadAttachmentHandler != null) {
                            uploadAttachmentHandler.uploadAttachment(attachment);
                        }
                        if (isAdded()) {
                            // Notifying the attachments Uri makes the attachment loader, whose
                            // cursor watches that Uri, reload and draw the new row.
                            getActivity().getContentResolver().notifyChange(MailboxProvider.URI.QUERY_ATTACHMENTS, null);
                        }
                    }
                });
        AttachmentPersistenceModel persistenceModel = AttachmentPersistenceModel.from(getActivity(), attachment);
        final ContentValues cv = persistenceModel.getContentValues();
        // The attachment loader id is reused here only as the query token.
        uploadAttachmentListener.startInsert(LOADER_ATTACHMENT, null, MailboxProvider.URI.INSERT_ATTACHMENT, cv);
    }

    /**
     * Setting the type is what enables remote saves; the recipient row is stored locally before
     * the full save runs.
     */
    public void setSelectedRecipient(MessageAddress messageAddress, String type) {
        message.setRecipientAddress(messageAddress);
        message.setType(type);
        message.setDefaultOptions();
        saveMessageRecipientLocally(messageAddress);
        saveMessage();
    }

    /**
     * The local insert-or-update runs through an async query handler, while the remote request is
     * given only the local id.
     */
    public void saveMessage() {
        saveMessageLocally();
        saveMessageRemotely();
    }

    private void saveMessageRecipientLocally(MessageAddress messageAddress) {
        if (messageAddress != null) {
            MessageAddressPersistenceModel.from(getActivity(), messageAddress, message.getId()).save();
        }
    }

    private void saveMessageLocally() {
        // Copies the current text of the subject field and the body as HTML into the model so the
        // stored row matches the screen.
        message.setSubject(subject.getText().toString());
        message.setContent(body.toHtml());
        saveMessageLocally(null);
    }

    /**
     * The insert-or-update Uri serves both the first insert and later updates of the same id; 123
     * is only a query token.
     */
    private void saveMessageLocally(NotifyingQueryHandler.SimpleQueryListener listener) {
        Log.d("msg", "save msg locally " + message.getId());
        MessagePersistenceModel persistenceModel = MessagePersistenceModel.from(getActivity(), message);
        ContentValues cv = persistenceModel.getContentValues();
        NotifyingQueryHandler notifyingQueryHandler = new NotifyingQueryHandler(getActivity(),
                MailboxProvider.URI.QUERY_MESSAGES, listener);
        notifyingQueryHandler.startInsert(123, null, MailboxProvider.URI.INSERT_OR_UPDATE_MESSAGE, cv);
    }

    /**
     * Deletes every attachment in the ERROR state on the server. A draft with no recipient and an
     * empty or null subject is deleted locally, and leavingEmptyHanded is set so pause and loader
     * callbacks leave it alone.
     */
    public void cleanFragment() {
        for (Attachment attachment : attachments) {
            if (attachment.getSendingState().equals(DbContract.Attachments.SendingState.ERROR)) {
                deleteAttachment(attachment);
            }
        }
        if (message.getRecipientAddress() == null && (message.getSubject()==null || message.getSubject().isEmpty())) {
            leavingEmptyHanded = true;
            Log.d("msg", "remove msg " + message.getId());
            NotifyingQueryHandler notifyingQueryHandler = new NotifyingQueryHandler(getActivity(),
                    MailboxProvider.URI.QUERY_MESSAGES, null);
            notifyingQueryHandler.startDelete(321, null, MailboxProvider.URI.DELETE_MESSAGE,
                    "messages._id=?", new String[]{message.getId()});
        }
    }

    /**
     * Without a type there is no recipient yet, so nothing is sent. The overlay shows only until
     * the first response that carries an id.
     */
    private void saveMessageRemotely() {
        if (message.getType() == null) {
            return;
        }
        if (shouldShowProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        CreateOrUpdateMessageRequest createOrUpdateMessageRequest = new CreateOrUpdateMessageRequest(getActivity(), message.getId());
        contentManager.execute(createOrUpdateMessageRequest, new RequestListener<NewMessageResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRequestSuccess(NewMessageResponse newMessageResponse) {
                progressBar.setVisibility(View.GONE);
                // A response without an id is treated as an error: the first error message is
                // shown and the screen navigates back.
                if (newMessageResponse.id == null) {
                    handleIdError(newMessageResponse);
                } else {
                    // From now on saves run without the overlay, and the upload handler is created
                    // once from this remote id.
                    shouldShowProgress = false;
                    updateUploadAttachmentsHandler(newMessageResponse.id);
                }
            }
        });
    }

    private void handleIdError(NewMessageResponse newMessageResponse) {
        FragmentActivity activity = getActivity();
        // Only the first error of the response is shown.
        Toast.makeText(activity, ((ErrorResponse.Error) newMessageResponse.getErrors().get(0)).getErrorMessage(),
                Toast.LENGTH_SHORT).show();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_message, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The attachment item opens the file picker and the next item validates the draft; home is
        // handled as back.
        if (item.getItemId() == R.id.action_attachment) {
            pickAttachment();
            return true;
        } else if (item.getItemId() == R.id.action_next) {
            handleNext();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves first so the checks see the current subject text. A missing subject is reported before
     * a missing recipient: an empty subject gives fill_subject_first even with a recipient set,
     * and the subject "Invoice" with no recipient gives choose_recipient_first.
     */
    private void handleNext() {
        saveMessageLocally();
        if (message.getType() != null && (message.getSubject()!=null && !message.getSubject().isEmpty())) {
            CreateMessageActivity activity = (CreateMessageActivity) getActivity();
            activity.goToStep(CreateMessage2SettingsFragment.newInstance(message.getId()));
        } else if(message.getSubject() != null && !message.getSubject().isEmpty()){
            Toast.makeText(getActivity(), R.string.choose_recipient_first, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.fill_subject_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickAttachment() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts files of any MIME type.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_PICK_ATTACHMENT);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a local id there is no row to query, so no loader is created.
        if (message.getId() == null) return null;
        switch (id) {
            case LOADER_MESSAGE:
                return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_MESSAGES,
                        new String[]{"_id", "remote_id", "subject", "messageContent", "type"},
                        "_id=?", new String[]{message.getId()}, null);
            case LOADER_ATTACHMENT:
                return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_ATTACHMENTS,
                        null, "messageId=?",
                        new String[]{message.getId()}, null);
            case LOADER_RECIPIENT:
                return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_ADDRESS,
                        null,
                        "msg_id=? AND type=?",
                        new String[]{message.getId(), "RECIPIENT"}, null);
        }
        return null;
    }

    /**
     * Each cursor gets a notification Uri so notifyChange on that Uri reloads it. A message update
     * refreshes the model, fills the empty fields, and then asks the server for the attachment
     * list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null || getActivity() == null) return;
        if (loader.getId() == LOADER_ATTACHMENT) {
            data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_ATTACHMENTS);
            showAttachments(data);
        } else if (loader.getId() == LOADER_MESSAGE) {
            data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_MESSAGES);
            data.moveToFirst();
            // After cleanFragment the deleted draft's values must not flow back into the model.
            if (!leavingEmptyHanded) {
                updateMessage(data);
            }
            updateUi();
            requestAttachments(message.getRemoteId(), message.getId());
        } else if (loader.getId() == LOADER_RECIPIENT) {
            data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_ADDRESS);
            data.moveToFirst();
            updateRecipient(data);
            updateUi();
        }
    }

    /**
     * Created at most once, and only after the server returns an id; it gets both the local and
     * the remote id, and the shared progress listener.
     */
    private void updateUploadAttachmentsHandler(String messageId) {
        if (messageId != null && uploadAttachmentHandler == null) {
            uploadAttachmentHandler = new UploadAttachmentsHandler(new Handler(), getActivity(),
                    contentManager, message.getId(), messageId, attachmentProgressListener);
            uploadAttachmentHandler.queryAndUploadAttachments();
        }
    }

    /**
     * Reads by column name the values projected by the message loader.
     */
    private void updateMessage(Cursor data) {
        message.setRemoteId(data.getString(data.getColumnIndex("remote_id")));
        message.setSubject(data.getString(data.getColumnIndex("subject")));
        message.setContent(data.getString(data.getColumnIndex("messageContent")));
        message.setType(data.getString(data.getColumnIndex("type")));
        Log.d("msg", "show message " + data.getString(data.getColumnIndex("_id")));
    }

    private void updateRecipient(Cursor data) {
        // An empty recipient cursor leaves the model's recipient and the recipient view unchanged.
        if (data.moveToFirst()) {
            MessageAddress messageAddress = MessageAddressPersistenceModel.entityFromCursor(data);
            message.setRecipientAddress(messageAddress);
            updateRecipientView(messageAddress);
        }
    }

    /**
     * Only empty fields are filled, so a loader refresh never overwrites text the user is typing.
     */
    private void updateUi() {
        if (body.getText().length()==0) {
            body.setHtml(message.getContent());
        }
        if (subject.getText().length()==0) {
            subject.setText(message.getSubject());
        }
        updateRecipientView(message.getRecipientAddress());
    }

    /**
     * The name is first plus last name, falling back to the company when there is no first name.
     * For PPOST the address is built from the street: street Long, number 5, flat 3 gives "ul.Long
     * 5/3", and with no number it gives "ul.Long 3". Any other type shows the mailbox id. A null
     * address clears both texts but leaves the hint and holder visibility as they were.
     */
    private void updateRecipientView(MessageAddress messageAddress) {
        String personName = "";
        String personAddress = "";
        if (messageAddress != null) {
            if (messageAddress.firstName != null && !messageAddress.firstName.isEmpty()) {
                personName = "" + messageAddress.firstName;
                if (messageAddress.lastName != null && !messageAddress.lastName.isEmpty()) {
                    personName += " " + messageAddress.lastName;
                }
            }
            else if(messageAddress.company != null && !messageAddress.company.isEmpty()){
                personName += messageAddress.company;
            }
            if ("PPOST".equals(message.getType())) {
                if (messageAddress.street != null && !messageAddress.street.isEmpty()) {
                    personAddress = "ul." + messageAddress.street;
                    if (messageAddress.streetNo != null && !messageAddress.streetNo.isEmpty()) {
                        personAddress += " " + messageAddress.streetNo;
                        if (messageAddress.flatNo != null && !messageAddress.flatNo.isEmpty()) {
                            personAddress += "/" + messageAddress.flatNo;
                        }
                    }else if (messageAddress.flatNo != null && !messageAddress.flatNo.isEmpty()) {
                        personAddress += " " + messageAddress.flatNo;
                    }
                }
            } else {
                personAddress = messageAddress.mailboxId;
            }
            recipientHolder.setVisibility(View.VISIBLE);
            recipientHintBefore.setVisibility(View.GONE);
            recipientHintAfter.setVisibility(View.VISIBLE);
        }
        recipientName.setText(personName);
        recipientAddress.setText(personAddress);
    }

    /**
     * Rebuilds every attachment row from the cursor; map entries for the same id are replaced by
     * the new row views, which the progress listener will use.
     */
    private void showAttachments(Cursor data) {
        attachmentsLayout.removeAllViews();
        attachments.clear();
        if (data.moveToFirst()) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            do {
                final Attachment attachment = AttachmentPersistenceModel.entityFromCursor(data);
                attachments.add(attachment);
                View attachmentView = inflater.inflate(R.layout.row_draft_attachment, null);
                attachmentView.findViewById(R.id.remove_attachment).setTag(attachment);
                attachmentView.findViewById(R.id.remove_attachment).setOnClickListener(removeAttachmentClickListener);
                TextView textView = (TextView) attachmentView.findViewById(R.id.nameTextView);
                TextView errorView = (TextView) attachmentView.findViewById(R.id.error_text);
                ProgressBar progressBar = (ProgressBar) attachmentView.findViewById(R.id.progress);
                textView.setText(attachment.getFilename());
                if (attachment.getSendingError() != null) {
                    errorView.setVisibility(View.VISIBLE);
                    attachmentView.setBackgroundResource(R.drawable.new_message_attachments_background_error);
                    // Translates the stored error code to a string resource; an unknown code shows
                    // empty text.
                    Integer error = DbContract.Attachments.SENDING_ERRORS.get(attachment.getSendingError());
                    errorView.setText(error != null ? getString(error) : "");
                } else {
                    attachmentView.setBackgroundResource(R.drawable.new_message_attachments_background);
                    errorView.setVisibility(View.GONE);
                }
                // Waiting and sending attachments show an indeterminate bar until the upload
                // listener reports real progress.
                if (attachment.getSendingState().equals(DbContract.Attachments.SendingState.SENDING) ||
                        attachment.getSendingState().equals(DbContract.Attachments.SendingState.WAITING)) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }
                attachmentsLayout.addView(attachmentView);
                // Inflated with no parent, the row gets layout params only from addView, which is
                // why the margin is set after adding it.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) attachmentView.getLayoutParams();
                mlp.bottomMargin = 4;
                mappedAttachmentsWithViews.put(attachment.getId(), attachmentView);
            } while (data.moveToNext());
        }
        // The attachments row is hidden when the draft has no attachments.
        attachmentsRow.setVisibility(attachmentsLayout.getChildCount()!=0?View.VISIBLE:View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Static and holding only the shared map, so it refers to no fragment instance. Every callback
     * ignores attachments with no row drawn in this fragment.
     */
    public static class AttachmentProgressListener implements MessageAttachmentUploader.UploadAttachmentProgressListener {

        private Map<String, View> mappedViewsWithAttachments;

        public AttachmentProgressListener(Map<String, View> mappedViewsWithAttachments) {
            this.mappedViewsWithAttachments = mappedViewsWithAttachments;
        }

        private boolean containsView(Attachment attachment) {
            return mappedViewsWithAttachments.containsKey(attachment.getId());
        }

        @Override
        public void onUploadStart(Attachment attachment) {
            // Shows the bar as indeterminate when the upload begins.
            if (attachment == null || !containsView(attachment)) return;
            ProgressBar progressBar = getAttachmentProgressbar(attachment);
            if (progressBar != null) {
                if (!progressBar.isShown()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        public void onUploadProgress(Attachment attachment, int progress) {
            if (attachment == null || !containsView(attachment)) return;
            View attachmentView = getAttachmentView(attachment);
            ProgressBar progressBar = getAttachmentProgressbar(attachment);
            // The first progress report also disables the row while the bar is visible.
            if (!progressBar.isShown()) {
                attachmentView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
            // Switches to a determinate bar so the reported progress value is displayed.
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            progressBar.setProgress(progress);
        }

        private View getAttachmentView(Attachment attachment) {
            return mappedViewsWithAttachments.get(attachment.getId());
        }

        private ProgressBar getAttachmentProgressbar(Attachment attachment) {
            return (ProgressBar) getAttachmentView(attachment).findViewById(R.id.progress);
        }

        @Override
        public void onUploadSuccess(Attachment attachment) {
            unlockLayoutHideProgressbar(attachment);
        }

        /**
         * Success and failure both hide the bar and re-enable the row; a failure itself is not
         * shown here.
         */
        private void unlockLayoutHideProgressbar(Attachment attachment) {
            if (!containsView(attachment)) return;
            ProgressBar progressBar = getAttachmentProgressbar(attachment);
            View attachmentView = getAttachmentView(attachment);
            progressBar.setVisibility(View.GONE);
            attachmentView.setEnabled(true);
        }

        @Override
        public void onUploadFailure(Attachment attachment, SpiceException spiceException) {
            unlockLayoutHideProgressbar(attachment);
        }
    }
}
