// Stand-in for Sentry's id: 32 hex digits; c is the empty id.
package io.sentry.protocol;

import java.util.UUID;

public final class v_2 {
    public static final v_2 c = new v_2(new UUID(0, 0));
    private final UUID uuid;

    public v_2() { this(UUID.randomUUID()); }

    private v_2(UUID uuid) { this.uuid = uuid; }

    @Override
    public String toString() { return uuid.toString().replace("-", ""); }
}
