package jp.co.cyberagent.android.gpuimage;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The framebuffers made on the GL thread. When the GL surface goes away (pause, destroy) its
 * context takes them along: b() makes every handler forget its ids, so it makes new ones on the
 * next draw.
 */
public class ag {
	private static final ag INSTANCE = new ag();
	private final Set<ah> mHandlers = Collections.newSetFromMap(new WeakHashMap<ah, Boolean>());

	public static ag a() {
		return INSTANCE;
	}

	synchronized void add(ah handler) {
		mHandlers.add(handler);
	}

	/** Forgets every framebuffer of the lost GL context. */
	public synchronized void b() {
		for (ah handler : mHandlers) {
			handler.forget();
		}
		mHandlers.clear();
	}
}
