package crypto.oids;

import E7.v_2;

/**
 * Interface fields are implicitly public static final, so each identifier is created once when the
 * interface initializes.
 */
public interface ObjectIdentifiers
{
	v_2 kerberosRoot = new v_2("1.3.6.1.4.1.11591.1");
	v_2 kerberosV2 = new v_2("1.3.6.1.4.1.11591.2");
	v_2 kerberosV2Ext = new v_2("1.3.6.1.4.1.11591.2.1");
	v_2 kerberosV2Type = new v_2("1.3.6.1.4.1.11591.2.1.1");
	v_2 kerberosV3 = new v_2("1.3.6.1.4.1.11591.3");

	v_2 kerberosV12 = new v_2("1.3.6.1.4.1.11591.12");
	v_2 kerberosV12Sub = new v_2("1.3.6.1.4.1.11591.12.2");

	v_2 kerberosV13 = new v_2("1.3.6.1.4.1.11591.13");
	v_2 kerberosV13Sub = new v_2("1.3.6.1.4.1.11591.13.2");

	v_2 kerberosV13Sub1 = new v_2("1.3.6.1.4.1.11591.13.2.1");
	v_2 kerberosV13Sub2 = new v_2("1.3.6.1.4.1.11591.13.2.2");
	v_2 kerberosV13Sub3 = new v_2("1.3.6.1.4.1.11591.13.2.3");
	v_2 kerberosV13Sub4 = new v_2("1.3.6.1.4.1.11591.13.2.4");

	v_2 kerberosV13Sub21 = new v_2("1.3.6.1.4.1.11591.13.2.21");
	v_2 kerberosV13Sub22 = new v_2("1.3.6.1.4.1.11591.13.2.22");
	v_2 kerberosV13Sub23 = new v_2("1.3.6.1.4.1.11591.13.2.23");
	v_2 kerberosV13Sub24 = new v_2("1.3.6.1.4.1.11591.13.2.24");

	v_2 kerberosV13Sub41 = new v_2("1.3.6.1.4.1.11591.13.2.41");
	v_2 kerberosV13Sub42 = new v_2("1.3.6.1.4.1.11591.13.2.42");
	v_2 kerberosV13Sub43 = new v_2("1.3.6.1.4.1.11591.13.2.43");
	v_2 kerberosV13Sub44 = new v_2("1.3.6.1.4.1.11591.13.2.44");

	v_2 kerberosV14 = new v_2("1.3.6.1.4.1.11591.14");
	v_2 kerberosV14Sub = new v_2("1.3.6.1.4.1.11591.14.1");

	v_2 kerberosV15 = new v_2("1.3.6.1.4.1.11591.15");

	/**
	 * Derived from kerberosV15 rather than written as a literal. It must stay declared after that
	 * field, because a forward reference here would not compile.
	 */
	v_2 kerberosTest = kerberosV15.r("1");

}
