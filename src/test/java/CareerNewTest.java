import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career without a save (main menu item 0): New -> hero (18) -> name entry (19) -> hub (mode 2). */
public class CareerNewTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	@Test
	public void newCareerGoesThroughHeroAndNameToTheHub()
	{
		FlowSteps.open(0);
		assertEquals("only New without a save", 1, GameFlow.ms_selectedItems);
		Emu.press(Emu.FIRE);
		FlowSteps.state(18);
		assertTrue("a new career", StageMenu.newGame);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		FlowSteps.state(19);

		Emu.press(Emu.FIRE);
		FlowSteps.frames(5);
		assertEquals("OK needs a letter", 19, GameFlow.ms_gameState);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied, 10000);
		assertEquals(1, StageMenu.playerCharacter);
		assertEquals("AB", GameFlow.ms_savedCustomString);
	}
}
