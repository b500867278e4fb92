/*
 * Callback reporting, through a single flag, that a visibility has changed.
 */
package com.selverel.lakme.makeuppro.layout.tutorial;

public interface VisibilityListener {

	public void onVisibilityChanged(boolean isVisible);

}
