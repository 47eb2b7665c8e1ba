package crypto.dilithium;

import r8.b_2;

/**
 * The flag goes to the superclass. The parameters reference is kept as given.
 */
public abstract class DilithiumKeyParameters
	extends b_2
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
