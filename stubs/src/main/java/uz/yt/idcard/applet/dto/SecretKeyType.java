/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.dto;

public enum SecretKeyType {
    ECDH_X_SHA256
}
