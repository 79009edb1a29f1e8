/*
 * Derives a payment status code for a message from its cookie GUID, order number, selected payment
 * and order status, and maps each code to a string resource. The four-string overload wraps those
 * fields in a ReceivedMessage, so both paths share the same rules.
 */
package pl.mivelio.efaktury.utils;

import java.util.HashMap;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.rest.entities.Message;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;

public class MessagePaymentHelper {

    /**
     * Plain int codes; both waiting states share one display string.
     */
    public static class Status {
        public final static int UNKNOWN = -1;
        public final static int WAITING_PAYMENT_NOT_SELECTED = 1;
        public final static int WAITING_PAYMENT_SELECTED = 2;
        public final static int PROCESSING = 3;
        public final static int CANCELED = 4;
        public final static int PAID = 5;
    }

    // maps internal payment statuses to their string resources
    private static final HashMap<Integer, Integer> statusStrings = new HashMap<>();

    static {
        statusStrings.put(Status.WAITING_PAYMENT_NOT_SELECTED, R.string.payment_status_waiting);
        statusStrings.put(Status.WAITING_PAYMENT_SELECTED, R.string.payment_status_waiting);
        statusStrings.put(Status.PROCESSING, R.string.payment_status_processing);
        statusStrings.put(Status.CANCELED, R.string.payment_status_canceled);
        statusStrings.put(Status.PAID, R.string.payment_status_paid);
        statusStrings.put(Status.UNKNOWN, R.string.payment_status_unknown);
    }

    public static int getPaymentStatus(String cookieGuid, String orderNr, String selectedPayment, String orderStatus) {
        ReceivedMessage message = new ReceivedMessage();
        message.setCookieGuid(cookieGuid);
        message.setOrderStatus(orderStatus);
        message.setOrderNr(orderNr);
        message.setSelectedPayment(selectedPayment);

        return getPaymentStatus(message);
    }

    /**
     * A null cookie GUID gives UNKNOWN. If any of order number, selected payment or order status
     * is null, the message counts as waiting with no payment chosen. Only when all three are set
     * does the order status code decide.
     */
    public static int getPaymentStatus(Message message) {
        if (message.getCookieGuid() == null) {
            return Status.UNKNOWN;
        }

        if (message.getOrderNr() != null && message.getSelectedPayment() != null && message.getOrderStatus() != null) {
            // A0 anulowane (Odmówiono platnosci)
            // P1 oczekanie na potwierdzenie platnosci
            // P2 potwierdzenie platnosci przyjete
            switch (message.getOrderStatus()) {
                // X0 means paid, and any code outside the four listed gives UNKNOWN. For example,
                // with the GUID and all three fields set, status "Z9" returns UNKNOWN.
                case "X0":
                    return Status.PAID;
                case "A0":
                    return Status.CANCELED;
                case "P1":
                    return Status.WAITING_PAYMENT_SELECTED;
                case "P2":
                    return Status.PROCESSING;
                default:
                    return Status.UNKNOWN;
            }
        }

        return Status.WAITING_PAYMENT_NOT_SELECTED;
    }

    /**
     * status must be one of the Status constants, because the map lookup is unboxed to int.
     */
    public static int getStatusStringResource(int status) {
        return statusStrings.get(status);
    }
}
