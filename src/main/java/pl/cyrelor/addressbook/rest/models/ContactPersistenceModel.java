package pl.cyrelor.addressbook.rest.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.cyrelor.addressbook.database.AddressDbHelper;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.preferences.SettingsManager;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;

/**
 * Stores one contact in the local address provider. save() writes only the fields that are set,
 * so a partial Address (an id and tmpHidden alone) changes just those columns.
 */
public class ContactPersistenceModel {

    private final Context context;
    private final Address address;

    private ContactPersistenceModel(Context context, Address address) {
        this.context = context;
        this.address = address;
    }

    public static ContactPersistenceModel from(Context context, Address address) {
        return new ContactPersistenceModel(context, address);
    }

    /**
     * Upserts the contact. When it carries a group list, its group links are replaced by the
     * selected groups of that list, and the groups themselves are stored.
     */
    public void save() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        put(values, AddressDbHelper.COL_ADDRESS_ID, address.id);
        put(values, AddressDbHelper.COL_MAILBOX_ID, address.mailboxId);
        put(values, AddressDbHelper.COL_COMPANY_NAME, address.companyName);
        put(values, AddressDbHelper.COL_TITLE, address.title);
        put(values, AddressDbHelper.COL_FIRST_NAME, address.firstName);
        put(values, AddressDbHelper.COL_LAST_NAME, address.lastName);
        put(values, AddressDbHelper.COL_EMAIL, address.email);
        put(values, AddressDbHelper.COL_STREET, address.street);
        put(values, AddressDbHelper.COL_HOUSE_NO, address.houseNo);
        put(values, AddressDbHelper.COL_FLAT_NO, address.flatNo);
        put(values, AddressDbHelper.COL_CITY, address.city);
        put(values, AddressDbHelper.COL_POSTAL_CODE, address.zipCode);
        put(values, AddressDbHelper.COL_COUNTRY_CODE, address.countryCode);
        values.put(AddressDbHelper.COL_TEMP_HIDDEN, address.tmpHidden ? 1 : 0);
        resolver.insert(AddressProvider.URI.INSERT_CONTACT_URI, values);

