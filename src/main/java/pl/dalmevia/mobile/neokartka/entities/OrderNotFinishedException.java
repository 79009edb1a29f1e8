/*
 * Checked exception whose message states that an order has not been processed yet.
 */
package pl.dalmevia.mobile.neokartka.entities;

public class OrderNotFinishedException extends Exception{

    public OrderNotFinishedException(){
        super("Order has not been processed yet.");
    }

}
