package consts;

/**
 * The entries of the image viewer's two-page button menu (array two_page_menu_labels), in menu
 * order: toggle the two-page view, swap the reading direction, swap the page order.
 */
public enum TwoPageMenu {
    TWO_PAGE_NOW, CHANGE_VIEW_DIRECT, CHANGE_PAGE_ORDER;

    /** An index outside the menu gives the first entry. */
    public static TwoPageMenu fromIndex(int index) {
        TwoPageMenu[] items = values();
        return index >= 0 && index < items.length ? items[index] : TWO_PAGE_NOW;
    }
}
