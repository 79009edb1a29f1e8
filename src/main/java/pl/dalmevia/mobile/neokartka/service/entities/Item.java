/*
 * Plain mutable holder for a numeric id and nine strings, with a getter and setter for each. It
 * does no validation or conversion, and the price is kept as text. Equality is by identity, since
 * equals is not overridden here.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

public class Item {

	private long	id;

	private String	symbol, name, price, miniUrl, miniFileDirectory, bigUrl, bigFileDirectory, contents,
			categorySymbol;

	/**
	 * Leaves id at 0 and every string null.
	 */
	public Item() {

	}

	/**
	 * Stores every argument as given, with no null or format checks.
	 */
	public Item(long id, String symbol, String name, String price, String miniUrl, String miniFileDirectory,
			String bigUrl, String bigFileDirectory, String contents, String categorySymbol) {
		super();
		this.id = id;
		this.symbol = symbol;
		this.name = name;
		this.price = price;
		this.miniUrl = miniUrl;
		this.miniFileDirectory = miniFileDirectory;
		this.bigUrl = bigUrl;
		this.bigFileDirectory = bigFileDirectory;
		this.contents = contents;
		this.categorySymbol = categorySymbol;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getMiniUrl() {
		return miniUrl;
	}

	public void setMiniUrl(String miniUrl) {
		this.miniUrl = miniUrl;
	}

	public String getMiniFileDirectory() {
		return miniFileDirectory;
	}

	public void setMiniFileDirectory(String miniFileDirectory) {
		this.miniFileDirectory = miniFileDirectory;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	public void setBigUrl(String bigUrl) {
		this.bigUrl = bigUrl;
	}

	public String getBigFileDirectory() {
		return bigFileDirectory;
	}

	public void setBigFileDirectory(String bigFileDirectory) {
		this.bigFileDirectory = bigFileDirectory;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getCategorySymbol() {
		return categorySymbol;
	}

	public void setCategorySymbol(String categorySymbol) {
		this.categorySymbol = categorySymbol;
	}

	/**
	 * Shows only the symbol and name. For example, symbol "A1" and name "Rose" print as
	 * [symbol=A1, name=Rose], and a null field prints as "null".
	 */
	public String toString() {
		return "[symbol=" + symbol + ", name=" + name + "]";
	}
}
