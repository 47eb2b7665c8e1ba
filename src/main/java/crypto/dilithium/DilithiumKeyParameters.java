/*
 * Base for both Dilithium key classes: passes the private flag on to AsymmetricKeyParameter and
 * keeps the parameter set given at construction.
 */
package crypto.dilithium;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class DilithiumKeyParameters
	extends AsymmetricKeyParameter
{
	private final DilithiumParameters parameters;

	public DilithiumKeyParameters(
		boolean isPrivate,
		DilithiumParameters parameters)
	{
		super(isPrivate);

		this.parameters = parameters;
	}

	public DilithiumParameters getParameters()
	{
		return parameters;
	}
}
