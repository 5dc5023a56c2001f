import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exit (main menu item 5, state 9): No returns to the menu, Yes saves SYS and ends the MIDlet.
 * In the headless host notifyDestroyed does not end the JVM (it starts its launcher), so this
 * test checks the effects. It ends the MIDlet: keep it the only test of this class.
 */
public class ExitTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	@Test
	public void noReturnsToTheMenuAndYesSavesAndEnds()
	{
		FlowSteps.open(5);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		assertNotNull(Main.ms_Main);

		assertEquals(1, FlowSteps.record("SYS")[0]);
		// Changed without saving: only the exit saves it.
		Device.vibrationEnabled = false;
		FlowSteps.open(5);
		Emu.pick(1);
		// Not Emu.press: it waits for frames after the release, and the loop ends with the MIDlet.
		Device.canvas.keyPressed(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> Main.ms_Main == null, 5000);
		Device.canvas.keyReleased(Emu.FIRE);
		assertEquals(14, GameFlow.ms_gameState);
		assertEquals("SYS saved on exit", 0, FlowSteps.record("SYS")[0]);
	}
}
