/*
 * Contract for a mailbox message across kinds: common metadata, sender and recipient addresses,
 * order and payment data, invoice fields and hybrid print settings, mostly as getter and setter
 * pairs. All dates are carried as strings. getCreationDate and getSentDate have no setter, and the
 * trash flag is changed through markIsInTrash instead of a setter. Nested holders supply the
 * string values for the folder, type, subtype, status, subject and print fields.
 */
package pl.mivelio.efaktury.rest.entities;

import java.util.HashSet;
import java.util.Set;

public interface Message {

    String getId();

    void setId(String id);

    String getCreationDate();

    String getExpirationDate();

    void setExpirationDate(String expDate);

    String getSelectedPayment();

    void setSelectedPayment(String selectedPayment);

    String getReadDate();

    void setReadDate(String readDate);

    String getSentDate();

    String getReceivedDate();

    void setReceivedDate(String receivedDate);

    String getFolderName();

    void setFolderName(String folderName);

    String getRnumber();

    void setRnumber(String rnumber);

    String getOrderNr();

    void setOrderNr(String orderNr);

    String getContent();

    void setContent(String content);

    String getType();

    void setType(String type);

    String getSubType();

    void setSubType(String subType);

    MessageAddress getRecipientAddress();

    void setRecipientAddress(MessageAddress recipientAddress);

    MessageAddress getSenderAddress();

    void setSenderAddress(MessageAddress senderAddress);

    String getFrom();

    void setFrom(String from);

    String getTo();

    void setTo(String to);

    String getSubject();

    void setSubject(String subject);

    String getStatus();

    void setStatus(String status);

    String getOrderStatus();

    void setOrderStatus(String status);

    boolean isInTrash();

    String getPrice();

    void setPrice(String price);

    String getCartOrderNumber();

    void setCartOrderNumber(String cartOrderNumber);

    String getCookieGuid();

    void setCookieGuid(String cookieGuid);

    boolean hasAttachments();

    void setHasAttachments(boolean hasAttachments);

    boolean isLocked();

    void setLocked(boolean lock);

    String getRemoteId();

    void setRemoteId(String remoteId);

    void markIsInTrash(boolean isInTrash);

    // Invoice mailbox type specific fields
    String getInvoiceNo();
    void setInvoiceNo(String invoiceNo);

    String getInvoiceDate();
    void setInvoiceDate(String invoiceDate);

    String getInvoiceTitle();
    void setInvoiceTitle(String invoiceTitle);

    String getInvoiceCustomerName();
    void setInvoiceCustomerName(String invoiceCustomerName);

    String getInvoiceIssuerName();
    void setInvoiceIssuerName(String invoiceIssuerName);

    String getInvoicePaymentAmount();
    void setInvoicePaymentAmount(String invoicePaymentAmount);

    String getInvoiceAccountNo();
    void setInvoiceAccountNo(String invoiceAccountNo);

    String getInvoiceDeadline();
    void setInvoiceDeadline(String invoiceDeadline);

    // Hybrid-specific fields
    class HybridPrintMode {
        public static final String SINGLE_SIDED = "SIMPLEX";
        public static final String DOUBLE_SIDED = "DUPLEX";
    }

    class HybridPrintColor {
        public static final String BLACK_WHITE = "BW";
        public static final String COLOR = "COLOR";
    }

    /**
     * HybridDeliveryQuality has ZPO in addition to the REGISTERED and STANDARD it shares with
     * ElectronicDeliveryQuality; each set is stored in its own field, getHybridDeliveryQuality or
     * getElectronicDeliveryQuality.
     */
    class HybridDeliveryQuality {
        public static final String ZPO = "ZPO";
        public static final String REGISTERED = "REGISTERED";
        public static final String STANDARD = "STANDARD";
    }

    class ElectronicDeliveryQuality {
        public static final String REGISTERED = "REGISTERED";
        public static final String STANDARD = "STANDARD";
    }

    class HybridServiceCategory {
        public static final String ECONOMIC = "ECONOMIC";
        public static final String PRIORITY = "PRIORITY";
    }

    String getPageFormat();
    void setPageFormat(String pageFormat);

    String getPrintMode();
    void setPrintMode(String printMode);

    String getPrintColor();
    void setPrintColor(String printColor);

    String getHybridDeliveryQuality();
    void setHybridDeliveryQuality(String hybridDeliveryQuality);

    String getHybridServiceCategory();
    void setHybridServiceCategory(String hybridServiceCategory);

    String getElectronicDeliveryQuality();
    void setElectronicDeliveryQuality(String electronicDeliveryQuality);

    /**
     * The result is a boxed Integer, so it can be null, unlike the primitive boolean flags above.
     */
    Integer getSheetCount();
    void setSheetCount(Integer sheetCount);

    /**
     * Folder name strings of the kind carried by getFolderName and setFolderName; TRASH is one of
     * them alongside the separate isInTrash flag.
     */
    final class Folder {
        public static final String INBOX = "INBOX";
        public static final String ARCHIVE = "ARCHIVE";
        public static final String OUTBOX = "OUTBOX";
        public static final String PENDING_OUTBOX = "PENDING_OUTBOX";
        public static final String DRAFT = "DRAFT";
        public static final String SENT = "SENT";
        public static final String CONFIRMATIONS = "CONFIRMATIONS";
        public static final String TRASH = "TRASH";
        public static final String SCANNED = "SCANNED";
    }

    /**
     * Only two message types are named, EPOST and PPOST, for getType and setType.
     */
    final class Type {
        public static final String EPOST = "EPOST";
        public static final String PPOST = "PPOST";
    }

    final class Subtype {
        public static final String INVOICE = "INVOICE";
        public static final String LETTER = "LETTER";
        public static final String CONFIRMATION = "CONFIRMATION";
        public static final String SCANNED = "SCANNED";
        public static final String PARCEL = "PARCEL";
        /**
         * The set holds exactly the five subtype constants above; a new subtype constant must also
         * be added in the static block, or it will be missing from the set.
         */
        public static final Set<String> allowedSubtypes;

        static {
            allowedSubtypes = new HashSet<>();
            allowedSubtypes.add(INVOICE);
            allowedSubtypes.add(LETTER);
            allowedSubtypes.add(CONFIRMATION);
            allowedSubtypes.add(SCANNED);
            allowedSubtypes.add(PARCEL);
        }
    }

    final class Status {
        /**
         * INCOMING_EXPIRED is the only status value named here.
         */
        public static final String INCOMING_EXPIRED = "INCOMING_EXPIRED";
    }

    final class Subject {
        /**
         * These subject values are identifiers such as reg_confirm_message_subject, not readable
         * titles; zpoTitles gathers all three, so one contains call tests a subject against them.
         */
        public static final String NEW_UNCONFIRMED = "reg_confirm_message_subject";
        public static final String EXPIRED = "reg_expired_message_subject";
        public static final String REJECTED = "reg_rejected_message_subject";

        public static final Set<String> zpoTitles;
        static {
            zpoTitles = new HashSet<>();
            zpoTitles.add(EXPIRED);
            zpoTitles.add(NEW_UNCONFIRMED);
            zpoTitles.add(REJECTED);
        }
    }

    final class TemporaryTrackingNumber {
        public static final String DOMESTIC_NUMBER = "(00)000000000000000000";
        public static final String FOREIGN_NUMBER = "RR000000000PL";
    }
}
