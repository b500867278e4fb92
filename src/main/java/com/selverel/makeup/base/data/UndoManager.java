/*
 * Keeps a bounded undo history of MakeupState snapshots in a circular array, plus one live current
 * state that the record methods edit. Each record call first pushes the current state and then
 * continues on a copy of it, so undo can swap the previous snapshot back in. Once the history is
 * full, each new push overwrites the oldest snapshot. The listener hears about restored products
 * when an undo changes the makeup.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class UndoManager {
    public static interface UndoListener {
        void onUndoStateChanged(UndoManager undoManager);

        void onProductsRestored(UndoManager undoManager, ArrayList<ProductsData> products);
    }

    private static final String TAG = UndoManager.class.getSimpleName();
    private static final int DEFAULT_CAPACITY = 20;

    public boolean coalesce;
    UndoListener listener;
    MakeupState current;
    MakeupState[] states;
    /**
     * Index of the newest snapshot in states, or -1 when nothing has been pushed; together with
     * size it forms a ring buffer.
     */
    int top;
    int size;
    int capacity;

    public UndoManager(UndoListener uiController) {
        this(DEFAULT_CAPACITY, uiController);
    }

    public UndoManager(int capacity, UndoListener undoListener) {
        coalesce = false;
        current = new MakeupState();
        top = -1;
        size = 0;
        this.capacity = capacity;
        states = new MakeupState[capacity];
        if (undoListener == null) {
            throw new NullPointerException("Must set undo functions");
        }
        
        listener = undoListener;
    }

    /**
     * With capacity 3, pushes land at 0, 1 and 2 and then wrap to 0, overwriting the oldest
     * snapshot while size stays at 3.
     */
    private void pushState(MakeupState state) {
        top++;
        if (top >= capacity) {
            top = 0;
        }

        size++;
        if (size > capacity) {
            size = capacity;
        }

        states[top] = state;
        Log.d(TAG, "Pushed state. Last index: " + top + " # states: " + size);
    }

    // @pre size > 0
    private MakeupState popState() {
        if (size == 0) {
            throw new RuntimeException("Too many pop.");
        }

        MakeupState state = states[top];
        states[top] = null;

        // Wraps backwards: popping at index 0 moves top to capacity - 1, which after a wrap holds
        // the next older snapshot.
        top--;
        if (top < 0) {
            top = (capacity - 1);
        }

        size--;

        Log.d(TAG, "Popped state. Last index: " + top + " # states: " + size);
        return state;
    }

    private MakeupState peekState() {
        if (size == 0) {
            return null;
        } else {
            return states[top];
        }
    }

    public boolean canUndo() {
        return size > 0;
    }

    /**
     * The old current object goes into the history unchanged and a copy becomes current, so the
     * record calls edit only the copy.
     */
    private void snapshot() {
        MakeupState next = new MakeupState();
        next.copyFrom(current);
        pushState(current);
        current = next;
    }

    public void recordMakeup(MakeupParams[] data, ProductSelection pick) {
        snapshot();

        current.setMakeupParams(data);
        current.setProductSelection(pick);
    }

    public void recordProducts(ArrayList<ProductsData> products) {
        snapshot();
        // After beginCoalesce, this call replaces the copied product list instead of appending to
        // it, and the flag is then cleared.
        if (coalesce) {
            current.clearProducts();
            coalesce = false;
        }
        current.addProducts(products);
    }

    // The next recordProducts call replaces the current products instead of adding to them
    public void beginCoalesce() {
        coalesce = true;
    }

    // Updates the current state without recording an undo step
    public void recordFaceVisible(boolean visible) {
        current.setFaceVisible(visible);
    }

    public void recordBlemishMask(Bitmap bitmap) {
        snapshot();
        current.setBlemishMask(bitmap);
    }

    public void recordIntensity(float intensity) {
        snapshot();
        current.setIntensity(intensity);
    }

    public void recordFilter(String filterName, int filterValue) {
        snapshot();
        current.setFilter(filterName, filterValue);
    }

    /**
     * Each call adds an undo step whose level is one more than the previous state's level.
     */
    public void recordLevelUp() {
        snapshot();
        int level = current.getLevel() + 1;
        current.setLevel(level);
    }

    public void undo() {
        if (canUndo()) {
            Log.d(TAG, "Undo called.");
            MakeupState last = current;
            current = popState();
            
            boolean restore = false;
            // Only a makeup change triggers callbacks: onProductsRestored with the restored
            // products, then onUndoStateChanged. Undoing a step that changed only the mask,
            // intensity, filter or level notifies nobody.
            boolean sameMakeup = last.sameMakeup(current);
            if (!sameMakeup) {
                listener.onProductsRestored(this, current.getProducts());
                restore = true;
            }

            Log.d(TAG, "Same makeup? " + sameMakeup);
            if (restore) {
                listener.onUndoStateChanged(this);
            }
        }
    }

    /**
     * Discards the current state and returns to the newest snapshot without notifying the
     * listener.
     */
    public void removeLastUndo() {
        if (!canUndo()) {
            Log.w(TAG, "removeLastUndo called but no undo found");
            return;
        } else {
            current = popState();
            Log.d(TAG, "Last undo operation was REMOVED");
        }
    }

    public void reset() {
        top = -1;
        size = 0;
        current = new MakeupState();
        states = new MakeupState[capacity];
    }

    public ArrayList<ProductsData> currentProducts() {
        return (current != null) ? current.getProducts() : null;
    }

    public ArrayList<ProductsData> requireProducts() {
        return current.getProducts();
    }
}
