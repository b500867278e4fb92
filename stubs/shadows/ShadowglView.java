// Stands in for glView's native GL engine (mffaceffects): a renderer, so drawing does nothing; the state checks answer as the engine does.
// Its GL thread is ShadowGLThread's.
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.glView", isInAndroidSdk = false)
public class ShadowglView extends ShadowGLThread {
	/** The engine's answer to jniCheck() when it is ready. */
	public static final int ENGINE_READY = 3;
	private static long sNextState = 1;

	@Implementation protected static void __staticInitializer__() {}
	@Implementation public static void registerNatives() {}
	@Implementation protected long newJNIState() { synchronized (ShadowglView.class) { return sNextState++; } }
	@Implementation public int jniCheck() { return ENGINE_READY; }
	@Implementation public int jniRootViewCreated() { return 1; }
	@Implementation public int drawFrame() { return 0; }
	@Implementation public int getNeedsRedraw() { return 0; }
}
