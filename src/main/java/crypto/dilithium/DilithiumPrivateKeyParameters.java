package crypto.dilithium;

import v9.a_2;

/**
 * Private half of a key, marked private by passing true to the superclass.
 */
public class DilithiumPrivateKeyParameters
	extends DilithiumKeyParameters
{
	final byte[] rho;
	final byte[] key;
	final byte[] tr;
	final byte[] s1;
	final byte[] s2;
	final byte[] t0;
    private final byte[] seed;

	public DilithiumPrivateKeyParameters(
		DilithiumParameters parameters,
		byte[] rho,
		byte[] key,
		byte[] tr,
		byte[] s1,
		byte[] s2,
		byte[] t0,
		byte[] seed)
	{
		// Every array passes through a_2.e before it is stored.
		super(true, parameters);
		this.rho = a_2.e(rho);
		this.key = a_2.e(key);
		this.tr = a_2.e(tr);
		this.s1 = a_2.e(s1);
		this.s2 = a_2.e(s2);
		this.t0 = a_2.e(t0);
		this.seed = a_2.e(seed);
	}

	public byte[] getKey() {
		return a_2.e(key);
	}

	public byte[] getRho() {
		return a_2.e(rho);
	}

	public byte[] getS1() {
		return a_2.e(s1);
	}

	public byte[] getS2() {
		return a_2.e(s2);
	}

	public byte[] getT0() {
		return a_2.e(t0);
	}

    /**
     * Returns the field directly, without the a_2.e step the other getters apply.
     */
    public byte[] getSeed()
	{
		return seed;
	}

	public byte[] getTr() {
		return a_2.e(tr);
	}
}
