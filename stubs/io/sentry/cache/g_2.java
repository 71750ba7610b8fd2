// Stand-in for Sentry's scope cache: files in a folder, a its options, b its breadcrumb queue.
package io.sentry.cache;

import io.sentry.E2;
import io.sentry.e2_2;
import java.io.File;
import java.nio.file.Files;

/**
 * Writes each serialized value to a named file in one folder, logging failures; breadcrumbs go to
 * a file-backed queue.
 */
public class g_2 {
    public final E2 a;
    public final Queue b;
    private final File folder;

    public g_2(E2 options, File folder) {
        a = options;
        this.folder = folder;
        b = new Queue(new io.sentry.cache.tape.g_2(new File(folder, "breadcrumbs.json")));
    }

    public void i(String fileName) { new File(folder, fileName).delete(); }

    public void n(Object value, String fileName) {
        try {
            folder.mkdirs();
            Files.writeString(new File(folder, fileName).toPath(), a.getSerializer().d(value));
        } catch (Exception e) {
            a.getLogger().f(e2_2.ERROR, "Failed to write " + fileName, e);
        }
    }

    public static class Queue {
        private final io.sentry.cache.tape.g_2 queue;

        Queue(io.sentry.cache.tape.g_2 queue) { this.queue = queue; }

        public io.sentry.cache.tape.g_2 a() { return queue; }
    }
}
