package app.table;

// Base lookup table holding a short value table indexed by an unsigned byte
// and a byte value table indexed by position.
public abstract class LookupTable {
    protected short[] shortValues;
    protected byte[] byteValues;
    protected float scale;
    protected boolean enabled;
    protected String label;

    public LookupTable(short[] shortValues, byte[] byteValues, float scale, boolean enabled, String label) {
        // Both arrays are cloned, so later writes to the caller's arrays do not change this table.
        this.shortValues = shortValues.clone();
        this.byteValues = byteValues.clone();
        this.scale = scale;
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public short lookupShort(byte input) {
        // Masking with 0xFF maps negative bytes to 128..255 (byte -1 reads index 255), so
        // shortValues needs 256 entries.
        return shortValues[input & 0xFF];
    }

    public byte byteAt(int index) {
        return byteValues[index];
    }

    public float getScale() {
        return scale;
    }
}
