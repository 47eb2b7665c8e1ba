package crypto.dilithium;

import v9.a_2;

public class DilithiumPublicKeyParameters
	extends DilithiumKeyParameters
{
	final byte[] rho;
	final byte[] t1;

	public DilithiumPublicKeyParameters(
		DilithiumParameters parameters,
		byte[] encoding)
	{
		// Bounds 0 to 32 go to rho, and 32 to the end go to t1. A null encoding throws once
		// encoding.length is read.
		super(false, parameters);
		rho = a_2.n(encoding, 0, 32);
		t1 = a_2.n(encoding, 32, encoding.length);
	}

	public byte[] getRho() {
		return a_2.e(rho);
	}

	public byte[] getT1() {
		return a_2.e(t1);
	}

	public DilithiumPublicKeyParameters(
		DilithiumParameters parameters,
		byte[] rho,
		byte[] t1)
	{
		super(false, parameters);
		this.rho = a_2.e(rho);
		this.t1 = a_2.e(t1);
	}
}
