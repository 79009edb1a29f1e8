package pl.mivelio.efaktury.rest.entities;

/**
 * A user's subscription to a biller's product; status is "active" or "pending".
 */
public class Subscription {
    public String id;
    public String productId;
    public String productName;
    public String status;
}
