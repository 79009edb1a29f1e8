/*
 * Mutable request for a new order: partner token, amount, product, payment point, customer
 * details, three callback URLs, a description and an authorization mode. Unlike the other entity
 * classes in this package, it does not implement Serializable. Values come from the nine-argument
 * constructor, from the URL and mode setters, or from direct writes to the public fields.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

public class OrderNewRequest {
	
	public String partnerToken;
	/**
	 * Stored as given; no constructor or accessor checks its sign or range.
	 */
	public int amount;
	public Product product;
	/**
	 * paymentPoint has no getter or setter and can only be reached as a public field.
	 */
	public PaymentPoint paymentPoint;
	 
	public String customerName;
	public String customerEmail;
	public String customerCity;
	public String customerZipCode;

	public String notificationUrl;
	public String successUrl;
	public String failureUrl;
	
	/**
	 * These defaults hold when a constructor leaves them alone: the no-argument constructor keeps
	 * an empty description and the AUTHORIZE_AND_PAY mode.
	 */
	public String description = "";
	public String authorizationMode = "AUTHORIZE_AND_PAY"; // default

	public OrderNewRequest() {
	}

	/**
	 * Replaces the empty default description with the argument, which may be null. The three URLs
	 * stay null and authorizationMode keeps its default.
	 */
	public OrderNewRequest(String partnerToken, int amount, Product product,
			PaymentPoint paymentPoint, String customerName, String customerEmail,
			String customerCity, String customerZipCode, String description) {

		this.partnerToken = partnerToken;
		this.amount = amount;
		this.product = product;
		this.paymentPoint = paymentPoint;
		this.customerName = customerName;
		this.customerEmail = customerEmail;
		this.customerCity = customerCity;
		this.customerZipCode = customerZipCode;
		this.description = description;

	}

	/**
	 * @return the authorizationMode
	 */
	public String getAuthorizationMode() {
		return authorizationMode;
	}

	/**
	 * @param authorizationMode
	 *            the authorizationMode to set
	 */
	public void setAuthorizationMode(String authorizationMode) {
		this.authorizationMode = authorizationMode;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	/**
	 * @param notificationUrl
	 *            the notificationUrl to set
	 */
	public void setNotificationUrl(String notificationUrl) {
		this.notificationUrl = notificationUrl;
	}

	public String getCustomerZipCode() {
		return customerZipCode;
	}

	/**
	 * @param successUrl
	 *            the successUrl to set
	 */
	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @param failureUrl
	 *            the failureUrl to set
	 */
	public void setFailureUrl(String failureUrl) {
		this.failureUrl = failureUrl;
	}

	/**
	 * @return the notificationUrl
	 */
	public String getNotificationUrl() {
		return notificationUrl;
	}

	public String getCustomerName() {
		return customerName;
	}

	/**
	 * @return the successUrl
	 */
	public String getSuccessUrl() {
		return successUrl;
	}

	/**
	 * @return the failureUrl
	 */
	public String getFailureUrl() {
		return failureUrl;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public String getPartnerToken() {
		return partnerToken;
	}

	public int getAmount() {
		return amount;
	}

	public Product getProduct() {
		return product;
	}
}
