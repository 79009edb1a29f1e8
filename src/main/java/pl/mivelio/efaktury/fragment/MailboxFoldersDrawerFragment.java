/*
 * Shows the mailbox folders of a navigation drawer, built from a cursor over the local folders
 * table and handed as decorated rows to an expandable adapter. A loader queries MailboxProvider
 * and rebuilds the rows on every change, nesting two subfolders, each with a message subtype,
 * under the inbox, sent and pending outbox entries. The list always ends with a default row and a
 * subscriptions row. Clicks either open subscriptions, going through login when no account exists,
 * or pass to the host activity, which must implement MailboxDrawerCallback. The selected folder
 * type survives state saves and reaches the adapter through getSelectedFolder, and each resume
 * starts a fresh folder list request.
 */
package pl.mivelio.efaktury.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.LoginActivity;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.adapters.ExpandableFolderDecorator;
import pl.mivelio.efaktury.adapters.ExpandableMailboxFoldersAdapter;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment.MailboxFolder.FolderType;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.rest.entities.MailboxFolder.FoldersContainer;
import pl.mivelio.efaktury.rest.entities.MailboxFolderClickProxy;
import pl.mivelio.efaktury.rest.requests.GetFolderListRequest;

public class MailboxFoldersDrawerFragment extends BaseFragment implements RequestListener<FoldersContainer>,
		LoaderManager.LoaderCallbacks<Cursor>,
		MailboxFolderClickProxy,
		ExpandableMailboxFoldersAdapter.SelectedFolderProvider {

	/**
	 * Loader id used with initLoader; it must be unique among the loaders of this fragment's
	 * LoaderManager.
	 */
	private final static int LOADER_ID = 201;
	private static final String EXTRA_SELECTED_FOLDER = "selectedFolder";
	/**
	 * Defaults to INBOX on a fresh start, and stays unchanged when a clicked folder has a null
	 * type, such as the default row appended at the end of the list.
	 */
	private MailboxFolder.FolderType selectedFolder;
	/**
	 * Holds the top-level rows, which are cleared and refilled on each cursor delivery; subfolder
	 * rows go in a separate map passed along with this list.
	 */
	private final List<ExpandableFolderDecorator> folders = new ArrayList<ExpandableFolderDecorator>();

	private GetFolderListRequest getFoldersRequest;
	private RecyclerView recycler;
	private ExpandableMailboxFoldersAdapter expandableAdapter;
	private MailboxDrawerCallback mailboxDrawerCallback;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Asks for all columns of every folder row, with no selection or sort order, so the drawer
		// shows rows in the order the provider returns them.
		return new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_FOLDERS, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Registers the folders URI on the cursor, so a change notified on that URI makes the
		// loader deliver a new cursor and the list rebuild.
		data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_FOLDERS);
		initData(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// On reset the old cursor must no longer be used, so the list is rebuilt with only the two
		// fixed trailing rows.
		initData(null);
	}

	@Override
	public MailboxFolder.FolderType getSelectedFolder() {
		return selectedFolder;
	}

	public interface MailboxDrawerCallback {
		void onFolderClick(MailboxFolder folder);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected folder so that getSavedFolder can restore it after recreation.
		outState.putSerializable(EXTRA_SELECTED_FOLDER, selectedFolder);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts once the activity exists, because onCreateLoader and onLoadFinished
		// call getActivity().
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement
		// MailboxDrawerCallback.
		mailboxDrawerCallback = (MailboxDrawerCallback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mailbox_drawer, container, false);
		getSavedFolder(savedInstanceState);
		recycler = (RecyclerView) view.findViewById(R.id.mailbox_drawer_recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The fragment is passed twice: once as the click proxy and once as the provider of the
		// selected folder.
		expandableAdapter = new ExpandableMailboxFoldersAdapter(getActivity(), this, this);
		recycler.setAdapter(expandableAdapter);
		recycler.setHasFixedSize(true);
		view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes the whole host activity, not only the drawer.
				getActivity().finish();
			}
		});
		return view;
	}

	private void getSavedFolder(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			this.selectedFolder = FolderType.INBOX;
		} else {
			// A saved state without the key yields null here, unlike the INBOX default of a fresh
			// start.
			this.selectedFolder = (FolderType) savedInstanceState.getSerializable(EXTRA_SELECTED_FOLDER);
		}
	}

	@Override
	public void onFolderClick(MailboxFolder folder) {
		if (folder == null) {
			return;
		}
		// SUBSCRIPTIONS is handled here and never reaches the activity callback; every other
		// folder, including one with a null type, is forwarded.
		if (folder.folderType == FolderType.SUBSCRIPTIONS) {
			handleSubscriptionClick();
		} else {
			mailboxDrawerCallback.onFolderClick(folder);
		}
		// The selection moves to any folder that has a type, subscriptions included, and
		// notifyDataSetChanged rebinds every row against the new selection.
		if (folder.folderType != null) {
			selectedFolder = folder.folderType;
		}
		expandableAdapter.notifyDataSetChanged();
	}

	private void handleSubscriptionClick() {
		// Without a signed-in account the login screen opens instead, with the subscriptions
		// activity class in the extra "go_to_after_login".
		if (AccountUtils.getAccount(getActivity()) != null) {
			startActivity(new Intent(getActivity(), SubscriptionsActivity.class));
		} else {
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			loginIntent.putExtra("go_to_after_login", SubscriptionsActivity.class);
			startActivity(loginIntent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshFoldersList();
	}

	private void refreshFoldersList() {
		// Cancelling first keeps at most one folder request from this fragment in flight across
		// repeated resumes.
		if (getFoldersRequest != null) {
			getFoldersRequest.cancel();
		}
		getFoldersRequest = new GetFolderListRequest(getActivity());
		contentManager.execute(getFoldersRequest, this);
	}

	private void initData(Cursor data) {
		folders.clear();
		HashMap<String, List<ExpandableFolderDecorator>> child = new HashMap<>();
		if (data != null) {
			// Each row is read by column name; a row whose read throws
			// CursorIndexOutOfBoundsException is skipped.
			for (int i = 0; i < data.getCount(); i++) {
				pl.mivelio.efaktury.rest.entities.MailboxFolder boxFolder = new pl.mivelio.efaktury.rest.entities.MailboxFolder();
				try {
					data.moveToPosition(i);
					boxFolder.setFolderName(data.getString(data.getColumnIndex("folderName")));
					boxFolder.setMessagesCount(data.getInt(data.getColumnIndex("messagesCount")));
					boxFolder.setUnreadCount(data.getInt(data.getColumnIndex("unreadCount")));
				} catch (CursorIndexOutOfBoundsException e) {
					continue;
				}
				try {
					// valueOf maps the stored name to an enum constant name and throws
					// IllegalArgumentException for anything else, so unknown folders are dropped.
					// For example, a row named SENT yields a SENT row, and its children
					// SENT_LETTERS and SENT_PARCEL are stored under the key "SENT".
					FolderType folderType = FolderType.valueOf(boxFolder.getFolderName());
					// The unread count becomes the row's display count; subfolder rows always show
					// 0.
					folders.add(packWithDecorator(new MailboxFolder(folderType, boxFolder.getUnreadCount(), false)));
					if (folderType == FolderType.INBOX) {
						List<ExpandableFolderDecorator> children = new ArrayList<>();
						children.add(packWithDecorator(new MailboxFolder(FolderType.LETTERS, 0, true)));
						children.add(packWithDecorator(new MailboxFolder(FolderType.INVOICES, 0, true)));
						// The map key is the parent's apiName, which for these three types equals
						// the constant name.
						child.put(folderType.apiName(), children);
					} else if (folderType == FolderType.SENT) {
						List<ExpandableFolderDecorator> children = new ArrayList<>();
						children.add(packWithDecorator(new MailboxFolder(FolderType.SENT_LETTERS, 0, true)));
						children.add(packWithDecorator(new MailboxFolder(FolderType.SENT_PARCEL, 0, true)));
						child.put(folderType.apiName(), children);
					} else if (folderType == FolderType.PENDING_OUTBOX) {
						List<ExpandableFolderDecorator> children = new ArrayList<>();
						children.add(packWithDecorator(new MailboxFolder(FolderType.PENDING_LETTERS, 0, true)));
						children.add(packWithDecorator(new MailboxFolder(FolderType.PENDING_PARCEL, 0, true)));
						child.put(folderType.apiName(), children);
					}
				} catch (IllegalArgumentException e) {
					// Folder o nieznanej nazwie jest pomijany
				}
			}
		}
		// Two fixed rows end the list whatever the cursor holds: first a default MailboxFolder
		// with no type and zero title and icon resources, then the subscriptions entry.
		folders.add(packWithDecorator(new MailboxFolder()));
		folders.add(packWithDecorator(new MailboxFolder(FolderType.SUBSCRIPTIONS, 0, false)));
		initAdapter(folders, child);
	}

	private ExpandableFolderDecorator packWithDecorator(MailboxFolder folder) {
		return new ExpandableFolderDecorator(folder, getActivity());
	}

	private void initAdapter(List<ExpandableFolderDecorator> drawerItemList, HashMap<String, List<ExpandableFolderDecorator>> child) {
		expandableAdapter.setData(drawerItemList, child);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
	}

	@Override
	public void onRequestSuccess(FoldersContainer foldersContainer) {
	}

	/**
	 * Describes one drawer row: its title and icon resources, the count it shows, the name of its
	 * date field, whether it is nested, and its folder type.
	 */
	public static class MailboxFolder {
		private int titleResId;
		private int iconResId;
		private boolean isSubfolder;
		private int displayCount;
		private String displayDateField;
		private FolderType folderType;

		public MailboxFolder() {

		}

		public MailboxFolder(FolderType destType, int displayCount) {
			this(destType, displayCount, false);
		}

		/**
		 * Copies the title, icon and date field from the type, so folderType must not be null.
		 */
		public MailboxFolder(FolderType folderType, int displayCount, boolean isSubfolder) {
			this(folderType.stringResid, folderType.iconResId, displayCount, isSubfolder, folderType.displayDateField);
			this.folderType = folderType;
		}

		/**
		 * This constructor leaves folderType null, as does the no-argument one.
		 */
		public MailboxFolder(int titleResId, int iconResId, int displayCount, boolean isSubfolder, String displayDateField) {
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.isSubfolder = isSubfolder;
			this.displayCount = displayCount;
			this.displayDateField = displayDateField;
		}

		public FolderType getFolderType() {
			return folderType;
		}

		public int getTitleResId() {
			return titleResId;
		}

		public String getDisplayDateField() {
			return displayDateField;
		}

		public boolean isSubfolder() {
			return isSubfolder;
		}

		public int getDisplayCount() {
			return displayCount;
		}

		public int getIconResId() {
			return iconResId;
		}

		/**
		 * Compares icon, title, nesting, date field and type, but not displayCount, so the same
		 * folder with 3 or with 5 unread messages compares equal; hashCode uses the same fields to
		 * stay consistent.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MailboxFolder that = (MailboxFolder) o;

			if (iconResId != that.iconResId) return false;
			if (titleResId != that.titleResId) return false;
			if (isSubfolder != that.isSubfolder) return false;
			if (displayDateField != null ? !displayDateField.equals(that.displayDateField) : that.displayDateField != null)
				return false;
			return folderType == that.folderType;

		}

		@Override
		public int hashCode() {
			int result = iconResId;
			result = 31 * result + titleResId;
			result = 31 * result + (isSubfolder ? 1 : 0);
			result = 31 * result + (displayDateField != null ? displayDateField.hashCode() : 0);
			result = 31 * result + (folderType != null ? folderType.hashCode() : 0);
			return result;
		}

		/**
		 * Each constant binds a drawer icon, a title, the folder name used by the API, the date
		 * field for its messages and an optional message subtype. Subtype constants such as
		 * LETTERS share their parent's apiName and differ from it only by subtype.
		 */
		public enum FolderType {
			INBOX(R.drawable.drawer_inbox_selector, R.string.mailbox_inbox, "INBOX", "receivedDate", null),
			LETTERS(R.drawable.drawer_letter_selector, R.string.mailbox_neoletters, "INBOX", "receivedDate", "LETTER"),
			INVOICES(R.drawable.drawer_invoices_selector, R.string.mailbox_neoinvoices, "INBOX", "receivedDate", "INVOICE"),
			SCANNED(R.drawable.drawer_scanned_selector, R.string.mailbox_scanned, "SCANNED", "receivedDate", null),
			SENT(R.drawable.drawer_sent_selector, R.string.mailbox_sent, "SENT", "sentDate", null),
			PENDING_OUTBOX(R.drawable.drawer_pending_out_selector, R.string.mailbox_pending_outbox, "PENDING_OUTBOX", "creationDate", null),
			DRAFT(R.drawable.drawer_draft_selector, R.string.mailbox_draft, "DRAFT", "creationDate", null),
			CONFIRMATIONS(R.drawable.drawer_confirmations_selector, R.string.mailbox_confirmation, "CONFIRMATIONS", "creationDate", "CONFIRMATION"),
			SENT_LETTERS(R.drawable.drawer_letter_selector, R.string.mailbox_neoletters, "SENT", "sentDate", "LETTER"),
			SENT_PARCEL(R.drawable.drawer_parcel_selector, R.string.mailbox_parcel, "SENT", "sentDate", "PARCEL"),
			PENDING_LETTERS(R.drawable.drawer_letter_selector, R.string.mailbox_neoletters, "PENDING_OUTBOX", "creationDate", "LETTER"),
			PENDING_PARCEL(R.drawable.drawer_parcel_selector, R.string.mailbox_parcel, "PENDING_OUTBOX", "creationDate", "PARCEL"),
			TRASH(R.drawable.drawer_archive_selector, R.string.mailbox_trash, "TRASH", "creationDate", null),
			SUBSCRIPTIONS(R.drawable.drawer_subs_selector, R.string.subscriptions_ab_title);

			private final int iconResId;
			private final int stringResid;
			private final String apiName;
			private final String messageSubType;
			private final String displayDateField;

			FolderType(int iconResId, int stringResid) {
				this(iconResId, stringResid, null, null, null);
			}

			/**
			 * The parameter order is apiName, displayDateField, messageSubType, which differs from
			 * the order of the fields above.
			 */
			FolderType(int iconResId, int stringResid, String apiName, String displayDateField, String messageSubType) {
				this.iconResId = iconResId;
				this.stringResid = stringResid;
				// A null apiName falls back to the constant name, so SUBSCRIPTIONS gets
				// "SUBSCRIPTIONS" and apiName is never null.
				this.apiName = apiName == null ? name() : apiName;
				this.messageSubType = messageSubType;
				this.displayDateField = displayDateField;
			}

			public String apiName() {
				return apiName;
			}

			public String displayDateField() {
				return displayDateField;
			}

			public String messageSubType() {
				return messageSubType;
			}

			public boolean hasSubType() {
				return messageSubType != null;
			}

			public int stringResId() {
				return stringResid;
			}

			/**
			 * Looks up by constant name, not apiName; Enum.valueOf throws IllegalArgumentException
			 * for an unknown name and NullPointerException for null.
			 */
			static FolderType findByName(String name) {
				return FolderType.valueOf(name);
			}

			/**
			 * Returns the first constant in declaration order whose apiName matches, so "INBOX"
			 * gives INBOX rather than LETTERS or INVOICES, and "SENT" gives SENT. An unmatched or
			 * null name throws IllegalArgumentException.
			 */
			@NonNull
			public static FolderType findForApiName(String name) {
				for (FolderType folderType : FolderType.values()) {
					if (folderType.apiName.equals(name)) {
						return folderType;
					}
				}
				throw new IllegalArgumentException("Invalid folder name");
			}
		}
	}
}
