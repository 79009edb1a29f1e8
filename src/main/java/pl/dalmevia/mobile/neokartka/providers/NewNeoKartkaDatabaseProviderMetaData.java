/*
 * Defines the names shared by the app's content provider and its SQLite database: the provider
 * authority, database file name and version, and one nested class per table with its table name,
 * content URI, MIME types, default sort order and column names. Each nested class is abstract and
 * holds only constants, so callers read its fields statically and never create an instance. Every
 * content URI is built from the same AUTHORITY, so changing that string moves all five tables at
 * once.
 */
package pl.dalmevia.mobile.neokartka.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewNeoKartkaDatabaseProviderMetaData {

    /**
     * A content URI reaches a provider only if its authority part equals the authority that
     * provider is registered under, so this exact string must match that registration.
     */
    public static final String AUTHORITY = "pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide";

    public static final String DATABASE_NAME = "pneokart_database.db";
    /**
     * DATABASE_VERSION_1_0 and DATABASE_VERSION both hold 6, so any comparison between the two
     * finds no difference until one of them is changed.
     */
    public static final int DATABASE_VERSION_1_0 = 6;

    public static final int DATABASE_VERSION = 6;

    /**
     * The _ID field repeats the BaseColumns name with the same value, so either reference resolves
     * to "_id".
     */
    public abstract static class ItemsTableMetaData implements BaseColumns {

        public static final String TABLE_NAME = "itemstable";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        /**
         * The dir type describes a set of rows and the item type a single row, following the
         * cursor.dir / cursor.item convention; both end in the table name, for example
         * "vnd.neokartka.cursor.dir/vnd.neokartka.itemstable".
         */
        public static final String CONTENT_TYPE = "vnd.neokartka.cursor.dir/vnd.neokartka."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.neokartka.cursor.item/vnd.neokartka."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "_id ASC";

        public static final String _ID = "_id";

        public static final String SYMBOL = "symbol";

        public static final String NAME = "name";

        public static final String CONTENTS = "contents";

        public static final String PRICE = "price";

        public static final String SYMBOL_CATEGORY = "symbolCategory";

        /**
         * The column names "_mini" and "_big" begin with an underscore like "_id"; the same
         * "_mini" column name is reused in the category table.
         */
        public static final String MINI_URL = "_mini";

        public static final String BIG_URL = "_big";

        public static final String MINI_FILE_DIRECTORY = "mini_file_directory";

        public static final String BIG_FILE_DIRECTORY = "big_file_directory";

    }

    /**
     * PARENT_ID, SUBCATEGORIES and COUNT are only column names; nothing in this class links one
     * category row to another.
     */
    public abstract static class CateoryTableMetaData implements BaseColumns {

        public static final String TABLE_NAME = "categorytable";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        public static final String CONTENT_TYPE = "vnd.neokartka.cursor.dir/vnd.neokartka."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.neokartka.cursor.item/vnd.neokartka."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "_id ASC";

        public static final String _ID = "_id";

        public static final String SYMBOL = "symbol";

        public static final String NAME = "name";

        public static final String PARENT_ID = "parentId";

        public static final String SUBCATEGORIES = "subcategories";

        public static final String COUNT = "count";

        public static final String MINI_URL = "_mini";

        public static final String MINI_FILE_DIRECTORY = "mini_file_directory";
    }

    public abstract static class GetOrderTableMetaData implements BaseColumns {

        public static final String TABLE_NAME = "getordertable";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        public static final String CONTENT_TYPE = "vnd.neokartka.cursor.dir/vnd.neokartka."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.neokartka.cursor.item/vnd.neokartka."
                + TABLE_NAME;

        /**
         * Descending _id puts the row with the highest id first, unlike the ascending order of the
         * item and category tables.
         */
        public static final String DEFAULT_SORT_ORDER = "_id DESC";

        public static final String _ID = "_id";

        public static final String SYMBOL = "symbol";

        public static final String HASH = "hash";

        public static final String CHANNEL = "channel";

        public static final String CHANNEL_VERSION = "channelVersion";

        public static final String COMPANY_INVOICE = "companyInvoice";

        public static final String COUNTRY = "country";

        public static final String INVOICE = "invoice";

        public static final String FIRST_NAME = "firstName";

        public static final String LAST_NAME = "lastName";

        public static final String COMPANY_NAME = "companyName";

        public static final String POST_CODE = "postcode";

        public static final String CITY = "city";

        public static final String EMAIL = "email";

        public static final String PHONE = "phone";

        public static final String VAT_REG_NO = "vatRegNo";

        public static final String PAYMENT = "payment";

        public static final String ORDER_STATUS = "orderStatus";

        public static final String DELIVERY_STATUS = "deliveryStatus";

        public static final String CREATED = "created";

        public static final String ITEMS = "items";
    }

    public abstract static class OrderCartItemTableMetaData implements BaseColumns {

        public static final String TABLE_NAME = "ordercartitemtable";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        public static final String CONTENT_TYPE = "vnd.neokartka.cursor.dir/vnd.neokartka."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.neokartka.cursor.item/vnd.neokartka."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "_id DESC";

        public static final String _ID = "_id";

        /**
         * API_ID maps to "id", a column separate from the local "_id" key, so one row can carry
         * both values.
         */
        public static final String API_ID = "id";

        public static final String SYMBOL = "symbol";

        public static final String PRICE = "price";

        public static final String STATUS = "status";

        public static final String CARD_TITLE = "cardTitle";

        public static final String CARD_SIGNATURE = "cardSignature";

        public static final String CARD_CONTENTS = "cardContents";

        public static final String CARD_CITY = "cardCity";

        public static final String CARD_STREET = "cardStreet";

        /**
         * Several stored column names begin with "cart" (cartStreetNo, cartSalutation, cartPrefix,
         * cartRecipient) while their constant names say CARD, so queries must go through these
         * constants rather than names typed from the constant names.
         */
        public static final String CARD_STREET_NO = "cartStreetNo";

        public static final String CARD_HOUSE_NO = "cardHouseNo";

        public static final String CARD_POST_CODE = "cardPostCode";

        public static final String CARD_SALUTATION = "cartSalutation";

        public static final String CARD_PREFIX = "cartPrefix";

        public static final String CARD_RECIPIENT = "cartRecipient";

    }

    public abstract static class PostOrderTableMetaData implements BaseColumns {

        public static final String TABLE_NAME = "postordertable";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        public static final String CONTENT_TYPE = "vnd.neokartka.cursor.dir/vnd.neokartka."
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.neokartka.cursor.item/vnd.neokartka."
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = "_id DESC";

        public static final String _ID = "_id";

        public static final String SYMBOL = "symbol";

        /**
         * The column name is the literal "jsonCustomJmage"; any SQL or ContentValues key must use
         * exactly this string.
         */
        public static final String JSON_CUSTOM_IMAGE = "jsonCustomJmage";

        public static final String JSON_ORDER = "jsonOrder";

        /**
         * JSON_ORDER_RESPONSE maps to the column "jsonContent", so the constant name and the
         * stored column name differ.
         */
        public static final String JSON_ORDER_RESPONSE = "jsonContent";

    }

}
