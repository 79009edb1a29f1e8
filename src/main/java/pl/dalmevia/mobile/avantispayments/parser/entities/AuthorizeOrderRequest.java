/*
 * Carries an authorization request to the payment service. The four constructor values identify
 * the order and channel, and the optional fields are filled by setPin, setCredentials and
 * setCreditCard, with the boolean getters reporting which of them were set. Fields are public, so
 * they can also be set directly.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

/**
 * Authorization of an order the gateway created: either by a PIN (for example the token sent by
 * SMS), or by the customer's credentials with their PIN, optionally with a credit card and its CVV.
 */
public class AuthorizeOrderRequest {

	public String orderId;
	public String authorizationChannel;
	public String partnerTransactionId;
	public String msisdn;

	/**
	 * Each optional field stays null until its setter runs, and that null check is how the is/has
	 * methods below decide which authorization was chosen.
	 */
	public String pin;
	public String credentials;
	public String credentialsPin;
	public String creditCardId;
	public String cvv;

	public AuthorizeOrderRequest(String orderId, String authorizationChannel,
			String partnerTransactionId, String msisdn) {
		this.orderId = orderId;
		this.authorizationChannel = authorizationChannel;
		this.partnerTransactionId = partnerTransactionId;
		this.msisdn = msisdn;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setCredentials(String credentials, String credentialsPin) {
		this.credentials = credentials;
		this.credentialsPin = credentialsPin;
	}

	public void setCreditCard(String creditCardId, String cvv) {
		this.creditCardId = creditCardId;
		this.cvv = cvv;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getAuthorizationChannel() {
		return authorizationChannel;
	}

	public String getPartnerTransactionId() {
		return partnerTransactionId;
	}

	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * These checks are independent. A request with both a PIN and credentials answers true to
	 * both, and nothing here chooses between them.
	 */
	public boolean isPinAuthorization() {
		return pin != null;
	}

	public String getPin() {
		return pin;
	}

	public boolean isCredentialsAuthorization() {
		return credentials != null;
	}

	public String getCredentials() {
		return credentials;
	}

	public String getCredentialsPin() {
		return credentialsPin;
	}

	/**
	 * Only the card id is checked, so a card set with a null CVV still counts as present.
	 */
	public boolean hasCreditCard() {
		return creditCardId != null;
	}

	public String getCreditCardId() {
		return creditCardId;
	}

	public String getCvv() {
		return cvv;
	}
}
