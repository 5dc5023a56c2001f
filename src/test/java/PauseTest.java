import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The system pause in each mode: the host calls pauseApp (a call comes in) and startApp when it
 * is over. The game stops, the pause screen shows, and a key resumes it where it was. One
 * MIDlet; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	/**
	 * A call of pauseMs: no frame runs; back from it the pause screen shows, the mode's own
	 * counter standing still, until a key.
	 */
	private static void call(IntSupplier modeTicks, long pauseMs)
	{
		Main.ms_Main.pauseApp();
		Emu.waitFor("the loop to stop", () -> Main.ms_bPausado, 2000);
		int frame = Main.ms_iFrame;
		Emu.sleep(pauseMs);
		assertEquals("no frame while paused", frame, Main.ms_iFrame);
		int ticks = modeTicks.getAsInt();
		Main.ms_Main.startApp();
		Emu.waitFor("frames again", () -> Main.ms_iFrame > frame + 10, 3000);
		assertTrue("the pause screen shows", Main.ms_bPauseMenu);
		assertEquals("the game waits", ticks, modeTicks.getAsInt());
		Emu.press(Emu.FIRE);
		Emu.waitFor("the pause screen to close", () -> !Main.ms_bPauseMenu, 2000);
		int resumed = modeTicks.getAsInt();
		Emu.waitFor("the game to go on", () -> modeTicks.getAsInt() != resumed, 2000);
	}

	@Test
	public void a_mainMenu()
	{
		call(() -> GameFlow.ms_stateFrames, 300);
		assertEquals(4, GameFlow.ms_gameState);
	}

	@Test
	public void b_aRunningSpreadGoesBackToAiming()
	{
		MatchTest.quickMatch(0, 1, 1);
		MatchTest.passRulesAndBullOff();
		Emu.waitFor("aiming", MatchTest::humanAiming, 20000);
		int darts = DartGame.shotsLeft;
		Emu.tapUntil(Emu.FIRE, "the spread", () -> DartGame.currentState == 3);
		call(() -> DartGame.stateTicks, 300);
		Emu.waitFor("aiming again", MatchTest::humanAiming, 2000);
		assertEquals("no dart thrown", darts, DartGame.shotsLeft);
		HubSteps.quitMatch();
		Emu.mainMenu();
	}

	@Test
	public void c_hub()
	{
		HubSteps.saveCareer(0, 0);
		StageMenu.tutorialPending[7] = true;
		HubSteps.store();
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		call(() -> StageMenu.frameCounter, 300);
		assertEquals(-1, StageMenu.menuState);
		assertFalse(StageMenu.pauseMenuOpen);
	}

	/** The mini-game's clock stands still for the call and the pause screen. */
	@Test
	public void d_miniGameTimer()
	{
		HubSteps.open(1);
		Emu.waitFor("the mini-game", () -> Main.currentMode == 4 && Main.modeApplied, 10000);
		Emu.waitFor("its tutorial", () -> StageMenu.isTutorialShowing(), 5000);
		for (int i = 0; i < 10 && StageMenu.isTutorialShowing(); i++)
		{
			Emu.press(Emu.FIRE);
		}
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the rails' text", () -> GameScreen.state == 4, 5000);
		for (int i = 0; i < 10 && GameScreen.state == 4; i++)
		{
			Emu.press(Emu.FIRE);
			Emu.sleep(100);
		}
		Emu.waitFor("the rails", () -> GameScreen.state == 5 && GameScreen.timeLeft < 90, 5000);
		int left = GameScreen.timeLeft;
		call(() -> GameScreen.stateTicks, 1000);
		assertEquals(5, GameScreen.state);
		assertTrue("time left " + GameScreen.timeLeft + " after " + left,
				GameScreen.timeLeft <= left && GameScreen.timeLeft >= left - 2);
	}
}
