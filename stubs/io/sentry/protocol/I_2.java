// Stand-in for Sentry's user: id c, email b, ip address e, username d.
package io.sentry.protocol;

public class I_2 {
    public String c;
    public String b;
    public String e;
    public String d;
}
