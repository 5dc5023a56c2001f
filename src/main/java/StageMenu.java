/*
 * Drives the hub between stages and its sub-screens: the stage select, the rewards list, the stats
 * pages, the character gallery and the hand-off to mode 4. All of its state lives in static
 * fields, so the screen's methods act as one shared machine. enter() runs on arrival and updates
 * progress, queues popups and may roll a random offer, then calls setState(-1). From then on,
 * update() advances timers once per frame, handleInput() routes keys and draw() paints the current
 * state. The pause menu, intro and tutorial overlays get input first, in that order, and draw()
 * paints the intro or tutorial on top of everything else.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageMenu {
    /**
     * Screen row of the highlighted stage in the stage list, kept between 0 and 3 while listIndex
     * runs over the whole list.
     */
    public static int listCursor;
    /**
     * Horizontal position of the talking character sprite. drawDialog and the offer panel ease it
     * toward a resting x, and setState and resetCharacterPosition put it back at characterStartX.
     */
    public static int characterX;
    public static int clipBottom;
    /**
     * Height of image 30, read in setState(-1) so drawBottom can place sprite 54 flush with the
     * 240-pixel bottom edge.
     */
    public static int bottomImageHeight;
    public static boolean newGame;
    /**
     * False while setState loads sprites and while another mode is being started; draw() returns
     * at once until it is true again.
     */
    public static boolean ready;
    /**
     * Stays -1 while idle. After music is switched on in the pause menu it counts frame ticks from
     * 0, and update() restarts the track once it reaches 40.
     */
    public static int musicRestartTimer = -1;
    /**
     * Twelve direction key codes entered on the hub in this order; handleInput compares each
     * reported key against cheatSequence[cheatProgress].
     */
    public static final int[] cheatSequence = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    public static int cheatProgress;
    public static boolean cheatUsed = false;
    /**
     * True while any tutorialPending flag is set; updateTutorialState and skipTutorials recompute
     * it.
     */
    public static boolean tutorialActive;
    /**
     * True only once tutorials 0 and 3 are done. enter() rolls an offer only while this holds.
     */
    public static boolean offersAllowed;
    /**
     * Typing counter for tutorial text: drawTutorial adds one per frame and passes (progress - 1)
     * * 2 as the visible character count.
     */
    public static int tutorialTextProgress;
    public static byte tutorialPage;
    /**
     * Chosen tutorial, set by setState to state + 1. The hub (-1) therefore uses tutorial 0 and
     * the stats screen (4) uses tutorial 5.
     */
    public static int tutorialIndex;
    /**
     * Text ids of each tutorial, by tutorialIndex then page. Entry 1 holds only -1, and
     * isTutorialShowing never shows tutorial 1.
     */
    public static short[][][] tutorialTexts = {{{255}, {256}, {257}, {258}, {259}, {260}}, {{-1}}, {{272}, {273}, {274}},
            {{262}}, {{264}, {265}, {266}}, {{270}}, {{268}}, {{267}}};
    /**
     * One pending flag per tutorial; enter() sets all of them for a new game, and each is cleared
     * when its last page is read or when all are skipped.
     */
    public static boolean[] tutorialPending = {false, false, false, false, false, false, false, false};
    public static final byte tutorialCount = (byte) tutorialPending.length;
    public static boolean tutorialSkipConfirm;
    /**
     * Intro text ids by chapter and page. Reading past chapter 0 opens the stage select, chapter 2
     * starts a level, and passing chapter 2 ends the intro.
     */
    public static final short[][][] introTexts = {{{308}, {309}}, {{311}, {312}, {313}, {314}, {315}}, {{316}}};
    public static int introImage = 39;
    /**
     * Current intro chapter, or -1 when no intro runs. Any other value makes handleInput and draw
     * serve the intro before everything else.
     */
    public static int introChapter = -1;
    public static int introPage = 0;
    public static int introTextProgress = 0;
    public static boolean introSkipped = false;
    public static boolean messageVisible = false;
    public static boolean messageAlternative = false;
    public static boolean introSkipConfirm = false;
    public static short[] messageAlternativeText;
    public static short[] messageText;
    /**
     * Story pages for each reward, indexed by selectedReward then rewardPage; reading the last
     * page starts the reward flight animation.
     */
    public static short[][][] rewardTexts;
    public static boolean rewardTextActive;
    public static int rewardTextProgress;
    public static int rewardPage;
    public static boolean rewardAnimation;
    /**
     * Current screen: -1 hub, 0 info list, 1 hand-off to mode 4, 2 stage select, 3 rewards, 4
     * stats, 5 gallery.
     */
    public static int menuState;
    /**
     * State entered from each of the four hub items, indexed by cursorIndex.
     */
    public static int[] menuTargets;
    /**
     * Screen point of each hub item, indexed by cursorIndex; the hub cursor eases toward the
     * selected one.
     */
    public static final int[][] cursorTargets;
    public static int cursorIndex;
    /**
     * Counts frames since the hub label was last reset, so the label types out one character per
     * frame.
     */
    public static int labelProgress;
    public static int cursorX;
    public static int cursorY;
    public static int frameCounter;
    /**
     * Text id of the label for each hub item. enter() rewrites entry 1 to match whether the shop
     * is open.
     */
    public static short[] labelIds;
    /**
     * Per-animation delay; a delay d holds each of the three frames for d + 2 updates, since the
     * timer counts from d down through 0 to -1 before it is reloaded.
     */
    public static final int[] animationDelays;
    public static final int[][] bannerPos;
    /**
     * Where drawBottom draws sprite 222 while the shop is closed, copied from bannerPos[2].
     */
    public static final int slideX;
    public static final int slideY;
    public static int[] animationFrames;
    public static int[] animationTimers;
    /**
     * Decided anew by each enter(). While false, hub item 1 shows a different label and pressing
     * select on it does nothing.
     */
    public static boolean shopOpen;
    public static boolean pauseMenuOpen;
    public static final short[][] pauseOptionLabelIds;
    public static byte pauseOptionCount;
    /**
     * Read from Gfx.spriteInfo during static initialisation, so that table must be
     * filled before this class is first used.
     */
    public static final int headerHeight;
    public static final int boxOffset;
    public static byte playerCharacter;
    /**
     * Player rank; stats show rank + 1 icons, and levelScores[rank] is the next target until rank
     * 4, where a dash is shown.
     */
    public static byte rank;
    public static int score;
    public static short hitCount;
    public static short missCount;
    public static short bestStreak;
    public static byte bonusCount;
    public static int percent;
    public static int extraCount;
    public static byte completedRewards;
    /**
     * Time in milliseconds at which the current session started; drawStat adds the elapsed time to
     * savedPlayTime to get totalPlayTime.
     */
    public static long sessionStart;
    public static long sessionTime;
    public static long savedPlayTime;
    public static long totalPlayTime;
    /**
     * Score needed for each next rank; the entry for rank 4 is 0 and is never shown, because
     * drawStat prints a dash at rank 4.
     */
    public static final int[] levelScores;
    public static int statsPage;
    /**
     * Stat ids shown on each stats page; drawStat turns each id into a label through statLabelIds
     * and a value through its switch.
     */
    public static final byte[][] statsRows;
    public static final short[] statLabelIds;
    public static final byte statsPageCount;
    /**
     * For each stage list slot, [0] holds a rank clamped to 0..4, or -1 when the slot must be
     * refilled, and [1] holds an index into unlockedStages.
     */
    public static int[][] assignments;
    public static int stageCount;
    public static int listIndex;
    public static boolean confirmOpen;
    /**
     * Count of unlocked stages. On the stage select it becomes the length of the compacted
     * unlockedStages list, and save() writes it into GameFlow.ms_unlockedGameTypes when larger.
     */
    public static byte unlockedStageCount;
    /**
     * Per stage: 1 means unlocked and listed. A new game gives stages 0 to 2 the value 1 and stage
     * 4 the value 0, and every other stage gets -1.
     */
    public static byte[] stageStates;
    /**
     * Compacted indexes of the stages whose state is 1, filled from the front and padded with -1.
     */
    public static byte[] unlockedStages;
    public static final short[][] yesNoIds;
    public static int characterIndex;
    public static final short[][] infoOptionIds;
    public static byte galleryIndex;
    /**
     * Maps gallery position to character index, with the last two characters shown in swapped
     * order.
     */
    public static final int[] galleryOrder;
    /**
     * Per reward: -1 means not earned, 0 means earned, and 100 or more means completed. The stats
     * count and the replay prompt test for 100 or more.
     */
    public static byte[] rewardProgress;
    /**
     * Indexes of earned rewards packed from the front and ended by -1; buildRewardList counts up
     * to the first -1.
     */
    public static byte[] rewardList;
    public static short[] rewardValues;
    public static final byte rewardCount;
    public static byte listedRewards;
    public static byte selectedReward;
    public static byte rewardListOffset;
    public static boolean rewardConfirmOpen;
    /**
     * Ticker line on the rewards screen. The 'X' in its text is replaced by the points still
     * missing, and trailing spaces set it apart from its repeated copy.
     */
    public static String tickerText;
    public static int tickerWidth;
    /**
     * Score needed for each reward. The first four rank scores follow an extra first step, so
     * reward i is earned at thresholds[i].
     */
    public static final int[] thresholds;
    public static final short[][] rewardIconIds;
    public static final byte[] cellValues;
    public static byte pauseSel;
    public static final int tickerHeight;
    public static final short[] numberIds;
    public static int pendingPoints;
    public static boolean levelUpPending;
    public static final short[][] rewardConfirmTexts;
    public static final short[][] descIds;
    /**
     * The last three descIds entries are the offer's yes/no page, its start page and its return
     * page; earlier pages describe the offer at the same index.
     */
    public static final byte menuDescIndex;
    public static final byte startIndex;
    public static final byte returnIndex;
    /**
     * Level started for each offer, indexed by offerIndex.
     */
    public static final byte[] offerLevels;
    public static final short[] offerCosts;
    public static final byte offerCount;
    /**
     * Same value as characterStartX: the offer character slides out to the right edge past x 320,
     * from where it later slides back in.
     */
    public static final int characterExitX;
    public static byte offerPage;
    public static byte offerIndex;
    public static byte offerCharacter;
    public static int offerTimer;
    public static int lastOffer;
    public static boolean offerOpen;
    /**
     * Offers declined by rollOffer in a row; reset when an offer is forced.
     */
    public static int offerMisses;
    public static final short[] popupTitleIds;
    /**
     * Queue of up to eight popups, each holding [0] a type and [1] a value. Type 0 with value i
     * announces reward i.
     */
    public static byte[][] results;
    /**
     * Number of queued popups. update() lowers it when opening one, so the popup shown is
     * results[resultCount].
     */
    public static byte resultCount;
    /**
     * Frames since the popup opened. Frames 0 to 7 grow it, frames 8 to 6000 hold it, and frames
     * 6001 to 6008 shrink it; a key press jumps the count to 6000.
     */
    public static int resultTimer;
    public static boolean resultOpen;
    public static final int characterStartX;
    public static int chosenStage;
    public static boolean skipOffer;
    public static int cloudOffset;
    public static int rewardX;
    public static int rewardY;

    static {
        messageAlternativeText = new short[]{326};
        messageText = new short[]{325};
        rewardTexts = new short[][][]{{{328}, {329}, {330}}, {{331}, {332}}, {{333}, {334}}, {{335}, {336}},
                {{337}, {338}}, {{339}}};
        rewardTextActive = false;
        rewardTextProgress = 0;
        rewardPage = 0;
        rewardAnimation = false;
        menuState = -1;
        menuTargets = new int[]{0, 1, 2, 3};
        cursorTargets = new int[][]{{80, 96}, {195, 60}, {80, 180}, {208, 137}};
        cursorIndex = 2;
        labelProgress = 0;
        cursorX = 160;
        cursorY = 120;
        labelIds = new short[]{184, 186, 185, 183};
        animationDelays = new int[]{1, 5, 2};
        bannerPos = new int[][]{{72, 58}, {102, 148}, {119, 7}};
        slideX = bannerPos[2][0];
        slideY = bannerPos[2][1];
        animationFrames = new int[3];
        animationTimers = new int[3];
        shopOpen = false;
        pauseOptionLabelIds = new short[][]{{180}, {174, 173}, {171, 172}, {181}};
        headerHeight = Gfx.spriteInfo[21][4];
        boxOffset = Gfx.spriteInfo[49][4];
        rank = 0;
        score = 0;
        levelScores = new int[]{11000, 23000, 36000, 52000, 0};
        statsRows = new byte[][]{{0, 1, 2, 13}, {4, 5, 6, 7, 8, 9}, {11, 12, 14}};
        statLabelIds = new short[]{187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 205, 206, 207, 190, 208};
        statsPageCount = (byte) statsRows.length;
        assignments = new int[9][4];
        unlockedStageCount = 3;
        stageStates = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1};
        unlockedStages = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        yesNoIds = new short[][]{{169}, {170}};
        characterIndex = 0;
        infoOptionIds = new short[][]{{298}, {299}};
        galleryIndex = 0;
        galleryOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 9, 8};
        rewardProgress = new byte[]{-1, -1, -1, -1, -1, -1};
        rewardList = new byte[]{-1, -1, -1, -1, -1, -1};
        rewardValues = new short[rewardProgress.length];
        rewardCount = (byte) rewardProgress.length;
        thresholds = new int[]{2000, levelScores[0], levelScores[1], levelScores[2], levelScores[3]};
        rewardIconIds = new short[][]{{238, 232}, {240, 236}, {242, 229}, {241, 237}, {244, 231}, {245, 235}};
        cellValues = new byte[]{1, 2, 3, 4, 5, 6};
        tickerHeight = Gfx.fontHeights[1] + 2;
        numberIds = new short[]{41, 32, 33, 34, 35, 36, 37, 38, 39, 40};
        rewardConfirmTexts = new short[][]{{204}, {205}, {278}};
        descIds = new short[][]{{214}, {215}, {216}, {217}, {300}, {301}, {302}, {303}, {304}, {305}, {221}, {218},
                {219}, {220}};
        menuDescIndex = (byte) (descIds.length - 3);
        startIndex = (byte) (descIds.length - 2);
        returnIndex = (byte) (descIds.length - 1);
        offerLevels = new byte[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        offerCosts = new short[]{500, 1000, 2500, 750, 1000, 1000, 1000, 1000, 500, 500};
        offerCount = (byte) offerLevels.length;
        characterExitX = 320 + Gfx.spriteInfo[31][5];
        offerMisses = 0;
        popupTitleIds = new short[]{223};
        results = new byte[8][2];
        characterStartX = 320 + Gfx.spriteInfo[31][5];
        chosenStage = 0;
        skipOffer = false;
        cloudOffset = 0;
    }

    // An offer comes up with a chance of one in four, and surely after four misses in a row.
    private static boolean rollOffer() {
        // The fifth call after four failed rolls returns true without rolling. For example, misses
        // go 1, 2, 3, 4 over four failing calls, and the next call resets them to 0.
        if (offerMisses >= 4) {
            offerMisses = 0;
            return true;
        }
        boolean offer = Device.random(4) == 0;
        if (!offer) {
            offerMisses++;
        }
        return offer;
    }

    /**
     * Called on arrival at the hub. A new game resets all progress and starts the intro and
     * tutorials. Otherwise an offer may be rolled. In both cases rewards whose score threshold is
     * now met are granted and announced, shop visibility is decided, and setState(-1) loads the
     * hub.
     */
    public static void enter() {
        Gfx.loading = true;
        Main.setScreen((byte) 2);
        Sound.stop();
        Main.setTicksPerSecond(20);
        pauseMenuOpen = false;
        tutorialSkipConfirm = false;
        offerIndex = -1;
        offerOpen = false;
        offerPage = 0;
        // A new game clears every counter, reward, popup slot and level flag, and rebuilds the
        // stage states so that stages 0 to 2 are listed.
        if (newGame) {
            cursorIndex = 2;
            cursorX = 160;
            cursorY = 120;
            rank = 0;
            score = 0;
            hitCount = 0;
            missCount = 0;
            bestStreak = 0;
            bonusCount = 0;
            extraCount = 0;
            completedRewards = 0;
            totalPlayTime = 0L;
            savedPlayTime = 0L;
            listedRewards = 0;
            for (int i = 0; i < rewardCount; i++) {
                rewardProgress[i] = -1;
                rewardList[i] = -1;
            }
            for (int i = 0; i < 8; i++) {
                results[i][0] = -1;
                results[i][1] = -1;
            }
            for (int i = 0; i < 19; i++) {
                GameFlow.ms_bRulesSeen[i] = false;
            }
            pendingPoints = 0;
            levelUpPending = false;
            unlockedStageCount = 3;
            // With unlockedStageCount 3, i = 0..2 gets 1, i = 4 gets 0, and i = 3 and 5..8 get -1.
            for (int i = 0; i < 9; i++) {
                if (i < unlockedStageCount) {
                    stageStates[i] = 1;
                } else if (i == unlockedStageCount + 1) {
                    stageStates[i] = 0;
                } else {
                    stageStates[i] = -1;
                }
                unlockedStages[i] = -1;
            }
            newGame = false;
            tutorialActive = true;
            for (int i = 0; i < tutorialPending.length; i++) {
                tutorialPending[i] = true;
            }
            // Matches setState's rule that tutorialIndex is state + 1, using the menuState left
            // from before.
            startTutorial(menuState + 1);
            resetIntro();
        } else {
            // Chapter 2 of the intro is the one that launched a level, so coming back with it set
            // marks the intro as skipped.
            if (introChapter == 2) {
                introSkipped = true;
            }
            updateTutorialState();
            if (skipOffer) {
                skipOffer = false;
            } else if (introChapter == -1 && offersAllowed && !messageVisible && offerPage != startIndex) {
                if (rollOffer()) {
                    // The offered character comes from the frame counter modulo GameFlow.slotCount -
                    // 2. If it equals the player's own character, character 9 is used instead.
                    offerCharacter = (byte) (Main.ms_iFrame % (GameFlow.slotCount - 2));
                    if (offerCharacter == playerCharacter) {
                        offerCharacter = 9;
                    }
                    // The offer is picked from the frame counter, but never the same one twice in
                    // a row. For example, lastOffer 9 and a pick of 9 becomes (9 + 1) % 10 = 0.
                    offerIndex = (byte) (Main.ms_iFrame % offerCount);
                    if (offerIndex == lastOffer) {
                        offerIndex = (byte) ((offerIndex + 1) % offerCount);
                    }
                    lastOffer = offerIndex;
                    offerPage = offerIndex;
                } else {
                    offerPage = 0;
                }
            }
        }
        // Hub music starts only when no offer is pending; the offer's timeout in update() starts
        // it later otherwise.
        if (offerIndex == -1) {
            Sound.stop();
            Sound.play((byte) 1, true, 0);
        }
        confirmOpen = false;
        rewardTextActive = false;
        // Mode 1 is also where the pause menu's last option leads. Returning from it clears every
        // list slot so setState(2) refills them with the current rank.
        if (Main.previousMode == 1) {
            for (int i = 0; i < unlockedStages.length; i++) {
                assignments[i][0] = -1;
            }
        }
        // Only the first five rewards have score thresholds. For example, a score of 23500 earns
        // rewards 0, 1 and 2, each once, and queues a popup for each.
        for (int i = 0; i < thresholds.length; i++) {
            if (rewardProgress[i] == -1 && score >= thresholds[i]) {
                rewardProgress[i] = 0;
                addResult(0, i);
            }
        }
        // The last reward has no score threshold; it is granted once the second-to-last reward
        // reaches 100.
        if (rewardProgress[rewardCount - 2] >= 100 && rewardProgress[rewardCount - 1] == -1) {
            rewardProgress[rewardCount - 1] = 0;
            addResult(0, rewardCount - 1);
        }
        if (levelUpPending) {
            levelUpPending = false;
        }
        if (Main.previousMode == 1) {
            sessionStart = System.currentTimeMillis();
        }
        // While tutorial 7 is pending the shop is always open; otherwise it is open only when the
        // random value is at most 5.
        shopOpen = tutorialPending[7] ? true : Device.randomRange(0, 10) <= 5;
        if (shopOpen) {
            labelIds[1] = 186;
        } else {
            labelIds[1] = 205;
        }
        setState(-1);
    }

    /**
     * Rewinds the intro to its first page and clears its skip state.
     */
    public static void resetIntro() {
        introChapter = 0;
        introTextProgress = 0;
        introPage = 0;
        introSkipConfirm = false;
        introSkipped = false;
    }

    /**
     * Common entry to every screen. It resets softkeys and frameCounter, clears ready so draw()
     * pauses while sprites load, and clears the text cache. It then prepares the given state and
     * records it. tutorialIndex follows as state + 1 only while tutorials are active.
     */
    private static void setState(int state) {
        Device.leftSoftKey = 1;
        Device.rightSoftKey = 2;
        frameCounter = 0;
        ready = false;
        Gfx.textLines = null;
        switch (state) {
            case -1:
                Device.rightSoftKey = 5;
                // The sprite of the offered character is loaded only when an offer is pending;
                // otherwise -1 takes that slot.
                Gfx.requestImages(new short[]{3, 4, 5, 6, 30, 42, 1, 23, -1, 38,
                        offerIndex != -1 ? Gfx.spriteInfo[31 + offerCharacter][0] : -1, 59, 74, 77});
                Gfx.finishLoading();
                bottomImageHeight = ((Image) Gfx.images[30][0]).getHeight();
                labelProgress = 0;
                characterX = characterStartX;
                cheatProgress = 0;
                MenuList.showArrows = false;
                MenuList.wrapAround = false;
                MenuList.locked = false;
                // Restarts the three hub animations on their first frame with full delays.
                for (int i = 0; i < 3; i++) {
                    animationFrames[i] = 0;
                    animationTimers[i] = animationDelays[i];
                }
                introImage = 39;
                // Progress is saved every time the hub is loaded.
                save();
                break;
            case 0:
                Gfx.requestImages(new short[]{1, 23, 3, 4, 5, 6, 65, 30,
                        tutorialActive ? Gfx.spriteInfo[39][0] : -1, 0, 62, 58, 59, 70, 78});
                Gfx.finishLoading();
                MenuList.locked = false;
                // Two entries: index 0 opens the stats pages and index 1 opens the gallery.
                initList(infoOptionIds, null);
                MenuList.selected = 0;
                break;
            case 1:
                // State 1 hands control to mode 4 right away, and handleInput ignores keys in this
                // state.
                Main.StartMode(4, 0, false, false, 0);
                break;
            case 2:
                characterIndex = DartGame.pickOpponent();
                Gfx.requestImages(new short[]{1, 23, 3, 4, 5, 6, 30,
                        tutorialActive ? Gfx.spriteInfo[39][0] : -1,
                        (short) GameFlow.ms_heroStats[characterIndex][5], 0, 62, 58, 59, 69, 78, 80, 39});
                Gfx.finishLoading();
                characterX = characterStartX;
                // Rebuilds the compacted list of unlocked stages. For example, states {1, 1, 1,
                // -1, 0, ...} give unlockedStages {0, 1, 2, -1, ...} and a count of 3.
                unlockedStageCount = 0;
                for (byte i = 0; i < unlockedStages.length; i++) {
                    unlockedStages[i] = -1;
                }
                for (byte i = 0; i < unlockedStages.length; i++) {
                    if (stageStates[i] == 1) {
                        unlockedStages[unlockedStageCount++] = i;
                    }
                }
                stageCount = unlockedStageCount;
                // Only slots still marked -1 are refilled. They take the absolute rank capped at 4
                // and point to the stage at the same position, so rank 6 would be stored as 4.
                for (int i = 0; i < stageCount; i++) {
                    if (assignments[i][0] == -1) {
                        assignments[i][0] = rank;
                        if (assignments[i][0] < 0) {
                            assignments[i][0] = -assignments[i][0];
                        }
                        if (assignments[i][0] > 4) {
                            assignments[i][0] = 4;
                        }
                        assignments[i][1] = i;
                    }
                }
                listCursor = 0;
                listIndex = 0;
                buildStageList();
                break;
            case 3:
                Gfx.requestImages(new short[]{1, 23, 3, 4, 5, 6, 65, 30,
                        tutorialActive ? Gfx.spriteInfo[39][0] : -1, 0, 62, 58, 59, 71, 78, 38, 81});
                Gfx.finishLoading();
                rewardListOffset = 0;
                selectedReward = 0;
                listIndex = 0;
                rewardConfirmOpen = false;
                listedRewards = 0;
                // Packs the indexes of earned rewards into rewardList; listedRewards ends up as
                // the count.
                for (byte i = 0; i < rewardProgress.length; i++) {
                    if (rewardProgress[i] > -1) {
                        rewardList[listedRewards++] = i;
                    }
                }
                tickerText = " ";
                // The hint names the points missing for the next reward. For example,
                // listedRewards 1 and score 9000 give 11000 - 9000 = 2000. Requiring listedRewards
                // < 5 keeps the thresholds index in range.
                if (listedRewards < rewardCount - 1 && rank < 4 && rewardProgress[rewardCount - 1] == -1) {
                    tickerText = Main.strings[212];
                    // The text holds an 'X' where the points still missing go.
                    int split;
                    // Stops at the first 'X', and head and tail are the text on either side of it.
                    for (split = 0; split < tickerText.length() && tickerText.charAt(split) != 'X'; split++) {}
                    String head = tickerText.substring(0, split);
                    String tail = tickerText.substring(split + 1, tickerText.length());
                    int missing = thresholds[listedRewards] - score;
                    tickerText = new StringBuffer().append(head).append(missing).append(tail).append("   ").toString();
                }
                // Width of one copy only; drawTicker scrolls two copies by frameCounter modulo
                // this width, so the strip loops without a gap.
                tickerWidth = Gfx.stringWidth(1, tickerText);
                buildRewardList();
                break;
            case 4:
                Gfx.requestImages(new short[]{3, 4, 5, 6, 30, 42, 1, 23, -1, 38, 59, 76, 78});
                Gfx.finishLoading();
                statsPage = 0;
                // The player's character is loaded for the stats portrait and unloaded when
                // leaving back to the info list.
                GameFlow.refreshSlotImage(playerCharacter, 0);
                completedRewards = 0;
                listedRewards = 0;
                // Only rewards at 100 or more count as completed on the stats page. The next-reward
                // row counts the earned ones, as the rewards screen does.
                for (int i = 0; i < rewardCount; i++) {
                    if (rewardProgress[i] >= 100) {
                        completedRewards++;
                    }
                    if (rewardProgress[i] > -1) {
                        listedRewards++;
                    }
                }
                MenuList.showArrows = false;
                break;
            case 5:
                Gfx.requestImages(new short[]{3, 4, 5, 6, 30, 42, 1, 23, -1, 38, 59, 60, 76, 78});
                Gfx.finishLoading();
                galleryIndex = 0;
                break;
            default:
                break;
        }
        // Set only after loading, so draw() never sees the new state with the old sprites.
        menuState = state;
        if (tutorialActive) {
            tutorialIndex = state + 1;
        }
        ready = true;
    }

    /**
     * Runs once per frame. It is frozen while the global pause menu is up. On the hub and the
     * rewards screen it advances label typing, the hub animations, the reward flight and offer
     * timeouts. On every screen it runs the popup and offer timers and the delayed music restart.
     */
    public static void update() {
        if (Main.ms_bPauseMenu) {
            if (pauseSel == 3) {
                Main.ms_bPauseMenu = false;
                if (!offerOpen) {
                    Sound.play((byte) 1, true, 0);
                }
            }
            return;
        }
        frameCounter++;
        // States -1 and 3 fall through to the shared hub animation code below the switch; every
        // other state leaves the labelled block.
        animate: {
            switch (menuState) {
                case -1:
                    break;
                case 3:
                    if (rewardAnimation) {
                        // The reward sprite flies left 5 pixels per frame from x 320, wobbling
                        // between y 115 and 121, and the level starts after (320 + 80) / 5 = 80
                        // frames.
                        rewardX -= 5;
                        rewardY = 120 + Device.rng.nextInt() % 4 - 2;
                        if (rewardX <= -80) {
                            startRewardLevel();
                        }
                    }
                    break;
                default:
                    break animate;
            }
            labelProgress++;
            // Timers past 6008 have finished the closing animation, so the offer is dropped and
            // hub music resumes.
            if (offerOpen && offerTimer > 6008) {
                offerOpen = false;
                Sound.stop();
                Sound.play((byte) 1, true, 0);
                offerIndex = -1;
            }
            // Each timer counts down and at -1 is reloaded while its frame advances modulo 3.
            for (int i = 0; i < 3; i++) {
                if (animationTimers[i] < 0) {
                    animationTimers[i] = animationDelays[i];
                    animationFrames[i] = (animationFrames[i] + 1) % 3;
                } else {
                    animationTimers[i]--;
                }
            }
        }
        if (resultOpen) {
            resultTimer++;
            // The popup closes after its 8 shrink frames and gives the hub its softkeys back.
            if (resultTimer > 6008) {
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 5;
                resultOpen = false;
            }
        }
        // Opens the next queued popup. Counting down means the last one added is shown first; for
        // example, entries 0 and 1 give a count of 2, and slot 1 shows before slot 0.
        if (!resultOpen && resultCount > 0) {
            Device.leftSoftKey = 1;
            Device.rightSoftKey = 0;
            resultCount--;
            resultTimer = 0;
            resultOpen = true;
        }
        if (offerOpen) {
            offerTimer++;
        }
        // An offer opens only when no popup is showing, so reward popups always come first.
        if (!offerOpen && !resultOpen && offerIndex != -1) {
            Device.leftSoftKey = 1;
            Device.rightSoftKey = 0;
            offerTimer = 0;
            offerOpen = true;
        }
        // The delay lets the stopped track settle before it is played again after music is
        // switched back on.
        if (musicRestartTimer >= 0) {
            musicRestartTimer += Main.ms_iFrameTicks;
            if (musicRestartTimer >= 40) {
                musicRestartTimer = -1;
                Sound.stop();
                Sound.play((byte) 1, true, 0);
            }
        }
    }

    /**
     * Starts mode 3 at level 0. Clearing ready stops drawing until this screen is entered again.
     */
    private static void startRewardLevel() {
        rewardAnimation = false;
        GameFlow.ms_gameType = 0;
        Main.StartMode(3, 0, true, true, 0);
        ready = false;
    }

    /**
     * tutorialActive is true when any flag is still pending, and offersAllowed only when tutorials 0
     * and 3 are both done.
     */
    private static void updateTutorialState() {
        tutorialActive = false;
        for (int i = 0; i < tutorialPending.length; i++) {
            if (tutorialPending[i]) {
                tutorialActive = true;
                break;
            }
        }
        if (!tutorialPending[3] && !tutorialPending[0]) {
            offersAllowed = true;
            return;
        }
        offersAllowed = false;
    }

    /**
     * Fills a strip at y 120 and draws the text twice from x = -(frameCounter % tickerWidth). For
     * example, width 200 at frame 250 starts at -50, so the second copy fills the right side.
     */
    private static void drawTicker(Graphics graphics) {
        graphics.setColor(4013373);
        graphics.fillRect(0, 120, 320, tickerHeight);
        Gfx.drawText(graphics, 1, new StringBuffer().append(tickerText).append(tickerText).toString(),
                -frameCounter % tickerWidth, 120 + tickerHeight / 2 + 1, 6);
    }

    /**
     * Paints the current state, then the intro or the tutorial dialog on top. It also sets the
     * softkeys each frame to match what is visible. Nothing is drawn while ready is false.
     */
    public static void draw(Graphics graphics) {
        if (!ready) {
            return;
        }
        switch (menuState) {
            case -1:
                drawBottom();
                if (!pauseMenuOpen && !tutorialSkipConfirm) {
                    Gfx.drawText(graphics, 0, Main.strings[182], 160, 10, 3);
                }
                // The label and status line appear only when no overlay is up and no tutorial is
                // pending for the hub.
                if (!pauseMenuOpen && !resultOpen && !offerOpen && !messageVisible
                        && (!tutorialPending[tutorialIndex] || !tutorialActive)) {
                    String label = Main.strings[labelIds[cursorIndex]];
                    int labelWidth = Gfx.stringWidth(0, label);
                    Gfx.fillAlphaRect(graphics, 0, 240 - Gfx.fontHeights[0], 320,
                            Gfx.fontHeights[0], -1442840576);
                    // The label grows by one character per update, from labelProgress, and stays
                    // centred on its full width.
                    Gfx.drawText(graphics, 0, label.substring(0, Math.min(label.length(), labelProgress)),
                            160 - labelWidth / 2, 228, 6);
                    // The cursor eases towards the selected item.
                    cursorX -= (cursorX - cursorTargets[cursorIndex][0]) / 4;
                    // A one-pixel step follows the quarter step, so integer division cannot stall
                    // the cursor. For example, a distance of 3 moves 3 / 4 = 0, then 1 more.
                    if (cursorX > cursorTargets[cursorIndex][0]) {
                        cursorX--;
                    } else if (cursorX < cursorTargets[cursorIndex][0]) {
                        cursorX++;
                    }
                    cursorY -= (cursorY - cursorTargets[cursorIndex][1]) / 4;
                    if (cursorY > cursorTargets[cursorIndex][1]) {
                        cursorY--;
                    } else if (cursorY < cursorTargets[cursorIndex][1]) {
                        cursorY++;
                    }
                    // The cursor swaps between two sprites every 4 frames.
                    Gfx.drawSprite(frameCounter % 8 < 4 ? 132 : 133, cursorX, cursorY, 0, 0);
                    short iconSize = Gfx.spriteInfo[13][3];
                    int headerY = Gfx.fontHeights[0] + 1;
                    // Both header texts are drawn without their last character, aligned to the
                    // right and left edges.
                    Gfx.drawText(graphics, 1,
                            Main.strings[187].substring(0, Main.strings[187].length() - 1), 319, headerY + 1, 10);
                    Gfx.drawText(graphics, 1,
                            Main.strings[188].substring(0, Main.strings[188].length() - 1), 1, headerY + 1, 6);
                    int iconY = headerY + iconSize;
                    // Draws rank + 1 icons leftward from the right edge.
                    for (int i = 0; i < rank + 1; i++) {
                        Gfx.drawSprite(13, 320 - iconSize * (i + 1), iconY + iconSize / 2, 0, 0);
                    }
                    Gfx.drawText(graphics, 0, String.valueOf(score), 1 + iconSize / 2, iconY, 6);
                }
                if (pauseMenuOpen) {
                    DartGame.menuTitleId = 228;
                    DartGame.drawMenu(graphics);
                }
                Device.rightSoftKey = 5;
                if (resultOpen) {
                    Device.rightSoftKey = 0;
                    int top;
                    int height;
                    // The popup is centred on y 120. It grows 15 pixels per frame for 8 frames,
                    // holds 120 tall from y 60, then shrinks the same way. For example, frame 4
                    // gives top 90 and height 60.
                    if (resultTimer < 8) {
                        top = 120 - 15 * resultTimer / 2;
                        height = 15 * resultTimer;
                    } else if (resultTimer > 6000) {
                        top = 120 - 15 * (6008 - resultTimer) / 2;
                        height = 15 * (6008 - resultTimer);
                    } else {
                        top = 60;
                        height = 120;
                    }
                    Gfx.drawPanel(graphics, 0, 0, top, 320, height);
                    graphics.fillRect(0, top, 320, 1);
                    graphics.fillRect(0, top + height - 1, 320, 1);
                    // Only reward popups (type 0) have text. The reward's name id is 93 +
                    // rewardCount + index, and the number shown is index + 1.
                    if (resultTimer >= 8 && resultTimer <= 6000 && results[resultCount][0] == 0) {
                        Gfx.drawText(graphics, 1, Main.strings[popupTitleIds[0]], 160, 80, 3);
                        Gfx.drawText(graphics, 0,
                                new StringBuffer().append(Main.strings[93 + rewardCount + results[resultCount][1]]).append(" (")
                                .append(results[resultCount][1] + 1).append(")").toString(), 160, 100, 3);
                    }
                }
                if (messageVisible) {
                    if (messageAlternative) {
                        drawDialog(graphics, 39, messageAlternativeText, Main.ms_iFrame);
                    } else {
                        drawDialog(graphics, 39, messageText, Main.ms_iFrame);
                    }
                }
                if (offerOpen) {
                    Device.rightSoftKey = 0;
                    int top;
                    int height;
                    // The offer panel uses the popup's timing. Meanwhile the character eases
                    // toward x 240 by a third of the distance plus one, and slides back out toward
                    // characterExitX while closing.
                    if (offerTimer < 8) {
                        top = 120 - 15 * offerTimer / 2;
                        height = 15 * offerTimer;
                        if (characterX > 240) {
                            characterX -= (characterX - 240) / 3 + 1;
                        }
                    } else if (offerTimer > 6000) {
                        top = 120 - 15 * (6008 - offerTimer) / 2;
                        height = 15 * (6008 - offerTimer);
                        if (characterX < characterExitX) {
                            characterX += (characterExitX - characterX) / 3 + 1;
                        }
                    } else {
                        top = 60;
                        height = 120;
                        if (characterX > 240) {
                            characterX -= (characterX - 240) / 3 + 1;
                        }
                    }
                    Gfx.fillAlphaRect(graphics, 0, top, 320, height, -1442840576);
                    graphics.setColor(37119);
                    graphics.fillRect(0, top, 320, 1);
                    graphics.fillRect(0, top + height, 320, 1);
                    GameFlow.drawTitleBar(graphics, 0, top - GameFlow.ms_headerHeight, 320, GameFlow.ms_headerHeight);
                    Gfx.drawSprite(176, 160, top + height, 0, 0);
                    if (offerTimer >= 8 && offerTimer <= 6000) {
                        Gfx.drawText(graphics, 0, Main.strings[222], 160, top - GameFlow.ms_headerHeight / 2, 3);
                        // The description types out at 2 characters per frame, counted from the
                        // end of the opening animation.
                        Gfx.drawTextBlock(graphics, descIds[offerPage], 16, 84, 288, 1,
                                Gfx.fontHeights[1] - 2, 20, (offerTimer - 8) * 2);
                        if (offerPage == menuDescIndex) {
                            MenuList.draw(graphics, -1);
                        }
                    }
                    Gfx.drawSprite(31 + offerCharacter, characterX, 240, 0, 0);
                    // On the start and return pages a page-specific sprite is added to the
                    // character. Otherwise an extra sprite shows for 3 of every 70 frames.
                    if (offerPage > menuDescIndex) {
                        Gfx.drawSprite(102 + offerCharacter * 3 + (offerPage == returnIndex ? 0 : 1),
                                characterX, 240, 0, 0);
                    } else if (Main.ms_iFrame % 70 < 3) {
                        Gfx.drawSprite(104 + offerCharacter * 3, characterX, 240, 0, 0);
                    }
                }
                break;
            case 0:
                drawMenuScreen(graphics, 201, Main.strings[347], true);
                break;
            case 2:
                {
                    boolean showList = introChapter == -1;
                    drawMenuScreen(graphics, 200, Main.strings[185], showList);
                    clipBottom = 130;
                    if (unlockedStageCount > 3 && !confirmOpen) {
                        drawScrollArrows();
                    }
                    Device.leftSoftKey = 1;
                    Device.rightSoftKey = 2;
                    break;
                }
            case 3:
                {
                    if (rewardAnimation) {
                        drawRewardAnimation(graphics);
                        return;
                    }
                    // Height of the box area below the header, used to centre the empty-list text.
                    int boxHeight = 120 - (headerHeight + boxOffset);
                    boolean showList = listedRewards != 0 && !rewardTextActive && !rewardConfirmOpen;
                    drawMenuScreen(graphics, 202, Main.strings[183], showList);
                    // An empty rewards list shows a message and the points ticker. While this
                    // screen's tutorial is pending, only the softkeys are set.
                    if (listedRewards == 0) {
                        if (tutorialPending[tutorialIndex]) {
                            Device.leftSoftKey = 1;
                            Device.rightSoftKey = 5;
                            break;
                        }
                        Gfx.drawText(graphics, 1, Main.strings[211], 160, 180 + boxHeight / 2 + 1, 3);
                        drawTicker(graphics);
                        Device.leftSoftKey = 0;
                        Device.rightSoftKey = 2;
                        break;
                    }
                    if (rewardTextActive) {
                        // Reward story text types out at 2 characters per frame.
                        rewardTextProgress++;
                        drawDialog(graphics, 39, rewardTexts[selectedReward][rewardPage], rewardTextProgress * 2);
                        break;
                    }
                    if (rewardConfirmOpen) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 80, 320, boxOffset - headerHeight * 2);
                        Gfx.drawTextBlock(graphics, rewardConfirmTexts[2], 16,
                                80 + Gfx.fontHeights[1], 288, 1, Gfx.fontHeights[1] - 2, 6,
                                frameCounter * 2);
                        Gfx.drawText(graphics, 1, Main.strings[277], 160,
                                80 + Gfx.fontHeights[1] + Gfx.fontHeights[1] * 3, 3);
                        MenuList.draw(graphics, -1);
                        break;
                    }
                    if (listedRewards > 3) {
                        drawScrollArrows();
                    }
                    Device.leftSoftKey = 1;
                    Device.rightSoftKey = 2;
                    // The ticker shows while at least two rewards are still unlisted.
                    if (listedRewards < rewardCount - 1) {
                        drawTicker(graphics);
                    }
                    break;
                }
            case 4:
                {
                    drawBackground(graphics);
                    Gfx.drawText(graphics, 0, Main.strings[labelIds[cursorIndex]], 160, 12, 3);
                    Gfx.drawSprite(GameFlow.ms_slotImageIDs[playerCharacter], 45, 40, 0, 0);
                    Gfx.drawText(graphics, 1,
                            new StringBuffer().append(Main.strings[2 + playerCharacter * 3]).append(" ")
                            .append(Main.strings[4 + playerCharacter * 3]).toString(), 72, 25, 20);
                    Gfx.drawText(graphics, 1,
                            new StringBuffer().append("'").append(GameFlow.ms_playerName).append("'").toString(), 72,
                            24 + Gfx.fontHeights[1] + 3, 20);
                    Gfx.directGraphics.setARGBColor(-872415232);
                    // Splits the 288-pixel box into one tab per page, 96 pixels each for three
                    // pages.
                    int tabWidth = 288 / statsPageCount;
                    graphics.fillRect(16, 88, 288, 122);
                    graphics.setColor(16777215);
                    graphics.fillRect(17, 210, 287, 1);
                    graphics.fillRect(16, 89, 1, 121);
                    graphics.fillRect(304, 89, 1, 121);
                    // One tab per stats page, the selected one darker and open to the box below.
                    for (int i = 0; i < statsPageCount; i++) {
                        // Unselected tabs are drawn lighter and closed by a white line at the box
                        // top; the selected tab stays open to the box.
                        Gfx.directGraphics.setARGBColor(-2013265920);
                        if (i == statsPage) {
                            Gfx.directGraphics.setARGBColor(-872415232);
                        }
                        graphics.fillRect(16 + tabWidth * i + 3 + 1, 76, tabWidth - 6, 12);
                        graphics.setColor(16777215);
                        if (i != statsPage) {
                            graphics.fillRect(16 + tabWidth * i + 3 + 1, 88, tabWidth - 6, 1);
                            graphics.setColor(12303291);
                        }
                        graphics.fillRect(16 + tabWidth * i + 3, 76, 1, 12);
                        graphics.fillRect(16 + tabWidth * (i + 1) - 6 + 2, 76, 1, 12);
                        graphics.fillRect(16 + tabWidth * i + 3 + 1, 75, tabWidth - 6 - 2, 1);
                        graphics.setColor(16777215);
                        graphics.fillRect(16 + tabWidth * i + 1, 88, 3, 1);
                        graphics.fillRect(16 + tabWidth * (i + 1) - 3, 88, 4, 1);
                    }
                    // Stats are hidden while this screen's tutorial is pending. Rows share the
                    // 122-pixel box evenly; for example, 4 rows give a step of 122 / 5 = 24,
                    // starting at y 112.
                    if (!tutorialActive || tutorialIndex >= tutorialPending.length || !tutorialPending[tutorialIndex]) {
                        int rowHeight = 122 / (statsRows[statsPage].length + 1);
                        for (int i = 0; i < statsRows[statsPage].length; i++) {
                            drawStat(graphics, 88 + (i + 1) * rowHeight, statsRows[statsPage][i]);
                        }
                        Gfx.drawText(graphics, 0,
                                new StringBuffer().append(statsPage + 1).append("/").append(statsPageCount).toString(),
                                160, 238, 65);
                        Device.leftSoftKey = 1;
                        Device.rightSoftKey = 2;
                    }
                    // The page arrows move 0 to 3 pixels outward, one step every 4 frames.
                    Gfx.drawSprite(18, 8 - (frameCounter >> 2) % 4, 80, 0, 0);
                    Gfx.drawSprite(19, 312 + (frameCounter >> 2) % 4, 80, 0, 0);
                    break;
                }
            case 5:
                drawGallery(graphics);
                // While tutorial 6 is pending, the gallery keeps the tutorial's softkeys.
                if (tutorialPending[6]) {
                    Device.leftSoftKey = 1;
                    Device.rightSoftKey = 5;
                    break;
                }
                Device.leftSoftKey = 0;
                Device.rightSoftKey = 2;
                break;
            default:
                break;
        }
        // The intro overrides the tutorial, and neither is drawn while ready is false.
        if (introChapter != -1) {
            drawIntro(graphics);
            return;
        }
        if (isTutorialShowing()) {
            drawTutorial(graphics);
        }
    }

    private static void drawScrollArrows() {
        // The list arrows bounce 0 to 3 pixels apart, one step every 4 frames.
        int bounce = (frameCounter >> 2) % 4;
        Gfx.drawSprite(16, 160, 140 - bounce, 0, 0);
        Gfx.drawSprite(17, 160, 220 + bounce, 0, 0);
    }

    private static void drawIntro(Graphics graphics) {
        // While the skip prompt is up it replaces the dialog; otherwise text progress advances by
        // one per frame unless paused.
        if (introSkipConfirm) {
            DartGame.menuTitleId = 280;
            DartGame.drawMenu(graphics);
            Device.rightSoftKey = 2;
        } else {
            if (!Main.ms_bPauseMenu) {
                introTextProgress++;
            }
            drawDialog(graphics, introImage, introTexts[introChapter][introPage], (introTextProgress - 1) * 2);
            Device.rightSoftKey = 5;
        }
        Device.leftSoftKey = 1;
    }

    private static void handleIntroInput() {
        if (!introSkipConfirm) {
            // The skip prompt opens with its second entry preselected.
            if (Main.checkInput(5, true)) {
                MenuList.setup(yesNoIds, 160, 120, 20, 0, yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                MenuList.selected = 1;
                introSkipConfirm = true;
                return;
            }
            if (Main.checkInput(4, true)) {
                // The first press completes the text once half of it is shown.
                if (introTextProgress < Main.strings[introTexts[introChapter][introPage][0]].length() / 2) {
                    // drawIntro adds one before drawing and shows (progress - 1) * 2 characters. A
                    // 40-character text set to 21 thus shows (22 - 1) * 2 = 42 characters next
                    // frame, enough to cover it whole.
                    introTextProgress = Main.strings[introTexts[introChapter][introPage][0]].length() / 2 + 1;
                    return;
                }
                introTextProgress = 0;
                introPage++;
                // After a chapter's last page the next chapter starts at page 0. Passing chapter 2
                // ends the intro and turns tutorial mode off.
                if (introPage >= introTexts[introChapter].length) {
                    introChapter++;
                    introPage = 0;
                    if (introChapter >= 3) {
                        introChapter = -1;
                        DartGame.isBonusLevel = false;
                        return;
                    }
                    switch (introChapter) {
                        case 1:
                            // Chapter 1 is told over the stage select screen.
                            setState(2);
                            return;
                        case 2:
                            // Chapter 2 launches a level in tutorial mode, and enter() treats
                            // returning with chapter 2 as having skipped the intro.
                            DartGame.isBonusLevel = true;
                            DartGame.bonusRound = 0;
                            GameFlow.ms_gameType = 0;
                            Main.StartMode(3, -1, true, false, 9);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Page 4 of chapter 1 uses image 40 and restarts the character's slide-in; all
                // other pages use image 39.
                if (introChapter == 1 && introPage == 4) {
                    introImage = 40;
                    characterX = characterStartX;
                    return;
                }
                introImage = 39;
                return;
            }
        } else {
            MenuList.update();
            if (MenuList.confirmed) {
                // Confirming ends the intro and every tutorial at once, and leaves the stage
                // select for the hub.
                if (MenuList.selected == 0) {
                    introChapter = -1;
                    introSkipped = true;
                    introSkipConfirm = false;
                    skipTutorials();
                    if (menuState == 2) {
                        setState(-1);
                        return;
                    }
                } else if (MenuList.selected == 1) {
                    introSkipConfirm = false;
                    return;
                }
            } else if (Main.checkInput(5, true)) {
                introSkipConfirm = false;
            }
        }
    }

    public static void resetCharacterPosition() {
        characterX = characterStartX;
    }

    /**
     * The panel's bottom edge sits at y 220, and it is 80 pixels tall or as tall as
     * Gfx.lineCount lines need. A null text draws only the character at the screen
     * bottom. chars limits how many characters Gfx.drawTextBlock shows.
     */
    public static void drawDialog(Graphics graphics, int imageId, short[] text, int chars) {
        int height = 80;
        int lineHeight = Gfx.fontHeights[1] - 3;
        // Lines after the first need lineHeight each, plus two lineHeights of padding.
        if ((Gfx.lineCount - 1) * lineHeight + lineHeight * 2 > 80) {
            height = (Gfx.lineCount - 1) * lineHeight + lineHeight * 2;
        }
        int top = 220 - height;
        if (text != null) {
            Gfx.drawPanel(graphics, 0, 0, top, 320, height);
            graphics.setColor(4765951);
            graphics.fillRect(0, top, 320, 1);
            graphics.fillRect(0, top + height, 320, 1);
        } else {
            top = 240;
            height = 0;
        }
        // While the character is still sliding in toward x 286, tutorial typing is held at 0, so
        // text starts only after it arrives.
        if (characterX > 286) {
            characterX -= (characterX - 286) / 3 + 1;
            tutorialTextProgress = 0;
        }
        if (imageId == 236) {
            Gfx.drawSprite(236, characterX, top + height - 1, 0, 0);
            Gfx.drawSprite(236, characterX, top + height - 1, 0, 2);
        } else {
            Gfx.drawSprite(imageId, characterX, top + height - 1, 0, 0);
            if (Main.ms_iFrame % 70 < 3) {
                // The extra sprite shows for 3 of every 70 frames and sits three ids apart per
                // character; for example, image 39 gives sprite (39 - 31) * 3 + 104 = 128.
                Gfx.drawSprite((imageId - 31) * 3 + 104, characterX, top + height - 1, 0, 0);
            }
        }
        // Centres the block of lineCount lines vertically in the panel.
        int textY = top + height / 2 - (Gfx.lineCount - 1) * lineHeight / 2;
        if (text != null) {
            Gfx.drawTextBlock(graphics, text, 16, textY, 192, 1, Gfx.fontHeights[1] - 3, 6,
                    chars);
        }
    }

    /**
     * Tutorial 1 is never reported as showing, even when pending, and an index past the array also
     * counts as not showing.
     */
    public static boolean isTutorialShowing() {
        if (tutorialActive && tutorialIndex < tutorialPending.length && tutorialPending[tutorialIndex]
                && tutorialIndex != 1) {
            return true;
        }
        return false;
    }

    public static void drawTutorial(Graphics graphics) {
        // Works like drawIntro, except that image 236 is used instead of 39 when the game type is
        // 4.
        if (tutorialSkipConfirm) {
            DartGame.menuTitleId = 280;
            DartGame.drawMenu(graphics);
            Device.rightSoftKey = 2;
        } else {
            if (!Main.ms_bPauseMenu) {
                tutorialTextProgress++;
            }
            int imageId = 39;
            if (Main.currentMode == 4) {
                imageId = 236;
            }
            drawDialog(graphics, imageId, tutorialTexts[tutorialIndex][tutorialPage], (tutorialTextProgress - 1) * 2);
            Device.rightSoftKey = 5;
        }
        Device.leftSoftKey = 1;
    }

    public static void drawBackground(Graphics graphics) {
        // 16 blended bands at a spacing of 180/16 pixels; each is 12 tall, so neighbouring bands
        // overlap and leave no gap.
        for (int i = 0; i < 16; i++) {
            graphics.setColor(Gfx.blendColor(1043, 22527, 255 * i / 16));
            graphics.fillRect(0, i * 180 / 16, 320, 12);
        }
        if (!Main.ms_bPauseMenu) {
            // The cloud offset cycles 0 to 527, divided by 3 into 0 to 175. The three copies 176
            // pixels apart therefore span the 320-pixel width at every offset.
            cloudOffset = (cloudOffset + 1) % 528;
        }
        Gfx.drawSprite(235, cloudOffset / 3, 108, 0, 0);
        Gfx.drawSprite(235, cloudOffset / 3 - 176, 108, 0, 0);
        Gfx.drawSprite(235, cloudOffset / 3 + 176, 108, 0, 0);
        graphics.setColor(198416);
        graphics.fillRect(0, 189, 320, 51);
    }

    private static void buildStageList() {
        // Each list entry's text id is 83 plus the stage index its slot points to. For example,
        // slot [1] = 2 with unlockedStages[2] = 5 gives id 88.
        short[][] items = new short[unlockedStageCount][1];
        for (int i = 0; i < stageCount; i++) {
            if (assignments[i][0] != -1) {
                items[i][0] = (short) (83 + unlockedStages[assignments[i][1]]);
            }
        }
        initList(items, null);
        Device.leftSoftKey = 1;
        Device.rightSoftKey = 2;
    }

    private static void buildRewardList() {
        int count = 0;
        // Counts the packed rewards up to the first -1.
        for (int i = 0; i < rewardList.length && rewardList[i] != -1; i++) {
            count++;
        }
        if (count > 0) {
            short[][] items = new short[count][1];
            for (int i = 0; i < count; i++) {
                // The same name id as the reward popups, 93 + rewardCount + reward index, shifted
                // by rewardListOffset.
                items[i][0] = (short) (93 + rewardCount + rewardList[i + rewardListOffset]);
            }
            initList(items, null);
            Device.leftSoftKey = 1;
            Device.rightSoftKey = 2;
        }
    }

    public static void initList(short[][] items, String title) {
        // Every list here starts at the screen centre with the shared menu width; the caller then
        // sets title and index.
        MenuList.setup(items, 160, 160, GameFlow.ms_itemSpacing, 0, items.length, 3, 65535, 1, 0, 0, 0, true);
        MenuList.title = title;
    }

    /**
     * Shared layout for the info, stage and rewards screens: background, header, the screen's
     * picture at y 80, the optional list, and the title over sprite 204.
     */
    public static void drawMenuScreen(Graphics graphics, int imageId, String title, boolean showList) {
        drawBackground(graphics);
        GameFlow.drawTitleBar(graphics, 0, 0, 320, GameFlow.ms_headerHeight);
        Gfx.drawSprite(imageId, 160, 80, 0, 0);
        if (showList) {
            MenuList.draw(graphics, -1);
        }
        Gfx.drawSprite(204, 0, 0, 0, 0);
        Gfx.drawText(graphics, 0, title, 16, 15, 6);
    }

    /**
     * Draws a stat's label at x 40 and its value right-aligned at x 280. Stat ids missing from the
     * switch, such as 3 or 10, show only their label.
     */
    private static void drawStat(Graphics graphics, int y, int stat) {
        Gfx.drawText(graphics, 1, Main.strings[statLabelIds[stat]], 40, y, 6);
        switch (stat) {
            case 0:
                // Rank icons go leftward from x 280, one icon width plus one pixel apart.
                for (int i = 0; i < rank + 1; i++) {
                    Gfx.drawSprite(13,
                            280 - Gfx.spriteInfo[13][3] / 2 - (Gfx.spriteInfo[13][3] + 1) * i - 1,
                            y + Gfx.spriteInfo[13][3] / 2 - 1, 0, 0);
                }
                return;
            case 1:
                Gfx.drawText(graphics, 1, String.valueOf(score), 280, y, 10);
                return;
            case 2:
                if (rank == 4) {
                    Gfx.drawText(graphics, 1, "-", 280, y, 10);
                    return;
                }
                Gfx.drawText(graphics, 1, String.valueOf(levelScores[rank]), 280, y, 10);
                return;
            case 4:
                Gfx.drawText(graphics, 1, String.valueOf(hitCount), 280, y, 10);
                return;
            case 5:
                Gfx.drawText(graphics, 1, String.valueOf(missCount), 280, y, 10);
                return;
            case 6:
                // Percentage of hits among all attempts, using integer division. For example, 30
                // hits and 10 misses give 3000 / 40 = 75%, and no hits give 0%.
                percent = 0;
                if (hitCount > 0) {
                    percent = 100;
                    if (missCount > 0) {
                        percent = hitCount * 100 / (missCount + hitCount);
                    }
                }
                Gfx.drawText(graphics, 1, new StringBuffer().append(percent).append("%").toString(), 280,
                        y, 10);
                return;
            case 7:
                Gfx.drawText(graphics, 1, String.valueOf(bestStreak), 280, y, 10);
                return;
            case 8:
                Gfx.drawText(graphics, 1, String.valueOf(bonusCount), 280, y, 10);
                return;
            case 9:
                Gfx.drawText(graphics, 1, String.valueOf(extraCount), 280, y, 10);
                return;
            case 11:
                Gfx.drawText(graphics, 1,
                        new StringBuffer().append(unlockedStageCount).append("/").append(9).toString(), 280, y, 10);
                return;
            case 12:
                Gfx.drawText(graphics, 1,
                        new StringBuffer().append(completedRewards).append("/").append(rewardCount).toString(), 280, y, 10);
                return;
            case 13:
                // Shows the score for the next reward, or a dash once four or more rewards are
                // listed.
                if (listedRewards >= 4) {
                    Gfx.drawText(graphics, 1, "-", 280, y, 10);
                    return;
                }
                Gfx.drawText(graphics, 1, String.valueOf(thresholds[listedRewards]), 280, y, 10);
                return;
            case 14:
                {
                    if (!Main.ms_bPauseMenu) {
                        // Elapsed time is refreshed only while not paused, so a paused display
                        // holds still.
                        sessionTime = System.currentTimeMillis() - sessionStart;
                        totalPlayTime = savedPlayTime + sessionTime;
                    }
                    // Splits milliseconds into parts; for example, 3725000 ms gives 1 hour, 2
                    // minutes and 5 seconds, drawn as 1:02:05.
                    int seconds = (int) (totalPlayTime % 60000L / 1000L);
                    int minutes = (int) (totalPlayTime % 3600000L / 60000L);
                    int hours = (int) (totalPlayTime / 3600000L);
                    String secondsText;
                    if (seconds < 10) {
                        secondsText = new StringBuffer().append("0").append(seconds).toString();
                    } else {
                        secondsText = String.valueOf(seconds);
                    }
                    Gfx.drawText(graphics, 1, secondsText, 280, y, 10);
                    String minutesText;
                    if (minutes < 10) {
                        minutesText = new StringBuffer().append("0").append(minutes).append(":").toString();
                    } else {
                        minutesText = new StringBuffer().append(minutes).append(":").toString();
                    }
                    // Each part is right-aligned, offset by the width of sample text so the
                    // columns stay fixed whatever the digits.
                    Gfx.drawText(graphics, 1, minutesText, 280 - Gfx.stringWidth(1, " 00"),
                            y, 10);
                    Gfx.drawText(graphics, 1, new StringBuffer().append(hours).append(":").toString(),
                            280 - Gfx.stringWidth(1, " 00: 00"), y, 10);
                    break;
                }
            default:
                break;
        }
    }

    private static void drawBottom() {
        Gfx.drawSprite(54, 0, 240 - bottomImageHeight, 0, 0);
        // Sprite 222 at the slide position shows only while the shop is closed.
        if (!shopOpen) {
            Gfx.drawSprite(222, slideX, slideY, 0, 0);
        }
    }

    /**
     * Keys go first to the global pause, then this screen's pause menu, then the intro, then a
     * showing tutorial, and only then to the current state. Each handler returns after acting on
     * one key.
     */
    public static void handleInput() {
        if (Main.ms_bPauseMenu) {
            if (Main.checkInput(5, true)) {
                Main.ms_bPauseMenu = false;
                if (!offerOpen) {
                    Sound.play((byte) 1, true, 0);
                }
            }
            return;
        }
        if (pauseMenuOpen) {
            handlePauseMenu();
            return;
        }
        if (introChapter != -1) {
            handleIntroInput();
            return;
        }
        if (isTutorialShowing()) {
            handleTutorialInput();
            return;
        }
        switch (menuState) {
            case -1:
                if (!cheatUsed) {
                    // Progress moves one step when the reported key equals the next expected code;
                    // any other outcome starts the sequence over.
                    if (Main.checkInput(0, false) && cheatSequence[cheatProgress] == 0
                            || Main.checkInput(1, false) && cheatSequence[cheatProgress] == 1
                            || Main.checkInput(2, false) && cheatSequence[cheatProgress] == 2
                            || Main.checkInput(3, false) && cheatSequence[cheatProgress] == 3) {
                        cheatProgress++;
                    } else {
                        cheatProgress = 0;
                    }
                    // The full key sequence unlocks everything.
                    if (cheatProgress == cheatSequence.length) {
                        // Marks every reward as earned, sets the top rank and all stages, and
                        // saves. cheatUsed makes this happen only once.
                        for (int i = 0; i < rewardProgress.length; i++) {
                            rewardProgress[i] = 0;
                        }
                        rank = 4;
                        GameFlow.ms_unlockedGameTypes = 9;
                        GameFlow.ms_bExtraHeroUnlocked = true;
                        cheatUsed = true;
                        save();
                        // save() writes LOK only when the stage count rises past the new 9.
                        Main.saveData(1);
                    }
                }
                if (resultOpen) {
                    if (Main.checkInput(4, true)) {
                        // Jumps the popup straight into its closing animation.
                        resultTimer = 6000;
                        return;
                    }
                    break;
                }
                if (messageVisible) {
                    if (Main.checkInput(4, true)) {
                        messageVisible = false;
                        return;
                    }
                    break;
                }
                if (offerOpen) {
                    // Offer pages run from description to yes/no menu to start or return page.
                    // Jumping to timer 1000 puts the typing far past the text's end.
                    if (offerPage < menuDescIndex) {
                        if (Main.checkInput(4, true)) {
                            if ((offerTimer - 8) * 2 < Main.strings[descIds[offerPage][0]].length()) {
                                offerTimer = 1000;
                                return;
                            }
                            // A complete description moves on to the yes/no page. Setting the
                            // timer to 8 skips the opening animation.
                            MenuList.setup(yesNoIds, 160, 105, GameFlow.ms_itemSpacing, 0, yesNoIds.length, 5, 65535, 1, 0, 0, 0,
                                    true);
                            MenuList.selected = 0;
                            offerPage = menuDescIndex;
                            offerTimer = 8;
                            return;
                        }
                        break;
                    }
                    if (offerPage == menuDescIndex) {
                        MenuList.update();
                        if (MenuList.confirmed) {
                            if (MenuList.selected == 0) {
                                offerPage = startIndex;
                                offerTimer = 8;
                                return;
                            }
                            if (MenuList.selected == 1) {
                                offerPage = returnIndex;
                                offerTimer = 8;
                                return;
                            }
                        }
                        break;
                    }
                    if (offerPage == startIndex) {
                        if (Main.checkInput(4, true)) {
                            // Starting an offer launches its level and drops the offer, so it does
                            // not come back on return.
                            GameFlow.ms_gameType = offerLevels[offerIndex];
                            Main.StartMode(3, -1, true, false, 0);
                            ready = false;
                            offerOpen = false;
                            offerIndex = -1;
                            return;
                        }
                        break;
                    }
                    // Returning starts the closing animation; update() clears the offer once it
                    // ends.
                    if (offerPage == returnIndex && Main.checkInput(4, true) && offerTimer < 6000) {
                        offerTimer = 6000;
                        Device.rightSoftKey = 5;
                        return;
                    }
                    break;
                }
                if (!pauseMenuOpen) {
                    if (Main.checkInput(4, true)) {
                        // Item 1 cannot be entered while the shop is closed.
                        if (menuTargets[cursorIndex] == 1 && !shopOpen) {
                            break;
                        }
                        setState(menuTargets[cursorIndex]);
                        return;
                    }
                    if (Main.checkInput(1, true)) {
                        // Adding 6, 5 or 7 modulo 4 moves the cursor by +2, +1 or -1. Keys 0 and 1
                        // both swap between opposite items, so from 2 either gives 0; key 3 from 2
                        // gives 3 and key 2 gives 1.
                        cursorIndex = (cursorIndex + 6) % 4;
                        labelProgress = 0;
                        return;
                    }
                    if (Main.checkInput(3, true)) {
                        cursorIndex = (cursorIndex + 5) % 4;
                        labelProgress = 0;
                        return;
                    }
                    if (Main.checkInput(0, true)) {
                        cursorIndex = (cursorIndex + 6) % 4;
                        labelProgress = 0;
                        return;
                    }
                    if (Main.checkInput(2, true)) {
                        cursorIndex = (cursorIndex + 7) % 4;
                        labelProgress = 0;
                        return;
                    }
                    if (Main.checkInput(5, true)) {
                        openPauseMenu();
                        return;
                    }
                }
                break;
            case 0:
                if (Main.checkInput(5, true)) {
                    setState(-1);
                }
                MenuList.update();
                if (MenuList.confirmed) {
                    if (MenuList.selected == 0) {
                        setState(4);
                        return;
                    }
                    if (MenuList.selected == 1) {
                        setState(5);
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 2:
                if (confirmOpen) {
                    MenuList.update();
                    if (MenuList.confirmed) {
                        if (MenuList.selected == 0) {
                            // The chosen row's slot names the stage to start through its
                            // unlockedStages index.
                            GameFlow.ms_gameType = unlockedStages[assignments[chosenStage][1]];
                            Main.StartMode(3, -1, true, false, 0);
                            ready = false;
                            confirmOpen = false;
                            MenuList.locked = false;
                        } else if (MenuList.selected == 1) {
                            confirmOpen = false;
                            // Declining rebuilds the stage list, because the yes/no menu replaced
                            // it in MenuList.
                            MenuList.confirmed = false;
                            buildStageList();
                        }
                    }
                    if (Main.checkInput(5, true)) {
                        confirmOpen = false;
                        MenuList.confirmed = false;
                        buildStageList();
                        return;
                    }
                    break;
                }
                if (!confirmOpen) {
                    MenuList.update();
                    if (MenuList.confirmed) {
                        chosenStage = MenuList.selected;
                        confirmOpen = true;
                        MenuList.setup(yesNoIds, 160, 186, GameFlow.ms_itemSpacing, 0, yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                        MenuList.selected = 0;
                        MenuList.title = Main.strings[218];
                        return;
                    }
                    if (Main.checkInput(5, true)) {
                        setState(-1);
                        return;
                    }
                    if (Main.checkInput(1, true)) {
                        // listIndex wraps around the whole list while listCursor, the visible row,
                        // stays within 0..3. For example, with 5 stages, moving down from index 4
                        // returns both to 0.
                        listCursor++;
                        listIndex++;
                        if (listCursor > 3) {
                            listCursor = 3;
                        }
                        if (listIndex >= stageCount) {
                            listIndex = 0;
                            listCursor = 0;
                            return;
                        }
                        break;
                    }
                    if (Main.checkInput(0, true)) {
                        listCursor--;
                        listIndex--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                        if (listIndex < 0) {
                            // Moving up from the top jumps to the last stage, with the row clamped
                            // to the last visible position.
                            if (stageCount < 4) {
                                listCursor = stageCount - 1;
                            } else {
                                listCursor = 3;
                            }
                            listIndex = stageCount - 1;
                            return;
                        }
                    }
                }
                break;
            case 3:
                if (rewardAnimation) {
                    // Pressing select skips the reward flight and starts the level at once.
                    if (Main.checkInput(4, true)) {
                        startRewardLevel();
                        return;
                    }
                    break;
                }
                if (rewardConfirmOpen) {
                    if (Main.checkInput(5, true)) {
                        rewardConfirmOpen = false;
                        frameCounter = 0;
                        rewardTextActive = false;
                        buildRewardList();
                        return;
                    }
                    MenuList.update();
                    if (MenuList.confirmed) {
                        if (MenuList.selected == 0) {
                            GameFlow.ms_gameType = 0;
                            Main.StartMode(3, 0, true, true, 0);
                            ready = false;
                            rewardTextActive = false;
                            rewardConfirmOpen = false;
                            frameCounter = 0;
                            return;
                        }
                        if (MenuList.selected == 1) {
                            rewardConfirmOpen = false;
                            frameCounter = 0;
                            rewardTextActive = false;
                            buildRewardList();
                            return;
                        }
                    }
                    break;
                }
                if (rewardTextActive) {
                    if (Main.checkInput(5, true)) {
                        rewardTextActive = false;
                        buildRewardList();
                        return;
                    }
                    if (Main.checkInput(4, true)) {
                        String text = Main.strings[rewardTexts[selectedReward][rewardPage][0]];
                        // The first press completes the page, using the same half-length rule as
                        // the intro; the next press turns the page.
                        if (rewardTextProgress < text.length() / 2) {
                            rewardTextProgress = text.length() / 2 + 1;
                            break;
                        }
                        rewardPage++;
                        rewardTextProgress = 0;
                        // After the last story page the reward flight starts from the right edge.
                        if (rewardPage >= rewardTexts[selectedReward].length) {
                            rewardX = 320;
                            rewardY = 120;
                            rewardAnimation = true;
                            rewardTextActive = false;
                        }
                        return;
                    }
                    break;
                }
                if (Main.checkInput(5, true)) {
                    setState(-1);
                    return;
                }
                if (listedRewards > 0) {
                    MenuList.update();
                    if (MenuList.confirmed) {
                        selectedReward = (byte) MenuList.selected;
                        // Completed rewards, at 100 or more, open a replay prompt instead of their
                        // story.
                        if (rewardProgress[selectedReward] >= 100) {
                            MenuList.setup(yesNoIds, 160, 180, 20, 0, yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                            MenuList.selected = 0;
                            frameCounter = 0;
                            rewardConfirmOpen = true;
                            rewardTextActive = false;
                            return;
                        }
                        rewardTextActive = true;
                        rewardPage = 0;
                        rewardTextProgress = 0;
                        return;
                    }
                }
                break;
            case 4:
                if (!Main.checkInput(3, true) && !Main.checkInput(4, true)) {
                    if (Main.checkInput(2, true)) {
                        // Pages wrap both ways; for example, going back from page 0 of 3 gives (0
                        // - 1 + 3) % 3 = 2.
                        statsPage = (statsPage - 1 + statsPageCount) % statsPageCount;
                        return;
                    }
                    if (Main.checkInput(5, true)) {
                        GameFlow.clearSlotImages();
                        setState(0);
                        return;
                    }
                    break;
                }
                statsPage = (statsPage + 1 + statsPageCount) % statsPageCount;
                return;
            case 5:
                {
                    if (Main.checkInput(5, true)) {
                        GameFlow.clearSlotImages();
                        setState(0);
                        return;
                    }
                    if (Main.checkInput(2, true)) {
                        // The gallery wraps over all characters; the shown character comes from
                        // galleryOrder.
                        galleryIndex = (byte) ((galleryIndex - 1 + GameFlow.slotCount) % GameFlow.slotCount);
                        return;
                    }
                    if (Main.checkInput(3, true)) {
                        galleryIndex = (byte) ((galleryIndex + 1) % GameFlow.slotCount);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Starts the given tutorial from its first page with no text shown.
     */
    public static void startTutorial(int index) {
        tutorialTextProgress = 0;
        tutorialPage = 0;
        tutorialIndex = index;
    }

    public static void handleTutorialInput() {
        if (!tutorialSkipConfirm) {
            if (Main.checkInput(5, true)) {
                MenuList.setup(yesNoIds, 160, 120, 20, 0, yesNoIds.length, 5, 65535, 1, 0, 0, 0, true);
                MenuList.selected = 1;
                tutorialSkipConfirm = true;
                return;
            }
            if (Main.checkInput(4, true)) {
                // Same half-length rule as the intro: the first press completes the page, and the
                // next turns it.
                if (tutorialTextProgress < Main.strings[tutorialTexts[tutorialIndex][tutorialPage][0]].length() / 2) {
                    tutorialTextProgress = Main.strings[tutorialTexts[tutorialIndex][tutorialPage][0]].length() / 2 + 1;
                    return;
                }
                tutorialTextProgress = 0;
                tutorialPage++;
                // Outside the full version, reaching page 3 of tutorial 1 moves two pages further
                // ahead.
                if (tutorialIndex == 1 && tutorialPage == 3 && !Main.fullVersion) {
                    tutorialPage += 2;
                }
                if (tutorialPage >= tutorialTexts[tutorialIndex].length) {
                    // A finished tutorial is marked done and saved, then the overall flags are
                    // recomputed.
                    tutorialPending[tutorialIndex] = false;
                    tutorialPage = 0;
                    frameCounter = 0;
                    save();
                    updateTutorialState();
                    if (tutorialActive) {
                        return;
                    }
                }
            }
        } else if (tutorialSkipConfirm) {
            MenuList.update();
            if (MenuList.confirmed) {
                if (MenuList.selected == 0) {
                    skipTutorials();
                } else if (MenuList.selected == 1) {
                    tutorialSkipConfirm = false;
                }
            } else if (Main.checkInput(5, true)) {
                tutorialSkipConfirm = false;
            }
            // The skip prompt replaced MenuList, so closing it rebuilds the current screen's list.
            if (!tutorialSkipConfirm) {
                if (menuState == 3) {
                    buildRewardList();
                    return;
                }
                if (menuState == 1) {
                    GameScreen.showModeMenu();
                    return;
                }
                if (menuState == 2) {
                    buildStageList();
                }
            }
        }
    }

    /**
     * Clears every pending tutorial and saves, so none come back.
     */
    private static void skipTutorials() {
        tutorialActive = false;
        for (int i = 0; i < tutorialPending.length; i++) {
            tutorialPending[i] = false;
        }
        tutorialSkipConfirm = false;
        save();
    }

    private static void openPauseMenu() {
        // Three entries, plus a vibration entry when supported, placed before the last (quit)
        // entry. With vibration the order is [0, music, vibration, quit].
        pauseOptionCount = 2;
        pauseOptionCount++;
        if (Device.vibrationSupported) {
            pauseOptionCount++;
        }
        short[][] options = new short[pauseOptionCount][];
        options[0] = pauseOptionLabelIds[0];
        options[1] = pauseOptionLabelIds[1];
        if (Device.vibrationSupported) {
            options[pauseOptionCount - 2] = pauseOptionLabelIds[2];
        }
        options[pauseOptionCount - 1] = pauseOptionLabelIds[3];
        // Centres the list on y 120 at 20 pixels per entry; for example, 4 entries start at 120 -
        // 40 + DartGame.titleBarHalf.
        MenuList.setup(options, 160, 120 - pauseOptionCount * 20 / 2 + DartGame.titleBarHalf, 20, 0, pauseOptionCount, 5,
                65535, 1, 0, 0, 0, true);
        MenuList.setValue(1, Sound.enabled ? 1 : 0);
        if (Device.vibrationSupported) {
            // The vibration value is inverted: 0 means on and 1 means off.
            MenuList.setValue(pauseOptionCount - 2, Device.vibrationEnabled ? 0 : 1);
        }
        Device.leftSoftKey = 1;
        Device.rightSoftKey = 2;
        pauseMenuOpen = true;
    }

    public static void handlePauseMenu() {
        if (Main.checkInput(5, true)) {
            Device.leftSoftKey = 1;
            Device.rightSoftKey = 5;
            pauseMenuOpen = false;
            return;
        }
        MenuList.update();
        if (MenuList.confirmed) {
            if (MenuList.selected == 0) {
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 5;
                pauseMenuOpen = false;
                return;
            }
            // The last entry leaves for mode 1 and keeps the play time so far as the saved total.
            if (MenuList.selected == pauseOptionCount - 1) {
                Main.StartMode(1, 0, false, false, 0);
                ready = false;
                totalPlayTime = savedPlayTime + System.currentTimeMillis() - sessionStart;
                savedPlayTime = totalPlayTime;
                return;
            }
        } else if (MenuList.changed) {
            if (MenuList.selected == 1) {
                // Switching music stops the track now and, when turned on, lets update() restart
                // it after a short delay.
                Sound.enabled = MenuList.values[1] != 0;
                Sound.stop();
                musicRestartTimer = Sound.enabled ? 0 : -1;
                return;
            }
            if (MenuList.selected == pauseOptionCount - 2 && Device.vibrationSupported) {
                // Value 1 turns vibration off; turning it on gives a 150 ms test pulse.
                Device.vibrationEnabled = MenuList.values[pauseOptionCount - 2] != 1;
                if (Device.vibrationEnabled) {
                    Device.vibrate(150);
                }
            }
        }
    }

    /**
     * Shows the character at galleryOrder[galleryIndex]: portrait, two name parts, a nickname in
     * quotes, position out of the total, and three labelled entries from GameFlow.ms_heroStats.
     */
    private static void drawGallery(Graphics graphics) {
        drawBackground(graphics);
        Gfx.drawSprite(GameFlow.ms_slotImageIDs[galleryOrder[galleryIndex]], 64, 40, 0, 0);
        Gfx.drawText(graphics, 1,
                new StringBuffer().append(Main.strings[GameFlow.slot_statsTexts[galleryOrder[galleryIndex]][0]]).append(" ")
                .append(Main.strings[GameFlow.slot_statsTexts[galleryOrder[galleryIndex]][2]]).toString(), 213, 26, 65);
        Gfx.drawText(graphics, 1, new StringBuffer().append("'")
                .append(Main.strings[GameFlow.slot_statsTexts[galleryOrder[galleryIndex]][1]]).append("'").toString(), 213, 38,
                65);
        Gfx.drawText(graphics, 1, new StringBuffer().append(String.valueOf(galleryIndex + 1)).append("/")
                .append(GameFlow.slotCount).toString(), 213, 50, 65);
        Gfx.drawSprite(18, 189 - (frameCounter >> 2) % 4, 46, 0, 0);
        Gfx.drawSprite(19, 237 + (frameCounter >> 2) % 4, 46, 0, 0);
        Gfx.drawText(graphics, 1, new StringBuffer().append(Main.strings[356]).append(":").toString(), 16,
                104, 68);
        Gfx.drawText(graphics, 1, new StringBuffer()
                .append(Main.strings[GameFlow.ms_heroStats[galleryOrder[galleryIndex]][3]]).append(", ").toString(), 176, 104,
                68);
        Gfx.drawText(graphics, 1, Main.strings[GameFlow.ms_heroStats[galleryOrder[galleryIndex]][2]], 176, 112,
                68);
        Gfx.drawText(graphics, 1, new StringBuffer().append(Main.strings[354]).append(":").toString(), 16,
                128, 68);
        Gfx.drawText(graphics, 1, String.valueOf(GameFlow.ms_heroStats[galleryOrder[galleryIndex]][0]), 176,
                128, 68);
        Gfx.drawText(graphics, 1, new StringBuffer().append(Main.strings[357]).append(":").toString(), 16,
                152, 68);
        Gfx.drawText(graphics, 1, String.valueOf(GameFlow.ms_heroStats[galleryOrder[galleryIndex]][1]), 176,
                152, 68);
    }

    private static void drawRewardAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // Twelve bands, each 5 pixels apart and 6 tall, brighten downward behind the glow and the
        // flying reward sprite.
        for (int i = 0; i < 12; i++) {
            graphics.setColor(i * 8, 50 + i * 8, 100 + i * 4);
            graphics.fillRect(0, 90 + 5 * i, 320, 6);
        }
        Gfx.drawStripes(graphics, 90, 60, 4491468, 8, 40);
        Gfx.drawSprite(237, rewardX, rewardY, 0, 2);
        Device.leftSoftKey = 4;
        Device.rightSoftKey = 0;
    }

    /**
     * Queues a popup and cancels any pending offer, so popups come first. The count stops at 7, so
     * with eight or more queued entries, new ones overwrite slot 7.
     */
    private static void addResult(int type, int value) {
        offerIndex = -1;
        results[resultCount][0] = (byte) type;
        results[resultCount][1] = (byte) value;
        if (resultCount < 7) {
            resultCount++;
        }
    }

    /**
     * Records 0 and 2 are written each time; record 1 only when unlockedStageCount raises
     * GameFlow.ms_unlockedGameTypes.
     */
    public static void save() {
        // The saved play time is the time up to now.
        totalPlayTime = savedPlayTime + System.currentTimeMillis() - sessionStart;
        Main.saveData(0);
        Main.saveData(2);
        if (GameFlow.ms_unlockedGameTypes < unlockedStageCount) {
            GameFlow.ms_unlockedGameTypes = unlockedStageCount;
            Main.saveData(1);
        }
    }
}
