/*
 * Describes the local SQLite schema as one nested holder class per table, each with column-name
 * constants, the table name and a CREATE TABLE IF NOT EXISTS statement concatenated from those
 * constants. Because each statement is built from its own Cols values, the names in SQL_CREATE and
 * in any query using the same constants agree. Alongside the schema sit lookup maps that turn
 * status, state and error strings into Android string resource ids for display. The maps are
 * filled by static initializers when their enclosing class is first loaded, and DbHelper executes
 * the SQL_CREATE strings when it builds or rebuilds tables.
 */
package pl.mivelio.efaktury.database;

import java.util.HashMap;
import java.util.Map;

import pl.mivelio.efaktury.R;

public class DbContract {

    /**
     * Maps a message sending-status string to the string resource shown for it. A lookup with any
     * key not put below, including a different letter case, returns null from get, so unboxing
     * that result straight into an int throws a NullPointerException.
     */
    public static final HashMap<String, Integer> SENDING_STATUS = new HashMap<>();

    static{
        // Keys are upper case with underscores, and each value is an R.string id, an int that must
        // be resolved to text through a Context or Resources.
        SENDING_STATUS.put("INCOMING_NEW", R.string.sending_status_incoming_new);
        SENDING_STATUS.put("INCOMING_READ", R.string.sending_status_incoming_read);
        SENDING_STATUS.put("OUTGOING_BEING_PREPARED", R.string.sending_status_out_preparing);
        SENDING_STATUS.put("OUTGOING_DRAFT", R.string.sending_status_outgoing_draft);
        SENDING_STATUS.put("OUTGOING_SENDING", R.string.sending_status_outgoing_sending);
        SENDING_STATUS.put("OUTGOING_SENT", R.string.sending_status_sent);
        SENDING_STATUS.put("OUTGOING_ERROR", R.string.sending_status_error);
        SENDING_STATUS.put("OUTGOING_REJECTED", R.string.sending_status_rejected);
        // Both rejected statuses map to the same resource, so incoming and outgoing rejections
        // display identical text.
        SENDING_STATUS.put("INCOMING_REJECTED", R.string.sending_status_rejected);
        SENDING_STATUS.put("INCOMING_EXPIRED", R.string.sending_status_expired);
    }

    /**
     * Products keyed by a text product id; Subscriptions has a column with the same name,
     * product_id, but the schema declares no foreign key between them.
     */
    public static final class Products {

        public static final class Cols{
            public static final String PRODUCT_ID = "product_id";
            public static final String NAME = "name";
            /**
             * SQLite has no boolean or date type, so the promoted flag and the creation date are
             * declared INTEGER and must be written as numbers.
             */
            public static final String PROMOTED = "promoted";
            public static final String DATE_CREATED = "dateCreated";
            public static final String LOGO_URL = "logoURL";
        }

        public static final String TABLE_NAME = "products";

        /**
         * Concatenation yields "CREATE TABLE IF NOT EXISTS products (product_id TEXT PRIMARY KEY,
         * name TEXT, promoted INTEGER, dateCreated INTEGER, logoURL TEXT );". IF NOT EXISTS makes
         * the statement a no-op on a database that already has the table, which matters because
         * DbHelper calls onCreate again during upgrades.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + DbContract.Products.TABLE_NAME +
                        " (" + Cols.PRODUCT_ID + " TEXT PRIMARY KEY, " +
                        Cols.NAME + " TEXT, " +
                        Cols.PROMOTED  + " INTEGER, " +
                        Cols.DATE_CREATED + " INTEGER, " +
                        Cols.LOGO_URL  + " TEXT " +
                        ");";

    }

    /**
     * Subscription rows, one per subscription id, each naming a product id that the schema forbids
     * from being null.
     */
    public static final class Subscriptions {

        public static final class Cols{
            public static final String SUBSCRIPTION_ID = "subscription_id";
            public static final String PRODUCT_ID = "product_id";
            public static final String STATUS = "status";
        }

        /**
         * Integer codes for the status column; the inactive code is negative, so ordering by
         * status puts inactive (-1) before pending (0) and active (1).
         */
        public static final class Status {

            public static final int PENDING = 0;

            public static final int ACTIVE = 1;

            public static final int INACTIVE = -1;

        }

        public static final String TABLE_NAME = "subscriptions";

