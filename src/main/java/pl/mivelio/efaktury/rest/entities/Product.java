/*
 * Holds one product read by Gson from the keys id, name, promoted, dateCreated and logoURL, or
 * built in code through the all-fields constructor. ProductsContainer wraps one page: the list
 * under elements and a moreResults flag that stays false when the key is absent.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {
	@SerializedName("id")
    public String id;
	
	@SerializedName("name")
    public String name;
	
	@SerializedName("promoted")
    public Boolean promoted;
	
	@SerializedName("dateCreated")
    public long dateCreated;
	
	@SerializedName("logoURL")
    public String logoURL;
	
	public Product(String id, String name, Boolean promoted, long dateCreated, String logoURL) {
		super();
		this.id = id;
		this.name = name;
		this.promoted = promoted;
		this.dateCreated = dateCreated;
		this.logoURL = logoURL;
	}

	public class ProductsContainer {
		@SerializedName("elements")
        public ArrayList<Product> subscriptions;
		
		@SerializedName("moreResults")
		private boolean hasMoreResults = false;
		
		public ProductsContainer() {
			
		}
	}
}
