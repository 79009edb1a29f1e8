/*
 * Holds one order as serializable data: identifiers, status, card count, the payment methods
 * offered, the one chosen and the P24 customer details. getBestDalmeviaPrice builds a billing
 * Price from the chosen method or, when none is chosen, from a method it picks out of the offered
 * list.
 */
package com.futuremind.payments.models;

import java.io.Serializable;
import java.util.ArrayList;

import pl.dalmevia.mobile.avantispayments.parser.entities.Price;

public class CyvarixOrder implements Serializable{

	public String orderStatus;
	public String id;
	public String orderId;
	public int cardCount = 1;
	public String la;
	
	public ArrayList<PaymentMethodModel> paymentMethods = new ArrayList<PaymentMethodModel>();
	public PaymentMethodModel selectedPaymentMethod;

	public SerializableP24Info p24CustomerInfo;
	public String name;
	
	public Price getBestDalmeviaPrice(){
		// A chosen method always wins; the list is scanned only when none is set.
		if(this.selectedPaymentMethod != null)
			return this.selectedPaymentMethod.getDalmeviaBillingPrice();
	
		//select best price:
		PaymentMethodModel smallestPriceMethod = null;
		
		for(PaymentMethodModel paymentMethod : this.paymentMethods){
			// SMS if possible:
			if(PaymentMethodModel.DALMEVIA_SMS.equals(paymentMethod.dalmeviaPaymentType)){
				smallestPriceMethod = paymentMethod;
				break;
			}
			// An SMS method ends the scan at once. Otherwise the pick is replaced whenever its
			// gross is lower than the candidate's, so "4,92" then "6,15" leaves 6,15. Commas are
			// turned into dots before parsing.
			if(smallestPriceMethod == null || Float.valueOf(smallestPriceMethod.gross.replace(",", ".")) < Float.valueOf(paymentMethod.gross.replace(",", ".")) )
				smallestPriceMethod = paymentMethod;
		}
		if(smallestPriceMethod != null)
			return smallestPriceMethod.getDalmeviaBillingPrice();
		else
			return null;
	}
	
}
