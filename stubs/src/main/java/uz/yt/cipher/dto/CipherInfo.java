/*
 * Stand-in for the maker's document-cipher library (uz.yt.cipher): engine and stream mode.
 */
package uz.yt.cipher.dto;

public class CipherInfo {

    private final CipherEngine engine;
    private final StreamModeInfo streamModeInfo;

    public CipherInfo(CipherEngine engine, StreamModeInfo streamModeInfo) {
        this.engine = engine;
        this.streamModeInfo = streamModeInfo;
    }

    public CipherEngine getEngine() {
        return engine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }
}
