// Stand-in for the fragment library's animation info: b is the special effect that the animation ends.
package androidx.fragment.app;

public class f_2 {
    public final Effect b = new Effect();

    public static class Effect {
        public boolean completed;

        public void complete() { completed = true; }
    }
}
