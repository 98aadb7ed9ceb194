package uz.yt.cams.pki.view;

/**
 * A certificate match: the name and the time it must be valid at.
 */
public class CertificateMatchView {

    private final String x500Name;
    private final String validAt;

    /**
     * No check is made, and null values are stored as given.
     */
    public CertificateMatchView(String x500Name, String validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }
}
