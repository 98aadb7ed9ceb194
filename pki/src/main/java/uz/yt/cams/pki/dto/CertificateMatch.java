/*
 * Mutable pair of an X.500 name string and a date, which ModelViewConverter turns into a view with
 * the date formatted. The no-argument constructor leaves both fields null. Equality and hashing
 * cover both fields, and nulls are allowed.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;
import java.util.Objects;

public class CertificateMatch {

    private String x500Name;
    private Date validAt;

    public CertificateMatch() {
    }

    public CertificateMatch(String x500Name, Date validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }

    public String getX500Name() {
        return x500Name;
    }

    public void setX500Name(String x500Name) {
        this.x500Name = x500Name;
    }

    public Date getValidAt() {
        return validAt;
    }

    public void setValidAt(Date validAt) {
        this.validAt = validAt;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Seed 7 with multiplier 41; with both fields null the result is 41*7 = 287, then 41*287 =
        // 11767.
        hash = 41 * hash + Objects.hashCode(this.x500Name);
        hash = 41 * hash + Objects.hashCode(this.validAt);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateMatch other = (CertificateMatch) obj;
        if (!Objects.equals(this.x500Name, other.x500Name)) {
            return false;
        }
        if (!Objects.equals(this.validAt, other.validAt)) {
            return false;
        }
        return true;
    }

}
