/*
 * Chains several filters into one by flattening nested groups into flatFilters and drawing them in
 * order, each filter's framebuffer output feeding the next filter's first input. Lifecycle calls
 * (init, destroy, display and content size) go to the direct children in filters. Drawing,
 * targets, the source bitmap and the framebuffer handler go through the flattened list: the first
 * flat filter takes the group's input and the last passes output onward. addFilter rebuilds the
 * flat list and then rewires the targets.
 */
package jp.co.cyberagent.android.gpuimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.util.QuadVertices;
import com.selverel.libs.util.Assert;

/**
 * Resembles a filter that consists of multiple filters applied after each
 * other.
 */
public class FilterGroup extends BaseImageFilter {
	protected List<BaseImageFilter> filters;
	/**
	 * Leaf filters in draw order, with nested groups expanded; stays null for a group built
	 * without a list until the first addFilter.
	 */
	protected List<BaseImageFilter> flatFilters;

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;
	/**
	 * Coordinates from getRotation with the third flag set; used by onDraw in place of
	 * textureBuffer at some chain positions.
	 */
	private final FloatBuffer flippedTextureBuffer;

	private boolean redrawMode;

	/**
	 * Instantiates a new filter group with no filters.
	 */
	public FilterGroup() {
		this(null);
	}

