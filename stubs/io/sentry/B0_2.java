// Stand-in for Sentry's object reader: c is the JSON reader it reads through.
package io.sentry;

import io.sentry.vendor.gson.stream.a_2;

public class B0_2 {
    public final a_2 c;

    public B0_2(String json) { c = new a_2(json); }
}
