package app.book;

import app.catalog.FileType;

/**
 * One page of a paged document (PDF or TIFF) inside a container: the page's node, the
 * container's path, the page entry's name, where the rendered page is written, how many pages
 * the container has and its type.
 */
public class PageInfo {
    public BookItem item;
    public String containerPath = "";
    public String entryName = "";
    public String outputPath = "";
    public int pageCount;
    public FileType type = FileType.NONE;
}
