import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * More games (main menu item 6, state 15): the item only with the JAD's URL-MoreGames; Yes hands
 * the address to platformRequest (the headless host reports it as a message) and ends the MIDlet.
 * It ends the MIDlet: keep it the only test of this class.
 */
public class MoreGamesTest
{
	static final Vector<String> messages = new Vector<String>();

	@BeforeClass
	public static void start()
	{
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		Emu.toMainMenu();
	}

	@Test
	public void extraItemOpensTheAddressAndEnds()
	{
		String url = Main.ms_Main.getAppProperty("URL-MoreGames");
		assertNotNull(url);
		assertEquals(7, MenuList.entries.length);
		assertArrayEquals(new short[] {129}, MenuList.entries[6]);

		// Without the address the menu is rebuilt without the item.
		Main.moreGamesEnabled = false;
		FlowSteps.open(3);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.mainMenu();
		assertEquals(6, MenuList.entries.length);
		assertEquals(9, GameFlow.ms_menuTargetStates[5]);
		Main.moreGamesEnabled = true;
		FlowSteps.open(3);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.mainMenu();
		assertEquals(7, MenuList.entries.length);

		FlowSteps.open(6);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		FlowSteps.open(6);
		Emu.pick(1);
		// The prompt quits from inside the paint, and no frame follows: no waiting for frames here.
		Device.canvas.keyPressed(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> Main.ms_Main == null, 5000);
		Emu.waitFor("the address handed over", () -> {
			for (int i = 0; i < messages.size(); i++)
			{
				if (messages.elementAt(i).endsWith(url))
				{
					return true;
				}
			}
			return false;
		}, 5000);
		assertTrue(GameFlow.ms_quitRequested);
	}
}
