// Stand-in for the fragment library's animation info: view is the fragment's animated view, b is the special effect that the animation ends.
package androidx.fragment.app;

import android.view.View;

public class f_2 {
    public View view;
    public final Effect b = new Effect();

    public static class Effect {
        public boolean completed;

        public void complete() { completed = true; }
    }
}
