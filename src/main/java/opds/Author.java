/*
 * Holds a name and a value as two public, mutable strings.
 */
package opds;

public class Author {
    public String name;
    public String value;

    public Author(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
