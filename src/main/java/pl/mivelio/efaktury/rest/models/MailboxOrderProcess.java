/*
 * Drives the payment flow for one message as an OrderProcess. makeOrder builds an OrderRequest
 * from the stored profile and the chosen method's price, then runs it on the spice manager. The
 * result goes back through the order-process callback: the order number on success, or the
 * exception on failure. A cancelled payment returns the user to MessagesActivity. The success
 * intent carries the message's local id so the receiver knows which message was paid.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.Intent;

import com.futuremind.payments.models.OrderProcess;
import com.futuremind.payments.models.PaymentMethodModel;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.rest.entities.OrderRequest;
import pl.mivelio.efaktury.rest.entities.OrderResponse;
import pl.mivelio.efaktury.rest.requests.PostOrderRequest;

public class MailboxOrderProcess extends OrderProcess {
    /**
     * Key under which getSuccessIntent stores the local message id.
     */
    public static final String EXTRA_MSG_ID = "extra_message_id";

    private String messageLocalId;
    private String cookieGuid;

    public MailboxOrderProcess(String messageLocalId, String cookieGuid) {
        this.cookieGuid = cookieGuid;
        this.messageLocalId = messageLocalId;
    }

    @Override
    public void makeOrder(PaymentMethodModel selectedPayment) {
        // The request carries the local message id, the cookie GUID and the payment type, along
        // with the prepared order model.
        PostOrderRequest orderRequest = new PostOrderRequest(getContext(),
                messageLocalId,
                prepareOrderRequestModel(selectedPayment),
                cookieGuid,
                selectedPayment.paymentMethod.getPaymentType());

        // Both outcomes go only to the callback supplied by the base class; this class keeps no
        // state about the result.
        getSpiceManager().execute(orderRequest, new RequestListener<OrderResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                getOrderProcessCallback().onOrderError(spiceException);
            }

            @Override
            public void onRequestSuccess(OrderResponse response) {
                getOrderProcessCallback().onOrderSuccess(response.orderNo);
            }
        });
    }

    @Override
    public void onPaymentCanceled() {
        Intent intent = new Intent(getContext(), MessagesActivity.class);
        // NEW_TASK lets startActivity run from a context that is not an activity; CLEAR_TOP
        // removes any activities stacked above an existing MessagesActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }

    /**
     * Nothing happens here; the finished flow is reported through getSuccessIntent instead.
     */
    @Override
    public void onPaymentFinished() {
    }

    @Override
    public Intent getSuccessIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MSG_ID, messageLocalId);
        return intent;
    }

    /**
     * The buyer and the terms come from the profile stored for the context, and only the price
     * comes from the chosen payment method.
     */
    private OrderRequest prepareOrderRequestModel(PaymentMethodModel selectedPayment) {
        OrderRequest model = new OrderRequest();
        model.buyer = OrderRequest.Buyer.createFromProfileHelper(getContext());
        model.initTermsFromProfile(getContext());
        model.orderPrice = selectedPayment.paymentMethod.getPrice();

        return model;
    }

    /**
     * Always true, so the base class is told to keep the method that was already selected.
     */
    @Override
    public boolean shouldReuseSelectedPaymentMethod() {
        return true;
    }
}
