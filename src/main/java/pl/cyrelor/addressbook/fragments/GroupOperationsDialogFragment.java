/*
 * Shows one dialog that either creates a group or renames an existing one, depending on the type
 * passed to newInstance. newInstance stores the id, name and type in the arguments, onCreate reads
 * them back, and onCreateDialog builds the text field and the cancel and commit buttons around
 * those values. Commit sends a POST request when adding or a PUT request when editing through the
 * host activity's content manager, and swaps the commit button for a progress overlay. The two
 * callback classes restore the button, report the result in a toast and, on success, ask the
 * registered listener to refresh before dismissing.
 */
package pl.cyrelor.addressbook.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;
import pl.cyrelor.addressbook.rest.requests.PostGroupRequest;
import pl.cyrelor.addressbook.rest.requests.PutGroupRequest;
import pl.cyrelor.addressbook.rest.responses.PostGroupResponse;

public class GroupOperationsDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ITEM_ID_PASSER = "item_id_passer";
    public static final String NAME_PASSER = "name_passer";
    public static final String DIALOG_TYPE = "dialog_type";
    /**
     * Every check compares against TYPE_ADD, so TYPE_EDIT or any other value takes the edit path.
     */
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_ADD = 2;


    private Button commitBtn;
    private View progressOverlay;
    private MaterialEditText et;
    private String itemId;
    private String name;
    private int type;
    /**
     * Set only through setEditedListener and not kept in the arguments, so a dialog rebuilt by the
     * system has no listener and the success callbacks skip the refresh.
     */
    private EditedGroupListener listener;
    /**
     * Kept so that the cancel button can dismiss the same dialog that onCreateDialog returns.
     */
    private Dialog dialog;

    public interface EditedGroupListener {
        void refreshAdapter();
    }

    public static GroupOperationsDialogFragment newInstance(String itemId, String name, int type) {
        GroupOperationsDialogFragment fragment = new GroupOperationsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ITEM_ID_PASSER, itemId);
        args.putString(NAME_PASSER, name);
        args.putInt(DIALOG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the add case newInstance is called with a null id and name, so both fields stay null;
        // getInt gives 0 if the type key is missing.
        itemId = getArguments().getString(ITEM_ID_PASSER);
        name = getArguments().getString(NAME_PASSER);
        type = getArguments().getInt(DIALOG_TYPE);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());



        View view = inflater.inflate(R.layout.fragment_group_operations_dialog, null);
        et = (MaterialEditText) view.findViewById(R.id.group_name_et);
        et.setHint( type == TYPE_ADD ? R.string.add_group_hint_txt : R.string.edit_group_hint);

        // In edit mode the current name is prefilled and the cursor goes after its last character,
        // for example index 4 for "Work"; in add mode the name is null and the field stays empty.
        if (name != null) {
            et.setText(name);
            et.setSelection(name.length());
        }

        progressOverlay = view.findViewById(R.id.progress_overlay);

        builder.setTitle(type == TYPE_ADD ? R.string.add_group_title_txt : R.string.edit_group_title_txt);
        builder.setView(view);

        view.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // dialog is assigned at the end of onCreateDialog, before the view can receive any
                // click.
                dialog.dismiss();
            }
        });

        commitBtn = (Button) view.findViewById(R.id.right_btn);
        commitBtn.setText( type == TYPE_ADD ? R.string.group_add : R.string.group_edit);

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GroupDetails groupDetails = new GroupDetails();
                // itemId is null when adding; the name is trimmed, so "  Friends " is sent as
                // "Friends".
                groupDetails.id = itemId;
                groupDetails.name = et.getText().toString().trim();

                if (type == TYPE_ADD) {

                    // The request is sent only while the fragment is attached, because the
                    // activity supplies both the context and the content manager.
                    if (getActivity() != null) {
                        ((CommonBaseActivity)getActivity()).getContentManager().execute(
                                new PostGroupRequest(getActivity(), groupDetails),
                                "SEND_GROUP_CACHE_KEY", -1L,
                                new AddGroupCallback());
                    }
                } else {
                    // Edits use a PUT request with no cache key, while adds use a fixed key.
                    if (getActivity() != null) {
                        ((CommonBaseActivity)getActivity()).getContentManager().execute(
                                new PutGroupRequest(getActivity(), groupDetails),
                                null, -1L,
                                new PutGroupCallback());
                    }
                }

                // Shows the overlay right after the request is handed off, which also hides the
                // commit button until a callback restores it.
                setProgressOverlay(View.VISIBLE);
            }
        });

        dialog = builder.create();

        return dialog;
    }

    /**
     * Keeps the overlay and the commit button exclusive. VISIBLE hides the button with INVISIBLE,
     * so it keeps its layout space, and any other value shows the button again.
     */
    private void setProgressOverlay(int visibility) {
        progressOverlay.setVisibility(visibility);
        commitBtn.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }


    public void setEditedListener(EditedGroupListener editedListener) {
        listener = editedListener;
    }

    private class PutGroupCallback implements RequestListener<HttpStatus> {
        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            // On failure the overlay is reset only while attached, and the dialog stays open so
            // the user can try again.
            if (getActivity() != null) {
                setProgressOverlay(View.GONE);
                Toast.makeText(getActivity(), R.string.edit_group_failed_txt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(final HttpStatus httpStatus) {
            // On success the button is restored before the attached check. The caller's list is
            // then refreshed through the listener and the dialog is closed.
            setProgressOverlay(View.GONE);

            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.edit_group_complete_txt, Toast.LENGTH_LONG).show();
            }
            if (listener != null) {listener.refreshAdapter();}

            dismiss();
        }
    }

    private class AddGroupCallback implements RequestListener<PostGroupResponse> {
        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            if (getActivity() != null) {
                setProgressOverlay(View.GONE);
                Throwable cause = spiceException.getCause();
                // A cause message containing NOT_UNIQUE is shown as a duplicate-name error. Any
                // other failure, or one with no cause or message, gets the generic add-failed
                // toast.
                if (cause != null && cause.getMessage() != null && cause.getMessage().contains("NOT_UNIQUE")) {
                    Toast.makeText(getActivity(), R.string.edit_group_not_unique, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.add_group_failed_txt, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onRequestSuccess(final PostGroupResponse postGroupResponse) {
            setProgressOverlay(View.GONE);

            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.add_group_complete_txt, Toast.LENGTH_LONG).show();
            }
            if (listener != null) {listener.refreshAdapter();}

            dismiss();
        }
    }
}