        /**
         * Status.INACTIVE is spliced into the text, giving "status INTEGER DEFAULT -1", so a row
         * inserted without a status starts inactive rather than pending. Changing the constant
         * only affects tables created afterwards; an existing subscriptions table keeps its old
         * default until it is dropped, which onUpgrade does only for versions below 33.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + Subscriptions.TABLE_NAME +
                        " (" + Cols.SUBSCRIPTION_ID + " TEXT PRIMARY KEY, " +
                        Cols.PRODUCT_ID + " TEXT NOT NULL, " +
                        Cols.STATUS + " INTEGER DEFAULT " + Status.INACTIVE +
                        " );";
    }

    /**
     * Folders hold a unique name plus unread and total message counters; DbHelper seeds seven of
     * them with both counters at zero.
     */
    public static final class Folders {

        public static final class Cols {
            /**
             * Declared INTEGER PRIMARY KEY, "_id" becomes an alias of SQLite's rowid and is filled
             * automatically when an insert omits it, as DbHelper's seeding does; "_id" is also the
             * column name Android's CursorAdapter requires.
             */
            public static final String ID = "_id";
            public static final String NAME = "folderName";
            public static final String UNREAD_COUNT = "unreadCount";
            public static final String MESSAGES_COUNT = "messagesCount";
        }

        public static final String TABLE_NAME = "folders";

        /**
         * The UNIQUE constraint on folderName makes a second insert of the same name fail;
         * SQLiteDatabase.insert reports that by returning -1 instead of throwing.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + Folders.TABLE_NAME +
                        " ("
                        + Cols.ID + " INTEGER PRIMARY KEY," +
                        Cols.NAME + " TEXT UNIQUE, " +
                        Cols.UNREAD_COUNT + " INTEGER, " +
                        Cols.MESSAGES_COUNT + " INTEGER" +
                        " );";

    }

    public static final class Attachments {

        /**
         * Text values for the attachment status column, used both as the stored state and as the
         * keys of SENDING_STATE_INFO_MESSAGES.
         */
        public static final class SendingState {

            public static String WAITING = "state_waiting";

            public static String SENDING = "state_sending";

            public static String ERROR = "state_error";

            /**
             * IDLE is the column default in SQL_CREATE, and SENDING_STATE_INFO_MESSAGES maps it to
             * the sent message, so an attachment inserted with no explicit state displays as sent.
             */
            public static String IDLE = "state_idle";

        }

        public static final class Cols {
            public static final String ID = "_id";
            public static final String REMOTE_ID = "remote_id";
            public static final String NAME = "name";
            public static final String CONTENT_TYPE = "contentType";
            public static final String FILE_PATH = "filePath";
            public static final String DATE_CREATED = "dateCreated";
            public static final String SIZE = "size";
            /**
             * The Java name SENDING_STATE maps to the column text "status", so raw SQL must say
             * status, not sending_state.
             */
            public static final String SENDING_STATE = "status";
            public static final String SENDING_ERROR = "sending_error";
            public static final String MESSAGE_ID = "messageId";
        }

        /**
         * Maps attachment error code strings, matched exactly, to the resource describing each
         * failure. A code not listed returns null from get; UNEXPECTED_ERROR is returned only when
         * that exact text is looked up, not for unknown codes.
         */
        public static final Map<String, Integer> SENDING_ERRORS = new HashMap<>();

        static{
            SENDING_ERRORS.put("PPUC_EPOST_TOTAL_ATTACHMENTS_SIZE_EXCEEDED", R.string.attachment_error_epost_total_size_exceeded );
            SENDING_ERRORS.put("PPUC_PPOST_SINGLE_ATTACHMENT_SIZE_EXCEEDED", R.string.attachment_error_ppost_single_size_exceeded );
            SENDING_ERRORS.put("PPUC_PPOST_TOTAL_ATTACHMENTS_SIZE_EXCEEDED", R.string.attachment_error_ppost_total_size_exceeded );
            SENDING_ERRORS.put("NOT_DRAFT_MESSAGE", R.string.attachment_error_not_draft );
            SENDING_ERRORS.put("EXCEEDED_PAGE_COUNT", R.string.attachment_error_page_count_exceeded );
            SENDING_ERRORS.put("NOT_A4_DOCUMENT", R.string.attachment_error_not_a4_doc );
            SENDING_ERRORS.put("NOT_PDF", R.string.attachment_error_not_pdf );
            SENDING_ERRORS.put("NOT_PORTRAIT_PAGE_ORIENTATION", R.string.attachment_error_not_portrait );
            SENDING_ERRORS.put("PDF_IS_PROTECTED", R.string.attachment_error_protected );
            SENDING_ERRORS.put("UNEXPECTED_ERROR", R.string.attachment_error_unexpected);
        }

