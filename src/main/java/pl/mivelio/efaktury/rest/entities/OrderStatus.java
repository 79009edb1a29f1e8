package pl.mivelio.efaktury.rest.entities;

/**
 * The status of one order, as returned by /order/status.
 */
public class OrderStatus {
    public String orderNr;
    public String statusCode;
}
