// Stand-in for Sentry's file helper: e deletes a file or a folder with all it holds.
package io.sentry.config;

import java.io.File;

public class a_2 {
    public static void e(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) e(child);
        }
        file.delete();
    }
}
