package pl.dalmevia.mobile.avantispayments.parser.entities;

/**
 * Request for the payment points offered for one product, sent with the partner's login.
 */
public class PaymentPointInfoRequest {

	public String login;
	public String password;
	public Product product;

	public PaymentPointInfoRequest(String login, String password, Product product) {
		this.login = login;
		this.password = password;
		this.product = product;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public Product getProduct() {
		return product;
	}
}
