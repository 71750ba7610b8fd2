// Stand-in for the live-update plug-in's bundle store: bundle folders under the activity's files.
package ee.forgr.capacitor_updater;

import android.app.Activity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class H_2 {
    public Activity f;
    public final Logger a_3 = new Logger();

    public File t(String id) { return new File(f.getFilesDir(), "versions/" + id); }

    public void h(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) h(child, files); else files.add(child);
        }
    }

    public static void i(File from, File to) throws IOException { Files.copy(from.toPath(), to.toPath()); }

    /** The plug-in's logger: keeps each line it is given. */
    public static class Logger {
        public final List<String> lines = new ArrayList<>();

        public void a(String message) { lines.add(message); }

        public void b(String message) { lines.add(message); }
    }
}
