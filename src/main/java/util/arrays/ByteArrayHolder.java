package util.arrays;

import r8.b_2;
import v9.a_2;

public class ByteArrayHolder
    extends b_2
{
    final byte[] bytes;

    public ByteArrayHolder(byte[] bytes)
    {
        // Passes false to the superclass constructor, where ShortArrayHolder passes true.
        super(false);
        this.bytes = a_2.e(bytes);
    }

    public byte[] getBytes()
    {
        return a_2.e(bytes);
    }
}
