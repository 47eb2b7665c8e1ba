package util.arrays;

import r8.b_2;
import v9.a_2;

public class ShortArrayHolder
    extends b_2
{
    final short[] shorts;

    public ShortArrayHolder(short[] shorts)
    {
        // Passes true to the superclass constructor, where ByteArrayHolder passes false.
        super(true);
        this.shorts = a_2.h(shorts);
    }

    public short[] getShorts()
    {
        return a_2.h(shorts);
    }
}
