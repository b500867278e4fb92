package jp.co.cyberagent.android.gpuimage;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The framebuffers made on the GL thread. When the GL surface goes away (pause, destroy) its
 * context takes them along: forgetAll() makes every handler forget its ids, so it makes new ones
 * on the next draw.
 */
public class FramebufferHandlerRegistry {
	private static final FramebufferHandlerRegistry INSTANCE = new FramebufferHandlerRegistry();
	private final Set<FramebufferHandler> mHandlers = Collections.newSetFromMap(new WeakHashMap<FramebufferHandler, Boolean>());

	public static FramebufferHandlerRegistry getInstance() {
		return INSTANCE;
	}

	synchronized void add(FramebufferHandler handler) {
		mHandlers.add(handler);
	}

	/** Forgets every framebuffer of the lost GL context. */
	public synchronized void forgetAll() {
		for (FramebufferHandler handler : mHandlers) {
			handler.forget();
		}
		mHandlers.clear();
	}
}
