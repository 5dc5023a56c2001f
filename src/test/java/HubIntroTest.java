import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new career as it is played from the main menu: the coach's intro over the hub and the stage
 * select, the practice match it starts, each screen's tutorial pages, and the skip prompt. The
 * methods run in name order on one MIDlet, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubIntroTest
{
	@BeforeClass
	public static void start()
	{
		Emu.toMainMenu();
	}

	/** OK until the intro leaves the given chapter (completing each page's text, then turning it). */
	private static void readChapter(int chapter)
	{
		for (int i = 0; i < 40 && StageMenu.introChapter == chapter && Main.currentMode == 2; i++)
		{
			Emu.press(Emu.FIRE);
		}
		assertTrue("chapter " + chapter + " ends", StageMenu.introChapter != chapter || Main.currentMode != 2);
	}

	/** OK until the tutorial on screen is read to its end. */
	private static void readTutorial(int index)
	{
		assertTrue("tutorial " + index + " shows", StageMenu.isTutorialShowing());
		assertEquals(index, StageMenu.tutorialIndex);
		for (int i = 0; i < 40 && StageMenu.isTutorialShowing(); i++)
		{
			Emu.press(Emu.FIRE);
		}
		assertFalse("tutorial " + index + " is done", StageMenu.tutorialPending[index]);
		// GAM: byte 0 the intro flag, then one byte per tutorial.
		assertEquals("tutorial " + index + " saved as read", 0, HubSteps.storeByte("GAM", 1 + index));
	}

	@Test
	public void a_introRunsOverTheHubAndTheStageSelectThenStartsThePracticeMatch()
	{
		HubSteps.newCareer();
		assertEquals(0, StageMenu.introChapter);
		assertTrue(StageMenu.tutorialActive);
		readChapter(0);
		assertEquals("chapter 1 is told over the stage select", 1, StageMenu.introChapter);
		HubSteps.screen(2);
		readChapter(1);
		HubSteps.match();
		assertTrue(DartGame.isBonusLevel);
		assertEquals("the coach is the opponent", 9, DartGame.opponentCharacter);
		assertEquals(0, DartGame.gameType);
		HubSteps.quitMatch();
		HubSteps.hub();
		assertTrue(StageMenu.introSkipped);
		assertEquals("the intro flag is saved", 1, HubSteps.storeByte("GAM", 0));
		readChapter(2);
		assertEquals(-1, StageMenu.introChapter);
		assertFalse(DartGame.isBonusLevel);
	}

	@Test
	public void b_eachScreenShowsItsTutorialPagesOnce()
	{
		readTutorial(0);
		HubSteps.open(2);
		HubSteps.screen(2);
		// Key 5 opens the skip prompt; key 5 again closes it and brings the game list back.
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(StageMenu.tutorialSkipConfirm);
		Emu.press(Emu.SOFT_RIGHT);
		assertFalse(StageMenu.tutorialSkipConfirm);
		assertEquals(3, MenuList.entries.length);
		readTutorial(3);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
		HubSteps.open(3);
		HubSteps.screen(3);
		readTutorial(4);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
		HubSteps.open(0);
		HubSteps.screen(0);
		assertFalse("the info list has no tutorial", StageMenu.isTutorialShowing());
		Emu.press(Emu.FIRE);
		HubSteps.screen(4);
		readTutorial(5);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.screen(0);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		HubSteps.screen(5);
		readTutorial(6);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.screen(0);
		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
		assertFalse("a read tutorial does not come back", StageMenu.isTutorialShowing());
	}

	@Test
	public void c_yesOnTheSkipPromptEndsTheIntroAndEveryTutorialAndSavesThat()
	{
		// Quit to the main menu through the hub's pause menu and start a second new career.
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the hub pause menu", () -> StageMenu.pauseMenuOpen, 5000);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.mainMenu();
		// Progress of the old career that the new one must not take over.
		StageMenu.score = 30000;
		StageMenu.rank = 2;
		StageMenu.rewardProgress[0] = 100;
		StageMenu.stageStates[5] = 1;
		StageMenu.totalPlayTime = 3600000L;
		HubSteps.store();
		HubSteps.newCareer();
		assertEquals(0, StageMenu.score);
		assertEquals(0, StageMenu.rank);
		assertEquals(-1, StageMenu.rewardProgress[0]);
		assertEquals(-1, StageMenu.stageStates[5]);
		assertEquals(0, StageMenu.introChapter);
		assertTrue(StageMenu.tutorialPending[0]);
		readChapter(0);
		HubSteps.screen(2);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(StageMenu.introSkipConfirm);
		assertEquals("No is preselected", 1, MenuList.selected);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		HubSteps.hub();
		assertEquals(-1, StageMenu.introChapter);
		assertFalse(StageMenu.tutorialActive);
		assertFalse(StageMenu.isTutorialShowing());
		assertEquals(1, HubSteps.storeByte("GAM", 0));
		for (int i = 0; i < StageMenu.tutorialCount; i++)
		{
			assertFalse(StageMenu.tutorialPending[i]);
			assertEquals("tutorial " + i + " saved as skipped", 0, HubSteps.storeByte("GAM", 1 + i));
		}
		// The play time on the stats page starts again with the new career.
		HubSteps.open(0);
		HubSteps.screen(0);
		Emu.press(Emu.FIRE);
		HubSteps.screen(4);
		Emu.press(Emu.LEFT);
		assertEquals(2, StageMenu.statsPage);
		Emu.sleep(300);
		assertTrue("play time " + StageMenu.totalPlayTime, StageMenu.totalPlayTime < 60000L);
	}
}
