/*
 * Holds the in-memory catalog of makeup products and looks read from JSON arrays, the current
 * product selection, and saved photos found on external storage. loadProducts must run before
 * loadLooks, because look entries resolve product ids through the id-to-position map that
 * loadProducts fills. Selections pass through applyAt and removeAt, which keep productsByArea,
 * selectedByCategory and selectedProducts in step and then report to the single CatalogListener.
 * setSelection and syncSelection reduce a target set to removals and additions through those same
 * paths, and the UndoManager calls back into setSelection when it restores a state. Static helpers
 * map a category number to facial areas and sort product lists by color distance, brightness or
 * finish.
 */
package com.selverel.lakme.makeuppro.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.selverel.makeup.base.data.ProductsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UndoManager.UndoCallback so the UndoManager built in initialize can push restored
 * product sets and intensities back into this catalog.
 */
public class ProductCatalog implements UndoManager.UndoCallback {
    final static String TAG = ProductCatalog.class.getSimpleName();
    /**
     * Reference colors for grouping shades; colorFamilyOf in sortByShade reads the packed rgb of
     * these constants by ordinal, so their order matters.
     */
    public enum ColorFamily {
        PINK("Pink", Color.rgb(255,0,150)),
        RED("Red", Color.rgb(255,0,0)),
        BROWN("Brown", Color.rgb(165, 42, 40)) ;

        private String label;
        private int rgb;

        ColorFamily(String label, int rgb) {
            this.label = label;
            this.rgb = rgb;
        }
    }

    /**
     * Ordinals of these constants index the outer list of productsByArea, and getCategoryAreas
     * returns ordinals, so initialize builds exactly one inner list per constant to keep every
     * ordinal a valid index.
     */
    public enum FacialArea {
        EYE_SHADOWS,
        EYE_LINERS,
        EYE_KOHL_KAJAL,
        EYE_MASCARA,
        EYE_BROWS,
        LIP_LIPSTICKS,
        LIP_LIPGLOSS,
        LIP_LIPLINER,
        FACE_FOUNDATION,
        FACE_CONCEALER,
        FACE_COMPACT,
        FACE_BLUSH,
        FACE_BRONZER,
        FACE_HIGHLIGHTER,
        SKIN
    }

    /**
     * Passed as the untyped origin argument of listener callbacks; UNDO_MANAGER_UI tags selection
     * changes replayed by onProductsRestored.
     */
    public enum ChangeOrigin {
        PRODUCTS_USED_LAYOUT,
        UNDO_MANAGER_UI,
        MAIN_MENU_RESET
    }

    /**
     * Only onIntensitiesRestored passes this constant, so a listener checking for undo-driven
     * changes sees ChangeOrigin.UNDO_MANAGER_UI for products but ChangeSource.UNDO_MANAGER_UI for
     * intensities.
     */
    public enum ChangeSource {
        UNDO_MANAGER_UI
    }

    /**
     * Each callback is called synchronously by the mutating method after the catalog's own lists
     * are updated, with the caller's origin passed through unchanged so a view can tell which
     * changes it started.
     */
    public interface CatalogListener {
        public void onPhotoAdded(SavedLook look, Object origin);
        public void onPhotoRemoved(SavedLook look, Object origin);
        public void onProductsApplied(ArrayList<ProductsData> product, Object origin);
        public void onIntensitiesApplied(float[] intensities, Object origin);
        public void onProductsRemoved(ArrayList<ProductsData> product, Object origin);
    }

    // list of all available products (obtained from JSON at startup)
    ArrayList<ProductsData> products;

    // the same collection with entries segregated by category
    ArrayList<ArrayList<ProductsData>> productsByCategory;

    // the selected products, segregated by category
    ArrayList<ArrayList<ProductsData>> selectedByCategory;

    // outer list is indexed by FacialArea enum constants
    ArrayList<ArrayList<ProductsData>> productsByArea;

    // direct access to selected products via Set
    LinkedHashSet<ProductsData> selectedProducts;

    // manages undo/redo ops
    UndoManager selection;


    // LOOKS stuff
    ArrayList<LookSettings> looks;
    /**
     * Filled by loadLooks with every parsed look, in the same order as looks.
     */
    ArrayList<LookSettings> favoriteLooks;
    /**
     * One set per tag index from LookSettings.Kind; a look sits in every set whose yes-flag it
     * carries, and LinkedHashSet keeps insertion order and drops repeated adds of the same look.
     */
    ArrayList<LinkedHashSet<LookSettings>> looksByTag;
    /**
     * lookHistory and pathHistory are emptied by loadLooks; lookHistory's size is exposed through
     * getLookHistorySize.
     */
    Stack<LookSettings> lookHistory;
    Stack<String> pathHistory;
    Stack<ProductsData> productHistory;


    //Saved Looks
    ArrayList<SavedLook> photos;

    // key: product.id  value: index in products array
    private HashMap<Integer,Integer> productIndexById;
    private HashMap<Integer,Integer> shadeIndexById;

    /**
     * Supplies the asset manager and the private file input used by both loaders and by the
     * asset-path helpers.
     */
    Context context;
    /**
     * May stay null until setListener is called; applyAt, removeAt, addPhoto and removePhoto check
     * it before calling.
     */
    CatalogListener listener;

    /**
     * All collections are built by initialize, so a new catalog is empty until loadProducts,
     * loadLooks or loadPhotos run.
     */
    public ProductCatalog(Context context) {
        this.initialize(context);
    }

