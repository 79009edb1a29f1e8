/*
 * Maps a Parcel onto content-provider columns and inserts it through MailboxProvider's parcel
 * insert URI. The static from factory binds a context and a parcel. save then builds the
 * ContentValues, inserts the parcel row, passes the same parcel to
 * MessagePersistenceModel.saveWithNoDuplicates(false), and finally notifies observers of the
 * parcel query URI.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Parcel;

public class ParcelPersistenceModel {
	private Parcel parcel;
	private Context context;
	
	/**
	 * Static factory in place of a constructor; neither argument is checked, so a null context or
	 * parcel fails only when save runs.
	 */
	public static ParcelPersistenceModel from(Context context, Parcel parcel){
		ParcelPersistenceModel model = new ParcelPersistenceModel();
		model.context = context;
		model.parcel = parcel;
		return model;
	}

	/**
	 * The parcel row is inserted before the message save, and the notification is sent last, so
	 * observers reload only after both writes have been issued.
	 */
	public void save() {
		ContentValues cv = getContentValues(parcel);
		context.getContentResolver().insert(MailboxProvider.URI.INSERT_PARCEL, cv);

		// additionaly save message

		MessagePersistenceModel.from(context, parcel).saveWithNoDuplicates(false);
		notifyChange(context);
		
	}

	/**
	 * Text fields are put only when non-null, so an absent value leaves its column out of the
	 * insert instead of writing null. Boolean flags are stored as 1 or 0, e.g. an oversized parcel
	 * gives oversized=1. Dimensions, value, weight, amounts, price and office numbers are put
	 * unconditionally.
	 */
	private ContentValues getContentValues(Parcel parcel) {
		ContentValues cv = new ContentValues();
		
		if(parcel.getRemoteId() != null) {
			cv.put("msg_id", parcel.getRemoteId());
		}
		
		if(parcel.getParcelMailboxStatus() != null) {
			cv.put("mailbox_status", parcel.getParcelMailboxStatus());
		}
		cv.put("carefully", parcel.isCarefully()?1:0);
		cv.put("checkContent", parcel.isCheckContent()?1:0);
		
		if(parcel.getDescription() != null) {
			cv.put("description", parcel.getDescription());
		}
		
		cv.put("height", parcel.getHeight());
		cv.put("width", parcel.getWidth());
		cv.put("depth", parcel.getDepth());
		
		cv.put("oversized", parcel.isOversized()?1:0);
		cv.put("value", parcel.getValue());
		cv.put("weight", parcel.getWeight());
		
		if(parcel.getDeliveryMethod() != null) {
			cv.put("delivery_method", parcel.getDeliveryMethod());
		}
		
		if(parcel.getAccountNumber() != null) {
			// The account number is stored under the delivery_ba column.
			cv.put("delivery_ba", parcel.getAccountNumber());
		}

		cv.put("delivery_amount", parcel.getDeliveryCashAmount());

		
		if(parcel.getDeliveryCashTitle() != null) {
			cv.put("delivery_title", parcel.getDeliveryCashTitle());
		}
		
		// confidential is put as a Boolean object, not as the 1/0 ints used for the other flags.
		cv.put("confidential", parcel.isConfidential());
		
		if(parcel.getConfirmType() != null) {
			cv.put("confirm_type", parcel.getConfirmType());
		}
		
		if(parcel.getConfirmContact() != null) {
			cv.put("confirm_contact", parcel.getConfirmContact());
		}
		
		cv.put("price", parcel.getParcelPrice());
		
		if(parcel.getContentDescription() != null) {
			cv.put("con_description", parcel.getContentDescription());
		}
		
		cv.put("dep_post_office", parcel.getDepPostOfficeNr());
		
		if(parcel.getDepPostOfficeName() != null) {
			cv.put("dep_post_office_name", parcel.getDepPostOfficeName());
		}
		
		if(parcel.getDepAddressLine1() != null) {
			cv.put("dep_post_address1", parcel.getDepAddressLine1());
		}
		
		if(parcel.getDepAddressLine2() != null) {
			cv.put("dep_post_address2", parcel.getDepAddressLine2());
		}
		
		cv.put("des_post_office", parcel.getDesPostOfficeNr());
		
		if(parcel.getDesPostOfficeName() != null) {
			cv.put("des_post_office_name", parcel.getDesPostOfficeName());
		}
		
		// Destination address keys use the dest_ prefix while the destination office keys use
		// des_; every key here is passed to the provider as a column name as it stands.
		if(parcel.getDesAddressLine1() != null) {
			cv.put("dest_post_address1", parcel.getDesAddressLine1());
		}
		
		if(parcel.getDesAddresLine2() != null) {
			cv.put("dest_post_address2", parcel.getDesAddresLine2());
		}
		
		// The act fields fill a third office and address group, the dep_post_office_act* columns,
		// alongside the departure and destination groups.
		cv.put("dep_post_office_act", parcel.getActDepOfficeNr());
		
		if(parcel.getActDepOfficeName() != null) {
			cv.put("dep_post_office_act_name", parcel.getActDepOfficeName());
		}
		
		if(parcel.getActDepAddressLine1() != null) {
			cv.put("dep_post_office_act_address1", parcel.getActDepAddressLine1());
		}
		
		if(parcel.getActDepAddressLine2() != null) {
			cv.put("dep_post_office_act_address2", parcel.getActDepAddressLine2());
		}
		
		return cv;
	}

	/**
	 * Passing null as the observer means no registered observer is excluded from the reload
	 * signal.
	 */
	public static void notifyChange(Context context) {
		context.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_PARCEL, null);
	}
}
