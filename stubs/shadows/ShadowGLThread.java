// Stands in for the GL thread of android.opengl.GLSurfaceView, which the host has not: on the main looper it runs the
// queued events, then the renderer's onSurfaceCreated/onSurfaceChanged once the view has a size, and onDrawFrame on
// each render request (in either render mode). A request made on the main thread outside a draw is served at once, as
// a caller may wait there for the frame (FaceTrackingView.onPause); others are posted. GL calls draw nothing; the GL10
// handed over answers 0 or null.
package shadows;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowGLSurfaceView {
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null);

	@RealObject GLSurfaceView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Runnable> events = new ArrayList<>();
	private final AtomicBoolean posted = new AtomicBoolean(), renderRequested = new AtomicBoolean(true);
	private volatile GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY, width, height;
	private volatile boolean paused;
	private boolean drawing;

	@Implementation protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> post());
		post();
	}

	@Implementation protected void setRenderMode(int renderMode) { this.renderMode = renderMode; }
	@Implementation protected int getRenderMode() { return renderMode; }

	@Implementation protected void requestRender() {
		renderRequested.set(true);
		if (Looper.myLooper() == Looper.getMainLooper() && !drawing) run();
		else post();
	}

	@Implementation protected void queueEvent(Runnable event) {
		synchronized (events) { events.add(event); }
		post();
	}

	@Implementation @Override protected void onPause() { paused = true; }

	@Implementation @Override protected void onResume() {
		paused = false;
		post();
	}

	private void post() {
		if (!posted.getAndSet(true)) main.post(this::run);
	}

	/** One pass of the GL thread's loop: events first, then a surface of the view's size, then the requested frame. */
	private void run() {
		posted.set(false);
		drawing = true;
		try {
			for (Runnable event; (event = nextEvent()) != null; ) event.run();
			GLSurfaceView.Renderer r = renderer;
			if (r == null || paused || view.getWidth() == 0 || view.getHeight() == 0) return;
			if (width == 0) r.onSurfaceCreated(GL, null);
			if (width != view.getWidth() || height != view.getHeight()) {
				width = view.getWidth();
				height = view.getHeight();
				r.onSurfaceChanged(GL, width, height);
				renderRequested.set(true);
			}
			if (renderRequested.getAndSet(false)) r.onDrawFrame(GL);
		} finally {
			drawing = false;
		}
	}

	private Runnable nextEvent() {
		synchronized (events) { return events.isEmpty() ? null : events.remove(0); }
	}
}
