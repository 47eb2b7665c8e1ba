package app.metadata.parser;

/**
 * The metadata of one book file as the parsers read it (title, creator, language, publisher,
 * category, summary, date, size, page count and link), all held as text.
 */
public class FavorType {
    public String path = "";
    public String title = "";
    public String creator = "";
    public String language = "";
    public String publisher = "";
    public String category = "";
    public String summary = "";
    public String url = "";
    public String date = "";
    public String size = "";
    public String pageCount = "";
}
