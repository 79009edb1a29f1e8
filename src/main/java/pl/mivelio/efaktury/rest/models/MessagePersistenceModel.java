/*
 * Persists Message objects into the mailbox content provider. save inserts or updates the message
 * row, then stores its sender and recipient addresses keyed by the returned row id.
 * getContentValues maps the message fields to columns, mostly only when they are set. For received
 * messages it pulls the XML Body text out of the content, and for INVOICE messages it also parses
 * that body's bold elements into invoice fields. saveWithNoDuplicates can first copy the trash
 * flag of an already stored row with the same remote id, so that a refresh keeps it. Both XML
 * parsers share the resolver that turns external entities into empty input.
 */
package pl.mivelio.efaktury.rest.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.Message;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;

public class MessagePersistenceModel {

    // resolves every external entity to empty content so parsed messages cannot pull in outside resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // A fresh reader is returned on every call because the parser consumes it.
            return new InputSource(new StringReader(""));
        }
    };

    private Message message;
    private Context cxt;
    
    public static MessagePersistenceModel from(Context cxt, Message message){
        MessagePersistenceModel model = new MessagePersistenceModel();
        model.message = message;
        model.cxt = cxt;
        return model;
    }

    /**
     * The provider returns a URI whose last segment is the new or updated row id; null or "-1"
     * means no row was written, so the address rows, which need that id, are skipped.
     */
    public void save() {
        ContentValues cv = getContentValues();
        Uri res = cxt.getContentResolver()
                .insert(MailboxProvider.URI.INSERT_OR_UPDATE_MESSAGE, cv);
        String msgId = res.getLastPathSegment();
        if(msgId == null || msgId.equals("-1"))
            return;
        
        // Because && binds tighter than ||, an address is stored only when its first name or its
        // company is non-empty; an address holding only an email is dropped.
        if (message.getSenderAddress() != null &&
                (message.getSenderAddress().firstName != null && !message.getSenderAddress().firstName.isEmpty()
                        || message.getSenderAddress().company != null && !message.getSenderAddress().company
                                .isEmpty())){
            MessageAddressPersistenceModel.from(cxt, message.getSenderAddress(), msgId).save();
        }
        if (message.getRecipientAddress() != null &&
                (message.getRecipientAddress().firstName != null && !message.getRecipientAddress().firstName.isEmpty()
                || message.getRecipientAddress().company != null && !message.getRecipientAddress().company
                        .isEmpty())){
            MessageAddressPersistenceModel.from(cxt, message.getRecipientAddress(), msgId).save();
        }
        
        // One more notification after both addresses, covering the case where neither was saved
        // but the message row changed.
        MessageAddressPersistenceModel.notifyChange(cxt);
        
    }
    
    /**
     * With checking on, the message takes the trash flag of the stored row with the same remote id
     * before saving. Without this, the insert-or-update would overwrite the stored flag with
     * whatever the incoming message carries, because getContentValues always writes trash.
     */
    public void saveWithNoDuplicates(boolean doWithoutChecking) {
        if(!doWithoutChecking){
            boolean isInTrash = isMsgInTrash(message.getRemoteId());
            message.markIsInTrash(isInTrash);
        }
        save();
    }
    
    /**
     * Returns true only when a row with this remote id exists and its trash column equals 1; a
     * null id, no matching row, or an SQLException all give false.
     */
    public boolean isMsgInTrash(String remoteId){
        if(remoteId == null)
            return false;

        Cursor cursor = null;
        try {
            cursor = cxt.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES,
                    new String[]{"trash"},
                    "remote_id=?",
                    new String[]{remoteId},
                    null
            );
            if (cursor != null && cursor.getCount() != 0) {
                // With a non-zero count moveToFirst lands on a row; the isAfterLast check is an
                // extra guard before reading.
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return false;
                }

                int isInTrash = cursor.getInt(cursor.getColumnIndex("trash"));
                return isInTrash == 1;
            }
        }
        catch (SQLException e){
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }
    
    /**
     * Most columns are put only when the field is non-null, so an update leaves stored values
     * alone for fields the incoming message lacks.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();

        if(message.getId() != null){
            values.put("_id", message.getId());
        }

        if(message.getRemoteId() != null){
            values.put("remote_id", message.getRemoteId());
        }

        if(message.getSubject() != null){
            values.put("subject", message.getSubject());
        }

        if(message.getFrom() != null){
            values.put("_from", message.getFrom());
        }

        if(message.getTo() != null){
            values.put("_to", message.getTo());
        }

        if(message.getFolderName() != null){
            values.put("messageFolderName", message.getFolderName());
        }

        if(message.getType() != null){
            values.put("type", message.getType());
        }

        if(message.getStatus() != null){
            values.put("messageStatus", message.getStatus());
        }

        if(message.getSubType() != null){
            values.put("messageSubType", message.getSubType());
        }

        if(message.getReadDate() != null){
            values.put("readDate", message.getReadDate());
        }

        if(message.getCreationDate() != null){
            values.put("creationDate", message.getCreationDate());
        }

        if(message.getElectronicDeliveryQuality() != null){
            values.put("electronic_message_delivery_quality", message.getElectronicDeliveryQuality());
        }

        if(message.getHybridDeliveryQuality() != null){
            values.put("hybrid_message_delivery_quality", message.getHybridDeliveryQuality());
        }

        if(message.getHybridServiceCategory() != null){
            values.put("hybrid_message_service_category", message.getHybridServiceCategory());
        }

        if(message.getPrintColor() != null){
            values.put("message_print_color", message.getPrintColor());
        }

        if (message.getPrintMode() != null){
            values.put("message_print_mode", message.getPrintMode());
        }

        if (message.getSheetCount() != null){
            values.put("sheet_count", message.getSheetCount());
        }

        if (message.getPageFormat() != null){
            values.put("page_format", message.getPageFormat());
        }

        if(message.getRnumber() != null){
            values.put("registeredMailNumber", message.getRnumber());
        }

        if(message.getCookieGuid() != null){
            values.put("cookie_guid", message.getCookieGuid());
        }

        if(message.getOrderNr() != null){
            values.put("order_nr", message.getOrderNr());
        }

        if(message.getOrderStatus() != null){
            values.put("order_status", message.getOrderStatus());
        }

        if(message.getSelectedPayment() != null){
            values.put("payment_selected", message.getSelectedPayment());
        }

        if(message.getPrice() != null){
            values.put("price", message.getPrice());
        }

        // These received-message columns are written whenever the message is a ReceivedMessage,
        // even when the date values are null.
        if(this.message instanceof ReceivedMessage){
            values.put("sentDate", message.getSentDate());
        }

        if(this.message instanceof ReceivedMessage){
            values.put("receivedDate", message.getReceivedDate());
        }

        if(this.message instanceof ReceivedMessage){
            values.put("hasAttachments", message.hasAttachments() ? 1 : 0);
        }

        if(this.message instanceof ReceivedMessage){
            values.put("zpoLocked", message.isLocked() ? 1 : 0);
        }

        // trash is always written, which is why saveWithNoDuplicates syncs the flag before saving.
        values.put("trash", message.isInTrash() ? 1 : 0);
        if(message.getCartOrderNumber() != null){
            values.put("cartOrderNumber", message.getCartOrderNumber());
        }

        if(message.getExpirationDate() != null){
            values.put("registeredExpirationDate", message.getExpirationDate());
        }

        if(message.getContent() != null){
            if(message instanceof ReceivedMessage){
                try {
                    // A null subtype throws here; the catch below logs it, and messageContent is
                    // then left out of the values.
                    if (message.getSubType().equals("INVOICE")){       // for invoice messages
                        parseContent((ReceivedMessage) message);

                        // Invoices keep the raw content, not just the Body text, next to the
                        // fields that parseContent extracted.
                        values.put("messageContent", message.getContent());
                        values.put("invoice_customer_name", message.getInvoiceCustomerName());
                        values.put("invoice_date", message.getInvoiceDate());
                        values.put("invoice_deadline", message.getInvoiceDeadline());
                        values.put("invoice_issuer_name", message.getInvoiceIssuerName());
                        values.put("invoice_no", message.getInvoiceNo());
                        values.put("invoice_payment_amount", message.getInvoicePaymentAmount());
                        values.put("invoice_account_no", message.getInvoiceAccountNo());
                        values.put("invoice_title", message.getInvoiceTitle());
                    } else {
                        // Other received messages keep only the Body text; a parse failure inside
                        // getMessageBody yields null, so messageContent is stored as null.
                        values.put("messageContent", getMessageBody(message.getContent()));
                    }
                }catch (Exception e){
                    Crashlytics.logException(new Exception("Message content is impossible to parse. Message id: " + message.getRemoteId() + ". Message content: " + message.getContent()));
                }
            }else {
                values.put("messageContent", message.getContent());
            }
        }

        return values;
    }
    
    public static void notifyChange(Context cxt){
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_MESSAGES, null);
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_MESSAGES_WITH_ADDRESSES, null);
        cxt.getContentResolver()
        .notifyChange(MailboxProvider.URI.QUERY_PARCEL, null);
    }

    /**
     * getMessageBody returns the Body's text content, so markup escaped inside Body becomes real
     * tags here. The root element is added because that fragment may hold several top-level
     * elements, and XML allows only one root.
     */
    private void parseContent(ReceivedMessage msg){

        String fullContent = msg.getContent();
        String body = "<root>" + getMessageBody(fullContent) + "</root>";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;

            builder = factory.newDocumentBuilder();
            builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(body));

            Document doc = builder.parse(inputSource);
            NodeList bList = doc.getElementsByTagName("b");
            for (int i = 0; i < bList.getLength(); i++){
                String textToGet = bList.item(i).getTextContent();
            }
            // The fields are taken by position among the b elements in document order. Item 0 is
            // the customer, 1 the invoice number, 2 the date, 3 the deadline and 7 the account.
            // With fewer than eight elements, item returns null and the call throws.
            msg.setInvoiceCustomerName(bList.item(0).getTextContent());
            msg.setInvoiceNo(bList.item(1).getTextContent());
            msg.setInvoiceDate(bList.item(2).getTextContent());
            msg.setInvoiceDeadline(bList.item(3).getTextContent());
            // Items 4 to 6 are joined with ", ", so for example "A", "B" and "C" become "A, B, C".
            msg.setInvoiceIssuerName(bList.item(4).getTextContent() + ", " + bList.item(5).getTextContent() + ", " + bList.item(6).getTextContent());
            msg.setInvoiceAccountNo(bList.item(7).getTextContent());

            // When the title label is present, the last two b elements are the title and then the
            // amount; with ten elements, item 8 is the title and item 9 the amount. Otherwise the
            // last element is the amount and the title is cleared.
            if(body.contains("Tytuł płatności: ")){         // contains transaction title
                msg.setInvoiceTitle(bList.item(bList.getLength() - 2).getTextContent());
                msg.setInvoicePaymentAmount(bList.item(bList.getLength() - 1).getTextContent());
            }else {         // no transaction title
                msg.setInvoiceTitle(null);
                msg.setInvoicePaymentAmount(bList.item(bList.getLength() - 1).getTextContent());
            }
            if(msg.getInvoicePaymentAmount() != null){
                // The currency code becomes the local symbol, so for example "123,45 PLN" becomes
                // "123,45 zł".
                String temp = msg.getInvoicePaymentAmount().replace("PLN", "zł");
                msg.setInvoicePaymentAmount(temp);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole content is parsed as XML, and the text of the first element named exactly "Body",
     * at any depth, is returned. Parser, SAX and IO errors give null. When there is no Body
     * element, item(0) is null and the resulting exception reaches the caller.
     */
    private String getMessageBody(String messageBody){

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(messageBody));

            Document doc = builder.parse(inputSource);
            NodeList bList = doc.getElementsByTagName("Body");
            return bList.item(0).getTextContent();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