        /**
         * Keyed by the SendingState fields, so the keys change whenever those strings change;
         * reading SendingState here initializes that class first, so its fields are already set
         * when these puts run.
         */
        public static final Map<String, Integer> SENDING_STATE_INFO_MESSAGES = new HashMap<String, Integer>();

        static {
            SENDING_STATE_INFO_MESSAGES.put(SendingState.ERROR, R.string.attachment_state_message_error);
            SENDING_STATE_INFO_MESSAGES.put(SendingState.WAITING, R.string.attachment_state_message_waiting);
            SENDING_STATE_INFO_MESSAGES.put(SendingState.SENDING, R.string.attachment_state_message_sending);
            SENDING_STATE_INFO_MESSAGES.put(SendingState.IDLE, R.string.attachment_state_message_sent);
        }

        public static final String TABLE_NAME = "attachments";

        /**
         * AUTOINCREMENT on _id stops SQLite from reusing the ids of deleted rows. remote_id is
         * UNIQUE, but SQLite lets any number of rows hold NULL there, so rows without a remote id
         * never conflict with each other. filePath starts NULL and the status column starts at
         * SendingState.IDLE when an insert omits them.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + Attachments.TABLE_NAME +
                        " ("
                        + Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        Cols.REMOTE_ID + " TEXT UNIQUE, " +
                        Cols.NAME + " TEXT, " +
                        Cols.CONTENT_TYPE + " TEXT, " +
                        Cols.FILE_PATH + " TEXT DEFAULT NULL, " +
                        Cols.DATE_CREATED + " INTEGER, " +
                        Cols.SIZE + " INTEGER, " +
                        Cols.SENDING_STATE + " TEXT DEFAULT " + SendingState.IDLE + ", " +
                        Cols.SENDING_ERROR + " TEXT ," +
                        Cols.MESSAGE_ID + " TEXT " +
                        ");";
    }

    /**
     * One wide row per message, holding mail metadata together with invoice, order, payment and
     * print fields, identified locally by _id and remotely by the unique remote_id.
     */
    public static final class Messages {

        /**
         * Written into readDate's DEFAULT clause, so a row inserted without a read date holds -1
         * there, which no non-negative date value can equal.
         */
        public static final int NOT_READ = -1;

        public static final class Cols {
            public static final String ID = "_id";
            public static final String REMOTE_ID = "remote_id";
            public static final String SUBJECT = "subject";
            /**
             * The leading underscore keeps these column names from being the SQL keywords FROM and
             * TO, which could not appear unquoted as column names.
             */
            public static final String FROM = "_from";
            public static final String TO = "_to";
            public static final String RECEIVED_DATE = "receivedDate";
            public static final String SENT_DATE = "sentDate";
            public static final String CREATION_DATE = "creationDate";
            public static final String EXPIRATION_DATE = "registeredExpirationDate";
            public static final String READ_DATE = "readDate";
            public static final String FOLDER_NAME = "messageFolderName";
            public static final String TYPE = "type";
            public static final String SUBTYPE = "messageSubType";
            public static final String STATUS = "messageStatus";
            public static final String CONTENT = "messageContent";
            public static final String R_NUMBER = "registeredMailNumber";
            public static final String HAS_ATTACHMENTS = "hasAttachments";
            public static final String LOCKED = "zpoLocked";
            public static final String INV_CUSTOMER_NAME = "invoice_customer_name";
            public static final String INV_TITLE = "invoice_title";
            public static final String INV_NO = "invoice_no";
            public static final String INV_DATE = "invoice_date";
            public static final String INV_DEADLINE = "invoice_deadline";
            public static final String INV_ISSUER_NAME = "invoice_issuer_name";
            public static final String INV_ACCOUNT_NO = "invoice_account_no";
            public static final String INV_PAYMENT_AMOUNT = "invoice_payment_amount";
            public static final String COOKIE_GUID = "cookie_guid";
            public static final String ORDER_NR = "order_nr";
            public static final String ORDER_STATUS = "order_status";
            public static final String SELECTED_PAYMENT = "payment_selected";
            public static final String PRICE = "price";
            public static final String SHEET_COUNT = "sheet_count";
            public static final String PAGE_FORMAT = "page_format";
            public static final String ELECTRONIC_MESSAGE_DELIVERY_QUALITY = "electronic_message_delivery_quality";
            public static final String HYBRID_MESSAGE_DELIVERY_QUALITY = "hybrid_message_delivery_quality";
            public static final String HYBRID_MESSAGE_SERVICE_CATEGORY = "hybrid_message_service_category";
            public static final String MESSAGE_PRINT_COLOR = "message_print_color";
            public static final String MESSAGE_PRINT_MODE = "message_print_mode";
            /**
             * Deprecated only at the Java level: SQL_CREATE still includes this column, so a
             * freshly created messages table has it.
             */
            @Deprecated
            public static final String MESSAGE_PRINT_VACANCY = "message_print_vacancy";
            public static final String CART_ORDER_NUMBER = "cartOrderNumber";
            public static final String PAYMENT_STATUS = "paymentStatus";
            public static final String TRASH = "trash";

