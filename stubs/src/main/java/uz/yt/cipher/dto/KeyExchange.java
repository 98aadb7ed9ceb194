/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher), which can't be had here.
 */
package uz.yt.cipher.dto;

public enum KeyExchange {
    ECDH_SHA256_X
}
