// Stand-in for Sentry's named replay task: b is its name.
package io.sentry.android.replay.util;

public class i_2 implements Runnable {
    public final String b;
    private final Runnable task;

    public i_2(String name, Runnable task) {
        b = name;
        this.task = task;
    }

    @Override
    public void run() { task.run(); }
}
