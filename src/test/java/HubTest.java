/*
 * Tests the career hub through HubSteps. Each test writes a career into StageMenu fields and the
 * GAM store, sets arrival switches such as skipOffer or offerMisses, and then continues the
 * career. It checks hub fields, popups and bytes read back from the GAM, SYS and LOK stores. The
 * @After hook runs after every test, including a failing one, and brings the game back to the main
 * menu. All tests share one MIDlet and its record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career hub of a continued career: each test lays out a saved career on the main menu,
 * chooses Career -> Continue, plays one hub job and goes back to the main menu through the hub's
 * pause menu. The methods run in name order on one MIDlet; the unlock sequence comes last, since
 * it changes the career for good.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest
{
	/** GAM layout (Main.saveData): byte 24 rank, 26-31 reward progress, 81-88 play time. */
	private static final int GAM_RANK = 24, GAM_REWARDS = 26, GAM_PLAY_TIME = 81;

	@BeforeClass
	public static void start()
	{
		// Runs once for the whole class, because each test leaves the game on the main menu.
		Emu.toMainMenu();
	}

	@After
	public void backToMainMenu()
	{
		// leaveCareer works from any screen a test stops on: a match, the mini-game, popups, an
		// offer or the pause menu. It fails with the state it got stuck in.
		HubSteps.leaveCareer();
	}

	/** A saved career that arrives without an offer or new rewards: plain hub screens. */
	private static void continueQuietly(int score)
	{
		HubSteps.saveCareer(score, 0);
		// skipOffer is set after saveCareer and before Continue, so that this arrival opens no
		// offer.
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		assertFalse(StageMenu.resultOpen || StageMenu.offerOpen);
	}

	@Test
	public void a_arrivalGrantsRewardsByScoreShowsTheirPopupsAndSaves()
	{
		// Going by the asserts below, a score of 12000 earns rewards 0 and 1 but falls short of
		// the 23000 that reward 2 needs.
		HubSteps.saveCareer(12000, 1);
		// saveCareer wins only three stages; a fourth is added here, and store() writes and
		// reloads GAM so that the arrival sees four. LOK later holds that raised count, 4.
		for (int i = 0; i < 4; i++)
		{
			StageMenu.stageStates[i] = 1;
		}
		HubSteps.store();
		GameFlow.ms_unlockedGameTypes = 3;
		// An offer would be forced on this arrival, but new rewards come first and cancel it.
		StageMenu.offerMisses = 4;
		// Both stores are deleted, so the SYS and LOK asserts at the end pass only if the arrival
		// itself writes them.
		HubSteps.deleteStore("SYS");
		HubSteps.deleteStore("LOK");
		HubSteps.continueCareer();
		assertEquals(0, StageMenu.rewardProgress[0]);
		assertEquals(0, StageMenu.rewardProgress[1]);
		assertEquals("23000 is not reached", -1, StageMenu.rewardProgress[2]);
		assertEquals(-1, StageMenu.offerIndex);
		// The popups show the last reward first; OK closes each one.
		Emu.waitFor("the first popup", () -> StageMenu.resultOpen, 2000);
		// results is indexed by resultCount, and column 1 holds the reward index. The first popup
		// is reward 1, the later of the two earned rewards.
		assertEquals(1, StageMenu.results[StageMenu.resultCount][1]);
		Emu.press(Emu.FIRE);
		// Requiring resultCount 0 and a fresh timer keeps the test from mistaking the first popup,
		// still closing, for the second.
		Emu.waitFor("the second popup", () -> StageMenu.resultOpen && StageMenu.resultCount == 0
				&& StageMenu.resultTimer < 100, 2000);
		assertEquals(0, StageMenu.results[0][1]);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the popups to close", () -> !StageMenu.resultOpen, 2000);
		assertFalse(StageMenu.offerOpen);
		// GAM bytes 26 to 28 mirror rewardProgress: 0 means earned, -1 means not yet earned.
		assertEquals(0, HubSteps.storeByte("GAM", GAM_REWARDS));
		assertEquals(0, HubSteps.storeByte("GAM", GAM_REWARDS + 1));
		assertEquals(-1, HubSteps.storeByte("GAM", GAM_REWARDS + 2));
		assertEquals("SYS holds the language", Main.savedLanguage, HubSteps.storeByte("SYS", 1));
		assertEquals("LOK holds the raised stage count", 4, HubSteps.storeByte("LOK", 0));
	}

	@Test
	public void b_rewardRules_thresholdIsInclusive_lastRewardOnlyAfterTheFourthIsWon_LokOnlyWhenStagesRise()
	{
		// A score of exactly 2000 tests the inclusive threshold. Reward 4 is set to 99, one short
		// of the 100 that counts as won, so reward 5 must stay locked.
		HubSteps.saveCareer(2000, 0);
		StageMenu.rewardProgress[1] = 0;
		StageMenu.rewardProgress[2] = 0;
		StageMenu.rewardProgress[3] = 0;
		StageMenu.rewardProgress[4] = 99;
		HubSteps.store();
		GameFlow.ms_unlockedGameTypes = 3;
		HubSteps.deleteStore("LOK");
		HubSteps.continueCareer();
		assertEquals("a score of exactly 2000 earns reward 0", 0, StageMenu.rewardProgress[0]);
		assertEquals("reward 5 waits for reward 4", -1, StageMenu.rewardProgress[5]);
		// -1000 is what storeByte returns for a missing store. The stage count stays at three from
		// saveCareer, so LOK is never written.
		assertEquals("LOK is not written while the stage count stays", -1000, HubSteps.storeByte("LOK", 0));
		// The popups are closed and the career left here, because this test continues a second
		// time before @After runs.
		HubSteps.closePopups();
		HubSteps.leaveCareer();
		// The loaded fields are changed in place and stored again, so the next arrival sees reward
		// 4 as won and grants reward 5.
		StageMenu.rewardProgress[4] = 100;
		HubSteps.store();
		HubSteps.continueCareer();
		assertEquals(0, StageMenu.rewardProgress[5]);
		Emu.waitFor("the popup of reward 5", () -> StageMenu.resultOpen, 2000);
		assertEquals(5, StageMenu.results[StageMenu.resultCount][1]);
	}

	@Test
	public void c_infoShowsTheStatsPagesAndTheGalleryOfAllCharacters()
	{
		HubSteps.saveCareer(15000, 1);
		// 30 hits and 10 misses give a hit rate of 30 * 100 / (30 + 10) = 75, the value awaited on
		// the second page.
		StageMenu.hitCount = 30;
		StageMenu.missCount = 10;
		StageMenu.rewardProgress[0] = 100;
		StageMenu.rewardProgress[1] = 0;
		StageMenu.totalPlayTime = 3725000L;
		HubSteps.store();
		// The field is zeroed after store, so the 3725000 awaited on the third stats page has to
		// come back from GAM.
		StageMenu.totalPlayTime = 0L;
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		HubSteps.open(0);
		HubSteps.screen(0);
		Emu.press(Emu.FIRE);
		HubSteps.screen(4);
		assertEquals(0, StageMenu.statsPage);
		assertEquals("only rewards at 100 count as won", 1, StageMenu.completedRewards);
		assertEquals("the next reward follows the two earned", 2, StageMenu.listedRewards);
		Emu.press(Emu.RIGHT);
		assertEquals(1, StageMenu.statsPage);
		Emu.waitFor("the hit rate drawn", () -> StageMenu.percent == 75, 2000);
		Emu.press(Emu.FIRE);
		assertEquals(2, StageMenu.statsPage);
		Emu.waitFor("the play time drawn", () -> StageMenu.totalPlayTime >= 3725000L, 2000);
		Emu.press(Emu.RIGHT);
		assertEquals("the pages wrap", 0, StageMenu.statsPage);
		Emu.press(Emu.LEFT);
		assertEquals(2, StageMenu.statsPage);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.screen(0);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		HubSteps.screen(5);
		// Stepping right slotCount times visits every character and wraps to 0. With four slots,
		// for example, the indexes run 1, 2, 3, 0.
		for (int i = 1; i <= GameFlow.slotCount; i++)
		{
			Emu.press(Emu.RIGHT);
			assertEquals(i % GameFlow.slotCount, StageMenu.galleryIndex);
		}
		// LEFT from index 0 wraps back to the last slot.
		Emu.press(Emu.LEFT);
		assertEquals(GameFlow.slotCount - 1, StageMenu.galleryIndex);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.screen(0);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
	}

	@Test
	public void d_stageSelectPlaysTheChosenGameTypeAndReturnsToTheHub()
	{
		continueQuietly(0);
		HubSteps.open(2);
		HubSteps.screen(2);
		assertEquals(3, MenuList.entries.length);
		assertEquals(84, MenuList.entries[1][0]);
		// DOWN then FIRE chooses the second game type, which opens a confirmation titled with
		// string 218.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue(StageMenu.confirmOpen);
		assertEquals(Main.strings[218], MenuList.title);
		// No rebuilds the list of game types.
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		assertFalse(StageMenu.confirmOpen);
		assertEquals(3, MenuList.entries.length);
		// Choosing entry 1 again reopens the prompt, and entry 0 (Yes) starts the match, so
		// gameType 1 is the second list entry.
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		HubSteps.match();
		assertEquals("a single match", 1, DartGame.gameMode);
		assertEquals(1, DartGame.gameType);
		HubSteps.quitMatch();
		HubSteps.hub();
	}

	@Test
	public void e_aRewardTellsItsStoryThenStartsItsThreeMatchStage()
	{
		HubSteps.saveCareer(2500, 0);
		// Progress 0 means earned but not won, so OK shows the story pages rather than a replay
		// prompt.
		StageMenu.rewardProgress[0] = 0;
		HubSteps.store();
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		HubSteps.open(3);
		HubSteps.screen(3);
		assertEquals(1, StageMenu.listedRewards);
		assertEquals(93 + StageMenu.rewardCount, MenuList.entries[0][0]);
		Emu.press(Emu.FIRE);
		assertTrue(StageMenu.rewardTextActive);
		// At most ten OKs are pressed, enough for the story's pages. rewardAnimation checks that
		// the last page hands over to the match.
		for (int i = 0; i < 10 && StageMenu.rewardTextActive; i++)
		{
			Emu.press(Emu.FIRE);
		}
		assertTrue("after the last page the reward flies in", StageMenu.rewardAnimation);
		HubSteps.match();
		assertEquals("a reward stage", 0, DartGame.gameMode);
		assertEquals(0, DartGame.stageKind);
		assertEquals(0, DartGame.levelIdx);
		HubSteps.quitMatch();
		HubSteps.hub();
	}

	@Test
	public void f_aWonRewardOffersAReplay()
	{
		HubSteps.saveCareer(2500, 0);
		// Progress 100 counts as won, so OK opens the replay confirmation instead of the story.
		StageMenu.rewardProgress[0] = 100;
		HubSteps.store();
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		HubSteps.open(3);
		HubSteps.screen(3);
		Emu.press(Emu.FIRE);
		assertTrue(StageMenu.rewardConfirmOpen);
		assertFalse(StageMenu.rewardTextActive);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		assertFalse("No goes back to the list", StageMenu.rewardConfirmOpen);
		assertEquals(1, MenuList.entries.length);
		// After No, the list is rebuilt with its one entry; FIRE reopens the prompt and FIRE again
		// starts the match.
		Emu.press(Emu.FIRE);
		assertTrue(StageMenu.rewardConfirmOpen);
		Emu.press(Emu.FIRE);
		HubSteps.match();
		assertEquals(0, DartGame.gameMode);
		HubSteps.quitMatch();
		HubSteps.hub();
	}

	@Test
	public void g_anEmptyRewardListNamesThePointsStillMissing()
	{
		// A score of 500 is 1500 short of the 2000 that reward 0 needs (test b), which gives the
		// ticker text.
		continueQuietly(500);
		HubSteps.open(3);
		HubSteps.screen(3);
		assertEquals(0, StageMenu.listedRewards);
		assertTrue(StageMenu.tickerText, StageMenu.tickerText.startsWith("Score 1500 more points"));
		// The assert waits until a frame has drawn the empty list, so that the soft keys reflect
		// that screen.
		Emu.waitFor("the empty list drawn", () -> Device.leftSoftKey == 0 && Device.rightSoftKey == 2, 2000);
		Emu.press(Emu.FIRE);
		assertEquals("OK on the empty list does nothing", 3, StageMenu.menuState);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
	}

	@Test
	public void h_anOfferLeadsToItsSoloChallenge()
	{
		HubSteps.saveCareer(0, 0);
		// offerMisses of 4 forces an offer on this arrival. Waiting for offerTimer above 8 lets
		// the offer show for a few frames before any key is pressed.
		StageMenu.offerMisses = 4;
		HubSteps.continueCareer();
		Emu.waitFor("the offer", () -> StageMenu.offerOpen && StageMenu.offerTimer > 8, 3000);
		// offerIndex chooses both the first page shown and the game type of the challenge, 9 +
		// offer.
		int offer = StageMenu.offerIndex;
		assertEquals(offer, StageMenu.offerPage);
		// OK completes the description, then turns to the yes/no page.
		for (int i = 0; i < 3 && StageMenu.offerPage != StageMenu.menuDescIndex; i++)
		{
			Emu.press(Emu.FIRE);
		}
		assertEquals(StageMenu.menuDescIndex, StageMenu.offerPage);
		assertEquals(0, MenuList.selected);
		// Yes is preselected, so FIRE turns to the start page, and FIRE there starts the match.
		Emu.press(Emu.FIRE);
		assertEquals(StageMenu.startIndex, StageMenu.offerPage);
		Emu.press(Emu.FIRE);
		HubSteps.match();
		assertEquals("a solo challenge", 2, DartGame.gameMode);
		assertEquals(9 + offer, DartGame.gameType);
		assertTrue(DartGame.soloGame);
		assertEquals(StageMenu.offerCharacter, DartGame.opponentCharacter);
		HubSteps.quitMatch();
		HubSteps.hub();
		assertEquals(-1, StageMenu.introChapter);
	}

	@Test
	public void i_noOnAnOfferClosesIt()
	{
		HubSteps.saveCareer(0, 0);
		StageMenu.offerMisses = 4;
		HubSteps.continueCareer();
		Emu.waitFor("the offer", () -> StageMenu.offerOpen && StageMenu.offerTimer > 8, 3000);
		for (int i = 0; i < 3 && StageMenu.offerPage != StageMenu.menuDescIndex; i++)
		{
			Emu.press(Emu.FIRE);
		}
		// Entry 1 is No. It leads to the return page, and OK there closes the offer while the game
		// stays in the hub (mode 2).
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		assertEquals(StageMenu.returnIndex, StageMenu.offerPage);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the offer to close", () -> !StageMenu.offerOpen && StageMenu.offerIndex == -1, 3000);
		assertEquals(2, Main.currentMode);
	}

	@Test
	public void j_theMiniGameItemStartsModeFourOnlyWhileTheShopIsOpen()
	{
		HubSteps.saveCareer(0, 0);
		// While the mini-game's tutorial is pending the shop is always open.
		StageMenu.tutorialPending[7] = true;
		HubSteps.store();
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		assertTrue(StageMenu.shopOpen);
		assertEquals(186, StageMenu.labelIds[1]);
		HubSteps.open(1);
		Emu.waitFor("the mini-game", () -> Main.currentMode == 4 && Main.modeApplied, 10000);
		Emu.waitFor("its tutorial", () -> StageMenu.isTutorialShowing() && StageMenu.tutorialIndex == 7, 5000);
		for (int i = 0; i < 10 && StageMenu.isTutorialShowing(); i++)
		{
			Emu.press(Emu.FIRE);
		}
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
		// A closed shop's item does nothing.
		StageMenu.shopOpen = false;
		Emu.press(Emu.FIRE);
		Emu.sleep(200);
		assertEquals(2, Main.currentMode);
		assertEquals(-1, StageMenu.menuState);
	}

	@Test
	public void k_thePauseMenuSwitchesMusicAndVibrationAndQuitKeepsThePlayTime()
	{
		HubSteps.saveCareer(0, 0);
		// One hour (3600000 ms) is stored and the field zeroed. The arrival save can only hold
		// that hour if Continue loaded it back.
		StageMenu.totalPlayTime = 3600000L;
		HubSteps.store();
		StageMenu.totalPlayTime = 0L;
		StageMenu.skipOffer = true;
		HubSteps.continueCareer();
		assertTrue("the arrival save keeps the play time",
				Main.readLong(Main.readStore("GAM"), GAM_PLAY_TIME) >= 3600000L);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(StageMenu.pauseMenuOpen);
		assertEquals(4, MenuList.entries.length);
		// Key 5 both opens and closes this menu; the next press reopens it for the checks below.
		Emu.press(Emu.SOFT_RIGHT);
		assertFalse("key 5 closes it", StageMenu.pauseMenuOpen);
		Emu.press(Emu.SOFT_RIGHT);
		boolean music = Sound.enabled;
		boolean vibration = Device.vibrationEnabled;
		// Entries 1 and 2 are music and vibration. RIGHT toggles each one, and two presses leave
		// the setting as it was found.
		Emu.pick(1);
		Emu.press(Emu.RIGHT);
		assertEquals(!music, Sound.enabled);
		Emu.press(Emu.RIGHT);
		assertEquals(music, Sound.enabled);
		Emu.pick(2);
		Emu.press(Emu.RIGHT);
		assertEquals(!vibration, Device.vibrationEnabled);
		Emu.press(Emu.RIGHT);
		assertEquals(vibration, Device.vibrationEnabled);
		Emu.pick(0);
		Emu.press(Emu.FIRE);
		assertFalse("continue closes it", StageMenu.pauseMenuOpen);
		assertEquals(2, Main.currentMode);
		// The 300 ms sleep makes the play time grow past the loaded hour, to at least 3600300 ms
		// by the time Quit saves it.
		Emu.sleep(300);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.pick(3);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		assertTrue("quit keeps the play time", StageMenu.savedPlayTime >= 3600300L);
	}

	@Test
	public void z_theKeySequenceUnlocksEverything()
	{
		continueQuietly(0);
		// A wrong direction starts the sequence over.
		Emu.press(Emu.UP);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.UP);
		assertEquals(0, StageMenu.cheatProgress);
		int[] keys = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};
		// Three rounds of the four keys make twelve presses.
		for (int round = 0; round < 3; round++)
		{
			for (int k = 0; k < keys.length; k++)
			{
				Emu.press(keys[k]);
			}
		}
		assertTrue(StageMenu.cheatUsed);
		assertEquals(4, StageMenu.rank);
		assertEquals(9, GameFlow.ms_unlockedGameTypes);
		assertTrue(GameFlow.ms_bExtraHeroUnlocked);
		for (int i = 0; i < StageMenu.rewardCount; i++)
		{
			// Each reward ends at 0, earned but not won.
			assertEquals(0, StageMenu.rewardProgress[i]);
		}
		// The unlock is saved: rank in GAM byte 24, and the game types and extra hero in LOK bytes
		// 0 and 1.
		assertEquals(4, HubSteps.storeByte("GAM", GAM_RANK));
		assertEquals("LOK keeps the game types", 9, HubSteps.storeByte("LOK", 0));
		assertEquals("LOK keeps the extra hero", 1, HubSteps.storeByte("LOK", 1));
	}
}
