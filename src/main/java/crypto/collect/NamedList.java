package crypto.collect;

import java.util.List;

import T6.ValueSet;

/**
 * Combines List with ValueSet and adds no members of its own.
 */
public interface NamedList
	extends List, ValueSet
{

}
