// Stand-in for Sentry's pixel copy screenshot strategy: its bitmap f, options b, lazy matrix g, masker i,
// recorder a_3 and flags k (closed), h_2 (captured) and j (capturing).
package io.sentry.android.replay.screenshot;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import io.sentry.E2;
import io.sentry.android.replay.viewhierarchy.f_2;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Lazy;

public class d_2 {
    public final AtomicBoolean k = new AtomicBoolean();
    public final AtomicBoolean h_2 = new AtomicBoolean();
    public final AtomicBoolean j = new AtomicBoolean();
    public Bitmap f;
    public E2 b;
    public Lazy<Matrix> g;
    public final Masker i = new Masker();
    public final Recorder a_3 = new Recorder();

    /** Keeps what it was asked to mask. */
    public static class Masker {
        public Object[] masked;

        public void c(Bitmap bitmap, f_2 hierarchy, Matrix matrix) { masked = new Object[] {bitmap, hierarchy, matrix}; }
    }

    /** Keeps the screenshot recorded last. */
    public static class Recorder {
        public Bitmap recorded;

        public void y(Bitmap bitmap) { recorded = bitmap; }
    }
}
