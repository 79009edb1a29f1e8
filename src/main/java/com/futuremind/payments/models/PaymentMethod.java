/*
 * Serializable accessors for one payment offer; PaymentMethodModel reads its type code and its
 * gross price in cents.
 */
package com.futuremind.payments.models;

import java.io.Serializable;

public interface PaymentMethod extends Serializable {
	String getPaymentType();
	
	/**
	 * @return in grossPrice, cents
	 */
	String getPrice();


	String getSymbol();
	String getQuantity();
	String getQtyUpdatable();
	String getProjectId();
}
