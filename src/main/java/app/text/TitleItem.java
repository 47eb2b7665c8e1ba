/*
 * Pairs a title string with its char offset in the text.
 */
package app.text;

public class TitleItem {
    public int offset;
    public String text;

    public TitleItem(int o, String t) {
        offset = o;
        text = t;
    }
}
