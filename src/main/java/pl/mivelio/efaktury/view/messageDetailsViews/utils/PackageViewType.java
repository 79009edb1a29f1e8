/*
 * Lists the row kinds that PackageViewsContainer maps to view element classes.
 */
package pl.mivelio.efaktury.view.messageDetailsViews.utils;

public enum PackageViewType {
    SECTION, LEVEL1, LEVEL1_BOLD, LEVEL1_BULLET, LEVEL1_BOLD_TEXT, LEVEL2_ONLY_VALUE, LEVEL2, SEPARATOR, EMPTY_SEPARATOR
}
