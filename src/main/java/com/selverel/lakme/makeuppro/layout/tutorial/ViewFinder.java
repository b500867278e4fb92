/*
 * Contract for fetching a View by its resource id.
 */
package com.selverel.lakme.makeuppro.layout.tutorial;

import android.view.View;

public interface ViewFinder
{

	public View findView(int resourceId);
}
