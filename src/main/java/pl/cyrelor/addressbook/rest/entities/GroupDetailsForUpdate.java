package pl.cyrelor.addressbook.rest.entities;

import java.util.ArrayList;

/**
 * One entry of the body of PUT /contacts/{id}/groups: a group id and whether the contact belongs
 * to that group.
 */
public class GroupDetailsForUpdate {

    public String id;
    public boolean selected;

    public GroupDetailsForUpdate(String id, boolean selected) {
        this.id = id;
        this.selected = selected;
    }

    public static ArrayList<GroupDetailsForUpdate> getGroupUpdateList(ArrayList<GroupDetails> groups) {
        ArrayList<GroupDetailsForUpdate> list = new ArrayList<>();
        for (GroupDetails group : groups) {
            list.add(new GroupDetailsForUpdate(group.id, group.selected));
        }
        return list;
    }
}
