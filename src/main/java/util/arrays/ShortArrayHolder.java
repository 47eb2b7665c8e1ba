/*
 * Wraps a short array as a private AsymmetricKeyParameter, because super(true) marks it private.
 * It copies on construction and on each read, so the stored array is never shared.
 */
package util.arrays;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.util.Arrays;

public class ShortArrayHolder
    extends AsymmetricKeyParameter
{
    final short[] shorts;

    public ShortArrayHolder(short[] shorts)
    {
        super(true);
        this.shorts = Arrays.clone(shorts);
    }

    public short[] getShorts()
    {
        return Arrays.clone(shorts);
    }
}
