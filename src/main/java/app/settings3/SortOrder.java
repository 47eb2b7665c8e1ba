/*
 * Names the sort orders; no codes or parsing are defined here.
 */
package app.settings3;

public enum SortOrder {

    NONE,
    SORT,
    SORT_NAME;
}
