/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. It holds only the
 * members this game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/** Sets the drawing colour, alpha in the top byte. */
	void setARGBColor(int argb);
}
