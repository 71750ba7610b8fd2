// Stand-in for androidx's future resolver: attaches the work to a completer.
package androidx.concurrent.futures;

public interface l_2 {
    Object c(k_2 completer);
}
