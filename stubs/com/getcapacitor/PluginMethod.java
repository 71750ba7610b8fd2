// Stand-in for Capacitor's PluginMethod annotation: marks a method that JavaScript may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's PluginMethod also has a returnType element; this one has none.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
