package app.epub;

import java.util.ArrayList;

/**
 * The table of contents of an EPUB book as the page count of each of its chapters, in reading
 * order.
 */
public class EpubContents extends ArrayList<Integer> {
}
