/*
 * Pairs a per-handle closed flag with a count shared by all handles to one value. cloneOf adds a
 * handle and close removes one, and the releaser runs on the close that brings the count to 0.
 */
package reference;

import java.io.Closeable;

/**
 * A counted handle to a shared value. Each handle is closed once; when the last handle to the
 * value is closed, the value is released (a Bitmap is recycled).
 */
public final class SharedRef<T> implements Closeable {

    /** Frees the value once no handle refers to it any more. */
    public interface Releaser<T> {
        void release(T value);
    }

    private static final class Shared<T> {
        final T value;
        final Releaser<T> releaser;
        /**
         * Starts at 1 for the handle the public constructor makes.
         */
        int count = 1;

        Shared(T value, Releaser<T> releaser) {
            this.value = value;
            this.releaser = releaser;
        }
    }

    private final Shared<T> shared;
    private boolean closed;

    /** The first handle to value; releaser runs when the last handle is closed. */
    public SharedRef(T value, Releaser<T> releaser) {
        this(new Shared<>(value, releaser));
    }

    private SharedRef(Shared<T> shared) {
        this.shared = shared;
    }

    public synchronized T get() {
        if (closed) {
            throw new IllegalStateException("reference already closed");
        }
        return shared.value;
    }

    /** A new handle to the same value, or null when ref is null or already closed. */
    public static <T> SharedRef<T> cloneOf(SharedRef<T> ref) {
        if (ref == null) {
            return null;
        }
        // Locks the handle and then the shared record, so a handle cannot be closed halfway
        // through being cloned.
        synchronized (ref) {
            if (ref.closed) {
                return null;
            }
            synchronized (ref.shared) {
                ref.shared.count++;
            }
            return new SharedRef<>(ref.shared);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // A second close of the same handle does nothing, so the count drops once per handle.
            if (closed) {
                return;
            }
            closed = true;
        }
        boolean last;
        synchronized (shared) {
            last = --shared.count == 0;
        }
        // The releaser runs outside both locks. E.g. one handle plus one clone gives count 2, and
        // release happens on the second close; a null releaser leaves the value alone.
        if (last && shared.releaser != null) {
            shared.releaser.release(shared.value);
        }
    }

    public static void closeQuietly(SharedRef<?> ref) {
        if (ref != null) {
            ref.close();
        }
    }
}
