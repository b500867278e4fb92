/*
 * Loads the shipped products and looks from the ralnedex assets into a ProductCatalog, as the main
 * activity does, and checks the data and rules that the wheel and the looks depend on. A listener
 * records every product the catalog reports as removed, so a test can see which selected products
 * a newly applied one pushed out. The cases cover three things: each wheel slot has products with
 * set effect layers, a product replaces whatever occupies its areas, and looks resolve their
 * product lists, tags, article ids and styles.
 */
package com.selverel.lakme.makeuppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.selverel.lakme.makeuppro.layout.WheelMenuLayout;
import com.selverel.makeup.base.data.ProductsData;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shipped catalog as the main activity loads it, and the rules the wheel and the looks rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {
    /**
     * Rebuilt before each test, so no selection carries from one test to the next.
     */
    ProductCatalog catalog;
    /**
     * Fills up across every onProductsRemoved call in a test and is never cleared, so it holds all
     * products displaced so far.
     */
    final ArrayList<ProductsData> removed = new ArrayList<>();

    /**
     * Products are loaded before looks, and looks are later found by their look id.
     */
    @Before public void load() {
        catalog = new ProductCatalog(RuntimeEnvironment.getApplication());
        catalog.loadProducts("ralnedex/products.json");
        catalog.loadLooks("ralnedex/looks.json");
        // Only removals matter to these tests; the other callbacks do nothing.
        catalog.setListener(new ProductCatalog.CatalogListener() {
            public void onPhotoAdded(SavedLook look, Object origin) {}
            public void onPhotoRemoved(SavedLook look, Object origin) {}
            public void onProductsApplied(ArrayList<ProductsData> products, Object origin) {}
            public void onIntensitiesApplied(float[] intensities, Object origin) {}
            public void onProductsRemoved(ArrayList<ProductsData> products, Object origin) { removed.addAll(products); }
        });
    }

    @Test public void everyWheelSlotHasProductsWithTheirEffectLayer() {
        // The slot index itself is passed as the category, so each slot number from 0 up to
        // TOTAL_SLOTS - 1 must also be a category that has products.
        for (int slot = 0; slot < WheelMenuLayout.WheelSection.TOTAL_SLOTS; slot++) {
            assertFalse("slot " + slot, catalog.getProductsByCategory(slot).isEmpty());
        }
        // The first bronzer, highlighter and concealer carry layers 10, 11 and 8.
        assertEquals(10, catalog.getProductsByCategory(ProductsData.CategoryType.FACE_BRONZER).get(0).layer);
        assertEquals(11, catalog.getProductsByCategory(ProductsData.CategoryType.FACE_HIGHLIGHTER).get(0).layer);
        assertEquals(8, catalog.getProductsByCategory(ProductsData.CategoryType.FACE_CONCEALER).get(0).layer);
    }

    /**
     * Both lipsticks occupy the lip area, so applying the second displaces the first.
     */
    @Test public void aProductDisplacesTheOccupantOfItsAreas() {
        ProductsData red = catalog.getProductsByCategory(ProductsData.CategoryType.LIPSTICK).get(0), berry = catalog.getProductsByCategory(ProductsData.CategoryType.LIPSTICK).get(1);
        catalog.applyProduct(red, this);
        catalog.applyProduct(berry, this);
        assertFalse(catalog.getSelectedProducts().contains(red));
        assertTrue(catalog.getSelectedProducts().contains(berry));

        // foundation and CC cream share the foundation area; CC cream also takes the skin area from the primer
        ProductsData foundation = catalog.getProductsByCategory(ProductsData.CategoryType.FACE_FOUNDATION).get(0), primer = catalog.getProductsByCategory(ProductsData.CategoryType.FACE_PRIMER).get(0);
        catalog.applyProduct(foundation, this);
        catalog.applyProduct(primer, this);
        catalog.applyProduct(catalog.getProductsByCategory(ProductsData.CategoryType.CC_CREAM).get(0), this);
        assertTrue(removed.contains(foundation));
        assertTrue(removed.contains(primer));
        // Tracing the applies: berry stays, foundation leaves when CC cream takes its area, and
        // primer leaves when CC cream takes the skin area; that leaves berry and CC cream, a count
        // of 2.
        assertEquals(2, catalog.getSelectionCount());
    }

    @Test public void looksResolveTheirProductsAndTags() {
        // getLook takes the look id; the shipped file holds looks 1 to 5.
        assertEquals(5, catalog.getLookCount());
        // Look 1 has 2 products, 4 extra products, 1 lipstick and article 320, and is tagged
        // bridal but not work.
        LookSettings bridal = catalog.getLook(1);
        assertEquals(2, bridal.products.size());
        assertEquals(4, bridal.extraProducts.size());
        assertEquals(1, bridal.lipstickCount);
        assertEquals(320, bridal.articleId);
        assertTrue(catalog.getLooksByTag(LookSettings.Kind.BRIDAL).contains(bridal));
        assertFalse(catalog.getLooksByTag(LookSettings.Kind.WORK).contains(bridal));

        LookSettings smoky = catalog.getLook(4);
        assertEquals(1, smoky.eyelinerStyle);
        assertTrue(catalog.getLooksByTag(LookSettings.Kind.NIGHT_OUT).contains(smoky));
        // Look 5 is a pro-stylist look with no products of its own but with article 172.
        LookSettings pro = catalog.getLook(5);
        assertTrue(pro.proStylist);
        assertEquals(172, pro.articleId);
        assertTrue(pro.products.isEmpty());
    }
}