        if (address.groupDetails != null) {
            resolver.delete(AddressProvider.URI.DELETE_CONTACT_GROUP_RELATION,
                    AddressDbHelper.COL_CIG_ADDRESS_ID + "=?", new String[]{address.id});
            for (GroupDetails group : address.groupDetails) {
                if (group.name != null) {
                    ContentValues groupValues = new ContentValues();
                    put(groupValues, AddressDbHelper.COL_GROUP_ID, group.id);
                    put(groupValues, AddressDbHelper.COL_GROUP_NAME, group.name);
                    put(groupValues, AddressDbHelper.COL_GROUP_CREATED, group.dateCreated);
                    resolver.insert(AddressProvider.URI.INSERT_GROUPS_URI, groupValues);
                }
                if (group.selected) {
                    ContentValues link = new ContentValues();
                    link.put(AddressDbHelper.COL_CIG_ADDRESS_ID, address.id);
                    link.put(AddressDbHelper.COL_CIG_GROUP_ID, group.id);
                    resolver.insert(AddressProvider.URI.INSERT_CONTACT_IN_GROUP_URI, link);
                }
            }
        }
    }

    /**
     * Removes the contact and its group links.
     */
    public void delete() {
        deleteById(context, address.id);
    }

    public static void notifyChange(Context context) {
        context.getContentResolver().notifyChange(AddressProvider.URI.QUERY_CONTACT_URI, null);
    }

    /**
     * Removes every stored contact whose id is not among the given ones.
     */
    public static void batchDeleteExcept(Context context, List<Address> keep) {
        HashSet<String> keepIds = new HashSet<>();
        for (Address address : keep) {
            keepIds.add(address.id);
        }
        ArrayList<String> stale = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(AddressProvider.URI.QUERY_CONTACT_URI,
                new String[]{AddressDbHelper.TABLE_CONTACTS + "." + AddressDbHelper.COL_ADDRESS_ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!keepIds.contains(cursor.getString(0))) {
                    stale.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        for (String id : stale) {
            deleteById(context, id);
        }
    }

    private static void deleteById(Context context, String id) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(AddressProvider.URI.DELETE_CONTACT, AddressDbHelper.COL_ADDRESS_ID + "=?", new String[]{id});
        resolver.delete(AddressProvider.URI.DELETE_CONTACT_GROUP_RELATION, AddressDbHelper.COL_CIG_ADDRESS_ID + "=?", new String[]{id});
    }

    private static void put(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /**
     * SQL parts of the contact list query (AddressProvider QUERY_CONTACT, which joins contacts,
     * contacts_in_groups and groups).
     */
    public static class QueryHelper {

        private static final String[] SEARCH_COLUMNS = {
                "contacts.first_name", "contacts.surname", "contacts.company_name", "contacts.city",
                "contacts.street", "contacts.mailbox_id", "contacts.email",
                "contacts.first_name || ' ' || contacts.surname", "contacts.surname || ' ' || contacts.first_name"
        };

        /**
         * The name shown in the list, in the display order of the settings.
         */
        public static String getDisplayNameDbAlias(Context context) {
            return nameExpression(SettingsManager.getDisplayOrder(context)) + " AS " + AddressDbHelper.ALIAS_DISPLAY_NAME;
        }

        /**
         * The name the list is sorted by, in the sort order of the settings.
         */
        public static String getSortNameDbAlias(Context context) {
            return nameExpression(SettingsManager.getSortOrder(context)) + " AS " + AddressDbHelper.ALIAS_SORT_NAME;
        }

        /**
         * Visible contacts only; with a query, those matching it in a name, company, address,
         * mailbox id or e-mail; with filters, those in one of the groups marked true. The values
         * come from getContactsWhereArgs with the same arguments.
         */
        public static String getContactsWhereClause(String query, HashMap<String, Boolean> filters) {
            StringBuilder where = new StringBuilder("contacts." + AddressDbHelper.COL_TEMP_HIDDEN + "=0");
            if (hasQuery(query)) {
                where.append(" AND (");
                for (int i = 0; i < SEARCH_COLUMNS.length; i++) {
                    where.append(i == 0 ? "" : " OR ").append(SEARCH_COLUMNS[i]).append(" LIKE ?");
                }
                where.append(")");
            }
            List<String> groups = checkedGroups(filters);
            if (!groups.isEmpty()) {
                where.append(" AND groups.name IN (");
                for (int i = 0; i < groups.size(); i++) {
                    where.append(i == 0 ? "?" : ", ?");
                }
                where.append(")");
            }
            return where.toString();
        }

        public static String[] getContactsWhereArgs(String query, HashMap<String, Boolean> filters) {
            ArrayList<String> args = new ArrayList<>();
            if (hasQuery(query)) {
                for (int i = 0; i < SEARCH_COLUMNS.length; i++) {
                    args.add("%" + query.trim() + "%");
                }
            }
            args.addAll(checkedGroups(filters));
            return args.toArray(new String[args.size()]);
        }

        private static boolean hasQuery(String query) {
            return query != null && !query.trim().isEmpty();
        }

        private static List<String> checkedGroups(HashMap<String, Boolean> filters) {
            ArrayList<String> groups = new ArrayList<>();
            if (filters != null) {
                for (Map.Entry<String, Boolean> filter : filters.entrySet()) {
                    if (Boolean.TRUE.equals(filter.getValue())) {
                        groups.add(filter.getKey());
                    }
                }
            }
            return groups;
        }

        /**
         * 2 = last name first; otherwise first name first. A contact without a name goes by its
         * company.
         */
        private static String nameExpression(int order) {
            String first = "IFNULL(contacts.first_name, '')";
            String last = "IFNULL(contacts.surname, '')";
            String name = order == 2 ? last + " || ' ' || " + first : first + " || ' ' || " + last;
            return "COALESCE(NULLIF(TRIM(" + name + "), ''), contacts.company_name, '')";
        }
    }
}
