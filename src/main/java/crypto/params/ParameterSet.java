/*
 * Defines sixteen distinct parameter-set singletons, each an empty anonymous subclass: twelve long
 * ones and four short ones. Two hash maps link i_2 constants to these sets and back. forObject
 * uses the first map to turn an input into a set and falls back to defaultSet. Static fields
 * initialize in textual order, so the constants must come before the maps that read them.
 */
package crypto.params;

import B5.a_2;
import B5.b_2;
import B5.i_2;

import java.util.HashMap;
import java.util.Map;

public abstract class ParameterSet
{
	/**
	 * defaultAlias refers to the same object as defaultSet, so == and the map lookups treat the
	 * two as one.
	 */
	public static final LongParameterSet defaultSet = new LongParameterSet(){};
	public static final LongParameterSet defaultAlias = defaultSet;

	public static final LongParameterSet variantC = new LongParameterSet(){};
	public static final LongParameterSet variantD = new LongParameterSet(){};
	public static final LongParameterSet variantE = new LongParameterSet(){};
	public static final LongParameterSet variantF = new LongParameterSet(){};
	public static final LongParameterSet variantG = new LongParameterSet(){};
	public static final LongParameterSet variantH = new LongParameterSet(){};
	public static final LongParameterSet variantI = new LongParameterSet(){};
	public static final LongParameterSet variantJ = new LongParameterSet(){};
	public static final LongParameterSet variantK = new LongParameterSet(){};
	public static final LongParameterSet variantL = new LongParameterSet(){};
	public static final LongParameterSet variantM = new LongParameterSet(){};

	public static final ShortParameterSet variantN = new ShortParameterSet(){};
	public static final ShortParameterSet variantO = new ShortParameterSet(){};
	public static final ShortParameterSet variantP = new ShortParameterSet(){};
	public static final ShortParameterSet variantQ = new ShortParameterSet(){};

	ParameterSet()
	{

	}

	private static Map buildOidMap()
	{
		Map oids = new HashMap(13);

		// Both i_2.i7 and i_2.W2 map to defaultSet. Every other key maps to exactly one variant.
		oids.put(i_2.i7, defaultSet);
		oids.put(i_2.W2, defaultSet);
		oids.put(i_2.W6, variantC);
		oids.put(i_2.Z8, variantD);
		oids.put(i_2.L7, variantE);
		oids.put(i_2.k3, variantF);
		oids.put(i_2.q6, variantG);
		oids.put(i_2.R2, variantH);
		oids.put(i_2.Q2, variantI);
		oids.put(i_2.q5, variantJ);
		oids.put(i_2.m9, variantK);
		oids.put(i_2.G3, variantL);
		oids.put(i_2.y4, variantM);
		oids.put(i_2.w5, variantN);
		oids.put(i_2.X8, variantO);
		oids.put(i_2.x6, variantQ);
		oids.put(i_2.J2, variantP);

		return oids;
	}

	private static Map buildParamsMap()
	{
		Map params = new HashMap(13);

		params.put(defaultSet, i_2.i7);
		// defaultAlias is the same key as defaultSet, so this put replaces the previous entry with
		// the same value and leaves a single entry for both.
		params.put(defaultAlias, i_2.i7);
		params.put(variantC, i_2.W6);
		params.put(variantD, i_2.Z8);
		params.put(variantE, i_2.L7);
		params.put(variantF, i_2.k3);
		params.put(variantG, i_2.q6);
		params.put(variantH, i_2.R2);
		params.put(variantI, i_2.Q2);
		params.put(variantJ, i_2.q5);
		params.put(variantK, i_2.m9);
		params.put(variantL, i_2.G3);
		params.put(variantM, i_2.y4);
		params.put(variantN, i_2.w5);
		params.put(variantO, i_2.X8);
		params.put(variantQ, i_2.x6);
		params.put(variantP, i_2.J2);

		return params;
	}

	/**
	 * This must stay below the constants: moved above them, buildOidMap would store nulls because
	 * the variants would not yet be assigned.
	 */
	private static final Map oidLookup = buildOidMap();

	public static ParameterSet forObject(b_2 obj)
	{
		ParameterSet parameters = null;

		if (obj instanceof i_2)
		{
			parameters = (ParameterSet)oidLookup.get(obj);
		}
		else if (obj instanceof a_2)
		{
			a_2 seq = (a_2)obj;
			// Elements are tried in order through seq.S(i), and the loop stops at the first one
			// found in oidLookup. For example, if element 0 is absent and element 1 maps to
			// variantD, the result is variantD.
			for (int i = 0; i != seq.size(); i++)
			{
				parameters = (ParameterSet)oidLookup.get(seq.S(i));
				if (parameters != null)
				{
					break;
				}
			}
		}

		// A null input, an input of another type, an empty a_2 or a lookup miss all reach this
		// point, so callers get defaultSet instead of null.
		if (parameters == null)
		{
			return defaultSet;
		}

		return parameters;
	}

	private static final Map paramsLookup = buildParamsMap();
}
