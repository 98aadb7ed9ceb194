/*
 * Stand-in for the maker's GOST 28147 engine: Bouncy Castle's engine under this name.
 */
package uz.yt.crypt.engine;

public class GOST28147Engine extends org.bouncycastle.crypto.engines.GOST28147Engine {
}
