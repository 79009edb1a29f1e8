package pl.cyrelor.addressbook.rest.entities;

import java.io.Serializable;

/**
 * A contact group. selected tells whether the contact at hand belongs to it.
 */
public class GroupDetails implements Serializable {

    public String id;
    public String name;
    public String dateCreated;
    public boolean selected;

    /**
     * Set locally while a delete is pending; transient keeps it out of the JSON.
     */
    public transient boolean tmpHidden;
}
