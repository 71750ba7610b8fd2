// Stand-in for Sentry's file queue: h appends a breadcrumb's message as a line.
package io.sentry.cache.tape;

import io.sentry.e_2;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class g_2 {
    private final File file;

    public g_2(File file) { this.file = file; }

    public void h(e_2 breadcrumb) throws IOException {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(breadcrumb.e + "\n");
        }
    }
}
