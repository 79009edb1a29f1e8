/*
 * One postal code with its location header and the street numbers it covers; getStreetNumbers
 * joins the numbers once and caches the text.
 */
package pl.renririo.cyvarix.modules.codesearch;

import java.util.ArrayList;

public class ResultItem {

	public String code;
	public ResultItemHeader header;
	public ArrayList<String> streetNumbers = new ArrayList<String>();
	public String cachedStreetNumbers;

	public String getStreetNumbers() {
		
		// The joined text is built on the first call only; numbers added later are not shown
		// unless cachedStreetNumbers is set back to null.
		if (cachedStreetNumbers == null) {
		
			StringBuilder sb = new StringBuilder();
			// The prefix is empty before the first number, so ["1", "3"] gives "1\r\n3" and an
			// empty list gives "".
			String prefix = "";
			for (String streetNumber : streetNumbers) {
				sb.append(prefix);
				sb.append(streetNumber);
				prefix = "\r\n";
			}
			
			cachedStreetNumbers = sb.toString();
		}
		return cachedStreetNumbers;
	}
}
