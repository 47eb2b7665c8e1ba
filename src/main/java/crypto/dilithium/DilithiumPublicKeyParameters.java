/*
 * Holds a Dilithium public key as rho and t1, either split out of one encoding or copied from two
 * separate arrays.
 */
package crypto.dilithium;

import org.bouncycastle.util.Arrays;

public class DilithiumPublicKeyParameters
	extends DilithiumKeyParameters
{
	final byte[] rho;
	final byte[] t1;

	public DilithiumPublicKeyParameters(
		DilithiumParameters parameters,
		byte[] encoding)
	{
		super(false, parameters);
		// The first 32 bytes become rho and the rest become t1. For example, a 1344-byte encoding
		// gives a 32-byte rho and a 1312-byte t1.
		rho = Arrays.copyOfRange(encoding, 0, 32);
		t1 = Arrays.copyOfRange(encoding, 32, encoding.length);
	}

	public byte[] getRho() {
		return Arrays.clone(rho);
	}

	public byte[] getT1() {
		return Arrays.clone(t1);
	}

	public DilithiumPublicKeyParameters(
		DilithiumParameters parameters,
		byte[] rho,
		byte[] t1)
	{
		super(false, parameters);
		this.rho = Arrays.clone(rho);
		this.t1 = Arrays.clone(t1);
	}
}
