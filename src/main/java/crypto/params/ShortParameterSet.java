/*
 * Subclass of ParameterSet for the short variants. Its package-private constructor keeps new
 * subclasses inside crypto.params.
 */
package crypto.params;

public abstract class ShortParameterSet
	extends ParameterSet
{
	ShortParameterSet()
	{

	}
}
