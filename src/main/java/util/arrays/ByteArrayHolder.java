/*
 * Wraps a byte array as a non-private AsymmetricKeyParameter. It copies on construction and on
 * each read, so callers never share the stored array.
 */
package util.arrays;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.util.Arrays;

public class ByteArrayHolder
    extends AsymmetricKeyParameter
{
    final byte[] bytes;

    public ByteArrayHolder(byte[] bytes)
    {
        super(false);
        this.bytes = Arrays.clone(bytes);
    }

    public byte[] getBytes()
    {
        return Arrays.clone(bytes);
    }
}
