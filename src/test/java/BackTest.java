import org.junit.BeforeClass;
import org.junit.Test;

/** The back key (right soft key) on each menu screen goes where GameFlow's back table says. */
public class BackTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	static void back(int state)
	{
		Emu.press(Emu.SOFT_RIGHT);
		if (state == 13)
		{
			Emu.mainMenu();
		}
		else
		{
			FlowSteps.state(state);
		}
	}

	@Test
	public void backFollowsTheTable()
	{
		// Career, quick-match logo, options, help, about, exit and more games -> main menu.
		for (int item = 0; item < 7; item++)
		{
			FlowSteps.open(item);
			back(13);
		}
		// Quick-match characters -> set-up -> main menu.
		FlowSteps.open(1);
		Emu.press(Emu.FIRE);
		FlowSteps.state(6);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		FlowSteps.state(17);
		back(6);
		back(13);
		// Language list (from the options) -> options.
		FlowSteps.open(2);
		Emu.pick(2);
		Emu.press(Emu.FIRE);
		FlowSteps.state(1);
		back(7);
		back(13);
		// Overwrite prompt -> career; name entry -> hero -> career.
		GameFlow.ms_playerName = "ACE";
		Main.saveData(0);
		FlowSteps.open(0);
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		FlowSteps.state(22);
		back(5);
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		FlowSteps.state(22);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		FlowSteps.state(18);
		Emu.press(Emu.FIRE);
		FlowSteps.state(19);
		back(18);
		back(5);
		back(13);
	}
}
