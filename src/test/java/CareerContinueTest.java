/*
 * Runs against one emulator session: the setup saves a career named ACE, then the single test
 * walks the career menu, declines and accepts the overwrite prompt, backs out of hero choice and
 * continues into the hub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Career with a save (main menu item 0, state 5): Continue preselected under the saved career's
 * banner; New asks before overwriting (state 22); Continue goes to the hub.
 */
public class CareerContinueTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
		GameFlow.ms_playerName = "ACE";
		// Saves after the main menu is up so the career menu finds a save; the name set just
		// before is what the test expects back at the end.
		Main.saveData(0);
	}

	@Test
	public void savedCareerAsksBeforeOverwritingAndContinues()
	{
		FlowSteps.open(0);
		assertEquals("New and Continue", 2, GameFlow.ms_itemCount);
		assertEquals(1, MenuList.selected);
		FlowSteps.frames(10);
		assertTrue("the banner is revealed", GameFlow.ms_revealCounter >= 8);
		Emu.pick(0);
		Emu.pick(1);
		FlowSteps.frames(10);
		int revealed = GameFlow.ms_revealCounter;
		// LEFT on a plain list item changes neither cursor nor value, so the reveal must keep
		// counting.
		Emu.press(Emu.LEFT);
		assertTrue("a key that moves nothing does not hide it", GameFlow.ms_revealCounter > revealed);

		Emu.pick(0);
		Emu.press(Emu.FIRE);
		FlowSteps.state(22);
		// Confirming without moving the cursor returns to state 5; item 1 instead starts a new
		// career.
		Emu.press(Emu.FIRE);
		FlowSteps.state(5);
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		FlowSteps.state(22);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		FlowSteps.state(18);
		assertTrue(StageMenu.newGame);

		// Backing out before a name is entered leaves the save intact, so Continue still loads
		// ACE.
		Emu.press(Emu.SOFT_RIGHT);
		FlowSteps.state(5);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied, 10000);
		assertFalse(StageMenu.newGame);
		assertEquals("ACE", GameFlow.ms_playerName);
	}
}
