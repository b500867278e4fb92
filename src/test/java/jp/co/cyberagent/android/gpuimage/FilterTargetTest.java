/*
 * Tests how a filter drawing off screen passes its output to a filter added as its target. After
 * the draw the target's first input texture is something other than -1, while a filter that was
 * never linked keeps -1. The target's own on-screen draw resets its input to -1, and once the link
 * is removed further draws no longer feed it.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.util.QuadVertices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTargetTest {
    static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    static BaseImageFilter ready() {
        BaseImageFilter filter = new BaseImageFilter();
        filter.init();
        // Each filter is initialised and given a display size of 8 by 4 before it draws.
        filter.onDisplaySizeChanged(8, 4);
        return filter;
    }

    @Test public void offScreenDrawFeedsOnlyItsTargetUntilTheTargetDraws() {
        BaseImageFilter first = ready(), second = ready(), other = ready();
        FloatBuffer cube = buffer(QuadVertices.CUBE), texture = buffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        first.addTarget(second, 0);

        // -1 goes in as the input texture and false as the last argument; second still gets a
        // texture other than -1 as input 0.
        first.onDraw(-1, cube, texture, false);
        assertNotEquals(-1, second.getFramebufferHandler().getInputTexture(0));
        assertEquals(-1, other.getFramebufferHandler().getInputTexture(0));

        // Drawing the target itself with true as the last argument takes its input back to -1.
        second.onDraw(-1, cube, texture, true);
        assertEquals(-1, second.getFramebufferHandler().getInputTexture(0));

        first.removeAllTargets();
        first.onDraw(-1, cube, texture, false);
        // With no targets left, first's draw no longer reaches second, so second's input stays -1.
        assertEquals(-1, second.getFramebufferHandler().getInputTexture(0));
    }
}
