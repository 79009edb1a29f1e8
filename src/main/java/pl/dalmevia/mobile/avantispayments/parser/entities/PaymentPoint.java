/*
 * Serializable description of one way to pay: id, payment type, provider, description, price, a
 * large account and a prefix, plus a customPrice flag. The string constants are key names and
 * paymentType values, and the class itself never compares against them. The seven-argument
 * constructor sets every field except customPrice, which keeps its default of true.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

import java.io.Serializable;

public class PaymentPoint implements Serializable {

	// ------------------------------ Constants ---------------------------------------
    public static final String PP = "PaymentPoint";
	public static final String PP_ID = "PaymentPointId";
	public static final String PP_TYPE = "PaymentType";
	public static final String PP_PROVIDER = "Provider";
	
	public static final String PP_CUSTOMPRICE = "CustomPrice";
	public static final String PP_DESCRIPTION = "Description";
	public static final String PP_PREFIX = "Prefix";
	public static final String PP_ACCOUNT = "LargeAccount";
	
	// types
	public static final String TYPE_SMS = "SMS";
	public static final String TYPE_SKYCASH = "SKY_CASH";
	public static final String TYPE_P24 = "P24_PAYMENT";
	public static final String TYPE_SKYCASH_CCARD = "SKY_CASH_CREDIT_CARD";
	public static final String TYPE_DIRECT_BILLING = "DIRECT_BILLING";
	
	/**
	 * A boxed Boolean that defaults to true. setCustomPrice can store null, and a caller that
	 * unboxes the result of getCustomPrice or isCustomPrice would then throw NullPointerException.
	 */
	public Boolean customPrice = true;
	public String description;
	/**
	 * A primitive int, so the no-argument constructor leaves it at 0.
	 */
	public int paymentPointId;
	public String paymentType;
	/**
	 * Held by reference. Price's own toString supplies the gross and currency text that this
	 * class's toString shows.
	 */
	public Price price;
	public String provider;
	public String largeAccount;
	public String prefix;
	
	public PaymentPoint() {
		super();
	}
	
	public PaymentPoint(int paymentPointId, String description, String provider, String paymentType, Price price, String largeAccount, String prefix) {
		super();
		this.paymentPointId = paymentPointId;
		this.description = description;
		this.provider = provider;
		this.paymentType = paymentType;
		this.price = price;
		this.largeAccount = largeAccount;
		this.prefix = prefix;
	}

	public Boolean getCustomPrice() {
		return customPrice;
	}

	public String getDescription() {
		return description;
	}

	public String getLargeAccount() {
		return largeAccount;
	}

	public int getPaymentPointId() {
		return paymentPointId;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getPrefix() {
		return prefix;
	}

	public Price getPrice() {
		return price;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * Returns the same field as getCustomPrice; the two differ only in name.
	 */
	public Boolean isCustomPrice() {
		return customPrice;
	}

	public void setCustomPrice(Boolean customPrice) {
		this.customPrice = customPrice;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLargeAccount(String largeAccount) {
		this.largeAccount = largeAccount;
	}

	public void setPaymentPointId(int paymentPointId) {
		this.paymentPointId = paymentPointId;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	@Override
	public String toString() {
		// Concatenates price directly, so a null price prints as "null".
		return "[ id = " + paymentPointId + ", type = " + paymentType + ", price = " + price + "]";
	}

}
