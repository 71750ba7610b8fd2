// Stand-in for Sentry's baggage: its entries, c, and e, whether it may still change.
package io.sentry;

import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {
    public final Map<String, String> entries = new LinkedHashMap<>();
    public String c;
    public boolean e = true;

    public void b(String key, String value) { entries.put(key, value); }
}
