import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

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
		assertEquals("only New without a save", 1, GameFlow.ms_itemCount);
		Emu.press(Emu.FIRE);
		FlowSteps.state(18);
		assertTrue("a new career", StageMenu.newGame);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		FlowSteps.state(19);
		FlowSteps.frames(40);
		assertTrue("the title is typed out on the screen", titleTyped());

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
		assertEquals("AB", GameFlow.ms_playerName);
	}

	/**
	 * Whether the header's text line holds letters from x 90 to 200, past its first ones: the
	 * smoothed edges of drawn text give many colours, the bar alone a few.
	 */
	static boolean titleTyped()
	{
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
				.getDeviceDisplay()).getDisplayImage()).getImage();
		Set<Integer> colours = new HashSet<>();
		for (int x = 90; x < 200; x++)
		{
			for (int y = 4; y < 20; y++)
			{
				colours.add(screen.getRGB(x, y));
			}
		}
		return colours.size() > 10;
	}
}
