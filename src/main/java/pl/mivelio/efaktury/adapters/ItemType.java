package pl.mivelio.efaktury.adapters;

/**
 * Row kinds of the expandable folder list. Subfolders are CHILD and all others are PARENT.
 */
public enum ItemType {
    PARENT,
    CHILD
}
