/*
 * Follows ImageProcessor end to end without a device. A lipstick product is applied through its
 * MakeupController, and the lips layer and product list are read back. An undo MakeupState
 * snapshot is checked to outlive reset. Finally applyEffects is run through one frame of the GL
 * view. Listener events go into a list so their order can be compared as one string.
 */
package com.selverel.makeup.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.makeup.base.layout.VirtualMakeoverGLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessorTest {
    @Test public void lipstickProductLandsOnTheLipsLayerAndEffectsRenderTheSourcePhoto() {
        VirtualMakeoverGLView gl = new VirtualMakeoverGLView(RuntimeEnvironment.getApplication());
        ImageProcessor processor = new ImageProcessor(gl);
        MakeupController makeup = processor.filterProcessor;

        // A lipstick (product layer 2) of colour type 1, layer index 1.
        ProductsData lipstick = new ProductsData();
        lipstick.productId = 42;
        lipstick.layer = 2;
        lipstick.opacity = 1;
        lipstick.duration = 1;
        lipstick.minValue = 3;
        lipstick.size = 2;
        lipstick.maxValue = 40;
        lipstick.baseValue = 70;
        // As the assertions show, applyProductData maps product fields onto the lips layer:
        // minValue to type, size to strength, maxValue to softness and baseValue to opacity.
        makeup.applyProductData(lipstick);

        MakeupParams lips = makeup.getLayers()[MakeupController.CategoryIds.LIPS];
        assertEquals(MakeupController.ProductIds.LIPSTICK_1, lips.color);
        assertEquals(3, lips.type);
        assertEquals(2f, lips.strength, 0f);
        assertEquals(40f, lips.softness, 0f);
        assertEquals(70f, lips.opacity, 0f);
        // The lookup by 2, 1, 1 matches the product layer, colour type and layer index named
        // above, and it returns the same instance.
        assertSame(lipstick, makeup.getProductList().find(2, 1, 1));

        // The undo snapshot keeps the makeup as it was when taken.
        MakeupState state = new MakeupState();
        state.setMakeupParams(makeup.getLayers());
        state.setProductSelection(makeup.getProductList());
        // reset empties the live product list, but the snapshot must still hold the earlier layer
        // values and the product object.
        makeup.reset();
        assertEquals(0, makeup.getProducts().size());
        assertEquals(MakeupController.ProductIds.LIPSTICK_1, state.getMakeupParams()[MakeupController.CategoryIds.LIPS].color);
        assertEquals(3, state.getMakeupParams()[MakeupController.CategoryIds.LIPS].type);
        assertSame(lipstick, state.getProductSelection().find(2, 1, 1));

        // Effects redraw the source photo over the scratch image on the next frame.
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Loads the 4x3 red photo as the source at factor 1, then paints the scratch image blue so
        // that a redraw can be seen.
        processor.imageBuffers.loadSource(photo, 1f);
        processor.imageBuffers.getScratch().eraseColor(Color.BLUE);
        final ArrayList<String> events = new ArrayList<String>();
        processor.setListener(new ImageProcessor.ImageProcessorListener() {
            public void onFilterStarted(ImageProcessor p) { events.add("filterStarted"); }
            public void onFilterApplied(ImageProcessor p) { events.add("filterApplied"); }
            public void onEffectsStarted(ImageProcessor p) { events.add("effectsStarted"); }
            // A null processor reports a failed effect pass.
            public void onEffectsApplied(ImageProcessor p) { events.add(p == null ? "effectsFailed" : "effectsApplied"); }
        });
        processor.applyEffects();
        // Only the start has been reported; the effect pass itself waits for the next frame.
        assertEquals("[effectsStarted]", events.toString());

        // Drawing one frame by hand, with a null GL handle, runs the queued effect pass.
        gl.onDrawFrame(null);
        assertEquals("[effectsStarted, effectsApplied]", events.toString());
        // The bottom-right pixel turned from blue to red, so the source reached the scratch
        // image's last pixel.
        assertEquals(Color.RED, processor.imageBuffers.getScratch().getPixel(3, 2));
    }
}
