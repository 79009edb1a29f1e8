/*
 * Serializable response that pairs a partner token and a product with a list of payment points;
 * instances are ordered among themselves by token.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentPointsResponse implements Comparable<PaymentPointsResponse>, Serializable {
    
	// ------------------------------ Constants ---------------------------------------
	public static final String PPR_MAIN = "PaymentPointInfoResponse";
	public static final String PPR_TOKEN = "PartnerToken";
	public static final String PPR_Product = "Product";



	public String partnerToken;
	public Product product;
	/**
	 * The constructor and the setter both store the list by reference, so later changes to the
	 * caller's list show up here.
	 */
	public ArrayList<PaymentPoint> paymnetPoints;

	public PaymentPointsResponse() {
	}

	public PaymentPointsResponse(String partnerToken, Product product, ArrayList<PaymentPoint> paymnetPoints) {
		this.partnerToken = partnerToken;
		this.product = product;
		this.paymnetPoints = paymnetPoints;
	}

	/**
	 * Compares the argument's token to this one's, which reverses natural order, so a sort puts
	 * larger tokens first; a null argument yields 1. Both tokens must be non-null, or compareTo
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(PaymentPointsResponse paymentPoints) {
		if (paymentPoints == null) {
			return 1;
		}
		return paymentPoints.partnerToken.compareTo(this.partnerToken);
	}

	public String getPartnerToken() {
		return partnerToken;
	}

	public ArrayList<PaymentPoint> getPaymnetPoints() {
		return paymnetPoints;
	}

	public Product getProduct() {
		return product;
	}

	public void setPartnerToken(String partnerToken) {
		this.partnerToken = partnerToken;
	}

	public void setPaymnetPoints(ArrayList<PaymentPoint> paymnetPoints) {
		this.paymnetPoints = paymnetPoints;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	@Override
	public String toString() {
		return "[ token: " + partnerToken + ",product = " + product + ", paymentsPoints = " + paymnetPoints + " ]";

	}
}
