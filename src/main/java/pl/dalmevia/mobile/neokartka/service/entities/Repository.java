/*
 * A type, symbol and value triple, all strings, set together by the three-argument constructor or
 * one by one through the setters.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

/**
 * One entry of a legacy repository list: its type, symbol and value.
 */
public class Repository {

	/**
	 * Protected, so subclasses and this package can set them without the setters.
	 */
	protected String type;
	protected String symbol;
	protected String value;

	public Repository() {
	}

	public Repository(String type, String symbol, String value) {
		this.type = type;
		this.symbol = symbol;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
