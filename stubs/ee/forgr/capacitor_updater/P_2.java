// Stand-in for the live-update plug-in's checksum helper: b is a file's SHA-256 in hex, empty on failure.
package ee.forgr.capacitor_updater;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class P_2 {
    public static String b(File file) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            return "";
        }
    }
}
