package text;

import java.util.HashMap;
import java.util.Map;

/**
 * The text already extracted from a book's pages, by key ("page_3"), so that reading aloud does not
 * extract a page twice. A key not held gives "".
 */
public class TextCache {
    private final Map<String, String> texts = new HashMap<>();

    public String get(String key) {
        String text = texts.get(key);
        return text == null ? "" : text;
    }

    public void put(String key, String text) {
        texts.put(key, text == null ? "" : text);
    }

    public void clear() {
        texts.clear();
    }
}
