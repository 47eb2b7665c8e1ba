/*
 * Maps the top two bits of an ASN.1 identifier byte to one of four tag classes by comparing the
 * masked byte with each constant's stored bits.
 */
package app.asn1;

public enum TagClass {
    UNIVERSAL(0),
    APPLICATION(64),
    CONTEXT_SPECIFIC(128),
    PRIVATE(192);
    private int bits;

    private TagClass(int bits) {
        this.bits = bits;
    }

    public static TagClass fromTagByte(byte tagByte) {
        // Masking keeps only bits 7 and 6. For example, 0xA1 masks to 128, which is
        // CONTEXT_SPECIFIC.
        int bits = tagByte & 192;
        TagClass[] clazz = values();

        for (TagClass tagClass : clazz) {
            if (tagClass.getBits() == bits) {
                return tagClass;
            }
        }

        throw new IllegalStateException("Could not parse ASN.1 Tag Class (should be impossible)");
    }

    public int getBits() {
        return bits;
    }
}
