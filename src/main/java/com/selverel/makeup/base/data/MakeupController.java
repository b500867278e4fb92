/*
 * Holds the full makeup state for a GL view: one MakeupParams per category, three slow-enhancement
 * values, a filter index and the selected products. Each public mutator edits that state and then
 * calls pushToGl, which posts a runnable that copies every value to the view's native setters on
 * the render thread. findCategory turns a product group, a position or type, and a layer number
 * into a category slot and a colour index. The apply-product, move and intensity calls all go
 * through it and skip inputs it cannot map. Some sub-categories, and intensity changes on FACE,
 * also write into the NOSE slot, depending on blushOverride.
 */
package com.selverel.makeup.base.data;

import android.util.Log;

import com.selverel.lakme.makeuppro.common.LookSettings;
import com.selverel.makeup.base.layout.VirtualMakeoverGLView;

import java.util.ArrayList;

public class MakeupController {

    private final String tag = MakeupController.class.getSimpleName();

    VirtualMakeoverGLView glView;

    /**
     * Indexed by EnhancementIds, so it has three entries, all of which are pushed to GL on every
     * update.
     */
    float[] slowEnhancementValues;
    /**
     * Indexed by CategoryIds; every slot holds a MakeupParams from construction on, and callers
     * update these objects in place rather than replacing them.
     */
    MakeupParams[] layers;
    int filterIndex;
    ProductSelection productList;

    boolean containsFace;

    /**
     * Divisor that links NOSE strength to FACE strength: a FACE strength of 0.7 becomes 0.2 on
     * NOSE.
     */
    private final float faceWidthScale = 3.5f / 1.0f;
    /**
     * When true, sub-category 14 products and FACE intensity changes leave the NOSE slot alone; a
     * sub-category 5 product with a non-zero minValue sets it.
     */
    private boolean blushOverride = false;

    /**
     * Public methods
     */

    public MakeupController(VirtualMakeoverGLView glView) {
        this.glView = glView;
        // Posts its own GL update; it reads only containsFace, so it does not depend on the arrays
        // created below.
        setContainsFace(false);
        slowEnhancementValues = new float[EnhancementIds.COUNT];
        layers = new MakeupParams[CategoryIds.COUNT];
        for (int i = 0; i < CategoryIds.COUNT; ++i) {
            layers[i] = new MakeupParams();
        }
        filterIndex = 0;
        productList = new ProductSelection();
    }

    /**
     * Unlike reset, this keeps the enhancement values, the filter index and blushOverride.
     */
    public void clearLayers() {
        for (int i = 0; i < CategoryIds.COUNT; ++i) {
            layers[i].reset();
        }
        productList.clear();
        defaultMode = LookSettings.DEFAULT_ID;
        mode = 0;
        pushToGl();
    }

    public void reset() {
        for (int i = 0; i < EnhancementIds.COUNT; ++i) {
            this.slowEnhancementValues[i] = 0.f;
        }
        for (int i = 0; i < CategoryIds.COUNT; ++i) {
            layers[i].reset();
        }
        productList.clear();
        filterIndex = 0;
        blushOverride = false;
        defaultMode = LookSettings.DEFAULT_ID;
        mode = 0;
        pushToGl();
    }

