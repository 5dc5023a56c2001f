/*
 * Runs a small set of dart-shooting mini-games as one static state machine, driven by start, then
 * update, handleInput and paint once per tick. A menu choice routes to an enemy mode, where
 * walkers carry rising enemies that must be shot before they escape the top, or to a timed rail
 * mode, where targets slide along three rows. A third choice is a balloon mode that can first
 * offer to capture a photo for the balloons. Each mode runs intro, play and end states that share
 * the charge curtain, the crosshair camera, popups and the score. Options and exit-confirm
 * overlays pause the countdown by shifting its deadline.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Aim position in the units that drawCamera maps to screen pixels at 85/6400 around the home
	 * point; updateCamera clamps it to 0..cameraMaxX and 0..cameraMaxY.
	 */
	public static int cameraX = 0;

	public static int cameraY = 0;

	public static int cameraMaxX = 20480;

	public static int cameraMaxY = 15360;

	/**
	 * Home is half of each camera limit, so a centred aim maps to pixel (160, 120).
	 */
	public static int homeX = 10240;

	public static int homeY = 7680;

	public static String scoreLabel = "";

	public static String timeLabel = "";

	public static final short introTexts[][] = { {
				340
			}, {
				341
			}, {
				342
			}
		};

	/**
	 * Current state: 0 title, 1 to 3 enemy mode intro, play and end, 4 rail intro, 5 timed play, 6
	 * time up, 7 balloon intro, 8 photo question, 9 a routing step, 1025 capture intro, 2048 photo
	 * load.
	 */
	public static int state = 0;

	/**
	 * Reset to 0 by setState and raised once per unpaused update, so spawnTick, chargeDown and
	 * blinking all count from the latest state change.
	 */
	public static int stateTicks;

	public static boolean instructionsShown = false;

	public static int instructionIndex = 0;

	/**
	 * Grows by one each tick while instructions show; drawInstructions turns it into a reveal
	 * count.
	 */
	public static int instructionReveal = 0;

	/**
	 * Set while setState runs an entry method, so a nested setState call is ignored.
	 */
	public static boolean switching = false;

	public static final short modeMenuItems[][];

	public static final int modeStates[];

	public static final int floorY;

	public static final int enemyPoints[];

	public static final int enemyFrames[];

	public static final int enemyFramesAlt[];

	public static final int spawnMinX;

	public static final int spawnMaxX;

	public static final int riseSpeedMin;

	public static final int riseSpeedMax;

	public static final int walkerBaseY;

	public static final int walkerSpeed;

	public static final int walkerFastSpeed;

	/**
	 * Enemy slot arrays are indexed together; enemySlotState is 0 free, 1 carried by a walker, 2
	 * rising alone, 3 shot and 4 escaped, both last two counting down enemyTimer.
	 */
	public static int enemyPos[][];

	public static int enemyVel[][];

	public static short enemyTimer[];

	public static byte enemySlotState[];

	public static int enemySpawnX[];

	public static byte enemyType[];

	public static int enemyWalker[];

	public static int enemySwayAmp[];

	public static int enemyBaseX[];

	public static int enemySwayAngle[];

	public static int shotCooldown;

	public static int spawnTimer;

	/**
	 * Walker arrays, shared by the enemy and balloon modes; squadState is 0 free, 1 walking, 2
	 * paused, 3 running off, 4 picking up a balloon and 5 shot.
	 */
	public static int squadVel[][];

	public static int squadPos[][];

	public static int squadEnemy[];

	public static byte squadState[];

	public static int squadTimer[];

	public static byte squadDir[];

	public static int squadRow[];

	/**
	 * Index of the balloon this walker holds, or -1; hitBullet clears it when that balloon is
	 * shot.
	 */
	public static int squadCarried[];

	public static int spawnDelayMax;

	public static int spawnDelayMin;

	public static int easySpawnsLeft;

	public static boolean lastWasSpecial;

	/**
	 * Popup slots whose popupAge of -1 marks the slot as free.
	 */
	public static int popupPos[][];

	public static String popupText[];

	public static int popupAge[];

	public static int hudTextTimer;

	public static String hudText;

	public static final int particleRangeY;

	public static final int particleMargin;

	public static final int particleMinX;

	public static final int particleMaxX;

	public static final int particleBandHeight;

	public static final int particleSpeeds[];

	public static final int particleFrames[];

	public static final int particleFrameStep;

	public static int particlePos[][];

	public static int particleSpeed[];

	public static boolean particleActive[];

	/**
	 * Curtain offset in pixels from 0 to 160, moved in steps of 4; drawLanes slides both side
	 * panels out by this amount.
	 */
	public static int chargeLevel;

	public static final int topTileWidth;

	public static int cameraMode;

	/**
	 * Wall-clock deadline of the timed modes; pauses move it forward by their length.
	 */
	public static long deadlineMillis;

	public static int timeLeft;

	/**
	 * 0 for the rail mode and 1 for the balloon mode; it picks the spawn, move and draw paths in
	 * the shared states 4 to 6.
	 */
	public static int modeIndex;

	public static long pauseStartMillis;

	public static final int railTileWidth;

	public static final int railTileHeight;

	public static final int railBaseY;

	public static final int trackTopHeight;

	public static final int trackBottomY;

	public static final int railTileCount;

	public static final int railAmplitude[];

	public static final int railSpeed[];

	public static final int railOrigin[][];

	public static final int trackTopY;

	public static final int altTileWidth;

	public static int railPos[][];

	public static int railAngle[];

	public static final int bulletRightLimit;

	public static final int bulletLeftLimit;

	public static final int leftBulletX;

	public static final int rightBulletX;

	public static final int bulletStartSpeed;

	public static final int bulletSpeedMax;

	public static final int bulletFallSpeed;

	public static final byte laneSides[][];

	public static final int sideSign[];

	public static final int bulletPoints[];

	public static final int bulletTime[];

	public static final int bulletFrames[];

	public static final int bulletFlips[][];

	public static final int squadStartX[];

	public static final int balloonRise;

	public static final int balloonTopY;

	public static final int balloonLeftX;

	public static final int balloonRightX;

	public static final int balloonSpeed;

	/**
	 * Bullet slots hold both rail targets and balloons; bulletState is 0 free, 1 moving and 2 hit,
	 * and for balloons bulletPos is the string's base while balloonPos is the balloon itself.
	 */
	public static byte bulletState[];

	public static byte bulletRow[];

	public static int bulletPos[][];

	public static int bulletPhase[];

	public static int bulletAge[];

	public static int balloonPos[][];

	public static int bulletKind[];

	public static boolean bulletCarried[];

	public static int speedTimer;

	public static int bulletSpeed;

	public static int spawnDelay;

	public static int lastLane;

	public static final int squadSpeed;

	public static final int catchWidth;

	public static final int catchMinX;

	public static final int catchMaxX;

	public static boolean introDone;

	public static boolean introShown;

	public static boolean hasPhoto;

	public static boolean loadFinished;

	public static boolean captureStarted;

	public static Image photo;

	public static boolean pauseOpen;

	public static boolean confirmOpen;

	public static short optionItems[][];

	/**
	 * Builds the tables; several sizes come from Gfx.spriteInfo, whose column 3 is used as a width
	 * and column 4 as a height, so the sprite table must be filled before this class loads.
	 */
	static
	{
		modeMenuItems = (new short[][] {
			{
				224
			}, {
				225
			}, {
				226
			}
		});
		// Indexed by the mode menu's selection: item 0 starts state 1, item 1 state 4 and item 2
		// state 9.
		modeStates = (new int[] {
			1, 4, 9
		});
		// An enemy whose y falls below this line has risen off the top and escapes.
		floorY = FixedMath.toFixed(36);
		// Points, normal frames and alternate frames are indexed by enemyType 0..3; type 3 is the
		// special one with negative points.
		enemyPoints = (new int[] {
			3, 7, 10, -7
		});
		enemyFrames = (new int[] {
			156, 158, 160, 239
		});
		enemyFramesAlt = (new int[] {
			157, 159, 161, 240
		});
		spawnMinX = FixedMath.toFixed(4);
		spawnMaxX = FixedMath.toFixed(16);
		riseSpeedMin = FixedMath.slowSpeed;
		riseSpeedMax = FixedMath.unitSpeed + FixedMath.fastSpeed;
		walkerBaseY = FixedMath.toFixed(248);
		walkerSpeed = FixedMath.toFixed(4);
		walkerFastSpeed = FixedMath.toFixed(9);
		enemyPos = new int[8][2];
		enemyVel = new int[8][2];
		enemyTimer = new short[8];
		enemySlotState = new byte[8];
		enemySpawnX = new int[8];
		enemyType = new byte[8];
		enemyWalker = new int[8];
		enemySwayAmp = new int[8];
		enemyBaseX = new int[8];
		enemySwayAngle = new int[8];
		shotCooldown = 0;
		spawnTimer = 0;
		squadVel = new int[8][2];
		squadPos = new int[8][2];
		squadEnemy = new int[8];
		squadState = new byte[8];
		squadTimer = new int[8];
		squadDir = new byte[8];
		squadRow = new int[8];
		squadCarried = new int[8];
		popupPos = new int[16][2];
		popupText = new String[16];
		popupAge = new int[16];
		hudTextTimer = 0;
		hudText = null;
		particleRangeY = FixedMath.toFixed(120);
		particleMargin = FixedMath.toFixed(40);
		particleMinX = -particleMargin;
		particleMaxX = FixedMath.toFixed(320) + particleMargin;
		// Splits the particle height into 8 bands, one per entry of particleSpeeds, so the top
		// band moves fastest.
		particleBandHeight = particleRangeY / 8;
		particleSpeeds = (new int[] {
			50000, 42000, 38000, 30000, 26000, 24000, 22000, 20000
		});
		particleFrames = (new int[] {
			162, 163, 164
		});
		// A third of the height, so the frame index from drawParticles is 0, 1 or 2.
		particleFrameStep = particleRangeY / particleFrames.length;
		particlePos = new int[16][2];
		particleSpeed = new int[16];
		particleActive = new boolean[16];
		chargeLevel = 0;
		topTileWidth = Gfx.spriteInfo[238][3];
		cameraMode = 0;
		deadlineMillis = 0L;
		timeLeft = 90;
		modeIndex = 0;
		pauseStartMillis = 0L;
		railTileWidth = Gfx.spriteInfo[194][3];
		railTileHeight = Gfx.spriteInfo[194][4];
		// The bottom row sits half a rail tile below the screen's 240-pixel bottom edge.
		railBaseY = 240 + railTileHeight / 2;
		trackTopHeight = Gfx.spriteInfo[193][4];
		trackBottomY = Gfx.spriteInfo[195][4];
		// Two tiles beyond the screen width, so a row shifted by up to one tile still covers the
		// screen; with a 40-pixel tile this gives 10 tiles.
		railTileCount = 320 / railTileWidth + 2;
		railAmplitude = (new int[] {
			27, 29, 32
		});
		railSpeed = (new int[] {
			1, 2, 3
		});
		// Row origins in fixed point: 2 pixels in x, and in y 120 and 60 pixels above the bottom
		// row and the bottom row itself.
		railOrigin = (new int[][] {
			{
				FixedMath.toFixed(2), FixedMath.toFixed(railBaseY - 120)
			}, {
				FixedMath.toFixed(2), FixedMath.toFixed(railBaseY - 60)
			}, {
				FixedMath.toFixed(2), FixedMath.toFixed(railBaseY)
			}
		});
		trackTopY = FixedMath.toInt(railOrigin[0][1]) - trackTopHeight - 14;
		altTileWidth = Gfx.spriteInfo[223][3];
		railPos = new int[3][2];
		railAngle = new int[3];
		bulletRightLimit = FixedMath.toFixed(350);
		bulletLeftLimit = FixedMath.toFixed(-30);
		leftBulletX = FixedMath.toFixed(-30);
		// The mirror of leftBulletX: 320 - (-30) gives 350 pixels, just past the right edge.
		rightBulletX = FixedMath.toFixed(320) - leftBulletX;
		bulletStartSpeed = FixedMath.fastSpeed >> 1;
		bulletSpeedMax = FixedMath.toFixed(4);
		bulletFallSpeed = FixedMath.toFixed(5);
		// Row 0 is laneSides[kind], entry per row: side 0 enters from the right and moves left,
		// side 1 enters from the left and moves right, so kind 1 runs against kind 0 in every row.
		laneSides = (new byte[][] {
			{
				0, 1, 0
			}, {
				1, 0, 1
			}
		});
		// Direction multiplier per side, matching laneSides.
		sideSign = (new int[] {
			-1, 1
		});
		// Score and seconds per bullet kind: kind 0 adds 3 points and 5 seconds, kind 1 takes them
		// away.
		bulletPoints = (new int[] {
			3, -3
		});
		bulletTime = (new int[] {
			5, -5
		});
		bulletFrames = (new int[] {
			196, 241
		});
		// Per kind and row, 2 mirrors the sprite so it faces the way laneSides moves it.
		bulletFlips = (new int[][] {
			{
				0, 2, 0
			}, {
				2, 0, 2
			}
		});
		// Start x per row for balloon-mode walkers, matching the side that laneSides[1] gives each
		// row.
		squadStartX = (new int[] {
			leftBulletX, rightBulletX, leftBulletX
		});
		balloonRise = FixedMath.toFixed(10);
		balloonTopY = FixedMath.toFixed(72);
		balloonLeftX = FixedMath.toFixed(-15);
		balloonRightX = FixedMath.toFixed(320) - leftBulletX;
		balloonSpeed = FixedMath.slowSpeed;
		bulletState = new byte[16];
		bulletRow = new byte[16];
		bulletPos = new int[16][2];
		bulletPhase = new int[16];
		bulletAge = new int[16];
		balloonPos = new int[16][2];
		bulletKind = new int[16];
		bulletCarried = new boolean[16];
		speedTimer = 0;
		bulletSpeed = bulletStartSpeed;
		spawnDelay = 0;
		lastLane = 0;
		squadSpeed = FixedMath.unitSpeed;
		catchWidth = FixedMath.toFixed(8);
		catchMinX = FixedMath.toFixed(16);
		catchMaxX = FixedMath.toFixed(320) - catchMinX;
		introDone = false;
		introShown = false;
		hasPhoto = false;
		loadFinished = false;
		captureStarted = false;
		pauseOpen = false;
		optionItems = new short[4][];
	}

	/**
	 * Prepares a session and lands on the title menu. switching is cleared first so that the
	 * setState(0) call is not ignored after an interrupted switch.
	 */
	public static void start()
	{
		switching = false;
		Main.setTicksPerSecond(30);
		DartGame.initSpread();
		setState(0);
		StageMenu.startTutorial(7);
		instructionsShown = false;
		pauseOpen = false;
		Main.setScreen((byte)5);
		StageMenu.skipOffer = true;
		scoreLabel = (new StringBuffer()).append(Main.strings[379]).append(": ").toString();
		timeLabel = (new StringBuffer()).append(Main.strings[388]).append(": ").toString();
		DartGame.currentPlayer = 0;
	}

	/**
	 * Records the new state, zeroes stateTicks and runs that state's entry method. State 9 has no
	 * entry case, and updateStage9 routes it on the next update.
	 */
	private static void setState(int newState)
	{
		if (switching)
			return;
		switching = true;
		state = newState;
		stateTicks = 0;
		switch (newState)
		{
		case 0:
			enterTitle();
			break;

		case 1:
			enterStage1();
			break;

		case 2:
			enterStage2();
			break;

		case 3:
			enterStage3();
			break;

		case 4:
			enterRailMode();
			break;

		case 5:
			enterStage5();
			break;

		case 6:
			enterStage6();
			break;

		case 7:
			enterBalloonMode();
			break;

		case 8:
			enterPhotoChoice();
			break;

		case 1025:
			enterIntro();
			break;

		case 2048:
			resetLoad();
			break;
		}
		switching = false;
	}

	/**
	 * Nothing advances while the system pause menu is up, and the StageMenu pause menu takes the
	 * update instead of the state. stateTicks also counts while the options or confirm overlay is
	 * open, although the state update itself is skipped then.
	 */
	public static void update()
	{
		if (Main.ms_bPauseMenu)
			return;
		if (StageMenu.pauseMenuOpen)
		{
			StageMenu.handlePauseMenu();
			return;
		}
		stateTicks++;
		if (!pauseOpen && !confirmOpen)
		{
			// States 4 and 7 share one update because both are intros that differ only in
			// modeIndex.
			switch (state)
			{
			default:
				break;

			case 0:
				tickTitle();
				break;

			case 1:
				updateStage1();
				break;

			case 2:
				updateStage2();
				break;

			case 3:
				updateStage3();
				break;

			case 4:
			case 7:
				updateStage4();
				break;

			case 5:
				updateRail();
				break;

			case 6:
				updateStage6();
				break;

			case 8:
				break;

			case 9:
				updateStage9();
				break;

			case 1025:
				updateIntroWait();
				break;

			case 2048:
				updateLoad();
				break;
			}
		}
	}

	/**
	 * Order matters: the system pause, the options overlay, the confirm overlay, the StageMenu
	 * pause menu and the tutorial each take all input before the state sees any. Key 5 is then
	 * read as the right soft key, whose meaning depends on Device.rightSoftKey.
	 */
	public static void handleInput()
	{
		if (Main.ms_bPauseMenu)
		{
			// Leaving the system pause restarts music, using track 3 for level states 1 to 7 and
			// track 1 otherwise, and resume moves the deadline forward by the paused time.
			if (Main.checkInput(5, true))
			{
				Main.ms_bPauseMenu = false;
				Sound.stop();
				if (Sound.enabled)
					if (isLevelState(state))
						Sound.play((byte)3, true, 0);
					else
						Sound.play((byte)1, true, 0);
				resume();
			}
			return;
		}
		if (pauseOpen)
		{
			updateOptions();
			return;
		}
		if (confirmOpen)
		{
			updateConfirm();
			return;
		}
		if (StageMenu.pauseMenuOpen)
			return;
		if (StageMenu.isTutorialShowing())
		{
			StageMenu.handleTutorialInput();
			// When the tutorial has just closed, the soft keys go back to the menu's labels.
			if (!StageMenu.isTutorialShowing())
			{
				Device.rightSoftKey = 2;
				Device.leftSoftKey = 1;
			}
			return;
		}
		switch (state)
		{
		case 0:
			updateMenuWait();
			break;

		case 1:
			updateStage1Input();
			break;

		case 2:
			updateMode();
			break;

		case 3:
			updateStage3Input();
			break;

		case 4:
		case 7:
			updateStage4Input();
			break;

		case 5:
			updateStage5Input();
			break;

		case 6:
			updateStage6Input();
			break;

		case 8:
			updatePhotoChoice();
			break;

		case 1025:
			updateIntro();
			break;

		case 2048:
			updateFallback();
			break;
		}
		if (Main.checkInput(5, true))
		{
			// Soft key 2 acts as back: from the title it leaves for mode 2, and from any other
			// state it returns to the title. Soft key 5 opens options.
			if (Device.rightSoftKey == 2)
			{
				if (state == 0)
				{
					Sound.stop();
					Main.StartMode(2, 0, false, false, 0);
					return;
				}
				setState(0);
			} else
			if (Device.rightSoftKey == 5)
				enterOptions();
		}
	}

	/**
	 * Called on key release; in the aiming states this zeroes the stick speed so the crosshair
	 * stops.
	 */
	public static void releaseKeys()
	{
		switch (state)
		{
		case 2:
		case 5:
			resetCameraOffsets();
			break;
		}
	}

	/**
	 * After drawing the state, at most one overlay is drawn on top: options, then confirm, then
	 * the pause menu.
	 */
	public static void paint(Graphics g)
	{
		switch (state)
		{
		case 0:
			drawBackdrop(g);
			break;

		case 1:
			drawStage1(g);
			break;

		case 2:
			drawStage2(g);
			break;

		case 3:
			drawStage3(g);
			break;

		case 4:
		case 7:
			drawRail(g);
			break;

		case 5:
			drawStage5(g);
			break;

		case 6:
			drawStage6(g);
			break;

		case 8:
			drawPhotoChoice(g);
			break;

		case 1025:
			drawIntro(g);
			break;

		case 2048:
			drawLoaded(g);
			break;
		}
		if (pauseOpen)
			drawOptions(g);
		else
		if (confirmOpen)
			drawConfirm(g);
		else
		if (StageMenu.pauseMenuOpen)
		{
			DartGame.menuTitleId = 228;
			DartGame.drawMenu(g);
		}
	}

	public static void pause()
	{
		pausePlay();
	}

	private static void resume()
	{
		resumePlay();
	}

	private static boolean isLevelState(int s)
	{
		return s >= 1 && s <= 7;
	}

	/**
	 * Starts one of introTexts' entries with nothing revealed; updateStage1 and updateStage4 then
	 * reveal it a tick at a time.
	 */
	private static void showInstructions(int index)
	{
		instructionsShown = true;
		instructionIndex = index;
		instructionReveal = 0;
	}

	/**
	 * The first press reveals the whole text by jumping the counter past half the string's length;
	 * a press after that closes the dialog. For a 40-character string, a press at reveal 10 sets
	 * it to 21.
	 */
	private static void updateInstructions()
	{
		if (Main.checkInput(4, true))
			if (instructionReveal < Main.strings[introTexts[instructionIndex][0]].length() / 2)
				instructionReveal = Main.strings[introTexts[instructionIndex][0]].length() / 2 + 1;
			else
				instructionsShown = false;
	}

	private static void drawInstructions(Graphics g)
	{
		// Passes (reveal - 1) * 2, so reveal 21 gives 40, a count that covers that 40-character
		// string.
		StageMenu.drawDialog(g, 236, introTexts[instructionIndex], (instructionReveal - 1) * 2);
	}

	private static void advanceInstructions()
	{
		instructionReveal++;
	}

	private static void enterTitle()
	{
		Gfx.loading = true;
		// The tutorial's sheet is requested only while a tutorial is active; -1 holds its place
		// otherwise.
		Gfx.requestImages((new short[] {
			1, 23, 3, 4, 5, 6, 30, StageMenu.tutorialActive ? Gfx.spriteInfo[236][0] : -1, 0, 62, 58, 59,
			68, 60, 72, 78
		}));
		Gfx.finishLoading();
		showModeMenu();
	}

	private static void tickTitle()
	{
		if (StageMenu.pauseMenuOpen)
			StageMenu.handlePauseMenu();
	}

	/**
	 * MenuList reports the highlighted row as selected, which indexes modeStates to pick the next
	 * state.
	 */
	private static void updateMenuWait()
	{
		if (StageMenu.pauseMenuOpen || StageMenu.isTutorialShowing())
			return;
		if (StageMenu.isTutorialShowing())
			return;
		MenuList.update();
		if (MenuList.confirmed)
			setState(modeStates[MenuList.selected]);
	}

	private static void drawBackdrop(Graphics g)
	{
		String title = Main.strings[186];
		if (StageMenu.isTutorialShowing())
		{
			StageMenu.drawMenuScreen(g, 203, title, false);
			StageMenu.drawTutorial(g);
		} else
		{
			StageMenu.drawMenuScreen(g, 203, title, true);
		}
	}

	public static void showModeMenu()
	{
		StageMenu.initList(modeMenuItems, null);
		Device.rightSoftKey = 2;
		Device.leftSoftKey = 1;
	}

	private static void enterStage1()
	{
		Gfx.requestImages((new short[] {
			1, 23, 5, 57, 8, 59, 80
		}));
		Gfx.finishLoading();
		Device.rightSoftKey = 5;
		showInstructions(0);
		clearParticles();
		resetCharge();
		clearPopups();
		resetHudFields();
		StageMenu.resetCharacterPosition();
		Sound.stop();
		Sound.play((byte)3, true, 0);
	}

	/**
	 * Intro of the enemy mode: the text plays first, then the curtain opens 4 pixels a tick, and
	 * at full charge, after 40 ticks, play starts.
	 */
	private static void updateStage1()
	{
		if (instructionsShown)
		{
			advanceInstructions();
			return;
		}
		chargeUp();
		moveParticles();
		if (isChargeFull())
			setState(2);
	}

	private static void updateStage1Input()
	{
		if (instructionsShown)
			updateInstructions();
	}

	private static void drawStage1(Graphics g)
	{
		// While instructions show, the closed curtain hides the scene behind the dialog.
		if (instructionsShown)
		{
			drawLanes();
			drawBorders();
			drawInstructions(g);
		} else
		{
			drawGround(g);
			drawParticles();
			drawTopTiles();
			drawLanes();
			drawBorders();
			drawScore(g);
		}
	}

	/**
	 * spawnTick runs here while stateTicks is still 0, so the first delay cut happens at once (170
	 * and 140 become 165 and 135) and the first enemy spawns on entry.
	 */
	private static void enterStage2()
	{
		resetCamera();
		clearSlots();
		resetSquads();
		shotCooldown = 0;
		spawnDelayMax = 170;
		spawnDelayMin = 140;
		spawnTimer = 0;
		easySpawnsLeft = 4;
		lastWasSpecial = false;
		spawnTick();
		Device.leftSoftKey = 0;
	}

	/**
	 * Order matters: updateCamera returns true only on the tick a dart lands, which gives the hit
	 * test one chance. updateSquads runs after updateEnemies, so a walker's carry position
	 * replaces the enemy's own move.
	 */
	private static void updateStage2()
	{
		boolean mapReady = updateCamera();
		updateEnemies(mapReady);
		spawnTick();
		updateSquads();
		moveParticles();
		updatePopups();
	}

	private static void updateMode()
	{
		updateCameraMode();
	}

	private static void drawStage2(Graphics g)
	{
		drawGround(g);
		drawParticles();
		drawTopTiles();
		drawEnemies();
		drawSquadRow(0);
		drawBorders();
		if (!StageMenu.pauseMenuOpen)
			drawCamera(g);
		drawPopups(g);
		drawScore(g);
	}

	/**
	 * Sixteen bands 15 pixels tall cover the 240-pixel height; the blend rises by 16 per band,
	 * from 0 at the top to 240 at the bottom. Each band is painted over the lower part of the one
	 * before it.
	 */
	private static void drawGround(Graphics g)
	{
		int blend = 0;
		int top = 0;
		for (int i = 0; i < 16; i++)
		{
			g.setColor(Gfx.blendColor(48880, 57080, blend));
			g.fillRect(0, top, 320, top + 15);
			blend += 16;
			top += 15;
		}

	}

	private static void clearSlots()
	{
		for (int i = 0; i < 8; i++)
			enemySlotState[i] = 0;

	}

	/**
	 * Takes the first free slot or returns -1. The enemy starts at a random x from 20 to 300
	 * pixels and at y 300, below the screen, with an upward speed between riseSpeedMin and
	 * riseSpeedMax.
	 */
	private static int spawnEnemy()
	{
		for (int i = 0; i < 8; i++)
		{
			if (enemySlotState[i] != 0)
				continue;
			enemySlotState[i] = 1;
			enemyTimer[i] = 0;
			enemyPos[i][0] = FixedMath.toFixed(Device.randomRange(20, 300));
			enemyPos[i][1] = FixedMath.toFixed(300);
			enemyVel[i][0] = 0;
			enemyVel[i][1] = -Device.randomRange(riseSpeedMin, riseSpeedMax);
			enemySpawnX[i] = Device.randomRange(spawnMinX, spawnMaxX);
			enemyBaseX[i] = enemyPos[i][0];
			enemySwayAngle[i] = 0;
			planEnemyMove(i, true);
			// The first 4 spawns and the spawn after any special always draw from types 0 to 2;
			// otherwise type 3 can appear.
			if (!lastWasSpecial && easySpawnsLeft <= 0)
			{
				enemyType[i] = (byte)Device.random(4);
			} else
			{
				enemyType[i] = (byte)Device.random(3);
				easySpawnsLeft--;
			}
			if (enemyType[i] == 3)
				lastWasSpecial = true;
			else
				lastWasSpecial = false;
			return i;
		}

		return -1;
	}

	private static void freeEnemySlot(int i)
	{
		enemySlotState[i] = 0;
	}

	/**
	 * Every 150 ticks both delay bounds drop by 5, down to floors of 10 and 5; the maximum reaches
	 * 10 after 32 drops. Only once the countdown has run out is a new delay drawn and an enemy,
	 * with its walker, spawned.
	 */
	private static void spawnTick()
	{
		if (stateTicks % 150 == 0)
		{
			spawnDelayMax -= 5;
			spawnDelayMin -= 5;
			if (spawnDelayMax < 10)
				spawnDelayMax = 10;
			if (spawnDelayMin < 5)
				spawnDelayMin = 5;
		}
		if (spawnTimer > 0)
		{
			spawnTimer--;
			return;
		}
		// Math.abs keeps the delay positive whatever randomRange gives for these bounds.
		spawnTimer = Math.abs(Device.randomRange(spawnDelayMin, spawnDelayMax));
		int slot;
		if ((slot = spawnEnemy()) > -1)
			spawnSquad(slot);
	}

	/**
	 * hitEnabled is true only on a tick where a dart lands, so each throw tests every live enemy
	 * once.
	 */
	private static void updateEnemies(boolean hitEnabled)
	{
		for (int i = 0; i < 8; i++)
			switch (enemySlotState[i])
			{
			case 1:
			case 2:
				// An enemy in flight that rises above floorY escapes. Otherwise it is either hit
				// or moved on: the velocity moves its y, and its x is rebuilt each tick as base
				// plus sine of the sway angle times the amplitude.
				if (enemyPos[i][1] < floorY)
				{
					killEnemy(i);
				} else
				{
					int x = FixedMath.toInt(enemyPos[i][0]);
					int y = FixedMath.toInt(enemyPos[i][1]);
					// The hit radius is the sprite's spriteInfo column 3 minus 8 pixels.
					int r = Gfx.spriteInfo[enemyFrames[enemyType[i]]][3] - 8;
					if (hitEnabled && isNearTarget(x, y, r))
					{
						hitEnemy(i);
					} else
					{
						FixedMath.add(enemyVel[i], enemyPos[i], enemyPos[i]);
						enemyPos[i][0] = enemyBaseX[i] + FixedMath.sin(enemySwayAngle[i]) * enemySwayAmp[i];
						enemyTimer[i]++;
						enemySwayAngle[i] += 4;
						planEnemyMove(i, false);
					}
				}
				break;

			case 3:
			case 4:
				// Shot and escaped enemies keep their alternate frame for 4 ticks. Then an escaped
				// enemy of any type but 3 ends the mode by switching to state 3.
				if (enemyTimer[i] > 0)
				{
					enemyTimer[i]--;
				} else
				{
					if (enemySlotState[i] == 4 && enemyType[i] != 3)
						setState(3);
					freeEnemySlot(i);
				}
				break;

			default:
				break;
			}

	}

	/**
	 * Plans the sway at three points of the angle, taken modulo 512. At 0 the amplitude keeps 35
	 * pixels clear of the nearer edge: at x 100, min(100, 220) - 35 gives 65, and the amplitude is
	 * the smaller of 65 and a random 24 to 80.
	 */
	private static void planEnemyMove(int i, boolean startTurn)
	{
		if (enemySwayAngle[i] == 0)
		{
			int avail = Math.min(FixedMath.toInt(enemyPos[i][0]), 320 - FixedMath.toInt(enemyPos[i][0])) - 35;
			enemySwayAmp[i] = Math.min(avail, Device.randomRange(24, 80));
		} else
		if ((enemySwayAngle[i] & 0x1ff) == 128)
		{
			if (Device.random(3) == 0 || startTurn)
			{
				int maxAmp = FixedMath.toInt(enemyPos[i][0]) / 2 - 35;
				int minAmp = maxAmp / 2;
				enemySwayAmp[i] = Device.randomRange(minAmp / 8, maxAmp / 2);
				enemyBaseX[i] = enemyPos[i][0] - FixedMath.toFixed(enemySwayAmp[i]);
			}
		} else
		if ((enemySwayAngle[i] & 0x1ff) == 384 && (Device.random(3) == 0 || startTurn))
		{
			int maxAmp = (320 - FixedMath.toInt(enemyPos[i][0])) / 2 - 35;
			int minAmp = maxAmp / 2;
			enemySwayAmp[i] = Device.randomRange(minAmp / 8, maxAmp / 2);
			enemyBaseX[i] = enemyPos[i][0] + FixedMath.toFixed(enemySwayAmp[i]);
		}
	}

	private static void drawEnemies()
	{
		for (int i = 0; i < 8; i++)
		{
			int x = FixedMath.toInt(enemyPos[i][0]);
			int y = FixedMath.toInt(enemyPos[i][1]);
			switch (enemySlotState[i])
			{
			case 1:
			case 2:
				Gfx.drawSprite(enemyFrames[enemyType[i]], x, y, 0, 0);
				break;

			case 3:
			case 4:
				Gfx.drawSprite(enemyFramesAlt[enemyType[i]], x, y, 0, 0);
				break;
			}
		}

	}

	private static boolean isNearTarget(int x, int y, int r)
	{
		// This maps DartGame.landX/landY to screen pixels around the centre, scaled by 85/6400. The
		// same mapping is used in isTargetHidden and drawCamera.
		int cx = DartGame.landX * 85 / 6400 + 160;
		int cy = DartGame.landY * 85 / 6400 + 120;
		int dx = x - cx;
		int dy = y - cy;
		return FixedMath.sqrt(dx * dx + dy * dy) <= r;
	}

	private static boolean isTargetHidden()
	{
		int cx = DartGame.landX * 85 / 6400 + 160;
		return cx < 20 || cx > 300;
	}

	/**
	 * Marks the enemy as escaped; updateEnemies ends the mode after the 4-tick countdown unless
	 * the type is 3.
	 */
	private static void killEnemy(int i)
	{
		enemySlotState[i] = 4;
		enemyTimer[i] = 4;
	}

	/**
	 * Called when the walker reaches the enemy's base x. The sway angle is set to the turn point
	 * that matches the direction walked, and the forced re-plan picks a new swing before the enemy
	 * starts rising alone.
	 */
	private static void enemyArrived(int s)
	{
		int slot = squadEnemy[s];
		if (squadDir[s] == 0)
			enemySwayAngle[slot] = 384;
		else
			enemySwayAngle[slot] = 128;
		planEnemyMove(slot, true);
		enemySlotState[slot] = 2;
	}

	/**
	 * Hitting an enemy that is still being carried makes its walker pause and doubles the points:
	 * a type 2 enemy gives 20 instead of 10, and type 3 gives -14.
	 */
	private static void hitEnemy(int i)
	{
		int scale = 1;
		if (enemySlotState[i] == 1)
		{
			int slot = enemyWalker[i];
			// An enemy that got no walker keeps a stale enemyWalker entry.
			if (squadState[slot] == 1 && squadEnemy[slot] == i)
			{
				squadState[slot] = 2;
				squadTimer[slot] = 0;
			}
			scale = 2;
		}
		enemySlotState[i] = 3;
		enemyTimer[i] = 4;
		// Points per type come from enemyPoints, so type 3 gives -7 and lowers the score.
		int score = enemyPoints[enemyType[i]] * scale;
		StageMenu.score += score;
		addPopup(FixedMath.toInt(enemyPos[i][0]), FixedMath.toInt(enemyPos[i][1]), score);
	}

	private static void resetSquads()
	{
		for (int i = 0; i < 8; i++)
		{
			squadState[i] = 0;
			squadRow[i] = 0;
		}

	}

	/**
	 * Gives the enemy a walker entering from the side away from it: an enemy right of 160 pixels
	 * gets one from x -20 moving right, otherwise from x 340 moving left. Returns -1 when all 8
	 * walkers are busy.
	 */
	private static int spawnSquad(int slotId)
	{
		for (int i = 0; i < 8; i++)
		{
			if (squadState[i] != 0)
				continue;
			squadState[i] = 1;
			squadEnemy[i] = slotId;
			enemyWalker[slotId] = i;
			squadRow[i] = 0;
			if (enemyPos[slotId][0] > FixedMath.toFixed(160))
			{
				squadPos[i][0] = -FixedMath.toFixed(20);
				squadDir[i] = 1;
				squadVel[i][0] = walkerSpeed;
			} else
			{
				squadPos[i][0] = FixedMath.toFixed(340);
				squadDir[i] = 0;
				squadVel[i][0] = -walkerSpeed;
			}
			squadTimer[i] = 0;
			return i;
		}

		return -1;
	}

	/**
	 * Walking (1) bobs up to 8 pixels above walkerBaseY and holds the enemy 40 pixels above itself
	 * until passing the enemy's base x. Paused (2) stands for 10 ticks, and running off (3) moves
	 * at the faster speed until checkSquadExit frees it.
	 */
	private static void updateSquads()
	{
		for (int s = 0; s < 8; s++)
			switch (squadState[s])
			{
			case 1:
				squadTimer[s]++;
				squadPos[s][0] += squadVel[s][0];
				squadPos[s][1] = walkerBaseY - Math.abs(FixedMath.sin(squadTimer[s] * 40) * 8);
				enemyPos[squadEnemy[s]][0] = squadPos[s][0];
				enemyPos[squadEnemy[s]][1] = squadPos[s][1] - FixedMath.toFixed(40);
				if (squadDir[s] == 1 && squadPos[s][0] >= enemyBaseX[squadEnemy[s]] || squadDir[s] == 0 && squadPos[s][0] <= enemyBaseX[squadEnemy[s]])
				{
					squadState[s] = 2;
					squadTimer[s] = 0;
					enemyArrived(s);
				}
				break;

			case 2:
				squadTimer[s]++;
				squadPos[s][1] = FixedMath.toFixed(248);
				if (squadTimer[s] >= 10)
				{
					squadState[s] = 3;
					squadTimer[s] = 0;
					if (squadDir[s] == 1)
						squadVel[s][0] = walkerFastSpeed;
					else
						squadVel[s][0] = -walkerFastSpeed;
				}
				break;

			case 3:
				squadTimer[s]++;
				squadPos[s][0] += squadVel[s][0];
				squadPos[s][1] = FixedMath.toFixed(248);
				checkSquadExit(s);
				break;

			default:
				break;
			}

	}

	/**
	 * Frees the walker once it is past x 360 moving right or x -40 moving left.
	 */
	private static void checkSquadExit(int s)
	{
		if (squadDir[s] == 1)
		{
			if (squadPos[s][0] >= FixedMath.toFixed(360))
				squadState[s] = 0;
		} else
		if (squadPos[s][0] <= FixedMath.toFixed(-40))
			squadState[s] = 0;
	}

	private static void drawSquadRow(int row)
	{
		int x = 0;
		int y = 0;
		int frame = 0;
		boolean flip = false;
		for (int i = 0; i < 8; i++)
		{
			if (squadState[i] == 0 || squadRow[i] != row)
				continue;
			x = FixedMath.toInt(squadPos[i][0]);
			y = FixedMath.toInt(squadPos[i][1]);
			// In the enemy states frame 165 is used while moving and 166 while paused; in the
			// balloon states 166 is used while walking or shot and 165 otherwise.
			if (state <= 3)
			{
				if (squadState[i] == 1 || squadState[i] == 3)
					frame = 165;
				else
					frame = 166;
			} else
			if (squadState[i] == 1 || squadState[i] == 5)
				frame = 166;
			else
				frame = 165;
			flip = squadDir[i] != 0;
			// fleeing walkers blink every other tick
			if (squadState[i] == 5 && (stateTicks & 1) != 0)
				continue;
			Gfx.drawSprite(frame, x, y, 0, !flip ? 0 : 2);
		}

	}

	private static void clearPopups()
	{
		for (int i = 0; i < 16; i++)
			popupAge[i] = -1;

	}

	/**
	 * Takes the first free slot; when all 16 are in use the popup is dropped.
	 */
	private static void addPopup(int x, int y, int value)
	{
		for (int i = 0; i < 16; i++)
			if (popupAge[i] == -1)
			{
				popupAge[i] = 0;
				popupText[i] = String.valueOf(value);
				popupPos[i][0] = FixedMath.toFixed(x);
				popupPos[i][1] = FixedMath.toFixed(y);
				return;
			}

	}

	/**
	 * Negative values drift left and others right, each rising by a sine of their age. A popup
	 * lasts 37 ticks, since its age is freed once it passes 36.
	 */
	private static void updatePopups()
	{
		for (int i = 0; i < 16; i++)
		{
			if (popupAge[i] == -1)
				continue;
			if (popupText[i].charAt(0) == '-')
				popupPos[i][0] -= FixedMath.unitSpeed;
			else
				popupPos[i][0] += FixedMath.unitSpeed;
			popupPos[i][1] -= FixedMath.sin(popupAge[i]) * 12;
			popupAge[i]++;
			if (popupAge[i] > 36)
				popupAge[i] = -1;
		}

	}

	private static void drawPopups(Graphics g)
	{
		for (int i = 0; i < 16; i++)
			if (popupAge[i] != -1)
				Gfx.drawText(g, 0, popupText[i], FixedMath.toInt(popupPos[i][0]), FixedMath.toInt(popupPos[i][1]), 3);

	}

	private static void resetHudFields()
	{
		hudTextTimer = 0;
	}

	/**
	 * Positive values get a leading plus sign; the text stays for 24 ticks and drawHud shows it on
	 * even frames only.
	 */
	private static void showHudText(int value)
	{
		if (value > 0)
			hudText = (new StringBuffer()).append("+").append(String.valueOf(value)).toString();
		else
			hudText = String.valueOf(value);
		hudTextTimer = 24;
	}

	private static void tickHud()
	{
		if (hudTextTimer > 0)
			hudTextTimer--;
	}

	private static void drawHud(Graphics g)
	{
		if (hudTextTimer > 0 && (Main.ms_iFrame & 1) == 0)
			Gfx.drawText(g, 0, hudText, 288 - Gfx.stringWidth(1, timeLabel) - 6, 20, 72);
	}

	/**
	 * Scatters all 16 particles over the band at random, each taking the speed of the height band
	 * it lands in.
	 */
	private static void clearParticles()
	{
		for (int i = 0; i < 16; i++)
		{
			particleActive[i] = true;
			particlePos[i][0] = Device.random(particleMaxX);
			particlePos[i][1] = Device.random(particleRangeY);
			int band = particlePos[i][1] / particleBandHeight;
			particleSpeed[i] = particleSpeeds[band];
		}

	}

	/**
	 * A particle that passes particleMaxX comes back at the left margin at a new height, and with
	 * it a new speed.
	 */
	private static void moveParticles()
	{
		for (int i = 0; i < 16; i++)
		{
			particlePos[i][0] += particleSpeed[i];
			if (particlePos[i][0] > particleMaxX)
				respawnParticle(i);
		}

	}

	private static void drawParticles()
	{
		for (int i = 0; i < 16; i++)
		{
			// The frame index is Y divided by a third of particleRangeY, so it stays 0..2 only
			// while Y is below particleRangeY. Device.random is taken to return below its bound.
			int frame = particlePos[i][1] / particleFrameStep;
			Gfx.drawSprite(particleFrames[frame], FixedMath.toInt(particlePos[i][0]), FixedMath.toInt(particlePos[i][1]) + 15, 0, 0);
		}

	}

	private static void respawnParticle(int i)
	{
		particleActive[i] = true;
		particlePos[i][0] = particleMinX;
		particlePos[i][1] = Device.random(particleRangeY);
		int band = particlePos[i][1] / particleBandHeight;
		particleSpeed[i] = particleSpeeds[band];
	}

	private static final void resetCharge()
	{
		chargeLevel = 0;
	}

	private static final void maxCharge()
	{
		chargeLevel = 160;
	}

	private static final boolean isChargeEmpty()
	{
		return chargeLevel == 0;
	}

	private static final boolean isChargeFull()
	{
		return chargeLevel >= 160;
	}

	private static void chargeUp()
	{
		if (chargeLevel < 160)
			chargeLevel += 4;
	}

	/**
	 * Holds the curtain open for the first 64 ticks of the end state, then closes it 4 pixels a
	 * tick over 40 ticks; once it is closed the end text appears.
	 */
	private static void chargeDown()
	{
		if (stateTicks > 64)
		{
			chargeLevel -= 4;
			if (chargeLevel <= 0)
				chargeLevel = 0;
		}
	}

	/**
	 * The left panel moves left and the mirrored right panel moves right by chargeLevel. At 160
	 * the left panel starts at x -160 and the right at x 320, both fully off-screen.
	 */
	private static void drawLanes()
	{
		int y = 0;
		Gfx.drawSprite(153, 0 - chargeLevel, 6, 0, 0);
		Gfx.drawSprite(153, 160 + chargeLevel, 6, 0, 2);
		for (int i = 0; i < 6; i++)
		{
			y = 6 + Gfx.spriteInfo[153][4] + i * Gfx.spriteInfo[154][4];
			Gfx.drawSprite(154, 0 - chargeLevel, y, 0, 0);
			Gfx.drawSprite(154, 160 + chargeLevel, y, 0, 2);
		}

		Gfx.drawSprite(155, 0 - chargeLevel, y + Gfx.spriteInfo[154][4], 0, 0);
		Gfx.drawSprite(155, 160 + chargeLevel, y + Gfx.spriteInfo[154][4], 0, 2);
	}

	private static void drawBorders()
	{
		Gfx.drawSprite(152, 0, 8, 0, 0);
		Gfx.drawSprite(152, 320 - Gfx.spriteInfo[152][3], 8, 0, 2);
		Gfx.drawSprite(151, 0, 0, 0, 0);
		Gfx.drawSprite(151, 160, 0, 0, 2);
	}

	private static void drawTopTiles()
	{
		for (int i = 0; i < 320; i += topTileWidth)
			Gfx.drawSprite(238, i, -9, 0, 0);

	}

	private static void resetCamera()
	{
		cameraX = 10240;
		cameraY = 7680;
		DartGame.stickX = 0;
		DartGame.stickY = 0;
		cameraMode = 0;
	}

	/**
	 * Mode 0 moves the aim by the stick speed and clamps it, mode 1 animates the spread rings, and
	 * mode 2 flies the dart. Only the tick the flight ends returns true; it also returns to aiming
	 * and shows the landed dart for 9 ticks.
	 */
	private static boolean updateCamera()
	{
		boolean ended = false;
		DartGame.stateTicks += Main.ms_iFrameTicks;
		if (cameraMode == 0)
		{
			cameraX += DartGame.stickX;
			cameraY += DartGame.stickY;
			cameraX = Math.max(Math.min(cameraMaxX, cameraX), 0);
			cameraY = Math.max(Math.min(cameraMaxY, cameraY), 0);
			DartGame.accelerateStick();
			if (shotCooldown > 0)
				shotCooldown--;
		} else
		if (cameraMode == 1)
		{
			DartGame.advanceSpread();
		} else
		if (cameraMode == 2)
		{
			ended = DartGame.advanceDart();
			if (ended)
			{
				cameraMode = 0;
				shotCooldown = 9;
			}
		}
		return ended;
	}

	private static void drawCamera(Graphics g)
	{
		// Same mapping as the hit test and DartGame.drawDart: home is the screen centre.
		int x = (cameraX - homeX) * 85 / 6400 + 160;
		int y = (cameraY - homeY) * 85 / 6400 + 120;
		if (cameraMode == 0)
		{
			if (shotCooldown > 0)
				DartGame.drawDart();
			DartGame.drawCrosshair(g, x, y, 10);
		} else
		if (cameraMode == 1)
			DartGame.drawRings(g, x, y, true);
		else
		if (cameraMode == 2)
			DartGame.drawDart();
	}

	/**
	 * Fire (key 6) steps from aiming to the spread and from the spread to a throw aimed at the
	 * offset from home; key 5 cancels the spread back to aiming. The stick is read only while
	 * aiming.
	 */
	private static void updateCameraMode()
	{
		if (cameraMode == 0)
		{
			if (Main.checkInput(6, true))
			{
				cameraMode = 1;
				DartGame.resetSpread();
				Device.rightSoftKey = 3;
			}
			DartGame.readStick();
		} else
		if (cameraMode == 1)
		{
			if (Main.checkInput(6, true))
			{
				DartGame.forceSingle = true;
				DartGame.aimX = cameraX - homeX;
				DartGame.aimY = cameraY - homeY;
				DartGame.camX = 0;
				DartGame.camY = 0;
				DartGame.boardY = 120;
				DartGame.randomAim();
				DartGame.resetFlight(cameraX);
				cameraMode = 2;
				Device.rightSoftKey = 5;
			}
			if (Main.checkInput(5, true))
			{
				cameraMode = 0;
				Device.rightSoftKey = 5;
			}
		}
	}

	private static void resetCameraOffsets()
	{
		DartGame.stickX = 0;
		DartGame.stickY = 0;
	}

	private static void enterStage3()
	{
		maxCharge();
		Device.rightSoftKey = 0;
		Device.leftSoftKey = 1;
	}

	private static void updateStage3()
	{
		chargeDown();
	}

	/**
	 * Any press of key 4 leaves the end screen for the title and restarts the menu music when
	 * sound is on.
	 */
	private static void updateStage3Input()
	{
		if (Main.checkInput(4, true))
		{
			setState(0);
			if (Sound.enabled)
			{
				Sound.stop();
				Sound.play((byte)1, true, 0);
			}
		}
	}

	private static void drawStage3(Graphics g)
	{
		drawGround(g);
		drawParticles();
		drawTopTiles();
		drawEnemies();
		drawSquadRow(0);
		drawLanes();
		drawBorders();
		if (isChargeEmpty() && !StageMenu.pauseMenuOpen)
			Gfx.drawText(g, 0, Main.strings[227], 160, 120, 3);
		drawScore(g);
	}

	private static void drawScore(Graphics g)
	{
		Gfx.drawText(g, 1, scoreLabel, 10, 20, 68);
		Gfx.drawText(g, 0, String.valueOf(StageMenu.score), 10 + Gfx.stringWidth(1, scoreLabel), 20, 68);
	}

	private static final void drawTime(Graphics g)
	{
		String str;
		// A countdown that has gone below zero shows as 0.
		if (timeLeft < 0)
			str = "0";
		else
			str = String.valueOf(timeLeft);
		Gfx.drawText(g, 1, timeLabel, 288, 20, 72);
		// the last ten seconds blink
		if (state == 6 || timeLeft > 10 || Main.ms_iFrame % 4 != 0)
			Gfx.drawText(g, 0, str, 288, 20, 68);
	}

	private static final void updateTimer()
	{
		// Integer division truncates toward zero, so from -999 to +999 milliseconds left gives 0
		// and the count turns negative only a full second after the deadline. A total above 99 is
		// capped, and the deadline is moved to match.
		timeLeft = (int)((deadlineMillis - System.currentTimeMillis()) / 1000L);
		if (timeLeft > 99)
		{
			timeLeft = 99;
			deadlineMillis = System.currentTimeMillis() + 99000L;
		}
	}

	private static final boolean isTimeUp()
	{
		return timeLeft < 0;
	}

	private static final void addTime(int seconds)
	{
		// Added bonus or penalty seconds move the deadline; a negative value shortens it.
		// updateTimer later caps the result at 99 seconds.
		deadlineMillis += seconds * 1000;
	}

	private static final void pausePlay()
	{
		pauseStartMillis = System.currentTimeMillis();
	}

	/**
	 * Moves the deadline by the length of the pause, so the time paused is not lost from the
	 * count.
	 */
	private static final void resumePlay()
	{
		long delta = System.currentTimeMillis() - pauseStartMillis;
		deadlineMillis += delta;
	}

	private static void enterRailMode()
	{
		Gfx.requestImages((new short[] {
			1, 23, 5, 57, 66, 8, 59, 80
		}));
		Gfx.finishLoading();
		Device.rightSoftKey = 5;
		timeLeft = 90;
		modeIndex = 0;
		showInstructions(1);
		resetCharge();
		resetRails();
		clearPopups();
		resetHudFields();
		StageMenu.resetCharacterPosition();
		Sound.stop();
		Sound.play((byte)3, true, 0);
	}

	private static void enterBalloonMode()
	{
		Gfx.loading = true;
		Gfx.requestImages((new short[] {
			1, 23, 5, 57, 66, 8, 59, 75, 80
		}));
		Gfx.finishLoading();
		Device.rightSoftKey = 5;
		timeLeft = 90;
		modeIndex = 1;
		showInstructions(2);
		resetCharge();
		resetSquads();
		resetRails();
		clearPopups();
		resetHudFields();
		StageMenu.resetCharacterPosition();
		Sound.stop();
		Sound.play((byte)3, true, 0);
	}

	/**
	 * Shared intro of the rail and balloon modes: it plays the text, opens the curtain and starts
	 * play at full charge. Only the rail mode moves its rails here.
	 */
	private static void updateStage4()
	{
		if (instructionsShown)
		{
			advanceInstructions();
			return;
		}
		chargeUp();
		if (modeIndex == 0)
			advanceRails();
		if (isChargeFull())
			setState(5);
	}

	private static void updateStage4Input()
	{
		if (instructionsShown)
			updateInstructions();
	}

	private static void drawRail(Graphics g)
	{
		if (instructionsShown)
		{
			drawLanes();
			drawBorders();
			drawInstructions(g);
			return;
		}
		if (modeIndex == 0)
			drawTrack();
		else
			drawTrackBase(g);
		for (int i = 0; i < 3; i++)
			drawRailRow(i);

		drawLanes();
		drawBorders();
		drawScore(g);
		drawTime(g);
	}

	/**
	 * Play lasts 90 seconds from now, and the balloon-walker spawn timer begins at 170 ticks.
	 */
	private static void enterStage5()
	{
		resetCamera();
		resetBullets();
		deadlineMillis = System.currentTimeMillis() + 90000L;
		resetBulletSpeed();
		resetSpawnTimer();
		Device.leftSoftKey = 0;
	}

	/**
	 * updateCamera runs first so that canHit covers this tick's landing. isTimeUp reads the
	 * previous tick's count, so the switch to state 6 comes one tick after the count goes
	 * negative.
	 */
	private static void updateRail()
	{
		boolean canHit = updateCamera();
		updateBulletSpawn();
		if (modeIndex == 0)
		{
			advanceRails();
			updateBullets(canHit);
			updatePopups();
			tickHud();
			updateBulletSpeed();
		} else
		{
			updateBalloons(canHit);
			updatePopups();
			tickHud();
			updateBulletSpeed();
			squadSpawnTick();
			updateBalloonSquads(canHit);
		}
		if (isTimeUp())
			setState(6);
		else
			updateTimer();
	}

	private static void updateStage5Input()
	{
		updateCameraMode();
	}

	private static void drawStage5(Graphics g)
	{
		// Each row's targets are drawn before its rail, so the rail covers their lower part; upper
		// rows are drawn first.
		if (modeIndex == 0)
		{
			drawTrack();
			for (int i = 0; i < 3; i++)
			{
				drawBullets(i);
				drawRailRow(i);
			}

		} else
		{
			drawTrackBase(g);
			for (int i = 0; i < 3; i++)
			{
				drawBulletTarget(g, i);
				drawRowSquads(g, i);
				drawRailRow(i);
			}

		}
		drawBorders();
		if (!StageMenu.pauseMenuOpen)
			drawCamera(g);
		drawPopups(g);
		drawScore(g);
		drawTime(g);
		drawHud(g);
	}

	private static void enterStage6()
	{
		maxCharge();
		Device.rightSoftKey = 0;
		Device.leftSoftKey = 1;
	}

	private static void updateStage6()
	{
		chargeDown();
	}

	private static void updateStage6Input()
	{
		if (Main.checkInput(4, true))
		{
			setState(0);
			if (Sound.enabled)
			{
				Sound.stop();
				Sound.play((byte)1, true, 0);
			}
		}
	}

	private static void drawStage6(Graphics g)
	{
		if (modeIndex == 0)
		{
			drawTrack();
			for (int i = 0; i < 3; i++)
			{
				drawBullets(i);
				drawRailRow(i);
			}

		} else
		{
			drawTrackBase(g);
			for (int i = 0; i < 3; i++)
			{
				drawBulletTarget(g, i);
				drawRailRow(i);
			}

		}
		drawLanes();
		drawBorders();
		drawScore(g);
		drawTime(g);
		if (isChargeEmpty() && !StageMenu.pauseMenuOpen)
			Gfx.drawText(g, 0, Main.strings[227], 160, 120, 3);
	}

	private static void resetRails()
	{
		for (int i = 0; i < 3; i++)
		{
			// Puts each rail back at its origin with the sway angle at 0.
			FixedMath.copy(railOrigin[i], railPos[i]);
			railAngle[i] = 0;
		}

	}

	private static void drawTrack()
	{
		int x = 0;
		int x2 = 0;
		for (int i = 0; i < railTileCount; i++)
		{
			Gfx.drawSprite(193, x, trackTopY, 0, 0);
			Gfx.drawSprite(195, x2, trackBottomY, 0, 0);
			x += Gfx.spriteInfo[193][3];
			x2 += Gfx.spriteInfo[195][3];
		}

	}

	/**
	 * The balloon mode draws a filled block, then a strip of alternate tiles just above row 0 that
	 * shifts with row 0's x.
	 */
	private static void drawTrackBase(Graphics g)
	{
		g.setColor(8405000);
		g.fillRect(110, 0, 100, 60);
		int x = FixedMath.toInt(railPos[0][0]);
		if (x > 0)
			x -= altTileWidth;
		for (int i = 0; i < railTileCount; i++)
		{
			Gfx.drawSprite(223, x, trackTopY - 4, 0, 0);
			x += altTileWidth;
		}

	}

	private static void drawRailRow(int row)
	{
		int frame;
		int width;
		if (modeIndex == 0)
		{
			frame = 194;
			width = railTileWidth;
		} else
		{
			frame = 223;
			width = altTileWidth;
		}
		int x = FixedMath.toInt(railPos[row][0]);
		int y = FixedMath.toInt(railPos[row][1]);
		// When the row has moved right, drawing starts one tile further left so the left edge
		// stays covered.
		if (x > 0)
			x -= width;
		for (int i = 0; i < railTileCount; i++)
		{
			Gfx.drawSprite(frame, x, y, 0, 0);
			x += width;
		}

	}

	/**
	 * Each rail's x swings about its origin by the sine of its angle times 27, 29 or 32, with its
	 * angle advancing at speed 1, 2 or 3.
	 */
	private static void advanceRails()
	{
		for (int i = 0; i < 3; i++)
		{
			railAngle[i] += railSpeed[i];
			railPos[i][0] = railOrigin[i][0] + FixedMath.sin(railAngle[i]) * railAmplitude[i];
		}

	}

	private static void resetBullets()
	{
		for (int i = 0; i < 16; i++)
		{
			bulletState[i] = 0;
			bulletKind[i] = 0;
			bulletCarried[i] = false;
			spawnDelay = 0;
		}

	}

	/**
	 * In rail mode a draw of 7 to 9 out of 10 makes a penalty target (kind 1); the balloon mode
	 * never does. The target enters at the side its row and kind give and runs 82 pixels above its
	 * rail. It is dropped when all 16 slots are busy.
	 */
	private static void spawnBullet(int row)
	{
		for (int i = 0; i < 16; i++)
		{
			if (bulletState[i] != 0)
				continue;
			bulletState[i] = 1;
			bulletPhase[i] = 0;
			bulletRow[i] = (byte)row;
			if (Device.random(10) >= 7 && modeIndex != 1)
				bulletKind[i] = 1;
			else
				bulletKind[i] = 0;
			if (laneSides[bulletKind[i]][bulletRow[i]] == 0)
				bulletPos[i][0] = rightBulletX;
			else
				bulletPos[i][0] = leftBulletX;
			bulletPos[i][1] = railOrigin[row][1] - FixedMath.toFixed(82);
			return;
		}

	}

	/**
	 * Balloons are always kind 0 and enter at x -15 or just past the right edge, with the string's
	 * base 60 pixels above the rail.
	 */
	private static void spawnBalloon(int row)
	{
		for (int i = 0; i < 16; i++)
		{
			if (bulletState[i] != 0)
				continue;
			bulletState[i] = 1;
			bulletPhase[i] = 0;
			bulletRow[i] = (byte)row;
			bulletKind[i] = 0;
			bulletCarried[i] = false;
			if (laneSides[bulletKind[i]][bulletRow[i]] == 0)
				bulletPos[i][0] = balloonRightX;
			else
				bulletPos[i][0] = balloonLeftX;
			bulletPos[i][1] = railOrigin[row][1] - FixedMath.toFixed(60);
			return;
		}

	}

	/**
	 * bulletAge and bulletPhase advance for every slot, including free ones; hitBullet zeroes the
	 * age before the fall is timed.
	 */
	private static void updateBullets(boolean canHit)
	{
		for (int i = 0; i < 16; i++)
		{
			bulletAge[i]++;
			bulletPhase[i] += 6;
			if (bulletState[i] == 1)
			{
				if (bulletPhase[i] >= 128)
					bulletPhase[i] = 0;
				// The phase wraps at 128 and adds twice its cosine to the base speed, so a target
				// surges and slows as it moves.
				int step = bulletSpeed + FixedMath.cos(bulletPhase[i]) * 2;
				byte side = laneSides[bulletKind[i]][bulletRow[i]];
				bulletPos[i][0] += step * sideSign[side];
				if (bulletPos[i][0] > bulletRightLimit || bulletPos[i][0] < bulletLeftLimit)
				{
					deactivateBullet(i);
				} else
				{
					int bx = FixedMath.toInt(bulletPos[i][0]);
					int by = FixedMath.toInt(bulletPos[i][1]);
					// When the landing point lies off-screen to either side, only row 0 becomes
					// impossible to hit. Each hit spawns a replacement in a random row.
					if (canHit && (!isTargetHidden() || bulletRow[i] != 0) && isNearTarget(bx, by, 28))
					{
						hitBullet(i);
						spawnBullet(Device.random(3));
					}
				}
			} else
			if (bulletState[i] == 2)
			{
				// A hit target falls 5 pixels a tick for 16 ticks, then frees its slot.
				bulletPos[i][1] += bulletFallSpeed;
				if (bulletAge[i] >= 16)
					deactivateBullet(i);
			}
		}

	}

	private static void updateBalloons(boolean canHit)
	{
		for (int i = 0; i < 16; i++)
		{
			bulletAge[i]++;
			bulletPhase[i] += 6;
			if (bulletState[i] == 1)
			{
				byte side = laneSides[0][bulletRow[i]];
				bulletPos[i][0] += bulletSpeed * sideSign[side];
				if (bulletPos[i][0] > bulletRightLimit || bulletPos[i][0] < bulletLeftLimit)
				{
					deactivateBullet(i);
				} else
				{
					// A free balloon swings by up to 24 angle units; a carried one hangs straight.
					// The balloon sits 52 pixels along that angle from the base.
					int angle;
					if (bulletCarried[i])
						angle = 0;
					else
						angle = FixedMath.toInt(FixedMath.sin(bulletPhase[i]) * 24);
					balloonPos[i][0] = bulletPos[i][0] + FixedMath.sin(angle) * 52;
					balloonPos[i][1] = bulletPos[i][1] - FixedMath.cos(angle) * 52;
					if (canHit && isNearTarget(FixedMath.toInt(balloonPos[i][0]), FixedMath.toInt(balloonPos[i][1]), 22))
					{
						hitBullet(i);
						spawnBalloon(Device.random(3));
					}
				}
			} else
			if (bulletState[i] == 2)
			{
				// A popped balloon rises 10 pixels a tick until its base reaches y 72.
				bulletPos[i][1] -= balloonRise;
				balloonPos[i][1] -= balloonRise;
				if (bulletPos[i][1] <= balloonTopY)
					deactivateBullet(i);
			}
		}

	}

	private static void drawBullets(int row)
	{
		for (int i = 0; i < 16; i++)
		{
			if (bulletState[i] == 0 || bulletRow[i] != row)
				continue;
			int x = FixedMath.toInt(bulletPos[i][0]);
			int y = FixedMath.toInt(bulletPos[i][1]);
			Gfx.drawSprite(bulletFrames[bulletKind[i]], x, y, 0, bulletFlips[bulletKind[i]][bulletRow[i]]);
		}

	}

	private static void drawBulletTarget(Graphics g, int row)
	{
		for (int i = 0; i < 16; i++)
		{
			if (bulletState[i] == 0 || bulletRow[i] != row)
				continue;
			int bx = FixedMath.toInt(bulletPos[i][0]);
			int by = FixedMath.toInt(bulletPos[i][1]);
			int tx = FixedMath.toInt(balloonPos[i][0]);
			int ty = FixedMath.toInt(balloonPos[i][1]);
			if (!bulletCarried[i])
			{
				g.setColor(0);
				// The string is a thin triangle from 3 pixels either side of the base up to the
				// balloon.
				g.fillTriangle(bx - 3, by, bx + 3, by, tx, ty);
			}
			if (hasPhoto)
				g.drawImage(photo, tx, ty, 3);
			else
			{
				g.setColor(0xffffff);
				g.fillArc(tx - 18, ty - 18, 36, 36, 0, 360);
				g.setColor(0xff0000);
				g.fillArc(tx - 8, ty - 8, 16, 16, 0, 360);
			}
		}

	}

	private static final void deactivateBullet(int bullet)
	{
		bulletState[bullet] = 0;
	}

	/**
	 * Returns 0 and does nothing for a target that is already hit. Otherwise it starts the fall or
	 * rise and releases any walker holding the target. It then adds the kind's points, a popup,
	 * the HUD text and the kind's seconds.
	 */
	private static final int hitBullet(int bullet)
	{
		if (bulletState[bullet] == 2)
			return 0;
		int points = bulletPoints[bulletKind[bullet]];
		int seconds = bulletTime[bulletKind[bullet]];
		bulletAge[bullet] = 0;
		bulletState[bullet] = 2;
		bulletCarried[bullet] = false;
		for (int i = 0; i < 8; i++)
			if (squadCarried[i] == bullet)
				squadCarried[i] = -1;

		StageMenu.score += points;
		addPopup(FixedMath.toInt(bulletPos[bullet][0]), FixedMath.toInt(bulletPos[bullet][1]), points);
		showHudText(seconds);
		addTime(seconds);
		return points;
	}

	/**
	 * The base delay is 30 to 50 ticks in rail mode and 50 to 70 for balloons, divided by the
	 * whole part of the speed once it reaches 1: at speed 2 the rail delay becomes 15 to 25. A
	 * lane that repeats the last one moves to the next lane, modulo 3.
	 */
	private static void updateBulletSpawn()
	{
		if (spawnDelay == 0)
		{
			int delayMin;
			int delayMax;
			if (modeIndex == 0)
			{
				delayMin = 30;
				delayMax = 50;
			} else
			{
				delayMin = 50;
				delayMax = 70;
			}
			int speed;
			if ((speed = FixedMath.toInt(bulletSpeed)) > 0)
			{
				delayMin /= speed;
				delayMax /= speed;
			}
			spawnDelay = Device.randomRange(delayMin, delayMax);
			int rowLane;
			if ((rowLane = Device.random(3)) == lastLane)
				rowLane = (rowLane + 1) % 3;
			lastLane = rowLane;
			if (modeIndex != 0)
				spawnBalloon(rowLane);
			else
				spawnBullet(rowLane);
		} else
		{
			spawnDelay--;
		}
	}

	private static void resetBulletSpeed()
	{
		speedTimer = 90;
		if (modeIndex == 0)
			bulletSpeed = bulletStartSpeed;
		else
			bulletSpeed = balloonSpeed;
	}

	/**
	 * The timer counts from 90 down through 0 to -1, so the speed rises by 4096 once every 92
	 * calls, up to bulletSpeedMax.
	 */
	private static void updateBulletSpeed()
	{
		if (speedTimer >= 0)
		{
			speedTimer--;
			return;
		}
		speedTimer = 90;
		bulletSpeed += 4096;
		if (bulletSpeed > bulletSpeedMax)
			bulletSpeed = bulletSpeedMax;
	}

	/**
	 * Shot walkers (5) only count down; walking, picking up and running off walkers can all be hit
	 * by this tick's landing.
	 */
	private static void updateBalloonSquads(boolean canHit)
	{
		for (int s = 0; s < 8; s++)
			switch (squadState[s])
			{
			case 1:
				updateSquadWalk(s);
				if (canHit)
					checkSquadHit(s);
				break;

			case 3:
				updateSquadRunOff(s);
				if (canHit)
					checkSquadHit(s);
				break;

			case 4:
				updateSquadPickUp(s);
				if (canHit)
					checkSquadHit(s);
				break;

			case 5:
				updateSquadShot(s);
				break;

			default:
				break;
			}

	}

	private static void drawRowSquads(Graphics g, int row)
	{
		drawSquadRow(row);
	}

	private static void resetSpawnTimer()
	{
		spawnTimer = 170;
	}

	/**
	 * Shares spawnTimer with the enemy mode. After the first 170 ticks, a walker spawns every 80
	 * to 120 ticks while a slot is free.
	 */
	private static void squadSpawnTick()
	{
		if (spawnTimer > 0)
		{
			spawnTimer--;
			return;
		}
		spawnTimer = Math.abs(Device.randomRange(80, 120));
		spawnSquadSlot();
	}

	/**
	 * Walkers take laneSides[1], the reverse of a balloon's direction in the same row, so each
	 * walks toward the balloons coming in. They start at that row's squadStartX.
	 */
	private static void spawnSquadSlot()
	{
		for (int i = 0; i < 8; i++)
		{
			if (squadState[i] != 0)
				continue;
			squadState[i] = 1;
			int row = Device.random(3);
			squadRow[i] = row;
			squadDir[i] = laneSides[1][squadRow[i]];
			squadPos[i][0] = squadStartX[squadRow[i]];
			squadCarried[i] = -1;
			if (squadDir[i] == 1)
				squadVel[i][0] = squadSpeed;
			else
				squadVel[i][0] = -squadSpeed;
			squadTimer[i] = 0;
			return;
		}

	}

	/**
	 * checkSquadExit may free the walker first; then nothing else runs. Grabbing is only tried
	 * between catchMinX and catchMaxX.
	 */
	private static void updateSquadWalk(int s)
	{
		checkSquadExit(s);
		if (squadState[s] == 0)
		{
			return;
		} else
		{
			int row = squadRow[s];
			squadTimer[s]++;
			squadPos[s][0] += squadVel[s][0];
			squadPos[s][1] = railOrigin[row][1] - FixedMath.toFixed(54) - Math.abs(FixedMath.sin(squadTimer[s] * 40) * 8);
			if (squadPos[s][0] < catchMinX || squadPos[s][0] > catchMaxX)
				return;
			// The walker grabs the first balloon in its row that no one carries whose base lies
			// within catchWidth centred on the walker.
			for (int b = 0; b < 16; b++)
				if (squadReachesBullet(s, b) && !bulletCarried[b])
				{
					squadCarried[s] = b;
					squadState[s] = 4;
					squadTimer[s] = 0;
					bulletCarried[b] = true;
					break;
				}

			return;
		}
	}

	/**
	 * Hops up to 24 pixels with the balloon for 16 ticks, until the timer times 16 reaches 256. It
	 * then runs off at eight times its walking speed.
	 */
	private static void updateSquadPickUp(int s)
	{
		int row = squadRow[s];
		squadTimer[s]++;
		squadPos[s][1] = railOrigin[row][1] - FixedMath.toFixed(54) - Math.abs(FixedMath.sin(squadTimer[s] * 16) * 24);
		syncBulletPos(s);
		if (squadTimer[s] * 16 >= 256)
		{
			squadState[s] = 3;
			squadVel[s][0] *= 8;
			squadTimer[s] = 0;
		}
	}

	/**
	 * A walker that leaves carrying a balloon takes it out of play. A balloon shot meanwhile is no
	 * longer referenced, because hitBullet cleared squadCarried.
	 */
	private static void updateSquadRunOff(int s)
	{
		checkSquadExit(s);
		if (squadState[s] == 0)
		{
			if (squadCarried[s] != -1)
			{
				bulletState[squadCarried[s]] = 0;
				bulletCarried[squadCarried[s]] = false;
			}
			return;
		} else
		{
			int row = squadRow[s];
			squadTimer[s]++;
			squadPos[s][0] += squadVel[s][0];
			squadPos[s][1] = railOrigin[row][1] - FixedMath.toFixed(54) - Math.abs(FixedMath.sin(squadTimer[s] * 72) * 8);
			syncBulletPos(s);
			return;
		}
	}

	private static void updateSquadShot(int s)
	{
		squadTimer[s]++;
		if (squadTimer[s] >= 20)
			squadState[s] = 0;
	}

	private static void syncBulletPos(int s)
	{
		// the carried balloon may already have been shot
		if (squadCarried[s] == -1 || !bulletCarried[squadCarried[s]])
		{
			return;
		} else
		{
			bulletPos[squadCarried[s]][0] = squadPos[s][0];
			bulletPos[squadCarried[s]][1] = squadPos[s][1] + FixedMath.toFixed(2);
			return;
		}
	}

	/**
	 * True when the balloon is live in the walker's row and the walker's x is within catchWidth /
	 * 2 of the balloon's base on either side, ends included.
	 */
	private static boolean squadReachesBullet(int s, int b)
	{
		if (squadRow[s] != bulletRow[b])
			return false;
		if (bulletState[b] == 2 || bulletState[b] == 0)
			return false;
		int x = squadPos[s][0];
		int r = bulletPos[b][0] + catchWidth / 2;
		int l = r - catchWidth;
		if (x > r || x < l)
			return false;
		else
			return true;
	}

	/**
	 * The hit circle has a radius of 32 pixels around a point 16 pixels above the walker. A
	 * carried balloon counts as hit too, and a new one spawns in a random row.
	 */
	private static void checkSquadHit(int s)
	{
		if (isNearTarget(FixedMath.toInt(squadPos[s][0]), FixedMath.toInt(squadPos[s][1]) - 16, 32))
		{
			squadState[s] = 5;
			squadTimer[s] = 0;
			if (squadCarried[s] != -1)
			{
				hitBullet(squadCarried[s]);
				spawnBalloon(Device.random(3));
			}
		}
	}

	private static void enterIntro()
	{
		introDone = false;
		introShown = false;
		Device.leftSoftKey = 1;
		Device.rightSoftKey = 2;
	}

	/**
	 * introShown is set by drawIntro, so the load state starts only after a frame has shown the
	 * closing message.
	 */
	private static void updateIntroWait()
	{
		if (introShown)
			setState(2048);
	}

	private static void drawIntro(Graphics g)
	{
		g.setColor(4403);
		g.fillRect(0, 0, 320, 240);
		if (!introDone)
		{
			Gfx.drawTextBlock(g, (new short[] {
				293
			}), 40, 30, 240, 1, 14, 6, 1000);
			Gfx.drawTextBlock(g, (new short[] {
				294
			}), 40, 90, 240, 1, 14, 6, 1000);
			Gfx.drawTextBlock(g, (new short[] {
				295
			}), 40, 180, 240, 1, 14, 6, 1000);
		} else
		{
			Gfx.drawText(g, 1, Main.strings[201], 160, 80, 3);
			introShown = true;
		}
	}

	private static void updateIntro()
	{
		if (Main.checkInput(4, true))
		{
			introDone = true;
			Device.leftSoftKey = 0;
			Device.rightSoftKey = 0;
		}
	}

	private static void resetLoad()
	{
		hasPhoto = false;
		loadFinished = false;
		captureStarted = false;
	}

	/**
	 * Starts the capture once, then polls each tick. On success, the image is scaled to 36 by 48
	 * pixels and the balloon mode starts. A failed capture, or a success with no image, returns to
	 * the title; until the session reports an outcome, it keeps waiting.
	 */
	private static void updateLoad()
	{
		if (introShown)
		{
			if (!captureStarted)
			{
				PhotoCapture.session.start();
				captureStarted = true;
				return;
			}
			if (PhotoCapture.session.finished)
			{
				if (PhotoCapture.session.succeeded)
				{
					PhotoCapture.session.succeeded = false;
					loadFinished = true;
					photo = PhotoCapture.session.getImage();
					PhotoCapture.session.close();
					if (photo != null)
					{
						int rgb[] = Gfx.scaleImage(photo, 36, 48);
						photo = Image.createRGBImage(rgb, 36, 48, false);
						hasPhoto = photo != null;
						setState(7);
						return;
					}
				} else
				{
					if (!PhotoCapture.session.failed)
						return;
					PhotoCapture.session.close();
					PhotoCapture.session.failed = false;
				}
			} else
				return;
			setState(0);
		}
	}

	private static void updateFallback()
	{
		Main.checkInput(4, true);
	}

	private static void drawLoaded(Graphics g)
	{
		if (loadFinished)
		{
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
		}
	}

	/**
	 * With camera support the photo question comes first; otherwise the balloon mode starts
	 * without a photo.
	 */
	private static void updateStage9()
	{
		if (Main.cameraSupported)
			setState(8);
		else
			setState(7);
	}

	private static void enterPhotoChoice()
	{
		// Item 0 of the yes/no list answers yes and leads to the capture intro; any other choice
		// plays without a photo.
		MenuList.setup(StageMenu.yesNoIds, 160, 186, GameFlow.ms_itemSpacing, 0, StageMenu.yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
		MenuList.selected = 0;
		MenuList.title = Main.strings[204];
	}

	private static void updatePhotoChoice()
	{
		MenuList.update();
		if (MenuList.confirmed)
			if (MenuList.selected == 0)
			{
				setState(1025);
			} else
			{
				hasPhoto = false;
				setState(7);
			}
	}

	private static void drawPhotoChoice(Graphics g)
	{
		StageMenu.drawMenuScreen(g, 203, Main.strings[186], true);
	}

	private static void enterOptions()
	{
		// The menu has 3 items, or 4 when vibration is supported. The exit item is always the last
		// one, so its index moves.
		int optionCount = 2;
		optionCount++;
		if (Device.vibrationSupported)
			optionCount++;
		optionItems[0] = DartGame.pauseItems[0];
		optionItems[1] = DartGame.pauseItems[2];
		if (Device.vibrationSupported)
			optionItems[optionCount - 2] = DartGame.pauseItems[3];
		optionItems[optionCount - 1] = DartGame.pauseItems[4];
		DartGame.openMenu(optionItems, optionCount, 371);
		MenuList.setValue(1, Sound.enabled ? 1 : 0);
		// The vibration value is stored inverted, 0 meaning enabled, and updateOptions reads it
		// back the same way.
		if (Device.vibrationSupported)
			MenuList.setValue(optionCount - 2, Device.vibrationEnabled ? 0 : 1);
		pauseOpen = true;
		pausePlay();
		Device.leftSoftKey = 1;
		Device.rightSoftKey = 2;
	}

	/**
	 * Key 5 or choosing item 0 resumes play; choosing the last item leaves the options for the
	 * exit confirm. A changed value applies at once: sound on restarts track 3, and a vibration
	 * change vibrates briefly if now enabled and saves the settings.
	 */
	private static void updateOptions()
	{
		if (Main.checkInput(5, true))
			leaveOptions();
		MenuList.update();
		if (MenuList.confirmed)
		{
			if (MenuList.selected == 0)
			{
				leaveOptions();
				return;
			}
			if (MenuList.selected == (Device.vibrationSupported ? 3 : 2))
			{
				leaveOptions();
				enterConfirm();
				return;
			}
		} else
		if (MenuList.changed)
			if (MenuList.selected == 1)
			{
				Sound.enabled = MenuList.values[1] != 0;
				if (Sound.enabled)
					Sound.play((byte)3, true, 0);
				else
					Sound.stop();
			} else
			if (MenuList.selected == 2)
			{
				Device.vibrationEnabled = MenuList.values[2] != 1;
				if (Device.vibrationEnabled)
					Device.vibrate(150);
				Main.saveData(2);
			}
	}

	private static void leaveOptions()
	{
		pauseOpen = false;
		resumePlay();
		Device.leftSoftKey = 0;
		Device.rightSoftKey = 5;
	}

	private static void drawOptions(Graphics g)
	{
		DartGame.drawMenu(g);
	}

	private static void enterConfirm()
	{
		DartGame.openMenu(DartGame.exitSprites, DartGame.exitSprites.length, 358);
		confirmOpen = true;
		pausePlay();
		Device.leftSoftKey = 1;
		Device.rightSoftKey = 2;
	}

	/**
	 * Key 5 or any item but 1 goes back to the options; item 1 quits to the title and restarts the
	 * menu music if sound is on.
	 */
	private static void updateConfirm()
	{
		if (Main.checkInput(5, true))
		{
			leaveConfirm();
			enterOptions();
		}
		MenuList.update();
		if (MenuList.confirmed)
			if (MenuList.selected == 1)
			{
				leaveConfirm();
				setState(0);
				if (Sound.enabled)
				{
					Sound.stop();
					Sound.play((byte)1, true, 0);
				}
			} else
			{
				leaveConfirm();
				enterOptions();
			}
	}

	private static void leaveConfirm()
	{
		confirmOpen = false;
		resumePlay();
		Device.leftSoftKey = 1;
		Device.rightSoftKey = 5;
	}

	private static void drawConfirm(Graphics g)
	{
		DartGame.drawMenu(g);
	}

}
