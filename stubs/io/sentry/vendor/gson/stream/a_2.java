// Stand-in for Sentry's JSON reader: reads the next number as an int (J), a long (I) or a double (K);
// a number that does not fit throws and stays to be read again.
package io.sentry.vendor.gson.stream;

import java.util.Locale;
import java.util.Scanner;

public class a_2 {
    private final Scanner scanner;

    /**
     * Skips brackets as separators; gson's reader needs beginArray calls.
     */
    public a_2(String json) { scanner = new Scanner(json).useDelimiter("[\\s,\\[\\]]+").useLocale(Locale.ROOT); }

    public int J() { return scanner.nextInt(); }

    public long I() { return scanner.nextLong(); }

    public double K() { return scanner.nextDouble(); }
}
