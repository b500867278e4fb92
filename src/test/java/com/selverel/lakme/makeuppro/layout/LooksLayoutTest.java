/*
 * Drives LooksLayout against a small catalog written from JSON strings into the activity's files.
 * Each listener call is recorded as a text entry in heard, so the tests can check which events
 * fired and in what order. Three products (a lipstick, a kajal and a blush) and three looks are
 * enough to cover the instant-looks grid, its filter tabs, and the products-used grid with its
 * buy, explore and delete actions. Each look has tags, a display sequence and prep and finish
 * lists. Every grid is measured and laid out by hand before its children are read.
 */
package com.selverel.lakme.makeuppro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.LookSettings;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.lakme.makeuppro.common.SavedLook;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.widgets.LabelledImageGridItem;
import com.selverel.makeup.base.data.ProductsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LooksLayoutTest {
    /**
     * Products 1, 2 and 3 in the categories Lipstick, Kajal Pencil and Blush. Only product 1 has a
     * shade name, which appears in the products-used label.
     */
    static final String PRODUCTS = "["
            + "{\"product_id\":1,\"product_name\":\"Lip Love\",\"shade_name\":\"Red\",\"image_url\":\"\",\"r\":200,\"g\":10,\"b\":20,\"gloss\":0,\"glitter\":0,\"category\":\"Lipstick\",\"price\":300,\"texture\":\"matte\",\"product_recommendation\":3},"
            + "{\"product_id\":2,\"product_name\":\"Kohl\",\"image_url\":\"\",\"r\":0,\"g\":0,\"b\":0,\"gloss\":0,\"glitter\":0,\"category\":\"Kajal Pencil\",\"price\":200,\"texture\":\"matte\"},"
            + "{\"product_id\":3,\"product_name\":\"Glow\",\"image_url\":\"\",\"r\":230,\"g\":120,\"b\":120,\"gloss\":0,\"glitter\":0,\"category\":\"Blush\",\"price\":250,\"texture\":\"shimmer\"}]";
    /**
     * Look 7 is tagged work and daytime with sequence 2. Look 8 is tagged bridal and night out
     * with sequence 1 and prep list 1+3. Look 9 is tagged night out only, with sequence 3 and an
     * empty prep list.
     */
    static final String LOOKS = "["
            + look(7, "Office Nude", "n", "y", "y", "n", 2, "2", "1")
            + "," + look(8, "Wedding Red", "y", "n", "n", "y", 1, "1+3", "2")
            + "," + look(9, "Party Smoke", "n", "n", "n", "y", 3, "", "2") + "]";

    /**
     * Builds one look object from its id, name, y/n tag flags, sequence and product-id strings,
     * where + separates ids. All looks share one image, the PRO_STYLIST DIY value and eyeliner
     * style 12 with thickness 2, and each look's courtesy reads Courtesy followed by its id.
     */
    static String look(int id, String name, String bridal, String work, String day, String night, int sequence,
                       String prep, String finish) {
        return "{\"look_id\":" + id + ",\"look_name\":\"" + name + "\",\"looks_img\":\"file:///android_asset/looks/images/look109.jpg\","
                + "\"tag_url\":\"\",\"bridal\":\"" + bridal + "\",\"work\":\"" + work + "\",\"daytime\":\"" + day
                + "\",\"nightout\":\"" + night + "\",\"sequence\":" + sequence + ",\"courtesy\":\"Courtesy " + id
                + "\",\"DIY\":\"PRO_STYLIST\",\"prep_products\":\"" + prep + "\",\"finish_products\":\"" + finish
                + "\",\"eyeliner_style\":12,\"eyeliner_thickness\":2}";
    }

    Activity activity;
    ProductCatalog catalog;
    LooksLayout looks;
    /**
     * Filled by the listener in call order; the asserts index into it by position.
     */
    final List<String> heard = new ArrayList<>();

    @Before public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsTracker.init(activity); // as the main activity does at its start
        // The catalog later loads these bare names from the activity's private files.
        write("products.json", PRODUCTS);
        write("looks.json", LOOKS);
        catalog = new ProductCatalog(activity);
        catalog.loadProducts("products.json");
        catalog.loadLooks("looks.json");
        looks = new LooksLayout(activity);
        activity.setContentView(looks);
        looks.setCatalog(catalog);
        // onLooksOpened is logged as confirm delete because the products-used test fires it with
        // the delete button.
        looks.setListener(new LooksLayout.LooksListener() {
            @Override public void onLookSelected(LookSettings look) { heard.add("look " + look.id); }
            @Override public void onSavedLookSelected(SavedLook look) { heard.add("saved " + look.name); }
            @Override public void onLooksOpened() { heard.add("confirm delete"); }
            @Override public void onExploreMoreClicked() { heard.add("explore"); }
            @Override public void onBuyNowClicked() { heard.add("buy"); }
            @Override public void onPopupClosed() { heard.add("closed"); }
            @Override public void onLookApplied(LookSettings look) { heard.add("diy " + look.id); }
        });
    }

    void write(String name, String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, so each write replaces the file.
        try (FileOutputStream out = activity.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Nothing runs a layout pass in these tests, so the grid is measured at exactly 1080 by 1920
     * and laid out to create its item views; without this, getChildCount would be 0.
     */
    GridView grid() {
        GridView grid = (GridView) looks.findViewById(R.id.popup_looks_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    void tap(GridView grid, int position) {
        // Clicks the item at position with id 0 and passes its laid-out view.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    @Test public void instantLooksAreOrderedBySequenceWithTheirCourtesyAndADiyButton() {
        looks.setMode(LooksLayout.Mode.INSTANT_LOOKS);
        looks.show();
        GridView grid = grid();
        // ordered by the catalog's sequence: Wedding Red (1), Office Nude (2), Party Smoke (3)
        assertEquals(3, grid.getChildCount());
        LabelledImageGridItem first = (LabelledImageGridItem) grid.getChildAt(0);
        // Each grid item carries its LookSettings as the tag, so look ids can be read from the
        // views.
        assertEquals(8, ((LookSettings) first.getTag()).id);
        assertEquals(7, ((LookSettings) grid.getChildAt(1).getTag()).id);
        // The courtesy line comes from the look's courtesy field, here Courtesy 8.
        assertEquals("Courtesy 8", ((android.widget.TextView) first.findViewById(R.id.look_courtesy_text)).getText().toString());

        tap(grid, 0);
        assertEquals("look 8", heard.get(0));
        // The DIY button of an item fires onLookApplied, which is logged as diy 8.
        first.findViewById(R.id.grid_item_diy_button).performClick();
        assertEquals("diy 8", heard.get(1));
    }

    @Test public void filterTabsShowTheLooksOfTheirTagAndTappingItAgainShowsAll() {
        looks.setMode(LooksLayout.Mode.INSTANT_LOOKS);
        android.widget.LinearLayout tabs = (android.widget.LinearLayout) looks.findViewById(R.id.popup_looks_filters_container);
        // Tab 1 (bridal) shows look 8, tabs 2 and 3 (work, daytime) show look 7, and tab 4 (night
        // out) shows looks 8 and 9 in sequence order.
        int[][] expected = {{8}, {7}, {7}, {8, 9}};
        for (int tab = 1; tab <= 4; tab++) {
            tabs.getChildAt(tab).performClick();
            GridView grid = grid();
            assertEquals("tab " + tab, expected[tab - 1].length, grid.getChildCount());
            for (int i = 0; i < expected[tab - 1].length; i++)
                assertEquals(expected[tab - 1][i], ((LookSettings) grid.getChildAt(i).getTag()).id);
        }
        // Tab 4 is already selected, so clicking it again selects tab 0, which shows all three
        // looks.
        tabs.getChildAt(4).performClick();
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(3, grid().getChildCount());
    }

    @Test public void productsUsedListsTheCurrentLooksProductsAndDeletesOne() {
        // Look 8's products are ids 1 and 3, matching its prep list 1+3.
        catalog.applyProducts(new ArrayList<>(catalog.getLook(8).products), false, this);
        looks.setMode(LooksLayout.Mode.PRODUCTS_USED);
        // The bottom buttons are expanded before the buy and explore clicks below.
        looks.setBottomButtonsExpanded(true);
        looks.show();
        GridView grid = grid();
        assertEquals(2, grid.getChildCount());
        // The label is the product name and shade name in upper case, joined by a dash.
        assertEquals("LIP LOVE - RED", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.grid_item_text)).getText().toString());

        looks.findViewById(R.id.popup_looks_buy_now_button).performClick();
        looks.findViewById(R.id.popup_looks_explore_more_button).performClick();
        assertEquals("buy", heard.get(0));
        assertEquals("explore", heard.get(1));

        // delete asks the activity to confirm; on yes it calls deleteAll
        grid.getChildAt(0).findViewById(R.id.grid_item_delete_button).performClick();
        assertEquals("confirm delete", heard.get(2));
        // Deleting product 1 leaves the blush, id 3, as the only selected product.
        looks.deleteAll();
        assertEquals(1, catalog.getSelectedProducts().size());
        assertEquals(3, catalog.getSelectedProducts().iterator().next().productId);
    }
}
