// Stand-in for Sentry's logger: keeps each line it is given.
package io.sentry;

import java.util.ArrayList;
import java.util.List;

public class ILogger {
    public final List<String> lines = new ArrayList<>();

    public void j(e2_2 level, String message) { lines.add(level + " " + message); }

    public void f(e2_2 level, String message, Throwable error) { j(level, message + ": " + error); }

    public void e(e2_2 level, Throwable error, String message) { f(level, message, error); }
}
