// Stand-in for Sentry's breadcrumb: level j, data g, message e, category h_2, type f, and its time.
package io.sentry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final Date timestamp = new Date();
    public e2_2 j;
    public final Map<String, Object> g = new HashMap<>();
    public String e;
    public String h_2;
    public String f;

    public Date b() { return timestamp; }
}
