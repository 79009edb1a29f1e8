/*
 * Handles a tap on a message list row by reading the row's cursor columns and choosing an action
 * from its folder name. For every folder it recognises, it opens the message details through the
 * owning MessageListFragment. Unread inbox, confirmation and scanned messages are marked read
 * first. A locked inbox message goes to handleRegisteredMessage instead. On tablets the tapped row
 * is then highlighted through the wrapped MessagesListAdapter.
 */
package pl.mivelio.efaktury.listeners;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.adapters.MessagesListAdapter;
import pl.mivelio.efaktury.fragment.MessageListFragment;
import pl.mivelio.efaktury.utils.TabletHelper;

/**
 * Message item click behavior. Cater for following folders:
 * <ul>
 * <li>Inbox</li>
 * <li>Drafts</li>
 * <li>Pending outbox</li>
 * <li>Sent</li>
 * <li>Confirmations</li>
 * <li>Scanned</li>
 * </ul>
 * We also cater for parcel messages - subType == PARCEL
 * 
 */
public class MessageClickListener implements AdapterView.OnItemClickListener {

	private MessageListFragment fragment;
	private Context cxt;

	public MessageClickListener(Context cxt, MessageListFragment fragment) {
		this.cxt = cxt;
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An analytics event is sent on every tap, before the row is read.
		CommonUtils.pushEventToGoogleAnalytics(
				(CyvarixApp) cxt.getApplicationContext(),
				cxt.getString(R.string.ga_event_category_efaktury),
				cxt.getString(R.string.ga_event_action_efaktury_msg),
				"");
		// The adapter returns the cursor positioned at the tapped row; a null result skips
		// everything below.
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		if (cursor != null) {

			String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
			String messageId = cursor.getString(cursor.getColumnIndex("_id"));
			String messageFolder = cursor.getString(cursor
					.getColumnIndex("messageFolderName"));
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			cursor.getString(cursor.getColumnIndex("order_status"));
			// A stored value of 1 in zpoLocked marks the message as locked.
			boolean isLocked = cursor.getInt(cursor.getColumnIndex("zpoLocked")) == 1;
			// A readDate of -1 means unread; any other value counts as read.
			boolean isRead = cursor.getInt(cursor.getColumnIndex("readDate")) != -1;
			String subType = cursor.getString(cursor.getColumnIndex("messageSubType"));
			// Only the exact subtype "PARCEL" sets the parcel flag passed to every details call.
			boolean isParcel = subType != null && subType.equals("PARCEL");

			/* Do some work on selected message */
			boolean changeSelection = true;

			if ("INBOX".equals(messageFolder)) {

				// Locked inbox messages skip details and read marking, and the list highlight
				// stays on the previous row.
				if (isLocked) {
					fragment.handleRegisteredMessage(remoteId, messageId, subject, isParcel);
					changeSelection = false;
				} else {
					if (!isRead) {
						fragment.markMessageRead(remoteId);
					}
					fragment.showMessageDetails(messageId, false, isParcel);
				}
			} else if ("DRAFT".equals(messageFolder)) {
				fragment.showMessageDetails(messageId, false, isParcel);
			} else if ("PENDING_OUTBOX".equals(messageFolder)) {
				fragment.showMessageDetails(messageId, false, isParcel);
			} else if ("SENT".equals(messageFolder)) {
				fragment.showMessageDetails(messageId, false, isParcel);
			} else if ("CONFIRMATIONS".equals(messageFolder)) {
				if (!isRead) {
					fragment.markMessageRead(remoteId);
				}
				fragment.showMessageDetails(messageId, false, isParcel);
			} else if ("SCANNED".equals(messageFolder)) {
				if (!isRead) {
					fragment.markMessageRead(remoteId);
				}
				fragment.showMessageDetails(messageId, false, isParcel);
			}

			// The cast assumes the list adapter is a HeaderViewListAdapter wrapping a
			// MessagesListAdapter. An unrecognised folder opens nothing here, but the tapped row
			// is still highlighted on a tablet.
			if (TabletHelper.isTablet(cxt) && changeSelection) {
				((MessagesListAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter())
						.setSelectedItemPosition(position);
				((MessagesListAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter())
						.notifyDataSetChanged();
			}
		}
	}
}
