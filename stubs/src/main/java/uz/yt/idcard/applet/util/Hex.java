/*
 * Stand-in for the maker's ID-card applet library (uz.yt.idcard), which can't be had here.
 */
package uz.yt.idcard.applet.util;

public class Hex {

    public static String fromBytes(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
