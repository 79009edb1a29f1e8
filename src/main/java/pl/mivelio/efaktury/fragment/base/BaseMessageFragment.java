/*
 * Adds the message-detail options menu to a fragment and routes its actions to abstract handlers
 * that subclasses implement. Callers set the current folder or parcel subtype through the two
 * invalidate methods, which store the value and ask the activity to rebuild the menu.
 * onCreateOptionsMenu then reads those fields to decide which actions to reveal. A selected item
 * is dispatched by its id to the matching handleAction method.
 */
package pl.mivelio.efaktury.fragment.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import pl.mivelio.efaktury.R;

public abstract class BaseMessageFragment extends BaseFragment {
	public final static String ARG_FOLDER_TYPE = "arg_folder_type";

	/**
	 * Folder name such as "INBOX" or "TRASH", compared against fixed names when the menu is built.
	 */
	String folderType;
	/**
	 * When non-null, this subtype takes precedence over folderType in onCreateOptionsMenu.
	 */
	String subType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the framework would not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Rebuilds the options menu for the given folder type and clears the subtype.
	 * 
	 * @param folderType
	 */
	protected void invalidateOptionsMenuByFolder(String folderType) {
		this.folderType = folderType;
		// Clearing the subtype makes the next menu build use the folder rules instead of the
		// subtype rule.
		this.subType = null;

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Rebuilds the options menu for the given folder subtype.
	 * 
	 */
	protected void invalidateOptionsMenuByFolderSubtype(String subType) {
		this.subType = subType;

		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.message_details, menu);
		
		MenuItem menuActionReply = menu.findItem(R.id.action_reply);
		MenuItem menuActionPermanentlyDelete = menu.findItem(R.id.action_delete_permanently);
		MenuItem menuActionForward = menu.findItem(R.id.action_forward);
		MenuItem menuActionEdit = menu.findItem(R.id.action_edit);
		MenuItem menuActionRecover = menu.findItem(R.id.action_recover);
		MenuItem menuActionMoveToTrash = menu.findItem(R.id.action_move_to_trash);

		// Subtype mode only considers move-to-trash, shown for "PARCEL". Otherwise the folder
		// decides: for "TRASH" only recover and permanent delete are revealed.
		if (subType != null) {
			showMenuItemIfIn(menuActionMoveToTrash, subType, "PARCEL");
		} else {
			showMenuItemIfIn(menuActionReply, folderType, "INBOX");
			showMenuItemIfIn(menuActionForward, folderType, "INBOX",
					"SENT");
			showMenuItemIfIn(menuActionEdit, folderType, "DRAFT");
			showMenuItemIfIn(menuActionRecover, folderType, "TRASH");
			showMenuItemIfIn(menuActionPermanentlyDelete, folderType, "TRASH");
			showMenuItemIfIn(menuActionMoveToTrash, folderType, "INBOX",
					"SENT", "DRAFT",
					"CONFIRMATIONS");
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_reply) {
			return handleActionReply();
		} else if (id == R.id.action_forward) {
			// Forward from the menu is always the non-ZPO variant.
			return handleActionForward(false);
		} else if (id == R.id.action_delete_permanently) {
			return handleActionPermanentlyDelete();
		} else if (id == R.id.action_edit) {
			return handleActionEdit();
		} else if (id == R.id.action_recover) {
			return handleActionRecover();
		} else if (id == R.id.action_move_to_trash) {
			return handleActionMoveToTrash();
		}
		// Ids not handled here fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only ever makes an item visible and never hides one, so an unmatched item keeps the
	 * visibility it had when inflated.
	 */
	private void showMenuItemIfIn(MenuItem menuItem, String folderType, String... allowedFolders) {
		for (String allowedFolder : allowedFolders) {
			if (allowedFolder.equals(folderType)) {
				menuItem.setVisible(true);
				return;
			}
		}
	}

	protected abstract boolean handleActionReply();

	protected abstract boolean handleActionForward(boolean isZpo);

	protected abstract boolean handleActionEdit();

	protected abstract boolean handleActionPermanentlyDelete();

	protected abstract boolean handleActionRecover();

	protected abstract boolean handleActionMoveToTrash();
}
