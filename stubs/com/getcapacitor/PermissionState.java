// Stand-in for Capacitor's PermissionState.
package com.getcapacitor;

/**
 * Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE; this one has only these two.
 */
public enum PermissionState { GRANTED, DENIED }
