/*
 * Test helper: starts the game in MicroEmulator's headless host, the way the README starts it
 * (class Main with the JAD's properties on a 320x240 device), in this JVM so the tests can read the
 * game's state, and presses keys on the game's canvas as the emulator does.
 */
import org.microemu.app.Headless;

final class Emu
{
	interface Check
	{
		boolean ok();
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start(String rms)
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", rms,
				"--appclassloader", "system", "Main", "--propertiesjad", "darts.jad"});
		waitFor("the canvas", () -> Device.canvas != null && Main.modeApplied, 20000);
	}

	static void waitFor(String what, Check check, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	/** Presses and releases a key, holding it for two frames. */
	static void press(int keyCode)
	{
		int frame = Main.ms_iFrame;
		Device.canvas.keyPressed(keyCode);
		waitFor("two frames", () -> Main.ms_iFrame >= frame + 2, 5000);
		Device.canvas.keyReleased(keyCode);
		int after = Main.ms_iFrame;
		waitFor("a frame", () -> Main.ms_iFrame >= after + 1, 5000);
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Taps a key: pressed and released between two frames, so one frame sees it (a key held over
	 * two frames is seen again by a second frame that reads it without consuming it). The tap is
	 * sent just after a frame starts, away from the end of the paint that lets go of taps.
	 */
	static void tap(int keyCode)
	{
		int start = Main.ms_iFrame;
		waitFor("a new frame", () -> Main.ms_iFrame != start, 5000);
		sleep(8);
		Device.canvas.keyPressed(keyCode);
		Device.canvas.keyReleased(keyCode);
		int frame = Main.ms_iFrame;
		waitFor("two frames", () -> Main.ms_iFrame >= frame + 2, 5000);
	}

	/** Taps a key until check holds (at most three taps, four frames apart). */
	static void tapUntil(int keyCode, String what, Check check)
	{
		for (int i = 0; i < 3 && !check.ok(); i++)
		{
			tap(keyCode);
			int frame = Main.ms_iFrame;
			while (!check.ok() && Main.ms_iFrame < frame + 4)
			{
				sleep(5);
			}
		}
		waitFor(what, check, 100);
	}

	/** Starts the MIDlet and answers the first-start prompts (first language, music off). */
	static void toMainMenu()
	{
		start("memory");
		waitFor("the language list", () -> GameFlow.ms_gameState == 1, 30000);
		press(FIRE);
		waitFor("the sound prompt", () -> GameFlow.ms_gameState == 2, 5000);
		press(FIRE);
		mainMenu();
	}

	static void mainMenu()
	{
		waitFor("the main menu", () -> Main.currentMode == 1 && Main.modeApplied && GameFlow.ms_gameState == 4,
				20000);
	}

	/** Moves a text list's cursor to item. */
	static void pick(int item)
	{
		for (int i = 0; i < 10 && MenuList.selected != item; i++)
		{
			press(MenuList.selected < item ? DOWN : UP);
		}
		if (MenuList.selected != item)
		{
			throw new AssertionError("list item " + item + " not reached");
		}
	}
}