    /**
     * Creates data structures for organizing and searching products.
     */
    void initialize(Context context) {
        this.context = context;
        products = new ArrayList<>();

        productsByCategory = new ArrayList<>();
        // Twenty category lists cover the category numbers 0 through 19 handled by
        // getCategoryAreas; a subCategory of 20 or more would make productsByCategory.get throw
        // IndexOutOfBoundsException.
        for (int index = 0; index < 20; index++) {
            productsByCategory.add(new ArrayList<ProductsData>());
        }

        selectedByCategory = new ArrayList<>();
        for (int index = 0; index < 20; index++) {
            selectedByCategory.add(new ArrayList<ProductsData>());
        }

        productsByArea = new ArrayList<>();
        // One list per FacialArea constant so an ordinal can index it directly.
        for (int index = 0; index < FacialArea.values().length; index++) {
            productsByArea.add(new ArrayList<ProductsData>());
        }

        selectedProducts = new LinkedHashSet<>();
        // Passing this registers the catalog as the UndoManager's callback, so restores re-enter
        // through onProductsRestored and onIntensitiesRestored.
        selection = new UndoManager(this);

        looks = new ArrayList<>();
        favoriteLooks = new ArrayList<>();
        looksByTag = new ArrayList<>();
        // Creates Kind.ITEM_SIX sets; loadLooks indexes them with BRIDAL, WORK, DAYTIME and
        // NIGHT_OUT, and getLooksByTag with any caller-supplied tag below that count.
        for (int index = 0; index < LookSettings.Kind.ITEM_SIX; index++) {
            looksByTag.add(new LinkedHashSet<LookSettings>());
        }

        photos = new ArrayList<>();
        productIndexById = new HashMap<>();
        shadeIndexById = new HashMap<>();

        lookHistory = new Stack<>();
        productHistory = new Stack<>();
        pathHistory = new Stack<>();
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void setListener(CatalogListener listener) {
        this.listener = listener;
    }

    public UndoManager getSelection() {
        return selection;
    }

    public void loadPhotos() {

        // Scans one subfolder of the public Pictures directory; only files whose names contain the
        // fixed marker text become SavedLook entries, each announced through addPhoto with this
        // catalog as origin.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lakme");
        File [] files;
        if(dir!=null){
            files=dir.listFiles();
            // listFiles returns null when the folder is missing or cannot be listed, which leaves
            // photos unchanged.
            if(files!=null){
                for(int i=0;i<files.length;i++){
                    if (files[i].getName().contains("Makeup Pro")) {
                        this.addPhoto(new SavedLook(files[i],files[i].getName()), this);

                    }
                }
            }
        }


    }

    /**
     * Loads the product JSON file. If the filepath starts with "ralnedex/" it is assumed to
     * be in the assets folder. Otherwise, it is assumed to be in the local files storage.
     *
     * @param filepath path to the target JSON file
     */
    public void loadProducts(String filepath) {
        // Only the master list, the id map and the per-category lists are reset; productsByArea,
        // selectedByCategory and selectedProducts keep whatever they held.
        products.clear();
        productIndexById.clear();
        for (ArrayList<ProductsData> categoryProducts : productsByCategory) {
            categoryProducts.clear();
        }

        // This local array shadows the products field, so the field is reached as this.products
        // further down.
        JSONArray products = null;

        try {
            // The "ralnedex/" prefix selects assets; otherwise the app's private files are used. Any
            // exception leaves products null, which is logged below.
            if (filepath.startsWith("ralnedex/")) {
                InputStream is = context.getAssets().open(filepath);
                try {
                    products = JsonUtils.readJsonArray(is);
                } finally {
                    is.close();
                }
            } else {
                FileInputStream is = context.openFileInput(filepath);
                try {
                    products = JsonUtils.readJsonArray(is);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (products == null) {
            Log.e(TAG, "LoadProducts: failed to read from JSON");
        } else {
            // Each entry is parsed in its own try, so a malformed entry is logged and skipped
            // while the rest still load.
            for (int index = 0; index < products.length(); index++) {
                try {
                    JSONObject productObject = products.getJSONObject(index);

                    ProductsData product = new ProductsData();
                    // Keys map onto fields by the code, not by matching names: product_name fills
                    // brand, shade_name fills description, sku fills title, ean fills sku and
                    // product_recommendation fills sizeClass. Example: brand Velvet with shade
                    // Rose gives the name "Velvet - Rose", and a missing shade gives just
                    // "Velvet".
                    product.productId = productObject.getInt("product_id");
                    product.brand = productObject.getString("product_name");
                    try {
                        product.description = productObject.getString("shade_name");
                    } catch (JSONException e) {
                        // if the description isn't present, set it to empty string
                        product.description = "";
                    }
                    // if the description isn't empty, append it to the name
                    product.name = product.description.isEmpty() ? product.brand : product.brand + " - " + product.description;
                    product.imageUrl = productObject.getString("image_url");
                    // minValue receives an opaque packed color from r, g and b, and every sort
                    // helper reads a product's color from this field; gloss and glitter go into
                    // maxValue and baseValue.
                    product.minValue = Color.argb(255,
                            productObject.getInt("r"),
                            productObject.getInt("g"),
                            productObject.getInt("b"));
                    product.maxValue = productObject.getInt("gloss");
                    product.baseValue = productObject.getInt("glitter");
                    // parseSubCategory returns -1 for category text it does not recognize, which
                    // keeps the product out of every list below.
                    product.subCategory = ProductsData.parseSubCategory(productObject.getString("category"));
                    product.layer = ProductsData.mapToLayer(product.subCategory);
                    product.price = productObject.getInt("price");
                    // colorIndex holds the finish code derived from texture and subcategory, and
                    // finishRank in sortByShade ranks products by it.
                    product.colorIndex = ProductsData.parseFinish(productObject.getString("texture"), product.subCategory);

                    // these fields are not present in all of the products
                    try {
                        product.title = productObject.getString("sku");
                    } catch (JSONException e) {
                        product.title = "";
                    }

                    try {
                        product.sku = productObject.getString("ean");
                    } catch (JSONException e) {
                        product.sku = "";
                    }

                    try {
                        // -1 marks a product with no recommendation; getRecommendedProduct
                        // resolves this field as another product's id.
                        product.sizeClass = productObject.getInt("product_recommendation");
                    } catch (JSONException e) {
                        product.sizeClass = -1;
                    }

                    product.priority = 0;
                    product.flags = 0;


                    // only care about categories we support
                    if (product.subCategory != -1) {
                        // The stored position is the index just appended, size minus one; for
                        // example the third accepted product maps to 2. A repeated product_id
                        // overwrites the earlier mapping while both products stay in the lists.
                        productsByCategory.get(product.subCategory).add(product);
                        this.products.add(product);
                        productIndexById.put(new Integer(product.productId), new Integer(this.products.size() - 1));
                    } else {
                        Log.d(TAG, "Product category not supported for: " + product.productId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Treats product.sizeClass as the id of another product and resolves it through
     * productIndexById to a position in products, so it relies on loadProducts having filled that
     * map.
     */
    public ProductsData getRecommendedProduct(ProductsData product) {
        int index = productIndexById.get(product.sizeClass);
        return this.products.get(index);
    }

    public ArrayList<ProductsData> getProducts() {
        return this.products;
    }

    /**
     * Returns the live list, not a copy; subCategory must be 0 to 19.
     */
    public ArrayList<ProductsData> getProductsByCategory(int subCategory) {
        return this.productsByCategory.get(subCategory);
    }

    /**
     * Uses indexOf, so matching goes through ProductsData.equals, and returns -1 when the product
     * is not in its category list.
     */
    public int indexInCategory(ProductsData product) {
        return this.productsByCategory.get(product.subCategory).indexOf(product);
    }

    /**
     * Looks for another instance of the given product within its category.
     *
     * @param product the other instance of the product we're looking for
     * @return the index of the found product, or -1 if not found
     */
    public int findShadeIndex(ProductsData product) {
        // Matching uses isSameProduct rather than equals, so a product object parsed or built
        // elsewhere can still be mapped to a position here; the first matching position wins.
        ArrayList<ProductsData> products = productsByCategory.get(product.subCategory);
        for (int index = 0; index < products.size(); index++) {
            if (product.isSameProduct(products.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each product is applied on its own, in list order, so a later product on the same area
     * displaces an earlier one unless animate keeps same-category occupants.
     */
    public void applyProducts(ArrayList<ProductsData> products, boolean animate, Object origin) {
        for (ProductsData product : products) {
            int category = product.subCategory;
            int index = indexInCategory(product);
            applyAt(category, index, animate, origin);
        }
    }

    /**
     * Applies without animate, so any product already on the target areas is removed first.
     */
    public void applyProduct(ProductsData product, Object origin) {
        int category = product.subCategory;
        int index = indexInCategory(product);
        applyAt(category, index, false, origin);

    }

    /**
     * Puts the product at the given position of a category onto each of its facial areas, first
     * removing an area's occupant unless animate is set and the occupant shares the category.
     * Example: applying a second lipstick (category 1) with animate true leaves the first on
     * LIP_LIPSTICKS and appends the new one; with animate false removeAt clears the area before
     * the new one is added.
     */
    public void applyAt(int category, int index, boolean animate, Object origin) {
        int areas[] = getCategoryAreas(category);

        // get the set of selectedByCategory including just the single product at this index
        ArrayList<ProductsData> products = new ArrayList<ProductsData>();
        products.add(getProductsByCategory(category).get(index));

        for (int k = 0; k < areas.length; k++) {
            // check if non-empty
            ArrayList<ProductsData> productsInArea = productsByArea.get(areas[k]);
            if (!productsInArea.isEmpty()) {
                // With more than one occupant, removeAt is asked to drop every product of the
                // occupant's category from the selection rather than just the first occupant.
                Boolean isMultiple = productsInArea.size() > 1;
                int occupantCategory = productsInArea.get(0).subCategory;

                // the occupant is kept only when animating within its own category,
                // otherwise it is removed
                Boolean exclude = animate && occupantCategory == category;

                if (!exclude) {
                    // removeAt empties every area of the occupant category, which includes this
                    // one, and notifies the listener before the new product is added below.
                    removeAt(occupantCategory, indexInCategory(productsInArea.get(0)), isMultiple, origin);
                }
            }

            productsByArea.get(areas[k]).addAll(products);
        }

        // The category list and the set are updated once, after all areas, and the listener fires
        // last so views see the finished state.
        selectedByCategory.get(category).addAll(products);
        selectedProducts.addAll(products);

        if (this.listener != null) {
            this.listener.onProductsApplied(products, origin);
        }
    }

    public LinkedHashSet<ProductsData> getSelectedProducts() {
        return selectedProducts;
    }

    public ArrayList<ArrayList<ProductsData>> getSelectedByCategory() {
        return selectedByCategory;
    }

    /**
     * Removes each product of the given product's category one position at a time through
     * removeAt, so the listener receives one onProductsRemoved call per product in that category.
     * Returns false for null or an empty category, otherwise the last removeAt result.
     */
    public boolean removeProduct(ProductsData product, Object origin) {

        if (product != null) {
            indexInCategory(product);
            boolean allRemoved = false;

            // remove each product in the category
            ArrayList<ProductsData> allProductsByCategory = getProductsByCategory(product.subCategory);
            for (int i = 0; i < allProductsByCategory.size(); i++) {
                allRemoved = removeAt(product.subCategory,i, false, origin);
                if (!allRemoved) {
                    break;
                }
            }

            return allRemoved;
        }

        return false;
    }

    // index is irrelevant if per-category shade is true
    public boolean removeAt(int category, int index, boolean perCategoryShade, Object origin) {
        // With perCategoryShade the whole category list is taken out of selectedProducts;
        // otherwise only the product at index, which must then be a valid position in that
        // category.
        ArrayList<ProductsData> productsToRemove;
        if (perCategoryShade) {
            productsToRemove = getProductsByCategory(category);
        } else {
            productsToRemove = new ArrayList<>();
            productsToRemove.add(getProductsByCategory(category).get(index));
        }

        // clear all product-used layers matching the type/category
        int areas[] = getCategoryAreas(category);

        // Every area of the category is emptied outright, including products of other categories
        // sharing that area, such as SKIN, which categories 12 and 15 through 19 all map to.
        for (int i = 0; i < areas.length; i++) {
            ArrayList<ProductsData> productsInArea = productsByArea.get(areas[i]);
            productsInArea.clear();
        }


        // The category's selected list is cleared whole, whichever products were named for
        // removal.
        selectedByCategory.get(category).clear();
        selectedProducts.removeAll(productsToRemove);

        // notify listeners so views can update themselves
        if (this.listener != null) {
            this.listener.onProductsRemoved(productsToRemove, origin);
        }

        // Returns true on every path, so removeProduct's loop runs over the full category.
        return true;
    }

    /**
     * Returns the same live set as getSelectedProducts.
     */
    public LinkedHashSet<ProductsData> getSelectionSet() {
        return selectedProducts;
    }
    /**
     * Moves the selection toward the target set by removing what only the current set holds and
     * applying what only the target holds. Example: current {A, B} and target {B, C} give common
     * {B}, toRemove {A} and toAdd {C}; removals run before additions so freed areas are filled by
     * the new products.
     */
    public void setSelection(LinkedHashSet<ProductsData> products, Object origin) {
        // 1. find common elements and compute diffs
        HashSet<ProductsData> common = new HashSet<ProductsData>(selectedProducts);
        common.retainAll(products);
        LinkedHashSet<ProductsData> toRemove = new LinkedHashSet<ProductsData>(selectedProducts);
        toRemove.removeAll(common);
        LinkedHashSet<ProductsData> toAdd = new LinkedHashSet<ProductsData>(products);
        toAdd.removeAll(common);

        // 2. remove/apply diffs
        for (ProductsData product : toRemove) {
            removeProduct(product, origin);
        }

        for (ProductsData product : toAdd) {
            int category = product.subCategory;
            // indexInCategory goes through equals, so each target product has to be found in
            // productsByCategory; isSpecialCategory then lets categories 1, 16 and 17 stack with
            // same-category occupants when applied.
            int index = indexInCategory(product);

            // explicitly specify whether to animate
            applyAt(category, index, isSpecialCategory(product.subCategory), origin);
        }
    }

    // this is the same as setSelection except that the products to add are matched
    // by shade rather than by identity
    public void syncSelection(LinkedHashSet<ProductsData> products, Object origin) {
        // 1. find common elements and compute diffs
        HashSet<ProductsData> common = new HashSet<ProductsData>(selectedProducts);
        common.retainAll(products);
        LinkedHashSet<ProductsData> toRemove = new LinkedHashSet<ProductsData>(selectedProducts);
        toRemove.removeAll(common);
        LinkedHashSet<ProductsData> toAdd = new LinkedHashSet<ProductsData>(products);
        toAdd.removeAll(common);

        // 2. remove/apply diffs
        for (ProductsData product : toRemove) {
            removeProduct(product, origin);
        }

        // Each product to add is located by isSameProduct through findShadeIndex, so an object
        // that equals no catalog entry can still be matched to its shade; one without any match is
        // left unapplied.
        for (ProductsData product : toAdd) {
            int category = product.subCategory;
            // we have to find the shade which corresponds to this product
            int index = findShadeIndex(product);

            // skip products without a matching shade
            if (index >= 0) {
                applyAt(category, index, isSpecialCategory(product.subCategory), origin);
            }
        }
    }

    public int getSelectionCount() {
        return selectedProducts.size();
    }

    public boolean hasSelection() {
        return selectedProducts.size() > 0;
    }

    @Override
    public void onProductsRestored(LinkedHashSet<ProductsData> products) {
        setSelection(products, ChangeOrigin.UNDO_MANAGER_UI);
    }

    @Override
    public void onIntensitiesRestored(float[] intensities) {
        // Intensities are not stored by the catalog; they are only forwarded to the listener.
        this.listener.onIntensitiesApplied(intensities, ChangeSource.UNDO_MANAGER_UI);
    }

    // -----------------------------------------------------------------
    // Looks management
    // -----------------------------------------------------------------

    /**
     * Loads the looks JSON file, using the same location rules as loadProducts.
     * Product ids in the looks are resolved against the loaded products.
     *
     * @param filepath path to the target JSON file
     */
    public void loadLooks(String filepath) {
        // Requires loadProducts to have run first, because prep and finish ids resolve through
        // productIndexById and the product list; ids not found there are skipped without a log.
        lookHistory.clear();
        pathHistory.clear();
        favoriteLooks.clear();
        looks.clear();

        JSONArray lookArray = null;

        try {
            if (filepath.startsWith("ralnedex/")) {
                InputStream is = context.getAssets().open(filepath);
                try {
                    lookArray = JsonUtils.readJsonArray(is);
                } finally {
                    is.close();
                }
            } else {
                FileInputStream is = context.openFileInput(filepath);
                try {
                    lookArray = JsonUtils.readJsonArray(is);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lookArray == null) {
            Log.e(TAG, "LoadLooks: failed to read from JSON");
        } else {
            // Each entry is parsed in its own try, so a JSONException drops only that look.
            for (int index = 0; index < lookArray.length(); index++) {
                LookSettings look = new LookSettings();
                try {
                    JSONObject lookObject = lookArray.getJSONObject(index);

                    look.id = lookObject.getInt("look_id");
                    look.name = lookObject.getString("look_name");
                    look.imageUrl = lookObject.getString("looks_img");
                    look.tagUrl = lookObject.getString("tag_url");
                    // The tag flags are true only for the exact lowercase string y, and proStylist
                    // only when DIY equals PRO_STYLIST; any other value reads as false.
                    look.bridal = lookObject.getString("bridal").equals("y");
                    look.work = lookObject.getString("work").equals("y");
                    look.daytime = lookObject.getString("daytime").equals("y");
                    look.nightOut = lookObject.getString("nightout").equals("y");
                    look.sequence = lookObject.getInt("sequence");
                    look.courtesy = lookObject.getString("courtesy");
                    look.proStylist = lookObject.getString("DIY").equals("PRO_STYLIST");
                    try {
                        // articleId falls back to -1 when the key is absent.
                        look.articleId = lookObject.getInt("article_id");
                    } catch (JSONException e) {
                        look.articleId = -1;
                    }

                    // prep products are a '+' separated list of product ids
                    String prepIds[] = lookObject.getString("prep_products").split("\\+");
                    if (prepIds[0].isEmpty()) {
                        look.products = new ArrayList<>();
                    } else {
                        look.products = new ArrayList<>();
                    }
                    for (int i = 0; i < prepIds.length; i++) {
                        if (!prepIds[i].isEmpty()) {
                            if (prepIds[i].trim() == null) {
                                Log.d("", "");
                            }
                            if (!prepIds[i].isEmpty()) {
                                Integer.parseInt(prepIds[i].trim());
                                // Ids are trimmed before parsing, so spaces around a plus sign are
                                // accepted. Example: "12 + 34" splits into "12 " and " 34", which
                                // resolve to products 12 and 34 if both were loaded; an empty
                                // field gives one empty string, which is skipped and leaves no
                                // prep products.
                                Integer productIndex = productIndexById.get(Integer.parseInt(prepIds[i].trim()));
                                if (productIndex != null) {
                                    look.products.add(products.get(productIndex.intValue()));
                                }
                            }
                        }
                    }

                    // finish products are a '+' separated list of product ids
                    String finishIds[] = lookObject.getString("finish_products").split("\\+");
                    look.extraProducts = new ArrayList<>();
                    for (int i = 0; i < finishIds.length; i++) {
                        if (!finishIds[i].isEmpty()) {
                            Integer productIndex = productIndexById.get(Integer.parseInt(finishIds[i].trim()));
                            if (productIndex != null) {
                                ProductsData product = products.get(productIndex);
                                look.extraProducts.add(product);
                                // lipstickCount counts finish products in category 1, the category
                                // getCategoryAreas maps to LIP_LIPSTICKS.
                                if (product.subCategory == 1) {
                                    look.lipstickCount++;
                                }
                            }
                        }
                    }

                    look.eyelinerStyle = lookObject.getInt("eyeliner_style");
                    // Style numbers above 9 fall back to style 1; values of 9 or below, negatives
                    // included, pass through unchanged.
                    if (look.eyelinerStyle > 9) {
                        look.eyelinerStyle = 1;
                    }
                    look.eyelinerThickness = lookObject.getInt("eyeliner_thickness");
                    // Every look starts in state 0.
                    look.state = 0;

                    // A look with several flags set lands in several tag sets.
                    if (look.bridal) {
                        looksByTag.get(LookSettings.Kind.BRIDAL).add(look);
                    }
                    if (look.work) {
                        looksByTag.get(LookSettings.Kind.WORK).add(look);
                    }
                    if (look.daytime) {
                        looksByTag.get(LookSettings.Kind.DAYTIME).add(look);
                    }
                    if (look.nightOut) {
                        looksByTag.get(LookSettings.Kind.NIGHT_OUT).add(look);
                    }

                    // Every parsed look goes into favoriteLooks as well as looks, in file order.
                    favoriteLooks.add(look);
                    looks.add(look);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<LookSettings> getLooks() {
        return looks;
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public LookSettings getLook(int id) {
        for (int index = 0; index < looks.size(); index++) {
            if (looks.get(index).id == id) {
                return looks.get(index);
            }
        }
        return null;
    }

    /**
     * Scans the list instead of using productIndexById; returns the first product with that id, or
     * null.
     */
    public ProductsData getProductById(int productId) {
        for (int index = 0; index < products.size(); index++) {
            if (products.get(index).productId == productId) {
                return products.get(index);
            }
        }
        return null;
    }

    public ArrayList<LookSettings> getFavoriteLooks() {
        return favoriteLooks;
    }

    /**
     * tag must be an index below Kind.ITEM_SIX or get throws.
     */
    public LinkedHashSet<LookSettings> getLooksByTag(int tag) {
        return looksByTag.get(tag);
    }

    public int getLookCount() {
        return looks.size();
    }

    public int getLookHistorySize() {
        return lookHistory.size();
    }

    public int getFavoriteLookCount() {
        return favoriteLooks.size();
    }

    // -----------------------------------------------------------------
    // Category helpers
    // -----------------------------------------------------------------

    public static boolean isSpecialCategory(int category) {
        // Categories 1, 16 and 17 are the ones whose products applyAt lets stack on an area
        // already holding the same category, when setSelection and syncSelection apply them.
        switch (category) {
            case 1:
            case 16:
            case 17:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps a category number to the FacialArea ordinals it paints: 18 and 19 cover both SKIN and
     * FACE_FOUNDATION, 11 and 13 share FACE_FOUNDATION, and numbers outside 0 to 19 return null.
     */
    public static int[] getCategoryAreas(int category) {
        int areas[] = null;

        switch (category) {
            case 0: {
                areas = new int[] { FacialArea.LIP_LIPGLOSS.ordinal() };
                break;
            }
            case 1: {
                areas = new int[] { FacialArea.LIP_LIPSTICKS.ordinal() };
                break;
            }
            case 2: {
                areas = new int[] { FacialArea.LIP_LIPLINER.ordinal() };
                break;
            }
            case 3: {
                areas = new int[] { FacialArea.EYE_MASCARA.ordinal() };
                break;
            }
            case 4: {
                areas = new int[] { FacialArea.EYE_KOHL_KAJAL.ordinal() };
                break;
            }
            case 5: {
                areas = new int[] { FacialArea.EYE_SHADOWS.ordinal() };
                break;
            }
            case 6: {
                areas = new int[] { FacialArea.EYE_LINERS.ordinal() };
                break;
            }
            case 7: {
                areas = new int[] { FacialArea.FACE_BLUSH.ordinal() };
                break;
            }
            case 8: {
                areas = new int[] { FacialArea.FACE_BRONZER.ordinal() };
                break;
            }
            case 9: {
                areas = new int[] { FacialArea.FACE_HIGHLIGHTER.ordinal() };
                break;
            }
            case 10: {
                areas = new int[] { FacialArea.FACE_COMPACT.ordinal() };
                break;
            }
            case 11: {
                areas = new int[] { FacialArea.FACE_FOUNDATION.ordinal() };
                break;
            }
            case 12: {
                areas = new int[] { FacialArea.SKIN.ordinal() };
                break;
            }
            case 13: {
                areas = new int[] { FacialArea.FACE_FOUNDATION.ordinal() };
                break;
            }
            case 14: {
                areas = new int[] { FacialArea.FACE_CONCEALER.ordinal() };
                break;
            }
            case 15: {
                areas = new int[] { FacialArea.SKIN.ordinal() };
                break;
            }
            case 16: {
                areas = new int[] { FacialArea.SKIN.ordinal() };
                break;
            }
            case 17: {
                areas = new int[] { FacialArea.SKIN.ordinal() };
                break;
            }
            case 18: {
                areas = new int[] { FacialArea.SKIN.ordinal(), FacialArea.FACE_FOUNDATION.ordinal() };
                break;
            }
            case 19: {
                areas = new int[] { FacialArea.SKIN.ordinal(), FacialArea.FACE_FOUNDATION.ordinal() };
                break;
            }
            default: {
                break;
            }
        }

        return areas;
    }

    /**
     * Builds a fresh list: all products for categories 12, 15, 17 and 18, a pair for 16, and an
     * empty list for every other category. Example: with five products in 16, split gives
     * positions 2 and 3 and no split gives 0 and 1; with three products, split gives nothing.
     */
    public ArrayList<ProductsData> getProductsForCategory(int category, boolean split) {
        ArrayList<ProductsData> products = this.productsByCategory.get(category);
        ArrayList<ProductsData> output = new ArrayList<>();

        switch (category) {
            case 12:
            case 15:
            case 17:
            case 18: {
                output.addAll(products);
                break;
            }
            case 16: {
                // split selects the second pair of products, otherwise the first pair
                if (split) {
                    if (products.size() >= 4) {
                        output.add(products.get(2));
                        output.add(products.get(3));
                    }
                    break;
                }
                if (products.size() >= 2) {
                    output.add(products.get(0));
                    output.add(products.get(1));
                }
                break;
            }
            default: {
                break;
            }
        }

        return output;
    }

    /**
     * Returns the live list for category 12, unlike getProductsForCategory, which copies.
     */
    public ArrayList<ProductsData> getSkinProducts() {
        return productsByCategory.get(12);
    }

    public void logLookProductLists() {
        // Builds one delimited report of every look's id, prep ids and finish ids, with the
        // literal marker text between rows, and logs it as a single debug message; null entries
        // are logged as errors and left out.
        String result = "Look Id, Prep Product Ids, Finish Product IdsYXDnewline";

        for (LookSettings look : looks) {
            result += look.id + ",";
            for (int i=0; i<look.products.size(); i++) {
                if (look.products.get(i) != null) {
                    result += look.products.get(i).productId + " ";
                } else {
                    Log.e(TAG, "generatingLooksProductLists: generated list has missing products");
                }
            }

            result += ",";
            for (int i=0; i<look.extraProducts.size(); i++) {
                if (look.extraProducts.get(i) != null) {
                    result += look.extraProducts.get(i).productId + " ";
                } else {
                    Log.e(TAG, "generatingLooksProductLists: generated list has missing products");
                }
            }

            result += "YXDnewline";
        }

        Log.d(TAG, "generateLooksProductLists: " + result);
    }



    /**
     * Appends and then notifies; a look already in the list is added again.
     */
    public void addPhoto(SavedLook look, Object origin) {
        this.photos.add(look);
        if (this.listener != null) {
            this.listener.onPhotoAdded(look, origin);
        }
    }

    public ArrayList<SavedLook> getPhotos() {
        return this.photos;
    }

    /**
     * Notifies only when remove found the look, which it matches with equals.
     */
    public boolean removePhoto(SavedLook look, Object origin) {
        boolean result = this.photos.remove(look);
        if (result && (this.listener != null)) {
            this.listener.onPhotoRemoved(look, origin);
        }
        return result;
    }

    public int getPhotoCount() {
        return this.photos.size();
    }

    /**
     * Strips one double quote at either end, keeps the text before the first slash and reads three
     * comma-separated integers. Example: "255,0,150/x" gives 255, 0 and 150 and an opaque color;
     * spaces after the commas would make parseInt throw NumberFormatException.
     */
    int parseColor(String color) {
        String rgb[];
        int value[];

        color = color.replaceAll("^\"|\"$", "");
        color = color.trim();
        rgb = color.split("/");

        rgb = rgb[0].trim().split(",");

        value = new int[3];
        for (int idx = 0; idx < value.length; idx++) {
            value[idx] = Integer.parseInt(rgb[idx]);
        }

        return rgbToColor(value[0], value[1], value[2]);
    }

    //Take in three components in the range of 0..255, and pack them into an int in the correct order
    int rgbToColor(int red, int green, int blue) {
        // Each component is masked to 8 bits, so a red of 256 becomes 0 instead of spilling into
        // alpha. Example: 255, 0, 150 packs to 0xFFFF0096.
        int color = 0;

        //alpha
        color = color | 0xFF000000;

        //red
        color = color | ((red << 16) & 0x00FF0000);

        //green
        color = color | ((green << 8) & 0x0000FF00);

        //blue
        color = color | (blue & 0x000000FF);

        return color;
    }

    /**
     * Picks the subfolder of parent whose name parseSubCategory maps to the product's category,
     * the last match winning, then searches it for the name buildAssetName derives. Paths are
     * joined by plain concatenation with no separator added. Returns null when no folder matches,
     * the search finds nothing or listing throws IOException.
     */
    String getAssetPathForProduct(ProductsData product, String parent) {
        String output = null;

        try {
            // 1. find the category folder
            String categoryName = null;

            String categories[] = context.getAssets().list(parent);
            for (String dirname : categories) {
                int subCategory = ProductsData.parseSubCategory(dirname);
                if (subCategory == product.subCategory) {
                    categoryName = dirname;
                }
            }

            if (categoryName == null) {
                Log.e(TAG, "getAssetPathForProduct: couldn't find category " + product.subCategory);
                return null;
            }

            String name = buildAssetName(product);
            output = findAssetPath(name, parent + categoryName);

            if (output == null) {
                return null;
            }

            Log.i(TAG, "getAssetPathForProduct: success! " + output + " = " + name);

        } catch (IOException e) {
            Log.e(TAG, "getAssetPathForProduct: IO exception");
            e.printStackTrace();
            return null;
        }

        return output;
    }

    /**
     * Keeps the description alone when it has no hyphen, the longer of its first two hyphen parts
     * when it has two or three, and nothing when it has four or more; a tie keeps the first part.
     * Example: brand "Velvet Matte" and description "Rose 12 - Deep" choose "Rose 12 " (8 chars
     * against 5), drop the digits and spaces, and give "VelvetMatteRose".
     */
    String buildAssetName(ProductsData product) {
        String shadeName = "";

        String delimitedNames[] = product.description.split("\\-");
        if (delimitedNames.length == 1) {
            shadeName = delimitedNames[0];
        } else if (delimitedNames.length == 2 || delimitedNames.length == 3) {
            // pick the longer name between the left and right counterparts
            shadeName = delimitedNames[1].length() > delimitedNames[0].length() ? delimitedNames[1] : delimitedNames[0];
        }

        shadeName = shadeName.replaceAll("[0-9]","");

        // build filename by concatenating brand + description
        String filename = product.brand + shadeName;

        // strip white space, then trim
        filename = filename.replaceAll("\\s+","");
        filename = filename.trim();
        filename = filename.trim();

        // NFD splits accented letters into base letter plus combining mark, and the regex then
        // drops every non-ASCII char, so é ends up as e.
        filename = Normalizer.normalize(filename, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        return filename;
    }

    /**
     * Walks down the asset tree: a non-empty listing picks one entry through matchAssetName and
     * recurses into parent plus that entry, while an empty listing ends the walk and accepts the
     * accumulated path only when the filename contains it, ignoring case.
     */
    String findAssetPath(String filename, String parent) throws IOException{
        String path = null;
        String names[] = context.getAssets().list(parent);

        // find the image name that matches the filename as closely as possible
        if (names.length > 0) {
            String name = matchAssetName(filename, names);
            if (name == null) {
                Log.e(TAG, "getAssetPathForProduct: search failed in folder: " + parent + " looking for " + filename);
                path = null;
            } else {
                name = parent + name;
                path = findAssetPath(filename, name);
            }
        } else {
            // terminal case, the filename should contain the entry name
            if (!filename.toLowerCase().contains(parent.trim().toLowerCase())) {
                Log.e(TAG, "getAssetPathForProduct: found no match " + parent + " != " + filename);
                path = null;
            } else {
                path = parent;
            }
        }

        return path;
    }

    String matchAssetName(String filename, String names[]) {
        // counts the words of each name that are contained in the filename; no name is returned
        for (int i = 0; i < names.length; i++) {
            int matches = 0;
            // Splitting on a single space means doubled spaces yield empty words, and an empty
            // word is contained in every string, so each one counts as a match.
            String words[] = names[i].split(" ");
            String word = "";

            // find out how many words from 'words' are contained within the filename
            for (int j = 0; j < words.length; j++) {
                word = words[j].trim();
                word = word.toLowerCase();
                if (filename.toLowerCase().contains(word)) {
                    matches++;
                }
            }
        }

        return null;
    }

    /**
     * Replaces the list rather than clearing it, so a list obtained earlier from getPhotos keeps
     * its entries; no listener call is made.
     */
    public void clearPhotos(){
        photos = new ArrayList<>();
    }

    /**
     * Ordinal order is the rank finishRank returns, ILLUMINATE first and OTHER last, so reordering
     * these constants reorders eye-product sorting.
     */
    enum FinishType {ILLUMINATE, LIP_POUT, SCULPT, HIGH_SHINE, GLOSS_ADDICT, MATTE, CREME, MOUSSE_WEIGHTLESS, MOUSSE_NATURAL, OTHER};

    // sorts products by the distance of their color to the given color, nearest first
    public static void sortByColorDistance(ArrayList<ProductsData> products, final int color) {
        // Distance is the squared RGB distance with alpha ignored. Example: against pure red, a
        // product at 250,0,0 scores 25 and one at 200,50,0 scores 5525, so the first sorts ahead.
        // Equal distances keep their input order because Collections.sort is stable.
        Collections.sort(products, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDistance((ProductsData) o1, (ProductsData) o2);
            }

            public int compareByDistance(ProductsData a, ProductsData b) {
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int bl = color & 0xFF;
                int ar = (a.minValue >> 16) & 0xFF;
                int ag = (a.minValue >> 8) & 0xFF;
                int ab = a.minValue & 0xFF;
                int br = (b.minValue >> 16) & 0xFF;
                int bg = (b.minValue >> 8) & 0xFF;
                int bb = b.minValue & 0xFF;

                int distanceA = (ar-r)*(ar-r) + (ag-g)*(ag-g) + (ab-bl)*(ab-bl);
                int distanceB = (br-r)*(br-r) + (bg-g)*(bg-g) + (bb-bl)*(bb-bl);

                return (distanceA == distanceB) ? 0 : distanceA < distanceB ? -1 : 1;
            }
        });
    }

    /**
     * Same as sortByShade with both flags false, which sorts by brightness alone.
     */
    public static void sortByDefault(ArrayList<ProductsData> products) {
        sortByShade(products, false, false);

    }

    /**
     * Chooses a comparator by flags: lips and the default sort by brightness, eyes by finish rank,
     * then color family, then brightness; applyToLip wins when both flags are set.
     */
    public static void sortByShade(ArrayList<ProductsData> products, final boolean applyToEyes, final boolean applyToLip) {
         //sort shades of a product (fair to dark)

        Comparator finisher = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Products are sorted by brightness
                return compareByBrightness((ProductsData) o1, (ProductsData) o2);
            }

            // Brighter sorts first: a larger square root of weighted squared channels returns -1.
            // Default weights are 0.36, 0.527 and 0.114, and applyToLip switches to 0.299, 0.587
            // and 0.114. Example: white 255,255,255 sorts ahead of black 0,0,0.
            public int compareByBrightness(ProductsData shadeA, ProductsData shadeB) {
                int ar = Color.red(shadeA.minValue);
                int ag = Color.green(shadeA.minValue);
                int ab = Color.blue(shadeA.minValue);
                int br = Color.red(shadeB.minValue);
                int bg = Color.green(shadeB.minValue);
                int bb = Color.blue(shadeB.minValue);

                double lumaA = Math.sqrt( ar*ar*0.36f + ag*ag*0.527f + ab*ab*0.114f);
                double lumaB = Math.sqrt( br*br*0.36f + bg*bg*0.527f + bb*bb*0.114f);

                if (applyToLip) {
                    lumaA = Math.sqrt( ar*ar*0.299f + ag*ag*0.587f + ab*ab*0.114f);
                    lumaB = Math.sqrt( br*br*0.299f + bg*bg*0.587f + bb*bb*0.114f);
                }

                return (lumaA == lumaB) ? 0 : lumaA < lumaB ? 1 : -1;
            }
        };

        Comparator finishColorSorter = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                return compareByFamily((ProductsData) o1, (ProductsData) o2);
            }

            // Lower family index sorts first, and equal families fall back to brightness through
            // finisher.
            public int compareByFamily(ProductsData shadeA, ProductsData shadeB) {


                int familyA = colorFamilyOf(shadeA);
                int familyB = colorFamilyOf(shadeB);

                return familyA == familyB ? finisher.compare(shadeA, shadeB) : familyA < familyB ? -1 : 1;

            }

            // The loop runs over ordinals 0 and 1, PINK and RED, so the result is 0 or 1, and
            // indexOf of the minimum gives PINK on ties. Example: 200,0,0 scores 25525 against
            // PINK and 3025 against RED, so it returns 1.
            public int colorFamilyOf(ProductsData color) {
                List distanceList =  new ArrayList();
                int cr = (color.minValue >> 16) & 0xFF;
                int cg = (color.minValue >> 8) & 0xFF;
                int cb = (color.minValue >> 0) & 0xFF;
                for(int i = ColorFamily.PINK.ordinal(); i < ColorFamily.BROWN.ordinal(); i++)
                {
                    int rgb = ColorFamily.values()[i].rgb;
                    int r = (rgb >> 16) & 0xFF;
                    int g = (rgb >> 8) & 0xFF;
                    int b = (rgb >> 0) & 0xFF;
                    distanceList.add(new Float((cr-r) * (cr-r) + (cg-g) * (cg-g) + (cb-b) * (cb-b)));
                }
                return distanceList.indexOf(Collections.min(distanceList));
            }

            private boolean isSkinTone(int r, int g, int b) {
                double Y = Math.sqrt(0.299 * r * r + 0.587 * g * g + 0.114 * b * b);
                return !((((Math.abs(r - g)) > 80) && (Y > 90)) || (Math.max(r, g) > 195));
            }
        };


        new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByHue((ProductsData) o1, (ProductsData) o2);
            }

            public int compareByHue(ProductsData a, ProductsData b) {
                float[] hsvA = new float[3];
                float[] hsvB = new float[3];
                Color.RGBToHSV(Color.red(a.minValue),Color.green(a.minValue),Color.blue(a.minValue),hsvA);
                float hueA = hsvA[0];

                Color.RGBToHSV(Color.red(b.minValue),Color.green(b.minValue),Color.blue(b.minValue),hsvB);
                float hueB = hsvB[0];


                return hueA == hueB ? 0 : hueA < hueB ? -1 : 1;
            }
        };
        Comparator finishSorter = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByFinish((ProductsData) o1, (ProductsData) o2);
            }

            // Lower finish rank sorts first, and equal ranks fall through to finishColorSorter,
            // giving a three-level order of finish, family, then brightness.
            public int compareByFinish(ProductsData shadeA, ProductsData shadeB) {
                int finishA = shadeA.colorIndex;
                int finishB = shadeB.colorIndex;

                int finishTypeA = finishRank(finishA);
                int finishTypeB = finishRank(finishB);

                return finishTypeA == finishTypeB ? finishColorSorter.compare(shadeA, shadeB) : finishTypeA < finishTypeB ? -1 : 1;
            }

            // Maps ProductsData finish codes onto FinishType ordinals, for example MATTE_PRIMARY
            // to MATTE and HD_MATTE to SCULPT; any unlisted code ranks as OTHER, last.
            int finishRank(int finish) {
                int finishType;
                if (finish == ProductsData.Finish.CREME)
                    finishType = FinishType.CREME.ordinal();
                else if (finish == ProductsData.Finish.GLOSSY_SHINE)
                    finishType = FinishType.GLOSS_ADDICT.ordinal();
                else if (finish == ProductsData.Finish.MATTE_PRIMARY)
                    finishType = FinishType.MATTE.ordinal();
                else if (finish == ProductsData.Finish.HD_MATTE)
                    finishType = FinishType.SCULPT.ordinal();
                else if (finish == ProductsData.Finish.HIGH_SHINE)
                    finishType = FinishType.HIGH_SHINE.ordinal();
                else if (finish == ProductsData.Finish.LIP_POUT)
                    finishType = FinishType.LIP_POUT.ordinal();
                else if (finish == ProductsData.Finish.ILLUMINATE)
                    finishType = FinishType.ILLUMINATE.ordinal();
                else if (finish == ProductsData.Finish.WEIGHTLESS)
                    finishType = FinishType.MOUSSE_WEIGHTLESS.ordinal();
                else if (finish == ProductsData.Finish.NATURAL)
                    finishType = FinishType.MOUSSE_NATURAL.ordinal();
                else
                    finishType = FinishType.OTHER.ordinal();
                return finishType;
            }
        };


        // The lip and default branches both use finisher; the lip sort differs only in the weights
        // finisher picks when applyToLip is set.
        if (applyToLip) {
            Collections.sort(products, finisher);
        } else if (applyToEyes) {
            Collections.sort(products, finishSorter);
        } else {
            Collections.sort(products, finisher);
        }
    }


}
