package uz.yt.eimzo.kernel.plugin.pfx.dto;

/**
 * One key entry of a key file: the disk and folder it is in, the file name without extension and
 * the entry's alias.
 */
public class KeyInfo {

    /**
     * All fields are set only by the constructor and never change afterwards.
     */
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;

    public KeyInfo(String disk, String path, String name, String alias) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
    }
}
