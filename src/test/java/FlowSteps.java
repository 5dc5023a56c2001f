/*
 * Test helper for the menu flow (mode 1, GameFlow): opens
 * main-menu items, waits for GameFlow states and reads the game's record stores.
 */
final class FlowSteps
{
	static void state(int s, long ms)
	{
		Emu.waitFor("menu state " + s + " (now " + GameFlow.ms_gameState + ")",
				() -> Main.currentMode == 1 && GameFlow.ms_gameState == s, ms);
	}

	static void state(int s)
	{
		state(s, 10000);
	}

	/** Main menu: moves the icon cursor to item and selects it; waits for the item's screen. */
	static void open(int item)
	{
		Emu.mainMenu();
		for (int i = 0; i < 10 && MenuList.selected != item; i++)
		{
			Emu.press(MenuList.selected < item ? Emu.RIGHT : Emu.LEFT);
		}
		Emu.press(Emu.FIRE);
		state(GameFlow.ms_menuTargetStates[item]);
	}

	/** Lets a few frames pass. */
	static void frames(int n)
	{
		int start = Main.ms_iFrame;
		Emu.waitFor(n + " frames", () -> Main.ms_iFrame >= start + n, 5000);
	}

	/** The one record of a store, as the game reads it (null when there is none). */
	static byte[] record(String store)
	{
		return Main.readStore(store);
	}
}
