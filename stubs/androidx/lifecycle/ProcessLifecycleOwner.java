// Stand-in for androidx's process lifecycle: j is the process owner, g its registry of observers.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class ProcessLifecycleOwner {
    public static final ProcessLifecycleOwner j = new ProcessLifecycleOwner();
    public final Registry g = new Registry();

    public static class Registry {
        public final List<Object> observers = new ArrayList<>();

        public void b(Object observer) { observers.add(observer); }
    }
}
