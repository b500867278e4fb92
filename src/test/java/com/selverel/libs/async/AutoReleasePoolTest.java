/*
 * Tests that AutoReleasePool closes the Closeables registered inside runInPool when the pool ends,
 * newest first. A close that throws must neither stop the remaining closes nor escape runInPool.
 */
package com.selverel.libs.async;

import static org.junit.Assert.assertEquals;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AutoReleasePoolTest {
    @Test public void poppingClosesItsItemsNewestFirstEvenWhenOneFails() {
        final List<String> closed = new ArrayList<String>();
        AutoReleasePool.runInPool(new Runnable() {
            public void run() {
                AutoReleasePool.register(item("first", closed, false));
                // This item throws on close; "first" still being closed afterwards proves that
                // closing carries on.
                AutoReleasePool.register(item("second", closed, true));
                AutoReleasePool.register(item("third", closed, false));
            }
        });
        assertEquals(List.of("third", "second", "first"), closed);
    }

    /**
     * Records its name before throwing, so a failing item still shows up in the order.
     */
    static Closeable item(final String name, final List<String> closed, final boolean fails) {
        return new Closeable() {
            public void close() throws IOException {
                closed.add(name);
                if (fails) throw new IOException("close failed");
            }
        };
    }
}
