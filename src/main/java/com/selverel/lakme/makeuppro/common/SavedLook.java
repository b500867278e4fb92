/*
 * Represents a saved look either by its full layer data or by just its file and display name. The
 * layer constructor insists on exactly 20 product layers and 20 intensities and keeps both given
 * references; the file constructor leaves them null.
 */
package com.selverel.lakme.makeuppro.common;

import com.selverel.makeup.base.data.ProductsData;

import java.io.File;
import java.util.ArrayList;

/**
 * Saved Look
 */
public class SavedLook {
    public File file;
    public String name = "";
    public ArrayList<ArrayList<ProductsData>> productLayers;
    public float[] intensities;
    public SavedLook(ArrayList<ArrayList<ProductsData>> productLayers, float[] intensities){
        if(productLayers.size() != 20 || intensities.length != 20) {
            throw new RuntimeException("SavedLook: product or intensity array lengths incorrect");
        }
        this.productLayers = productLayers;
        this.intensities = intensities;
    }
    public SavedLook(File file, String name ){
        this.file = file;
        this.name = name;
    }
}