            public static final String ALIAS_ADDRESS = "alias_address";
        }

        public static final String TABLE_NAME = "messages";

        /**
         * Received, sent, creation, expiration and read dates are INTEGER, while the invoice date
         * and deadline are TEXT and therefore sort and compare as strings. hasAttachments,
         * zpoLocked and trash default to 0 and readDate to NOT_READ when an insert omits them. The
         * statement ends "trash INTEGER DEFAULT 0 );" with no trailing comma, so a column appended
         * here needs a comma added on the line before it.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + Messages.TABLE_NAME +
                        " ("
                        + Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Cols.REMOTE_ID + " TEXT UNIQUE, "
                        + Cols.SUBJECT + " TEXT, "
                        + Cols.FROM + " TEXT, "
                        + Cols.TO + " TEXT, "
                        + Cols.RECEIVED_DATE + " INTEGER, "
                        + Cols.SENT_DATE + " INTEGER, "
                        + Cols.CREATION_DATE + " INTEGER, "
                        + Cols.EXPIRATION_DATE + " INTEGER, "
                        + Cols.READ_DATE + " INTEGER DEFAULT " + NOT_READ + ", "
                        + Cols.FOLDER_NAME + " TEXT, "
                        + Cols.TYPE + " TEXT, "
                        + Cols.SUBTYPE + " TEXT, "
                        + Cols.STATUS + " TEXT, "
                        + Cols.CONTENT + " TEXT, "
                        + Cols.R_NUMBER + " TEXT, "
                        + Cols.HAS_ATTACHMENTS + " INTEGER DEFAULT 0, "
                        + Cols.LOCKED + " INTEGER DEFAULT 0, "
                        + Cols.INV_CUSTOMER_NAME + " TEXT, "
                        + Cols.INV_TITLE + " TEXT, "
                        + Cols.INV_NO + " TEXT, "
                        + Cols.INV_DATE + " TEXT, "
                        + Cols.INV_DEADLINE + " TEXT, "
                        + Cols.INV_ISSUER_NAME + " TEXT, "
                        + Cols.INV_ACCOUNT_NO + " TEXT, "
                        + Cols.INV_PAYMENT_AMOUNT + " TEXT, "
                        + Cols.COOKIE_GUID + " TEXT, "
                        + Cols.ORDER_NR + " TEXT, "
                        + Cols.ORDER_STATUS + " TEXT, "
                        + Cols.SELECTED_PAYMENT + " TEXT, "
                        + Cols.PRICE + " TEXT, "
                        + Cols.SHEET_COUNT + " INTEGER, "
                        + Cols.PAGE_FORMAT + " TEXT, "
                        + Cols.ELECTRONIC_MESSAGE_DELIVERY_QUALITY + " TEXT, "
                        + Cols.HYBRID_MESSAGE_DELIVERY_QUALITY + " TEXT, "
                        + Cols.HYBRID_MESSAGE_SERVICE_CATEGORY + " TEXT, "
                        + Cols.MESSAGE_PRINT_COLOR + " TEXT, "
                        + Cols.MESSAGE_PRINT_MODE + " TEXT, "
                        + Cols.MESSAGE_PRINT_VACANCY + " TEXT, "
                        + Cols.CART_ORDER_NUMBER + " TEXT, "
                        + Cols.PAYMENT_STATUS + " TEXT, "
                        + Cols.TRASH + " INTEGER DEFAULT 0"
                        + " );";
    }

    /**
     * Recipient address rows linked to a message by msg_id; the composite UNIQUE on (type, msg_id)
     * allows at most one address of each type per message, and an insert repeating a pair fails
     * unless it uses a replace conflict strategy.
     */
    public static final class RecipientAddress {

