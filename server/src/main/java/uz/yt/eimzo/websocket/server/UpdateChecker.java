/*
 * Asks a remote version service, optionally through a proxy, whether a release newer than the
 * given dotted version exists. check sends the current version as a query parameter and reads the
 * response, taking the first non-blank line that splits into one to four parts. It then compares
 * that line with the current version through maxVersion and returns the newer version text. It
 * returns null when nothing newer is found, on a non-200 response and on any failure.
 */
package uz.yt.eimzo.websocket.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class UpdateChecker {
    private final static Logger LOG = Logger.getLogger(UpdateChecker.class.getName());
    public final static String CHECK_URL = "https://updates.example/update/version";

    public static String check(String currentVersion, Proxy proxy) {
        if (currentVersion == null || currentVersion.trim().isEmpty()) {
            return null;
        }
        String[] cva = currentVersion.split("\\.");
        if (cva.length == 0) {
            return null;
        }
        try {
            URL url = new URL(CHECK_URL + "?v=" + currentVersion);
            HttpsURLConnection con;
            if (proxy != null) {
                con = (HttpsURLConnection) url.openConnection(proxy);
            }
            else {
                con = (HttpsURLConnection)url.openConnection();
            }
            
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestMethod("GET");
            if (con.getResponseCode() != 200) {
                con.disconnect();
                return null;
            }
            String[] uva = null;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String text = "";
                while ((text = br.readLine()) != null) {
                    String ttext = text.trim();
                    if (ttext.isEmpty()) {
                        continue;
                    }
                    uva = ttext.split("\\.");
                    // A line with more than four parts does not end the loop, so reading goes on
                    // to the next line.
                    if (uva.length > 0 && uva.length <= 4) {
                        break;
                    }
                }
            }
            finally {
                con.disconnect();
            }
            if (uva == null || uva.length == 0) {
                return null;
            }
            String[] mv = maxVersion(uva, cva);
            // maxVersion returns one of its two arrays itself, so this identity check shows
            // whether the server's version won. Equal versions return the current array, which
            // gives null here.
            if (mv != uva) {
                return null;
            }
            return String.join(".", mv);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
        }
        return null;
    }

    /**
     * Compares the parts as integers from left to right, and the first differing part decides.
     * When the shared prefix is equal the longer array wins, and on equal length v2 is returned.
     * For example, 1.2 against 1.2.1 gives 1.2.1, and 3.1 against 3.0.5 gives 3.1. A part that is
     * not a number throws NumberFormatException.
     */
    public static String[] maxVersion(String[] v1, String[] v2) {
        for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
            int uv = Integer.parseInt(v1[i]);
            int cv = Integer.parseInt(v2[i]);
            if (uv > cv) {
                return v1;
            }
            if (cv > uv) {
                return v2;
            }
        }
        if (v1.length > v2.length) {
            return v1;
        }
        return v2;
    }
}
