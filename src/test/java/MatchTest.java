import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quick match as played (mode 3 from GameFlow's set-up): the rules screen and bull-off, the
 * human's throw, the pause menu, the 180, the close-up of a finishing throw, and the leg and
 * match results with the rematch menu and the way back. One MIDlet; the tests run in name order
 * and each starts its own match from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
	static final int KEY_1 = '1', KEY_9 = '9';

	@BeforeClass
	public static void startAtTheMainMenu()
	{
		Emu.toMainMenu();
	}

	/** From the main menu, through GameFlow's set-up (type, players, legs) and both characters. */
	static void quickMatch(int type, int players, int legs)
	{
		Emu.waitFor("the main menu", () -> Main.currentMode == 1 && GameFlow.ms_gameState == 4, 20000);
		for (int i = 0; i < 8 && MenuList.selected != 1; i++)
		{
			Emu.press(MenuList.selected < 1 ? Emu.RIGHT : Emu.LEFT);
		}
		Emu.tapUntil(Emu.FIRE, "the quick-match logo", () -> GameFlow.ms_gameState == 16);
		Emu.tapUntil(Emu.FIRE, "the set-up", () -> GameFlow.ms_gameState == 6);
		int[] values = { type, players, legs };
		for (int step = 0; step < 3; step++)
		{
			int row = step;
			Emu.waitFor("row " + row, () -> GameFlow.ms_selectedStep == row, 2000);
			for (int i = 0; i < 6 && setting(row) != values[row]; i++)
			{
				Emu.tap(Emu.RIGHT);
			}
			assertEquals(values[row], setting(row));
			Emu.tapUntil(Emu.FIRE, "the next row", () -> GameFlow.ms_selectedStep == row + 1);
		}
		Emu.tapUntil(Emu.FIRE, "the characters", () -> GameFlow.ms_gameState == 17);
		Emu.tapUntil(Emu.FIRE, "player 2", () -> GameFlow.ms_editedPlayer == 1);
		Emu.tapUntil(Emu.FIRE, "the match", () -> Main.currentMode == 3);
		Emu.waitFor("the rules screen", () -> Main.modeApplied && DartGame.currentState == 18, 10000);
	}

	static int setting(int row)
	{
		return row == 0 ? GameFlow.ms_gameType : row == 1 ? GameFlow.ms_playerCount : GameFlow.ms_legsToWin;
	}

	/** Rules, bull-off page, then the bull-off: side 0 (and side 1 in hot seat) throw until decided. */
	static void passRulesAndBullOff()
	{
		Emu.tapUntil(Emu.FIRE, "the bull-off page", () -> DartGame.introShown);
		Emu.tapUntil(Emu.FIRE, "the bull-off", () -> DartGame.tieBreak && DartGame.currentState == 2);
		long end = System.currentTimeMillis() + 60000;
		while (DartGame.tieBreak)
		{
			assertTrue("the bull-off ends", System.currentTimeMillis() < end);
			if (humanAiming())
			{
				perfectAt(DartGame.currentPlayer == 0 ? 0 : 1000, 0);
			}
			Emu.sleep(20);
		}
		Emu.waitFor("the first turn", () -> DartGame.statsDone && humanAiming() || DartGame.currentPlayer == 1 && DartGame.p2Enabled, 10000);
	}

	static boolean menuOpen()
	{
		return DartGame.pauseOpen || DartGame.quitOpen || DartGame.rulesOpen;
	}

	static boolean humanAiming()
	{
		return DartGame.currentState == 2 && DartGame.pendingState == 2 && !menuOpen()
			&& (DartGame.currentPlayer == 0 || !DartGame.p2Enabled);
	}

	/** A perfect throw at (x, y): with no kick the spread stays at its minimum. */
	static void perfectAt(int x, int y)
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		int darts = DartGame.shotsLeft;
		DartGame.playerKick = 0;
		DartGame.aimSettled = true;
		DartGame.aimLocked = false;
		DartGame.aimX = x;
		DartGame.aimY = y;
		Emu.tapUntil(Emu.FIRE, "the spread", () -> DartGame.currentState == 3);
		Emu.tapUntil(Emu.FIRE, "the throw", () -> DartGame.currentState != 3);
		DartGame.playerKick = DartGame.startTable[0][0];
		Emu.waitFor("the dart thrown", () -> DartGame.shotsLeft == darts - 1, 2000);
	}

	static void hold(int key, int frames)
	{
		int frame = Main.ms_iFrame;
		Device.canvas.keyPressed(key);
		Emu.waitFor("frames", () -> Main.ms_iFrame >= frame + frames, 5000);
		Device.canvas.keyReleased(key);
	}

	@Test
	public void a_quickMatchFromTheSetUpShowsTheRulesAndTheBullOffDecidesWhoStarts()
	{
		quickMatch(0, 1, 2);
		assertEquals(3, DartGame.gameMode);
		assertEquals(0, DartGame.gameType);
		assertEquals(2, DartGame.winTarget);
		assertTrue("player 2 is the computer", DartGame.p2Enabled);
		assertEquals(Main.strings[386], DartGame.playerNames[1]);
		assertFalse(DartGame.rulesReady);
		Emu.tapUntil(Emu.FIRE, "the bull-off page", () -> DartGame.introShown);
		assertEquals(18, DartGame.currentState);
		Emu.tapUntil(Emu.FIRE, "the bull-off", () -> DartGame.tieBreak && DartGame.currentState == 2);
		// the bull-off: the computer's dart follows on its own; a tie repeats it
		long end = System.currentTimeMillis() + 60000;
		while (DartGame.tieBreak)
		{
			assertTrue("the bull-off ends", System.currentTimeMillis() < end);
			if (humanAiming())
			{
				perfectAt(1500, 0);
			}
			Emu.sleep(5);
		}
		// both darts stay on the board while the result shows
		int closer = DartGame.lastDistSq[0] < DartGame.lastDistSq[1] ? 0 : 1;
		assertEquals(closer, DartGame.startPlayer);
		Emu.waitFor("the first turn", () -> DartGame.statsDone && DartGame.currentState == 2, 10000);
		assertEquals("the closer dart starts", closer, DartGame.currentPlayer);
		assertEquals(501, DartGame.rowValues[2][0]);
		assertEquals(501, DartGame.rowValues[2][1]);
		// the computer's turn: three darts at its own pace, then the human's
		Emu.waitFor("the human's turn", () -> DartGame.currentPlayer == 0 && humanAiming(), 20000);
		assertTrue("the computer scored", closer == 0 || DartGame.rowValues[2][1] < 501 || DartGame.landedCount == 3);
	}

	/** Key 5 in the one frame the computer's dart waits in state 3 pauses; the dart flies after. */
	@Test
	public void aa_key5AsTheComputerLetsGoPausesTheMatch()
	{
		for (int dart = 0; dart < 3; dart++)
		{
			perfectAt(0, 0);
		}
		boolean atRelease = false;
		for (int dart = 0; dart < 3 && !atRelease; dart++)
		{
			Emu.waitFor("the computer letting go", () -> DartGame.currentPlayer == 1 && DartGame.currentState == 2
					&& DartGame.pendingState == 3 && !menuOpen(), 20000);
			int darts = DartGame.shotsLeft;
			Device.canvas.keyPressed(Emu.SOFT_RIGHT);
			Emu.waitFor("the pause menu", () -> DartGame.pauseOpen, 2000);
			Device.canvas.keyReleased(Emu.SOFT_RIGHT);
			atRelease = DartGame.currentState == 3;
			Emu.tapUntil(Emu.SOFT_RIGHT, "the menu closed", () -> !DartGame.pauseOpen);
			Emu.waitFor("the computer's dart", () -> DartGame.shotsLeft != darts, 3000);
		}
		assertTrue("a press reached state 3", atRelease);
	}

	@Test
	public void b_aimingSteersWithTheArrowsAndDiagonalsAndSnapsOnRelease()
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		// the checks are made while the key is down, before the release snaps the aim to a nearby
		// field centre
		int x0 = DartGame.aimX;
		Device.canvas.keyPressed(Emu.RIGHT);
		// held, the key is read once and the aim speeds up to its top speed
		Emu.waitFor("the aim speeding up", () -> DartGame.stickX == 512, 2000);
		Emu.waitFor("right moving the aim right", () -> DartGame.aimX > x0 + 800, 2000);
		Device.canvas.keyReleased(Emu.RIGHT);
		int x = DartGame.aimX;
		int y = DartGame.aimY;
		Device.canvas.keyPressed(KEY_1);
		Emu.waitFor("1 moving up and left", () -> DartGame.aimX < x - 300 && DartGame.aimY < y - 300, 2000);
		Device.canvas.keyReleased(KEY_1);
		int x1 = DartGame.aimX;
		int y1 = DartGame.aimY;
		Device.canvas.keyPressed(KEY_9);
		Emu.waitFor("9 moving down and right", () -> DartGame.aimX > x1 + 300 && DartGame.aimY > y1 + 300, 2000);
		Device.canvas.keyReleased(KEY_9);
		// released within reach of the treble 20 centre (0, -3168), the aim snaps onto it
		DartGame.aimX = 200;
		DartGame.aimY = -3000;
		DartGame.aimSettled = false;
		Emu.waitFor("the snap", () -> DartGame.aimX == 0 && DartGame.aimY == -3168, 2000);
	}

	@Test
	public void c_fireStartsTheSpreadKey5CancelsFireReleasesAndKey5PausesTheResult()
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		DartGame.aimSettled = true;
		DartGame.aimX = 0;
		DartGame.aimY = 0;
		int darts = DartGame.shotsLeft;
		// FIRE held over several frames starts the spread and does not also release it
		hold(Emu.FIRE, 4);
		Emu.waitFor("the spread", () -> DartGame.currentState == 3, 2000);
		Emu.waitFor("the spread growing", () -> DartGame.spread > DartGame.spreadMin, 2000);
		Emu.sleep(200);
		assertEquals(3, DartGame.currentState);
		Emu.tapUntil(Emu.SOFT_RIGHT, "aiming again", () -> DartGame.currentState == 2);
		assertFalse("key 5 cancels, it does not pause", menuOpen());
		assertEquals(darts, DartGame.shotsLeft);
		Emu.tapUntil(Emu.FIRE, "the spread", () -> DartGame.currentState == 3);
		Emu.tapUntil(Emu.FIRE, "the throw", () -> DartGame.currentState != 3);
		Emu.waitFor("the dart's result", () -> DartGame.currentState == 6, 3000);
		assertEquals(darts - 1, DartGame.shotsLeft);
		Emu.tapUntil(Emu.SOFT_RIGHT, "key 5 pausing on the result", () -> DartGame.pauseOpen);
		int ticks = DartGame.stateTicks;
		Emu.sleep(300);
		assertEquals("the match waits", ticks, DartGame.stateTicks);
		Emu.tapUntil(Emu.SOFT_RIGHT, "the menu closed", () -> !DartGame.pauseOpen);
		Emu.waitFor("the next dart", MatchTest::humanAiming, 5000);
	}

	@Test
	public void d_pauseMenuContinueRulesSoundVibrationAndQuit()
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		Emu.tapUntil(Emu.SOFT_RIGHT, "the pause menu", () -> DartGame.pauseOpen);
		assertEquals(Main.strings[371], Main.strings[DartGame.menuTitleId]);
		Emu.tapUntil(Emu.FIRE, "continue", () -> !DartGame.pauseOpen);
		assertEquals(2, DartGame.currentState);
		// rules, and back to the menu
		Emu.tapUntil(Emu.SOFT_RIGHT, "the pause menu", () -> DartGame.pauseOpen);
		Emu.press(Emu.DOWN);
		Emu.tapUntil(Emu.FIRE, "the rules", () -> DartGame.rulesOpen);
		Emu.tapUntil(Emu.SOFT_RIGHT, "the pause menu", () -> DartGame.pauseOpen);
		// sound
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		boolean sound = Sound.enabled;
		Emu.tapUntil(Emu.RIGHT, "sound switched", () -> Sound.enabled != sound);
		// vibration, saved in SYS
		if (Device.vibrationSupported)
		{
			Emu.press(Emu.DOWN);
			boolean vibration = Device.vibrationEnabled;
			Emu.tapUntil(Emu.FIRE, "vibration switched", () -> Device.vibrationEnabled != vibration);
			assertEquals(Device.vibrationEnabled ? 1 : 0, Main.readStore("SYS")[0]);
		}
		// quit: No goes back to the menu, Yes leaves for the main menu
		while (MenuList.selected != DartGame.pauseCount - 1)
		{
			Emu.press(Emu.DOWN);
		}
		Emu.tapUntil(Emu.FIRE, "the quit prompt", () -> DartGame.quitOpen);
		assertEquals(Main.strings[358], Main.strings[DartGame.menuTitleId]);
		Emu.tapUntil(Emu.FIRE, "No", () -> DartGame.pauseOpen);
		while (MenuList.selected != DartGame.pauseCount - 1)
		{
			Emu.press(Emu.DOWN);
		}
		Emu.tapUntil(Emu.FIRE, "the quit prompt", () -> DartGame.quitOpen);
		Emu.press(Emu.DOWN);
		Emu.tapUntil(Emu.FIRE, "leaving", () -> Main.currentMode == 1);
		Emu.waitFor("the main menu", () -> Main.currentMode == 1 && GameFlow.ms_gameState == 4, 20000);
	}

	@Test
	public void e_oneEightyCelebrationThenThePerfectFinishCloseUpAndTheLegResult()
	{
		quickMatch(1, 2, 2);
		assertFalse("hot seat", DartGame.p2Enabled);
		assertEquals(Main.strings[385], DartGame.playerNames[1]);
		passRulesAndBullOff();
		int side = DartGame.currentPlayer;
		for (int dart = 0; dart < 3; dart++)
		{
			perfectAt(0, -3168);
			assertEquals("a perfect release lands on the aim", 1, DartGame.sprayRadius);
			assertEquals(0, DartGame.landX);
			assertEquals(-3168, DartGame.landY);
		}
		Emu.waitFor("the 180", () -> DartGame.currentState == 11, 5000);
		assertEquals(121, DartGame.rowValues[2][side]);
		Emu.tapUntil(Emu.FIRE, "the next turn", () -> DartGame.currentState != 11);
		Emu.waitFor("the other side", () -> DartGame.currentPlayer != side && humanAiming(), 5000);
		for (int dart = 0; dart < 3; dart++)
		{
			perfectAt(0, 0);
		}
		// a perfect dart by side 0 that finishes on double 20 plays the close-up, then the leg
		// result
		Emu.waitFor("side 0", () -> DartGame.currentPlayer == 0 && humanAiming(), 5000);
		DartGame.rowValues[2][0] = 40;
		int finisher = 0;
		perfectAt(0, -5088);
		Emu.waitFor("the close-up", () -> DartGame.currentState == 5, 2000);
		Emu.waitFor("the leg result", () -> DartGame.currentState == 13, 10000);
		assertEquals(finisher, DartGame.winner);
		assertEquals(1, DartGame.legsWon[finisher]);
		assertEquals(Main.strings[395], DartGame.turnDisplay[1]);
		Emu.tapUntil(Emu.FIRE, "the next leg", () -> DartGame.currentState != 13);
		Emu.waitFor("the next leg", () -> humanAiming(), 5000);
		assertEquals(301, DartGame.rowValues[2][0]);
		assertEquals(1, DartGame.rowValues[1][finisher]);
	}

	@Test
	public void f_matchWonOffersTheRematchNoLeavesForTheMainMenu()
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		int side = DartGame.currentPlayer;
		DartGame.legsWon[side] = DartGame.winTarget - 1;
		DartGame.rowValues[2][side] = 50;
		perfectAt(0, 0);
		Emu.waitFor("the rematch menu", () -> DartGame.currentState == 31, 10000);
		assertEquals(side, DartGame.winner);
		Emu.waitFor("the menu", () -> DartGame.fadeA == 0, 5000);
		// Yes: the match starts again
		Emu.press(Emu.DOWN);
		Emu.tapUntil(Emu.FIRE, "the rematch", () -> DartGame.currentState == 18);
		assertEquals(0, DartGame.legsWon[side]);
		passRulesAndBullOff();
		side = DartGame.currentPlayer;
		DartGame.legsWon[side] = DartGame.winTarget - 1;
		DartGame.rowValues[2][side] = 50;
		perfectAt(0, 0);
		Emu.waitFor("the rematch menu", () -> DartGame.currentState == 31 && DartGame.fadeA == 0, 10000);
		// No: the way back, to where the match was started from
		while (MenuList.selected != 0)
		{
			Emu.press(Emu.UP);
		}
		Emu.tapUntil(Emu.FIRE, "the exit", () -> !DartGame.fadeHold);
		Emu.waitFor("the main menu", () -> Main.currentMode == 1 && GameFlow.ms_gameState == 4, 20000);
	}
}
