// Stand-in for androidx's future completer: c is the future that the work completes (Guava's).
package androidx.concurrent.futures;

import com.google.common.util.concurrent.SettableFuture;

public class k_2 {
    public final SettableFuture<Object> c = SettableFuture.create();
}
