import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (main menu item 2, GameFlow state 7): music, vibration and language. */
public class OptionsTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	@Test
	public void musicVibrationAndLanguage()
	{
		FlowSteps.open(2);
		assertEquals("music, vibration, language", 3, GameFlow.ms_itemCount);
		assertFalse(Sound.enabled);

		// Music on: the track starts again after the preview pause.
		Emu.press(Emu.RIGHT);
		assertTrue(Sound.enabled);
		Emu.waitFor("the menu track", () -> Sound.state == 0, 5000);
		Emu.press(Emu.RIGHT);
		assertFalse(Sound.enabled);
		assertEquals("music stopped", -1, Sound.state);

		// Vibration: the setting is saved in SYS at once.
		Emu.pick(1);
		Emu.press(Emu.RIGHT);
		assertFalse(Device.vibrationEnabled);
		assertEquals(0, FlowSteps.record("SYS")[0]);
		Emu.press(Emu.LEFT);
		assertTrue(Device.vibrationEnabled);
		assertEquals(1, FlowSteps.record("SYS")[0]);

		// Language: back to the language list, then the strings are loaded again.
		Emu.pick(2);
		Emu.press(Emu.FIRE);
		FlowSteps.state(1);
		assertFalse(GameFlow.ms_bStartupSequence);
		Main.strings[127] = null;
		Emu.pick(3);
		Emu.press(Emu.FIRE);
		FlowSteps.state(7);
		assertEquals(3, Main.language);
		assertEquals(3, FlowSteps.record("SYS")[1]);
		assertEquals("Language", Main.strings[127]);
		assertEquals("cursor back on the language row", 2, MenuList.selected);

		Emu.press(Emu.SOFT_RIGHT);
		Emu.mainMenu();
	}

	@Test
	public void withoutVibrationTheRowIsLeftOut()
	{
		Device.vibrationSupported = false;
		try
		{
			FlowSteps.open(2);
			assertEquals(2, GameFlow.ms_itemCount);
			assertArrayEquals(new short[] {127}, MenuList.entries[1]);
			Emu.pick(1);
			Emu.press(Emu.FIRE);
			FlowSteps.state(1);
			Emu.press(Emu.SOFT_RIGHT);
			FlowSteps.state(7);
			Emu.press(Emu.SOFT_RIGHT);
			Emu.mainMenu();
		}
		finally
		{
			Device.vibrationSupported = true;
		}
	}
}
