/*
 * The mini-game (mode 4, GameScreen) as played from the career hub: the mode menu, aiming and
 * shooting through DartGame's aiming code, the three modes, the camera prompt and the options.
 * One MIDlet runs for the class; each test starts from the mini-game's mode menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MiniGameTest
{
	@BeforeClass
	public static void career()
	{
		Emu.toMainMenu();
		HubSteps.saveCareer(0, 0);
		// The stage-select tutorial still pending keeps offers from rolling on the hub.
		StageMenu.tutorialPending[3] = true;
		HubSteps.store();
		HubSteps.continueCareer();
	}

	@Test
	public void modeMenuShowsItsTutorialOnceThenThreeModesAndBackLeadsToTheHub()
	{
		toHub();
		StageMenu.tutorialPending[7] = true;
		StageMenu.shopOpen = true;
		HubSteps.open(1);
		Emu.waitFor("the mini-game", () -> Main.currentMode == 4 && Main.modeApplied && GameScreen.state == 0, 10000);
		assertTrue(StageMenu.isTutorialShowing());
		for (int i = 0; i < 10 && StageMenu.isTutorialShowing(); i++)
		{
			Emu.press(Emu.FIRE);
		}
		assertFalse(StageMenu.tutorialPending[7]);
		assertSame(GameScreen.modeMenuItems, MenuList.entries);
		assertEquals(3, MenuList.entries.length);
		assertEquals(0, GameScreen.state);

		Emu.press(Emu.SOFT_RIGHT);
		HubSteps.hub();
	}

	@Test
	public void aimMovesAndClampsZoomCancelsAndTheDartLandsOnTheAim()
	{
		play(1);
		int x = GameScreen.cameraX;
		hold(Emu.RIGHT, 6);
		assertTrue(GameScreen.cameraX > x);
		assertEquals(0, DartGame.stickX);
		// Near the bottom edge, holding down stops at the edge.
		paused(() -> aimAt(160, 216));
		hold(Emu.DOWN, 12);
		assertEquals(GameScreen.cameraMaxY, GameScreen.cameraY);

		Emu.press(Emu.FIRE);
		assertEquals(1, GameScreen.cameraMode);
		int spread = DartGame.spread;
		frames(3);
		assertTrue(DartGame.spread != spread);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(0, GameScreen.cameraMode);
		assertFalse(GameScreen.pauseOpen);

		// At the bottom edge (y 222) no target row is in reach: a miss scores nothing.
		int score = StageMenu.score;
		shoot(null);
		assertEquals(GameScreen.cameraX - GameScreen.homeX, DartGame.landX);
		assertEquals(GameScreen.cameraY - GameScreen.homeY, DartGame.landY);
		assertTrue(GameScreen.shotCooldown > 0);
		assertEquals(score, StageMenu.score);
	}

	@Test
	public void enemiesCarriedInScoreDoubleWhenShot()
	{
		play(0);
		Emu.waitFor("an enemy carried in", () -> GameScreen.enemySlotState[0] == 1, 5000);
		int w = GameScreen.enemyWalker[0];
		paused(() ->
		{
			assertEquals(GameScreen.squadPos[w][0], GameScreen.enemyPos[0][0]);
			// The walker stands at x 160 with its enemy (type 1, 7 points), short of the hand-off.
			GameScreen.squadVel[w][0] = 0;
			GameScreen.squadPos[w][0] = FixedMath.toFixed(160);
			GameScreen.enemyBaseX[0] = FixedMath.toFixed(GameScreen.squadDir[w] == 1 ? 400 : -100);
			GameScreen.enemyType[0] = 1;
			aimAt(160, 204);
		});
		int score = StageMenu.score;
		shoot(null);
		assertEquals(score + 14, StageMenu.score);
		assertEquals(3, GameScreen.enemySlotState[0]);
		assertEquals(2, GameScreen.squadState[w]);
		assertTrue(hasPopup("14"));
	}

	@Test
	public void anEscapedEnemyEndsTheGameAndOkReturnsToTheModeMenu()
	{
		play(0);
		int score = StageMenu.score;
		Emu.waitFor("an enemy to escape", () -> GameScreen.state == 3, 30000);
		assertEquals(score, StageMenu.score);
		Emu.waitFor("the closing curtain", () -> GameScreen.chargeLevel == 0, 8000);
		Emu.press(Emu.FIRE);
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void railTargetsAddAndTakePointsAndTimeAndTimeUpEndsTheGame()
	{
		play(1);
		assertEquals(0, GameScreen.modeIndex);
		assertTrue(GameScreen.timeLeft >= 88 && GameScreen.timeLeft <= 90);
		Emu.waitFor("a target", () -> target() >= 0, 5000);
		int i = target();
		hitTarget(i, 0, 3, 5, "+5");
		Emu.waitFor("a target", () -> target() >= 0, 5000);
		hitTarget(target(), 1, -3, -5, "-5");

		GameScreen.deadlineMillis = System.currentTimeMillis() - 1500;
		Emu.waitFor("time up", () -> GameScreen.state == 6, 3000);
		Emu.press(Emu.FIRE);
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void balloonsWithoutCameraAreShotAndStolenByWalkers()
	{
		Main.cameraSupported = false;
		play(2);
		assertEquals(1, GameScreen.modeIndex);
		assertFalse(GameScreen.hasPhoto);
		assertTrue(GameScreen.timeLeft >= 88 && GameScreen.timeLeft <= 90);
		Emu.waitFor("a balloon", () -> target() >= 0, 5000);
		int b = target();
		paused(() ->
		{
			only(b);
			GameScreen.spawnTimer = 1000;
			aimAt(160, 110);
		});
		int score = StageMenu.score;
		long deadline = GameScreen.deadlineMillis;
		// The balloon hangs straight up from its string end, 52 pixels below the aim.
		shoot(() ->
		{
			GameScreen.bulletPhase[b] = 0;
			GameScreen.bulletPos[b][0] = FixedMath.toFixed(160);
			GameScreen.bulletPos[b][1] = FixedMath.toFixed(162);
		});
		assertEquals(score + 3, StageMenu.score);
		assertEquals(deadline + 5000, GameScreen.deadlineMillis);

		// A walker takes a balloon on its row and runs off the screen with it: no points.
		int[] s = steal();
		Emu.waitFor("the walker to leave", () -> GameScreen.squadState[s[0]] == 0, 5000);
		assertEquals(0, GameScreen.bulletState[s[1]]);
		assertEquals(score + 3, StageMenu.score);

		// A walker shot while it carries a balloon scores the balloon and flees.
		int[] t = steal();
		int row = GameScreen.squadRow[t[0]];
		paused(() -> aimAt(100, FixedMath.toInt(GameScreen.railOrigin[row][1]) - 75));
		shoot(() -> GameScreen.squadTimer[t[0]] = 0);
		assertEquals(5, GameScreen.squadState[t[0]]);
		assertFalse(GameScreen.bulletCarried[t[1]]);
		assertEquals(score + 6, StageMenu.score);
	}

	@Test
	public void cameraPromptNoPlaysWithoutPhotoAndAFailedCaptureGoesBackToTheModeMenu()
	{
		Main.cameraSupported = true;
		try
		{
			toModeMenu();
			choose(2);
			Emu.waitFor("the photo prompt", () -> GameScreen.state == 8, 3000);
			assertEquals(Main.strings[204], MenuList.title);
			assertSame(StageMenu.yesNoIds, MenuList.entries);
			Emu.pick(1);
			Emu.press(Emu.FIRE);
			Emu.waitFor("balloons without a photo", () -> GameScreen.state == 7, 3000);
			assertFalse(GameScreen.hasPhoto);

			toModeMenu();
			choose(2);
			Emu.waitFor("the photo prompt", () -> GameScreen.state == 8, 3000);
			Emu.press(Emu.FIRE);
			Emu.waitFor("the camera notes", () -> GameScreen.state == 1025, 3000);
			Emu.press(Emu.FIRE);
			// The emulator has no capture player, so the capture fails.
			Emu.waitFor("the capture", () -> GameScreen.state == 2048, 3000);
			Emu.waitFor("the mode menu", () -> GameScreen.state == 0, 5000);
			assertFalse(GameScreen.hasPhoto);
		}
		finally
		{
			Main.cameraSupported = false;
		}
	}

	@Test
	public void aCapturedPhotoIsScaledToTheBalloonFace()
	{
		PhotoCapture camera = PhotoCapture.session;
		Main.cameraSupported = true;
		PhotoCapture.session = new PhotoCapture()
		{
			public void start()
			{
				// The picture comes half a second after the start, so the load screen has to wait for it.
				new Thread(() -> {
					Emu.sleep(500);
					succeeded = true;
					finished = true;
				}).start();
			}

			public Image getImage()
			{
				return Image.createImage(120, 160);
			}
		};
		try
		{
			toModeMenu();
			choose(2);
			Emu.waitFor("the photo prompt", () -> GameScreen.state == 8, 3000);
			Emu.press(Emu.FIRE);
			Emu.waitFor("the camera notes", () -> GameScreen.state == 1025, 3000);
			Emu.press(Emu.FIRE);
			Emu.waitFor("balloons with the photo", () -> GameScreen.state == 7, 5000);
			assertTrue(GameScreen.hasPhoto);
			assertEquals(36, GameScreen.photo.getWidth());
			assertEquals(48, GameScreen.photo.getHeight());
		}
		finally
		{
			PhotoCapture.session = camera;
			Main.cameraSupported = false;
		}
	}

	@Test
	public void optionsPauseTheTimerSaveVibrationAndQuitToTheModeMenu()
	{
		Device.vibrationSupported = true;
		play(1);
		long deadline = GameScreen.deadlineMillis;
		long opened = System.currentTimeMillis();
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(GameScreen.pauseOpen);
		assertSame(DartGame.pauseItems[3], MenuList.entries[2]);

		Emu.pick(1);
		boolean sound = Sound.enabled;
		Emu.press(Emu.RIGHT);
		assertEquals(!sound, Sound.enabled);
		Emu.press(Emu.RIGHT);
		assertEquals(sound, Sound.enabled);

		Emu.pick(2);
		boolean vibration = Device.vibrationEnabled;
		Emu.press(Emu.RIGHT);
		assertEquals(!vibration, Device.vibrationEnabled);
		Device.vibrationEnabled = vibration;
		Main.loadData(2);
		assertEquals(!vibration, Device.vibrationEnabled);

		// The quit prompt, then No back to the options: the timer stays stopped throughout.
		Emu.pick(3);
		Emu.press(Emu.FIRE);
		assertTrue(GameScreen.confirmOpen);
		Emu.sleep(1500);
		Emu.press(Emu.FIRE);
		assertTrue(GameScreen.pauseOpen);
		Emu.press(Emu.SOFT_RIGHT);
		long closed = System.currentTimeMillis();
		assertFalse(GameScreen.pauseOpen);
		long shift = GameScreen.deadlineMillis - deadline;
		assertTrue("deadline moved " + shift + " ms in " + (closed - opened), shift > closed - opened - 400);

		quit();
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void withoutVibrationTheLastOptionStillQuits()
	{
		Device.vibrationSupported = false;
		try
		{
			play(1);
			Emu.press(Emu.SOFT_RIGHT);
			assertSame(DartGame.pauseItems[4], MenuList.entries[2]);
			quitFromOptions();
			assertEquals(0, GameScreen.state);
		}
		finally
		{
			Device.vibrationSupported = true;
		}
	}

	// ---- steps -------------------------------------------------------------------------------

	/** From wherever a test left the game to the mini-game's mode menu, entered from the hub. */
	static void toModeMenu()
	{
		for (int i = 0; i < 30; i++)
		{
			if (!Main.modeApplied)
			{
				Emu.sleep(50);
			}
			else if (Main.currentMode == 2)
			{
				HubSteps.hub();
				StageMenu.shopOpen = true;
				HubSteps.open(1);
				Emu.waitFor("the mini-game", () -> Main.currentMode == 4 && Main.modeApplied, 10000);
			}
			else if (StageMenu.isTutorialShowing())
			{
				Emu.press(Emu.FIRE);
			}
			else if (GameScreen.state == 0 && !GameScreen.pauseOpen && !GameScreen.confirmOpen)
			{
				return;
			}
			else if (GameScreen.confirmOpen || GameScreen.pauseOpen || GameScreen.cameraMode == 1 || GameScreen.state >= 8)
			{
				Emu.press(Emu.SOFT_RIGHT);
			}
			else if (GameScreen.state == 3 || GameScreen.state == 6)
			{
				Emu.press(Emu.FIRE);
			}
			else if (Device.rightSoftKey == 5)
			{
				quit();
			}
			else
			{
				Emu.sleep(50);
			}
		}
		throw new AssertionError("mode menu not reached: state " + GameScreen.state);
	}

	static void toHub()
	{
		if (Main.currentMode == 4)
		{
			toModeMenu();
			Emu.press(Emu.SOFT_RIGHT);
		}
		HubSteps.hub();
	}

	static void choose(int mode)
	{
		Emu.pick(mode);
		Emu.press(Emu.FIRE);
	}

	/** Mode menu -> the mode -> its instruction page (OK) -> the curtain opens -> playing. */
	static void play(int mode)
	{
		toModeMenu();
		choose(mode);
		Emu.waitFor("the instructions", () -> GameScreen.instructionsShown, 3000);
		for (int i = 0; i < 3 && GameScreen.instructionsShown; i++)
		{
			Emu.press(Emu.FIRE);
		}
		int playing = mode == 0 ? 2 : 5;
		Emu.waitFor("the game", () -> GameScreen.state == playing, 5000);
	}

	static void quit()
	{
		Emu.press(Emu.SOFT_RIGHT);
		quitFromOptions();
	}

	/** Options -> the last item (quit) -> Yes. */
	static void quitFromOptions()
	{
		Emu.waitFor("the options", () -> GameScreen.pauseOpen, 2000);
		int last = 0;
		while (MenuList.entries[last] != DartGame.pauseItems[4])
		{
			last++;
		}
		Emu.pick(last);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the quit prompt", () -> GameScreen.confirmOpen, 2000);
		Emu.pick(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the mode menu", () -> GameScreen.state == 0 && !GameScreen.confirmOpen, 2000);
	}

	/** Runs set-up with the options open, so the game stands still meanwhile. */
	static void paused(Runnable setUp)
	{
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the options", () -> GameScreen.pauseOpen, 2000);
		setUp.run();
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the game", () -> !GameScreen.pauseOpen, 2000);
	}

	/** Puts the aim on screen point x, y. */
	static void aimAt(int x, int y)
	{
		GameScreen.cameraX = GameScreen.homeX + (x - 160) * 6400 / 85;
		GameScreen.cameraY = GameScreen.homeY + (y - 120) * 6400 / 85;
	}

	/** FIRE starts the spread, FIRE throws; pin keeps the target in place until the dart lands. */
	static void shoot(Runnable pin)
	{
		Emu.press(Emu.FIRE);
		assertEquals(1, GameScreen.cameraMode);
		Emu.press(Emu.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (GameScreen.cameraMode != 0)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the dart never landed");
			}
			if (pin != null)
			{
				pin.run();
			}
			Emu.sleep(1);
		}
		// The hit test runs later in the same update.
		frames(1);
	}

	/** Shoots target i as the given kind and checks the points, the seconds and the time popup. */
	static void hitTarget(int i, int kind, int points, int seconds, String hud)
	{
		paused(() ->
		{
			only(i);
			GameScreen.bulletKind[i] = kind;
			GameScreen.bulletPos[i][0] = FixedMath.toFixed(160);
			GameScreen.bulletPos[i][1] = FixedMath.toFixed(80);
			aimAt(160, 80);
		});
		int score = StageMenu.score;
		long deadline = GameScreen.deadlineMillis;
		shoot(() ->
		{
			GameScreen.bulletPos[i][0] = FixedMath.toFixed(160);
			GameScreen.bulletPos[i][1] = FixedMath.toFixed(80);
		});
		assertEquals(score + points, StageMenu.score);
		assertEquals(deadline + seconds * 1000, GameScreen.deadlineMillis);
		assertEquals(hud, GameScreen.hudText);
		assertEquals(2, GameScreen.bulletState[i]);
		assertTrue(hasPopup(String.valueOf(points)));
	}

	/** The first target or balloon in flight, or -1. */
	static int target()
	{
		for (int i = 0; i < 16; i++)
		{
			if (GameScreen.bulletState[i] == 1)
			{
				return i;
			}
		}
		return -1;
	}

	/** Leaves only target i on screen and holds back new ones. */
	static void only(int i)
	{
		for (int k = 0; k < 16; k++)
		{
			if (k != i)
			{
				GameScreen.bulletState[k] = 0;
			}
		}
		GameScreen.spawnDelay = 1000;
	}

	/**
	 * Brings a walker in at x 100 with one balloon on its row just ahead, and waits until it has
	 * taken it. Returns the walker and the balloon.
	 */
	static int[] steal()
	{
		paused(() -> GameScreen.spawnTimer = 0);
		Emu.waitFor("a walker", () -> walker() >= 0, 2000);
		int s = walker();
		int b = (GameScreen.bulletState[0] == 0 || GameScreen.bulletCarried[0]) ? 1 : 0;
		paused(() ->
		{
			only(b);
			GameScreen.spawnTimer = 1000;
			GameScreen.squadPos[s][0] = FixedMath.toFixed(100);
			GameScreen.bulletState[b] = 1;
			GameScreen.bulletCarried[b] = false;
			GameScreen.bulletRow[b] = (byte) GameScreen.squadRow[s];
			GameScreen.bulletPos[b][0] = FixedMath.toFixed(100);
		});
		Emu.waitFor("the walker to take the balloon", () -> GameScreen.squadState[s] == 4, 2000);
		assertEquals(b, GameScreen.squadCarried[s]);
		assertTrue(GameScreen.bulletCarried[b]);
		return new int[] {s, b};
	}

	static int walker()
	{
		for (int s = 0; s < 8; s++)
		{
			if (GameScreen.squadState[s] == 1)
			{
				return s;
			}
		}
		return -1;
	}

	static boolean hasPopup(String text)
	{
		for (int i = 0; i < 16; i++)
		{
			if (GameScreen.popupAge[i] != -1 && text.equals(GameScreen.popupText[i]))
			{
				return true;
			}
		}
		return false;
	}

	/** Holds a key down for n frames. */
	static void hold(int keyCode, int n)
	{
		Device.canvas.keyPressed(keyCode);
		frames(n);
		Device.canvas.keyReleased(keyCode);
		frames(2);
	}

	static void frames(int n)
	{
		int frame = Main.ms_iFrame;
		Emu.waitFor(n + " frames", () -> Main.ms_iFrame >= frame + n, 5000);
	}
}
