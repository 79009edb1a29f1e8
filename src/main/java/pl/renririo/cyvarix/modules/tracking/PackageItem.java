/*
 * Mutable data holder for one tracked package row. The list adapters fill it from a cursor and the
 * row binders read it. status and progress choose the row message and icon, and hasSeen drives the
 * bold styling and the mark-as-seen queue.
 */
package pl.renririo.cyvarix.modules.tracking;

public class PackageItem {

    public String id;
    public String name;
    public String eventCode;
    public int progress;
    public int status;
    public String date;
    public boolean isNeostamp;
    public boolean hasSeen;
    public boolean isPackage;
    public boolean isManuallyAdded;
    public long created;

    /**
     * The parameter order differs from the field order: created comes after date and before the
     * four booleans, and callers must follow that order.
     */
    public PackageItem(String id,
                       String name,
                       String eventCode,
                       int progress,
                       int status,
                       String date,
                       long created,
                       boolean isNeostamp,
                       boolean hasSeen,
                       boolean isPackage,
                       boolean isManuallyAdded) {
        this.id = id;
        this.name = name;
        this.eventCode = eventCode;
        this.progress = progress;
        this.status = status;
        this.date = date;
        this.created = created;
        this.isNeostamp = isNeostamp;
        this.hasSeen = hasSeen;
        this.isPackage = isPackage;
        this.isManuallyAdded = isManuallyAdded;
    }
}
