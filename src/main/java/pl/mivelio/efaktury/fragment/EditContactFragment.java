/*
 * Adapts the address-book contact editor to the message flow. Saving leads to
 * MessageTypeDialogFragment with the entered address, either at once or after the address-book
 * request finishes. If the checkbox is ticked, the address is sent through the activity's content
 * manager first: a POST for a new contact, or a PUT when contactId is set. Both requests end in
 * hideLoaderOverlayWithMessage, which shows a toast and then the dialog. Any other options item
 * pops this fragment and starts ContactsActivity for a result, delivered to the
 * CreateMessage1ContentFragment.
 */
package pl.mivelio.efaktury.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.fragments.AddEditContactFragment;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.requests.PostContactRequest;
import pl.cyrelor.addressbook.rest.requests.PutContactRequest;
import pl.cyrelor.addressbook.rest.responses.PostContactResponse;
import pl.mivelio.efaktury.R;

public class EditContactFragment extends AddEditContactFragment {

   /**
    * A new dialog is created by each showProgressDialog call; hideProgressDialog dismisses the
    * latest one.
    */
   private ProgressDialog progressDialog;

   /**
    * Use this factory method to create a new instance of
    * the edit contact fragment.
    */
   public static EditContactFragment newInstance(String contactId, boolean addingAllowed) {
      EditContactFragment contactsFragment = new EditContactFragment();
      Bundle args = new Bundle();
      args.putString("contact_id_passer", contactId);
      args.putBoolean("adding_allowed_passer", addingAllowed);
      contactsFragment.setArguments(args);
      return contactsFragment;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Toolbar texts change only when the activity has a support action bar; the host must also
      // implement ToolbarDistributor.
      if (((CommonBaseActivity) getActivity()).getSupportActionBar() != null) {
         ((ToolbarDistributor) getActivity()).getToolbar().setTitle(R.string.title_new_neoletter);
         ((ToolbarDistributor) getActivity()).getToolbar().setNavigationIcon(R.drawable.abc_ic_clear_material);
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Relabels the save item as "ok". The super call must have added an item with id
      // action_save, because findItem is not null-checked.
      menu.findItem(R.id.action_save).setTitle(R.string.ok);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Runs after the parent's view setup, so the checkbox already reflects the parent's state
      // before it is adjusted.
      invalidateUpdateContactCheckBox();
   }

   /**
    * For an existing contact, the checkbox becomes an unticked "update contact" option. With
    * contactId null it is left as it was. It is called again after a successful POST sets
    * contactId, so later saves start unticked.
    */
   private void invalidateUpdateContactCheckBox() {
      if (contactId != null) {
         addContactCb.setText(R.string.update_contact_in_addressbook_txt);
         addContactCb.setChecked(false);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      if (item.getItemId() == R.id.action_save) {
         Address newContact = generateAddress();
         // If ticked, the contact is saved first and the dialog follows from the request callback;
         // if unticked, the message type dialog opens straight away.
         if (addContactCb.isChecked()) {
            checkAndSendContact(newContact);
         } else {
            showMessageTypeDialog(newContact);
         }
         return true;
      } else {
         // Any item other than save, such as home, pops this fragment and reopens the contacts
         // picker. The result, with request code 10, goes to the CreateMessage1ContentFragment
         // found by its class-name tag, which must be present in the fragment manager.
         getActivity().getSupportFragmentManager().popBackStack();
         Intent contactsForResult = new Intent(getActivity(), ContactsActivity.class);
         contactsForResult.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         contactsForResult.putExtra("MAILBOX_CALLED", true);
         getActivity().getSupportFragmentManager().findFragmentByTag(CreateMessage1ContentFragment.class.getSimpleName())
               .startActivityForResult(contactsForResult, 10);
         return true;
      }
   }

   /**
    * Shared end of both requests. The overlay is hidden only while the fragment is visible, and
    * the dialog, toast and message type dialog are handled only while it is attached to an
    * activity.
    */
   private void hideLoaderOverlayWithMessage(int messageResId, final Address address) {
      FragmentActivity activity = getActivity();
      if (isVisible()) {
         loaderOverlay.setVisibility(View.GONE);
      }
      if (activity != null) {
         hideProgressDialog();
         Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
         showMessageTypeDialog(address);
      }
   }

   private void showMessageTypeDialog(Address address) {
      MessageTypeDialogFragment dialogFragment = MessageTypeDialogFragment.newInstance(address);
      dialogFragment.show(getActivity().getSupportFragmentManager(), MessageTypeDialogFragment.class.getSimpleName());
   }

   private void checkAndSendContact(final Address address) {
      hideKeyboard();
      // When offline or when validation fails, nothing is sent and no dialog opens.
      if (CommonUtils.isOnline(getActivity()) && validateForm()) {
         // Both the progress text and the request kind depend on contactId: null means adding with
         // PostContactRequest, otherwise updating with PutContactRequest. Both requests use the
         // same cache key with -1L expiry.
         showProgressDialog(contactId == null ? R.string.contact_adding : R.string.contact_updating);
         if (contactId == null) {
            ((CommonBaseActivity) getActivity()).getContentManager()
                  .execute(new PostContactRequest(getActivity(), address), "SEND_CONTACT_CACHE_KEY", -1L,
                        new RequestListener<PostContactResponse>() {
                           @Override
                           public void onRequestFailure(SpiceException spiceException) {
                              hideLoaderOverlayWithMessage(R.string.contact_not_added, address);
                           }

                           @Override
                           public void onRequestSuccess(PostContactResponse postContactResponse) {
                              if (postContactResponse != null) {
                                 // Keeping the returned id sends later saves down the update path
                                 // and relabels the checkbox.
                                 contactId = postContactResponse.id;
                                 invalidateUpdateContactCheckBox();
                              }
                              hideLoaderOverlayWithMessage(R.string.contact_added, address);
                           }
                        });
         } else {
            ((CommonBaseActivity) getActivity()).getContentManager()
                  .execute(new PutContactRequest(getActivity(), address), "SEND_CONTACT_CACHE_KEY", -1L,
                        new RequestListener<HttpStatus>() {
                           @Override
                           public void onRequestFailure(SpiceException spiceException) {
                              hideLoaderOverlayWithMessage(R.string.contact_not_added, address);
                           }

                           @Override
                           public void onRequestSuccess(HttpStatus httpStatus) {
                              hideLoaderOverlayWithMessage(R.string.contact_updated, address);
                           }
                        });
         }
      }
   }

   private void showProgressDialog(int messageResId) {
      // A fresh dialog is built on each call rather than reusing the previous one.
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getString(messageResId));
      progressDialog.show();
   }

   private void hideProgressDialog() {
      // Guards against a call made before any dialog has been created.
      if (progressDialog != null) {
         progressDialog.dismiss();
      }
   }
}
