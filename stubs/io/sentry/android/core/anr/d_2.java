// Stand-in for Sentry's ANR profile manager.
package io.sentry.android.core.anr;

import java.io.Closeable;
import java.io.IOException;

public class d_2 implements Closeable {
    public boolean closed;

    @Override
    public void close() throws IOException { closed = true; }
}
