/*
 * Models a mailbox message that Gson reads from JSON. Annotated fields take the server's keys,
 * while the invoice, price, payment, cookie, order and trash fields have no annotation and use
 * their own field names as keys under Gson's default naming. Callers read values through getters.
 * A few derived checks build on them: isTrackable combines type, subtype and registered number,
 * and two lookups scan the addresses list by role. MessagesContainer wraps one page of results,
 * and Parcel extends this class with parcel fields.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceivedMessage implements Message, Serializable {

	@SerializedName("id")
	private String id;
	
	@SerializedName("subject")
	private String subject;
	
	@SerializedName("from")
	private String from;
	
	@SerializedName("to")
	private String to;
	
	@SerializedName("messageContent")
	private String content;
	
	@SerializedName("creationDate")
	private String creationDate;
	
	@SerializedName("sentDate")
	private String sentDate;
	
	@SerializedName("receivedDate")
	private String receivedDate;

	@SerializedName("expirationDate")
	private String expirationDate;
	
	@SerializedName("readDate")
	private String readDate;
	
	/**
	 * The JSON key is spelled attachementIds while the field is attachmentIds, so renaming either
	 * one must keep the annotation value matching the server.
	 */
	@SerializedName("attachementIds")
	private ArrayList<String> attachmentIds;
	
	@SerializedName("messageFolderName")
	private String messageFolderName;
	
	@SerializedName("messageType")
	private String messageType;
	
	@SerializedName("messageStatus")
	private String messageStatus;
	
	@SerializedName("hasAttachments")
	private boolean hasAttachments;
	
	/**
	 * Holds the registered mail number, which isTrackable tests against null, empty and two fixed
	 * strings.
	 */
	@SerializedName("registeredMailNumber")
	private String rNumber;

	@SerializedName("zpoLocked")
	private boolean zpoLocked;
	
	@SerializedName("messageSubType")
	private String messageSubType;
	
	private String invoiceCustomerName;
	private String invoiceTitle;
	private String invoiceNo;
	private String invoiceDate;
	private String invoiceDeadline;
	private String invoiceIssuerName;
	private String invoiceAccountNo;
	private String invoicePaymentAmount;
	private String price;
	private String selectedPayment;
	
	@SerializedName("cartOrderNumber")
	private String cartOrderNumber;
	
	@SerializedName("addresses")
	private ArrayList<MessageAddress> addresses;
	
	private String cookieGuid;
	
	/*
	 * contains not a boolean but String.
	 */
	private String orderStatus;
	
	private String orderNr;
	
	/**
	 * Gson also reads this from a key named isInTrash; its setter is markIsInTrash.
	 */
	private boolean isInTrash;
	
	/**
	 * A PPOST letter or parcel with a real registered mail number (not a placeholder one).
	 */
	public boolean isTrackable() {
		// Returns true only when the type equals PPOST, the subtype is LETTER or PARCEL, and the
		// number is non-null, non-empty and neither fixed string. For example, PPOST with PARCEL
		// and a null number gives false, and the same with any other number gives true.
		// Precondition: messageType must be non-null, and messageSubType must be non-null when the
		// type is PPOST, since equals is called on them directly.
		return getType().equals("PPOST") && (getSubType().equals("LETTER") || getSubType().equals("PARCEL")) &&
				!(getRnumber() == null || getRnumber().isEmpty() || getRnumber().equals("(00)000000000000000000") || 
						getRnumber().equals("RR000000000PL"));
	}

	/**
	 * Returns the value read from the JSON key id.
	 */
	public String getRemoteId() {
		return id;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getFrom() {
		return from;
	}
	
	public String getTo() {
		return to;
	}
	
	public String getReceivedDate() {
		return receivedDate;
	}

	public String getCreationDate() {
		return creationDate;
	}
	
	public String getSentDate() {
		return sentDate;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}
	
	public String getReadDate() {
		return readDate;
	}
	
	public String getFolderName() {
		return messageFolderName;
	}
	
	public String getType() {
		return messageType;
	}
	
	public String getSubType() {
		return messageSubType;
	}
	
	public String getStatus() {
		return messageStatus;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getRnumber() {
		return rNumber;
	}
	
	public boolean hasAttachments() {
		return hasAttachments;
	}

	public boolean isLocked() {
		return zpoLocked;
	}

	public String getInvoiceCustomerName() {
		return invoiceCustomerName;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public String getInvoiceDate() {
		return invoiceDate;
	}

	public String getInvoiceDeadline() {
		return invoiceDeadline;
	}

	public String getInvoiceIssuerName() {
		return invoiceIssuerName;
	}

	public String getInvoiceAccountNo() {
		return invoiceAccountNo;
	}

	public String getInvoicePaymentAmount() {
		return invoicePaymentAmount;
	}
	
	public String getPrice() {
		return price;
	}

	public String getCookieGuid() {
		return cookieGuid;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getOrderNr() {
		return orderNr;
	}
	
	public String getSelectedPayment() {
		return selectedPayment;
	}
	
	public String getElectronicDeliveryQuality() {
		return null;
	}
	
	public MessageAddress getRecipientAddress() {
		// Returns the first entry whose type is RECIPIENT, or null when the list is null or has no
		// match. The literal sits on the left of equals, so an entry with a null type is skipped
		// instead of failing.
		if (addresses != null) {
			for (MessageAddress e : addresses) {
				if ("RECIPIENT".equals(((e).type)))
					return e;
			}
		}
		return null;
	}

	public String getCartOrderNumber() {
		return cartOrderNumber;
	}
	
	public MessageAddress getSenderAddress() {
		// Runs the same scan as getRecipientAddress but for SENDER; if several SENDER entries
		// exist, the earliest in the list is returned.
		if (addresses != null) {
			for (MessageAddress e : addresses) {
				if ("SENDER".equals(((e).type)))
					return e;
			}
		}
		return null;
	}
	
	public String getHybridDeliveryQuality() {
		return null;
	}

	public String getHybridServiceCategory() {
		return null;
	}

	public String getPrintMode() {
		return null;
	}

	public String getPrintColor() {
		return null;
	}

	public String getPageFormat() {
		return null;
	}

	public Integer getSheetCount() {
		return null;
	}
	
	public String getId() {
		return null;
	}
	
	public void setRemoteId(String remoteId) {
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
	}

	public void setSubType(String subType) {
		this.messageSubType = subType;
	}

	public void setStatus(String status) {
	}

	public void setFolderName(String folderName) {
	}

	public void setReceivedDate(String receivedDate) {
	}

	public void setSheetCount(Integer sheetCount) {
	}

	public void setRnumber(String rnumber) {
		this.rNumber = rnumber;
	}

	public void setInvoiceCustomerName(String customerName) {
		this.invoiceCustomerName = customerName;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public void setInvoiceDeadline(String invoiceDeadline) {
		this.invoiceDeadline = invoiceDeadline;
	}

	public void setInvoiceIssuerName(String invoiceIssuerName) {
		this.invoiceIssuerName = invoiceIssuerName;
	}

	public void setInvoiceAccountNo(String invoiceAccountNo) {
		this.invoiceAccountNo = invoiceAccountNo;
	}

	public void setInvoicePaymentAmount(String invoicePaymentAmount) {
		this.invoicePaymentAmount = invoicePaymentAmount;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCookieGuid(String cookieGuid) {
		this.cookieGuid = cookieGuid;
	}

	public void setRecipientAddress(MessageAddress recipientAddress) {
	}

	public void setSenderAddress(MessageAddress recipientAddress) {
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setOrderNr(String orderNr) {
		this.orderNr = orderNr;
	}
	
	public void setReadDate(String readDate) {
	}

	public void setFrom(String from) {
	}

	public void setTo(String to) {
	}

	public void setExpirationDate(String expirationDate) {
	}

	public void setType(String type) {
	}

	public void setHasAttachments(boolean hasAttachments) {
	}

	public void setId(String mid) {
	}

	public void setSelectedPayment(String selectedPayment) {
		this.selectedPayment = selectedPayment;
	}
	
	public boolean isInTrash() {
		return isInTrash;
	}

	public void markIsInTrash(boolean isInTrash) {
		this.isInTrash = isInTrash;
	}

	public void setCartOrderNumber(String orderNumber) {
		this.cartOrderNumber = orderNumber;
	}

	public void setHybridDeliveryQuality(String electronicDeliveryQuality2) {
	}
	
	public void setElectronicDeliveryQuality(String hybridDeliveryQ) {
	}
	
	public void setPageFormat(String pageFormat) {
	}
	
	public void setPrintMode(String printMode) {
	}
	
	public void setPrintColor(String getPrintColor) {
	}
	
	public void setHybridServiceCategory(String hybridServiceCategory) {
	}
	
	public void setLocked(boolean isZpoLocked) {
	}

	@Override
	public String toString() {
		// Prints only the base message fields; invoice, order, address and subclass fields are
		// left out, and Parcel does not override this method.
		return "Message{" +
				"id='" + id + '\'' +
				", subject='" + subject + '\'' +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", content='" + content + '\'' +
				", creationDate=" + creationDate +
				", sentDate=" + sentDate +
				", receivedDate=" + receivedDate +
				", readDate='" + readDate + '\'' +
				", attachmentIds=" + attachmentIds +
				", messageFolderName='" + messageFolderName + '\'' +
				", type='" + messageType  + '\'' +
				", messageStatus='" + messageStatus + '\'' +
				", hasAttachments='" + hasAttachments + '\'' +
				'}';
	}

	/**
	 * Wraps one page of messages: elements fills messagesList, and isMoreResults stays false when
	 * moreResults is absent.
	 */
	public class MessagesContainer {
		@SerializedName("elements")
		public ArrayList<ReceivedMessage> messagesList;
		
		@SerializedName("messagesCount")
		private int messagesCount;
		
		@SerializedName("itemsOverLimit")
		private int itemsOverLimit;
		
		@SerializedName("moreResults")
		public boolean isMoreResults = false;
		
		public MessagesContainer() {
			
		}
	}
}
