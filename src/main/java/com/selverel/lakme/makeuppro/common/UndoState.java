/*
 * One undo snapshot: the set of applied products plus 20 intensity values that default to 0.75.
 * Setters copy their input into this object, while getters return the live set and array.
 */
package com.selverel.lakme.makeuppro.common;

import com.selverel.makeup.base.data.ProductsData;

import java.util.LinkedHashSet;

/**
 * Historical States
 */
public class UndoState {
    private static final String TAG = UndoState.class.getSimpleName();

    LinkedHashSet<ProductsData> products        = new LinkedHashSet<ProductsData>();
    float[]                     intensities     = new float[20];

    public UndoState() {
        for(int i = 0; i < intensities.length; i++) {
            intensities[i] = 0.75f;
        }
    }

    /**
     * Clears and refills the existing set, so the set object held here stays the same even when
     * given another state's set.
     */
    public void setProducts(LinkedHashSet<ProductsData> products) {
        this.products.clear();
        this.products.addAll(products);
    }

    public void setIntensities(float[] intensities) {
        // Stores a clone so later writes to the caller's array do not reach this snapshot.
        this.intensities = intensities.clone();
    }

    // Copies the contents, not the references
    public void copyFrom(UndoState newState) {
        this.setProducts(newState.products);
        this.setIntensities(newState.intensities);
    }

    public LinkedHashSet<ProductsData> getProducts()
    {
        return products;
    }

    public float[] getIntensities()
    {
        return intensities;
    }

    /**
     * Set equality ignores insertion order, so the same products added in a different order still
     * match.
     */
    public boolean hasSameProducts(UndoState otherState)
    {
        return products.equals(otherState.products);
    }

    /**
     * Compares with exact float equality over this state's array length; the other array must be
     * at least as long.
     */
    public boolean hasSameIntensities(UndoState otherState)
    {
        boolean match = false;
        for (int i=0; i<intensities.length; i++)
        {
            if (intensities[i] != otherState.intensities[i]) return false;
        }
        return true;
    }
}
