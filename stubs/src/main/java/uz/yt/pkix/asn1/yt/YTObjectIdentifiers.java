/*
 * Stand-in for the maker's object identifiers: the digest that YTProvider names, which is Bouncy
 * Castle's GOST R 34.11-2012 256-bit digest here.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;

public interface YTObjectIdentifiers {

    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2_param_A = RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256;
}