        public static final class Cols {
            public static final String ID = "_id";
            public static final String MSG_ID = "msg_id";
            public static final String MAILBOX_ID = "mailbox_id";
            public static final String POST_TITLE = "post_title";
            public static final String PRE_TITLE = "pre_title";
            public static final String FIRST_NAME = "first_name";
            public static final String LAST_NAME = "last_name";
            public static final String COMPANY = "company";
            public static final String STREET = "street";
            public static final String STREET_NO = "street_no";
            public static final String FLAT_NO = "flat_no";
            public static final String CITY = "city";
            public static final String ZIP_CODE = "zipcode";
            /**
             * The stored column text is "contry_code" exactly as written, so hand-written SQL must
             * use that spelling or go through this constant.
             */
            public static final String COUNTRY_CODE = "contry_code";
            public static final String EMAIL = "email";
            public static final String NIP = "nip";
            public static final String SSOID = "ssoid";
            public static final String TYPE = "type";
        }

        public static final String TABLE_NAME = "recipient_address";

        /**
         * The closing "UNIQUE (type, msg_id )" is a table constraint, which is why it follows the
         * last column definition after a comma instead of sitting on a column.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + RecipientAddress.TABLE_NAME +
                        " ("
                        + Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Cols.MSG_ID + " TEXT, "
                        + Cols.MAILBOX_ID + " TEXT, "
                        + Cols.POST_TITLE + " TEXT, "
                        + Cols.PRE_TITLE + " TEXT, "
                        + Cols.FIRST_NAME + " TEXT, "
                        + Cols.LAST_NAME + " TEXT, "
                        + Cols.COMPANY + " TEXT, "
                        + Cols.STREET + " TEXT, "
                        + Cols.STREET_NO + " TEXT, "
                        + Cols.FLAT_NO + " TEXT, "
                        + Cols.CITY + " TEXT, "
                        + Cols.ZIP_CODE + " TEXT, "
                        + Cols.COUNTRY_CODE + " TEXT, "
                        + Cols.EMAIL + " TEXT, "
                        + Cols.NIP + " TEXT, "
                        + Cols.SSOID + " TEXT, "
                        + Cols.TYPE + " TEXT, "
                        + "UNIQUE (" + Cols.TYPE + ", " + Cols.MSG_ID + " )"
                        + ");";
    }

    /**
     * One parcel row per message, enforced by UNIQUE on msg_id, holding dimensions, value and
     * weight, delivery payment fields, confirmation settings and three post offices: departure,
     * destination and actual departure.
     */
    public static final class Parcel {

        public static final class Cols {
            public static final String ID = "_id";
            /**
             * msg_id is declared INTEGER here, so SQLite's integer affinity stores a numeric
             * string written to it as an integer.
             */
            public static final String MSG_ID = "msg_id";
            public static final String MAILBOX_STATUS = "mailbox_status";
            public static final String CAREFULLY = "carefully";
            public static final String CHECK_CONTENT = "checkContent";
            public static final String DESCRIPTION = "description";
            public static final String HEIGHT = "height";
            public static final String WIDTH = "width";
            public static final String DEPTH = "depth";
            public static final String OVERSIZED = "oversized";
            /**
             * VALUE, DELIVERY_CASH_AMOUNT and PRICE are REAL columns, while HEIGHT, WIDTH, DEPTH
             * and WEIGHT are INTEGER.
             */
            public static final String VALUE = "value";
            public static final String WEIGHT = "weight";

            public static final String DELIVERY_METHOD = "delivery_method";
            public static final String DELIVERY_BANK_ACCOUNT = "delivery_ba";
            public static final String DELIVERY_CASH_TITLE = "delivery_title";
            public static final String DELIVERY_CASH_AMOUNT = "delivery_amount";

            public static final String CONFIDENTIAL = "confidential";
            public static final String CONFIRM_TYPE = "confirm_type";
            public static final String CONFIRM_CONTACT = "confirm_contact";
            public static final String PRICE = "price";
            public static final String CONTENT_DESCRIPTION = "con_description";

