/*
 * Test helper run by SaveTest in a child JVM: one start of the MIDlet with MicroEmulator's file
 * record stores (kept under the user.home the test gives the JVM, never a developer's own). It
 * plays the steps named by its argument ("first" or "again") and prints what the game shows as
 * "SAVE key=value" lines. Two runs on one folder are two starts of the program on one phone.
 */
import javax.microedition.rms.RecordStore;

public class SaveDriver
{
	public static void main(String[] args)
	{
		try
		{
			print("languageList", start());
			if (args[0].equals("first"))
			{
				first();
			}
			else
			{
				again();
			}
			System.out.flush();
			System.exit(0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(1);
		}
	}

	static void print(String key, Object value)
	{
		System.out.println("SAVE " + key + "=" + value);
	}

	/** Starts the MIDlet and answers the start-up prompts (language 3); tells whether the language list came. */
	static boolean start()
	{
		Emu.start("file");
		Emu.waitFor("the language list or the sound prompt",
				() -> GameFlow.ms_gameState == 1 || GameFlow.ms_gameState == 2, 30000);
		boolean languageList = GameFlow.ms_gameState == 1;
		if (languageList)
		{
			Emu.pick(3);
			Emu.press(Emu.FIRE);
			Emu.waitFor("the sound prompt", () -> GameFlow.ms_gameState == 2, 5000);
		}
		print("language", Main.language);
		print("vibration", Device.vibrationEnabled);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		return languageList;
	}

	/** Main menu -> the given item (0 career, 1 quick match, 2 options, 5 exit). */
	static void menuItem(int item)
	{
		Emu.mainMenu();
		while (MenuList.selected != item)
		{
			Emu.press(MenuList.selected < item ? Emu.RIGHT : Emu.LEFT);
		}
		Emu.press(Emu.FIRE);
	}

	/**
	 * The first start: vibration switched off in the options; a career (laid out through the
	 * game's fields and records, as playing it would leave it) continued, its stats read, its
	 * first reward stage won with the stage-skip key (StageMenu.cheatUsed), which unlocks the
	 * next game type; then the game's own Exit.
	 */
	static void first() throws Exception
	{
		menuItem(2);
		Emu.waitFor("the options", () -> GameFlow.ms_gameState == 7, 5000);
		Emu.sleep(200);
		Emu.pick(1);
		Emu.press(Emu.RIGHT);
		print("vibrationSet", Device.vibrationEnabled);
		Emu.press(Emu.SOFT_RIGHT);

		HubSteps.saveCareer(2500, 2);
		GameFlow.ms_playerName = "AB CDEFG";
		// over 2^32 ms, so the saved long needs all eight bytes
		StageMenu.totalPlayTime = 5000000000L;
		HubSteps.store();
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		HubSteps.closePopups();
		print("playTime", statsPlayTime());

		StageMenu.cheatUsed = true;
		HubSteps.open(3);
		HubSteps.screen(3);
		Emu.press(Emu.FIRE);
		for (int i = 0; i < 10 && StageMenu.rewardTextActive; i++)
		{
			Emu.press(Emu.FIRE);
		}
		HubSteps.match();
		long end = System.currentTimeMillis() + 20000;
		while (DartGame.currentState != 25 && System.currentTimeMillis() < end)
		{
			if (DartGame.currentState == 8)
			{
				Emu.press(Emu.SOFT_RIGHT);
			}
			Emu.sleep(20);
		}
		Emu.waitFor("the next game type unlocked", () -> GameFlow.ms_unlockedGameTypes == 4, 5000);
		print("unlocked", StageMenu.unlockedStageCount);
		StageMenu.skipOffer = true;
		Emu.press(Emu.FIRE);
		HubSteps.hub();
		hubState();

		HubSteps.leaveCareer();
		menuItem(5);
		Emu.waitFor("the exit prompt", () -> GameFlow.ms_gameState == 9, 5000);
		Emu.sleep(200);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> Main.ms_Main == null, 5000);
		// The emulator's window then interrupts the MIDlet's threads; the game loop must end.
		Thread loop = gameLoop();
		loop.interrupt();
		loop.join(2000);
		print("loopEnded", !loop.isAlive());
	}

	static Thread gameLoop()
	{
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement frame : thread.getValue())
			{
				if (frame.getClassName().equals("Main") && frame.getMethodName().equals("run"))
				{
					return thread.getKey();
				}
			}
		}
		throw new AssertionError("no game loop");
	}

	/** The second start: the quick match's game types, then Continue and the hub's career. */
	static void again() throws Exception
	{
		menuItem(1);
		Emu.waitFor("the quick-match logo", () -> GameFlow.ms_gameState == 16, 5000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the set-up", () -> GameFlow.ms_gameState == 6, 5000);
		Emu.sleep(300);
		int types = 0;
		do
		{
			Emu.press(Emu.RIGHT);
			types++;
		}
		while (GameFlow.ms_gameType != 0 && types < 20);
		print("types", types);
		Emu.press(Emu.SOFT_RIGHT);

		menuItem(0);
		Emu.waitFor("the career list", () -> GameFlow.ms_gameState == 5, 5000);
		print("continue", MenuList.entries.length == 2 && GameFlow.ms_bCareerSaved);
		Emu.press(Emu.SOFT_RIGHT);
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		hubState();
		print("playTime", statsPlayTime());
		print("records", records("GAM") + " " + records("LOK") + " " + records("SYS"));
	}

	static int records(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		int count = store.getNumRecords();
		store.closeRecordStore();
		return count;
	}

	static void hubState()
	{
		print("name", GameFlow.ms_playerName);
		print("score", StageMenu.score);
		print("rank", StageMenu.rank);
		StringBuffer rewards = new StringBuffer();
		for (int i = 0; i < StageMenu.rewardCount; i++)
		{
			rewards.append(StageMenu.rewardProgress[i]).append(' ');
		}
		print("rewards", rewards);
		StringBuffer stages = new StringBuffer();
		for (int i = 0; i < 9; i++)
		{
			stages.append(StageMenu.stageStates[i]).append(' ');
		}
		print("stages", stages);
	}

	/** The play time as the hub shows it: the last page of the stats. */
	static long statsPlayTime()
	{
		HubSteps.open(0);
		HubSteps.screen(0);
		Emu.press(Emu.FIRE);
		HubSteps.screen(4);
		StageMenu.totalPlayTime = -1;
		Emu.press(Emu.LEFT);
		Emu.waitFor("the play time drawn", () -> StageMenu.totalPlayTime >= 0, 2000);
		long shown = StageMenu.totalPlayTime;
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.screen(0);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
		return shown;
	}
}
