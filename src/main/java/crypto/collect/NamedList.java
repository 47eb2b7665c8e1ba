package crypto.collect;

import java.util.List;

import org.bouncycastle.util.Iterable;

/**
 * Combines List with Iterable and adds no members of its own.
 */
public interface NamedList
	extends List, Iterable
{

}
