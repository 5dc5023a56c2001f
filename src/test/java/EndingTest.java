import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ending (state 21) after the career's last stage: story pages, credits, closing pages, then
 * the main menu. Reached as DartGame does: ms_bShowEnding set and mode 1 started.
 */
public class EndingTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	static void fireUntil(String what, Emu.Check check)
	{
		for (int i = 0; i < 5 && !check.ok(); i++)
		{
			Emu.press(Emu.FIRE);
		}
		Emu.waitFor(what, check, 100);
	}

	@Test
	public void endingPagesAndCreditsThenTheMainMenu()
	{
		GameFlow.ms_bShowEnding = true;
		Main.StartMode(1, 0, false, false, 0);
		FlowSteps.state(21);
		assertEquals(0, GameFlow.ms_outroPhase);
		assertEquals(0, GameFlow.ms_outroPage);
		fireUntil("the second story page", () -> GameFlow.ms_outroPage == 1);
		fireUntil("the credits", () -> GameFlow.ms_outroPhase == 1);
		Emu.press(Emu.FIRE);
		assertEquals("the closing pages", 2, GameFlow.ms_outroPhase);
		FlowSteps.frames(10);
		assertEquals("a closing page waits for OK", 2, GameFlow.ms_outroPage);
		Emu.press(Emu.DOWN);
		assertEquals("another key does not turn it", 2, GameFlow.ms_outroPage);
		Emu.press(Emu.FIRE);
		assertEquals(3, GameFlow.ms_outroPage);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		assertFalse(GameFlow.ms_bShowEnding);
	}
}