    public void setContainsFace(boolean containsFace) {
        // push to gl
        this.containsFace = containsFace;
        // The runnable reads the field when it runs on the render thread, so a later call made
        // before then decides the value that is sent.
        glView.postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                glView.jniSetContainFace(MakeupController.this.containsFace ? 1 : 0);
            }
        });
    }

    public boolean isContainsFace() {
        return containsFace;
    }

    public ArrayList<ProductsData> getProducts() {
        return productList.getProducts();
    }

    public ProductSelection getProductList() {
        return productList;
    }

    /**
     * Returns the live array; edits made through it reach GL only on the next pushToGl.
     */
    public MakeupParams[] getLayers() {
        return layers;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
        pushToGl();
    }

    public void applyMakeupItems(ArrayList<ProductEntry> products) {
        CategoryResult cr;
        for (ProductEntry product : products) {
            // The entry's product layer field serves as the group, its layer as the type argument
            // and its position as the layer argument; unmapped entries are logged and skipped, and
            // one GL push follows the loop.
            cr = findCategory(product.product.layer, product.layer, product.position);
            if (cr.category < 0) {
                Log.e(tag, "Unsupported makeup category");
                continue;
            }
            MakeupParams layer = layers[cr.category];

            // minValue, maxValue and baseValue become type, softness and opacity, the entry's
            // intensity becomes strength, and the mapped index, possibly -1, becomes the colour.
            layer.type = product.product.minValue;
            layer.strength = product.intensity;
            layer.softness = product.product.maxValue;
            layer.opacity = product.product.baseValue;
            layer.color = cr.index;
            productList.add(product.product, product.layer, product.position, product.intensity);
        }
        pushToGl();
    }

    public void applyLayers(MakeupParams[] layers, ProductSelection productList) {
        // Copies into the existing objects; the argument must not have more than CategoryIds.COUNT
        // entries, and slots past its length keep their values.
        for (int i = 0, l = layers.length; i < l; ++i) {
            this.layers[i].copyFrom(layers[i]);
        }
        this.productList.copyFrom(productList);
        pushToGl();
    }

    public void applyProductData(ProductsData product) {
        // Passes the product's opacity, duration and subCategory fields as the position, layer and
        // sub-category arguments.
        applyProduct(product, product.opacity, product.duration, product.subCategory, false);
    }

    public void resetWithProducts(ArrayList<ProductsData> products) {
        // Both calls post a GL update, and each product applied below posts another.
        clearLayers();
        reset();

        for (int i = 0; i < products.size(); ++i) {
            ProductsData product = products.get(i);
            applyProduct(product, product.opacity, product.duration, product.subCategory, false);
        }
    }

    public void replaceProducts(ArrayList<ProductsData> products, boolean overrideBlush) {
        clearLayers();
        reset();

        // Clears the flag first so that only products in this list can set it again. reset above
        // has already cleared it as well.
        if (overrideBlush)
            blushOverride = false;
        for (int i = 0; i < products.size(); ++i) {
            ProductsData product = products.get(i);
            applyProduct(product, product.opacity, product.duration, product.subCategory, overrideBlush);
        }
    }

    public void applyProduct(ProductsData product, int position, int layer, int productSubCat, boolean overrideBlush) {
        CategoryResult cr = findCategory(product.layer, position, layer);
        if (cr.category < 0) {
            Log.e(tag, "Unsupported makeup category");
            return;
        }
        MakeupParams p = layers[cr.category];

        if (cr.category == CategoryIds.SKIN) {
            // For sub-categories 16, 17 and 12, softness and opacity always come from the product;
            // type becomes -1, with strength from size, only when the slot's type is still 0, and
            // otherwise type and strength are kept.
            boolean whiteBlue = productSubCat == 16 || productSubCat == 17 || productSubCat == 12;

            if (whiteBlue) {
                p.softness = product.maxValue;
                p.opacity = product.baseValue;
            }

            if (p.type == 0 && whiteBlue) {
                p.type = -1;
                p.strength = product.size;
            } else if (productSubCat == 18 || productSubCat == 19) {

                p.type = product.minValue;
                p.strength = product.size;
            } else {
                // Like 18 and 19, sub-categories 11, 13 and 10 set type from minValue and strength
                // from size; 15 zeroes softness and opacity, and any other sub-category changes
                // nothing here.
                if (productSubCat == 11 || productSubCat == 13 || productSubCat == 10) {
                    p.type = product.minValue;
                    p.strength = product.size;
                }
                else if (productSubCat == 15) {
                    p.softness = 0f;
                    p.opacity = 0f;
                }
            }
            // SKIN comes only from group 7, which findCategory leaves with index -1, so the colour
            // here is always -1.
            p.color = cr.index;
        } else {
            p.type = product.minValue;
            p.strength = product.size;
            p.softness = product.maxValue;
            p.opacity = product.baseValue;
            p.color = cr.index;

            // Sub-category 5 sets blushOverride from minValue. With minValue 0, NOSE copies FACE's
            // type and FACE strength divided by 3.5, read after this product's own write when the
            // product targets FACE.
            if (productSubCat == 5) {
                MakeupParams blush = layers[CategoryIds.NOSE];
                blushOverride = product.minValue != 0;
                if (product.minValue == 0) {
                    blush.type = layers[CategoryIds.FACE].type;
                    blush.strength = layers[CategoryIds.FACE].strength / faceWidthScale;
                }
            }

            // Add some of base foundation colour to nose
            if (productSubCat == 14) {
                // When blushOverride is false, NOSE gets minValue as type, size / 2.8 as strength
                // (0.56 gives 0.2) and the FOUNDATION_1 colour, index 14.
                if (!blushOverride) {
                    MakeupParams blush = layers[CategoryIds.NOSE];
                    blush.type = product.minValue;
                    blush.strength = product.size / 2.8f;
                    blush.color = ProductIds.FOUNDATION_1;
                }
            }
        }
        // A negative productId drops the selection entry instead of adding one; the layer values
        // written above remain.
        if (product.productId < 0) {
            productList.remove(product.layer, position, layer);
        } else {
            productList.add(product, position, layer, product.size);
        }

        pushToGl();
    }

    /**
     * enhancement must be 0 to 2, the EnhancementIds range, or the array store throws.
     */
    public void setSlowEnhancement(int enhancement, float value) {
        this.slowEnhancementValues[enhancement] = value;
        pushToGl();
    }

    public void moveProduct(int product, int to, int from) {
        // Tries layer numbers 1 to 4; for each mapped source slot it snapshots the params before
        // resetting them, because the target may be the same slot.
        for (int i = 1; i <= 4; ++i) {
            CategoryResult r0 = findCategory(product, from, i);
            CategoryResult r1 = findCategory(product, to, i);
            if (r0.index < 0 || r0.category < 0)
                continue;
            MakeupParams l0 = layers[r0.category];
            MakeupParams copy = l0.copy();
            l0.reset();
            ProductsData p = productList.find(product, from, i);
            productList.remove(product, from, i);
            // Without a selection entry or a mappable target, the source stays cleared. For
            // example, a group 2 product moved from position 1 to 3 maps both ends to LIPS, so
            // that slot is restored with the LIPSTICK_3 colour; layers 2 to 4 map to nothing and
            // are skipped.
            if (p == null || r1.index < 0 || r1.category < 0)
                continue;
            MakeupParams l1 = layers[r1.category];
            l1.copyFrom(copy);

            l1.color = r1.index;
            productList.add(p, to, i, l1.strength);
        }
        pushToGl();
    }

    public void setLayerIntensity(int product, int position, int layer, float intensity) {
        CategoryResult cr = findCategory(product, position, layer);
        if (cr.category < 0) {
            Log.e(tag, "Unsupported makeup category");
            return;
        }
        layers[cr.category].strength = intensity;
        // With FACE and no blushOverride, NOSE follows at a 3.5 divisor: an intensity of 0.7 sets
        // NOSE to 0.2.
        if (cr.category == CategoryIds.FACE && !blushOverride) {
            layers[CategoryIds.NOSE].strength = intensity / faceWidthScale;
        }
        pushToGl();
    }

    /**
     * GL transfer methods
     */

    int defaultMode = LookSettings.DEFAULT_ID;
    int mode = 0;

    public void pushToGl() {
        if (glView == null)
            throw new NullPointerException("Reference to mGLView is null.");

        // Values are read when the runnable executes on the render thread, so it sends the state
        // current at that moment, not at posting time.
        glView.postOnRenderThread(new Runnable() {
            @Override
            public void run() {
                {
                    for (int i = 0; i < EnhancementIds.COUNT; ++i) {
                        glView.jniSetSlowEnhancementValue(i, slowEnhancementValues[i]);
                    }
                }
                for (int i = 0; i < CategoryIds.COUNT; ++i) {
                    MakeupParams p = layers[i];

                    int type = p.type;
                    // For example, a type of -1, with all bits set, is sent as 0x00FFFFFF, or
                    // 16777215, while strength is below 0.01; the stored type is not changed.
                    if (p.strength < 0.01) {
                        // clear the top byte of the type when the strength is negligible
                        type = type & 0x00FFFFFF;
                    }
                    glView.jniSetMakeupValues(i, type, p.strength, p.softness, p.opacity, p.color);

                }
                glView.jniSetFilterIndex(filterIndex);
            }
        });
    }

    /**
     * Statics
     */
    public static class ProductIds {
        /**
         * Values follow declaration order from 0 because the counter initialiser runs first:
         * EYESHADOW_1 is 0, FOUNDATION_1 is 14 and SPARE_5 is 30; reordering lines renumbers them.
         */
        static int counter = 0;
        public static final int EYESHADOW_1 = counter++;
        public static final int EYESHADOW_2 = counter++;
        public static final int EYESHADOW_3 = counter++;
        public static final int EYESHADOW_4 = counter++;
        public static final int EYELINER = counter++;
        public static final int MASCARA = counter++;
        public static final int BLUSH_1 = counter++;
        public static final int BLUSH_2 = counter++;
        public static final int BLUSH_3 = counter++;
        public static final int BLUSH_4 = counter++;
        public static final int LIPSTICK_1 = counter++;
        public static final int LIPSTICK_2 = counter++;
        public static final int LIPSTICK_3 = counter++;
        public static final int LIPSTICK_4 = counter++;
        public static final int FOUNDATION_1 = counter++;
        public static final int FOUNDATION_2 = counter++;
        public static final int FOUNDATION_3 = counter++;
        public static final int FOUNDATION_4 = counter++;
        public static final int HIGHLIGHT = counter++;
        public static final int CONTOUR = counter++;
        public static final int BRONZER = counter++;
        public static final int EYEBROW = counter++;
        public static final int LASH = counter++;
        public static final int PRIMER = counter++;
        public static final int SPARE_1 = counter++;
        public static final int SPARE_2 = counter++;
        public static final int SPARE_3 = counter++;
        public static final int SPARE_4 = counter++;
        public static final int BROW_1 = counter++;
        public static final int BROW_2 = counter++;
        public static final int SPARE_5 = counter++;
    }

    /**
     * Statics
     */
    public static class CategoryIds {

        /**
         * The same counting scheme: SKIN is 0, FACE is 2, NOSE is 13, BROW_SHAPE is 21, and COUNT
         * ends at 22, which sizes the layers array and the GL loop.
         */
        static int counter = 0;
        public static final int SKIN = counter++;
        public static final int EYE_SHADOW = counter++;
        public static final int FACE = counter++;
        public static final int EYELINER = counter++;
        public static final int MASCARA = counter++;
        public static final int LASH_LEFT = counter++;
        public static final int LASH_RIGHT = counter++;
        public static final int LASH_BOTH = counter++;
        public static final int HAIR = counter++;
        public static final int TEETH = counter++;
        public static final int BLUSH = counter++;
        public static final int LIPS = counter++;
        public static final int CONTOUR = counter++;
        public static final int NOSE = counter++;
        public static final int LIP_LINER = counter++;
        public static final int LIP_GLOSS = counter++;
        public static final int BROW_LEFT = counter++;
        public static final int BROW_RIGHT = counter++;
        public static final int BROW_BOTH = counter++;
        public static final int SHADOW_LEFT = counter++;
        public static final int SHADOW_RIGHT = counter++;
        public static final int BROW_SHAPE = counter++;
        public static final int COUNT = counter++;
    }

    public static class EnhancementIds {
        /**
         * SMOOTHING is 0, WHITENING 1, SHARPENING 2 and COUNT 3.
         */
        static int counter = 0;
        public static final int SMOOTHING = counter++;
        public static final int WHITENING = counter++;
        public static final int SHARPENING = counter++;
        public static final int COUNT = counter++;
    }

    public static class CategoryResult {
        /**
         * A value of -1 in either field means findCategory found no mapping; callers check
         * category, and moveProduct checks index too.
         */
        public int category = -1;
        public int index = -1;
    }

    // Maps a product layer, type and layer index to a GL category and a product index.
    public static CategoryResult findCategory(int product, int type, int layer) {
        CategoryResult result = new CategoryResult();

        if (product == 0) {
            if (type == 1) {
                result.index = ProductIds.FOUNDATION_1;
                if (layer == 1)
                    result.category = CategoryIds.NOSE;
            } else if (type == 2) {
                result.index = ProductIds.FOUNDATION_2;
                if (layer == 1)
                    result.category = CategoryIds.LIP_LINER;
                else if (layer == 2)
                    result.category = CategoryIds.LIP_GLOSS;
            } else if (type == 3) {
                result.index = ProductIds.FOUNDATION_3;
                if (layer == 1)
                    result.category = CategoryIds.BROW_LEFT;
                else if (layer == 2)
                    result.category = CategoryIds.BROW_RIGHT;
                else if (layer == 3)
                    result.category = CategoryIds.BROW_BOTH;
            } else if (type == 4) {
                result.index = ProductIds.FOUNDATION_4;
                if (layer == 1)
                    result.category = CategoryIds.SHADOW_LEFT;
                else if (layer == 2)
                    result.category = CategoryIds.SHADOW_RIGHT;
            }
        } else if (product == 1 && type <= 99) {
            // Group 1 maps only layer 1 with a type up to 99; types 1 to 10 pick their own index,
            // and any other type, 0 or 11 for example, falls back to BLUSH_1, all in the BLUSH
            // category.
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.BLUSH_1;
                } else if (type == 2) {
                    result.index = ProductIds.BLUSH_2;
                } else if (type == 3) {
                    result.index = ProductIds.BLUSH_3;
                } else if (type == 4) {
                    result.index = ProductIds.BLUSH_4;
                } else if (type == 5) {
                    result.index = ProductIds.HIGHLIGHT;
                } else if (type == 6) {
                    result.index = ProductIds.CONTOUR;
                } else if (type == 7) {
                    result.index = ProductIds.BRONZER;
                } else if (type == 8) {
                    result.index = ProductIds.EYEBROW;
                } else if (type == 9) {
                    result.index = ProductIds.LASH;
                } else if (type == 10) {
                    result.index = ProductIds.PRIMER;
                } else {
                    result.index = ProductIds.BLUSH_1;

                }

                result.category = CategoryIds.BLUSH;
            }
        } else if (product == 2 && type <= 4) {
            // Group 2 with type 0 on layer 1 still maps to LIPS, but with index -1.
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.LIPSTICK_1;
                } else if (type == 2) {
                    result.index = ProductIds.LIPSTICK_2;
                } else if (type == 3) {
                    result.index = ProductIds.LIPSTICK_3;
                } else if (type == 4) {
                    result.index = ProductIds.LIPSTICK_4;
                }
                result.category = CategoryIds.LIPS;
            }
        } else if (product == 3) {
            // Groups 3, 5, 6, 7 and 8 ignore type and layer and set no index.
            result.category = CategoryIds.CONTOUR;
        } else if (product == 4) {
            // Group 4 uses type 0, 1 or 2 to choose the lash side; any other type leaves it
            // unmapped.
            if (type == 0)
                result.category = CategoryIds.LASH_LEFT;
            if (type == 1)
                result.category = CategoryIds.LASH_RIGHT;
            if (type == 2)
                result.category = CategoryIds.LASH_BOTH;
        } else if (product == 5) {
            result.category = CategoryIds.HAIR;
        } else if (product == 6) {
            result.category = CategoryIds.TEETH;
        } else if (product == 7) {
            result.category = CategoryIds.SKIN;
        } else if (product == 8) {
            result.category = CategoryIds.FACE;
        } else if (product == 9 && type <= 4) {
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.EYESHADOW_1;
                } else if (type == 2) {
                    result.index = ProductIds.EYESHADOW_2;
                } else if (type == 3) {
                    result.index = ProductIds.EYESHADOW_3;
                } else if (type == 4) {
                    result.index = ProductIds.EYESHADOW_4;
                }
                result.category = CategoryIds.EYE_SHADOW;
            }
        } else if (product == 10 && type <= 1) {
            // For groups 10 and 11, type 0 maps the category with index -1, and type 1 adds the
            // index.
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.EYELINER;
                }
                result.category = CategoryIds.EYELINER;
            }
        } else if (product == 11 && type <= 1) {
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.MASCARA;
                }
                result.category = CategoryIds.MASCARA;
            }
        } else if (product == 9 && type <= 4) {
            if (layer == 1) {
                if (type == 1) {
                    result.index = ProductIds.EYESHADOW_1;
                } else if (type == 2) {
                    result.index = ProductIds.EYESHADOW_2;
                } else if (type == 3) {
                    result.index = ProductIds.EYESHADOW_3;
                } else if (type == 4) {
                    result.index = ProductIds.EYESHADOW_4;
                }
                result.category = CategoryIds.EYE_SHADOW;
            }
        }

        // Checked after the chain, which has no group 12 branch; types 1 and 2 give BROW_1 (28)
        // and BROW_2 (29), and other types up to 99 give only the BROW_SHAPE category.
        if (product == 12 && type <= 99) {
            if (layer == 1) {
                if (type == 1) {

                    result.index = ProductIds.BROW_1;
                } else if (type == 2) {

                    result.index = ProductIds.BROW_2;
                }
                result.category = CategoryIds.BROW_SHAPE;
            }
        }

        return result;
    }
}
