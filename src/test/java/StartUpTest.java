import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up (mode 1): intro logos, loading, the language list on the first start (saved in SYS),
 * the sound prompt, the splash and the main menu sliding in; a later start reads the language
 * from SYS and skips the list.
 */
public class StartUpTest
{
	@Test
	public void firstStartAsksTheLanguageAndTheNextStartLoadsIt()
	{
		Emu.start("memory");
		FlowSteps.state(0, 5000);
		FlowSteps.state(1, 30000);
		assertTrue(GameFlow.ms_bStartupSequence);
		assertNull(FlowSteps.record("SYS"));
		Emu.pick(2);
		Emu.press(Emu.FIRE);
		FlowSteps.state(2, 5000);
		assertEquals(2, Main.language);
		assertEquals(2, FlowSteps.record("SYS")[1]);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		FlowSteps.state(23, 5000);
		assertTrue("music on", Sound.enabled);
		assertEquals(0, Sound.state);
		FlowSteps.state(3, 10000);
		Emu.mainMenu();

		// The next start: the intro loads SYS, so the language list is skipped.
		GameFlow.ms_bPlayIntro = true;
		Main.language = 0;
		Main.StartMode(1, 0, false, false, 0);
		FlowSteps.state(0, 5000);
		Emu.waitFor("the sound prompt", () -> {
			assertNotEquals("the language list again", 1, GameFlow.ms_gameState);
			return GameFlow.ms_gameState == 2;
		}, 20000);
		assertEquals(2, Main.language);
	}
}
