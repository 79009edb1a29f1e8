package pl.cyrelor.addressbook.rest.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import pl.cyrelor.addressbook.database.AddressDbHelper;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.entities.GroupDetails;

/**
 * Stores one contact group in the local address provider; save() writes only the fields that are
 * set, plus the pending-delete flag.
 */
public class GroupPersistenceModel {

    private final Context context;
    private final GroupDetails group;

    private GroupPersistenceModel(Context context, GroupDetails group) {
        this.context = context;
        this.group = group;
    }

    public static GroupPersistenceModel from(Context context, GroupDetails group) {
        return new GroupPersistenceModel(context, group);
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put(AddressDbHelper.COL_GROUP_ID, group.id);
        if (group.name != null) {
            values.put(AddressDbHelper.COL_GROUP_NAME, group.name);
        }
        if (group.dateCreated != null) {
            values.put(AddressDbHelper.COL_GROUP_CREATED, group.dateCreated);
        }
        values.put(AddressDbHelper.COL_TEMP_HIDDEN, group.tmpHidden ? 1 : 0);
        context.getContentResolver().insert(AddressProvider.URI.INSERT_GROUPS_URI, values);
    }

    /**
     * Removes the group and its links to contacts.
     */
    public void delete() {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(AddressProvider.URI.DELETE_GROUP, AddressDbHelper.COL_GROUP_ID + "=?", new String[]{group.id});
        resolver.delete(AddressProvider.URI.DELETE_CONTACT_GROUP_RELATION, AddressDbHelper.COL_CIG_GROUP_ID + "=?", new String[]{group.id});
    }

    /**
     * Group changes also change what the contact list shows under a group filter.
     */
    public static void notifyChange(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(AddressProvider.URI.QUERY_GROUPS_URI, null);
        resolver.notifyChange(AddressProvider.URI.QUERY_CONTACT_URI, null);
    }
}
