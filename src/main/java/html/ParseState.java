/*
 * Holds the mutable state of one parse: lookup stores for ids, names, links, headings, notes,
 * anchors and images, flags for the current context, and counters that number new ids. idFor hands
 * out ids and writes each new one into three stores at once. The reset methods each clear a
 * different group of fields, and resetAll clears all of them.
 */
package html;

import java.util.ArrayList;
import java.util.List;

import app.prefs.KeyValueStore;
import app.prefs.KeyValueStore2;
import app.remote.ViewUtils;

public class ParseState {
    public final  KeyValueStore ids = new KeyValueStore();
    public final  KeyValueStore names = new KeyValueStore();
    public final  KeyValueStore2 wordIds = new KeyValueStore2();
    public final KeyValueStore links = new KeyValueStore();
    public final KeyValueStore headings = new KeyValueStore();
    public final KeyValueStore notes = new KeyValueStore();
    public final KeyValueStore anchors = new KeyValueStore();
    public final KeyValueStore images = new KeyValueStore();
    private final List items = new ArrayList();
    public boolean inPhrase = false;
    public boolean inParagraph = false;
    public boolean inNote = false;
    public boolean preformatted = false;
    public int idCounter = 0;
    public int wordCounter = 0;
    public int noteCounter = 0;
    public int lineCounter = 0;
    public int counter = 0;

    /**
     * Writes into the same store that idFor fills with id-to-name entries, so a pair added here
     * can be read back through getIds.
     */
    public void addPair(String key, String value) {
        this.ids.putString(key,value);
    }
    public void resetAll() {
      // Each helper below clears one group of fields, and the lines after them clear those fields
      // again. Any exception is swallowed, which ends the reset early without being reported.
      try {
          clearItems();
          resetInline();
          resetNotes();
          resetLine();
          resetAnchors();
          ids.clear();
          names.clear();
          wordIds.clear();
          links.clear();
          headings.clear();
          notes.clear();
          anchors.clear();
          images.clear();
          items.clear();
          inPhrase = false;
          inParagraph = false;
          inNote = false;
          preformatted = false;
          idCounter = 0;
          wordCounter = 0;
          noteCounter = 0;
          lineCounter = 0;
          counter = 0;
      } catch (Exception e) {

      }
    }
    /**
     * Headings are cleared at this scope, not in resetInline.
     */
    public void resetLine() {
        headings.clear();
        inParagraph = false;
        lineCounter = 0;
    }
    public void clearItems() {
        items.clear();
    }
    public void resetInline() {
        inPhrase = false;
        idCounter = 0;
        wordCounter = 0;
        ids.clear();
        names.clear();
        wordIds.clear();
        links.clear();
    }
    public void resetNotes() {
        notes.clear();
        inNote = false;
        noteCounter = 0;
    }
    public void resetAnchors() {
        counter = 0;
        anchors.clear();
        images.clear();
    }
    /**
     * Pre-increments, so the first call after resetAnchors or resetAll returns 1.
     */
    public int nextCounter() {
        return ++counter;
    }
    public KeyValueStore getHeadings() {
        return headings;
    }
    public List getItems() {
        return items;
    }
    public KeyValueStore getIds() {
        return this.ids;
    }
    public KeyValueStore getNames() {
        return this.names;
    }
    public KeyValueStore2 getWordIds() {
        return this.wordIds;
    }
    /**
     * Returns the id cached in wordIds for name, and assigns one when that lookup comes back
     * empty. Non-tag names take 1, 2, 3 from the pre-incremented idCounter. wordCounter is
     * post-incremented, so the first tag id is built from 10001 and the counter then reads 1. The
     * two ranges stay apart until idCounter passes 10000. A new id is stored both ways, so a
     * second call with the same name returns the same id. Every call sets inPhrase.
     */
    public String idFor(String name) {
        String id = "";
        this.inPhrase = true;
        id = this.wordIds.getStringValue(name);
        if (id.isEmpty()) {
            // tag names take ids from a separate range starting at 10001
            if (!HtmlRenderer.isTag(name))
                id = ViewUtils.formatId(++idCounter);
            else {
                id = ViewUtils.formatId(wordCounter++ + 10001);
                this.wordIds.put(name, id);
            }
            ids.putString(id, name);
            names.putString(id, name);
            this.wordIds.put(name, id);
        }
        return id;
    }
    public KeyValueStore getNotes() {
        return this.notes;
    }
    public KeyValueStore getAnchors() {
        return anchors;
    }
    public boolean isInPhrase() {
        return inPhrase;
    }
    public boolean isInNote() {
        return inNote;
    }
    public void setInPhrase(boolean vl) {
        this.inPhrase=vl;
    }
    public void setInNote(boolean vl) {
        this.inNote=vl;
    }
    /** The book being parsed holds HTML pages, so the pictures they show are listed as well. */
    private boolean htmlPages = false;
    /** A page's text is being built (the CHM loader clears it before rendering). */
    public boolean building = false;

    public void setLoaded(boolean htmlPages) {
        this.htmlPages = htmlPages;
    }

    /**
     * True only after setLoaded(true); resetAll does not change it.
     */
    public boolean needsImageList() {
        return htmlPages;
    }
}
