// Stand-in for Cordova's web view type.
package org.apache.cordova;

public class I_2 {}
