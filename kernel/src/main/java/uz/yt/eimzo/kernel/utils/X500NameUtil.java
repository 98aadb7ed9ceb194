package uz.yt.eimzo.kernel.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads values from a distinguished name written as text, such as "CN=Name,1.2.860.3.16.1.2=123".
 */
public class X500NameUtil {

    /** The name's key=value parts; commas escaped with a backslash or inside quotes stay in a value. */
    public static String[] split(String x500Name) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < x500Name.length(); i++) {
            char c = x500Name.charAt(i);
            // A trailing backslash with nothing after it falls to the last branch and is kept as
            // text.
            if (c == '\\' && i + 1 < x500Name.length()) {
                // The escape stays in the part: "O=A\,B" yields "O=A\,B", not "O=A,B".
                part.append(c).append(x500Name.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                part.append(c);
            } else if ((c == ',' || c == ';') && !quoted) {
                // Empty parts are kept: "CN=A,,O=B" gives an empty middle part.
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // Only a trailing empty part is dropped; an empty name gives an empty array.
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts.toArray(new String[0]);
    }

    /** The value of the first part with this key (compared without case), or null. */
    public static String get(String[] parts, String key) {
        for (String part : parts) {
            int eq = part.indexOf('=');
            // eq > 0 skips parts with no key or no "="; "cn=x" matches key "CN".
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
