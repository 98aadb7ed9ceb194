/*
 * Stand-in for the maker's tunnel library, which can't be had here. Its protocol is the
 * stand-in's own (see STPV1Protocol): it talks only to the stand-in TunnelServer.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

/**
 * The tunnel's parameters: key exchange, cipher engine and mode, and data for the server (its
 * first byte is the destination id).
 */
public class STPV1Params {

    private final KeyExchange keyExchange;
    private final CipherEngine cipherEngine;
    private final Mode mode;
    private final byte[] data;

    public STPV1Params(KeyExchange keyExchange, CipherEngine cipherEngine, Mode mode, byte[] data) {
        this.keyExchange = keyExchange;
        this.cipherEngine = cipherEngine;
        this.mode = mode;
        this.data = data;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public CipherEngine getCipherEngine() {
        return cipherEngine;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getData() {
        return data;
    }
}