            public static final String DEPARTURE_POST_OFFICE = "dep_post_office";
            public static final String DEPARTURE_POST_OFFICE_NAME = "dep_post_office_name";
            public static final String DEPARTURE_POST_OFFICE_ADDRES_LINE1 = "dep_post_address1";
            public static final String DEPARTURE_POST_OFFICE_ADDRES_LINE2 = "dep_post_address2";

            public static final String DESTINATION_POST_OFFICE = "des_post_office";
            public static final String DESTINATION_POST_OFFICE_NAME = "des_post_office_name";
            public static final String DESTINATION_POST_OFFICE_ADDRESS_LINE1 = "dest_post_address1";
            public static final String DESTINATION_POST_OFFICE_ADDRESS_LINE2 = "dest_post_address2";

            public static final String ACT_DEPARTURE_POST_OFFICE = "dep_post_office_act";
            public static final String ACT_DEPARTURE_POST_OFFICE_NAME = "dep_post_office_act_name";
            public static final String ACT_DEPARTURE_POST_OFFICE_ADDRESS_LINE1  = "dep_post_office_act_address1";
            public static final String ACT_DEPARTURE_POST_OFFICE_ADDRESS_LINE2  = "dep_post_office_act_address2";
        }

        public static final String TABLE_NAME = "parcel";

        /**
         * CAREFULLY, CHECK_CONTENT, OVERSIZED and CONFIDENTIAL are INTEGER columns, and only
         * oversized has a default (0); the others are NULL when an insert omits them. Each post
         * office is stored as an INTEGER id plus a name and two address lines.
         */
        public static final String SQL_CREATE =
                "CREATE TABLE IF NOT EXISTS " + Parcel.TABLE_NAME +
                        " ("
                        + Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Cols.MSG_ID + " INTEGER, "
                        + Cols.MAILBOX_STATUS + " TEXT, "
                        + Cols.CAREFULLY + " INTEGER, "
                        + Cols.CHECK_CONTENT + " INTEGER, "
                        + Cols.DESCRIPTION + " TEXT, "
                        + Cols.HEIGHT + " INTEGER, "
                        + Cols.WIDTH + " INTEGER, "
                        + Cols.DEPTH + " INTEGER, "
                        + Cols.OVERSIZED + " INTEGER DEFAULT 0, "
                        + Cols.VALUE + " REAL,"
                        + Cols.WEIGHT + " INTEGER, "

                        + Cols.DELIVERY_METHOD + " TEXT, "
                        + Cols.DELIVERY_BANK_ACCOUNT + " TEXT, "
                        + Cols.DELIVERY_CASH_AMOUNT + " REAL, "
                        + Cols.DELIVERY_CASH_TITLE + " TEXT, "

                        + Cols.CONFIDENTIAL + " INTEGER, "
                        + Cols.CONFIRM_TYPE + " TEXT, "
                        + Cols.CONFIRM_CONTACT + " TEXT, "
                        + Cols.PRICE + " REAL, "
                        + Cols.CONTENT_DESCRIPTION + " TEXT, "

                        + Cols.DEPARTURE_POST_OFFICE + " INTEGER, "
                        + Cols.DEPARTURE_POST_OFFICE_NAME + " TEXT, "
                        + Cols.DEPARTURE_POST_OFFICE_ADDRES_LINE1 + " TEXT, "
                        + Cols.DEPARTURE_POST_OFFICE_ADDRES_LINE2 + " TEXT, "

                        + Cols.DESTINATION_POST_OFFICE + " INTEGER, "
                        + Cols.DESTINATION_POST_OFFICE_NAME + " TEXT, "
                        + Cols.DESTINATION_POST_OFFICE_ADDRESS_LINE1 + " TEXT, "
                        + Cols.DESTINATION_POST_OFFICE_ADDRESS_LINE2 + " TEXT, "

                        + Cols.ACT_DEPARTURE_POST_OFFICE + " INTEGER, "
                        + Cols.ACT_DEPARTURE_POST_OFFICE_NAME + " TEXT, "
                        + Cols.ACT_DEPARTURE_POST_OFFICE_ADDRESS_LINE1 + " TEXT, "
                        + Cols.ACT_DEPARTURE_POST_OFFICE_ADDRESS_LINE2 + " TEXT, "

                        + "UNIQUE (" + Cols.MSG_ID + " )"
                        + ");";
    }
}
