/*
 * Runs the app side of a payment for one history element. makeOrder writes the chosen payment
 * method's price and project id into the element's order and sends it as a create request; on
 * success the callback copies the server's create date, order number and price into the element
 * and saves the whole history map. When payment finishes, the element is reloaded from stored
 * history, marked pending, saved again, and the order summary screen opens; cancelling returns to
 * the history list. The two fields are shared state that these steps read and replace.
 */
package pl.dalmevia.mobile.neokartka.rest;

import android.content.Intent;
import android.util.Log;

import com.futuremind.payments.models.OrderProcess;
import com.futuremind.payments.models.PaymentMethodModel;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;

import pl.dalmevia.mobile.neokartka.activities.HistoryActivity;
import pl.dalmevia.mobile.neokartka.activities.OrderSummaryActivity;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.listeners.IPendingListenerCallback;
import pl.dalmevia.mobile.neokartka.rest.listeners.OrderCreateRequestListener;
import pl.dalmevia.mobile.neokartka.rest.requests.OrderCreateRequest;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.neokartka.R;

public class NeocardOrderProcess extends OrderProcess {

    /**
     * History map keyed by element id; each save writes this whole map, so edits to historyElement
     * reach storage only while it is the instance held in this map.
     */
    HashMap<String, HistoryElement> historyElements;
    private HistoryElement historyElement;

    public NeocardOrderProcess(HashMap<String, HistoryElement> historyElements, HistoryElement historyElement) {
        this.historyElement = historyElement;
        this.historyElements = historyElements;
    }

    @Override
    public void makeOrder(PaymentMethodModel paymentMethodModel) {
        Order order = prepareOrderRequestModel(paymentMethodModel);

        // The request runs on the base class's spice manager; its result arrives later in
        // OrderCreateCallback, not here.
        getSpiceManager().execute(
                new OrderCreateRequest(order, getContext()),
                new OrderCreateRequestListener(getContext(), new OrderCreateCallback())
        );
    }

    @Override
    public void onPaymentFinished() {
        // Looks the element up by id in a freshly loaded map and replaces both fields with it, so
        // the status change below lands on the stored copy and is written back with it; the stored
        // map must contain this id.
        String orderId = historyElement != null ? historyElement.getId() : null;
        historyElements = SharedUserData.getInstance(getContext()).getHistoryElements();
        historyElement = historyElements.get(orderId);

        historyElement.getOrderResponse().status = "pending";
        SharedUserData.getInstance(getContext()).saveHistoryElements(historyElements);

        // Started after the save, so the pending status is already stored when the summary screen
        // opens.
        getContext().startActivity(getIntentToNextStep());
    }

    @Override
    public void onPaymentCanceled() {
        Intent intent = new Intent(getContext(), HistoryActivity.class);
        // CLEAR_TOP removes screens above an existing history screen in the task; NEW_TASK allows
        // the start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private Order prepareOrderRequestModel(PaymentMethodModel paymentMethod) {
        HistoryElement historyElement = this.historyElement;
        // Writes into the element's own order object rather than a copy, so price and project id
        // also stay on the history element that is saved later.
        historyElement.getOrder().price = paymentMethod.paymentMethod.getPrice();
        historyElement.getOrder().chosenProjectId = paymentMethod.paymentMethod.getProjectId();
        return historyElement.getOrder();
    }

    private void saveOrderDataToHistory(Order orderResponse) {
        // Only createDate, orderNo and price are taken from the server response, with the date
        // reformatted by Transformer before storing.
        historyElement.getOrderResponse().createDate = Transformer.formatOrderCreateDate(orderResponse.createDate);
        historyElement.getOrderResponse().orderNo = orderResponse.orderNo;
        historyElement.getOrderResponse().price = orderResponse.price;
        SharedUserData.getInstance(getContext()).saveHistoryElements(historyElements);
        Log.d("testolog", "saveOrderDataToHistory() called with: " + "orderResponse = [" + orderResponse + "]");
    }

    private Intent getIntentToNextStep() {
        CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getContext().getApplicationContext(),
                getContext().getString(R.string.ga_category_neocard),
                getContext().getString(R.string.ga_event_action_payment),
                "");
        Intent intent = new Intent(getContext().getApplicationContext(), OrderSummaryActivity.class);
        // The summary screen gets only the element id under the "historyId" key, not the element
        // itself.
        intent.putExtra(
                "historyId",
                historyElement.getId()
        );
        return intent;
    }

    @Override
    public Intent getSuccessIntent() {
        // Supplies no success intent; this class opens the next screen itself in
        // onPaymentFinished.
        return null;
    }

    @Override
    public boolean shouldReuseSelectedPaymentMethod() {
        return false;
    }

    private class OrderCreateCallback implements IPendingListenerCallback<Order> {

        @Override
        public void onRequestSuccess(Order orderResponse) {
            // History is saved before the order number is reported, so the stored element already
            // holds it when the order callback runs.
            saveOrderDataToHistory(orderResponse);
            getOrderProcessCallback().onOrderSuccess(orderResponse.orderNo);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            getOrderProcessCallback().onOrderError(spiceException);
        }

        /**
         * A not-found result is ignored: no callback is told and history stays unchanged.
         */
        @Override
        public void onRequestNotFound() {

        }
    }
}
