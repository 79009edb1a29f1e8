/*
 * Holds an outgoing message that Gson turns into a JSON request body. Only the @SerializedName
 * fields and the untagged messageSubType reach the JSON; the transient fields keep local data such
 * as ids, folder, price and order details. Callers fill it through the Message setters and must
 * set the type before calling setDefaultOptions; at most one recipient is attached. Setters for
 * sender, dates, status, lock and invoice data throw UnsupportedOperationException, and their
 * getters return fixed null or false values.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NewMessage implements Message, Serializable {

    /**
     * Transient, like the two fields below, so Gson leaves them out of the JSON and Java
     * serialization drops them too; after a Serializable round trip they come back null, or false
     * for isInTrash.
     */
    private transient String id, remoteId, creationDate, folderName, price, pageFormat, cookieGuid, orderNr, orderStatus, selectedPayment, cartOrderNumber;
    private transient Integer sheetCount;
    private transient boolean isInTrash;

    @SerializedName("subject")
    private String subject;
    @SerializedName("messageType")
    private String type;
    @SerializedName("messageBody")
    private String messageBody;
    /**
     * setDefaultOptions fills this field for type EPOST and the three hybrid fields plus print
     * options for type PPOST; nothing clears the group belonging to the other type.
     */
    @SerializedName("electronicMessageDeliveryQuality")
    private String electronicMessageDeliveryQuality;
    @SerializedName("hybridMessageDeliveryQuality")
    private String hybridMessageDeliveryQuality;
    @SerializedName("hybridMessageServiceCategory")
    private String hybridMessageServiceCategory;
    /**
     * Stays null until setPrintColor or setPrintMode creates it, which is why the print getters
     * check for null first.
     */
    @SerializedName("hybridMessagePrintOptions")
    private HybridMessagePrintOptions hybridMessagePrintOptions;
    @SerializedName("senderAddressId")
    private String senderAddressId;
    /**
     * The class's own setters only ever put one entry here, through setRecipientAddress.
     */
    @SerializedName("recipients")
    private ArrayList<MessageAddress> recipients;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getRemoteId() {
        return this.remoteId;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    /**
     * Content lives in messageBody, which is sent under the JSON key messageBody.
     */
    @Override
    public String getContent() {
        return this.messageBody;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getFolderName() {
        return this.folderName;
    }

    @Override
    public String getElectronicDeliveryQuality() {
        return this.electronicMessageDeliveryQuality;
    }

    @Override
    public String getHybridDeliveryQuality() {
        return this.hybridMessageDeliveryQuality;
    }

    @Override
    public String getHybridServiceCategory() {
        return this.hybridMessageServiceCategory;
    }

    /**
     * Reads through the nested print options and returns null when they were never created, rather
     * than throwing.
     */
    @Override
    public String getPrintColor() {
        if (this.hybridMessagePrintOptions == null) {
            return null;
        }

        return this.hybridMessagePrintOptions.messagePrintColor;
    }

    @Override
    public String getPrintMode() {
        if (this.hybridMessagePrintOptions == null) {
            return null;
        }

        return this.hybridMessagePrintOptions.messagePrintMode;
    }

    @Override
    public String getPrice() {
        return this.price;
    }

    @Override
    public String getPageFormat() {
        return this.pageFormat;
    }

    @Override
    public Integer getSheetCount() {
        return this.sheetCount;
    }

    @Override
    public String getCookieGuid() {
        return this.cookieGuid;
    }

    @Override
    public String getOrderStatus() {
        return this.orderStatus;
    }

    @Override
    public String getOrderNr() {
        return this.orderNr;
    }

    @Override
    public String getSelectedPayment() {
        return this.selectedPayment;
    }

    /**
     * Returns only the first recipient, and null when the list is null or empty, as after
     * clearRecipient.
     */
    @Override
    public MessageAddress getRecipientAddress() {
        if (this.recipients == null || this.recipients.size() < 1) {
            return null;
        }
        return this.recipients.get(0);
    }

    @Override
    public String getCartOrderNumber() {
        return this.cartOrderNumber;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setContent(String content) {
        this.messageBody = content;
    }

    @Override
    public String getCreationDate() {
        return this.creationDate;
    }

    @Override
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public void setElectronicDeliveryQuality(String electronicDeliveryQuality) {
        this.electronicMessageDeliveryQuality = electronicDeliveryQuality;
    }

    @Override
    public void setHybridDeliveryQuality(String hybridDeliveryQuality) {
        this.hybridMessageDeliveryQuality = hybridDeliveryQuality;
    }

    @Override
    public void setHybridServiceCategory(String hybridServiceCategory) {
        this.hybridMessageServiceCategory = hybridServiceCategory;
    }

    /**
     * Creates the print options object on first use, so either print setter may be called first;
     * the other print field stays null until it is set.
     */
    @Override
    public void setPrintColor(String printColor) {
        if (this.hybridMessagePrintOptions == null) {
            this.hybridMessagePrintOptions = new HybridMessagePrintOptions();
        }

        this.hybridMessagePrintOptions.messagePrintColor = printColor;
    }

    @Override
    public void setPrintMode(String printMode) {
        if (this.hybridMessagePrintOptions == null) {
            this.hybridMessagePrintOptions = new HybridMessagePrintOptions();
        }

        this.hybridMessagePrintOptions.messagePrintMode = printMode;
    }

    @Override
    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public void setPageFormat(String pageFormat) {
        this.pageFormat = pageFormat;
    }

    @Override
    public void setSheetCount(Integer sheetCount) {
        this.sheetCount = sheetCount;
    }

    @Override
    public void setCookieGuid(String cookieGuid) {
        this.cookieGuid = cookieGuid;
    }

    @Override
    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    @Override
    public void setOrderNr(String orderNr) {
        this.orderNr = orderNr;
    }

    @Override
    public void setSelectedPayment(String selectedPayment) {
        this.selectedPayment = selectedPayment;
    }

    /**
     * Overwrites the given address's type with RECIPIENT, changing the caller's object. It then
     * replaces any earlier recipients with a new one-element list. A null argument throws
     * NullPointerException at the first line.
     */
    @Override
    public void setRecipientAddress(MessageAddress recipientAddress) {
        recipientAddress.type = "RECIPIENT";

        this.recipients = new ArrayList<MessageAddress>();
        this.recipients.add(recipientAddress);
    }

    @Override
    public void setCartOrderNumber(String cartOrderNumber) {
        this.cartOrderNumber = cartOrderNumber;
    }

    @Override
    public boolean isInTrash() {
        return this.isInTrash;
    }

    /**
     * The flag is transient, so marking a message as in the trash never reaches the request JSON.
     */
    @Override
    public void markIsInTrash(boolean isInTrash) {
        this.isInTrash = isInTrash;
    }

    /**
     * Neither transient nor annotated, so Gson still writes it under the name its field-naming
     * policy gives.
     */
    private String messageSubType;

    @Override
    public String getSubType() {
        return this.messageSubType;
    }

    /**
     * This setter and the sender, date, status, lock and invoice setters below all go to
     * throwBadSetter, so code copying a whole Message into this class must skip them.
     */
    @Override
    public void setFrom(String from) {
        throwBadSetter();
    }

    @Override
    public void setTo(String from) {
        throwBadSetter();
    }

    @Override
    public void setReceivedDate(String receivedDate) {
        throwBadSetter();
    }

    @Override
    public void setExpirationDate(String expirationDate) {
        throwBadSetter();
    }

    @Override
    public void setReadDate(String readDate) {
        throwBadSetter();
    }

    @Override
    public void setSubType(String eppType) {
        this.messageSubType = eppType;
    }

    @Override
    public void setStatus(String status) {
        throwBadSetter();
    }

    @Override
    public void setRnumber(String rnumber) {
        throwBadSetter();
    }

    @Override
    public void setLocked(boolean locked) {
        throwBadSetter();
    }

    /**
     * Unlike its neighbours this setter does not throw, and hasAttachments keeps returning false.
     */
    @Override
    public void setHasAttachments(boolean hasAttachments) {
        // ignored for new messages
    }

    @Override
    public void setSenderAddress(MessageAddress senderAddress) {
        throwBadSetter();
    }

    /**
     * Whatever is passed, getInvoiceCustomerName keeps returning null.
     */
    @Override
    public void setInvoiceCustomerName(String nameCompanyCustomer) {
        // ignored for new messages
    }

    @Override
    public void setInvoiceTitle(String invoiceTitle) {
        throwBadSetter();
    }

    @Override
    public void setInvoiceNo(String invoiceNo) {
        throwBadSetter();
    }

    @Override
    public void setInvoiceDate(String invoiceDate) {
        throwBadSetter();
    }

    @Override
    public void setInvoiceDeadline(String invoiceDeadline) {
        throwBadSetter();
    }

    @Override
    public void setInvoiceIssuerName(String invoiceIssuerName) {
        throwBadSetter();
    }

    @Override
    public void setInvoiceAccountNo(String invoiceAccountNo) {
        throwBadSetter();
    }

    @Override
    public void setInvoicePaymentAmount(String invoicePaymentAmount) {
        throwBadSetter();
    }

    /**
     * Always throws, and the message names the runtime class, e.g. "You cannot set it for
     * NewMessage.", or a subclass's simple name.
     */
    private void throwBadSetter() {
        throw new UnsupportedOperationException("You cannot set it for " + this.getClass().getSimpleName() + ".");
    }

    /**
     * These getters return fixed values: null here and in those below, and false for
     * hasAttachments and isLocked.
     */
    @Override
    public String getExpirationDate() {
        return null;
    }

    @Override
    public String getFrom() {
        return null;
    }

    @Override
    public String getInvoiceAccountNo() {
        return null;
    }

    @Override
    public String getInvoiceCustomerName() {
        return null;
    }

    @Override
    public String getInvoiceDate() {
        return null;
    }

    @Override
    public String getInvoiceDeadline() {
        return null;
    }

    @Override
    public String getInvoiceIssuerName() {
        return null;
    }

    @Override
    public String getInvoiceNo() {
        return null;
    }

    @Override
    public String getInvoicePaymentAmount() {
        return null;
    }

    @Override
    public String getInvoiceTitle() {
        return null;
    }

    @Override
    public String getReadDate() {
        return null;
    }

    @Override
    public String getReceivedDate() {
        return null;
    }

    @Override
    public String getRnumber() {
        return null;
    }

    @Override
    public MessageAddress getSenderAddress() {
        return null;
    }

    @Override
    public String getSentDate() {
        return null;
    }

    @Override
    public String getStatus() {
        return null;
    }

    @Override
    public String getTo() {
        return null;
    }

    @Override
    public boolean hasAttachments() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Not part of the interface; the date is transient, so it stays local and is never sent.
     */
    public void setCreationDate(String date) {
        this.creationDate = date;
    }

    /**
     * Must run after setType. A null type makes the String switch throw NullPointerException, and
     * any type other than EPOST or PPOST throws IllegalStateException. Values set earlier for the
     * chosen type are overwritten.
     */
    public void setDefaultOptions() {
        switch(this.type) {
            case "EPOST":
                setDefaultEpostOptions();
                break;

            case "PPOST":
                setDefaultPpostOptions();
                break;

            default:
                throw new IllegalStateException("Should be called after type is provided");

        }
    }

    private void setDefaultEpostOptions() {
        this.setElectronicDeliveryQuality("STANDARD");
    }

    /**
     * PPOST defaults are STANDARD quality, ECONOMIC category, DUPLEX mode and BW colour; the print
     * setters create the nested options object if it is missing.
     */
    private void setDefaultPpostOptions() {
        this.setHybridDeliveryQuality("STANDARD");
        this.setHybridServiceCategory("ECONOMIC");

        this.setPrintMode("DUPLEX");
        this.setPrintColor("BW");
    }

    /**
     * Sets the list to null instead of emptying it; a later setRecipientAddress starts a fresh
     * list.
     */
    public void clearRecipient() {
        this.recipients = null;
    }

}
