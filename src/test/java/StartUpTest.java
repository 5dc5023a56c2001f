import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest
{
	@Test
	public void firstStartShowsTheLanguageListThenTheMainMenu()
	{
		Emu.start("memory");
		Emu.waitFor("the language list", () -> GameFlow.ms_gameState == 1, 30000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the sound prompt", () -> GameFlow.ms_gameState == 2, 5000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the main menu", () -> GameFlow.ms_gameState == 4, 20000);
		assertEquals(1, Main.currentMode);
	}
}
