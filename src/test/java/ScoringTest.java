/*
 * Drives DartGame's scoring rules directly, without the game loop: each test builds a two-sided
 * hot-seat leg with newLeg, places darts with throwAt on chosen rings, closes turns with next, and
 * checks the panel rows, totals and winner, ending with assertLegWon. Every step runs the same
 * state setups updateState would, reached by reflection through call, so private static members of
 * DartGame are used as they stand. All DartGame state is static and shared between tests, so each
 * leg starts from newLeg's resets, and a test sets any further field it relies on before throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scoring and winning of the match (mode 3), per game type family: DartGame's own state setups
 * (changeState 0, 1, 2, 4, 6 and 12), scoreDart and checkWin run on darts placed on the board.
 * The emulator only supplies the graphics the score panel is drawn with; the game stays in its
 * start-up screens, which never touch DartGame.
 */
public class ScoringTest
{
	/**
	 * Distances from the board's centre used as throwAt radii, each inside one ring; the tests
	 * confirm them, e.g. three TREBLE darts at 20 take 301 down to 121, so TREBLE scores 60 on 20.
	 * MISS lies outside the scoring rings.
	 */
	static final int BULL = 0, OUTER_BULL = 480, INNER_SINGLE = 1800, TREBLE = 3168, OUTER_SINGLE = 4160, DOUBLE = 5088,
		MISS = 6000;

	@BeforeClass
	public static void startEmulator()
	{
		// In-memory record stores, so no start of this class leaves saves behind for another.
		Emu.start("memory");
		// Waiting for the language list makes sure start-up has loaded what the panel drawing
		// needs before any setup runs.
		Emu.waitFor("the language list", () -> GameFlow.ms_gameState == 1, 30000);
		DartGame.gameMode = 3;
		Main.setScreen((byte) 3);
	}

