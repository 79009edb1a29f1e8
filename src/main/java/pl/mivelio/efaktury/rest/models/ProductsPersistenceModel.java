/*
 * Writes one Product as a row through the provider's product insert URI. The from factory binds
 * the context and the product. save sends no notification, so callers invoke the static
 * notifyChange after saving.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Product;

public class ProductsPersistenceModel {
	private Product product;
	private Context cxt;
	
	public static ProductsPersistenceModel from(Context cxt , Product product){
		ProductsPersistenceModel product_model = new ProductsPersistenceModel();
		product_model.cxt = cxt;
		product_model.product = product;
		return product_model;
	}

	public void save() {
		ContentValues cv = new ContentValues();
		cv.put("product_id", this.product.id);
		cv.put("name", this.product.name );
		// promoted is stored as 1 or 0.
		cv.put("promoted", 
				this.product.promoted ? 1 : 0 );
		cv.put("dateCreated", this.product.dateCreated);
		cv.put("logoURL", this.product.logoURL);
		
		cxt.getContentResolver().insert(MailboxProvider.URI.INSERT_PRODUCT, cv);
	}

	public static void notifyChange(Context context) {
		context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_PRODUCTS, null );
	}

}
