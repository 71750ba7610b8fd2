// Stand-in for Capacitor's Permission annotation: an alias for Android permission names.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Unlike Capacitor's, neither element has a default.
     */
    String alias();

    String[] strings();
}
