// Stand-in for Sentry's contexts: named values.
package io.sentry.protocol;

import java.util.HashMap;

public class c_2 extends HashMap<String, Object> {}
