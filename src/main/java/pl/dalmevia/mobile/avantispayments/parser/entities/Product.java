/*
 * Serializable product holding a name, a price and a payment point; paymentPoint has no accessor,
 * and price has no setter.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

import java.io.Serializable;

public class Product implements Serializable {

	public String productName;
	public Price price;
	public PaymentPoint paymentPoint;

	public Product() {
	}

	public Product(String productName, Price price, PaymentPoint paymentPoint ) {
		this.productName = productName;
		this.price = price;
		this.paymentPoint = paymentPoint;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public Price getPrice() {
		return this.price;
	}
	
	public String getProductName() {
		return this.productName;
	}
	
	/**
	 * Returns a fixed label with no field values.
	 */
	@Override
	public String toString(){
		return "[ Product ]";
	}
	
}
