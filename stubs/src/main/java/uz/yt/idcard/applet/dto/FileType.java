/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.dto;

public enum FileType {
    ROOT_CERTIFICATE, CA_CERTIFICATE, USER_CERTIFICATE, VALIDITY, SERIAL_NUMBER, X500_NAME
}
