/*
 * Ordered list of product placements, keyed by the product's own layer, the placement layer and
 * the position. Adding a placement first removes an entry with the same key, so the list keeps one
 * entry per key as long as entries are added only through add. getProducts reduces the placements
 * to distinct products.
 */
package com.selverel.makeup.base.data;

import java.util.ArrayList;

public class ProductSelection {
    ArrayList<ProductEntry> entries;
    
    public ProductSelection() {
        entries = new ArrayList<ProductEntry>();
    }

    public void clear() {
        entries.clear();
    }

    /**
     * The cast truncates: a rating of 3.9 becomes intensity 3.
     */
    public void add(ProductsData product, int layer, int index, float rating) {
        remove(product.layer, layer, index);

        ProductEntry entry = new ProductEntry();
        entry.product = product;
        entry.layer = layer;
        entry.position = index;
        entry.intensity = (int) rating;
        entries.add(entry);
    }

    public ProductsData find(int targetLayer, int layer, int position) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            ProductEntry entry = entries.get(i);
            if (entry.product.layer == targetLayer && entry.layer == layer 
                    && entry.position == position) {
                return entry.product;
            }
        }

        return null;
    }

    /**
     * Removes only the first match and returns whether one was found; returning at once also stops
     * the loop from running past the shortened list.
     */
    public boolean remove(int targetLayer, int layer, int position) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            ProductEntry entry = entries.get(i);
            if (entry.product.layer == targetLayer && entry.layer == layer
                    && entry.position == position) {
                entries.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Lists each distinct product once, in first-seen order, using equals to spot duplicates.
     */
    public ArrayList<ProductsData> getProducts() {
        ArrayList<ProductsData> products = new ArrayList<ProductsData>();
        for (ProductEntry productSelection : entries) {
            if (!products.contains(productSelection.product)) {
                products.add(productSelection.product);
            }
        }

        return products;
    }

    public ArrayList<ProductEntry> getEntries() {
        return entries;
    }

    public void copyFrom(ProductSelection other) {
		// shallow copy
        entries = (ArrayList<ProductEntry>) other.entries.clone();
    }

    /**
     * Entries are compared by identity, so two selections match only when they hold the same entry
     * objects in the same order, as they do right after copyFrom.
     */
    public boolean sameAs(ProductSelection other) {
        boolean same = false;
        if (entries.size() == other.entries.size()) {
            same = true;
            int size = other.entries.size();
            for (int i = 0; i < size; ++i) {
                if (entries.get(i) != other.entries.get(i)) {
                    same = false;
                    break;
                }
            }
        }

        return same;
    }
}
