package security.oids;

import E7.v_2;

/**
 * Interface fields are implicitly public static final, so these six OIDs are shared constants.
 */
public interface PolicyOids {

    v_2 primaryOid = new v_2("1.2.392.200011.61.1.1.1.2");
    v_2 secondaryOid = new v_2("1.2.392.200011.61.1.1.1.3");
    v_2 tertiaryOid = new v_2("1.2.392.200011.61.1.1.1.4");
    v_2 quaternaryOid = new v_2("1.2.392.200011.61.1.1.3.2");
    v_2 quinaryOid = new v_2("1.2.392.200011.61.1.1.3.3");
    v_2 senaryOid = new v_2("1.2.392.200011.61.1.1.3.4");
}
