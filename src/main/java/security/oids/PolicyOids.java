/*
 * Groups six fixed ASN.1 object identifiers as Bouncy Castle constants. As interface fields they
 * are implicitly public static final and are created once.
 */
package security.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface PolicyOids {

    ASN1ObjectIdentifier primaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.2");
    ASN1ObjectIdentifier secondaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.3");
    ASN1ObjectIdentifier tertiaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.1.4");
    ASN1ObjectIdentifier quaternaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.2");
    ASN1ObjectIdentifier quinaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.3");
    ASN1ObjectIdentifier senaryOid = new ASN1ObjectIdentifier("1.2.392.200011.61.1.1.3.4");
}
