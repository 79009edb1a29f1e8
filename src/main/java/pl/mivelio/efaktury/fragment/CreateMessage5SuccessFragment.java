/*
 * Shows the final success screen. It reads the stored message row by local id through a cursor
 * loader and picks the success text from the message type. The return button finishes the host
 * activity.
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

import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.base.BaseFragment;

public class CreateMessage5SuccessFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key shared by newInstance and onCreateLoader, which reads it from the bundle that
     * initLoader passes in.
     */
    private static final String EXTRA_MSG_ID = "msg_id";

    private TextView successInfo;
    private View returnToInbox;

    public static CreateMessage5SuccessFragment newInstance(String msgId) {
        CreateMessage5SuccessFragment fragment = new CreateMessage5SuccessFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MSG_ID, msgId);
        fragment.setArguments(args);
        return fragment;
    }

    public CreateMessage5SuccessFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_success_layout, container, false);
        successInfo = (TextView) view.findViewById(R.id.success_info);
        returnToInbox = view.findViewById(R.id.go_back);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Passing getArguments() as the loader args is how onCreateLoader receives the message id.
        // Loader id 159 is local to this fragment's LoaderManager.
        getLoaderManager().initLoader(159, getArguments(), this);

        // Finishes the whole host activity instead of popping this fragment.
        returnToInbox.setOnClickListener(v -> getActivity().finish());
    }

    @Override
    public void onResume() {
        // The host activity must implement ToolbarDistributor for these casts to succeed.
        super.onResume();
        ((ToolbarDistributor) getActivity()).getToolbar().setTitle(R.string.success_status_title);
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
        // Selects the single stored message whose local _id matches the argument id.
        return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, new String[]{
                "remote_id",
                "type",
                "hybrid_message_delivery_quality"
         }, "_id=?", new String[]{ args.getString(EXTRA_MSG_ID)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves successInfo untouched; otherwise only the first row is read.
        if (data != null) {
            data.moveToFirst();
            String type = data.getString(data.getColumnIndex("type"));
            // Only a type exactly equal to "EPOST" gets the electronic text. Any other type,
            // including null, takes the paper-post branch, which also reads the hybrid delivery
            // quality.
            if ("EPOST".equals(type)) {
                successInfo.setText(R.string.success_info_epost);
            } else {
                String deliveryMethod = data.getString(data.getColumnIndex("hybrid_message_delivery_quality"));
                if ("STANDARD".equals(deliveryMethod)) {
                    successInfo.setText(R.string.success_info_ppost);
                } else {
                    successInfo.setText(R.string.success_info_ppost);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
