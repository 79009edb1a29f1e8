/*
 * Wraps one PaymentMethod and derives billing amounts from it. The constructor fixes currency and
 * tax rate, maps the type code through paymentsCyvarixToDalmevia, and splits the price into net,
 * tax and gross strings with calculatePriceNetGross. getDalmeviaBillingPrice packs those strings
 * into a Price.
 */
package com.futuremind.payments.models;

import java.io.Serializable;
import java.util.HashMap;

import pl.dalmevia.mobile.avantispayments.parser.entities.Price;

public class PaymentMethodModel implements Serializable {
	
	public static final String CYVARIX_DIRECT_BILLING = "DB_TMOBILE";
	public static final String CYVARIX_POSTPAID = "postpaid";
	public static final String CYVARIX_P24_CC = "P24_CARD";
    public static final String CYVARIX_P24_BILL = "P24_BILL";
	public static final String CYVARIX_SC_CC = "SC_CC";
    @Deprecated
	public static final String CYVARIX_P24 = "P_24";
	public static final String CYVARIX_SMS = "P_SMS";
	public static final String CYVARIX_SC_PURSE = "SC_PURSE";
	
	public static final String DALMEVIA_P24_CC = "P24_CREDIT_CARD";
    public static final String DALMEVIA_P24_BILL = "P24_BANK_TRANSFER";
	public static final String DALMEVIA_SC_CC = "SKY_CASH_CREDIT_CARD";
    @Deprecated
	public static final String DALMEVIA_P24 = "P24_PAYMENT";
	public static final String DALMEVIA_DIRECT_BILLING = "DIRECT_BILLING";
	public static final String DALMEVIA_SMS = "SMS";
	public static final String DALMEVIA_SC_PURSE = "SKY_CASH";
	
	public PaymentMethod paymentMethod;
	public String dalmeviaPaymentType;
	
	public String taxRate;
	public String net;
	public String gross;
	public String tax;
	public String currency;
	public String prefix;
	public boolean customPrice = true;
	public String la;
	
	public PaymentMethodModel(PaymentMethod paymentMethod) {
		super();
		taxRate = String.valueOf(TAX_RATE);
		currency = CURRENCY;
		this.paymentMethod = paymentMethod;
		// Codes missing from the map, such as CYVARIX_POSTPAID, give null here.
		this.dalmeviaPaymentType = paymentsCyvarixToDalmevia.get(this.paymentMethod.getPaymentType());
		// getPrice is gross in cents as text, so "1230" becomes 12.3 here; a non-numeric string
		// throws NumberFormatException.
		calculatePriceNetGross(Float.valueOf(this.paymentMethod.getPrice())/100F); //net,gross, tax
	}

	private static final String CURRENCY = "PLN";
	private static final int TAX_RATE = 23;
	
	/**
	 * Static and mutable, so an entry added anywhere affects every instance built afterwards.
	 */
	public static HashMap<String, String> paymentsCyvarixToDalmevia = new HashMap<String, String>();
	static {
		paymentsCyvarixToDalmevia.put(CYVARIX_P24, DALMEVIA_P24);
		paymentsCyvarixToDalmevia.put(CYVARIX_SMS, DALMEVIA_SMS);
		paymentsCyvarixToDalmevia.put(CYVARIX_DIRECT_BILLING, DALMEVIA_DIRECT_BILLING);
        paymentsCyvarixToDalmevia.put(CYVARIX_SC_PURSE, DALMEVIA_SC_PURSE);
        paymentsCyvarixToDalmevia.put(CYVARIX_SC_CC, DALMEVIA_SC_CC);
        paymentsCyvarixToDalmevia.put(CYVARIX_P24_BILL, DALMEVIA_P24_BILL);
        paymentsCyvarixToDalmevia.put(CYVARIX_P24_CC, DALMEVIA_P24_CC);
	}

	public void calculatePriceNetGross(float gross){
		// Working in whole cents and taking net as gross minus tax keeps net plus tax equal to
		// gross in the strings below.
		int grossCents = Math.round(gross * 100);
		// tax part of a gross amount at 23%: gross * 23 / 123
		int taxCents = Math.round(grossCents / 5.347826F);
		// Formatting follows the default locale, so the decimal separator may be a comma, which
		// CyvarixOrder swaps for a dot before parsing.
		this.tax = String.format("%.2f" , Float.valueOf(taxCents)/ 100F);
		this.net = String.format("%.2f" , Float.valueOf(grossCents - taxCents)/ 100F);
		this.gross = String.format("%.2f" , Float.valueOf(grossCents)/ 100F);
		
	}
	
	public Price getDalmeviaBillingPrice(){
		return new Price(net, gross, tax, taxRate, currency);
	}
	
}
