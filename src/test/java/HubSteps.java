/*
 * Test helper for the career hub tests: plays the way into the hub from the main menu (a new
 * career, or Continue on a saved one), lays out a saved career through the game's own fields and
 * records, and waits for hub screens.
 */
final class HubSteps
{
	/** Main menu -> Career (the icon row keeps the cursor where the last list left it). */
	static void career()
	{
		Emu.mainMenu();
		for (int i = 0; i < 8 && MenuList.selected != 0; i++)
		{
			Emu.press(Emu.LEFT);
		}
		Emu.press(Emu.FIRE);
		Emu.waitFor("the career list", () -> GameFlow.ms_gameState == 5, 5000);
		Emu.sleep(200);
	}

	/** Main menu -> Career -> New (-> Yes over an old save) -> first hero -> name "A" -> hub. */
	static void newCareer()
	{
		career();
		boolean saved = GameFlow.ms_bCareerSaved;
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		if (saved)
		{
			Emu.waitFor("the overwrite prompt", () -> GameFlow.ms_gameState == 22, 5000);
			Emu.sleep(200);
			Emu.pick(1);
			Emu.press(Emu.FIRE);
		}
		Emu.waitFor("the hero choice", () -> GameFlow.ms_gameState == 18, 5000);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the name entry", () -> GameFlow.ms_gameState == 19, 5000);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		hub();
	}

	/** Main menu -> Career -> Continue -> hub. */
	static void continueCareer()
	{
		career();
		Emu.waitFor("the continue item", () -> GameFlow.ms_bCareerSaved, 1000);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		hub();
	}

	/**
	 * Writes a career with all intro and tutorial pages read, the given score and rank, the first
	 * three stages and nothing else earned, as the game saves it, and loads it back the way the
	 * start-up does. Call it on the main menu.
	 */
	static void saveCareer(int score, int rank)
	{
		StageMenu.introSkipped = true;
		StageMenu.introChapter = -1;
		for (int i = 0; i < StageMenu.tutorialPending.length; i++)
		{
			StageMenu.tutorialPending[i] = false;
		}
		StageMenu.score = score;
		StageMenu.rank = (byte) rank;
		StageMenu.playerCharacter = 1;
		for (int i = 0; i < StageMenu.rewardCount; i++)
		{
			StageMenu.rewardProgress[i] = -1;
			StageMenu.rewardValues[i] = 0;
		}
		for (int i = 0; i < 9; i++)
		{
			StageMenu.stageStates[i] = (byte) (i < 3 ? 1 : (i == 4 ? 0 : -1));
		}
		StageMenu.hitCount = 0;
		StageMenu.missCount = 0;
		GameFlow.ms_playerName = "ANN";
		StageMenu.totalPlayTime = 0;
		store();
	}

	/** Saves the career fields to GAM and reads them back, as a later start-up would. */
	static void store()
	{
		Main.saveData(0);
		Main.loadData(0);
	}

	/** Waits for the hub screen itself, loaded and idle. */
	static void hub()
	{
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied && StageMenu.menuState == -1
				&& StageMenu.ready, 20000);
		Emu.sleep(100);
	}

	static void screen(int state)
	{
		Emu.waitFor("hub screen " + state, () -> Main.currentMode == 2 && StageMenu.menuState == state
				&& StageMenu.ready, 10000);
	}

	/** Moves the hub cursor to item (0 info, 1 mini-game, 2 stage select, 3 rewards) and selects it. */
	static void open(int item)
	{
		while (StageMenu.cursorIndex != item)
		{
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.FIRE);
	}

	/** Waits for a darts match (mode 3) to run. */
	static void match()
	{
		Emu.waitFor("a match", () -> Main.currentMode == 3 && Main.modeApplied, 20000);
	}

	/** Leaves a running match through its pause menu: quit, then Yes. */
	static void quitMatch()
	{
		long end = System.currentTimeMillis() + 30000;
		while (!pausable(DartGame.currentState))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the match never reached a pausable state; state " + DartGame.currentState);
			}
			int s = DartGame.currentState;
			// The stage intro, the opponent page and the rules page wait for OK.
			if (s == 8 || s == 9 || s == 18)
			{
				Emu.press(Emu.FIRE);
			}
			else
			{
				Emu.sleep(20);
			}
		}
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the match pause menu", () -> DartGame.pauseOpen, 5000);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the quit prompt", () -> DartGame.quitOpen, 5000);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
	}

	/** OK on each reward popup until none is left. */
	static void closePopups()
	{
		Emu.sleep(150);
		for (int i = 0; i < 20 && (StageMenu.resultOpen || StageMenu.resultCount > 0); i++)
		{
			if (StageMenu.resultOpen && StageMenu.resultTimer < 6000)
			{
				Emu.press(Emu.FIRE);
			}
			else
			{
				Emu.sleep(50);
			}
		}
		Emu.waitFor("the popups to close", () -> !StageMenu.resultOpen && StageMenu.resultCount == 0, 2000);
	}

	/** Back to the main menu from wherever a test left the career: the hub's pause menu, Quit. */
	static void leaveCareer()
	{
		for (int i = 0; i < 40 && Main.currentMode != 1; i++)
		{
			if (!Main.modeApplied)
			{
				Emu.sleep(100);
			}
			else if (Main.currentMode == 3)
			{
				quitMatch();
			}
			else if (Main.currentMode == 4)
			{
				Emu.press(StageMenu.isTutorialShowing() ? Emu.FIRE : Emu.SOFT_RIGHT);
			}
			else if (StageMenu.resultOpen && StageMenu.resultTimer >= 6000)
			{
				Emu.sleep(50);
			}
			else if (StageMenu.resultOpen || StageMenu.introChapter != -1 || StageMenu.isTutorialShowing())
			{
				Emu.press(Emu.FIRE);
			}
			else if (StageMenu.offerOpen)
			{
				if (StageMenu.offerPage == StageMenu.menuDescIndex)
				{
					Emu.pick(1);
				}
				Emu.press(Emu.FIRE);
			}
			else if (StageMenu.menuState != -1 || StageMenu.rewardAnimation)
			{
				Emu.press(Emu.SOFT_RIGHT);
			}
			else if (!StageMenu.pauseMenuOpen)
			{
				Emu.press(Emu.SOFT_RIGHT);
			}
			else
			{
				Emu.pick(MenuList.entries.length - 1);
				Emu.press(Emu.FIRE);
			}
		}
		if (Main.currentMode != 1)
		{
			throw new AssertionError("could not leave the career: mode " + Main.currentMode + ", hub screen "
					+ StageMenu.menuState + ", match state " + DartGame.currentState + ", pause " + StageMenu.pauseMenuOpen
					+ ", popup " + StageMenu.resultOpen + ", offer " + StageMenu.offerOpen);
		}
		Emu.mainMenu();
	}

	private static boolean pausable(int state)
	{
		return state == 2 || state == 4 || state == 6 || state == 12;
	}

	/** Removes a record store, as on a phone that never saved it. */
	static void deleteStore(String name)
	{
		try
		{
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		}
		catch (javax.microedition.rms.RecordStoreNotFoundException e)
		{
			// Never written.
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads one byte of a record store as the game wrote it, or -1000 when the store is missing. */
	static int storeByte(String name, int index)
	{
		byte[] b = Main.readStore(name);
		return b == null ? -1000 : b[index];
	}
}
