/*
 * Reads bit 5 (value 32) of an ASN.1 identifier byte: when it is clear the tag is primitive, and
 * when it is set the tag is constructed.
 */
package app.asn1;

public enum TagEncoding {
    PRIMITIVE(0), CONSTRUCTED(32);

    private int bits;

    private TagEncoding(int bits) {
        this.bits = bits;
    }

    public static TagEncoding fromTagByte(byte tagByte) {
        if ((tagByte & 32) == 0) {
            return PRIMITIVE;
        } else {
            return CONSTRUCTED;
        }
    }

    public int getBits() {
        return this.bits;
    }
}
