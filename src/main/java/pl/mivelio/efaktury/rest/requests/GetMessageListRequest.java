/*
 * Loads one page of messages for a folder, or a search result, from the mailbox API and mirrors it
 * into the MailboxProvider store. The constructor fixes the paging offset from the number of rows
 * already stored. loadDataFromNetwork picks one of three endpoints, drops messages whose subtype
 * is not allowed and saves the rest. On the first page of a plain trash listing it then deletes
 * stored trash rows the server no longer lists, and for the pending outbox it refreshes order
 * statuses through a second endpoint. One change notification follows all the writes.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.rest.entities.Message;
import pl.mivelio.efaktury.rest.entities.Order;
import pl.mivelio.efaktury.rest.entities.OrderStatus;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;
import pl.mivelio.efaktury.rest.models.MessagePersistenceModel;

public class GetMessageListRequest extends AuthBackedSpringRequest<ReceivedMessage.MessagesContainer> {

    public static final int NO_SUBSCRIPTIONS_EXCEPTION = 1234;

    private final String messageFolderName;
    private String searchPhrase;
    private final Context cxt;

    /**
     * Page size for searches. A search always starts at offset 0 and asks for everything in a
     * single response instead of paging.
     */
    private static final Object MAX_PAGE_SIZE = 10000;
    /**
     * Page size for plain folder listings. A request without reload continues after the rows
     * already stored: 140 stored messages give offset 140, which is the third page of 70.
     */
    public static final Object PAGE_SIZE = 70;
    /**
     * Computed once in the constructor, so a request object always asks for the same page, even if
     * more rows are saved before it runs.
     */
    private final int offset;

    public GetMessageListRequest(Context cxt, String messageFolderName, String searchPhrase, boolean reload) {
        super(ReceivedMessage.MessagesContainer.class, cxt);
        this.messageFolderName = messageFolderName;
        this.searchPhrase = searchPhrase;
        this.cxt = cxt;

        // A reload restarts at offset 0. Otherwise the count query runs on the constructing
        // thread, at construction time.
        this.offset = reload ? 0 : getCurrentFolderNameMsgCount(messageFolderName);
    }

    @Override
    public ReceivedMessage.MessagesContainer loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Token", getToken());
        HttpEntity<?> entity = new HttpEntity<Object>(headers);

        final ResponseEntity<ReceivedMessage.MessagesContainer> responseEntity;
        try {
            // The comparison ignores case, so "trash" also selects the trashbin endpoint and sets
            // the trash flag on each message below.
            final boolean trash = messageFolderName.equalsIgnoreCase("TRASH");
            // Only null means a plain listing. Any non-null phrase, even an empty one, goes to the
            // search endpoint.
            if (searchPhrase == null) {
                // The trashbin endpoint gets an empty folder value instead of the folder name. The
                // sort attribute is the display date field of the folder's type, always in
                // direction 0.
                responseEntity = getRestTemplate()
                        .exchange(
                                "https://www.mailbox.example/mailboxapi/v2"
                                        .concat(trash ?
                                                "/messages/trashbin?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0"
                                                :
                                                "/messages?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0"
                                        ),
                                HttpMethod.GET,
                                entity,
                                ReceivedMessage.MessagesContainer.class,
                                trash ? "" : messageFolderName,
                                PAGE_SIZE, // pageSize
                                offset, // int offset
                                MailboxFoldersDrawerFragment.MailboxFolder.FolderType.findForApiName(messageFolderName).displayDateField()
                        );
            } else {
                // Searching ignores the stored offset and the reload flag. It requests offset 0
                // with MAX_PAGE_SIZE, passes the folder name even for TRASH, and sends the phrase
                // as searchQuery.
                responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
                                .concat("/messages/search?folder={folder}&pageSize={pageSize}&offset={offset}&orderByAttribute={orderBy}&orderByDirection=0&searchQuery={searchPhrase}")
                        , HttpMethod.GET, entity, ReceivedMessage.MessagesContainer.class, messageFolderName, MAX_PAGE_SIZE, 0, MailboxFoldersDrawerFragment.MailboxFolder.FolderType.findForApiName(messageFolderName).displayDateField(), searchPhrase);
            }

            ArrayList<ReceivedMessage> messagesList = responseEntity.getBody().messagesList;
            // An explicit iterator lets disallowed messages be removed while the list is walked;
            // removing inside a for-each loop would throw ConcurrentModificationException.
            Iterator<ReceivedMessage> iterator = messagesList.iterator();
            while (iterator.hasNext()) {
                ReceivedMessage msg = iterator.next();
                // Every message gets the flag before the subtype check, including messages that
                // are then dropped.
                msg.markIsInTrash(trash);
                if (!Message.Subtype.allowedSubtypes.contains(msg.getSubType())) {
                    // Removed messages are neither saved nor returned, and because syncTrash gets
                    // this filtered list, they also don't count as present there.
                    iterator.remove();
                    continue;
                }

                MessagePersistenceModel.from(cxt, msg).save();
            }

			/*synchronize trash*/
            if (trash && offset == 0 && searchPhrase == null) {
                syncTrash(messagesList);
            }

            //update order status
            if ("PENDING_OUTBOX".equals(messageFolderName)) {
                // Any failure here, network or database, is swallowed, so the messages already
                // saved are still announced and returned.
                try {
                    updateOrderStatuses();
                } catch (Exception ignored) {
                }
            }

            // A single notification covers all the saves and deletions above.
            MessagePersistenceModel.notifyChange(cxt);

            return responseEntity.getBody();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                return authorizeAndRepeatRequest();
            } else {
                throw e;
            }
        }

    }

    /**
     * Deletes every stored trash row whose remote_id matches no remote id in messagesList,
     * ignoring case. For example, stored A, B and C checked against a page holding a and C keep A
     * and C and delete B. All ids are copied out of the cursor before any deletion starts.
     */
    private void syncTrash(List<ReceivedMessage> messagesList) {
        List<String> messageInDbStringList = new ArrayList<>();

        Cursor trashMessages = null;
        try {
            trashMessages = (cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES, new String[]{"remote_id"}, "trash=?", new String[]{"1"}, null));
            // On an empty cursor moveToFirst leaves it after the last row, so the loop doesn't run
            // and nothing is deleted.
            trashMessages.moveToFirst();
            while (!trashMessages.isAfterLast()) {
                String remoteId = trashMessages.getString(trashMessages.getColumnIndex("remote_id"));
                messageInDbStringList.add(remoteId);
                trashMessages.moveToNext();
            }

            /*porownanie*/
            for (String messageInDb : messageInDbStringList) {
                boolean containsMessage = false;
                for (Message message : messagesList) {
                    // A message without a remote id never matches, so it can't keep a stored row.
                    if (message.getRemoteId() != null && messageInDb.equalsIgnoreCase(message.getRemoteId())) {
                        containsMessage = true;
						Log.d("EMOTE",message.getRemoteId());
                    }
                }

                // Each stored id is checked against the whole list, and the inner loop keeps going
                // after a match, so the cost is stored rows times fetched messages.
                if (!containsMessage) {
                    removeMessageFromTrash(messageInDb);
                }
            }

        } catch (SQLException e) {
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the
            // reading throws.
            if (trashMessages != null)
                trashMessages.close();
        }

    }

    /**
     * The selection matches on remote_id, so every stored row with that id is deleted.
     */
    private void removeMessageFromTrash(String id) {
        cxt.getContentResolver().delete(MailboxProvider.URI.DELETE_MESSAGE, "messages.remote_id=?", new String[]{id});
    }

    /**
     * Collects the order numbers of all pending-outbox rows that have one, POSTs them as a JSON
     * array to a different base path without a Token header, and writes back each returned status
     * code. Codes that are null, empty or "P0" leave rows unchanged: a reply with order 7 at "P0"
     * and order 8 at "S1" updates only the rows whose order_nr is 8.
     */
    private void updateOrderStatuses() throws Exception {
        ArrayList<String> pending_outbox_order_number = new ArrayList<String>();

        Cursor c = loadPendingOutboxMsgsFromDb();

        // With no pending orders, no request is sent at all.
        if (c.getCount() == 0) {
            c.close();
            return;
        }

        // A new cursor starts before the first row, so moveToNext visits every row, the first
        // included.
        while (c.moveToNext()) {
            pending_outbox_order_number.add(c.getString(c.getColumnIndex("order_nr")));
        }
        c.close();


        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        String[] requestDataValues = pending_outbox_order_number.toArray(new String[pending_outbox_order_number.size()]);
        HttpEntity<?> entity = new HttpEntity<Object>(requestDataValues, requestHeaders);

        //post to check order_status
        final ResponseEntity<Order> postToUpdateOrderStatusEntity;
        postToUpdateOrderStatusEntity = getRestTemplate().exchange("https://www.mailbox.example/scmobile".concat("/order/status"), HttpMethod.POST, entity, Order.class);
        Order orderStatusResponseEntity = postToUpdateOrderStatusEntity.getBody();

        if (orderStatusResponseEntity != null && orderStatusResponseEntity.orderStatus != null && !orderStatusResponseEntity.orderStatus.isEmpty()) {
            for (OrderStatus orderStatus : orderStatusResponseEntity.orderStatus) {
                String statusCode = orderStatus.statusCode;
                if (statusCode != null && !statusCode.isEmpty() && !statusCode.equals("P0")) {
                    ContentValues cv = new ContentValues();
                    cv.put("order_status", statusCode);
                    cxt.getContentResolver().update(MailboxProvider.URI.UPDATE_MESSAGE, cv, "order_nr=?", new String[]{orderStatus.orderNr});
                }
            }
        }
    }

    /**
     * Protected, so a subclass can supply another cursor. Only PENDING_OUTBOX rows with a non-null
     * order_nr are returned.
     */
    protected Cursor loadPendingOutboxMsgsFromDb() {
        return cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES, new String[]{"order_nr"}, "messageFolderName=? AND order_nr IS NOT NULL", new String[]{"PENDING_OUTBOX"}, null);
    }

    /**
     * Counts a folder's stored rows with a COUNT(*) projection. The single result row holds the
     * count in column 0.
     */
    private int getCurrentFolderNameMsgCount(String folderName) {

        Cursor cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES, new String[]{"COUNT(*)"} , "messageFolderName=?", new String[]{folderName}, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;

    }
}
