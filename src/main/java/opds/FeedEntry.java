/*
 * Holds one parsed feed entry in public fields; the strings start empty and the two lists start
 * null. buildFileName derives a local file name from a shortened ASCII title, a four-character tag
 * taken from the display name and an extension. The base name then goes through sanitizeFileName.
 */
package opds;

import app.prefs.TextBuilder;

import java.util.List;

import app.remote.ViewUtils;

public class FeedEntry {
    public EntryType kind;
    public String subtitle;
    public String title;
    public String author;
    public String summary;
    public String entryId;
    public String published;
    public String language;
    public List<EntryLink> links;
    public String rights;
    public String content;
    public LinkType relation;
    public String href;
    public String name;
    public String fileExtension;
    public String up;
    public String icon;
    public String last;
    public String previous;
    public String next;
    public String searchUrl;
    public List<Author> categories;
    public String image;
    public String sourceUrl;
    public String imageThumb;
    public String first;

    public FeedEntry() {
        this.kind = EntryType.NONE;
        this.subtitle = "";
        this.title = "";
        this.author = "";
        this.summary = "";
        this.entryId = "";
        this.published = "";
        this.language = "";
        this.links = null;
        this.rights = "";
        this.content = "";
        this.relation = LinkType.NONE;
        this.href = "";
        this.name = "";
        this.fileExtension = "";
        this.up = "";
        this.icon = "";
        this.last = "";
        this.previous = "";
        this.next = "";
        this.searchUrl = "";
        this.categories = null;
        this.image = "";
        this.sourceUrl = "";
        this.imageThumb = "";
        this.first = "";
    }

    public static String sanitizeFileName(String name) {
        TextBuilder text = new TextBuilder();
        text.setText(name);
        // Swaps characters that matter in paths and URLs for other characters. The two "__" passes
        // then shorten runs of underscores left by the "_" replacements.
        text.replaceChar(0, '&', (char) 65286, false, false);
        text.replaceChar(0, ':', (char) 65306, false, false);
        text.replaceChar(0, '/', (char) 65295, false, false);
        text.replaceChar(0, '?', (char) 65311, false, false);
        text.replaceChar(0, '?', '_', false, false);
        text.replaceChar(0, '/', '_', false, false);
        text.replaceChar(0, '\\', '_', false, false);
        text.replaceChar(0, '\"', '_', false, false);
        text.replaceChar(0, '\'', '_', false, false);
        text.replaceText(0, "__", "_", false, false);
        text.replaceText(0, "__", "_", false, false);
        return text.asString();
    }
    public String buildFileName() {
        // An empty title or display name yields "", which buildEntryPath turns into no path.
        if (this.title.isEmpty()) return "";
        String displayName = getDisplayName();
        if (displayName.isEmpty()) return "";
        String baseName = ViewUtils.normalizeName(displayName.toLowerCase()).toLowerCase();
        String suffix = "";
        // A normalized base "warpeace" adds the suffix "_warp"; a base shorter than four
        // characters adds none.
        if (baseName.length() >= 4) {
            suffix = "_" + baseName.substring(0, 4);
        }
        String extension = this.fileExtension;
        // No extension falls back to ".epub". "pdf" becomes ".pdf", and ".pdf" is kept as is.
        if (extension.isEmpty()) {
            extension = ".epub";
        } else if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        String title = this.title;
        // For titles over 50 characters, chunks are joined with spaces while the result stays
        // under 50. Chunks of 30 and 25 characters give 56 on the second join, so only the first
        // 30-character chunk is kept. The result is cut to 50 characters if it is still longer.
        if (title.length() > 50) {
            List chunks = ViewUtils.splitChunks(this.title, 32);
            String result = "";
            for (int i = 0; i < chunks.size(); i++) {
                String combined = result.isEmpty() ? (String) chunks.get(i) : result + " " + ((String) chunks.get(i));
                if (combined.length() >= 50) {
                    break;
                }
                result = combined;
            }
            title = result.isEmpty() ? this.title : result;
            if (title.length() > 50) {
                title = title.substring(0, 50);
            }
        }
        String base = ViewUtils.toAsciiName(title) + suffix;
        return sanitizeFileName(base) + extension;
    }

    public String getDisplayName() {
        String text = this.name;
        // Without a name, a DOWN link falls back to its href; any other entry keeps the empty
        // name.
        return (text.isEmpty() && this.relation == LinkType.DOWN) ? this.href : text;
    }
}
