/*
 * Checks UndoManager as a bounded history of product selections and intensity arrays. Each
 * saveState records a state, undo hands an earlier state to the callback, and reset empties the
 * history. The callback fields keep the last values restored, so the asserts can read them.
 */
package com.selverel.lakme.makeuppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selverel.makeup.base.data.ProductsData;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoManagerTest {
    LinkedHashSet<ProductsData> restored;
    float[] restoredIntensities;

    /**
     * capacity bounds how many states the history keeps.
     */
    UndoManager manager(int capacity) {
        return new UndoManager(capacity, new UndoManager.UndoCallback() {
            public void onProductsRestored(LinkedHashSet<ProductsData> products) { restored = products; }
            public void onIntensitiesRestored(float[] intensities) { restoredIntensities = intensities; }
        });
    }

    /**
     * A 20-entry intensity array whose first entry carries a marker value, so a restored state can
     * be told apart by index 0.
     */
    static float[] level(float v) { float[] a = new float[20]; a[0] = v; return a; }

    @Test public void undoStepsBackThroughSavedStates() {
        UndoManager undo = manager(20);
        LinkedHashSet<ProductsData> one = new LinkedHashSet<ProductsData>();
        one.add(new ProductsData());
        undo.saveState(one, level(0.5f));
        undo.saveState(new LinkedHashSet<ProductsData>(), level(0.8f));
        // Two saves, then two undos: the first brings back the one-product, 0.5 state, and the
        // second brings back an empty selection, after which nothing is left to undo.
        undo.undo();
        assertEquals(1, restored.size());
        assertEquals(0.5f, restoredIntensities[0], 0f);
        undo.undo();
        assertTrue(restored.isEmpty());
        assertFalse(undo.canUndo());
    }

    @Test public void ringKeepsOnlyTheNewestStates() {
        UndoManager undo = manager(3);
        // Five saves into a history of 3: the undos restore the states marked 4, 3 and 2 and then
        // stop, so the last intensity seen is 2.
        for (int i = 1; i <= 5; i++) undo.saveState(new LinkedHashSet<ProductsData>(), level(i));
        int undone = 0;
        while (undo.canUndo()) { undo.undo(); undone++; }
        assertEquals(3, undone);
        assertEquals(2f, restoredIntensities[0], 0f);
    }

    @Test public void resetClearsHistoryAndReportsEmpty() {
        UndoManager undo = manager(20);
        LinkedHashSet<ProductsData> one = new LinkedHashSet<ProductsData>();
        one.add(new ProductsData());
        undo.saveState(one, level(0.5f));
        // reset also reports an empty selection to the callback; nothing else in this test sets
        // restored.
        undo.reset();
        assertFalse(undo.canUndo());
        assertTrue(restored.isEmpty());
    }
}
