/*
 * Base class for ASN.1 elements that pair a Header tag with a value supplied by a subclass.
 * Equality, hashing and text output are all built from those two parts.
 */
package app.asn1;

import model.Header;

public abstract class TaggedElement {
    protected Header tag;

    protected TaggedElement(Header unic_clazz) {
        this.tag = unic_clazz;
    }

    /**
     * Returns this element's tag.
     *
     * @return This element's tag.
     */
    public Header getTag() {
        return this.tag;
    }

    public abstract Object getValue();

    protected String describeValue() {
        // Returns null for a null value, which toString then prints as the text "null".
        return this.getValue() != null ? this.getValue().toString() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            TaggedElement taggedElement = (TaggedElement) o;
            // The tag is compared by reference, so two distinct but equal Header objects make the
            // elements unequal.
            if (this.tag != taggedElement.tag) {
                return false;
            } else {
                if (this.getValue() != null) {
                    return this.getValue().equals(taggedElement.getValue());
                } else {
                    return taggedElement.getValue() == null;
                }

            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the tag's id(), so elements with the same tag share a hash whatever
        // their values. This stays consistent with equals, which requires the same tag object.
        return this.tag.id();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.describeValue() + "]";
    }
}
