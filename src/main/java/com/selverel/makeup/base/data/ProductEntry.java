/*
 * Record of one chosen product, placed at a layer and a position, with an integer intensity.
 */
package com.selverel.makeup.base.data;

public class ProductEntry {
    public ProductsData product;
    public int layer;
    public int position;
    public int intensity 	;
    public int index;
}
