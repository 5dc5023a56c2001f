/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. It holds only the
 * members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/** Returns a DirectGraphics for g; setARGBColor sets g's colour to the RGB part (no alpha). */
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void setARGBColor(int argb)
			{
				g.setColor(argb & 0xFFFFFF);
			}
		};
	}
}
