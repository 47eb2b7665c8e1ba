package opds;

/**
 * Defaults to NONE and empty strings, so the fields are never null when built this way.
 */
public class EntryLink {
    public LinkType rel;
    public String href;
    public String title;

    public EntryLink() {
        this.rel = LinkType.NONE;
        this.href = "";
        this.title = "";
    }
}
