// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves; only the members the game calls.
// It cannot reach the game's classes, so it does nothing: the start-up probe then finds vibration
// supported, and the buzz itself goes through Device.vibrate (Display.vibrate).
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}

	public static void stopVibra()
	{
	}
}
