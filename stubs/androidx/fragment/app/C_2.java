// Stand-in for the fragment library's activity.
package androidx.fragment.app;

import activity.BaseActivity;

public class C_2 extends BaseActivity {}
