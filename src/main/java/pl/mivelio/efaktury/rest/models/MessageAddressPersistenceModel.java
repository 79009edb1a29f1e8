/*
 * Stores sender and recipient addresses as rows linked to a message through msg_id, and reads them
 * back. from binds a context, an address and the owning message's row id. getContentValues maps
 * all seventeen columns, nulls included. save inserts the row through INSERT_ADDRESS and then
 * notifies the address query and the two message views that join addresses. entityFromCursor
 * rebuilds a MessageAddress from those same column names and then lets the address derive its
 * type.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.MessageAddress;

public class MessageAddressPersistenceModel {
    private Context cxt;
    private MessageAddress address;
    private String msgId;
    
    /**
     * msgId is the provider row id of the owning message, as returned by the message insert, not
     * the server id.
     */
    public static MessageAddressPersistenceModel from(Context cxt, MessageAddress senderAddress, String msgId){
        MessageAddressPersistenceModel res = new MessageAddressPersistenceModel();
        res.cxt = cxt;
        res.address = senderAddress;
        res.msgId = msgId;
        return res;
    }

    /**
     * Unlike the attachment and message models, every field is put even when null, so each insert
     * writes the full set of columns.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("mailbox_id", address.mailboxId);
        values.put("city", address.city);
        values.put("company", address.company);
        // The column name is spelled as it stands and must match the provider schema exactly, both
        // here and in entityFromCursor.
        values.put("contry_code", address.countryCode);
        values.put("email", address.email);
        values.put("first_name", address.firstName);
        values.put("last_name", address.lastName);
        values.put("street", address.street);
        values.put("street_no", address.streetNo);
        values.put("flat_no", address.flatNo);
        values.put("nip", address.nip);
        values.put("post_title", address.postTitle);
        values.put("pre_title", address.preTitle);
        values.put("ssoid", address.ssoId);
        values.put("type", address.type);
        values.put("zipcode", address.zipCode);
        
        return values;
    }

    /**
     * Each save notifies immediately, so when a message saves both its addresses, the observers
     * hear about each one and then once more from the message model.
     */
    public void save() {
        ContentValues cv = getContentValues();
        cxt.getContentResolver()
        .insert(MailboxProvider.URI.INSERT_ADDRESS, cv);
        notifyChange(cxt);
    }
    
    /**
     * Besides the plain address query, the joined messages-with-addresses view and the parcel
     * query also read address rows, so all three are refreshed.
     */
    public static void notifyChange(Context cxt){
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_ADDRESS, null);
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_MESSAGES_WITH_ADDRESSES, null);
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_PARCEL, null);
    }
    
    /**
     * Every listed column must be in the cursor's projection: there is no -1 guard here, unlike
     * the attachment reader.
     */
    public static MessageAddress entityFromCursor(Cursor cursor){
        MessageAddress res = new MessageAddress();
        res.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
        res.mailboxId = cursor.getString(cursor.getColumnIndex("mailbox_id"));
        res.city = cursor.getString(cursor.getColumnIndex("city"));
        res.company = cursor.getString(cursor.getColumnIndex("company"));
        res.countryCode = cursor.getString(cursor.getColumnIndex("contry_code"));
        res.email = cursor.getString(cursor.getColumnIndex("email"));
        res.firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        res.lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        res.street = cursor.getString(cursor.getColumnIndex("street"));
        res.streetNo = cursor.getString(cursor.getColumnIndex("street_no"));
        res.flatNo = cursor.getString(cursor.getColumnIndex("flat_no"));
        res.nip = cursor.getString(cursor.getColumnIndex("nip"));
        res.postTitle = cursor.getString(cursor.getColumnIndex("post_title"));
        res.preTitle = cursor.getString(cursor.getColumnIndex("pre_title"));
        res.ssoId = cursor.getString(cursor.getColumnIndex("ssoid"));
        res.type = cursor.getString(cursor.getColumnIndex("type"));
        res.zipCode = cursor.getString(cursor.getColumnIndex("zipcode"));
        
        // This runs after all fields are filled, so whatever initAddressType derives sees the
        // stored type and the other values.
        res.initAddressType();
        
        return res;
    }
}
