/*
 * Stand-in for the maker's CMS signature-name generator: Bouncy Castle's default one.
 */
package uz.yt.pkix.jcajce.cms;

import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

public class YTCMSSignatureAlgorithmNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {
}
