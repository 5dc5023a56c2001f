/*
 * The game canvas and its device helpers: key latches (raw key codes, game actions and the soft
 * and clear keys), the per-frame input and paint dispatch to the current mode, a plain pause
 * screen, the soft-key labels, vibration and the shared random numbers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Device extends Canvas
{
	/** The one canvas; set by the constructor. */
	public static Device canvas;

	/** User setting, stored in the SYS record. */
	public static boolean vibrationEnabled = true;
	/** Set by the GameFlow start-up probe. */
	public static boolean vibrationSupported;

	/**
	 * Soft-key label ids drawn in the bottom corners: 0 none, 1 select, 2 back, 3 cancel, 4 next,
	 * 5 menu, 6 end turn.
	 */
	public static int leftSoftKey;
	public static int rightSoftKey;

	public static final Random rng = new Random();

	/** Key codes of the soft and clear keys (MicroEmulator and most handsets). */
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;
	private static final int KEY_CLEAR = -8;

	/*
	 * Each latch is set on press and cleared on release. A press that has not yet been seen by a
	 * frame keeps its latch until the end of the next frame, so a quick tap between two frames is
	 * not lost. A read with clear=true consumes the press.
	 */
	private static final boolean[] rawDown = new boolean[256];
	private static final boolean[] rawFresh = new boolean[256];
	private static final boolean[] rawReleased = new boolean[256];
	private static final boolean[] actionDown = new boolean[16];
	private static final boolean[] actionFresh = new boolean[16];
	private static final boolean[] actionReleased = new boolean[16];
	private static final boolean[] specialDown = new boolean[3];
	private static final boolean[] specialFresh = new boolean[3];
	private static final boolean[] specialReleased = new boolean[3];

	/** Main.ms_iFrame of the last frame painted. */
	private static int lastFrame = -1;

	/** A key was pressed since the mode last handled input. */
	private static boolean inputPending;

	public Device()
	{
		canvas = this;
		setFullScreenMode(true);
	}

	/** Latch of a raw key code; letters are kept as ASCII lowercase. */
	public static boolean rawKey(int keyCode, boolean clear)
	{
		if ((keyCode < 0) || (keyCode >= rawDown.length))
		{
			return false;
		}
		return read(rawDown, rawFresh, rawReleased, keyCode, clear);
	}

	/** Latch of a game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). */
	public static boolean gameKey(int action, boolean clear)
	{
		if ((action <= 0) || (action >= actionDown.length))
		{
			return false;
		}
		return read(actionDown, actionFresh, actionReleased, action, clear);
	}

	/** Special keys: 0 left soft key, 1 right soft key, 2 clear. A read consumes the press. */
	public static boolean keyDown(int idx)
	{
		if ((idx < 0) || (idx >= specialDown.length))
		{
			return false;
		}
		return read(specialDown, specialFresh, specialReleased, idx, true);
	}

	private static boolean read(boolean[] down, boolean[] fresh, boolean[] released, int i, boolean clear)
	{
		boolean pressed = down[i];
		if (clear)
		{
			down[i] = false;
			fresh[i] = false;
			released[i] = false;
		}
		return pressed;
	}

	private static void press(boolean[] down, boolean[] fresh, boolean[] released, int i)
	{
		down[i] = true;
		fresh[i] = true;
		released[i] = false;
	}

	private static void release(boolean[] down, boolean[] fresh, boolean[] released, int i)
	{
		if (fresh[i])
		{
			released[i] = true;
		}
		else
		{
			down[i] = false;
		}
	}

	/**
	 * Ends a frame for the latches: presses are no longer fresh and deferred releases apply.
	 * Returns true when a deferred release was applied.
	 */
	private static boolean age(boolean[] down, boolean[] fresh, boolean[] released)
	{
		boolean applied = false;
		for (int i = 0; i < down.length; i++)
		{
			fresh[i] = false;
			if (released[i])
			{
				down[i] = false;
				released[i] = false;
				applied = true;
			}
		}
		return applied;
	}

	private static int rawIndex(int keyCode)
	{
		if ((keyCode >= 'A') && (keyCode <= 'Z'))
		{
			keyCode += 'a' - 'A';
		}
		if ((keyCode < 0) || (keyCode >= rawDown.length))
		{
			return -1;
		}
		return keyCode;
	}

	private static int specialIndex(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_SOFT_LEFT:
				return 0;
			case KEY_SOFT_RIGHT:
				return 1;
			case KEY_CLEAR:
				return 2;
		}
		return -1;
	}

	private int actionOf(int keyCode)
	{
		try
		{
			int action = getGameAction(keyCode);
			if ((action > 0) && (action < actionDown.length))
			{
				return action;
			}
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	protected void keyPressed(int keyCode)
	{
		if (Main.ms_bPauseMenu)
		{
			// Any key leaves the pause screen. The press is handed to the running mode as the right
			// soft key (key 5), whose own pause branch clears ms_bPauseMenu and restarts its music;
			// with no mode running the flag is cleared here.
			Main.resume();
			if ((Main.currentMode > 0) && Main.modeApplied)
			{
				press(specialDown, specialFresh, specialReleased, 1);
				inputPending = true;
			}
			else
			{
				Main.ms_bPauseMenu = false;
			}
			repaint();
			return;
		}
		int special = specialIndex(keyCode);
		if (special >= 0)
		{
			press(specialDown, specialFresh, specialReleased, special);
		}
		int raw = rawIndex(keyCode);
		if (raw >= 0)
		{
			press(rawDown, rawFresh, rawReleased, raw);
		}
		int action = actionOf(keyCode);
		if (action >= 0)
		{
			press(actionDown, actionFresh, actionReleased, action);
		}
		inputPending = true;
	}

	protected void keyReleased(int keyCode)
	{
		int special = specialIndex(keyCode);
		if (special >= 0)
		{
			release(specialDown, specialFresh, specialReleased, special);
		}
		int raw = rawIndex(keyCode);
		if (raw >= 0)
		{
			release(rawDown, rawFresh, rawReleased, raw);
		}
		int action = actionOf(keyCode);
		if (action >= 0)
		{
			release(actionDown, actionFresh, actionReleased, action);
		}
		keysReleased();
	}

	/** Tells the running mode that keys went up. */
	private static void keysReleased()
	{
		if (Main.modeApplied)
		{
			try
			{
				if (Main.currentMode == 4)
				{
					GameScreen.releaseKeys();
				}
				else if (Main.currentMode == 3)
				{
					DartGame.releaseStick();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void hideNotify()
	{
		Main.pause();
	}

	protected void showNotify()
	{
		repaint();
	}

	/**
	 * Called by the game loop's repaint after the mode's update. The mode's handleInput runs here
	 * on the first pass after a key press (a repaint asked by the system runs no input), so a
	 * mode's update, input and paint all follow one sequence, and a held key is read once, as on a
	 * key event.
	 */
	protected void paint(Graphics g)
	{
		Gfx.target = g;
		int mode = Main.currentMode;
		boolean running = (mode > 0) && Main.modeApplied;
		boolean newFrame = (Main.ms_iFrame != lastFrame) && !Main.ms_bPausado;
		lastFrame = Main.ms_iFrame;
		if (newFrame && running && inputPending)
		{
			inputPending = false;
			try
			{
				switch (mode)
				{
					case 1:
						GameFlow.handleInput();
						break;
					case 2:
						StageMenu.handleInput();
						break;
					case 3:
						DartGame.handleInput();
						break;
					case 4:
						GameScreen.handleInput();
						break;
				}
			}
			catch (Exception e)
			{
			}
		}
		if (Main.ms_bPauseMenu)
		{
			drawPause(g);
		}
		else if (running)
		{
			try
			{
				switch (mode)
				{
					case 1:
						GameFlow.paint(g);
						break;
					case 2:
						StageMenu.draw(g);
						break;
					case 3:
						DartGame.draw(g);
						break;
					case 4:
						GameScreen.paint(g);
						break;
				}
			}
			catch (Exception e)
			{
			}
			// Drawn inside the clip the mode left, so a mode that redraws only part of the
			// screen keeps the labels it drew before.
			drawSoftKey(g, leftSoftKey, 2);
			drawSoftKey(g, rightSoftKey, 320 - 2 - 18);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
		}
		if (newFrame)
		{
			// A tap released before this frame saw it is let go now; the mode is told as on a
			// release.
			boolean applied = age(rawDown, rawFresh, rawReleased);
			applied |= age(actionDown, actionFresh, actionReleased);
			applied |= age(specialDown, specialFresh, specialReleased);
			if (applied)
			{
				keysReleased();
			}
		}
	}

	/** Plain pause screen: a framed box with the pause title when the current strings have it. */
	private static void drawPause(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0x003DFF);
		g.fillRect(40, 90, 240, 60);
		g.setColor(0x00D4FF);
		g.drawRect(40, 90, 239, 59);
		String text = null;
		if ((Main.strings != null) && (Main.strings.length > 371))
		{
			text = Main.strings[371];
		}
		if (text != null)
		{
			Gfx.drawText(g, 0, text, 160, 120, 3);
		}
		else
		{
			// Pause sign.
			g.setColor(0xFFFFFF);
			g.fillRect(150, 106, 7, 28);
			g.fillRect(163, 106, 7, 28);
		}
	}

	/** Draws a soft-key label as a small glyph in an 18x18 box whose left edge is x. */
	private static void drawSoftKey(Graphics g, int label, int x)
	{
		if ((label <= 0) || (label > 6))
		{
			return;
		}
		int y = 240 - 2 - 18;
		g.setColor(0);
		g.fillRect(x, y, 18, 18);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, 17, 17);
		int cx = x + 9;
		int cy = y + 9;
		switch (label)
		{
			case 1:
				// select: tick
				g.drawLine(cx - 5, cy, cx - 2, cy + 4);
				g.drawLine(cx - 5, cy + 1, cx - 2, cy + 5);
				g.drawLine(cx - 2, cy + 4, cx + 5, cy - 4);
				g.drawLine(cx - 2, cy + 5, cx + 5, cy - 3);
				break;
			case 2:
				// back: arrow to the left
				g.fillTriangle(cx - 6, cy, cx, cy - 5, cx, cy + 5);
				g.fillRect(cx, cy - 2, 6, 5);
				break;
			case 3:
				// cancel: cross
				g.drawLine(cx - 4, cy - 4, cx + 4, cy + 4);
				g.drawLine(cx - 3, cy - 4, cx + 5, cy + 4);
				g.drawLine(cx + 4, cy - 4, cx - 4, cy + 4);
				g.drawLine(cx + 5, cy - 4, cx - 3, cy + 4);
				break;
			case 4:
				// next: arrow to the right
				g.fillTriangle(cx + 6, cy, cx, cy - 5, cx, cy + 5);
				g.fillRect(cx - 6, cy - 2, 6, 5);
				break;
			case 5:
				// menu: three bars
				g.fillRect(cx - 5, cy - 5, 11, 2);
				g.fillRect(cx - 5, cy - 1, 11, 2);
				g.fillRect(cx - 5, cy + 3, 11, 2);
				break;
			case 6:
				// end turn: stop square
				g.fillRect(cx - 4, cy - 4, 9, 9);
				break;
		}
	}

	/** Buzzes for ms milliseconds when vibration is supported and switched on; never blocks. */
	public static void vibrate(int ms)
	{
		if (vibrationEnabled && vibrationSupported && (Main.ms_Main != null))
		{
			try
			{
				Display.getDisplay(Main.ms_Main).vibrate(ms);
			}
			catch (Exception e)
			{
			}
		}
	}

	/** 0 to n-1; 0 when n <= 0. */
	public static int random(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		return (rng.nextInt() >>> 1) % n;
	}

	/** A value between a and b inclusive, in either order. */
	public static int randomRange(int a, int b)
	{
		if (b < a)
		{
			int t = a;
			a = b;
			b = t;
		}
		return a + random(b - a + 1);
	}
}
