/*
 * Constant ASN.1 object identifiers, all under the arc 1.3.6.1.4.1.11591, set out as numbered
 * branches with nested sub-arcs. Interface fields are implicitly public, static and final, so each
 * identifier is built once when the interface is initialized and is then shared by every user.
 */
package crypto.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface ObjectIdentifiers
{
	/**
	 * Branches here are .1, .2 and .3, then .12 to .15. Numbers between .3 and .12 are not defined
	 * in this interface.
	 */
	ASN1ObjectIdentifier kerberosRoot = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.1");
	ASN1ObjectIdentifier kerberosV2 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.2");
	ASN1ObjectIdentifier kerberosV2Ext = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.2.1");
	ASN1ObjectIdentifier kerberosV2Type = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.2.1.1");
	ASN1ObjectIdentifier kerberosV3 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.3");

	ASN1ObjectIdentifier kerberosV12 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.12");
	ASN1ObjectIdentifier kerberosV12Sub = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.12.2");

	/**
	 * Branch .13 has the deepest tree. Under .13.2 sit leaves 1 to 4, 21 to 24 and 41 to 44,
	 * grouped in the blocks below.
	 */
	ASN1ObjectIdentifier kerberosV13 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13");
	ASN1ObjectIdentifier kerberosV13Sub = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2");

	ASN1ObjectIdentifier kerberosV13Sub1 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.1");
	ASN1ObjectIdentifier kerberosV13Sub2 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.2");
	ASN1ObjectIdentifier kerberosV13Sub3 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.3");
	ASN1ObjectIdentifier kerberosV13Sub4 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.4");

	ASN1ObjectIdentifier kerberosV13Sub21 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.21");
	ASN1ObjectIdentifier kerberosV13Sub22 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.22");
	ASN1ObjectIdentifier kerberosV13Sub23 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.23");
	ASN1ObjectIdentifier kerberosV13Sub24 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.24");

	ASN1ObjectIdentifier kerberosV13Sub41 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.41");
	ASN1ObjectIdentifier kerberosV13Sub42 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.42");
	ASN1ObjectIdentifier kerberosV13Sub43 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.43");
	ASN1ObjectIdentifier kerberosV13Sub44 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.13.2.44");

	ASN1ObjectIdentifier kerberosV14 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.14");
	ASN1ObjectIdentifier kerberosV14Sub = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.14.1");

	ASN1ObjectIdentifier kerberosV15 = new ASN1ObjectIdentifier("1.3.6.1.4.1.11591.15");

	/**
	 * Built by appending arc 1 to kerberosV15, giving 1.3.6.1.4.1.11591.15.1. It must stay below
	 * kerberosV15, because a field initializer cannot read a field declared after it.
	 */
	ASN1ObjectIdentifier kerberosTest = kerberosV15.branch("1");

}
