/*
 * Keeps undo history for makeup edits in a fixed-size ring buffer of UndoState snapshots. The live
 * state sits in currentState outside the buffer; saveState pushes it and records the new products
 * and intensities, and undo pops the previous snapshot back into currentState and reports it
 * through UndoCallback. When the buffer is full, the oldest snapshot is overwritten.
 */
package com.selverel.lakme.makeuppro.common;

import android.util.Log;

import com.selverel.makeup.base.data.ProductsData;

import java.util.LinkedHashSet;

/**
 * Undo Manager
 */
public class UndoManager {
    private static final String TAG = UndoManager.class.getSimpleName();

    private static final int MAX_STATES = 20;

    UndoCallback callback;

    int capacity;
    UndoState[] states;

    UndoState currentState = new UndoState();

    /**
     * lastIndex points at the newest snapshot and stateCount counts valid ones; -1 and 0 mean
     * empty.
     */
    int lastIndex = -1;
    int stateCount = 0;

    public interface UndoCallback {
        void onProductsRestored(LinkedHashSet<ProductsData> products);
        void onIntensitiesRestored(float[] intensities);
    }

    public UndoManager(UndoCallback callback) {
        this(MAX_STATES, callback);
    }

    /**
     * capacity must be at least 1; with 0 the array is empty and the first push throws.
     */
    public UndoManager(int capacity, UndoCallback callback) {
        this.capacity = capacity;
        states = new UndoState[this.capacity];

        if(callback == null) {
            throw new NullPointerException("Must set undo functions");
        }
        this.callback = callback;
    }

    /**
     * Example with capacity 3: four pushes set lastIndex to 0, 1, 2, 0; the fourth overwrites the
     * first, and stateCount stays at 3.
     */
    private void pushState(UndoState state) {
        lastIndex++;
        if (lastIndex >= capacity) {
            lastIndex = 0;
        }

        stateCount++;
        if(stateCount > capacity) {
            stateCount = capacity;
        }

        states[lastIndex] = state;
        Log.d(TAG, "Pushed state. Last index: " + lastIndex + " # states: " + stateCount);
    }


    /**
     * Callers check canUndo first, since popping when empty throws. After the four pushes above, a
     * pop returns the fourth snapshot and moves lastIndex back to 2.
     */
    private UndoState popState() {
        if(stateCount == 0) {
            throw new RuntimeException("Too many pop.");
        }
        UndoState state = states[lastIndex];
        states[lastIndex] = null;

        lastIndex--;
        if(lastIndex < 0) {
            lastIndex = capacity-1;
        }
        stateCount--;

        Log.d(TAG, "Popped state. Last index: " + lastIndex + " # states: " + stateCount);

        return state;
    }

    private UndoState peekState() {
        if(stateCount == 0) {
            return null;
        }
        return states[lastIndex];
    }

    public boolean canUndo() {
        return stateCount > 0;
    }

    /**
     * The existing currentState object goes into the buffer and a copy with the same contents
     * becomes the new current, so later changes to current never alter the pushed snapshot.
     */
    private void snapshotCurrent() {
        UndoState newState = new UndoState();
        newState.copyFrom(currentState);
        pushState(currentState);
        currentState = newState;
    }

    public void saveState(LinkedHashSet<ProductsData> products, float[] intensities) {
        snapshotCurrent();
        currentState.setProducts(products);
        currentState.setIntensities(intensities);
    }

    public void undo() {
        if (canUndo()) {
            Log.d(TAG, "Undo called.");
            UndoState newState = currentState;
            currentState = popState();
        // Products are restored before intensities.
        callback.onProductsRestored(currentState.getProducts());
        callback.onIntensitiesRestored(currentState.getIntensities());
        }
    }

    /**
     * Drops the newest snapshot by making it the current state, without invoking the callbacks.
     */
    public void discardLast() {
        if(!canUndo()) {
            Log.w(TAG, "removeLastUndo called but no undo found");
        } else {
            currentState = popState();
            Log.d(TAG, "Last undo operation was REMOVED");
        }
    }

    /**
     * Clears history and tells the callback to restore a fresh UndoState: no products and every
     * intensity at 0.75.
     */
    public void reset() {
        lastIndex = -1;
        stateCount = 0;

        currentState = new UndoState();
        states = new UndoState[capacity];
        callback.onProductsRestored(currentState.getProducts());
        callback.onIntensitiesRestored(currentState.getIntensities());
    }
}
