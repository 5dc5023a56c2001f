/*
 * Drives the Help and About screens of one shared MIDlet with simulated key presses and checks the
 * page indexes that GameFlow keeps. Each test opens its screen from the main menu and leaves
 * through the right soft key back to it, so the next test starts there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help (main menu item 3, state 10) and About (item 4, state 11): pages turned with left/right/OK. */
public class HelpAboutTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	@Test
	public void helpPagesTurnWithLeftRightAndOk()
	{
		FlowSteps.open(3);
		assertEquals(0, GameFlow.ms_helpPage);
		Emu.press(Emu.LEFT);
		assertEquals("no page before the first", 0, GameFlow.ms_helpPage);
		// RIGHT and FIRE both turn forward: from page 0 the two presses give page 2, then LEFT
		// goes back to 1.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals(2, GameFlow.ms_helpPage);
		Emu.press(Emu.LEFT);
		assertEquals(1, GameFlow.ms_helpPage);
		int last = GameFlow.ms_helpPages.length - 1;
		// Starting from page 1, last + 2 presses are more than are needed to reach the last page,
		// so the final presses check that the page stops there.
		for (int i = 0; i < last + 2; i++)
		{
			Emu.press(Emu.RIGHT);
		}
		assertEquals("stops on the last page", last, GameFlow.ms_helpPage);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.mainMenu();
	}

	@Test
	public void aboutPagesShowTheJadVersion()
	{
		FlowSteps.open(4);
		String version = Main.ms_Main.getAppProperty("MIDlet-Version");
		assertNotNull(version);
		// The first listed text refers to string 157. The next two asserts check that this string
		// ends with the JAD's MIDlet-Version and contains it exactly once.
		assertEquals(157, GameFlow.ms_listedText[0][2]);
		assertTrue(Main.strings[157], Main.strings[157].endsWith(version));
		assertEquals(Main.strings[157].indexOf(version), Main.strings[157].lastIndexOf(version));
		int last = GameFlow.ms_listedText.length - 1;
		// The presses alternate RIGHT and FIRE, so both keys are shown to turn pages. last + 2
		// presses from page 0 run past the end.
		for (int i = 0; i < last + 2; i++)
		{
			Emu.press(i % 2 == 0 ? Emu.RIGHT : Emu.FIRE);
		}
		assertEquals(last, GameFlow.ms_pageId);
		Emu.press(Emu.LEFT);
		assertEquals(last - 1, GameFlow.ms_pageId);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.mainMenu();
	}
}
