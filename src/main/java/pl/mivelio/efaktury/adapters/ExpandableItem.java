/*
 * Contract for list rows that report their kind and keep a toggleable expanded state.
 */
package pl.mivelio.efaktury.adapters;

public interface ExpandableItem {
    ItemType getItemViewType();

    void onExpandToggle();

    boolean isExpanded();
}
