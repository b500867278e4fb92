/*
 * Keeps, for each thread, a stack of frames that collect Closeable objects and close them when
 * their frame is popped. push opens a frame on the calling thread's stack and returns its depth,
 * and register adds an item to the top frame. pop(depth) closes every frame from the top down to
 * that depth, and each frame closes its items last-registered first. runInPool and wrap bracket a
 * Runnable with push and pop. ReleasePool takes a depth in its constructor, so closing it on the
 * thread that made it pops back to that point.
 */
package com.selverel.libs.async;

import java.io.Closeable;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;

public class AutoReleasePool {

    /**
     * Each thread gets its own PoolStack, created on first use by current(), so pools on different
     * threads never share frames.
     */
    static ThreadLocal<PoolStack> pools = new ThreadLocal<PoolStack>();

    private static PoolStack current() {
        PoolStack stack = pools.get();
        if (stack == null) {
            pools.set(new PoolStack());
            stack = pools.get();
        }
        return stack;
    }

    /**
     * Returns the frame count before the new frame is added, e.g. 0 on a fresh thread, so pop with
     * that value removes this frame and any frame pushed after it.
     */
    public static int push() {
        return current().push();
    }

    public static void pop(int depth) {
        current().popTo(depth);
    }

    /**
     * If no frame has been pushed, the item goes into a frame created at depth 0, which is closed
     * only by a pop to 0.
     */
    public static void register(Closeable item) {
        current().add(item);
    }

    public static void runInPool(Runnable runnable) {
        int depth = AutoReleasePool.push();
        try {
            runnable.run();
        } finally {
            AutoReleasePool.pop(depth);
        }
    }

    public static Runnable wrap(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                runInPool(runnable);
            }
        };
    }

    public static ReleasePool createPool() {
        return new ReleasePool();
    }

    static class PoolFrame implements Closeable {
        LinkedList<Closeable> items = new LinkedList<Closeable>();

        public void add(Closeable item) {
            items.add(item);
        }

        @Override
        public void close() {
            while (!items.isEmpty()) {
                // Items are closed in reverse order of registration.
                IOUtils.closeQuietly(items.removeLast());
            }
        }
    }

    static class PoolStack implements Closeable {
        LinkedList<PoolFrame> frames = new LinkedList<PoolFrame>();

        PoolFrame topFrame() {
            if (frames.size() == 0) {
                push();
            }
            return frames.get(frames.size() - 1);
        }

        public void add(Closeable item) {
            topFrame().add(item);
        }

        public int push() {
            int depth = frames.size();
            frames.add(new PoolFrame());
            return depth;
        }

        public void popTo(int depth) {
            while (frames.size() > depth) {
                IOUtils.closeQuietly(frames.remove(frames.size() - 1));
            }
        }

        @Override
        public void close() {
            popTo(0);
        }

    }

    public static class ReleasePool implements Closeable, Runnable {
        int depth;
        Thread ownerThread;
        Throwable creationTrace;
        boolean open = true;

        public ReleasePool() {
            try {
                // Throwing and catching records the creating call stack, which the errors below
                // attach as their cause.
                throw new RuntimeException("AutoClose pool created");
            } catch (RuntimeException e) {
                creationTrace = e;
            }
            depth = AutoReleasePool.push();
            ownerThread = Thread.currentThread();
        }

        @Override
        public void close() {
            if (!open) {
                return;
            }
            if (!ownerThread.equals(Thread.currentThread())) {
                throw new RuntimeException("Pool should not be used on other threads",
                        creationTrace);
            }
            AutoReleasePool.pop(depth);
            open = false;
        }

        @Override
        public void finalize() throws Throwable {
            if (open) {
                throw new RuntimeException("You forgot to close an autorelease pool",
                        creationTrace);
            }
            close();
            super.finalize();
        }

        @Override
        public void run() {
            close();
        }

    }
}
