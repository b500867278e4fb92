/*
 * Checks that face visibility, once recorded, stays set in UndoManager's current state through
 * later intensity and filter records and through undoing both. The listener does nothing, because
 * only the state is read.
 */
package com.selverel.makeup.base.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoManagerTest {
    @Test public void faceVisibilitySurvivesLaterEditsAndTheirUndo() {
        UndoManager undo = new UndoManager(new UndoManager.UndoListener() {
            public void onUndoStateChanged(UndoManager undoManager) { }
            public void onProductsRestored(UndoManager undoManager, ArrayList<ProductsData> products) { }
        });
        undo.recordFaceVisible(true);

        undo.recordIntensity(0.5f);
        undo.recordFilter("warm", 80);
        // The later records carry the earlier face flag forward.
        assertTrue(undo.current.isFaceVisible());

        undo.undo();
        assertTrue(undo.current.isFaceVisible());
        undo.undo();
        assertTrue(undo.current.isFaceVisible());
        // Once the two later edits are undone, nothing is left to undo.
        assertFalse(undo.canUndo());
    }
}
