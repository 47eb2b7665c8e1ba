/*
 * Fixed set of six Dilithium parameter choices, each pairing a name with a level of 2, 3 or 5, and
 * a flag that is true only on the three -aes variants.
 */
package crypto.dilithium;

public class DilithiumParameters
{
	public static final DilithiumParameters dilithium2 = new DilithiumParameters("dilithium2", 2, false);
	public static final DilithiumParameters dilithium2Aes = new DilithiumParameters("dilithium2-aes", 2, true);
	public static final DilithiumParameters dilithium3 = new DilithiumParameters("dilithium3", 3, false);
	public static final DilithiumParameters dilithium3Aes = new DilithiumParameters("dilithium3-aes", 3, true);
	public static final DilithiumParameters dilithium5 = new DilithiumParameters("dilithium5", 5, false);
	public static final DilithiumParameters dilithium5Aes = new DilithiumParameters("dilithium5-aes", 5, true);

	private final int level;
	private final String name;
	private final boolean aesFlag;

	/**
	 * The constructor is private, so the six constants above are the only instances and code can
	 * compare them with == instead of by field values.
	 */
	private DilithiumParameters(String name, int level, boolean aesFlag)
	{
		this.name = name;
		this.level = level;
		this.aesFlag = aesFlag;
	}
}