	/**
	 * Picks the first declared method whose name and argument count match, so an overload with the
	 * same count would be chosen by reflection order. The invoke passes a null receiver, so only
	 * static methods can be called, and boxed Integer arguments are unboxed to int parameters.
	 */
	static Object call(String name, Object... args)
	{
		for (Method m : DartGame.class.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
				catch (InvocationTargetException e)
				{
					// Rethrows the game's own exception rather than the reflection wrapper, so a
					// failure names the real cause.
					throw new RuntimeException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Runs a state's setup as updateState does; a failed setup would leave transitionDepth set. */
	static void state(int s)
	{
		call("changeState", s);
		// A non-zero depth means the setup threw partway, which call has already turned into an
		// exception, or returned without finishing.
		assertEquals("setup of state " + s + " failed", 0, DartGame.transitionDepth);
	}

	/** A new hot-seat leg of the type (both sides human), side 0 to throw. */
	static void newLeg(int type)
	{
		DartGame.gameMode = 3;
		DartGame.gameType = type;
		// Types 9 and above are the solo challenges; there a leg won by side 1 stands for a lost
		// challenge, as the checkout and lives tests show.
		DartGame.soloGame = type >= 9;
		DartGame.p2Enabled = false;
		// With tieBreak false state 0 skips the bull-off; bullOffCloserDartStartsAndATieRepeats
		// sets it true to get one.
		DartGame.tieBreak = false;
		DartGame.statsDone = true;
		DartGame.legCount = -1;
		DartGame.startPlayer = 1;
		// One leg wins the match, which is why assertLegWon expects legsWon to be exactly 1.
		DartGame.winTarget = 1;
		DartGame.winner = 0;
		DartGame.legsWon[0] = 0;
		DartGame.legsWon[1] = 0;
		DartGame.playerNames[0] = "A";
		DartGame.playerNames[1] = "B";
		// The panel layout is computed before state 0, whose setup fills the panel rows read by
		// the tests.
		call("layoutPanel");
		state(0);
		state(1);
	}

	/** Lands a dart at radius on the centre line of number's sector, and scores it. */
	static void throwAt(int number, int radius)
	{
		state(2);
		int sector = 0;
		// the bulls (25, 50) have no sector: any line through the centre will do
		while (number <= 20 && DartGame.sectorOrder[sector] != number)
		{
			sector++;
		}
		// stepTarget yields shotDX and shotDY for that sector and radius, which become the landing
		// point; e.g. (20, TREBLE) lands on treble 20.
		call("stepTarget", sector, radius);
		DartGame.landX = DartGame.shotDX;
		DartGame.landY = DartGame.shotDY;
		DartGame.sprayRadius = 500;
		// State 4 lands the dart and state 6 scores it; checkWin then decides whether the leg is
		// over.
		state(4);
		state(6);
		call("checkWin");
	}

	/** Closes the dart as state 12 does, and starts the next turn when it asks for one. */
	static void next()
	{
		state(12);
		// State 12 asks for state 1 when the turn is over, for instance after the third dart or a
		// bust; otherwise the same side keeps throwing.
		if (DartGame.pendingState == 1)
		{
			state(1);
		}
	}

	/** Starts the current side's turn again with left as its score (type 0/1 column 2). */
	static void turnFrom(int left)
	{
		// State 1 takes this value as the turn-start score, which a bust restores: turnFrom(32),
		// then single 20 leaves 12, then treble 20 would go below zero, so 32 comes back.
		DartGame.rowValues[2][DartGame.currentPlayer] = left;
		state(1);
	}

	static int afterTurn()
	{
		// afterTurnState returns an Integer; the tests read 13 as the leg being over and 11 as the
		// celebration after a 180.
		return ((Integer) call("afterTurnState")).intValue();
	}

	static void assertLegWon(int side)
	{
		assertFalse("leg still open", DartGame.legOpen);
		assertEquals(side, DartGame.winner);
		assertEquals(1, DartGame.legsWon[side]);
		if (DartGame.gameType < 9)
		{
			// Only the two-sided types keep a legs column in row 1; the challenges use that row
			// for their own counts.
			assertEquals("the legs column", 1, DartGame.rowValues[1][side]);
		}
		assertEquals(13, afterTurn());
	}

	@Test
	public void x01CountsDownBustsAndFinishesOnADouble()
	{
		newLeg(1);
		assertEquals(301, DartGame.rowValues[2][0]);
		throwAt(20, TREBLE);
		throwAt(20, TREBLE);
		throwAt(20, TREBLE);
		assertEquals(121, DartGame.rowValues[2][0]);
		// 60 three times is a 180, so the celebration comes before the leg continues.
		assertEquals("a 180 plays the celebration", 11, afterTurn());
		next();
		assertEquals(1, DartGame.currentPlayer);
		// below zero: the turn-start score comes back and the turn ends
		turnFrom(32);
		throwAt(20, OUTER_SINGLE);
		assertEquals(12, DartGame.rowValues[2][1]);
		throwAt(20, TREBLE);
		assertEquals(32, DartGame.rowValues[2][1]);
		assertFalse(DartGame.turnValid);
		assertEquals(Main.strings[360], DartGame.hintText);
		// leaving 1, and zero without a double, are busts too
		turnFrom(21);
		// 21 minus 20 leaves 1, which cannot be finished on a double, so the score stays at 21.
		throwAt(20, INNER_SINGLE);
		assertEquals(21, DartGame.rowValues[2][1]);
		turnFrom(20);
		throwAt(20, INNER_SINGLE);
		assertEquals(20, DartGame.rowValues[2][1]);
		assertTrue(DartGame.legOpen);
		// the bull finishes
		turnFrom(50);
		// From 50 the inner bull counts as a double finish and ends the leg for side 1.
		throwAt(20, BULL);
		assertLegWon(1);

		newLeg(0);
		assertEquals(501, DartGame.rowValues[2][0]);
		turnFrom(40);
		throwAt(20, DOUBLE);
		assertEquals(0, DartGame.rowValues[2][0]);
		assertLegWon(0);
	}

	@Test
	public void cricketScoresOpenNumbersClosesThemAndTheBullDecides()
	{
		newLeg(2);
		throwAt(20, TREBLE);
		assertEquals(60, DartGame.totalScores[0]);
		throwAt(20, DOUBLE);
		throwAt(14, TREBLE);
		// Treble 20 gives 60, double 20 adds 40, and 14 adds nothing: 100.
		assertEquals("14 is no target", 100, DartGame.totalScores[0]);
		next();
		throwAt(20, INNER_SINGLE);
		assertEquals(20, DartGame.totalScores[1]);
		throwAt(20, INNER_SINGLE);
		assertEquals("20 closed after three hits", 20, DartGame.totalScores[1]);
		assertEquals(Main.strings[447], DartGame.resultText);
		throwAt(50, BULL);
		assertTrue("the bull does not count while numbers are open", DartGame.legOpen);
		// Side 1 closes 15 to 19 with three singles each, so only the bull remains open for both
		// sides.
		for (int n = 15; n <= 19; n++)
		{
			for (int hit = 0; hit < 3; hit++)
			{
				throwAt(n, OUTER_SINGLE);
			}
		}
		assertTrue(DartGame.targetsCleared);
		// Side 0 is forced to throw the deciding bull, and the leg still goes to side 1 on points.
		DartGame.currentPlayer = 0;
		throwAt(50, BULL);
		assertTrue(DartGame.totalScores[1] > DartGame.totalScores[0]);
		assertLegWon(1);
	}

	@Test
	public void bullsArmTheGameThenBullsAndDoublesCount()
	{
		newLeg(3);
		throwAt(20, DOUBLE);
		assertEquals("a double before the first bull", 0, DartGame.rowValues[2][0]);
		throwAt(50, BULL);
		assertTrue(DartGame.bullArmed);
		assertEquals("the arming bull is not counted", 0, DartGame.bullCounts[0]);
		throwAt(20, DOUBLE);
		assertEquals(1, DartGame.rowValues[2][0]);
		next();
		throwAt(50, BULL);
		throwAt(50, BULL);
		// with fewer doubles the third bull hands the leg to the other side, whoever won before
		DartGame.winner = 1;
		throwAt(50, BULL);
		assertEquals(3, DartGame.bullCounts[1]);
		assertLegWon(0);

		// with at least as many doubles the thrower of the third bull wins
		newLeg(3);
		throwAt(50, BULL);
		throwAt(50, BULL);
		throwAt(50, BULL);
		next();
		throwAt(50, BULL);
		throwAt(50, BULL);
		throwAt(50, BULL);
		assertLegWon(1);
	}

	@Test
	public void roundTheClockMovesOnByTheRingAndEndsOnTheBull()
	{
		newLeg(4);
		throwAt(1, OUTER_SINGLE);
		assertEquals(2, DartGame.currentTarget[0]);
		throwAt(2, DOUBLE);
		assertEquals(4, DartGame.currentTarget[0]);
		throwAt(4, TREBLE);
		assertEquals(7, DartGame.currentTarget[0]);
		next();
		throwAt(2, INNER_SINGLE);
		throwAt(2, INNER_SINGLE);
		throwAt(2, INNER_SINGLE);
		assertEquals("a wrong number", 1, DartGame.currentTarget[1]);
		next();
		DartGame.currentTarget[0] = 19;
		DartGame.progress[0] = 18;
		throwAt(19, DOUBLE);
		assertEquals("past 20 the bull is next", 50, DartGame.currentTarget[0]);
		throwAt(20, INNER_SINGLE);
		assertTrue(DartGame.legOpen);
		throwAt(50, BULL);
		assertLegWon(0);
	}

	@Test
	public void threeTargetsPayByRingAndEndAfterEightRounds()
	{
		newLeg(5);
		DartGame.targetNums[0] = 5;
		DartGame.targetNums[1] = 8;
		DartGame.targetNums[2] = 11;
		throwAt(5, DOUBLE);
		throwAt(5, TREBLE);
		throwAt(11, TREBLE);
		// Targets 5, 8 and 11: double 5 pays 2, treble 5 is the wrong number for the second dart
		// and pays 0, treble 11 pays 3, 5 in all.
		assertEquals("double 2, wrong number 0, treble 3", 5, DartGame.rowValues[3][0]);
		// Turns alternate, so the loop gives side 1 eight turns of one single on target 1, 8
		// points, against side 0's 5.
		for (int turn = 1; turn < 16; turn++)
		{
			next();
			assertTrue(DartGame.legOpen);
			DartGame.targetNums[0] = 1;
			DartGame.targetNums[1] = 2;
			DartGame.targetNums[2] = 3;
			throwAt(1, DartGame.currentPlayer == 1 ? OUTER_SINGLE : MISS);
			throwAt(7, MISS);
			throwAt(7, MISS);
		}
		assertEquals("round 8 on the panel", 8, DartGame.rowValues[2][1]);
		assertEquals(8, DartGame.rowValues[3][1]);
		assertEquals("more points win", 1, DartGame.winner);
		assertLegWon(1);
	}

	@Test
	public void roundsCollectDoubleTrebleAndBullOnTheRoundsNumber()
	{
		newLeg(6);
		throwAt(20, DOUBLE);
		throwAt(20, TREBLE);
		throwAt(50, BULL);
		assertEquals(1, DartGame.visitCounts[0]);
		assertEquals("both sides move to 13", 13, DartGame.currentTarget[1]);
		next();
		throwAt(13, OUTER_SINGLE);
		assertFalse("a plain single ends the turn", DartGame.turnValid);
		next();
		throwAt(13, DOUBLE);
		throwAt(13, DOUBLE);
		assertFalse("a repeat ends the turn", DartGame.turnValid);
		next();
		for (int round = 0; round < 2; round++)
		{
			int n = DartGame.currentTarget[1];
			throwAt(50, BULL);
			throwAt(n, TREBLE);
			throwAt(n, DOUBLE);
			assertTrue(DartGame.legOpen);
			next();
			// Side 1 is made to throw again so that it collects three full rounds before side 0
			// can.
			DartGame.currentPlayer = 1;
			state(1);
		}
		throwAt(7, DOUBLE);
		throwAt(7, TREBLE);
		throwAt(50, BULL);
		assertEquals(3, DartGame.visitCounts[1]);
		assertLegWon(1);
	}

	@Test
	public void golfCountsTheLastDartsStrokesOverNineHoles()
	{
		newLeg(7);
		assertEquals(1, DartGame.currentTarget[0]);
		throwAt(1, DOUBLE);
		assertEquals(1, DartGame.rowValues[3][0]);
		throwAt(1, OUTER_SINGLE);
		assertEquals("the last dart counts", 4, DartGame.rowValues[3][0]);
		throwAt(5, TREBLE);
		assertEquals("a miss is 5", 5, DartGame.rowValues[3][0]);
		for (int turn = 1; turn < 18; turn++)
		{
			next();
			assertTrue(DartGame.legOpen);
			int hole = DartGame.currentTarget[DartGame.currentPlayer];
			// Turns alternate sides, so turn 1 is side 1's first hole and turn 2 side 0's second:
			// hole = turn / 2 + 1.
			assertEquals(turn / 2 + 1, hole);
			throwAt(hole, TREBLE);
			throwAt(hole, TREBLE);
			throwAt(hole, DartGame.currentPlayer == 0 ? DOUBLE : TREBLE);
		}
		// Side 0 took 5 on hole 1 and 1 stroke, a double last dart, on each of eight more; side 1
		// took 2, a treble last dart, on each of nine.
		assertEquals(5 + 8 * 1, DartGame.rowValues[3][0]);
		assertEquals(9 * 2, DartGame.rowValues[3][1]);
		assertEquals("fewer strokes win", 0, DartGame.winner);
		assertLegWon(0);
	}

	@Test
	public void checkoutChallengesSpendTheirDartsAndNeedTheirFinish()
	{
		// 10: 501 in 12 darts; a dart that goes too far still uses one
		newLeg(10);
		assertEquals(12, DartGame.rowValues[1][0]);
		DartGame.rowValues[2][0] = 40;
		throwAt(20, TREBLE);
		// Treble 20 from 40 would go below zero: the score stays, but the dart is counted, 12 down
		// to 11.
		assertEquals(40, DartGame.rowValues[2][0]);
		assertEquals(11, DartGame.rowValues[1][0]);
		throwAt(20, INNER_SINGLE);
		throwAt(20, INNER_SINGLE);
		assertEquals("zero without a double", 20, DartGame.rowValues[2][0]);
		next();
		throwAt(10, DOUBLE);
		assertLegWon(0);
		// 11, 17 and 18: lost when the darts run out
		int[] types = { 11, 17, 18 };
		int[] starts = { 501, 401, 301 };
		int[] darts = { 9, 7, 6 };
		for (int i = 0; i < types.length; i++)
		{
			newLeg(types[i]);
			assertEquals(starts[i], DartGame.rowValues[2][0]);
			for (int d = 0; d < darts[i]; d++)
			{
				assertTrue(DartGame.legOpen);
				// Once a turn's three darts are spent, next starts the following turn so the dart
				// count keeps falling.
				if (DartGame.shotsLeft == 0)
				{
					next();
				}
				throwAt(1, INNER_SINGLE);
			}
			assertLegWon(1);
		}
		// 13: 200 in 4 darts, the bull to finish; 14: 100 in 3, double 20 to finish
		newLeg(13);
		DartGame.rowValues[2][0] = 40;
		throwAt(20, DOUBLE);
		assertEquals("a double is no bull finish", 40, DartGame.rowValues[2][0]);
		newLeg(13);
		DartGame.rowValues[2][0] = 50;
		throwAt(50, BULL);
		assertLegWon(0);
		newLeg(14);
		DartGame.rowValues[2][0] = 40;
		throwAt(20, DOUBLE);
		assertLegWon(0);
		newLeg(14);
		DartGame.rowValues[2][0] = 20;
		throwAt(10, DOUBLE);
		assertEquals("only double 20 finishes", 20, DartGame.rowValues[2][0]);
	}

	@Test
	public void livesChallengesCostALifeAndRestartTheCount()
	{
		// 9: 180 with treble 20s only
		newLeg(9);
		throwAt(20, TREBLE);
		throwAt(19, TREBLE);
		assertEquals(2, DartGame.rowValues[1][0]);
		assertEquals(180, DartGame.rowValues[2][0]);
		assertFalse(DartGame.turnValid);
		next();
		throwAt(20, TREBLE);
		throwAt(20, TREBLE);
		throwAt(20, TREBLE);
		assertLegWon(0);
		newLeg(9);
		for (int life = 0; life < 3; life++)
		{
			throwAt(20, OUTER_SINGLE);
			next();
		}
		assertEquals(0, DartGame.rowValues[1][0]);
		assertEquals(1, DartGame.winner);
		// 15: 171 with trebles only; going over costs a life
		newLeg(15);
		DartGame.rowValues[2][0] = 30;
		throwAt(20, TREBLE);
		// The treble overshoots, so the count returns to 171 and a life goes, 3 down to 2.
		assertEquals(171, DartGame.rowValues[2][0]);
		assertEquals(2, DartGame.rowValues[1][0]);
		next();
		throwAt(20, DOUBLE);
		assertEquals("not a treble", 1, DartGame.rowValues[1][0]);
		next();
		DartGame.rowValues[2][0] = 57;
		// Treble 19 is exactly 57, a finish with trebles only.
		throwAt(19, TREBLE);
		assertLegWon(0);
	}

	@Test
	public void oneDartAndNumberChallenges()
	{
		// 12: one dart, won only on the bull
		newLeg(12);
		throwAt(50, BULL);
		assertLegWon(0);
		newLeg(12);
		throwAt(25, OUTER_BULL);
		assertLegWon(1);
		// 16: the number as single, double and treble, in any order
		newLeg(16);
		DartGame.rowValues[2][0] = 7;
		throwAt(7, TREBLE);
		throwAt(7, INNER_SINGLE);
		assertTrue(DartGame.legOpen);
		throwAt(7, DOUBLE);
		assertLegWon(0);
		newLeg(16);
		DartGame.rowValues[2][0] = 7;
		throwAt(7, DOUBLE);
		throwAt(7, DOUBLE);
		assertFalse("a repeat ends the turn", DartGame.turnValid);
		next();
		throwAt(7, TREBLE);
		assertLegWon(1);
	}

	@Test
	public void bullOffCloserDartStartsAndATieRepeats()
	{
		newLeg(0);
		DartGame.tieBreak = true;
		DartGame.statsDone = false;
		DartGame.legCount = -1;
		DartGame.startPlayer = 1;
		state(0);
		state(1);
		throwAt(20, TREBLE);
		next();
		assertEquals(1, DartGame.currentPlayer);
		throwAt(20, TREBLE);
		assertTrue("a tie repeats", DartGame.tieBreak);
		assertEquals(Main.strings[351], DartGame.popupLines[0]);
		next();
		assertEquals(0, DartGame.currentPlayer);
		throwAt(20, TREBLE);
		next();
		// The outer bull lands closer than treble 20, so side B wins the bull-off and keeps
		// startPlayer 1.
		throwAt(20, OUTER_BULL);
		assertFalse(DartGame.tieBreak);
		assertEquals("B" + Main.strings[352], DartGame.popupLines[0]);
		assertEquals(1, DartGame.startPlayer);
		next();
		assertEquals("the closer side throws first", 1, DartGame.currentPlayer);
		assertEquals(3, DartGame.shotsLeft);
		assertEquals("the bull-off left no score", 501, DartGame.rowValues[2][0]);
	}

	@Test
	public void computerAimsForTheGameTypeAndDrawsItsSpreadInItsRange()
	{
		newLeg(0);
		DartGame.p2Enabled = true;
		DartGame.skill = 3;
		DartGame.currentPlayer = 1;
		turnFrom(40);
		assertEquals(40, call("chooseThrow"));
		// scoreAt's result is the value with 0x100 set for a double and 0x200 for a treble; from
		// 40 the computer goes for double 20.
		assertEquals("double 20", 40 | 0x100, call("scoreAt", DartGame.aimX, DartGame.aimY));
		turnFrom(50);
		call("chooseThrow");
		assertEquals("the bull", 50 | 0x100, call("scoreAt", DartGame.aimX, DartGame.aimY));
		turnFrom(501);
		call("chooseThrow");
		assertEquals("treble 20", 60 | 0x200, call("scoreAt", DartGame.aimX, DartGame.aimY));
		newLeg(4);
		DartGame.p2Enabled = true;
		DartGame.currentPlayer = 1;
		DartGame.currentTarget[1] = 6;
		call("chooseThrow");
		assertEquals("treble of the next number", 18 | 0x200, call("scoreAt", DartGame.aimX, DartGame.aimY));
		newLeg(7);
		DartGame.p2Enabled = true;
		DartGame.currentPlayer = 1;
		state(1);
		call("chooseThrow");
		assertEquals("double of the hole", 2 | 0x100, call("scoreAt", DartGame.aimX, DartGame.aimY));
		// a spread from the skill's range is drawn and the dart thrown at once
		for (int i = 0; i < 20; i++)
		{
			state(3);
			// Skill 3's spread is drawn from tierData[3], lower bound included and upper bound
			// excluded, and the dart follows at once with state 4 pending.
			assertTrue(DartGame.spread >= DartGame.tierData[3][0] && DartGame.spread < DartGame.tierData[3][1]);
			assertEquals(4, DartGame.pendingState);
		}
	}
}
