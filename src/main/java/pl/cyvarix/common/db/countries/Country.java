package pl.cyvarix.common.db.countries;

import java.io.Serializable;

/**
 * A country of the countries list: its ISO code ("PL") and its name.
 */
public class Country implements Serializable {

    public static final Country POLAND = getPoland();

    public String countryId;
    public String countryName;

    public Country() {
    }

    public static Country getPoland() {
        Country poland = new Country();
        poland.countryId = "PL";
        poland.countryName = "Polska";
        return poland;
    }

    @Override
    public String toString() {
        return countryName;
    }
}
