import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The match started from each career context (mode 3 after the hub, mode 2): a stage match with
 * its intro, opponent screen, result, tally and stage strip leading to the next match; the last
 * match of a stage, which completes it and unlocks the next game type; a single match from the
 * stage list; and a challenge. The precondition is a saved career in the hub, set through
 * StageMenu's fields; each test then starts the match with the fields and the call the hub's own
 * screens use (StageMenu.menuState, GameFlow.ms_gameType, Main.StartMode(3)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerMatchTest
{
	@BeforeClass
	public static void startAtTheMainMenu()
	{
		Emu.toMainMenu();
		// a saved career: hero 1, tutorials and intro done
		StageMenu.newGame = false;
		StageMenu.tutorialActive = false;
		for (int i = 0; i < StageMenu.tutorialPending.length; i++)
		{
			StageMenu.tutorialPending[i] = false;
		}
		StageMenu.introChapter = -1;
		StageMenu.playerCharacter = 1;
		GameFlow.ms_playerName = "DG";
		Main.StartMode(2, 0, false, false, 0);
	}

	static void fromHub(int menuState, int type)
	{
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied && StageMenu.menuState == -1, 20000);
		Emu.sleep(200);
		GameFlow.ms_gameType = type;
		StageMenu.menuState = menuState;
		Main.StartMode(3, -1, true, false, 0);
		Emu.waitFor("the match", () -> Main.currentMode == 3 && Main.modeApplied, 10000);
		assertEquals(2, Main.previousMode);
	}

	/** The stage intro, once its setup has run and its fade has stopped to wait for a key. */
	static void introShown()
	{
		Emu.waitFor("the stage intro", () -> DartGame.currentState == 8 && DartGame.transitionDepth == 0 && DartGame.fadeHold
			&& DartGame.fadeA == 0 && DartGame.menuTitles[1] != null, 20000);
	}

	/** Wins the leg with a perfect dart on double 20 from 40 left, on the human's turn. */
	static void winLeg()
	{
		Emu.waitFor("aiming", MatchTest::humanAiming, 30000);
		DartGame.rowValues[2][0] = 40;
		MatchTest.perfectAt(0, -5088);
		Emu.waitFor("the leg result", () -> DartGame.currentState == 13 || DartGame.currentState >= 20, 10000);
		assertEquals(0, DartGame.winner);
	}

	/** The result screens up to the tally, counting the points in: key presses as a player would. */
	static void passResultAndTally()
	{
		Emu.waitFor("the tally", () -> DartGame.currentState == 21 || DartGame.currentState == 20 && DartGame.fadeB == 0, 10000);
		if (DartGame.currentState == 20)
		{
			Emu.tapUntil(Emu.FIRE, "the tally", () -> DartGame.currentState == 21);
		}
		int before = StageMenu.score;
		int total = Integer.parseInt(DartGame.resultRows[DartGame.rowIdx][1]);
		Emu.tapUntil(Emu.FIRE, "the count", () -> DartGame.tallyStep == 1);
		Emu.waitFor("the count into the score", () -> DartGame.scoreTotal == 0, 10000);
		assertEquals(before + total, StageMenu.score);
	}

	@Test
	public void a_stageMatchIntroOpponentResultTallyStripAndTheNextMatch()
	{
		StageMenu.rewardList[0] = 0;
		StageMenu.selectedReward = 0;
		StageMenu.rewardProgress[0] = 0;
		StageMenu.rank = 0;
		StageMenu.score = 0;
		fromHub(3, 0);
		assertEquals(0, DartGame.gameMode);
		assertEquals(2, DartGame.winTarget);
		// stage intro: stage name and match number, then the opponent's screen
		introShown();
		assertEquals(Main.strings[DartGame.menuBase], DartGame.menuTitles[0]);
		assertEquals(Main.strings[364], DartGame.menuTitles[1]);
		assertEquals(DartGame.stageOpponents[0][0], DartGame.opponentCharacter);
		Emu.tapUntil(Emu.FIRE, "the intro let go", () -> !DartGame.fadeHold);
		Emu.waitFor("the opponent", () -> DartGame.currentState == 9, 10000);
		Emu.waitFor("the opponent shown", () -> DartGame.fadeA == 0 && DartGame.fadeB == 0, 10000);
		assertTrue(DartGame.infoLines[0].startsWith(Main.strings[354]));
		Emu.sleep(300);
		Emu.tapUntil(Emu.FIRE, "the opponent let go", () -> !DartGame.fadeHold);
		Emu.waitFor("the rules", () -> DartGame.currentState == 18, 10000);
		MatchTest.passRulesAndBullOff();
		// the human's darts earn career points, times the streak of perfect releases; crossing
		// the rank's limit raises the rank in mid-match
		Emu.waitFor("aiming", MatchTest::humanAiming, 30000);
		StageMenu.score = StageMenu.levelScores[0] - 5;
		MatchTest.perfectAt(0, -3168);
		Emu.waitFor("the rank", () -> StageMenu.rank == 1, 3000);
		assertTrue(DartGame.flashTicks > 0);
		assertEquals(StageMenu.levelScores[0] + 5, StageMenu.score);
		Emu.waitFor("aiming", MatchTest::humanAiming, 5000);
		DartGame.rowValues[2][0] = 40;
		MatchTest.perfectAt(0, -5088);
		assertEquals(2, DartGame.streak);
		assertEquals(Main.strings[405] + "10x3", DartGame.popupLines[0]);
		assertEquals(StageMenu.levelScores[0] + 25, StageMenu.score);
		Emu.waitFor("the leg result", () -> DartGame.currentState == 13, 10000);
		Emu.tapUntil(Emu.FIRE, "the next leg", () -> DartGame.currentState != 13);
		winLeg();
		// match result, then the tally: dart points, win bonus, leg bonus (2-0: x 1.5), total
		passResultAndTally();
		assertEquals(Main.strings[464], DartGame.resultRows[1][0]);
		assertEquals("+ " + DartGame.prizeValues[DartGame.stepIdx], DartGame.resultRows[1][1]);
		assertEquals(" x 1.5", DartGame.resultRows[2][1]);
		Emu.tapUntil(Emu.FIRE, "the stage strip", () -> DartGame.currentState == 22);
		DartGame.menuTitles[1] = null;
		Emu.tapUntil(Emu.FIRE, "the exit", () -> DartGame.currentState == 23);
		introShown();
		assertEquals(1, DartGame.levelIdx);
		assertEquals(1, StageMenu.rewardProgress[0]);
		assertEquals(Main.strings[365], DartGame.menuTitles[1]);
		assertEquals(DartGame.stageOpponents[0][1], DartGame.opponentCharacter);
	}

	@Test
	public void b_lastStageMatchCompletesTheStageAndUnlocksTheNextGameType()
	{
		Main.StartMode(2, 0, false, false, 0);
		StageMenu.rewardProgress[0] = 2;
		int unlocked = StageMenu.unlockedStageCount;
		fromHub(3, 0);
		introShown();
		assertEquals(Main.strings[366], DartGame.menuTitles[1]);
		Emu.tapUntil(Emu.FIRE, "the intro let go", () -> !DartGame.fadeHold);
		Emu.waitFor("the opponent", () -> DartGame.currentState == 9, 10000);
		Emu.waitFor("the opponent shown", () -> DartGame.fadeA == 0 && DartGame.fadeB == 0, 10000);
		Emu.sleep(300);
		Emu.tapUntil(Emu.FIRE, "the opponent let go", () -> !DartGame.fadeHold);
		Emu.waitFor("the match", () -> DartGame.currentState != 10 && DartGame.currentState != 9, 10000);
		if (DartGame.currentState == 18)
		{
			MatchTest.passRulesAndBullOff();
		}
		winLeg();
		Emu.tapUntil(Emu.FIRE, "the next leg", () -> DartGame.currentState != 13);
		winLeg();
		passResultAndTally();
		assertEquals(Main.strings[465], DartGame.resultRows[2][0]);
		assertEquals("+ " + DartGame.stagePrizes[0], DartGame.resultRows[2][1]);
		Emu.tapUntil(Emu.FIRE, "stage complete", () -> DartGame.currentState == 25);
		assertEquals(unlocked + 1, StageMenu.unlockedStageCount);
		assertEquals(1, StageMenu.stageStates[unlocked]);
		assertEquals("saved", unlocked + 1, Main.readStore("LOK")[0]);
		Emu.tapUntil(Emu.FIRE, "the hub", () -> Main.currentMode == 2);
		assertEquals(100, StageMenu.rewardProgress[0]);
	}

	@Test
	public void c_singleMatchFromTheStageListTalliesAndReturnsToTheHub()
	{
		StageMenu.chosenStage = 0;
		StageMenu.assignments[0][0] = StageMenu.rank;
		StageMenu.characterIndex = DartGame.pickOpponent();
		assertNotEquals("an opponent for the rank, not always the same one", 9, StageMenu.characterIndex);
		fromHub(2, 1);
		assertEquals(1, DartGame.gameMode);
		assertEquals(1, DartGame.gameType);
		assertEquals(StageMenu.characterIndex, DartGame.opponentCharacter);
		Emu.waitFor("the rules", () -> DartGame.currentState == 18, 10000);
		MatchTest.passRulesAndBullOff();
		winLeg();
		Emu.waitFor("the tally", () -> DartGame.currentState == 21, 5000);
		assertEquals(-1, StageMenu.assignments[0][0]);
		passResultAndTally();
		Emu.tapUntil(Emu.FIRE, "the exit", () -> DartGame.currentState == 23);
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied, 10000);
	}

	@Test
	public void d_challengeWithItsRulesBonusAndWayBack()
	{
		StageMenu.offerCharacter = 3;
		fromHub(-1, 12);
		assertEquals(2, DartGame.gameMode);
		assertTrue(DartGame.soloGame);
		Emu.waitFor("the rules", () -> DartGame.currentState == 18, 10000);
		Emu.tapUntil(Emu.FIRE, "the leg", () -> DartGame.currentState == 2);
		assertTrue("no bull-off", !DartGame.tieBreak);
		MatchTest.perfectAt(0, 0);
		Emu.waitFor("the result", () -> DartGame.currentState == 13 || DartGame.currentState == 20, 10000);
		assertEquals(0, DartGame.winner);
		assertEquals(Main.strings[391], DartGame.turnDisplay[1]);
		passResultAndTally();
		assertEquals(Main.strings[392], DartGame.resultRows[1][0]);
		assertEquals("+ " + StageMenu.offerCosts[12 - 9], DartGame.resultRows[1][1]);
		Emu.tapUntil(Emu.FIRE, "the exit", () -> DartGame.currentState == 23);
		Emu.waitFor("the hub", () -> Main.currentMode == 2 && Main.modeApplied, 10000);
	}
}
