/*
 * Persists a Subscription as a subscription row, optionally first inserting a minimal product row
 * built from the subscription's product id and name. save maps the text status to an int and
 * issues the inserts. notifyChange signals both the subscription and product query URIs, because
 * save may write to both.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Subscription;

public class SubscriptionPersistenceModel {
	private Subscription subscription;
	private Context cxt;

	public static SubscriptionPersistenceModel from(Context cxt, Subscription subscription){
		SubscriptionPersistenceModel subscription_model = new SubscriptionPersistenceModel();
		subscription_model.cxt = cxt;
		subscription_model.subscription = subscription;
		return subscription_model;
	}

	public void save(boolean dbIsEmpty) {
		
		// Status mapping: active becomes 1, pending becomes 0, and any other text keeps -1. A null
		// status throws in equals.
		int status = -1;
		
		if( subscription.status.equals("active"))
			status = 1;
		if( subscription.status.equals("pending"))
			status = 0;
			
		// When the caller reports an empty database, a product row is inserted first with only id
		// and name filled; the other product columns are left out.
		if( dbIsEmpty){
			ContentValues cv = new ContentValues();
			cv.put( "product_id", subscription.productId );
			cv.put( "name", subscription.productName );
			cxt.getContentResolver().insert( MailboxProvider.URI.INSERT_PRODUCT , cv);
		}
		
		
		ContentValues cv = new ContentValues();
		cv.put( "product_id", subscription.productId );
		cv.put( "subscription_id", subscription.id );
		cv.put( "status", status );
		cxt.getContentResolver().insert( MailboxProvider.URI.INSERT_SUBSCRIPTION , cv);
	}

	public static void notifyChange(Context context) {
		context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_SUBSCRIPTIONS, null);	
		context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_PRODUCTS, null);	
	}

}
