/*
 * Holds a Dilithium private key as seven byte arrays and marks it private through the base class.
 * Getters for rho, key, tr, s1, s2 and t0 return fresh copies, so changing a returned array leaves
 * the stored key as it was.
 */
package crypto.dilithium;

import org.bouncycastle.util.Arrays;

public class DilithiumPrivateKeyParameters
	extends DilithiumKeyParameters
{
	/**
	 * These arrays are package-private, so code in crypto.dilithium can read them directly without
	 * the copy each getter makes.
	 */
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
		// Every array passes through Arrays.clone before it is stored.
		super(true, parameters);
		this.rho = Arrays.clone(rho);
		this.key = Arrays.clone(key);
		this.tr = Arrays.clone(tr);
		this.s1 = Arrays.clone(s1);
		this.s2 = Arrays.clone(s2);
		this.t0 = Arrays.clone(t0);
		this.seed = Arrays.clone(seed);
	}

	public byte[] getKey() {
		return Arrays.clone(key);
	}

	public byte[] getRho() {
		return Arrays.clone(rho);
	}

	public byte[] getS1() {
		return Arrays.clone(s1);
	}

	public byte[] getS2() {
		return Arrays.clone(s2);
	}

	public byte[] getT0() {
		return Arrays.clone(t0);
	}

    /**
     * Returns the field directly, without the Arrays.clone step the other getters apply.
     */
    public byte[] getSeed()
	{
		return seed;
	}

	public byte[] getTr() {
		return Arrays.clone(tr);
	}
}
