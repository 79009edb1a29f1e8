/*
 * Holds one filter row: its key in the filters map, label, checked state and icon drawable id.
 */
package pl.renririo.cyvarix.modules.offices;

/**
 * Obiekt filtrów używany przez FilterAdapter
 */
public class FilterItem {
    public String key;
    public String name;
    public boolean active;
    public int iconId;


    public FilterItem(String key, String name, boolean active, int iconId) {
        super();
        this.key = key;
        this.name = name;
        this.active = active;
        this.iconId = iconId;
    }

}
