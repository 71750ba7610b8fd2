// Stand-in for Sentry's options: dsn, release, environment, logger and serializer.
package io.sentry;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import org.json.JSONObject;

public class E2 {
    private String dsn;
    private String release;
    private String environment;
    private final ILogger logger = new ILogger();
    private final Serializer serializer = new Serializer();

    public String getDsn() { return dsn; }

    public void setDsn(String dsn) { this.dsn = dsn; }

    public String getRelease() { return release; }

    public void setRelease(String release) { this.release = release; }

    public String getEnvironment() { return environment; }

    public void setEnvironment(String environment) { this.environment = environment; }

    /** The dsn's parts; b is the public key, the user part of https://key@host/project. */
    public Dsn retrieveParsedDsn() { return new Dsn(URI.create(dsn).getUserInfo().split(":")[0]); }

    /**
     * Fixed here, whereas Sentry's options keep a settable timeout that defaults to 2000 ms.
     */
    public long getShutdownTimeoutMillis() { return 2000; }

    public ILogger getLogger() { return logger; }

    public Serializer getSerializer() { return serializer; }

    /**
     * Always null here, whereas Sentry's options give a no-op replay controller by default.
     */
    public Object getReplayController() { return null; }

    public static class Dsn {
        public final String b;

        Dsn(String publicKey) { b = publicKey; }
    }

    /** Writes a map, or an object's public fields, as JSON. */
    public static class Serializer {
        public String d(Object value) throws Exception {
            if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
            JSONObject json = new JSONObject();
            for (Field field : value.getClass().getFields()) json.put(field.getName(), field.get(value));
            return json.toString();
        }
    }
}
