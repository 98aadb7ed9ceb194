/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher), which can't be had here.
 */
package uz.yt.cipher.dto;

public enum Mode {
    CFB, OFB, SIC, GOFB, GCFB
}