	/**
	 * Instantiates a new filter group with the given filters.
	 * 
	 * @param filters
	 *            the filters which represent this filter
	 */
	public FilterGroup(List<BaseImageFilter> filters) {
		this.filters = filters;
		if (this.filters == null) {
			this.filters = new ArrayList<BaseImageFilter>();
		} else {
			// Only the flat list is built here; updateTargets is not called, so filters passed in
			// this way are not linked to each other.
			updateFlatFilters();
		}

		vertexBuffer = ByteBuffer.allocateDirect(QuadVertices.CUBE.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// Rewinding after put makes GL read from the first vertex.
		vertexBuffer.put(QuadVertices.CUBE).position(0);

		textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

		final float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
		flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		flippedTextureBuffer.put(flipTexture).position(0);

		redrawMode = false;
	}

	/**
	 * Adds the given filter to the group.
	 * 
	 * @param filter
	 *            the filter to be added.
	 */
	public void addFilter(BaseImageFilter filter) {
		if (filter == null) {
			return;
		}

		filters.add(filter);
		// The flat list must be rebuilt first, because updateTargets links neighbours by their
		// position in flatFilters.
		updateFlatFilters();
		updateTargets();

	}

	@Override
	public void onInit() {
		// The group's own program is built, then each direct child is initialised; a nested group
		// initialises its own children the same way.
		super.onInit();
		for (BaseImageFilter filter : filters) {
			filter.init();
		}
	}

	@Override
	public void onDestroy() {
		for (BaseImageFilter filter : filters) {
			filter.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDisplaySizeChanged(final int width, final int height) {
		super.onDisplaySizeChanged(width, height);

		int size = filters.size();
		for (int i = 0; i < size; i++) {
			filters.get(i).onDisplaySizeChanged(width, height);
		}
	}

	@Override
	public void onContentSizeChanged(final int x, final int y, final int width, final int height) {
		super.onContentSizeChanged(x, y, width, height);

		int size = filters.size();
		for (int i = 0; i < size; i++) {
			filters.get(i).onContentSizeChanged(x, y, width, height);
		}
	}

	@SuppressLint("WrongCall")
	@Override
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen) {
		OpenGlUtils.checkGlError();
		runPendingOnDrawTasks();
		OpenGlUtils.checkGlError();
		// The group never draws with its own program; it only runs its queued tasks and then
		// delegates to the flat filters.
		if (!isInitialized() || flatFilters == null) {
			return;
		}
		int size = flatFilters.size();
		for (int i = 0; i < size; i++) {

			BaseImageFilter filter = flatFilters.get(i);
			OpenGlUtils.checkGlError();

			// Only the last flat filter renders to the screen; the others render into their
			// framebuffers.
			boolean is_last = i == size - 1;
			if (redrawMode) {
				Assert.check(false, "Choose the correct texture coordinates based on the intermediate framebuffer size being the size of the image");
				if (i == 0) {
					filter.onDraw(textureId, cubeBuffer, textureBuffer, is_last);
				} else if (size > 2 && (i == 1 || i == (size - 1)))
					filter.onDraw(-1, vertexBuffer, this.textureBuffer, is_last);
				else {
					filter.onDraw(-1, vertexBuffer, flippedTextureBuffer, is_last);
				}
			} else {
				// The first filter gets the caller's texture and buffers; later filters get -1, so
				// they take their input from their framebuffer handler.
				if (i == 0) {
					filter.onDraw(textureId, cubeBuffer, textureBuffer, is_last);
				} else if (i == size - 1) {
					// The flip depends on the chain length: with 2 filters the last uses
					// flippedTextureBuffer, with 3 it uses textureBuffer.
					filter.onDraw(-1, vertexBuffer, size % 2 == 0 ? flippedTextureBuffer : this.textureBuffer, is_last);
				} else {
					filter.onDraw(-1, vertexBuffer, this.textureBuffer, is_last); // NEVER use flippedtexturecoords inside a chain!
				}
			}

		}
	}

	@Override
	public void addTarget(BaseImageFilter filter, int targetTextureToUse) {
		if (flatFilters == null || flatFilters.isEmpty()) {
			throw new RuntimeException("No filters found");
		}

		// add the target to the last filter
		flatFilters.get(flatFilters.size() - 1).addTarget(filter, targetTextureToUse);
	}

	@Override
	public void removeAllTargets() {
		if (flatFilters != null) {
			for (BaseImageFilter filter : flatFilters) {
				filter.removeAllTargets();
			}
		}

		// Also clears targets held by the group's own handler, which addTarget never fills.
		mFBOHandler.removeAllTargets();
	}

	@Override
	public FramebufferHandler getFramebufferHandler() {
		if (flatFilters == null || flatFilters.isEmpty()) {
			throw new RuntimeException("No filters found");
		}

		// Filters upstream that target this group feed its first flat filter.
		return flatFilters.get(0).getFramebufferHandler();
	}

	@Override
	public void setBitmapAsSourceTexture(Bitmap bitmap) {
		if (flatFilters == null || flatFilters.isEmpty()) {
			throw new RuntimeException("No filters found");
		}

		flatFilters.get(0).setBitmapAsSourceTexture(bitmap);
	}

	public List<BaseImageFilter> getFilters() {
		return filters;
	}

	public List<BaseImageFilter> getFlatFilters() {
		return flatFilters;
	}

	/**
	 * Creates a flatted list of filters while looking ahead into inner filter
	 * groups. Resets the list.
	 */
	protected void updateFlatFilters() {
		if (filters != null) {
			if (flatFilters == null) {
				flatFilters = new ArrayList<BaseImageFilter>();
			} else {
				flatFilters.clear();
			}
			for (BaseImageFilter filter : filters) {
				if (filter instanceof FilterGroup) {
					FilterGroup filterGroup = (FilterGroup) filter;
					// The inner list is refreshed first so it reflects the inner group's current
					// children; an empty inner group adds nothing.
					filterGroup.updateFlatFilters();
					List<BaseImageFilter> innerFilters = filterGroup.getFlatFilters();
					if (innerFilters == null || innerFilters.isEmpty()) {
						continue;
					}
					flatFilters.addAll(innerFilters);
				} else {
					flatFilters.add(filter);
				}
			}
		}
	}

	public void updateTargets() {
		// rebind all filters correctly again
		if (flatFilters == null) {
			return;
		}
		final int size = flatFilters.size();
		for (int i = 1; i < size; i++) {
			BaseImageFilter nextFilter = flatFilters.get(i);
			// A filter whose handler already has linked inputs keeps that wiring; otherwise the
			// previous filter targets its input 0.
			if (nextFilter.getFramebufferHandler().hasLinkedInputs()) {
				// skip filters whose framebuffer handler is flagged
				continue;
			}
			BaseImageFilter previousFilter = flatFilters.get(i - 1);
			previousFilter.addTarget(nextFilter, 0);
		}
	}

	public void enableRedrawMode() {
		redrawMode = true;
	}
}
