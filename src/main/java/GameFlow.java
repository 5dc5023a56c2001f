/*
 * Runs the front-end menus as a state machine keyed by the integer in ms_gameState, and all of its
 * state lives in static fields. A state change is normally asked for by writing
 * ms_gameStateRequested. update() then sees that it differs from ms_gameState and calls
 * SetupState, which prepares that state's lists, images and soft keys and commits the new value.
 * Some input handlers call SetupState directly so that the switch happens at once. Each frame,
 * handleInput reacts to keys, update advances timers and acts on confirmed list choices, and paint
 * draws the current state. Class initialisation reads Gfx.spriteInfo and Gfx.fontHeights, so both
 * must be filled before this class is first touched.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow {

    static {
        new Random();
        (new short[1][])[0] = new short[]{205};
    }

    /**
     * State that SetupState last committed. begin() sets it to -1 so that any request differs from
     * it and gets set up.
     */
    public static int ms_gameState;
    /**
     * Requested state. update compares it with ms_gameState and runs SetupState on a mismatch.
     * SetupState writes it back at the end, so the two match once a state is ready.
     */
    public static int ms_gameStateRequested;
    /**
     * Frame ticks summed by update since the last SetupState.
     */
    public static int ms_stateFrames;
    /**
     * Incremented once per update and reset by SetupState. It paces the letter-by-letter header
     * reveal, the menu entry reveal, text block reveals, blinking and the credits scroll.
     */
    public static int ms_animCounter;
    /**
     * Counts paint calls since setup or since a resume from pause. States 16 and 19 repaint the
     * full screen only while it is at most 2.
     */
    public static int ms_paintCounter;
    /**
     * State entered once the leaving transition of state 12 ends. State 12 takes it from
     * ms_menuTargetStates for the selected main menu item.
     */
    public static int ms_targetState;
    /**
     * Countdown for the splash state 23, set to 60 on setup. update lowers it by one per call and
     * requests state 3 when it reaches zero.
     */
    public static int ms_splashTicks;
    /**
     * False while SetupState is rebuilding a state. paint returns at once until it turns true, so
     * a half-initialised state is never drawn.
     */
    public static boolean ms_stateReady;
    /**
     * List texts for state 7, filled by SetupState with two or three rows depending on vibration
     * support.
     */
    public static short[][] ms_selectedTexts = new short[3][];
    /**
     * -1 means no music preview is running. 0 and above count frame ticks toward ms_previewLength.
     */
    public static int ms_previewTicks;
    /**
     * Length of the music preview in frame ticks, compared with ms_previewTicks in update.
     */
    public static int ms_previewLength;
    /**
     * Stays -1 until a language has been chosen. While it is -1, the loading state sends the
     * startup sequence to the language list (state 1).
     */
    public static int ms_languageChoice = -1;
    /**
     * Read when the class initialises, so Gfx.spriteInfo must already be filled.
     */
    public static int ms_headerHeight = Gfx.spriteInfo[21][4];
    /**
     * Sprite drawn at the top left by drawHeader. State 12 copies it from the icon of the selected
     * main menu entry.
     */
    public static int ms_headerIcon;
    /**
     * Transition progress for states 3, 12 and 13. It starts at 256 and paint halves it each call:
     * 256, 128, ..., 1, 0. After nine paints it reaches 0 and the next state is requested.
     */
    public static int ms_transition;
    /**
     * Frame ticks summed by update in every state except 4, 12 and 13. SetupState does not reset
     * it. Confirming in state 4 sets it to 0, and state 16 reads it.
     */
    public static int ms_stateSubFrames;
    /**
     * Last list index seen by handleInput, used to detect a change of selection.
     */
    public static int ms_lastSelected;
    /**
     * Vertical distance between list rows, set to 20 by the list setup. States 15 and 22 reuse
     * whatever value it holds at that time.
     */
    public static int ms_itemSpacing;
    /**
     * Set by begin to 1, or to 2 when vibration is supported.
     */
    public static int ms_menuCount;
    public static final short[] QuickMatchInfoIDs = new short[]{156};
    /**
     * Number of game types that the state-6 selector cycles through, and the list size used there.
     */
    public static byte ms_unlockedGameTypes = 3;
    public static boolean ms_bExtraHeroUnlocked;
    public static boolean[] ms_bRulesSeen = new boolean[19];
    /**
     * Game type index chosen in state 6. Its label is string 83 + ms_gameType.
     */
    public static int ms_gameType;
    /**
     * 1 or 2, chosen in state 6. State 17 reads it to decide how to start the match.
     */
    public static int ms_playerCount;
    /**
     * Cycles between 1 and 5 in state 6.
     */
    public static int ms_legsToWin;
    /**
     * Row of the state-6 setup screen that has the cursor, from 0 to ms_steps - 1. The last row is
     * the action row.
     */
    public static byte ms_selectedStep;

    /**
     * String IDs of the state-6 rows. The last entry labels the action row, which is centred
     * instead of left-aligned.
     */
    public static final short[] ms_stepTextIDs = new short[]{128, 131, 133, 124};
    /**
     * Equals 4, the number of rows in state 6.
     */
    public static final byte ms_steps = (byte) ms_stepTextIDs.length;
    /**
     * Header string ID for each state, indexed by ms_gameState. Every state that calls drawHeader
     * has an entry other than -1.
     */
    public static final short[] ms_stateTextIdsLookup = new short[]{-1, 127, 115, -1, 116, 117, 118, 119, 120, 122, 120, 121, -1, -1, -1, 129, 118, 132, 134, 135, 115, -1, 117, -1};
    /**
     * Text pairs for main menu entries, kept in the same order as ms_storedStates.
     */
    public static final short[][] ms_menuIDs = new short[][]{{0, 6}, {1, 7}, {2, 8}, {3, 9}, {4, 10}, {5, 11}, {139, 140}};
    /**
     * State entered for each main menu slot, parallel to ms_menuIDs.
     */
    public static final int[] ms_storedStates = new int[]{5, 16, 7, 10, 11, 9, 15};
    /**
     * Label and icon sets for the main menu. The WithMore arrays have seven entries and are chosen
     * when Main.moreGamesEnabled is set; the others have six.
     */
    public static final short[] ms_menuLabelIDsWithMore = new short[]{117, 118, 119, 120, 121, 122, 129};
    public static final short[] ms_menuIconIDsWithMore = new short[]{167, 168, 169, 170, 171, 172, 173};
    public static final short[] ms_menuLabelIDs = new short[]{117, 118, 119, 120, 121, 122};
    public static final short[] ms_menuIconIDs = new short[]{167, 168, 169, 170, 171, 172};

    // State to go to when leaving a state with the back key
    public static final short[] ms_perStateTargetStates = new short[]{-1, 7, -1, -1, -1, 13, 13, 13, 13, 13, 13, 13, -1, -1, -1, 13, 13, 6, 5, 18, -1, -1, 13, -1};

    // State to go to per selected list item
    public static final short[][] ms_perStateTargets = new short[][]{null, {7, 7, 7, 7, 7}, {3, 3, 3, 3}, null, null, {22, -1}, null, {1, 1, 1}, {10, 11},
            {13, 14}, null, null, null, null, null, {13, 14}, null, {-1, -1, -1, -1, -1, -1, -1}, null, null, null, null, null};

    /**
     * String IDs of list rows for each state, indexed by state number. An entry is null where a
     * state has no list. Each inner array is one row.
     */
    public static final short[][][] ms_stateItemTexts = new short[][][]{null, {{52}, {53}, {54}, {55}, {56}}, {{174}, {173}}, null, {{117}, {118}, {119}, {120}, {121}, {122}, {129}}, {{123}, {124}}, {{136}}, {{174, 173}, {171, 172}, {127}}, {{120}, {121}}, {{170}, {169}},
            null, null, null, null, null, {{170}, {169}}, null, null, null, null, null, null};

    /**
     * Chosen in state 14 between opening Main.moreGamesUrl (true) and shutting down (false). begin
     * clears it.
     */
    public static boolean ms_quitRequested;
    /**
     * Number of rows or entries in the current list. In state 6 it holds ms_unlockedGameTypes.
     */
    public static int ms_itemCount;
    /**
     * When true, the main menu gets its third entry, which leads to state 7. State 0 sets it.
     */
    public static boolean ms_bOptionsInMenu;
    public static final short[] NewCareerWarningIDs = new short[]{137};
    /**
     * The two rows of the confirmation lists used in states 15 and 22.
     */
    public static final short[][] ms_confirmTexts = new short[][]{{170}, {169}};
    public static boolean ms_bHelpPrevAvailable;
    public static boolean ms_bHelpNextAvailable;
    /**
     * Current help page, an index into ms_helpPages.
     */
    public static int ms_helpPage;

    /**
     * Eleven help pages. Each row is the sequence of string IDs passed to Gfx.drawTextBlock for
     * that page.
     */
    public static short[][] ms_helpPages = new short[][]{{1, 1, 138}, {139, 1, 140}, {139, 1, 141}, {139, 1, 142}, {
            224, 1, 345}, {225, 1, 344}, {226, 1, 346}, {143, 1, 144}, {145, 1, 146}, {147, 1, 148, 1, 149, 150, 151}, {147, 1, 152, 1, 153, 154, 155}};

    public static boolean ms_bAboutPrevAvailable;
    public static boolean ms_bAboutNextAvailable;
    /**
     * Current about page, an index into ms_listedText.
     */
    public static int ms_pageId;
    /**
     * Eight pages of string IDs. State 11 shows one page at a time, 9 pixels per line. The outro
     * credits scroll through all of them.
     */
    public static final short[][] ms_listedText = new short[][]{{71, 1, 157}, {158, 72, 1, 159, 73, 1, 74,
            72}, {72, 75, 1, 73, 76}, {60, 61, 62}, {63, 64, 65, 66, 67, 1, 68, 69, 70, 112}, {161, 1, 162, 77, 1, 168, 107, 108, 109}, {163, 1, 164, 78, 1, 166, 80, 1, 165, 79}, {163, 1, 167, 81, 110, 1, 168, 82, 111, 1}};

    /**
     * Per-hero pixel offsets. refreshSlotImage subtracts them so the hero sprite sits centred in
     * its 40x40 slot.
     */
    public static final int[][] ms_heroIconOffsets = new int[][]{{46, 24}, {35, 21}, {30, 20}, {28, 20}, {35, 21}, {33, 18}, {54, 23}, {34, 23}, {40, 23},
            {48, 18}};
    /**
     * Ten rows of six values per hero. Column 4 is the number of star sprites drawn in the second
     * selection panel; a value of 6 draws sprite 14 instead.
     */
    public static final int[][] ms_heroStats = new int[][]{{29, 9, 232, 246, 4, 12}, {23, 8, 236, 248, 1, 13}, {29, 7, 229, 249, 2, 14},
            {20, 6, 235, 254, 3, 15}, {36, 5, 233, 252, 2, 16}, {27, 4, 234, 251, 5, 17}, {20, 2, 237, 247, 4, 36},
            {25, 3, 231, 250, 4, 37}, {49, 1, 230, 253, 5, 38}, {55, 16, 230, 253, 1, 39}};

    /**
     * Ten, one per row of ms_heroStats. It sizes every per-slot array below.
     */
    public static final int slotCount = ms_heroStats.length;
    public static Image[] slotImages = new Image[slotCount];
    public static Graphics[] slotGraphics = new Graphics[slotCount];
    /**
     * Colour mode each slot image was last drawn with. refreshSlotImage compares against it to
     * skip redundant redraws.
     */
    public static byte[] slotVariant = new byte[slotCount];
    /**
     * Hero indices chosen for the first and second selection panels in states 17 and 18.
     */
    public static byte slot_A;
    public static byte slot_B;
    /**
     * Sprite ID drawn for each hero index in the selection screens.
     */
    public static final int[] ms_slotImageIDs = new int[]{224, 225, 226, 227, 228, 229, 230, 231, 232, 233};
    /**
     * 0 while the first selection panel is being edited, 1 for the second.
     */
    public static byte ms_editedPlayer;

    public static int[] slot_statMaxhealth = new int[ms_heroStats.length];
    /**
     * Three string IDs per hero, filled in the static block as 3i+2, 3i+3 and 3i+4. For example,
     * hero 1 uses 5, 6 and 7.
     */
    public static int[][] slot_statsTexts = new int[ms_heroStats.length][3];

    /**
     * 0 while the intro images are cycling. update sets it to 2 after the last image has shown for
     * two seconds, and the next update leaves the intro.
     */
    public static int introState;
    /**
     * System.currentTimeMillis() value at which the current intro image started.
     */
    public static long startTimestamp;
    public static long currentTimestamp;
    /**
     * Index of the intro image being shown. update raises it every two seconds and caps it at 2.
     */
    public static int introCounter;
    /**
     * Parallel arrays indexed by introCounter: image for size, sprite to draw, and background
     * colour. The -1 colour becomes white because MIDP setColor ignores the high byte.
     */
    public static final int[] introImages = new int[]{9, 10, 49, 11};
    public static final int[] introDeco = new int[]{57, 58, 60, 59};
    public static final int[] introBGColors = new int[]{-1, 0, -1, 0};
    /**
     * Half the size of the current intro image, used to centre the intro and splash sprites on the
     * 320x240 screen.
     */
    public static int ms_introTextureWidthHalf;
    public static int ms_introTextureHeightHalf;

    /**
     * Cleared after the intro has played and by the outro, so a later begin() goes straight to
     * loading.
     */
    public static boolean ms_bPlayIntro = true;
    /**
     * True right after the intro. It routes loading through the language list (1) and the sound
     * prompt (2), hides their header and right soft key, and blocks input 5 in state 1. State 4
     * clears it.
     */
    public static boolean ms_bStartupSequence = false;

    /**
     * Letters for name entry. Index 0 is a blank, so trimming the built name drops unused slots.
     */
    public static char[] ms_Alphabet = new char[27];
    /**
     * Height of font 0. The name-entry arrows are drawn this far above and below the letter row.
     */
    public static final int ms_cursorOffset;
    /**
     * Name-entry slot with the cursor, from 0 to 7, wrapping at both ends.
     */
    public static int ms_nameCursor;
    /**
     * Held-key counter for name entry. It counts up while input 0 is held and down while input 1
     * is held, and resets to 0 when neither is held.
     */
    public static int ms_keyRepeat;
    public static String ms_playerName;
    /**
     * Eight indices into ms_Alphabet, one per name slot. 0 means blank.
     */
    public static int[] ms_CustomNameID;
    /**
     * Whether a saved career exists. It decides whether state 5 has one or two rows and shows the
     * banner.
     */
    public static boolean ms_bCareerSaved;
    /**
     * Per-paint reveal counter for the state-5 warning text and banner. It resets when the
     * selection changes.
     */
    public static int ms_revealCounter;
    /**
     * Height of the career banner image, computed in SetupState for state 5.
     */
    public static int ms_bannerHeight;
    /**
     * Y position just below the state-5 list. The warning text and banner reveal are drawn from
     * here.
     */
    public static int ms_menuAnchorY;
    public static String ms_bannerName;

    /**
     * Off-screen 320-pixel-wide banner built once in SetupState. It is cleared whenever state 5 is
     * left or confirmed, so it is rebuilt next time.
     */
    public static Graphics ms_bannerGraphics;
    public static Image ms_bannerImage;
    /**
     * When set, the loading state goes to the outro (21) instead of the main menu (3).
     */
    public static boolean ms_bShowEnding;
    /**
     * Outro phase: 0 shows text pages with the logo, 1 scrolls the credits, 2 shows closing pages.
     */
    public static byte ms_outroPhase;
    public static byte ms_outroTicks;
    public static byte ms_outroPage;
    public static short ms_logoX;
    /**
     * Four outro pages. Pages 0 and 1 appear in phase 0, pages 2 and 3 in phase 2.
     */
    public static final short[][] ms_outroTexts;
    /**
     * Target state of each entry in the current main menu, built by buildMainMenuItems and read by
     * state 12.
     */
    public static int[] ms_menuTargetStates;
    /**
     * Holds the hero sprite only while refreshSlotImage draws. It is set back to null before that
     * method returns.
     */
    public static Object ms_slotSprite;

    static {
        // Reading Gfx.fontHeights here means font data must be ready before this class is
        // initialised.
        ms_cursorOffset = Gfx.fontHeights[0];
        ms_CustomNameID = new int[8];
        // Name entry alphabet: blank followed by A-Z
        ms_Alphabet[0] = ' ';
        // Fills indices 1 to 26 with consecutive codes from 65. For example, index 26 gets 65 +
        // 25, which is 'Z'.
        for (int i = 1; i < 27; i++) {
            ms_Alphabet[i] = (char) (65 + (i - 1));
        }
        for (int i = 0; i < ms_heroStats.length; i++) {
            slot_statMaxhealth[i] = 31;
        }
        for (int i = 0; i < ms_heroStats.length; i++) {
            slot_statsTexts[i][0] = i * 3 + 2 + 0;
            slot_statsTexts[i][1] = i * 3 + 2 + 1;
            slot_statsTexts[i][2] = i * 3 + 2 + 2;
        }
        ms_bCareerSaved = false;
        ms_outroTexts = new short[][]{{282}, {283}, {284}, {285}};
    }

    // Enter the menu flow, starting with the intro if it has not been shown yet
    public static void begin() {
        // Setting -1 makes the next request always differ from ms_gameState. SetupState also sees
        // -1 as the previous state.
        ms_gameState = -1;
        Main.setTicksPerSecond(Main.FPS_MENU);
        ms_quitRequested = false;
        // With the intro pending, only a request is made. The intro state is set up on the next
        // update.
        if (ms_bPlayIntro) {
            SetGameState(0);
            return;
        }
        // Otherwise the loading state 20 is set up immediately instead of waiting for update.
        ms_targetState = 5;
        ms_menuCount = 0;
        ms_menuCount++;
        if (Device.vibrationSupported) {
            ms_menuCount++;
        }
        SetupState(20);
    }

    // Set the game state
    private static void SetGameState(int gameState) {
        // Records the request only. Nothing changes until update compares it with ms_gameState, so
        // the current state keeps running for the rest of this frame.
        ms_gameStateRequested = gameState;
    }

    // Init state
    private static void SetupState(int gState) {
        // Keeps paint from drawing the state until the setup below has finished.
        ms_stateReady = false;
        // Captured before ms_gameState is overwritten. It is used to preselect list rows and to
        // stop the music preview.
        int prevState = ms_gameState;
        ms_stateFrames = 0;
        ms_animCounter = 0;
        ms_paintCounter = 0;
        // Soft keys and text lines are cleared so that each state starts from a known state and
        // sets only what it needs.
        Device.leftSoftKey = 0;
        Device.rightSoftKey = 0;
        Gfx.textLines = null;
        switch (gState) {
            case 0:
                // Loads the intro images and blocks in finishLoading before any size is read from
                // them.
                Gfx.requestImages(new short[]{23, 5, 9, 49, 10});
                Gfx.finishLoading();
                Main.setScreen((byte) 1);
                introState = 0;
                // Sizes of the image at the current introCounter, used to centre the intro sprite.
                ms_introTextureWidthHalf = Gfx.images[introImages[introCounter]][0].getWidth() / 2;
                ms_introTextureHeightHalf = Gfx.images[introImages[introCounter]][0].getHeight() / 2;
                // Probe for vibration support
                try {
                    Device.vibrationSupported = false;
                    // If startVibra throws, vibrationSupported stays false. If only stopVibra
                    // throws, it stays true.
                    DeviceControl.startVibra(1, 1L);
                    Device.vibrationSupported = true;
                    DeviceControl.stopVibra();
                } catch (Exception e) {
                    // When the probe failed before support was confirmed, vibration is also
                    // switched off.
                    if (!Device.vibrationSupported)
                        Device.vibrationEnabled = false;
                }
                // The main menu gets the extra entry leading to state 7 from now on.
                ms_bOptionsInMenu = true;
                ms_languageChoice = -1;
                Main.loadData(0);
                Main.loadData(2);
                Main.loadData(1);
                // Start of the two-second timer for the first intro image.
                startTimestamp = System.currentTimeMillis();
                Gfx.flushLoad();
                break;
            case 1:
            case 2:
            case 5:
            case 7:
            case 9: {
                // Stays null for state 7, which shows ms_selectedTexts instead.
                short[][] itemTexts = null;
                ms_itemCount = 0;
                if (gState == 5) {
                    itemTexts = ms_stateItemTexts[gState];
                    // One row without a saved career, two with one.
                    ms_itemCount = ms_bCareerSaved ? 2 : 1;
                    ms_revealCounter = 0;
                    if (ms_bCareerSaved) {
                        // Banner height. With a font-1 height of 12 it is 17 + (-1 + 48) = 64
                        // pixels.
                        ms_bannerHeight = 17 + (-1 + 4 * Gfx.fontHeights[1]);
                        ms_bannerName = "'" + ms_playerName + "'";
                        // The banner is drawn only when no image exists yet. Leaving or confirming
                        // state 5 clears it, which forces a rebuild.
                        if (ms_bannerImage == null) {
                            ms_bannerImage = Image.createImage(320, ms_bannerHeight);
                            ms_bannerGraphics = ms_bannerImage.getGraphics();
                            Gfx.target = ms_bannerGraphics;
                            // Draws 21 overlapping strips 18 pixels wide across the title band.
                            // Strip i sits at x = 304 - i with red = 11 * (i / 16) clamped to
                            // 1..254. The right edge gets red 1 and the strip at x = -16 gets red
                            // 220, so the band brightens toward the left.
                            for (int i = 0; i <= 320; i += 16) {
                                int red = 11 * (i / 16);
                                if (red < 1)
                                    red = 1;
                                if (red > 254)
                                    red = 254;
                                ms_bannerGraphics.setColor(red, red / 2,
                                        red / 2);
                                ms_bannerGraphics.fillRect(
                                        304 - i, 0,
                                        18, Gfx.fontHeights[1] + 8);
                            }
                            // Light lines on the top and bottom rows of the title band, with
                            // darker lines just inside them.
                            ms_bannerGraphics.setColor(250, 130, 130);
                            ms_bannerGraphics.fillRect(0, 0,
                                    320, 1);
                            ms_bannerGraphics.fillRect(0,
                                    Gfx.fontHeights[1] + 8 - 1,
                                    320, 1);
                            ms_bannerGraphics.setColor(191, 61, 61);
                            ms_bannerGraphics.fillRect(0, 1,
                                    320, 1);
                            ms_bannerGraphics.fillRect(0,
                                    Gfx.fontHeights[1] + 8 - 2,
                                    320, 1);
                            // Everything below the title band is filled black, then a grey line is
                            // drawn on the last row.
                            ms_bannerGraphics.setColor(0);
                            ms_bannerGraphics
                                    .fillRect(
                                            0,
                                            Gfx.fontHeights[1] + 8,
                                            320,
                                            ms_bannerHeight
                                                    - Gfx.fontHeights[1]
                                                    - 8);
                            ms_bannerGraphics
                                    .setColor(100, 100, 100);
                            ms_bannerGraphics
                                    .fillRect(
                                            0,
                                            ms_bannerHeight - 1,
                                            319,
                                            1);
                            // The band is fontHeights[1] + 8 high, so 4 + fontHeights[1] / 2 is
                            // its vertical centre. The second text sits one band height lower.
                            int yy = 4 + Gfx.fontHeights[1] / 2;
                            Gfx.drawText(ms_bannerGraphics, 1, Main.strings[136],
                                    160, yy, 3);
                            yy += Gfx.fontHeights[1] + 8;
                            Gfx.drawText(ms_bannerGraphics, 1,
                                    ms_bannerName,
                                    160, yy, 3);
                        }
                    }
                } else if (gState == 7) {
                    // The preview lasts twice Main.ticksPerSecond in frame ticks. -1 marks that no
                    // preview is running.
                    ms_previewLength = Main.ticksPerSecond * 2;
                    ms_previewTicks = -1;
                    // Rows are music, an optional vibration row, and a last row. With vibration
                    // there are 3 rows at indices 0, 1 and 2. Without it there are 2, and the
                    // vibration line below is skipped.
                    ms_itemCount = 0;
                    ms_itemCount++;
                    if (Device.vibrationSupported)
                        ms_itemCount++;
                    ms_itemCount++;
                    ms_selectedTexts[0] = ms_stateItemTexts[7][0];
                    if (Device.vibrationSupported)
                        ms_selectedTexts[ms_itemCount - 2] = ms_stateItemTexts[7][1];
                    ms_selectedTexts[ms_itemCount - 1] = ms_stateItemTexts[7][2];
                } else {
                    // Other states use their whole row set. For example, state 1 gets 5 rows and
                    // state 9 gets 2.
                    itemTexts = ms_stateItemTexts[gState];
                    ms_itemCount = itemTexts.length;
                }
                ms_itemSpacing = 20;
                // Height of the list block. For 5 rows and a font height of 12 it is 20 * 4 + 12 =
                // 92.
                int blockHeight = ms_itemSpacing * (ms_itemCount - 1)
                        + Gfx.fontHeights[1];
                // Centres the block in the 196-pixel area below y = 24. For 92 pixels, that gives
                // 24 + 52 = 76 plus the font's top offset.
                int firstY = 24 + (196 - blockHeight) / 2
                        + Gfx.fontTop[1];
                if (gState == 5) {
                    // State 5 moves the list up by half of the banner height plus 10, and anchors
                    // the banner 10 pixels below the list.
                    firstY -= (ms_bannerHeight + 10) / 2;
                    ms_menuAnchorY = firstY + blockHeight + 10;
                }
                if (gState == 15)
                    firstY += 30;
                ms_lastSelected = 0;
                short[][] listTexts;
                // ms_gameStateRequested is read before it is overwritten at the end of SetupState,
                // so this relies on state 7 being entered through a request.
                if (ms_gameStateRequested == 7) {
                    listTexts = ms_selectedTexts;
                } else {
                    listTexts = itemTexts;
                }
                MenuList.setup(listTexts, 160, firstY, ms_itemSpacing, 0,
                        ms_itemCount, 5, 65535, 1, 0, 0, 0, true);
                // With a saved career the cursor starts on the second row. Confirming that row
                // starts mode 2 with StageMenu.newGame false.
                if (gState == 5 && ms_bCareerSaved) {
                    MenuList.selected = 1;
                } else if (gState == 7) {
                    // Music value: 1 when sound is on. The vibration value is inverted: 0 means
                    // on, matching how update reads it back with == 0.
                    MenuList.setValue(
                            0,
                            Sound.enabled ? 1
                                    : 0);
                    if (Device.vibrationSupported)
                        MenuList.setValue(
                                ms_itemCount - 2,
                                Device.vibrationEnabled ? 0 : 1);
                    // Coming back from the language list (state 1) puts the cursor on the last row
                    // of state 7.
                    if (prevState == 1) {
                        MenuList.selected = (byte) (ms_itemCount - 1);
                    }
                } else if (prevState == 11) {
                    MenuList.selected = 1;
                }
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                // During the startup sequence there is no right soft key, so the prompts cannot be
                // left.
                if (ms_bStartupSequence)
                    Device.rightSoftKey = 0;
                break;
            }
            case 3:
                // Loads the menu images, then falls through to the state-13 setup because there is
                // no break.
                Gfx.requestImages(new short[]{1, 23, 3, 4, 5, 58, 62, 21, 59, 76, 78, Gfx.spriteInfo[39][0]});
                Gfx.finishLoading();
            case 13:
                // Starts the entering transition, and builds the main menu so that paint can show
                // it while sliding.
                ms_transition = 256;
                buildMainMenuItems();
                break;
            case 4:
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 0;
                ms_bStartupSequence = false;
                ms_playerCount = 1;
                // Builds the main menu only when MenuList has none. This keeps the current entries
                // when returning from state 12 or 13.
                if (!MenuList.menuBuilt)
                    buildMainMenuItems();
                // Restarts track 0 whenever Sound.state is not zero.
                if (Sound.state != 0) {
                    Sound.stop();
                    Sound.play((byte) 0, true, 0);
                }
                break;
            case 6:
                ms_selectedStep = 0;
                // State 6 resets every setup value to its first choice each time it is entered.
                ms_itemCount = ms_unlockedGameTypes;
                ms_gameType = 0;
                ms_playerCount = 1;
                ms_legsToWin = 1;
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                break;
            case 10:
                ms_helpPage = 0;
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 2;
                break;
            case 11:
                ms_pageId = 0;
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 2;
                break;
            case 12:
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 0;
                // The icon and target state are taken from the same index, so ms_menuTargetStates
                // must match the entries built by buildMainMenuItems.
                ms_headerIcon = MenuList.itemIcons[MenuList.selected];
                ms_targetState = ms_menuTargetStates[MenuList.selected];
                ms_transition = 256;
                break;
            case 14:
                // ms_quitRequested is set only by the second row of state 15. Entering state 14
                // any other way shuts the application down.
                if (ms_quitRequested) {
                    Main.openUrl(Main.moreGamesUrl);
                    break;
                }
                Main.ms_Main.shutdown();
                break;
            case 15:
                // Yes/no list centred at y = 120. Its row count comes from
                // StageMenu.yesNoIds.length, while its texts come from ms_confirmTexts.
                MenuList.setup(ms_confirmTexts, 160, 120, ms_itemSpacing, 0, StageMenu.yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                break;
            case 16:
                // The logo starts off the right edge by a sprite-info width. paint slides it in
                // toward x = 160.
                ms_logoX = (short) (320 + Gfx.spriteInfo[39][5]);
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                break;
            case 17:
            case 18:
                ms_editedPlayer = 0;
                slot_A = 0;
                slot_B = 1;
                // Redraws every hero slot image in colour mode 0, creating any that are missing.
                for (int i = 0; i < slotCount; i++) {
                    refreshSlotImage(i, 0);
                }
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                break;
            case 19:
                ms_nameCursor = 0;
                Device.leftSoftKey = 0;
                Device.rightSoftKey = 2;
                // Every name slot starts blank, and the left soft key stays 0 until a letter is
                // chosen.
                for (int i = 0; i < 8; i++)
                    ms_CustomNameID[i] = 0;
                break;
            case 20:
                // Set before requesting images. update waits in state 20 until Gfx.loading turns
                // false.
                Gfx.loading = true;
                Gfx.requestImages(new short[]{1, 23, 3, 4, 5, 58, 62, 21, 59, 76, 78, Gfx.spriteInfo[39][0]});
                Gfx.finishLoading();
                break;
            case 21:
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                ms_outroPhase = 0;
                ms_outroTicks = 0;
                ms_outroPage = 0;
                ms_bShowEnding = false;
                // The intro flags are cleared so that the begin() at the end of the outro goes
                // straight to loading and the main menu.
                ms_bPlayIntro = false;
                ms_bStartupSequence = false;
                ms_logoX = (short) (320 + Gfx.spriteInfo[39][3]);
                // Spawns 40 particles, one every 6 rows from y = 0 to 234. x is 160 + nextInt() %
                // 160, which lies between 1 and 319 because the remainder can be negative. Each
                // colour channel is 100 + |nextInt() % 155|, so 100 to 254, packed as RGB.
                for (int i = 0; i < 240; i += 6) {
                    Gfx.spawnParticle(160 + Device.rng.nextInt() % 160, i + (-5 + Device.rng.nextInt() % 10),
                            (byte) (Device.rng.nextInt() % 2), (byte) 3, (byte) 2, (byte) 2, (byte) 85,
                            (100 + Math.abs(Device.rng.nextInt() % 155) << 16)
                                    + (100 + Math.abs(Device.rng.nextInt() % 155) << 8)
                                    + (100 + Math.abs(Device.rng.nextInt() % 155)));
                }
                break;
            case 22:
                MenuList.setup(ms_confirmTexts, 160, 120, ms_itemSpacing, 0, StageMenu.yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                break;
            case 23:
                Gfx.requestImages(new short[]{23, 5, 11});
                Gfx.finishLoading();
                // Sixty updates of splash before the main menu.
                ms_splashTicks = 60;
                break;
            default:
                break;
        }
        // Leaving state 7 for state 1 or 13 while a preview is running ends the preview and
        // restarts the normal music.
        if (ms_previewTicks != -1 && prevState == 7 && (gState == 1 || gState == 13)) {
            ms_previewTicks = -1;
            Sound.stop();
            Sound.play((byte) 0, true, 0);
        }
        // Commits the state only after all setup is done, so update and paint never see a partly
        // built state.
        ms_gameStateRequested = gState;
        ms_gameState = gState;
        ms_stateReady = true;
    }

    // Init menu
    private static void buildMainMenuItems() {
        // Starts from the five fixed entries. Each enabled extra adds one, so the menu has 5 to 7
        // entries.
        ms_itemCount = ms_menuIDs.length - 2;
        if (Main.moreGamesEnabled)
            ms_itemCount++;
        if (ms_bOptionsInMenu)
            ms_itemCount++;
        short[][] texts = new short[ms_itemCount][];
        ms_menuTargetStates = new int[ms_itemCount];
        int itemArrayPos = 0;
        // The first two entries are fixed. An enabled options entry takes slot 2, and the next
        // three entries shift up by one when it is missing.
        ms_menuTargetStates[0] = ms_storedStates[0];
        itemArrayPos++;
        texts[0] = ms_menuIDs[0];
        ms_menuTargetStates[1] = ms_storedStates[1];
        itemArrayPos++;
        texts[1] = ms_menuIDs[1];
        if (ms_bOptionsInMenu) {
            ms_menuTargetStates[2] = ms_storedStates[2];
            itemArrayPos++;
            texts[2] = ms_menuIDs[2];
        }
        // itemArrayPos is the next free slot. For example, with options on and more-games off the
        // states are 5, 16, 7, 10, 11, 9.
        ms_menuTargetStates[itemArrayPos] = ms_storedStates[3];
        texts[itemArrayPos++] = ms_menuIDs[3];
        ms_menuTargetStates[itemArrayPos] = ms_storedStates[4];
        texts[itemArrayPos++] = ms_menuIDs[4];
        ms_menuTargetStates[itemArrayPos] = ms_storedStates[5];
        texts[itemArrayPos++] = ms_menuIDs[5];
        // The more-games entry goes into the last slot. itemArrayPos is not advanced after it.
        if (Main.moreGamesEnabled) {
            ms_menuTargetStates[itemArrayPos] = ms_storedStates[6];
            texts[itemArrayPos] = ms_menuIDs[6];
        }
        // Icon and label arrays are chosen only by Main.moreGamesEnabled, and the method returns
        // after setting them up.
        if (Main.moreGamesEnabled) {
            MenuList.setupIcons(
                    ms_menuIconIDsWithMore,
                    ms_menuLabelIDsWithMore, 160, 180, 42,
                    0, 1, 0, 85, 36);
            return;
        }
        MenuList.setupIcons(
                ms_menuIconIDs, ms_menuLabelIDs,
                160, 180, 42, 0, 1, 0, 85, 36);
    }

    // Init level slot images; redraws when missing or when the color mode changed
    public static void refreshSlotImage(int slotID, int colorMode) {
        boolean redraw = false;
        // An existing image drawn in a different colour mode must be repainted, so the hero sprite
        // is fetched again.
        if (slotImages[slotID] != null && slotVariant[slotID] != colorMode) {
            ms_slotSprite = Gfx.getImage(Gfx.spriteInfo[31 + slotID][0]);
            redraw = true;
        }
        if (slotImages[slotID] == null) {
            ms_slotSprite = Gfx.getImage(Gfx.spriteInfo[31 + slotID][0]);

            // The first call for a slot creates its 40x40 image and keeps that image's Graphics
            // for later redraws.
            slotImages[slotID] = Image.createImage(40, 40);
            slotGraphics[slotID] = slotImages[slotID].getGraphics();
            redraw = true;
        }
        if (redraw) {
            Gfx.target = slotGraphics[slotID];
            // Eight horizontal bands 7 pixels high, placed every 6 pixels, getting lighter
            // downward. Mode 0 adds 125 to blue and mode 1 adds 125 to red. For example, mode 0
            // band 7 is (112, 112, 237).
            for (int i = 0; i < 8; i++) {
                slotGraphics[slotID].setColor(
                        ((colorMode == 1) ? 125 : 0) + i * 16,
                        i * 16,
                        ((colorMode == 0) ? 125 : 0)
                                + i * 16);
                slotGraphics[slotID].fillRect(0, 6 * i, 40, 7);
            }
            // Places the sprite so its anchor, adjusted by the sprite-info offsets and
            // ms_heroIconOffsets, lands at the slot centre (20, 20).
            slotGraphics[slotID].drawImage((Image) ms_slotSprite, 20 - Gfx.spriteInfo[31 + slotID][1] - ms_heroIconOffsets[slotID][0],
                    20
                            - Gfx.spriteInfo[31 + slotID][2] - ms_heroIconOffsets[slotID][1],
                    0);
            // A 1-pixel border whose colour depends on the mode, with the four corner pixels
            // overdrawn in dark grey.
            slotGraphics[slotID].setColor((colorMode == 0) ? 11513855
                    : 16756655);
            slotGraphics[slotID].drawRect(0, 0, 39, 39);
            slotGraphics[slotID].setColor(3355443);
            slotGraphics[slotID].fillRect(0, 0, 1, 1);
            slotGraphics[slotID].fillRect(39, 0, 1, 1);
            slotGraphics[slotID].fillRect(0, 39, 1, 1);
            slotGraphics[slotID].fillRect(39, 39, 1, 1);
            // Recording the mode lets a later call with the same mode skip the redraw.
            slotVariant[slotID] = (byte) colorMode;
        }
        ms_slotSprite = null;
    }

    public static void clearSlotImages() {
        // Drops every slot image and its Graphics, so the next refreshSlotImage creates them
        // again.
        for (int i = 0; i < slotCount; i++) {
            slotImages[i] = null;
            slotGraphics[i] = null;
        }
    }

    // Main state control
    public static void update() {
        // While the pause menu is open, no state logic or counter advances.
        if (Main.ms_bPauseMenu)
            return;
        // Applies a pending request before running the state logic, so this update already runs
        // the new state.
        if (ms_gameStateRequested != ms_gameState) {
            SetupState(ms_gameStateRequested);
        }
        // States 4, 12 and 13 do not advance ms_stateSubFrames, so state 16 measures from the
        // reset made when state 4 was confirmed.
        if (ms_gameState != 4 && ms_gameState != 12
                && ms_gameState != 13)
            ms_stateSubFrames += Main.ms_iFrameTicks;
        switch (ms_gameState) {
            case 0:
                // The intro has ended. begin() now skips the intro and sets up loading directly,
                // and the return skips the counter increments.
                if (introState == 2) {
                    ms_bPlayIntro = false;
                    ms_bStartupSequence = true;
                    begin();
                    return;
                }
                currentTimestamp = System.currentTimeMillis();
                // Every 2000 ms the next image is shown. Once image 2 has had its time, introState
                // becomes 2 and the next update leaves.
                if (currentTimestamp - startTimestamp > 2000L) {
                    if (introCounter == 2) {
                        introState = 2;
                        break;
                    }
                    startTimestamp = System.currentTimeMillis();
                    introCounter = Math.min(2, introCounter + 1);
                    // Recomputes the centring sizes for the newly shown image.
                    ms_introTextureWidthHalf = Gfx.images[introImages[introCounter]][0].getWidth() / 2;
                    ms_introTextureHeightHalf = Gfx.images[introImages[introCounter]][0].getHeight() / 2;
                }
                break;
            case 1:
            case 2:
            case 5:
            case 7:
            case 9:
            case 15:
                if (MenuList.confirmed) {
                    // In state 5, row 0 marks a new game and row 1 starts mode 2 at once. Both
                    // drop the banner so it is rebuilt later.
                    if (ms_gameState == 5) {
                        if (MenuList.selected == 0) {
                            StageMenu.newGame = true;
                            ms_bannerImage = null;
                            ms_bannerGraphics = null;
                        }
                        if (MenuList.selected == 1) {
                            StageMenu.newGame = false;
                            Main.StartMode(2,
                                    -1, true, false, 0);
                            ms_bannerImage = null;
                            ms_bannerGraphics = null;
                        }
                    } else if (ms_gameState == 7) {
                        // Confirming any row of state 7 stores the vibration value, where 0 means
                        // on, and saves data block 2.
                        if (Device.vibrationSupported) {
                            Device.vibrationEnabled = MenuList.values[ms_itemCount - 2] == 0;
                            Main.saveData(2);
                        }
                        // Confirming the music row applies it. When music turns on, playback
                        // restarts and the preview timer starts at 0.
                        if (MenuList.selected == 0) {
                            Sound.enabled = MenuList.values[0] != 0;
                            Sound.stop();
                            ms_previewTicks = Sound.enabled ? 0 : -1;
                            if (Sound.enabled)
                                Sound.play((byte) 0, true, 0);
                        }
                    }
                    // ms_perStateTargets gives the next state per row. A -1 keeps the state and
                    // clears MenuList.confirmed so that later confirmations are seen.
                    if (ms_perStateTargets[ms_gameState][MenuList.selected] != -1) {
                        if (ms_gameState == 6) {
                            if (MenuList.selected < ms_unlockedGameTypes) {
                                SetGameState(ms_perStateTargets[ms_gameState][MenuList.selected]);
                            } else {
                                ms_perStateTargets[ms_gameState][MenuList.selected] = -1;
                            }
                        } else if (ms_gameState == 1
                                && ms_bStartupSequence) {
                            SetGameState(2);
                        } else if (ms_gameState == 5) {
                            // Row 0 of state 5 goes to the state-22 confirmation only when a
                            // career exists. Otherwise it goes straight to hero selection (state
                            // 18).
                            if (ms_bCareerSaved) {
                                SetGameState(ms_perStateTargets[ms_gameState][MenuList.selected]);
                            } else {
                                SetGameState(18);
                            }
                        } else {
                            SetGameState(ms_perStateTargets[ms_gameState][MenuList.selected]);
                        }
                    } else {
                        MenuList.confirmed = false;
                    }
                } else if (MenuList.changed) {
                    if (ms_gameState == 7) {
                        if (Device.vibrationSupported) {
                            Device.vibrationEnabled = MenuList.values[ms_itemCount - 2] == 0;
                            if (Device.vibrationEnabled && MenuList.selected == ms_itemCount - 2)
                                Device.vibrate(150);
                            Main.saveData(2);
                        }
                        // Changing the music value stops playback. When music is now on, the
                        // preview timer starts from 0.
                        if (MenuList.selected == 0) {
                            Sound.enabled = MenuList.values[0] != 0;
                            Sound.stop();
                            ms_previewTicks = Sound.enabled ? 0
                                    : -1;
                        }
                    }
                    // Clearing the flag makes each change take effect once.
                    MenuList.changed = false;
                }
                // Music preview after switching music on
                if (ms_gameState == 7
                        && ms_previewTicks >= 0) {
                    ms_previewTicks += Main.ms_iFrameTicks;
                    // When the summed frame ticks reach the preview length, the preview ends and
                    // track 0 restarts. For example, with 15 ticks per second that happens after
                    // 30 ticks.
                    if (ms_previewTicks >= ms_previewLength) {
                        ms_previewTicks = -1;
                        Sound.stop();
                        Sound.play((byte) 0, true, 0);
                    }
                }
                break;
            case 4:
                if (MenuList.confirmed) {
                    // Confirming a main menu entry starts the leaving transition (state 12) and
                    // resets the sub-frame counter.
                    SetGameState(12);
                    ms_stateSubFrames = 0;
                }
                break;
            case 10:
                // The first page shows only the next arrow, the last page only the previous arrow,
                // and pages in between show both.
                if (ms_helpPage == 0) {
                    ms_bHelpPrevAvailable = false;
                    ms_bHelpNextAvailable = true;
                    break;
                }
                if (ms_helpPage == ms_helpPages.length - 1) {
                    ms_bHelpPrevAvailable = true;
                    ms_bHelpNextAvailable = false;
                    break;
                }
                ms_bHelpPrevAvailable = true;
                ms_bHelpNextAvailable = true;
                break;
            case 11:
                // Same arrow rules as the help pages, over the eight about pages.
                if (ms_pageId == 0) {
                    ms_bAboutPrevAvailable = false;
                    ms_bAboutNextAvailable = true;
                    break;
                }
                if (ms_pageId == ms_listedText.length - 1) {
                    ms_bAboutPrevAvailable = true;
                    ms_bAboutNextAvailable = false;
                    break;
                }
                ms_bAboutPrevAvailable = true;
                ms_bAboutNextAvailable = true;
                break;
            case 19: {
                // Input 2 held blanks the letter under the cursor.
                if (Device.keyDown(2)) {
                    ms_CustomNameID[ms_nameCursor] = 0;
                } else if (Main.checkInput(0, false)) {
                    ms_keyRepeat++;
                } else if (Main.checkInput(1, false)) {
                    ms_keyRepeat--;
                } else {
                    ms_keyRepeat = 0;
                }
                // Step the letter once on press, then repeatedly while held
                if (ms_keyRepeat != 1 && (ms_keyRepeat <= 10 || ms_animCounter % 3 != 0)) {
                    if (ms_keyRepeat == -1 || ms_keyRepeat < -10 && ms_animCounter % 3 == 0) {
                        ms_CustomNameID[ms_nameCursor] = (byte) ((ms_CustomNameID[ms_nameCursor] + 1) % ms_Alphabet.length);
                    }
                } else {
                    // Stepping back adds 26 and takes the remainder by 27. For example, from blank
                    // (0), the first press of input 0 gives 26, 'Z'. From 'A' (1) it gives 0. The
                    // first press of input 1 goes from blank to 'A'.
                    ms_CustomNameID[ms_nameCursor] = (byte) ((ms_CustomNameID[ms_nameCursor] + (ms_Alphabet.length - 1))
                            % ms_Alphabet.length);
                }
                int i;
                // The left soft key is enabled as soon as any slot is not blank.
                for (i = 0; i < 8; i++) {
                    if (ms_CustomNameID[i] != 0) {
                        Device.leftSoftKey = 1;
                        break;
                    }
                }
                // If every slot is blank again, the soft key is removed and ms_paintCounter is
                // reset, so paint redraws the whole screen.
                if (i == 8 && Device.leftSoftKey == 1) {
                    Device.leftSoftKey = 0;
                    ms_paintCounter = 0;
                }
                break;
            }
            case 20:
                // Waits until the requested images have finished loading.
                if (!Gfx.loading) {
                    if (ms_bStartupSequence) {
                        // On the first start with no language chosen, language 0 is applied and
                        // the language list is shown. A later pass through loading during startup
                        // goes to the sound prompt.
                        if (ms_languageChoice == -1) {
                            ms_languageChoice = 0;
                            Main.language = 0;
                            Main.setScreen((byte) 0);
                            Main.setScreen((byte) 1);
                            SetGameState(1);
                            break;
                        }
                        Main.setScreen((byte) 1);
                        SetGameState(2);
                        break;
                    }
                    Main.setScreen((byte) 1);
                    // Outside the startup sequence, loading leads to the outro when ms_bShowEnding
                    // is set, otherwise to the main menu.
                    SetGameState(ms_bShowEnding ? 21 : 3);
                }
                break;
            case 21:
                ms_outroTicks++;
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                // The condition reduces to phase != 1, so only the credits phase runs the code
                // below.
                if (ms_outroPhase == 0 || ms_outroPhase != 1) {
                    break;
                }
                // Holding input 1 adds 4 per update on top of the normal increment, which speeds
                // up the scroll.
                if (Main.checkInput(1, false))
                    ms_animCounter += 4;
                // Each credits page is offset by 240 pixels. Once the counter reaches 9 * 240 =
                // 2160, every page has scrolled past and the closing pages begin.
                if (ms_animCounter / 240 > ms_listedText.length) {
                    ms_outroPhase = 2;
                    ms_animCounter = 0;
                }
                break;
            case 23:
                if (ms_splashTicks == 0) {
                    SetGameState(3);
                    break;
                }
                ms_splashTicks--;
                break;
            default:
                break;
        }
        // Both counters advance after the state logic. They were reset by any SetupState earlier
        // in this update.
        ms_stateFrames += Main.ms_iFrameTicks;
        ms_animCounter++;
    }

    /**
     * Draws five translucent bars 39 pixels apart. Bar i gets height 39 * (level - 3i) / 10,
     * rounded down to an even number and capped at 39. For example, level 5 gives bars of 18 and
     * 6. Callers pass 65535, so all five bars are full and together cover 195 pixels.
     */
    private static void drawBars(Graphics g, int x, int y, int width, int level, int color) {
        int barHeight = 0;
        for (int i = 0; i < 5; i++) {
            if (level - i * 3 > 0) {
                barHeight = 39
                        * (level - i * 3) / 10 >> 1 << 1;
                if (barHeight > 39)
                    barHeight = 39;

                Gfx.fillAlphaRect(g, x, y + 39 * i, width + 1, barHeight, color);
            }
        }
    }

    // Paint Header bar
    private static void drawHeader(Graphics g) {
        // The header text and bar are hidden in the startup language list.
        if (ms_gameState != 1
                || !ms_bStartupSequence) {
            drawTitleBar(g, 0, 0, 320, ms_headerHeight);

            // Reveals the header one character per update, up to the full string length.
            int textLength = Math.min(ms_animCounter, Main.strings[ms_stateTextIdsLookup[ms_gameState]].length());
            Gfx.drawText(g, 0, Main.strings[ms_stateTextIdsLookup[ms_gameState]].substring(
                    0, textLength), 62, 12, 2);
        }
        // The header icon is skipped in the sound prompt and the startup language list.
        if (ms_gameState != 2
                && (ms_gameState != 1 || !ms_bStartupSequence))
            Gfx.drawSprite(ms_headerIcon, 24, 24, 0, 0);
    }

    private static void drawMenuList(Graphics g) {
        // Reveals list entries one every two updates, up to the number of entries.
        MenuList.draw(g, Math.min(ms_animCounter / 2, MenuList.entries.length));
        // Restores the full-screen clip for the drawing that follows.
        g.setClip(0, 0, 320, 240);
    }

    // Background handling
    public static void drawBackdrop(Graphics g) {
        // The menu states (3, 4, 12, 13) draw background image 4 through Gfx.target. The
        // first-start prompts clear to black. Intro and loading draw no backdrop.
        if (ms_gameState != 4
                && ms_gameState != 12
                && ms_gameState != 13
                && ms_gameState != 3) {
            // The startup prompts clear to black. The other list states fill a solid colour, and
            // the intro and loading states leave the screen untouched.
            if (ms_gameState == 1
                    && ms_bStartupSequence || ms_gameState == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                return;
            }
            if (ms_gameState != 20 && ms_gameState != 0) {
                g.setColor(2329);
                g.fillRect(0, 0, 320, 240);
            }
            return;
        }
        Gfx.target.drawImage(Gfx.images[4][0], 0, 0,
                0);
    }

    // Header bar graphics
    public static void drawTitleBar(Graphics g, int x, int y, int width, int height) {
        // Only y is used. A non-zero y draws sprite 175 at that height, and y = 0 draws sprite 174
        // at the top. x, width and height have no effect.
        if (y != 0) {
            drawStatusIcon(y);
            return;
        }
        Gfx.drawSprite(174, 160, 0, 0, 0);
    }

    private static void drawStatusIcon(int y) {
        Gfx.drawSprite(175, 160, y, 0, 0);
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height) {
        // Blends between two colours row by row in steps of 256 / height. For example, height 32
        // steps by 8 and ends at 248. height must be positive, and above 256 the step becomes 0.
        int transVal = 256 / height;
        int y_alpha = 0;
        for (int i = 0; i < height; i++) {
            g.setColor(Gfx.blendColor(52479,
                    4655, y_alpha));
            g.fillRect(x, y + i, width, 1);
            y_alpha += transVal;
        }
    }

    public static void paint(Graphics g) {
        if (!ms_stateReady)
            return;
        switch (ms_gameState) {
            case 0:
                // The intro draws a coloured background and one sprite centred from the half sizes
                // of the current intro image.
                g.setColor(introBGColors[introCounter]);
                g.fillRect(0, 0, 320, 240);

                Gfx.drawSprite(introDeco[introCounter], 160 - ms_introTextureWidthHalf, 120 - ms_introTextureHeightHalf, 0, 0);

                g.drawString(" ", 0, 0, 0);
                break;
            case 1:
            case 7:
            case 9:
                drawBackdrop(g);
                drawMenuList(g);
                drawHeader(g);
                break;
            case 2:
                drawBackdrop(g);
                drawMenuList(g);
                drawHeader(g);

                Gfx.drawText(g, 0, Main.strings[165],
                        160, 12, 3);
                break;
            case 3:
            case 12:
            case 13: {
                // While splash ticks remain, paint also lowers the counter and draws the splash
                // sprite.
                if (ms_splashTicks > 0) {
                    ms_splashTicks--;
                    Gfx.drawSprite(59, 160
                            - ms_introTextureWidthHalf, 120 - ms_introTextureHeightHalf, 0, 0);
                }
                drawBackdrop(g);
                // progress falls from 256 while leaving (state 12) and rises toward 256 while
                // entering. offset = 64 * (256 - progress) / 256. Entering starts with offset 64,
                // so the logo is at x = 352, then 32, 16, and so on down to 0.
                int progress = ms_gameState == 12 ? ms_transition
                        : 256 - ms_transition;
                int offset = 64 * (256 - progress) / 256;
                // Halving on each paint ties the transition's length to the paint rate: nine
                // paints from 256 to 0.
                ms_transition >>= 1;
                // At the end, state 12 goes to the chosen menu target, while states 3 and 13
                // settle into the idle main menu (state 4). The menu scroll is reset.
                if (ms_transition <= 0) {
                    if (ms_gameState == 12)
                        SetGameState(ms_targetState);
                    else {
                        SetGameState(4);
                    }
                    ms_transition = 0;
                    MenuList.scroll = 0;
                }
                if (ms_gameState != 3)
                    drawTitleBar(g, -(320 * progress) / 256, 0,
                            320, ms_headerHeight);
                Gfx.drawSprite(75, 160 + offset * 3, 12, 0, 0);
                if (ms_gameState == 3)
                    MenuList.draw(g, 0);
                break;
            }
            case 4:
                drawBackdrop(g);

                Gfx.drawSprite(75, 160, 12,
                        0, 0);
                // The idle main menu draws the list without an entry limit and sets the soft keys
                // on every paint.
                MenuList.draw(g, -1);
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 0;
                break;
            case 5:
                drawBackdrop(g);
                // SetupState may have left Gfx.target pointing at the banner image, so it is set
                // back to the screen before drawing.
                Gfx.target = g;
                drawMenuList(g);
                drawHeader(g);

                if (ms_bCareerSaved) {
                    ms_revealCounter++;
                    // With row 0 selected, the warning text block is drawn below the list. Its
                    // last argument grows by 2 per paint.
                    if (MenuList.selected == 0) {
                        Gfx.drawTextBlock(g, NewCareerWarningIDs, 16, ms_menuAnchorY - 1,
                                288, 1, Gfx.fontHeights[1] - 2, 20,
                                ms_revealCounter * 2);
                        break;
                    }
                    if (MenuList.selected == 1 && ms_bannerImage != null) {
                        // This is the second increase in the same paint, so the counter rises by 2
                        // per paint here. From 8 on, the clip opens 8 pixels per step, so 16
                        // pixels per paint, capped at the banner height plus 1.
                        ms_revealCounter++;
                        if (ms_revealCounter >= 8) {
                            int revealHeight = (ms_revealCounter - 7) * 8;
                            g.setClip(0, ms_menuAnchorY - 1,
                                    320, Math.min(revealHeight, ms_bannerHeight + 1));
                            // The banner's texts are drawn straight to the screen inside the
                            // growing clip, starting 20 pixels below the anchor.
                            int yy = ms_menuAnchorY + 20;
                            Gfx.drawText(g, 1, Main.strings[136],
                                    160, yy, 3);
                            yy += Gfx.fontHeights[1] + 8;
                            Gfx.drawText(g, 1, ms_bannerName,
                                    160, yy, 3);
                            short starWidth = Gfx.spriteInfo[13][3];
                            // StageMenu.rank + 1 star icons are drawn, starting half of stars *
                            // starWidth left of centre.
                            int xx = 160
                                    - StageMenu.rank * starWidth / 2;
                            // The star row sits below three text lines and is drawn only once the
                            // clip has opened past it.
                            int iconY = yy - 10 + Gfx.fontHeights[1] * 3 + starWidth / 2 + Gfx.fontHeights[1] / 2;
                            if (iconY < ms_menuAnchorY - 1 + revealHeight)
                                for (int i = 0; i < StageMenu.rank + 1; i++) {
                                    Gfx.drawSprite(13, xx + i * starWidth, iconY, 0,
                                            0);
                                }
                        }
                        // Restores the full clip after the reveal.
                        g.setClip(0, 0,
                                320, 240);
                    }
                }
                break;
            case 6: {
                // With 4 steps, the rows start at y = 50, and the action row is at 50 + 105 + 18 =
                // 173.
                int rowSpacing = 35;
                int firstRowY = 120 - rowSpacing * ms_steps / 2;
                int actionRowY = firstRowY + rowSpacing * (ms_steps - 1) + 12 + 6;
                StageMenu.drawBackground(g);

                drawHeader(g);

                int cursorY;
                if (ms_selectedStep == ms_steps - 1) {
                    cursorY = actionRowY;
                } else {
                    // Cursor rows for steps 0 to 2 are at y = 57, 92 and 127. A highlight bar 12
                    // pixels high is drawn 8 pixels below the cursor, except on the action row.
                    cursorY = firstRowY + rowSpacing * ms_selectedStep + 6 + 1;
                }
                MenuList.paintCursor(g, cursorY);
                if (cursorY != actionRowY) {
                    g.setColor(29695);
                    g.fillRect(0, cursorY + 8, 320, 12);
                }
                for (int i = 0; i < ms_steps - 1; i++) {
                    Gfx.drawText(g, 1, Main.strings[ms_stepTextIDs[i]],
                            48, firstRowY + rowSpacing * i + 6 + 1, 6);
                }
                Gfx.drawText(g, 1, Main.strings[ms_stepTextIDs[ms_steps - 1]],
                        160, actionRowY,
                        3);

                // The three current values are drawn at x = 292, each 21 pixels below its row's
                // top.
                Gfx.drawText(g, 1, Main.strings[83 + ms_gameType],
                        292, firstRowY + 21, 10);

                Gfx.drawText(g, 1, String.valueOf(ms_playerCount),
                        292, firstRowY + rowSpacing + 21, 10);

                Gfx.drawText(g, 1, String.valueOf(ms_legsToWin), 292,
                        firstRowY + rowSpacing * 2 + 21, 10);

                String valueText = "";
                if (ms_selectedStep == 0)
                    valueText = Main.strings[83 + ms_gameType];
                else if (ms_selectedStep == 1)
                    valueText = String.valueOf(ms_playerCount);
                else if (ms_selectedStep == 2)
                    valueText = String.valueOf(ms_legsToWin);
                int valueY = firstRowY + rowSpacing * ms_selectedStep + 21;
                // Animated arrows around the selected value
                if (ms_selectedStep < 3)
                    for (int yy = 0; yy < Gfx.fontHeights[1] / 3; yy++) {
                        g.setColor(16777215);
                        g.fillRect(
                                292
                                        + yy
                                        - Gfx.fontHeights[0]
                                        / 2
                                        - Gfx.stringWidth(1, valueText)
                                        - Main.ms_iFrame
                                        / 2
                                        % (Gfx.fontHeights[0] / 2),
                                valueY - yy, 1, yy * 2);
                        g.fillRect(
                                292 - yy + Gfx.fontHeights[0] / 2
                                        + Main.ms_iFrame / 2
                                        % (Gfx.fontHeights[0] / 2),
                                valueY - yy, 1, yy * 2);
                    }
                break;
            }
            case 10: {
                drawBackdrop(g);
                drawBars(g, -1, 24, 321, 65535, 0xAA000000);
                drawHeader(g);

                // Arrow bob offset from 0 to 3, changing every four updates.
                int arrowBob = (ms_animCounter >> 2) % 4;
                if (ms_bHelpPrevAvailable)
                    Gfx.drawSprite(18, 8 - arrowBob, 120, 0, 0);
                if (ms_bHelpNextAvailable)
                    Gfx.drawSprite(19, 312 + arrowBob, 120, 0, 0);
                Gfx.drawTextBlock(g, ms_helpPages[ms_helpPage], 21, 57, 268, 1, 9, 64, 1000);
                // On the last help page the left soft key is removed. Otherwise it is set back to
                // 4.
                if (ms_helpPage == ms_helpPages.length - 1) {
                    Device.leftSoftKey = 0;
                    Device.rightSoftKey = 2;
                    break;
                }
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 2;
                break;
            }
            case 11: {
                drawBackdrop(g);
                drawBars(g, -1, 24, 321, 65535, 0xAA000000);
                drawHeader(g);

                int arrowBob = (ms_animCounter >> 2) % 4;

                if (ms_bAboutPrevAvailable)
                    Gfx.drawSprite(18, 8 - arrowBob, 120, 0, 0);
                if (ms_bAboutNextAvailable)
                    Gfx.drawSprite(19, 312 + arrowBob, 120, 0, 0);

                // Centres the page vertically at 9 pixels per line. For example, 3 lines start at
                // 120 - 13 = 107.
                int firstLineY = 120 - ms_listedText[ms_pageId].length * 9 / 2;

                for (int i = 0; i < ms_listedText[ms_pageId].length; i++) {
                    Gfx.drawText(g, 1, Main.strings[ms_listedText[ms_pageId][i]],
                            160, firstLineY + i * 9, 17);
                }
                if (ms_pageId == ms_listedText.length - 1) {
                    Device.leftSoftKey = 0;
                    Device.rightSoftKey = 2;
                    break;
                }
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 2;
                break;
            }
            case 15:
                drawBackdrop(g);
                Gfx.target = g;
                drawMenuList(g);
                drawHeader(g);
                // Shows text block 343 above the yes/no list.
                Gfx.drawTextBlock(g, new short[]{343}, 160, 60, 256, 1, Gfx.fontHeights[1], 3, 1000);
                break;
            case 16: {
                // For the first 20 sub-frames the paint counter keeps resetting, so the backdrop
                // is redrawn each time. After that it is redrawn for only three more paints.
                if (ms_stateSubFrames < 20)
                    ms_paintCounter = 0;
                if (ms_paintCounter <= 2) {
                    drawBackdrop(g);
                    drawBars(g, -1, 24, 321, 65535, 0xAA000000);
                }
                drawHeader(g);
                int boxHeight = 120 - Gfx.fontHeights[0];
                // Eases the logo toward x = 160 by a third of the remaining distance plus 1. For
                // example, 400 goes to 319, then 265, and so on. The step never exceeds the
                // distance, so it settles exactly on 160.
                if (ms_logoX > 160)
                    ms_logoX -= (ms_logoX - 160) / 3 + 1;
                Gfx.drawSprite(39, ms_logoX, 120, 0, 0);
                g.setColor(0);
                g.fillRect(0, 120, 320, boxHeight);
                g.setColor(4765951);
                g.fillRect(0, 120, 320, 1);
                g.fillRect(0, 120 + boxHeight - 1, 320, 1);
                // Centres the info text in the box below y = 120 using Gfx.lineCount and a line
                // pitch of fontHeights[1] - 2. The text is revealed by twice the update count.
                Gfx.drawTextBlock(g, QuickMatchInfoIDs, 16,
                        120 + boxHeight / 2 - (Gfx.lineCount - 1) * (Gfx.fontHeights[1] - 2) / 2, 288, 1,
                        Gfx.fontHeights[1] - 2, 6, (ms_animCounter - 1) * 2);
                break;
            }
            case 17:
            case 18: {
                // State 17 offers 9 heroes when the extra hero is unlocked, otherwise 8. State 18
                // always offers 8.
                int heroCount = ms_gameState == 17 && ms_bExtraHeroUnlocked ? slotCount - 1 : slotCount - 2;
                StageMenu.drawBackground(g);
                drawHeader(g);

                int players = 1;
                if (ms_gameState == 17)
                    players = 2;
                int panelY;
                if (players == 1) {
                    panelY = 84;
                    Gfx.fillAlphaRect(g, 0, 80, 320, 80, 0xAA000000);
                } else {
                    panelY = 48;
                    Gfx.fillAlphaRect(g, -1, 48, 321, 72, 0xAA000000);
                    Gfx.fillAlphaRect(g, -1, 132, 321, 72, 0xAA000000);
                }
                String label;
                // Derives the panel label from string 131 depending on the language. Language 4
                // drops the last two characters, 3 keeps the string whole, 2 replaces the last
                // character with "e", and the rest drop the last character.
                if (Main.language == 4)
                    label = Main.strings[131].substring(0,
                            Main.strings[131].length() - 2);
                else if (Main.language == 3)
                    label = Main.strings[131].substring(0,
                            Main.strings[131].length());
                else if (Main.language == 2)
                    label = Main.strings[131].substring(0,
                            Main.strings[131].length() - 1) + "e";
                else
                    label = Main.strings[131].substring(0,
                            Main.strings[131].length() - 1);

                drawFramedPanel(g, -1, panelY, 321, 72, 1);
                int yPos = players == 1 ? 99 : 59;
                Gfx.drawSprite(ms_slotImageIDs[slot_A], 80, yPos + 8, 0, 0);
                // Shows the position as index + 1 over the hero count. For example, slot 0 of 8
                // reads "1/8".
                Gfx.drawText(g, 1, (slot_A + 1) + "/" + heroCount, 80, yPos + 40 + 1, 17);
                if (ms_editedPlayer == 0) {
                    // The arrows around the first hero appear only while it is being edited, and
                    // bob by 0 to 4 pixels.
                    Gfx.drawSprite(18, 44 - Main.ms_iFrame / 3 % 5, yPos + 20, 0, 0);
                    Gfx.drawSprite(19, 116 + Main.ms_iFrame / 3 % 5, yPos + 20, 0, 0);
                }
                yPos++;
                Gfx.drawText(g, 0, label + " 1:", 240, yPos, 17);
                yPos += 24;
                Gfx.drawText(g, 1,
                        Main.strings[slot_statsTexts[slot_A][0]] + " " + Main.strings[slot_statsTexts[slot_A][2]],
                        240, yPos, 17);
                yPos += 13;
                Gfx.drawText(g, 1, Main.strings[slot_statsTexts[slot_A][1]], 240, yPos, 17);
                if (players == 2) {
                    drawFramedPanel(g, -1, 132, 321, 72, 1);
                    Gfx.drawSprite(ms_slotImageIDs[slot_B], 240, 155, 0, 0);
                    Gfx.drawText(g, 1, (slot_B + 1) + "/" + heroCount, 240, 188, 17);
                    if (ms_editedPlayer != 0) {
                        Gfx.drawSprite(18, 204 - Main.ms_iFrame / 3 % 5, 167, 0, 0);
                        Gfx.drawSprite(19, 276 + Main.ms_iFrame / 3 % 5, 167, 0, 0);
                    }
                    Gfx.drawText(g, 0, label + " 2:", 80, 148, 17);
                    Gfx.drawText(g, 1,
                            Main.strings[slot_statsTexts[slot_B][0]] + " " + Main.strings[slot_statsTexts[slot_B][2]],
                            80, 172, 17);
                    // With two players, the second panel shows a third stat text. With one player
                    // it shows column 4 of ms_heroStats as stars, or sprite 14 when that value is
                    // 6.
                    if (ms_playerCount != 1) {
                        Gfx.drawText(g, 1, Main.strings[slot_statsTexts[slot_B][1]], 80, 185, 17);
                    } else if (ms_heroStats[slot_B][4] == 6) {
                        Gfx.drawSprite(14, 80, 198, 0, 0);
                    } else {
                        short starWidth = Gfx.spriteInfo[13][3];
                        // Centres the row of stars on x = 80. For example, with starWidth = 10 and
                        // 3 stars, the icons start at 70 and step by 10.
                        int starsX = 80 + (starWidth / 2 - ms_heroStats[slot_B][4] * starWidth / 2);
                        for (int i = 0; i < ms_heroStats[slot_B][4]; i++)
                            Gfx.drawSprite(13, starsX + starWidth * i, 198, 0, 0);
                    }
                    // Dim the panel that is not being edited
                    if (ms_editedPlayer == 0) {
                        // Dims the lower panel while the first is edited, and the upper one while
                        // the second is edited.
                        Gfx.fillAlphaRect(g, -1, 122, 321, 82, 0x88000000);
                        break;
                    }
                    if (ms_editedPlayer == 1)
                        Gfx.fillAlphaRect(g, -1, 38, 321, 82, 0x88000000);
                }
                break;
            }
            case 19: {
                // After the first three frames only the name panel and the header are repainted.
                // Anything else keeps the pixels from earlier frames.
                if (ms_paintCounter <= 2)
                    g.setClip(0, 0, 320, 240);
                else
                    g.setClip(0, 80, 320, 80);
                // The background and panel are drawn through the clip, so after the first three
                // paints only the band from y = 80 to 160 is touched.
                StageMenu.drawBackground(g);
                Gfx.fillAlphaRect(g, 0, 80, 320, 80, 0xAA000000);
                g.setClip(0, 0, 320, 240);
                drawHeader(g);
                drawFramedPanel(g, 0, 99, 320, 46, 1);

                // The cursor arrows above and below slot ms_nameCursor are hidden on one frame in
                // six, which makes them blink.
                if (Main.ms_iFrame % 6 != 1)
                    Gfx.drawSprite(16, 48 + 32 * ms_nameCursor, 122 - ms_cursorOffset,
                            0, 0);

                if (Main.ms_iFrame % 6 != 1)
                    Gfx.drawSprite(17, 48 + 32 * ms_nameCursor, 122 + ms_cursorOffset, 0,
                            0);
                g.setColor(16777215);
                // Each of the eight slots is 32 pixels apart, starting at x = 49. Each gets a
                // letter and an underline as wide as "W".
                int slotWidth = Gfx.stringWidth(0, "W");
                for (int i = 0; i < 8; i++) {
                    Gfx.drawText(g, 0, String.valueOf(ms_Alphabet[ms_CustomNameID[i]]),
                            49 + 32 * i, 122, 3);
                    g.fillRect(49 + 32 * i
                                    - slotWidth / 2,
                            122 + Gfx.fontHeights[0] / 2 + 1, slotWidth, 1);
                }
                g.setClip(0, 0, 320,
                        240);
                break;
            }
            case 21:
                drawBackdrop(g);

                // Spawns one particle per paint just above the top edge, at y = -20 plus a
                // remainder between -14 and 14.
                Gfx.spawnParticle(160 + Device.rng.nextInt() % 160,
                        -20 + Device.rng.nextInt() % 15,
                        (byte) (Device.rng.nextInt() % 2), (byte) 3, (byte) 2,
                        (byte) 2,
                        (byte) 85,

                        (100 + Math.abs(Device.rng.nextInt() % 155) << 16)
                                + (100 + Math.abs(Device.rng.nextInt() % 155) << 8)
                                + (100 + Math.abs(Device.rng.nextInt() % 155)));
                Gfx.drawParticles(g, 1);

                // In phase 0 the logo eases toward x = 280. ms_outroTicks is held at 0 while it
                // moves. The page text is revealed by twice the update count.
                if (ms_outroPhase == 0) {
                    Gfx.drawText(g, 0, Main.strings[281],
                            160, Gfx.fontHeights[0], 3);

                    if (ms_logoX > 280) {
                        ms_logoX -= (ms_logoX - 280) / 3 + 1;
                        ms_outroTicks = 0;
                    }
                    Gfx.drawPanel(g, 0, 0, 80, 320,
                            80);
                    g.setColor(15663104);
                    g.fillRect(0, 80, 320, 1);
                    g.fillRect(0, 160, 320, 1);
                    Gfx.drawSprite(39, ms_logoX, 159, 0, 0);
                    Gfx.drawTextBlock(g, ms_outroTexts[ms_outroPage], 16, 80
                                    + Gfx.fontHeights[1], 160, 1, Gfx.fontHeights[1] - 2, 6,
                            ms_animCounter * 2);
                    break;
                }
                if (ms_outroPhase == 1) {
                    // Scrolling credits
                    for (int i = 0; i < ms_listedText.length; i++)
                        for (int ii = 0; ii < ms_listedText[i].length; ii++) {
                            // Page i starts 240 * (i + 1) pixels down and lines are 9 pixels
                            // apart, all moving up by ms_animCounter. Only lines between
                            // -fontHeights[1] and 240 are drawn.
                            int lineY = 240 * (i + 1) + ii * 9
                                    - ms_animCounter;
                            if (lineY > -Gfx.fontHeights[1]
                                    && lineY < 240)
                                Gfx.drawText(g, 1, Main.strings[ms_listedText[i][ii]],
                                        160, lineY, 17);
                        }
                    break;
                }
                if (ms_outroPhase == 2) {
                    // A non-zero y makes drawTitleBar draw its second sprite, here above the dark
                    // band from y = 60 to 180.
                    drawTitleBar(g, 0, 60 - ms_headerHeight,
                            320, ms_headerHeight);
                    g.setClip(0, 60, 320, 120);
                    Gfx.fillAlphaRect(g, 0, 60, 320, 120, 0x88000000);
                    g.setColor(15663104);
                    g.setClip(0, 0, 320, 240);
                    g.fillRect(0, 60, 320, 1);
                    g.fillRect(0, 179, 320, 1);

                    // The title text shows on four frames out of six.
                    if (Main.ms_iFrame % 6 < 4)
                        Gfx.drawText(g, 0, Main.strings[281],
                                160, 60 - ms_headerHeight / 2, 3);

                    Gfx.drawTextBlock(g, ms_outroTexts[ms_outroPage], 16, 120
                                    - Gfx.fontHeights[1], 288, 1, Gfx.fontHeights[1] - 2, 6,
                            ms_animCounter * 3);
                }
                break;
            case 22:
                drawBackdrop(g);
                Gfx.target = g;
                drawMenuList(g);
                drawHeader(g);
                // Shows text block 209 above the yes/no list, and sets the soft keys on every
                // paint.
                Gfx.drawTextBlock(g, new short[]{209}, 160, 60, 256, 1, Gfx.fontHeights[1], 3, 1000);
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                break;
            case 23:
                // The splash draws one sprite at the top left, with no backdrop.
                Gfx.drawSprite(59, 0, 0, 0, 0);
                break;
            default:
                break;
        }
        // Counted after drawing, so the first paint of a state sees 0.
        ms_paintCounter++;
    }

    private static void drawFramedPanel(Graphics g, int x, int y, int width, int height, int border) {
        // Fills the panel, then draws border-thick lines along its top and bottom edges.
        Gfx.fillAlphaRect(g, x, y, width, height, 0);
        g.setColor(48093);
        g.fillRect(x, y, width, border);
        g.fillRect(x, y + height - border, width, border);
    }

    public static void handleInput() {
        if (Main.ms_bPauseMenu) {
            // While paused, only input 5 is handled. It resumes play, forces a full repaint, and
            // restarts the music in every state above 2 except loading.
            if (Main.checkInput(5, true)) {
                Main.ms_bPauseMenu = false;
                ms_paintCounter = 0;
                if (ms_gameState > 2
                        && ms_gameState != 20) {
                    Sound.stop();
                    Sound.play((byte) 0, true, 0);
                }
            }
            return;
        }

        // In these states, input 5 requests the state listed in ms_perStateTargetStates for the
        // current state, and each of them has an entry there other than -1. The language list
        // takes part only outside the startup sequence.
        if ((ms_gameState == 5
                || ms_gameState == 7
                || ms_gameState == 16
                || ms_gameState == 6
                || ms_gameState == 1
                && !ms_bStartupSequence
                || ms_gameState == 9
                || ms_gameState == 15
                || ms_gameState == 10
                || ms_gameState == 11
                || ms_gameState == 18
                || ms_gameState == 17
                || ms_gameState == 19)
                && Main.checkInput(5, true)) {
            SetGameState(ms_perStateTargetStates[ms_gameState]);
            // Leaving hero selection frees the slot images, and leaving state 5 frees the banner,
            // so both are rebuilt on return.
            if (ms_gameState == 17)
                clearSlotImages();
            else if (ms_gameState == 5) {
                ms_bannerImage = null;
                ms_bannerGraphics = null;
            }
        }
        switch (ms_gameState) {
            case 1:
                MenuList.update();
                if (MenuList.selected != ms_lastSelected) {
                    ms_lastSelected = MenuList.selected;
                }
                if (MenuList.confirmed) {
                    // Applies and saves the chosen language. The move to the next state happens in
                    // update, which also sees MenuList.confirmed.
                    ms_languageChoice = MenuList.selected;
                    Main.language = ms_languageChoice;
                    Main.setScreen((byte) 1);
                    Main.setScreen((byte) 0);
                    Main.saveData(2);
                    return;
                }
                break;
            case 2:
                MenuList.update();
                if (MenuList.confirmed) {
                    // Row 0 turns sound off and any other row turns it on. Then the splash state
                    // is requested.
                    Sound.enabled = MenuList.selected != 0;
                    Sound.stop();
                    if (Sound.enabled)
                        Sound.play((byte) 0, true, 0);
                    SetGameState(23);
                    return;
                }
                break;
            case 4:
            case 7:
            case 9:
                MenuList.update();
                // Unless a row was confirmed, the reveal counter restarts.
                if (!MenuList.confirmed)
                    ms_revealCounter = 0;
                if (MenuList.selected != ms_lastSelected) {
                    ms_lastSelected = MenuList.selected;
                    return;
                }
                break;
            case 5:
                MenuList.update();
                // The text or banner of a newly selected item is revealed again.
                if (MenuList.selected != ms_lastSelected) {
                    ms_lastSelected = MenuList.selected;
                    ms_revealCounter = 0;
                    return;
                }
                break;
            case 6:
                if (Main.checkInput(0, true)) {
                    // Inputs 0 and 1 move between the four rows with wrap. For example, input 0 on
                    // row 0 gives (0 + 3) % 4 = 3, the action row.
                    ms_selectedStep = (byte) ((ms_selectedStep + ms_steps - 1) % ms_steps);
                    return;
                }
                if (Main.checkInput(1, true)) {
                    ms_selectedStep = (byte) ((ms_selectedStep + ms_steps + 1) % ms_steps);
                    return;
                }
                if (Main.checkInput(4, true)) {
                    // Input 4 moves to the next row. On the action row it sets up hero selection
                    // at once, without a request.
                    if (ms_selectedStep == 3) {
                        SetupState(17);
                        return;
                    }
                    ms_selectedStep++;
                    return;
                }
                if (Main.checkInput(2, true)) {
                    if (ms_selectedStep == 0) {
                        // Cycles over ms_unlockedGameTypes modes. ms_playerCount wraps between 1 and 2,
                        // and ms_legsToWin between 1 and 5.
                        ms_gameType = (ms_gameType + ms_unlockedGameTypes - 1) % ms_unlockedGameTypes;
                        return;
                    }
                    if (ms_selectedStep == 2) {
                        // Values wrap inside their ranges. For example, lowering 1 legs gives 5,
                        // and raising 2 players gives 1.
                        ms_legsToWin--;
                        if (ms_legsToWin < 1) {
                            ms_legsToWin = 5;
                            return;
                        }
                        break;
                    }
                    if (ms_selectedStep == 1) {
                        ms_playerCount--;
                        if (ms_playerCount < 1) {
                            ms_playerCount = 2;
                            return;
                        }
                    }
                    break;
                }
                if (Main.checkInput(3, true)) {
                    if (ms_selectedStep == 0) {
                        ms_gameType = (ms_gameType + ms_unlockedGameTypes + 1) % ms_unlockedGameTypes;
                        return;
                    }
                    if (ms_selectedStep == 1) {
                        ms_playerCount++;
                        if (ms_playerCount > 2) {
                            ms_playerCount = 1;
                            return;
                        }
                        break;
                    }
                    if (ms_selectedStep == 2) {
                        ms_legsToWin++;
                        if (ms_legsToWin > 5) {
                            ms_legsToWin = 1;
                            return;
                        }
                        break;
                    }
                    if (ms_selectedStep == 3) {
                        SetupState(17);
                        return;
                    }
                }
                break;
            case 10:
                // Input 2 goes back a page. Input 3 or 4 goes forward, but not past the last page.
                if (Main.checkInput(2, true)) {
                    if (ms_helpPage > 0) {
                        ms_helpPage--;
                        return;
                    }
                    break;
                }
                if (!Main.checkInput(3, true) && !Main.checkInput(4, true) || ms_helpPage >= ms_helpPages.length - 1) {
                    break;
                }
                ms_helpPage++;
                return;
            case 11: {
                // The next text block is prepared only when the page actually changed.
                int prevPage = ms_pageId;
                if (Main.checkInput(2, true)) {
                    if (ms_pageId > 0) {
                        ms_pageId--;
                    }
                } else if ((Main.checkInput(3, true) || Main.checkInput(4, true)) && ms_pageId < ms_listedText.length - 1) {
                    ms_pageId++;
                }
                if (prevPage != ms_pageId) {
                    Gfx.prepareTextBlock(ms_listedText[ms_pageId], 268, 1, 0);
                    return;
                }
                break;
            }
            case 15:
                MenuList.update();
                if (MenuList.confirmed) {
                    // Row 0 returns straight to the main menu (state 13). Row 1 marks a quit
                    // request and sets up state 14 at once, which opens Main.moreGamesUrl.
                    if (MenuList.selected == 0) {
                        SetupState(13);
                    } else if (MenuList.selected == 1) {
                        ms_quitRequested = true;
                        SetupState(14);
                    }
                }
                if (Main.checkInput(5, true)) {
                    SetupState(13);
                    return;
                }
                break;
            case 16:
                // Input 4 while held moves on to game setup.
                if (Main.checkInput(4, false)) {
                    SetGameState(6);
                    return;
                }
                break;
            case 17: {
                int heroCount = ms_gameState == 17 && ms_bExtraHeroUnlocked ? slotCount - 1 : slotCount - 2;
                if (Main.checkInput(4, true)) {
                    // The first confirmation moves editing to the second hero. The next one starts
                    // mode 3 with slot_B. Its third argument is false only for two players.
                    if (ms_editedPlayer == 0) {
                        ms_editedPlayer = 1;
                        return;
                    }
                    if (ms_playerCount == 2) {
                        Main.StartMode(3, -1, false, false, slot_B);
                        return;
                    }
                    Main.StartMode(3, -1, true, false, slot_B);
                    return;
                }
                // Inputs 0 and 1 switch between the first and second panel.
                if (Main.checkInput(0, true)) {
                    if (ms_editedPlayer == 1) {
                        ms_editedPlayer = 0;
                        return;
                    }
                    break;
                }
                if (Main.checkInput(1, true)) {
                    if (ms_editedPlayer == 0) {
                        ms_editedPlayer = 1;
                        return;
                    }
                    break;
                }
                if (Main.checkInput(2, true)) {
                    if (ms_editedPlayer == 0) {
                        // Cycles the edited hero with wrap. For example, with 8 heroes, slot 0
                        // moved back gives (0 - 1 + 8) % 8 = 7.
                        slot_A = (byte) ((slot_A - 1 + heroCount) % heroCount);
                        return;
                    }
                    if (ms_editedPlayer == 1) {
                        slot_B = (byte) ((slot_B - 1 + heroCount) % heroCount);
                        return;
                    }
                    break;
                }
                if (Main.checkInput(3, true)) {
                    if (ms_editedPlayer == 0) {
                        slot_A = (byte) ((slot_A + 1 + heroCount) % heroCount);
                        return;
                    }
                    if (ms_editedPlayer == 1) {
                        slot_B = (byte) ((slot_B + 1 + heroCount) % heroCount);
                        return;
                    }
                }
                break;
            }
            case 18: {
                int heroCount = slotCount - 2;
                if (Main.checkInput(4, true)) {
                    // Stores the chosen hero for StageMenu and sets up name entry at once.
                    StageMenu.playerCharacter = slot_A;
                    SetupState(19);
                    return;
                }
                if (Main.checkInput(2, true)) {
                    slot_A = (byte) ((slot_A - 1 + heroCount) % heroCount);
                    return;
                }
                if (Main.checkInput(3, true)) {
                    slot_A = (byte) ((slot_A + 1 + heroCount) % heroCount);
                    return;
                }
                break;
            }
            case 19:
                if (Main.checkInput(4, true)) {
                    // Accepted only when the left soft key shows that some letter is set. The
                    // eight letters are joined and trimmed, so " AB" followed by five blanks
                    // becomes "AB". Then mode 2 starts.
                    if (Device.leftSoftKey == 1) {
                        char[] nameChars = new char[8];
                        for (int i = 0; i < 8; i++) {
                            nameChars[i] = ms_Alphabet[ms_CustomNameID[i]];
                        }
                        ms_playerName = new String(nameChars).trim();
                        Main.StartMode(2, -1, true, true, 0);
                        return;
                    }
                    break;
                }
                if (Main.checkInput(2, true)) {
                    // Inputs 2 and 3 move the cursor over slots 0 to 7 with wrap.
                    ms_nameCursor--;
                    if (ms_nameCursor < 0) {
                        ms_nameCursor = 7;
                        return;
                    }
                    break;
                }
                if (Main.checkInput(3, true)) {
                    ms_nameCursor++;
                    if (ms_nameCursor > 7) {
                        ms_nameCursor = 0;
                        return;
                    }
                }
                break;
            case 21:
                if (ms_outroPhase == 0) {
                    if (Main.checkInput(4, true)) {
                        // First press reveals the whole text, the next one turns the page
                        if (ms_animCounter < Main.strings[ms_outroTexts[ms_outroPage][0]].length() / 2) {
                            ms_animCounter = Main.strings[ms_outroTexts[ms_outroPage][0]].length() / 2 + 1;
                            return;
                        }
                        // Page 0 advances to page 1. From page 1, the page is moved to 2 and the
                        // credits phase starts.
                        if (ms_outroPage < 1) {
                            ms_outroPage++;
                            ms_animCounter = 0;
                            return;
                        }
                        ms_outroPage++;
                        ms_outroPhase = 1;
                        ms_animCounter = 0;
                        return;
                    }
                    break;
                }
                if (ms_outroPhase == 1) {
                    if (Main.checkInput(4, true)) {
                        // Input 4 skips the rest of the credits.
                        ms_outroPhase = 2;
                        ms_animCounter = 0;
                        return;
                    }
                    break;
                }
                if (ms_outroPhase == 2) {
                    // Each closing page waits for a press.
                    if (!Main.checkInput(4, true)) {
                        break;
                    }
                    // Pages 2 and 3 each wait for input 4. After the last one, the flags are
                    // cleared and begin() sets up loading, which then goes to the main menu.
                    if (ms_outroPage < ms_outroTexts.length - 1) {
                        ms_outroPage++;
                        ms_animCounter = 0;
                        return;
                    }
                    ms_bShowEnding = false;
                    ms_bStartupSequence = false;
                    ms_bPlayIntro = false;
                    begin();
                }
                break;
            case 22:
                MenuList.update();
                if (MenuList.confirmed) {
                    // Row 0 returns to state 5 and row 1 goes to hero selection (state 18), both
                    // at once. Input 5 also returns to state 5.
                    if (MenuList.selected == 0) {
                        SetupState(5);
                    } else if (MenuList.selected == 1) {
                        SetupState(18);
                    }
                }
                if (Main.checkInput(5, true)) {
                    SetupState(5);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
