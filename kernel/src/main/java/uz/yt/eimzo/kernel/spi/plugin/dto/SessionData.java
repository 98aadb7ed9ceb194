package uz.yt.eimzo.kernel.spi.plugin.dto;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The values of one session (a key, a trust store, ...), by name; "$TYPE" holds its type.
 */
public class SessionData extends ConcurrentHashMap<String, Object> {
}
