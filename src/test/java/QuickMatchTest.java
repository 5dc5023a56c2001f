import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick match set-up (main menu item 1: logo page 16, set-up 6, characters 17): the match starts
 * with the chosen settings, and leaving it comes back to the main menu.
 */
public class QuickMatchTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	@Test
	public void setUpStartsTheMatchWithItsSettings()
	{
		// Five game types unlocked, as the LOK record would give.
		GameFlow.ms_unlockedGameTypes = 5;
		FlowSteps.open(1);
		Emu.press(Emu.FIRE);
		FlowSteps.state(6);
		assertEquals("OK on the logo page is not also taken by the set-up", 0, GameFlow.ms_selectedStep);
		Emu.press(Emu.LEFT);
		assertEquals("wraps over the unlocked types", 4, GameFlow.ms_gameType);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT);
		assertEquals(2, GameFlow.ms_playerCount);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.LEFT);
		assertEquals("legs wrap from 1 to 5", 5, GameFlow.ms_legsToWin);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		FlowSteps.state(17);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals("player 2's panel", 1, GameFlow.ms_editedPlayer);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		assertEquals("wraps from the first to the last of 8 heroes", 7, GameFlow.slot_B);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the match", () -> Main.currentMode == 3 && Main.modeApplied, 10000);
		assertEquals(3, DartGame.gameMode);
		assertEquals(4, DartGame.gameType);
		assertEquals(4, DartGame.winTarget);
		assertEquals(1, DartGame.playerCharacter);
		assertEquals(7, DartGame.opponentCharacter);
		assertEquals(GameFlow.ms_heroStats[7][4], DartGame.skill);
		assertFalse("two players: no computer", DartGame.p2Enabled);

		// Leave the match from its pause menu (hot seat: the bull-off starts with a human aiming).
		Emu.tapUntil(Emu.FIRE, "the bull-off page", () -> DartGame.introShown);
		Emu.tapUntil(Emu.FIRE, "the bull-off", () -> DartGame.currentState == 2);
		HubSteps.quitMatch();
		Emu.mainMenu();
	}
}
