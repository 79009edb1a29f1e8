/*
 * Serializable price that keeps its net, gross, tax, tax rate and currency as strings, with one
 * method that converts the gross amount to an integer count of hundredths. Only getPriceAsInteger
 * parses anything; the other fields are stored and returned as given.
 */
package pl.dalmevia.mobile.avantispayments.parser.entities;

import java.io.Serializable;
import java.math.BigDecimal;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class Price implements Serializable {
	
	// ------------------------------ Constants ---------------------------------------
    public static final String PRICE = "Price";
	public static final String PRICE_NET = "Net";
	public static final String PRICE_GROSS = "Gross";
	public static final String PRICE_TAX = "Tax";
	public static final String PRICE_TAX_RATE = "TaxRate";
	public static final String PRICE_CURRENCY = "Currency";
	
 	public String priceNet;
	public String priceGross;
	public String priceTax;
	public String priceTaxRate;
	public String priceCurrency;

	public Price() {
		super();
	}

	public Price(String priceNet, String priceGross, String priceTax, String priceTaxRate, String priceCurrency) {
		this.priceNet = priceNet;
		this.priceGross = priceGross;
		this.priceTax = priceTax;
		this.priceTaxRate = priceTaxRate;
		this.priceCurrency = priceCurrency;
	}
	
	/**
	 * @return price * 100
	 **/
	public int getPriceAsInteger() {
		
		
		String originalPriceStr = priceGross;
		String priceGrossStr = originalPriceStr;
		
		
		
		// Only a comma after the first character triggers the swap, and then every comma is
		// replaced, so "12,50" becomes "12.50". A null priceGross throws NullPointerException
		// here.
		if ( (priceGrossStr.indexOf(",")) > 0 ){
			priceGrossStr = priceGrossStr.replace(",", ".");
		}
		
		// Example: "12.50" times 100 is 1250.00, which gives 1250, while "9.999" gives 999.9,
		// which intValue truncates to 999. Values beyond int range keep only their low-order 32
		// bits, and text that BigDecimal cannot parse throws NumberFormatException.
		int priceInt = new BigDecimal (priceGrossStr).multiply( new BigDecimal ( 100 )).intValue();
		
		
		// Goes through DalmeviaLog.d, so it writes nothing while LOG_DEBUG is false.
		DalmeviaLog.d("getPriceAsInteger","price: " + priceGross + " " +  priceGrossStr + " " + priceInt);
		
		return priceInt;

	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getPriceGross() {
		return priceGross;
	}

	public String getPriceNet() {
		return priceNet;
	}

	public String getPriceTax() {
		return priceTax;
	}

	public String getPriceTaxRate() {
		return priceTaxRate;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public void setPriceGross(String priceGross) {
		this.priceGross = priceGross;
	}

	public void setPriceNet(String priceNet) {
		this.priceNet = priceNet;
	}

	public void setPriceTax(String priceTax) {
		this.priceTax = priceTax;
	}

	public void setPriceTaxRate(String priceTaxRate) {
		this.priceTaxRate = priceTaxRate;
	}
	
	@Override
	public String toString() {
		return "[ gross = " + priceGross + ", currency = " + priceCurrency + " ]";
	}
	
}
