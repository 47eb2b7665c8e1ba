package app.settings3;

/**
 * The text tables (TTS dictionary, text replace, title list, line arrange) are kept once per
 * preset; a preset's files carry its lower-case name. Ordinals are the positions in the preset
 * pickers, so reordering or inserting constants changes what stored indexes mean.
 */
public enum ArrangePreset
{
    DEFAULT, PRESET_1, PRESET_2, PRESET_3;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes outside the list give DEFAULT.
     */
    public static ArrangePreset fromIndex( int index )
    {
        for( ArrangePreset item : ArrangePreset.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return DEFAULT;
    }

    /**
     * Names match in any case; a digit string is taken as the index. Anything else gives DEFAULT.
     */
    public static ArrangePreset fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return DEFAULT;
        }

        for( ArrangePreset item : ArrangePreset.values() ) {
            if( text.equalsIgnoreCase( item.name() ) || text.equals( String.valueOf( item.getIndex() ) ) ) {
                return item;
            }
        }

        return DEFAULT;
    }
}
