/*
 * Refreshes the payment status of messages tied to shop orders. askForPendingStatuses collects
 * cartOrderNumber values from a cursor and sends them all in one StatusRequest through the
 * SpiceManager. This object receives the request's result itself. Each returned status that
 * matches a collected order number is converted with Transformer and written to the paymentStatus
 * column of the matching messages. The statusesFetched flag blocks further requests until clear is
 * called.
 */
package pl.mivelio.efaktury.utils.pendingstatuses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.rest.entities.Status;
import pl.dalmevia.mobile.neokartka.rest.requests.StatusRequest;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.mivelio.efaktury.database.MailboxProvider;

public class PendingStatusHelper implements RequestListener<Status[]> {

    private SpiceManager spiceManager;
    private Context context;
    private List<String> orderNumbers = new ArrayList<String>();
    /**
     * Set when a matching status is written or the request fails; only clear resets it.
     */
    private boolean statusesFetched;

    public PendingStatusHelper(Context context, SpiceManager spiceManager) {
        this.context = context;
        this.spiceManager = spiceManager;
        this.statusesFetched = false;
    }

    public void askForPendingStatuses(Cursor cursor) {
        if (statusesFetched) return;

        filterOrderNumbers(cursor);
        if (!orderNumbers.isEmpty()) {
            callApi();
        }
    }

    private void filterOrderNumbers(Cursor cursor) {
        // A null or empty cursor adds no numbers, so no request is sent.
        if (cursor == null || cursor.getCount() <= 0) return;

        // Reads from the cursor's current position; a fresh cursor, positioned before the first
        // row, is read in full. Null order numbers are skipped and duplicates are kept.
        while(cursor.moveToNext()) {
            final String cartOrderNumber = cursor.getString(cursor.getColumnIndex("cartOrderNumber"));
                if (cartOrderNumber != null) {
                    orderNumbers.add(cartOrderNumber);
                }
        }
    }

    private void callApi() {
        spiceManager.execute(new StatusRequest(orderNumbers.toArray(new String[orderNumbers.size()])), this);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        e.printStackTrace();
        // clear resets the flag to false, so the flag is set afterwards to stop retries after a
        // failure.
        clear();
        statusesFetched = true;
    }

    @Override
    public void onRequestSuccess(Status[] statuses) {
        processStatuses(statuses);
    }

    private void processStatuses(Status[] statuses) {
        filter(statuses);
    }

    private void filter(Status[] statuses) {
        for (String orderNumber : orderNumbers) {
            for (Status status : statuses) {
                // A status with a null or empty order number never matches; an order number
                // collected twice triggers the update twice.
                if (status.getOrderNr() != null && !status.getOrderNr().isEmpty() && status.getOrderNr().equals(orderNumber)) {
                    actualize(orderNumber, status.getStatusCode(), status.getPaymentState());
                }
            }
        }
    }

    private void actualize(String orderNumber, String statusCode, String paymentText) {
        final String status = Transformer.convertResponseCodesToStatus(paymentText, statusCode, false);

        final ContentValues cv = new ContentValues();
        cv.put("paymentStatus", status);
        statusesFetched = true;
        // Token 1233, a null cookie and a null listener: the update runs asynchronously with no
        // callback. It sets the status on every message row with this order number.
        new NotifyingQueryHandler(context, MailboxProvider.URI.QUERY_MESSAGES, null).startUpdate(1233, null, MailboxProvider.URI.UPDATE_MESSAGE, cv,
                "cartOrderNumber=?",
                new String[] {orderNumber});
    }

    public void clear() {
        orderNumbers.clear();
        statusesFetched = false;
    }
}
