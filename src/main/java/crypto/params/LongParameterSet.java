/*
 * Subclass of ParameterSet for the long variants. Its package-private constructor keeps new
 * subclasses inside crypto.params.
 */
package crypto.params;

public abstract class LongParameterSet
	extends ParameterSet
{
	LongParameterSet()
	{

	}
}
