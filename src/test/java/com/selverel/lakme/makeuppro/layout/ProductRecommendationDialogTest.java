package com.selverel.lakme.makeuppro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.makeup.base.data.ProductsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProductRecommendationDialogTest {
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void offersTheRecommendedProductAndAppliesItOnTap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (FileOutputStream out = activity.openFileOutput("products.json", 0)) {
            out.write(LooksLayoutTest.PRODUCTS.getBytes("UTF-8"));
        }
        final ProductCatalog catalog = new ProductCatalog(activity);
        catalog.loadProducts("products.json");
        ProductsData lipstick = catalog.getProductById(1);
        catalog.applyProduct(lipstick, this);

        // as the main activity does after a product with a recommendation is applied
        ProductRecommendationDialog dialog = new ProductRecommendationDialog(activity, R.style.noBackgroundFadeStyle);
        dialog.setApplyListener(new ProductRecommendationDialog.ApplyListener() {
            @Override public void onApply(ProductsData product) { catalog.applyProduct(product, this); }
        });
        dialog.showProduct(catalog.getRecommendedProduct(lipstick));
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertEquals("GLOW", find(content, TextView.class, "GLOW").getText().toString());

        find(content, Button.class, "APPLY NOW").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(catalog.getSelectedProducts().contains(catalog.getProductById(3)));
        assertTrue(catalog.getSelectedProducts().contains(lipstick));
    }
}
