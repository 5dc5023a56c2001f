/*
 * Runs a darts match as one static state machine. requestState only records a wish. updateState
 * applies it through changeState, which does each state's one-time setup, and then runs the
 * current state's per-tick logic. handleInput turns key presses into more requests, and draw
 * renders whatever the current state shows. Aim, spread and landing points are kept in board
 * units, with the aim clamped to ±6400, and the factor 85/6400 turns them into pixels around the
 * board image. scoreAt scores a landed dart, scoreDart applies that score to the counters of the
 * active game type, and checkWin settles legs and matches. All of this works on shared static
 * fields, so enterState must run first to pick the mode, characters and difficulty and to request
 * the opening screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used only through its static members; no instance state exists, so every screen, rule set and
 * menu shares the same fields below.
 */
public final class DartGame
{
    // region Module-wide runtime state

    public static int currentState;
    /**
     * State asked for by requestState; updateState calls changeState whenever this differs from
     * currentState or stateChanged is set.
     */
    public static int pendingState;
    /**
     * The state that changeState just left. State 2 checks it to keep the aim timer, bounce count
     * and drift when a throw is cancelled from state 3, and state 31 checks it to choose its
     * starting fade.
     */
    public static int previousState;
    /**
     * Forces changeState to run even when the requested state equals the current one, so asking
     * for the same state again reruns its setup, as the stage skip in handleInput does with state
     * 8.
     */
    public static boolean stateChanged;
    /**
     * Game ticks spent in the current state; updateState adds Main.ms_iFrameTicks at its end and
     * changeState resets it to 0 after a transition's setup.
     */
    public static int stateTicks;
    /**
     * Counts updateState calls since the last transition; state 24 also resets it itself to time
     * each load phase, and several fades wait until it passes 1.
     */
    public static int stateFrame;
    /**
     * Counts draw calls since the last transition; a negative value makes state 13 draw nothing,
     * because its decrement and the increment at the end of draw cancel out.
     */
    public static int drawFrame;
    /**
     * Non-zero while changeState is running its setup; updateState, handleInput and draw all
     * return early while it is set.
     */
    public static int transitionDepth;
    /**
     * Rule set being played, indexing rowLayout, rowTextIds and rulesSprites; types 0 to 7 are
     * scored for two sides in scoreDart, and types 9 to 18 are the solo challenges.
     */
    public static int gameType;
    /**
     * True for game types 9 to 18; only player 0 then throws, the turn never passes over, and the
     * score panel shows a single row.
     */
    public static boolean soloGame;
    /**
     * Context of the match, chosen in enterState: 0 for Main.previousMode 2 at difficulty 3, 2 for
     * Main.previousMode 2 at difficulty -1, 1 for the rest of Main.previousMode 2, and 3 for every other
     * Main.previousMode.
     */
    public static int gameMode;
    /**
     * Position of the close-up sprite in state 5; draw moves it left one or two pixels per frame,
     * and updateState ends the close-up once spriteX drops below 100.
     */
    public static short spriteX;
    public static short spriteY;
    /**
     * True while the close-up of a winning perfect throw is shown; state 4 skips all board drawing
     * while it is set, and state 5 clears it.
     */
    public static boolean closeUp;
    /**
     * Random board offset for the current frame; drawBoard rolls it from shakeTicks, and its range
     * shrinks as shakeTicks counts down.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Remaining shake frames; the end of the close-up sets it to 16, and drawBoard lowers it once
     * per draw.
     */
    public static int shakeTicks;
    /**
     * Aim point in board units, relative to the board centre; player steering clamps each axis to
     * ±6400, while the computer's aimAt places it directly.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Per-tick aim movement in board units; readStick seeds ±64 per axis and accelerateStick adds
     * 64 per call in the same direction, up to ±512.
     */
    public static int stickX;
    public static int stickY;
    /**
     * Colours the crosshair arms cycle through; drawCrosshair steps one entry every three ticks of
     * stateTicks.
     */
    public static final int[] palette = { 16777215, 13684991, 10526975, 7368959, 4210943, 16777215, 16765136, 16752800,
        16740464, 16728128 };
    /**
     * Aiming time limit in ticks (five seconds' worth, set on entering state 2); timerTicks only
     * grows while timerOn is set, and reaching the limit forces the throw.
     */
    public static int timerMax;
    public static int timerTicks;
    /**
     * Output of stepTarget: the board-unit offset of a sector's centre line at the requested
     * radius.
     */
    public static int shotDX;
    public static int shotDY;
    /**
     * Derived once in initSpread from startTable row 3; see the worked numbers there.
     */
    public static int powerPos;
    /**
     * Current spread radius in board units. It bounces between spreadMin and a peak near spreadMax
     * while state 3 runs, and at the moment of release it becomes the scatter radius of the throw.
     */
    public static int spread;
    /**
     * Per-tick change of spread; advanceSpread adds spreadAccel to it each tick and resets it to
     * spreadKick at every bounce.
     */
    public static int spreadVel;
    /**
     * Current spread or scatter radius in screen pixels, derived with 85/6400 so the drawn ring
     * matches the board-unit value.
     */
    public static int crosshairRadius;
    /**
     * Active spread parameters of the thrower, copied from the player or computer set in state 1
     * and by resetSpread; the bounce physics and the accuracy bonus read only these.
     */
    public static int spreadMin;
    public static int spreadMax;
    public static int spreadKick;
    public static int spreadAccel;
    /**
     * Extra radius added to the spread once the spread has bounced twice without a release; it
     * grows by 12 per update up to 1280, so waiting too long widens every later throw.
     */
    public static int drift;
    /**
     * Number of times the spread has hit spreadMin in the current aim; drift starts growing from
     * the second bounce on.
     */
    public static int bounces;
    /**
     * When set, aiming is timed: state 2 counts timerTicks, throws automatically at timerMax, and
     * draw shows the timer bar.
     */
    public static boolean timerOn;
    /**
     * Spread set used on the human's turns; initSpread fills it from startTable row 0, and
     * playerSpreadMax is the peak the bounce reaches.
     */
    public static int playerSpreadMin;
    public static int playerKick;
    public static int playerAccel;
    public static int playerSpreadMax;
    /**
     * Spread set copied for player 1 in state 1; initSpread gives it the same values as the
     * player set.
     */
    public static int cpuSpreadMin;
    public static int cpuKick;
    public static int cpuAccel;
    public static int cpuSpreadMax;
    /**
     * Landing point of the current dart in board units, chosen by randomAim around aimX/aimY and
     * scored by scoreAt.
     */
    public static int landX;
    public static int landY;
    /**
     * Scatter radius of the current throw; the value 1 marks a perfect release, which lands
     * exactly on the aim, draws the spark burst, vibrates and extends the streak.
     */
    public static int sprayRadius;
    /**
     * Vertical flight of the drawn dart: railPos starts at landY with railVel -1280 and gains 128
     * velocity per tick until it comes back down to landY.
     */
    public static int railVel;
    public static int railPos;
    /**
     * Passed as the transform argument when the flying dart sprite is drawn.
     */
    public static int railFlip;
    /**
     * Ticks flown so far; drawDart uses flightTicks / flightTotal to slide the dart horizontally
     * from the aim to the landing point.
     */
    public static int flightTicks;
    /**
     * Ticks a dart takes to come back to its start height, measured once in the static block (21
     * with the launch values used there).
     */
    public static int flightTotal;
    /**
     * Random starting angle (out of 512) of the spark burst drawn for a perfect throw.
     */
    public static int sparkPhase;
    /**
     * Ticks state 6 shows the result text before moving on; scoreDart sets 20, or 40 at a bust or
     * at the end of a counting turn.
     */
    public static int popupDuration;
    /**
     * Outer edges, in board units, of the six scoring rings, from the inside out. scoreAt maps
     * ring 0 to 50, ring 1 to 25, ring 3 to the triple, ring 5 to the double, and rings 2 and 4 to
     * plain singles.
     */
    public static final int[] ringRadius;
    /**
     * Squares of ringRadius, so scoreAt can compare against x*x + y*y without a square root; the
     * largest, 5248², is 27,541,504 and fits easily in an int.
     */
    public static final int[] ringRadiusSq;
    /**
     * Number scored in each sector index returned by sectorOf; aimAt and state 29 search it
     * backwards to find the sector of a given number.
     */
    public static final int[] sectorOrder;
    // unit-vector pairs of the sector borders
    public static final int[] sectorDirs;
    /**
     * Angle on the 512-step circle for each board number, indexed by the number minus 1; aimAt
     * adds random jitter to it when aiming at a number.
     */
    public static final int[] sectorAngles;
    /**
     * Single-dart scores tried by chooseThrow as first darts, from 60 down to 1; entries are
     * walked from both ends, so their order decides ties.
     */
    public static final int[] dartScores;
    /**
     * Highest score canCheckout accepts as finishable with one, two or three darts.
     */
    public static final int[] maxScoreTier;
    /**
     * Scores at or below the tier limit that canCheckout still rejects for two or three darts; row
     * 0 is null because the one-dart case is tested on its own.
     */
    public static final int[][] unfinishableScores;
    /**
     * Squared distance from the centre of each player's last dart, written by every scoreAt call;
     * the bull-off compares the two values.
     */
    public static int[] lastDistSq;
    /**
     * Set when a winning perfect throw starts the close-up, so the first draw of state 5 shows the
     * plain board once before the close-up frames begin.
     */
    public static boolean pendingHit;
    /**
     * Side now throwing (0 or 1); it indexes the per-player arrays and the panel rows.
     */
    public static int currentPlayer;
    /**
     * Side that starts the next leg; state 0 flips it each leg, and a decided bull-off sets it to
     * the winner.
     */
    public static int startPlayer;
    /**
     * When false, player 1 is human too, and isPlayerTurn reports true for both sides; enterState
     * clears it for modes 2 and 3 when GameFlow.ms_playerCount is 2.
     */
    public static boolean p2Enabled;
    /**
     * Cleared by any rule that ends the turn early (a bust, a checkout, a miss in several
     * challenges); state 12 only hands out another dart while it stays true.
     */
    public static boolean turnValid;
    /**
     * Darts left in the turn; state 4 lowers it at launch, so scoreDart sees 2, 1 and 0 for the
     * first, second and third dart.
     */
    public static int shotsLeft;
    /**
     * Darts already drawn on the board this turn, and the slot state 6 writes next in the landed
     * arrays.
     */
    public static int landedCount;
    /**
     * Type 0/1 remaining score at the start of the turn, restored after a bust and compared with
     * the current value to find the turn total.
     */
    public static int refScore;
    /**
     * Type 7 score at the start of the turn, to which each dart's stroke count is added.
     */
    public static int altRef;
    /**
     * Three distinct numbers from 1 to 20 that a type 5 turn must hit in order, one per dart.
     */
    public static int[] targetNums;
    /**
     * Type 5 prompt text; null during a bull-off, which also stops state 2 from showing it.
     */
    public static String pageText;
    /**
     * Number part of the last scoreAt result (score & 0xff), up to 60; several rules divide it
     * down to the base number in place.
     */
    public static int hitScore;
    /**
     * Flag bits of the last scoreAt result (score & 0xf00): 0x100 double or bull, 0x200 triple,
     * 0x400 inner single, 0x800 outer single.
     */
    public static int hitFlags;
    /**
     * Set when a type 0/1 turn scored at least 25; the hint text then blinks in state 6.
     */
    public static boolean sweetSpot;
    /**
     * Run of perfect releases in the human's current turn; it indexes stepBonuses and
     * shotBonusText, and state 1 clears it each turn.
     */
    public static int streak;
    /**
     * True during the bull-off that decides who starts: each side throws one dart at the bull, and
     * scoreDart compares the distances instead of scoring.
     */
    public static boolean tieBreak;
    /**
     * False until the real game starts. State 1 resets the scores once when it sees false (outside
     * a bull-off), and roundCount only advances while it is true.
     */
    public static boolean statsDone;
    /**
     * Text floated above the landed dart in state 6.
     */
    public static String resultText;
    /**
     * Second line under resultText in state 6; it is not drawn when it is empty.
     */
    public static String hintText;
    /**
     * True while the leg is still open; checkWin clears it when someone wins, which sends the flow
     * to the leg result state 13.
     */
    public static boolean legOpen;
    /**
     * Leg number: -1 after match setup and 0 in the first leg, where resetScores also clears the
     * legs column.
     */
    public static int legCount;
    /**
     * Side that won the last leg or match; it picks the banners, faces, prize rows and the next
     * stage step.
     */
    public static int winner;
    /**
     * Legs won by each side; the match ends when legsWon[winner] equals winTarget.
     */
    public static int[] legsWon;
    /**
     * Set from the first leg start onward; the rules screen then behaves as a viewer closed with
     * the back key instead of the pre-match start screen.
     */
    public static boolean rulesReady;
    /**
     * Whether the extra rules page has been shown; it also switches drawRules and layoutRules to
     * the last rulesSprites entry.
     */
    public static boolean introShown;
    /**
     * Counts turn handovers in the real game, so each round adds two; type 5 shows roundCount / 2
     * + 1 and ends at 15, type 7 ends at 17.
     */
    public static int roundCount;
    /**
     * Darts thrown per side in the leg, bull-off darts excluded; type 0 checks it for an
     * eight-dart prompt and a nine-dart win.
     */
    public static int[] dartsThrown;
    /**
     * Legs needed to win the match: 2 in mode 0, GameFlow.ms_legsToWin in mode 3, otherwise 1.
     */
    public static int winTarget;
    /**
     * Legs lost by the human in mode 0.
     */
    public static int lossCount;
    /**
     * Per-side target number: the next number in type 4 (50 when the bull is next), the round's
     * number in type 6, and the hole number in type 7.
     */
    public static int[] currentTarget;
    /**
     * Per-side progress counter; in type 4 it follows currentTarget and jumps to 50 once it
     * reaches 20.
     */
    public static int[] progress;
    /**
     * Panel colour sets of {gradient start, gradient end, border}; drawBar fades from the first to
     * the second over a cell's height.
     */
    public static final int[][] panelColors;
    /**
     * Colour set per panel column for drawBar; only row 0 is read.
     */
    public static final int[][] cellColorIdx;
    /**
     * Per game type, pairs of {label text id, font} for each panel column; a set 0x8000 bit is
     * stripped before the id indexes Main.strings.
     */
    public static final int[][] rowLayout;
    /**
     * Header label ids per game type, one per panel column, drawn once by layoutPanel.
     */
    public static final int[][] rowTextIds;
    /**
     * Panel values indexed [column][side]; they double as the game counters: column 1 is legs or
     * darts left, column 2 the main score or target, column 3 a secondary tally.
     */
    public static int[][] rowValues;
    /**
     * Panel column geometry, filled in by layoutPanel from the label widths; drawBar and drawPanel
     * place cells with it.
     */
    public static int[] colWidths;
    /**
     * Top-left of the panel image on screen, right-aligned just above the bottom banner.
     */
    public static int panelX;
    public static int panelY;
    public static int panelH;
    public static int panelW;
    /**
     * Off-screen image of the score panel; drawBar repaints single cells into it and drawPanel
     * copies it to the screen.
     */
    public static Image panelImage;
    public static Graphics panelGraphics;
    /**
     * Baseline of the first row's text inside the panel image; each later row is 1 + rowH lower.
     */
    public static int panelTextY;
    public static int rowH;
    public static int headerH;
    public static int[] colCenters;
    public static int[] colX;
    /**
     * Per side, true when the type 0/1 remaining score can be finished with the darts left; locked
     * cells use colour set 4 and are redrawn every frame.
     */
    public static boolean[] rowLocked;
    /**
     * Last text written into each panel cell, kept so drawPanel can repaint a locked cell without
     * knowing its number.
     */
    public static String[][] rowTexts;
    /**
     * Type 16 progress: whether the target number has been hit as a single [0], double [1] and
     * triple [2].
     */
    public static boolean[] targetSeen;
    /**
     * Image of the bottom message banner, rebuilt by drawBanner whenever its height must change.
     */
    public static Image popupImage;
    public static Graphics popupGraphics;
    /**
     * Height of popupImage: Gfx.fontHeights[1] - 2 plus twice the border passed to drawBanner.
     */
    public static int bannerH;
    /**
     * Up to three popup lines; drawHud shows them one after another, each for popupDur ticks, and
     * stops at the first null.
     */
    public static String[] popupLines;
    public static int popupIdx;
    public static int infoY;
    public static int popupTextW;
    public static int textBaseY;
    /**
     * True while a popup line is showing; drawHud recomputes it from popupElapsed on every call.
     */
    public static boolean popupActive;
    /**
     * When set, state 6 waits for the popup to finish before it scores the win and ends the dart.
     */
    public static boolean popupStop;
    /**
     * When set, the banner shows as a solid block on alternate frames during the first flashTime
     * ticks of each line.
     */
    public static boolean popupFlash;
    /**
     * Flash window of half a second in ticks.
     */
    public static final int flashTime;
    public static int popupElapsed;
    public static int popupDur;
    public static int popupFrame;
    /**
     * Names and leg counts for the two scoreboard rows of the leg result screen.
     */
    public static String[] roundNames;
    public static String[] roundScores;
    public static int scoreRowsY;
    public static int scoreTextY;
    public static int scoreRowStep;
    public static int scoreRowH;
    public static int scoreTitleY;
    public static int scoreColHalf;
    /**
     * Which celebration state 11 plays: 0 runs the rotating-digit sequence, 1 the one-by-one digit
     * sequence.
     */
    public static int animKind;
    public static int animAngle;
    public static int animRadius;
    public static int animTime;
    public static int animDone;
    /**
     * Wall-clock time at which the state 11 animation finished, or -1 until then; the state moves
     * on 2000 ms later.
     */
    public static long deadlineMillis;
    public static int animX;
    public static int animY;
    public static int animSpeed;
    /**
     * Per-digit shake countdowns and offsets in state 11, stepped by draw.
     */
    public static int[] shakeTimers;
    public static int[] shakeOffX;
    public static int[] shakeOffY;
    /**
     * Celebrations in a row per side; from two on, an extra line is shown, and a turn that ends
     * without one resets the count.
     */
    public static int[] maxScoreStreak;
    public static String[] maxScoreTexts;
    /**
     * Text index of the first stage name; stageKind is added to it.
     */
    public static final int menuBase;
    public static int infoTextX;
    public static int infoTextY;
    /**
     * Three 0..256 fade values whose meaning depends on the state. Most screens shrink fadeA by
     * 2/3 per update and then fadeB, while fadeC drives the slide of the banner image.
     */
    public static int fadeA;
    public static int fadeB;
    public static int fadeC;
    /**
     * Holds a screen at its mid-point until a key press clears it; the fades only run on to the
     * next state once it is false.
     */
    public static boolean fadeHold;
    public static int activeIdx;
    public static int bannerRowY;
    /**
     * Eight spark slots for the state 9 intro, each {x, y, dx, dy, age}; an age of -1 marks a free
     * slot that is restarted from sparkOrigins.
     */
    public static int[][] sparks;
    /**
     * Screen point each spark starts from before its random offset.
     */
    public static final short[][] sparkOrigins;
    /**
     * Per spark, which axes ({x, y}) get a random start offset and speed.
     */
    public static final boolean[][] sparkRandomAxes;
    /**
     * Minimum stateTicks state 9 waits while fadeHold is set before its second fade may start.
     */
    public static final int holdTime;
    public static int titleY;
    public static int wobbleTime;
    /**
     * Sprite sequence cycled by drawBackdrop, one entry per update call that is not paused.
     */
    public static final int[] wobbleSprites;
    public static int wobbleIdx;
    public static final int[] stageIcons;
    public static int iconBannerH;
    public static Image bannerImage;
    public static Graphics bannerGraphics;
    /**
     * One-element cell list reused by drawIconBanner.
     */
    public static short[] singleCell;
    /**
     * Character ids of the two sides; they pick portraits, name positions and sprite bases.
     */
    public static int playerCharacter;
    public static int opponentCharacter;
    public static String[] playerNames;
    public static String[] playerSubNames;
    /**
     * Screen position of each side's name, offset by the character's icon and sprite table values.
     */
    public static int[] nameX;
    public static int[] nameY;
    /**
     * Sprite id of the reaction face shown during a speech bubble.
     */
    public static int speechSprite;
    public static boolean speechActive;
    /**
     * Reaction picked by scoreDart: -1 none, 0 or 1 for the two reaction kinds; startSpeech uses
     * it when the turn ends.
     */
    public static int resultKind;
    /**
     * Points, steps or strokes collected in the current turn, used to pick the reaction.
     */
    public static int turnPoints;
    /**
     * Speech text cell per (side, kind) slot, rebased on the opponent's character as base id +
     * character * 5.
     */
    public static short[][] cellSprites;
    public static final short[] cellBaseIds;
    /**
     * Per speech slot, whether it has already played this leg; startSpeech plays each slot at most
     * once per leg.
     */
    public static boolean[] speechPlayed;
    public static int speechTicks;
    public static int speechSlot;
    public static int speechOffset;
    /**
     * Vertical slide offsets for the first 17 ticks of a speech bubble.
     */
    public static byte[] speechCurve;
    /**
     * Four opponent facts scrolled as a ticker in state 9, with their pixel widths (text plus 20
     * padding) and total width.
     */
    public static String[] infoLines;
    public static int[] infoWidths;
    public static int infoTotalW;
    public static int scrollX;
    /**
     * Stage being played in mode 0 (6 outside it); it indexes the stage tables and StageMenu
     * arrays.
     */
    public static int stageKind;
    /**
     * Difficulty tier index chosen in enterState; skill copies it and picks the tierData row and
     * the star display.
     */
    public static int stepIdx;
    public static int skill;
    /**
     * Match within the stage (0 to 2); winning match 2 completes the stage.
     */
    public static int levelIdx;
    /**
     * Whether StageMenu.rewardProgress[4] already showed a completed stage when the match began.
     */
    public static boolean finalStageDone;
    /**
     * Computer throw settings per skill: {lowest spread, highest spread, accuracy}; state 3 draws
     * the spread from the range, and aimAt uses the accuracy.
     */
    public static final int[][] tierData;
    /**
     * Opponent character for each stage (row) and match within it (column).
     */
    public static final byte[][] stageOpponents;
    /**
     * Spread physics rows; row 0 gives {kick, accel, spreadMin} for both sides, and row 3 feeds
     * powerPos.
     */
    public static final int[][] startTable;
    /**
     * Camera offset in pixels; draw eases it toward a third of the aim offset, so the board
     * scrolls only part of the way toward the crosshair.
     */
    public static int camX;
    public static int camY;
    /**
     * Screen y of the board centre, chosen so the board sits in the space above the panel and
     * banner.
     */
    public static int boardY;
    /**
     * Vertical pixel offset from a landing point to the dart sprite's anchor.
     */
    public static final int dartOffsetY;
    /**
     * Pixel positions and sides of the darts on the board, kept sorted by y so lower darts are
     * drawn last.
     */
    public static final int[] landedXs;
    public static final int[] landedYs;
    public static final int[] landedSides;
    /**
     * Pixel position of the newest landed dart, where state 6 floats the result text.
     */
    public static int lastLandX;
    public static int lastLandY;
    public static final byte[] menuIdBytes;
    public static final int titleBarH;
    public static final int titleBarHalf;
    /**
     * Cell lists for the hint box, the pause items (sound and vibration have two cells each), the
     * quit menu and the rules page of each game type.
     */
    public static final short[][] hintSprites;
    public static final short[][] pauseItems;
    /**
     * Item count of the open pause menu: 4, or 5 when the device can vibrate.
     */
    public static int pauseCount;
    public static short[][] exitSprites;
    public static int menuTitleId;
    public static final short[][] rulesSprites;
    public static int rulesH;
    public static int rulesY;
    public static final int lineH;
    /**
     * Accuracy multiplier per streak length; entry 4 is also the flat bonus for a turn worth at
     * least 25.
     */
    public static final byte[] stepBonuses;
    /**
     * Win prize per difficulty tier and stage completion prize per stage.
     */
    public static final short[] prizeValues;
    public static final short[] stagePrizes;
    /**
     * True when the stage was already completed before; its completion prize is then 0 and nothing
     * is unlocked again.
     */
    public static boolean stageDone;
    /**
     * Bonus popup texts indexed by streak length; entry 4 is the high-turn bonus.
     */
    public static String[] shotBonusText;
    /**
     * Points gathered in this match and counted out on the tally screen.
     */
    public static int scoreTotal;
    /**
     * Points of the whole stage run; mode 0 saves it into StageMenu.rewardValues, and state 24 shows
     * it.
     */
    public static int scoreAcc;
    /**
     * Final multiplier in percent and its label, indexed by 2 + legs of side 1 - legs of side 0.
     */
    public static final int[] bonusPercents;
    public static final String[] bonusLabels;
    /**
     * 0 while the tally rows are first shown; from 1 on, state 21 counts scoreTotal into the
     * score.
     */
    public static int tallyStep;
    public static Loader loader;
    /**
     * Phase of state 24: 0 offers the menu, 1 and 2 wait on the Loader counters, 4 waits for the
     * result or a timeout.
     */
    public static int loadPhase;
    public static int loadTitleId;
    public static int loadTextId;
    public static int loadHintId;
    /**
     * Frames the hot-seat turn banner stays on screen in mode 3.
     */
    public static int turnBannerTicks;
    public static int imgX;
    public static int imgY;
    /**
     * Distance from the centre of the bull, of the middle of the triple ring (3168) and of the
     * middle of the double ring (5088); the snap in state 2 tries them in this order.
     */
    public static final int[] snapRadii;
    /**
     * Field centre the released aim is easing toward.
     */
    public static int snapX;
    public static int snapY;
    /**
     * aimSettled stops the snap search for this release; aimLocked keeps easing the aim toward
     * snapX/snapY.
     */
    public static boolean aimLocked;
    public static boolean aimSettled;
    /**
     * Sprite list handed to Gfx.requestImages; setupSprites and state 25 rewrite the slots counted
     * from the end per mode.
     */
    public static short[] spriteIds;
    public static byte[] spriteCfg;
    /**
     * Type 6 rounds completed per side.
     */
    public static byte[] visitCounts;
    /**
     * Type 6 segments hit this turn on the current number; each may be hit only once.
     */
    public static boolean gotTriple;
    public static boolean gotDouble;
    public static boolean gotBull;
    /**
     * Type 6 round, indexing roundTargets, which gives the number played in each round.
     */
    public static byte roundIdx;
    public static final byte[] roundTargets;
    /**
     * Type 2 numbers (15 to 20) with their current values and hit counts; a number is closed after
     * three hits.
     */
    public static final byte[] targetList;
    public static byte[] targetValues;
    public static byte[] targetCounts;
    /**
     * Type 2 points per side, the sum of the full dart scores on open numbers.
     */
    public static int[] totalScores;
    /**
     * Type 2 flag set once every number is closed; the bull then finishes the leg.
     */
    public static boolean targetsCleared;
    public static String targetsText;
    /**
     * Type 3 bull hits per side after the first bull has armed the game.
     */
    public static final byte[] bullCounts;
    /**
     * Type 3 flag set by the first bull of the leg; after it, doubles and bulls score.
     */
    public static boolean bullArmed;
    /**
     * Type 2 count of hits on open numbers per side.
     */
    public static byte[] ringHits;
    public static String roundText;
    /**
     * Ticks the state 29 intro box shows before the target sequence starts (two seconds' worth).
     */
    public static int introTicks;
    /**
     * Shown in panel column 0 by state 29.
     */
    public static int bonusRound;
    public static int roundNumber;
    public static String overlayText;
    /**
     * Numbers of the state 29 sequence; dartCount entries are in use, and consecutive entries
     * always differ.
     */
    public static int[] targetSeq;
    public static int dartCount;
    /**
     * Sequence entry shown next in state 29; nextSeqTime is the stateTicks value at which it
     * advances, and seqInterval the gap.
     */
    public static int seqIdx;
    /**
     * When set, state 29 starts a new round and adds one number to the sequence.
     */
    public static boolean nextRoundReady;
    public static int seqInterval;
    public static int nextSeqTime;
    /**
     * In solo games, state 2 accepts steering only while this is 0.
     */
    public static int inputLock;
    public static boolean isBonusLevel;
    /**
     * Overlay menus drawn over the current state without changing it; while any is open,
     * updateState pauses and handleInput serves only that menu.
     */
    public static boolean pauseOpen;
    public static boolean quitOpen;
    public static boolean rulesOpen;
    public static String[] menuTitles;
    /**
     * Rows of the tally screen, {label, value}; rowIdx points at the last filled row.
     */
    public static String[][] resultRows;
    /**
     * The two centred lines of the leg result and match result screens.
     */
    public static String[] turnDisplay;
    public static int rowIdx;
    /**
     * Last level seen; a change starts the flashTicks highlight of flashLen ticks.
     */
    public static int lastRank;
    public static int flashTicks;
    public static final int flashLen;
    public static final int stageNameY;
    public static final int stageInfoY;
    /**
     * When set, randomAim uses a scatter of 1 whatever the spread; the throw states reset it to
     * false.
     */
    public static boolean forceSingle;

    // endregion

    static
    {
        // measure how many ticks a dart needs to fall back to its start height
        railPos = 0;
        railVel = -1280;
        flightTotal = -1;
        // Height after n ticks is -1280n + 64n(n - 1): it is exactly 0 after 21 ticks and first
        // positive after 22. Because flightTotal starts at -1, the loop leaves 21, the same tick
        // count advanceDart needs with the same launch values.
        while (railPos <= 0)
        {
            railPos += railVel;
            railVel += 128;
            flightTotal++;
        }
        ringRadius = new int[] { 320, 640, 2944, 3392, 4928, 5248 };
        ringRadiusSq = new int[ringRadius.length];
        for (int ring = 0; ring < ringRadius.length; ring++)
        {
            // Squares are taken once here so scoreAt can classify by distance with integer
            // compares only.
            ringRadiusSq[ring] = ringRadius[ring] * ringRadius[ring];
        }
        sectorOrder = new int[] { 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5, 20, 1, 18, 4, 13, 6 };
        sectorDirs = new int[] { 987, 156, 891, 453, 707, 707, 453, 891, 156, 987, -156, 987, -453, 891, -707, 707, -891, 453,
            -987, 156, -987, -156, -891, -453, -707, -707, -453, -891, -156, -987, 156, -987, 453, -891, 707, -707,
            891, -453, 987, -156 };
        sectorAngles = new int[] { 410, 77, 128, 461, 358, 0, 179, 230, 307, 26, 256, 333, 486, 282, 51, 205, 102, 435, 154, 384 };
        dartScores = new int[] { 60, 57, 54, 51, 50, 48, 45, 42, 40, 39, 38, 36, 34, 33, 32, 30, 27, 28, 26, 25, 24, 22, 21, 20,
            19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
        maxScoreTier = new int[] { 50, 110, 170 };
        unfinishableScores = new int[][] { null, { 109, 108, 106, 105, 103, 102, 99 }, { 169, 168, 166, 165, 163, 162, 159 } };
        lastDistSq = new int[2];
        pendingHit = false;
        targetNums = new int[3];
        legsWon = new int[2];
        dartsThrown = new int[2];
        currentTarget = new int[2];
        progress = new int[2];
        panelColors = new int[][] { { 67429, 7065086, 39423 }, { 1127236, 5605529, 7838139 }, { 6684672, 16733525, 16746632 },
            { 666186, 666186, 7838139 }, { 2245717, 6724010, 8956620 }, { 4644, 32510, 4765951 },
            { 15888, 3333632, 3733760 }, { 4727296, 16744448, 16744448 }, { 0, 0, 4765951 } };
        cellColorIdx = new int[][] { { 7, 8, 8, 8 }, { 7, 6, 6 }, { 7, 6, 6, 6, 8 } };
        rowLayout = new int[][] { { 32768, 1, 378, 1, 379, 1 }, { 32768, 1, 378, 1, 379, 1 }, { 32768, 1, 378, 1, 379, 1 },
            { 32768, 1, 378, 1, 413, 1, 379, 1 }, { 32768, 1, 378, 1, 374, 1 }, { 32768, 1, 378, 1, 377, 1, 379, 1 },
            { 32768, 1, 378, 1, 374, 1, 379, 1 }, { 32768, 1, 378, 1, 375, 1, 376, 1 }, { 32768, 1, 378, 1, 379, 1 },
            { 32768, 1, 393, 1, 379, 1 }, { 32768, 1, 376, 1, 379, 1 }, { 32768, 1, 376, 1, 379, 1 }, { 32768, 1, 379, 1 },
            { 32768, 1, 376, 1, 379, 1 }, { 32768, 1, 376, 1, 379, 1 }, { 32768, 1, 393, 1, 379, 1 },
            { 32768, 1, 393, 1, 454, 1 }, { 32768, 1, 376, 1, 379, 1 }, { 32768, 1, 376, 1, 379, 1 } };
        rowTextIds = new int[][] { { 402, 378, 379 }, { 402, 378, 379 }, { 402, 378, 379 }, { 402, 378, 413, 379 }, { 402, 378, 374 },
            { 402, 378, 377, 379 }, { 402, 378, 374, 379 }, { 402, 378, 375, 376 }, { 402, 378, 379 }, { 401, 393, 379 },
            { 401, 376, 379 }, { 401, 376, 379 }, { 401, 379 }, { 401, 376, 379 }, { 401, 376, 379 }, { 401, 393, 379 },
            { 401, 393, 454 }, { 401, 393, 379 }, { 401, 393, 379 } };
        colWidths = new int[5];
        colCenters = new int[5];
        colX = new int[5];
        rowLocked = new boolean[2];
        targetSeen = new boolean[3];
        popupLines = new String[3];
        // Half a second in ticks; drawHud flashes a new popup only within this window.
        flashTime = Main.ticksPerSecond / 2;
        roundNames = new String[2];
        roundScores = new String[2];
        animTime = 0;
        shakeTimers = new int[4];
        shakeOffX = new int[4];
        shakeOffY = new int[4];
        maxScoreStreak = new int[2];
        maxScoreTexts = new String[2];
        // Stage names sit at a fixed text index plus StageMenu.rewardCount.
        menuBase = 93 + StageMenu.rewardCount;
        // Every spark starts free (age -1), so the first state 9 frame that draws sparks seeds all
        // eight.
        sparks = new int[][] { { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 },
            { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, -1 } };
        sparkOrigins = new short[][] { { 0, 120 }, { 0, 120 }, { 160, 0 }, { 160, 0 }, { 320, 120 }, { 320, 120 }, { 160, 240 }, { 160, 240 } };
        sparkRandomAxes = new boolean[][] { { false, true }, { false, true }, { true, false }, { true, false }, { false, true }, { false, true },
            { true, false }, { true, false } };
        holdTime = 4 * Main.ms_iMillisPerTick / 2;
        wobbleTime = 0;
        wobbleSprites = new int[] { 182, 182, 182, 182, 183, 183, 183, 183, 184, 184, 184, 184, 183, 183, 183, 183 };
        wobbleIdx = 0;
        stageIcons = new int[] { 32, 32, 32, 32, 32, 32, 32, 32 };
        singleCell = new short[1];
        playerNames = new String[2];
        playerSubNames = new String[2];
        nameX = new int[2];
        nameY = new int[2];
        cellSprites = new short[4][1];
        cellBaseIds = new short[] { 470, 471, 469, 472 };
        speechPlayed = new boolean[cellBaseIds.length];
        speechCurve = new byte[] { 0, 1, 3, 6, 9, 12, 14, 15, 16, 16, 16, 15, 14, 12, 9, 6, 3 };
        infoLines = new String[4];
        infoWidths = new int[4];
        // Example: skill 0 gives a computer spread between 896 and 3199 board units; the last row
        // narrows it to 256..639.
        tierData = new int[][] { { 896, 3200, 50 }, { 768, 2560, 50 }, { 704, 2048, 50 }, { 640, 1600, 50 }, { 512, 1280, 50 },
            { 384, 960, 50 }, { 256, 640, 50 } };
        stageOpponents = new byte[][] { { 5, 3, 0 }, { 2, 6, 1 }, { 7, 0, 2 }, { 1, 5, 6 }, { 2, 0, 3 }, { 7, 5, 8 } };
        startTable = new int[][] { { 832, -108, 960 }, { 640, -96, 960 }, { 640, -106, 960 }, { 512, -42, 960 }, { 384, -64, 960 } };
        // Depends on Gfx.spriteInfo, so Gfx must be initialised before this class is first used.
        dartOffsetY = Gfx.spriteInfo[24][6] - 26;
        landedXs = new int[12];
        landedYs = new int[12];
        landedSides = new int[12];
        menuIdBytes = new byte[] { -1, 0, 1, 2, -1, 3 };
        titleBarH = Gfx.spriteInfo[21][4];
        titleBarHalf = titleBarH / 2;
        hintSprites = new short[][] { { 387 } };
        pauseItems = new short[][] { { 180 }, { 370 }, { 174, 173 }, { 171, 172 }, { 368 } };
        exitSprites = new short[][] { { 170 }, { 169 } };
        rulesSprites = new short[][] { { 425 }, { 425 }, { 431 }, { 432 }, { 426 }, { 427 }, { 428 }, { 430 }, { 425 }, { 434 }, { 435 }, { 436 }, { 437 },
            { 520 }, { 521 }, { 522 }, { 523 }, { 524 }, { 525 }, { 424 } };
        // Line step for the rules text, two pixels tighter than the font.
        lineH = Gfx.fontHeights[1] - 2;
        stepBonuses = new byte[] { 1, 2, 3, 10, 25 };
        prizeValues = new short[] { 100, 250, 400, 800, 1000, 2000, 0 };
        stagePrizes = new short[] { 1000, 1500, 2000, 2500, 3000, 4000, 5000, 0 };
        shotBonusText = new String[5];
        bonusPercents = new int[] { 150, 100, 75, 50, 25 };
        bonusLabels = new String[] { " x 1.5", " x 1", " x 0.75", " x 0.5", " x 0.25" };
        // The + binds tighter than >>, so each entry is the midpoint of two ring edges: (2944 +
        // 3392) >> 1 = 3168 and (4928 + 5248) >> 1 = 5088.
        snapRadii = new int[] { 0, ringRadius[2] + ringRadius[3] >> 1, ringRadius[4] + ringRadius[5] >> 1 };
        spriteIds = new short[] { 1, 23, 3, 4, 5, 6, 8, 18, 7, -1, 20, 22, 27, 59, 61, 63, 73, 38, -2, -1, -1, -1, -1 };
        visitCounts = new byte[2];
        gotTriple = false;
        gotDouble = false;
        gotBull = false;
        // Entry roundIdx is the number played in that type 6 round.
        roundTargets = new byte[] { 20, 13, 2, 7, 14, 14 };
        targetList = new byte[] { 15, 16, 17, 18, 19, 20 };
        targetValues = new byte[] { 15, 16, 17, 18, 19, 20 };
        targetCounts = new byte[] { 0, 0, 0, 0, 0, 0 };
        totalScores = new int[2];
        targetsText = "TARGETS: 15,16,17,18,19,20";
        bullCounts = new byte[2];
        ringHits = new byte[2];
        targetSeq = new int[20];
        isBonusLevel = false;
        pauseOpen = false;
        quitOpen = false;
        rulesOpen = false;
        menuTitles = new String[2];
        resultRows = new String[6][2];
        turnDisplay = new String[2];
        // Three seconds in ticks for the level-up highlight.
        flashLen = Main.ticksPerSecond * 3;
        // Stage name and stage info lines are centred as a pair around y 114.
        stageNameY = (229 - Gfx.fontHeights[0]) / 2;
        stageInfoY = (229 + Gfx.fontHeights[0]) / 2;
    }

    // region Module functions

    public static void requestState(int state)
    {
        // Only records the wish; the switch and the state's setup happen at the start of the next
        // updateState, so several calls within one tick leave only the last request.
        pendingState = state;
        stateChanged = true;
    }

    /**
     * Starts a match from the menu selections: it picks the mode, difficulty, characters and
     * names, builds the physics values, and requests the stage intro (8) or the match setup (10).
     * Nothing else here may run before it.
     */
    public static void enterState()
    {
        // Every Main.previousMode other than 2 means mode 3; inside Main.previousMode 2, StageMenu.menuState
        // picks 0, 2 or 1.
        gameMode = 3;
        if (Main.previousMode == 2)
        {
            gameMode = 1;
            if (StageMenu.menuState == 3)
            {
                gameMode = 0;
            }
            else if (StageMenu.menuState == -1)
            {
                gameMode = 2;
            }
        }
        gameType = GameFlow.ms_gameType;
        Main.setTicksPerSecond(30);
        finalStageDone = false;
        // A stage score of 100 or more marks that stage as done; the same rule is used for
        // stageDone below.
        if (StageMenu.rewardProgress[4] >= 100)
        {
            finalStageDone = true;
        }
        stageKind = 6;
        levelIdx = 0;
        stepIdx = 0;
        if (gameMode == 0)
        {
            stageKind = StageMenu.rewardList[StageMenu.selectedReward];
            // A stage score stores 100 for done plus the match reached, so % 100 recovers the
            // match index: a score of 101 would resume at match 1.
            levelIdx = StageMenu.rewardProgress[stageKind] % 100;
            stepIdx = StageMenu.cellValues[stageKind];
            scoreAcc = 0;
            // Bonus points carried from earlier matches of this stage only count once a match has
            // been won.
            if (levelIdx > 0)
            {
                scoreAcc = StageMenu.rewardValues[stageKind];
            }
            stageDone = false;
            if (StageMenu.rewardProgress[stageKind] >= 100)
            {
                stageDone = true;
            }
        }
        else if (gameMode == 1)
        {
            stepIdx = StageMenu.assignments[StageMenu.chosenStage][0];
        }
        else if (gameMode == 2)
        {
            stepIdx = StageMenu.rank;
        }
        else if (gameMode == 3)
        {
            stepIdx = GameFlow.ms_heroStats[GameFlow.slot_B][4];
        }
        // skill is kept apart from stepIdx because state 8 reloads it per stage match.
        skill = stepIdx;
        p2Enabled = true;
        if ((gameMode == 2 || gameMode == 3) && GameFlow.ms_playerCount == 2)
        {
            p2Enabled = false;
        }
        // Types 9 to 18 are the solo challenges.
        if (gameType != 9 && gameType != 10 && gameType != 11 && gameType != 12 && gameType != 13 && gameType != 14 && gameType != 15 && gameType != 16 && gameType != 17 && gameType != 18)
        {
            soloGame = false;
        }
        else
        {
            soloGame = true;
        }
        winTarget = 1;
        if (gameMode == 0)
        {
            winTarget = 2;
        }
        else if (gameMode == 3)
        {
            winTarget = GameFlow.ms_legsToWin;
        }
        playerCharacter = StageMenu.playerCharacter;
        if (gameMode == 3)
        {
            playerCharacter = GameFlow.slot_A;
        }
        opponentCharacter = StageMenu.characterIndex;
        if (gameMode == 3)
        {
            opponentCharacter = GameFlow.slot_B;
        }
        if (gameMode == 2)
        {
            opponentCharacter = StageMenu.offerCharacter;
        }
        if (isBonusLevel)
        {
            opponentCharacter = 9;
        }
        // Each character owns five consecutive speech cell ids, so adding character * 5 selects
        // the opponent's version of the four reaction cells.
        Main.setScreen((byte) 3);
        for (int cell = 0; cell < cellSprites.length; cell++)
        {
            cellSprites[cell][0] = (short) (cellBaseIds[cell] + opponentCharacter * 5);
        }
        // Name anchor = 298 minus the character's icon offset plus its sprite table offset,
        // repeated in state 8 when the opponent changes.
        nameX[0] = 298 - GameFlow.ms_heroIconOffsets[playerCharacter][0] + Gfx.spriteInfo[31 + playerCharacter][5];
        nameX[1] = 298 - GameFlow.ms_heroIconOffsets[opponentCharacter][0] + Gfx.spriteInfo[31 + opponentCharacter][5];
        nameY[0] = 22 - GameFlow.ms_heroIconOffsets[playerCharacter][1] + Gfx.spriteInfo[31 + playerCharacter][6];
        nameY[1] = 22 - GameFlow.ms_heroIconOffsets[opponentCharacter][1] + Gfx.spriteInfo[31 + opponentCharacter][6];
        playerSubNames[0] = "";
        playerSubNames[1] = "";
        if (gameMode == 3)
        {
            playerNames[0] = Main.strings[384];
            playerNames[1] = Main.strings[386];
            if (gameMode == 3 && GameFlow.ms_playerCount == 2)
            {
                playerNames[1] = Main.strings[385];
            }
        }
        else if (gameMode == 0 || gameMode == 1 || gameMode == 2)
        {
            playerNames[0] = GameFlow.ms_playerName;
            playerNames[1] = Main.strings[32 + opponentCharacter];
        }
        // Seeding from the clock makes the computer's scatter, the type 5 targets and the
        // challenge sequences differ between matches.
        Device.rng.setSeed(System.currentTimeMillis());
        // The spread values must exist before state 1 copies them into the active set.
        initSpread();
        stateChanged = false;
        pauseOpen = false;
        quitOpen = false;
        rulesOpen = false;
        // Stage mode first plays the opponent intro (8, then 9), which leads to setup state 10;
        // the other modes go to setup directly.
        if (gameMode == 0)
        {
            requestState(8);
            return;
        }
        requestState(10);
    }

    /**
     * Loads the spread physics from startTable row 0 for both sides and works out the peak the
     * bounce reaches, using the same per-tick integration as advanceSpread. It also derives
     * powerPos from row 3.
     */
    public static void initSpread()
    {
        playerKick = startTable[0][0];
        playerAccel = startTable[0][1];
        playerSpreadMin = startTable[0][2];
        cpuKick = startTable[0][0];
        cpuAccel = startTable[0][1];
        cpuSpreadMin = startTable[0][2];
        int velocity = playerKick;
        playerSpreadMax = playerSpreadMin;
        // With kick 832, accel -108 and min 960, velocity steps 724, 616, ..., 76, -32 are added,
        // so playerSpreadMax = 960 + 2768 = 3728.
        while (velocity > 0)
        {
            velocity += playerAccel;
            playerSpreadMax += velocity;
        }
        cpuSpreadMax = playerSpreadMax;
        int step = startTable[3][0];
        powerPos = startTable[3][2];
        while (step > 0)
        {
            step += startTable[3][1];
            powerPos += step;
        }
        // Row 3 integrates from 960 with step 512 and accel -42 to 3794, giving (3794 + 1280) * 85
        // / 6400 * 2 + 11 = 67 * 2 + 11 = 145.
        powerPos = (powerPos + 1280) * 85 / 6400 * 2 + 11;
    }

    public static int pickOpponent()
    {
        int found = 0;
        for (int entry = 0; entry < GameFlow.ms_heroStats.length; entry++)
        {
            if (GameFlow.ms_heroStats[entry][4] == StageMenu.rank)
            {
                found = entry;
                break;
            }
        }
        // The opponent is the first character whose skill is the player's rank, or at random the
        // next one when it has the same skill.
        if (found < GameFlow.ms_heroStats.length - 1 && GameFlow.ms_heroStats[found + 1][4] == StageMenu.rank)
        {
            found += Device.random(2);
        }
        return found;
    }

    /**
     * Sets shotDX/shotDY to the point at distance radius along the centre line of sector index.
     * (index + 1) * 512 / 20 falls halfway between border index and border index + 1: index 0
     * gives 25 of 512 steps, about 18 degrees.
     */
    private static void stepTarget(int index, int radius)
    {
        int angle = (index + 1) * 512 / 20 % 512;
        int distance = radius;
        // During the bull-off the computer's point is pulled to a quarter of the distance, toward
        // the bull.
        if (tieBreak && !isPlayerTurn())
        {
            distance /= 4;
        }
        // The table at angle + 128 (a quarter turn) gives the x component, and the shift by 14
        // removes the table's fixed-point scale, which randomAim also assumes.
        shotDX = Gfx.sinTable[(128 + angle) % 512] * distance >> 14;
        shotDY = Gfx.sinTable[angle % 512] * distance >> 14;
    }

    // Rebuild the sprite-id list for the current scene and flush it.
    private static void setupSprites()
    {
        // Clears the optional slots counted from the end before each mode fills in its own.
        spriteIds[spriteIds.length - 5] = -1;
        spriteIds[spriteIds.length - 4] = -1;
        spriteIds[spriteIds.length - 2] = -1;
        spriteIds[spriteIds.length - 1] = -1;
        // Character sprites come from their Gfx.spriteInfo rows; slot 9 holds the human's character and
        // the last slot the opponent's.
        spriteIds[9] = Gfx.spriteInfo[31 + playerCharacter][0];
        spriteIds[spriteIds.length - 1] = Gfx.spriteInfo[31 + opponentCharacter][0];
        // Cell 8's setting depends on whether the opponent is character 8.
        spriteCfg = new byte[] { -1, (byte) (opponentCharacter == 8 ? 6 : 5) };
        spriteIds[3] = 4;
        if (gameMode == 0)
        {
            spriteIds[3] = -1;
            spriteIds[spriteIds.length - 4] = (short) stageIcons[activeIdx];
            spriteIds[spriteIds.length - 5] = (short) (activeIdx == 0 ? 41 : -1);
            spriteIds[spriteIds.length - 3] = -1;
            spriteIds[15] = 63;
        }
        if (gameMode != 1 && gameMode != 2)
        {
            if (gameMode == 0)
            {
                spriteIds[spriteIds.length - 2] = 28;
                Gfx.loading = true;
                Gfx.fillRight = false;
            }
            else if (gameMode == 3)
            {
                spriteIds[spriteIds.length - 2] = 29;
                spriteIds[15] = 64;
                Gfx.loading = true;
                Gfx.fillRight = false;
            }
        }
        else
        {
            spriteIds[spriteIds.length - 2] = 26;
            spriteIds[spriteIds.length - 4] = 0;
            Gfx.loading = true;
            Gfx.fillRight = false;
            spriteIds[15] = 64;
        }
        // The list must be handed to Gfx before the cells are configured, and flush follows both;
        // state 25 repeats the same order.
        Gfx.requestImages(spriteIds);
        if (gameMode == 0)
        {
            Gfx.setCell(28, new byte[] { menuIdBytes[activeIdx] });
            Gfx.setCell(63, new byte[] { menuIdBytes[activeIdx] });
        }
        Gfx.setCell(8, spriteCfg);
        Gfx.finishLoading();
    }

    /**
     * Applies a requested state: it records the previous state, resets the state counters, and
     * runs the one-time setup of the new state. Many setups immediately request the next state, so
     * one tick can chain several screens.
     */
    private static void changeState(int state)
    {
        // Clears any text layout left over from the previous screen.
        Gfx.textLines = null;
        // Requests for 15 and 16 change nothing here; the pause and quit menus open through the
        // pauseOpen and quitOpen flags instead.
        if (state != 16 && state != 15)
        {
            try
            {
                // Held non-zero during setup so updateState, handleInput and draw keep away from
                // half-built state.
                transitionDepth++;
                previousState = currentState;
                currentState = state;
                pendingState = state;
                stateFrame = 0;
                drawFrame = 0;
                stateChanged = false;
                switch (state)
                {
                    // Leg start: it flips who begins, clears per-leg counters and banners, resets
                    // the scores and requests the first turn.
                    case 0:
                    {
                        Sound.stop();
                        rulesReady = true;
                        // startPlayer is 1 after match setup, so the first leg starts with side 0,
                        // the next with side 1, and so on.
                        startPlayer = 1 - startPlayer;
                        dartsThrown[1] = 0;
                        dartsThrown[0] = 0;
                        currentPlayer = startPlayer;
                        camY = 0;
                        camX = 0;
                        // legCount goes from -1 to 0 on the first leg, which also lets resetScores
                        // clear the legs column.
                        legCount++;
                        roundCount = 0;
                        maxScoreStreak[1] = 0;
                        maxScoreStreak[0] = 0;
                        drawBanner(null, 0, 1);
                        popupFlash = false;
                        popupStop = false;
                        popupActive = false;
                        resetScores();
                        requestState(1);
                        introShown = false;
                        legOpen = true;
                        turnValid = true;
                        speechActive = false;
                        speechTicks = 0;
                        // Every reaction speech may play again once in the new leg.
                        for (int cell = 0; cell < cellBaseIds.length; cell++)
                        {
                            speechPlayed[cell] = false;
                        }
                        if (GameFlow.ms_playerCount == 2 && popupActive)
                        {
                            showPopup("", null, null, false, false, 1 * Main.ticksPerSecond);
                        }
                        break;
                    }
                    // Turn start: three darts, a cleared turn tally, and per-type preparation.
                    case 1:
                        shotsLeft = 3;
                        turnPoints = 0;
                        landedCount = 0;
                        aimY = 0;
                        aimX = 0;
                        streak = 0;
                        turnValid = true;
                        drift = 0;
                        // The first turn after the bull-off wipes what the bull-off drew into the
                        // panel; statsDone keeps this to once.
                        if (!tieBreak && !statsDone)
                        {
                            resetScores();
                            statsDone = true;
                        }
                        if (gameType != 0 && gameType != 1)
                        {
                            // Type 7 moves both side's target (the hole) and the displayed column
                            // on by one and remembers the score to add strokes to.
                            if (gameType == 7)
                            {
                                altRef = rowValues[3][currentPlayer];
                                currentTarget[currentPlayer]++;
                                rowValues[2][currentPlayer]++;
                                drawBar(2, currentPlayer, null, rowValues[2][currentPlayer] + 1);
                            }
                            else if (gameType == 5)
                            {
                                if (tieBreak)
                                {
                                    pageText = null;
                                }
                                else
                                {
                                    // Three distinct numbers from 1 to 20 by redrawing on repeats.
                                    targetNums[0] = Math.abs(Device.rng.nextInt()) % 20 + 1;
                                    do
                                    {
                                        targetNums[1] = Math.abs(Device.rng.nextInt()) % 20 + 1;
                                    } while (targetNums[0] == targetNums[1]);
                                    do
                                    {
                                        targetNums[2] = Math.abs(Device.rng.nextInt()) % 20 + 1;
                                    } while (targetNums[0] == targetNums[2] || targetNums[1] == targetNums[2]);
                                    pageText = Main.strings[380] + targetNums[0] + " - " + targetNums[1] + " - " + targetNums[2];
                                }
                                // roundCount rises on every handover, so counts 0 and 1 show round
                                // 1, 2 and 3 show round 2.
                                rowValues[2][0] = roundCount / 2 + 1;
                                rowValues[2][1] = roundCount / 2 + 1;
                                for (int player = 0; player < 2; player++)
                                {
                                    drawBar(2, player, null, roundCount / 2 + 1);
                                }
                            }
                        }
                        else
                        {
                            // Remaining score at turn start, used to undo a bust and to measure
                            // the turn total.
                            refScore = rowValues[2][currentPlayer];
                        }
                        // In the bull-off the second thrower gets one dart, and landedCount starts
                        // at 1 so the first thrower's dart stays drawn.
                        if (tieBreak && currentPlayer == 1)
                        {
                            shotsLeft--;
                            landedCount++;
                        }
                        // Side 0 always uses the player set, side 1 the cpu set; both are equal
                        // after initSpread.
                        if (currentPlayer == 0)
                        {
                            spreadMin = playerSpreadMin;
                            spreadMax = playerSpreadMax;
                            spreadKick = playerKick;
                            spreadAccel = playerAccel;
                        }
                        else
                        {
                            spreadMin = cpuSpreadMin;
                            spreadMax = cpuSpreadMax;
                            spreadKick = cpuKick;
                            spreadAccel = cpuAccel;
                        }
                        requestState(2);
                        break;
                    // Aiming begins. Wrapping landedCount keeps its index within one turn's three
                    // slots.
                    case 2:
                    {
                        landedCount %= 3;
                        aimSettled = false;
                        aimLocked = false;
                        // A throw cancelled from state 3 comes back here and keeps its timer,
                        // bounce count and drift, so a cancel buys no time.
                        if (previousState != 3)
                        {
                            bounces = 0;
                            drift = 0;
                            timerMax = 5 * Main.ticksPerSecond;
                            timerTicks = 0;
                        }
                        // Type 5 shows only the targets still ahead: with 3 darts left all three
                        // numbers, with 2 the last two, and with 1 only the third.
                        if (gameType == 5 && pageText != null)
                        {
                            pageText = Main.strings[380];
                            if (shotsLeft > 2)
                            {
                                pageText = pageText + targetNums[0] + " - ";
                            }
                            if (shotsLeft > 1)
                            {
                                pageText = pageText + targetNums[1] + " - ";
                            }
                            pageText = pageText + targetNums[2];
                            showPopup(pageText, null, null, false, false, 10000 * Main.ticksPerSecond);
                        }
                        // On a computer turn, chooseThrow places the aim; from the second dart on
                        // the throw starts at once, while the first dart waits one second in
                        // updateState. A -1 return means chooseThrow already asked to end the
                        // turn.
                        if (!isPlayerTurn() && chooseThrow() != -1 && shotsLeft != 3)
                        {
                            requestState(3);
                        }
                        break;
                    }
                    case 3:
                    {
                        forceSingle = false;
                        // The human starts the spread bounce from spreadMin, and the camera eases
                        // toward the aim before the ring appears.
                        if (isPlayerTurn())
                        {
                            stickY = 0;
                            stickX = 0;
                            int viewX = aimX * 85 / 6400;
                            int viewY = aimY * 85 / 6400;
                            camX = (camX + viewX / 3) / 2;
                            camY = (camY + viewY / 3) / 2;
                            resetSpread();
                            break;
                        }
                        int low = tierData[skill][0];
                        int high = tierData[skill][1];
                        // The computer skips the bounce: a spread from the skill range is drawn at
                        // random, scattered at once and thrown.
                        spread = low + Math.abs(Device.rng.nextInt() % (high - low));
                        randomAim();
                        requestState(4);
                        break;
                    }
                    // Launch: the landing point is already fixed, so it is scored now, while the
                    // flight is only drawn.
                    case 4:
                    {
                        int bust = 0;
                        if (!tieBreak)
                        {
                            dartsThrown[currentPlayer]++;
                        }
                        resetFlight(aimX);
                        shotsLeft--;
                        if (sprayRadius == 1)
                        {
                            sparkPhase = Math.abs(Device.rng.nextInt() % 512);
                            Device.vibrate(150);
                        }
                        // scoreAt runs twice on the same point; both calls give the same packed
                        // value, split into number and flag bits.
                        hitScore = scoreAt(landX, landY) & 0xff;
                        hitFlags = scoreAt(landX, landY) & 0xf00;
                        // Score bonuses only for the human's darts outside modes 2 and 3 and
                        // outside the bull-off; remaining is what would be left after this dart,
                        // and type 2 uses 2 so it never counts as a bust.
                        if (gameMode != 3 && isPlayerTurn() && !tieBreak && gameMode != 2)
                        {
                            int remaining;
                            if (gameType == 2)
                            {
                                remaining = 2;
                            }
                            else if (gameType == 12)
                            {
                                remaining = rowValues[1][currentPlayer] - hitScore;
                            }
                            else
                            {
                                remaining = rowValues[2][currentPlayer] - hitScore;
                            }
                            // Accuracy from the spread at release: with min 960 and max 3728, (961
                            // * 11) / 3728 = 2 gives 10 points, while a spread near the peak gives
                            // 11 and so 1 point.
                            int accuracy = 12 - (1 + spread) * 11 / spreadMax;
                            // The multiplier uses the streak before this dart, because the streak
                            // is updated below.
                            StageMenu.score += accuracy * stepBonuses[streak];
                            scoreTotal += accuracy * stepBonuses[streak];
                            scoreAcc += accuracy * stepBonuses[streak];
                            // Same bust rule as scoreDart: below zero, a remainder of 1, or
                            // reaching zero without a double; a bust earns no popup bonus.
                            if (remaining < 0 || remaining == 1 || remaining == 0 && (hitFlags & 0x100) == 0)
                            {
                                bust = 1;
                            }
                            if (bust == 0)
                            {
                                int lines = 0;
                                String first = null;
                                String second = null;
                                // A perfect release extends the streak, and anything else restarts
                                // it.
                                if (sprayRadius == 1)
                                {
                                    streak++;
                                }
                                else
                                {
                                    streak = 0;
                                }
                                if (streak > 1)
                                {
                                    first = shotBonusText[streak] + accuracy + "x" + stepBonuses[streak];
                                    lines++;
                                }
                                // On the last dart, a turn worth at least 25 adds the flat bonus
                                // stepBonuses[4] as well.
                                if (shotsLeft == 0 && refScore - remaining >= 25)
                                {
                                    if (lines == 0)
                                    {
                                        first = shotBonusText[4];
                                    }
                                    else
                                    {
                                        second = shotBonusText[4];
                                    }
                                    lines++;
                                    StageMenu.score += stepBonuses[4];
                                    scoreTotal += stepBonuses[4];
                                    scoreAcc += stepBonuses[4];
                                }
                                if (lines > 0)
                                {
                                    showPopup(first, second, null, true, true, Main.ticksPerSecond * 3 / 2);
                                }
                            }
                        }
                        if (GameFlow.ms_playerCount == 2 && popupActive)
                        {
                            showPopup("", null, null, false, false, 1 * Main.ticksPerSecond);
                        }
                        // A perfect release by side 0 that finishes a type 0/1 leg on a double or
                        // the bull plays the close-up (state 5) before the dart lands.
                        if ((gameType == 1 || gameType == 0) && currentPlayer == 0 && sprayRadius == 1 && rowValues[2][currentPlayer] - hitScore == 0
                            && ((hitFlags & 0x100) != 0 || hitScore == 50))
                        {
                            closeUp = true;
                            Device.rightSoftKey = 0;
                            popupFlash = false;
                            pendingHit = true;
                            requestState(5);
                        }
                        if (Main.dartSound && sprayRadius == 1)
                        {
                            Main.buzz();
                        }
                        break;
                    }
                    // The close-up sprite starts at the screen centre and drifts left in draw
                    // until updateState sees x below 100.
                    case 5:
                        spriteX = 160;
                        spriteY = 120;
                        break;
                    case 6:
                        // Board units are turned into pixels; the y includes the sprite's anchor
                        // offset so the tip sits on the landing point.
                        landedXs[landedCount] = landX * 85 / 6400;
                        landedYs[landedCount] = landY * 85 / 6400 + dartOffsetY;
                        landedSides[landedCount] = currentPlayer;
                        lastLandX = landedXs[landedCount];
                        lastLandY = landedYs[landedCount];
                        // keep landed darts sorted by height so they overlap correctly
                        for (int slot = landedCount - 1; slot >= 0; slot--)
                        {
                            if (landedYs[slot] > landedYs[slot + 1])
                            {
                                int swapY = landedYs[slot];
                                landedYs[slot] = landedYs[slot + 1];
                                landedYs[slot + 1] = swapY;
                                int swapX = landedXs[slot];
                                landedXs[slot] = landedXs[slot + 1];
                                landedXs[slot + 1] = swapX;
                                int swapSide = landedSides[slot];
                                landedSides[slot] = landedSides[slot + 1];
                                landedSides[slot + 1] = swapSide;
                            }
                        }
                        landedCount++;
                        // Scoring runs only now that the dart is on the board, so the panel
                        // updates as it lands.
                        scoreDart();
                        break;
                    // Stage intro: it picks this match's opponent and rebuilds everything derived
                    // from the opponent before the screen appears.
                    case 8:
                        Sound.stop();
                        activeIdx = stageKind;
                        opponentCharacter = stageOpponents[stageKind][levelIdx];
                        // A clash with the human's own character is replaced by character 9.
                        if (opponentCharacter == playerCharacter)
                        {
                            opponentCharacter = 9;
                        }
                        nameX[0] = 298 - GameFlow.ms_heroIconOffsets[playerCharacter][0] + Gfx.spriteInfo[31 + playerCharacter][5];
                        nameX[1] = 298 - GameFlow.ms_heroIconOffsets[opponentCharacter][0] + Gfx.spriteInfo[31 + opponentCharacter][5];
                        nameY[0] = 22 - GameFlow.ms_heroIconOffsets[playerCharacter][1] + Gfx.spriteInfo[31 + playerCharacter][6];
                        nameY[1] = 22 - GameFlow.ms_heroIconOffsets[opponentCharacter][1] + Gfx.spriteInfo[31 + opponentCharacter][6];
                        skill = stepIdx;
                        for (int cell = 0; cell < cellSprites.length; cell++)
                        {
                            cellSprites[cell][0] = (short) (cellBaseIds[cell] + opponentCharacter * 5);
                        }
                        setupSprites();
                        drawBanner(null, 1, 0);
                        fadeHold = true;
                        fadeC = 256;
                        fadeB = 256;
                        fadeA = 256;
                        // Two title lines: the stage name and the match number within it.
                        menuTitles[0] = Main.strings[menuBase + stageKind];
                        menuTitles[1] = Main.strings[364 + levelIdx];
                        drawIconBanner(468 + opponentCharacter * 5, 322);
                        bannerRowY = 204;
                        Sound.stop();
                        break;
                    // Opponent info: it builds the scrolling ticker lines and the column for the
                    // opponent's three description lines.
                    case 9:
                        infoLines[0] = Main.strings[354] + ": " + GameFlow.ms_heroStats[opponentCharacter][0];
                        infoLines[1] = Main.strings[355] + ": " + Main.strings[2 + opponentCharacter * 3 + 1];
                        infoLines[2] = Main.strings[356] + ": " + Main.strings[GameFlow.ms_heroStats[opponentCharacter][3]] + ", "
                            + Main.strings[GameFlow.ms_heroStats[opponentCharacter][2]];
                        infoLines[3] = Main.strings[357] + ": " + GameFlow.ms_heroStats[opponentCharacter][1];
                        infoTotalW = 0;
                        for (int line = 0; line < infoLines.length; line++)
                        {
                            // The 20 added pixels space the ticker items; their sum is the period
                            // scrollX wraps at.
                            infoWidths[line] = Gfx.stringWidth(1, infoLines[line]) + 20;
                            infoTotalW += infoWidths[line];
                        }
                        scrollX = 0;
                        fadeHold = true;
                        fadeB = 256;
                        fadeA = 256;
                        fadeC = 0;
                        infoTextY = 71 + Gfx.fontTop[0] + (98 - 3 * Gfx.fontHeights[0]) / 2;
                        infoTextX = 80;
                        // The text column is centred at 80 unless a wider description needs 10 +
                        // width / 2 to stay on screen.
                        for (int line = 0; line < 3; line++)
                        {
                            int width = Gfx.stringWidth(0, Main.strings[2 + opponentCharacter * 3 + line]);
                            if (10 + width / 2 > infoTextX)
                            {
                                infoTextX = 10 + width / 2;
                            }
                        }
                        titleY = (71 - bannerH + Gfx.fontTop[0]) / 2;
                        break;
                    // Match setup: it resets all match counters, builds the panel, and either
                    // starts the first leg or shows the rules first.
                    case 10:
                    {
                        Sound.stop();
                        // -1 so the first leg start raises it to 0; startPlayer 1 makes that first
                        // leg flip to side 0.
                        legCount = -1;
                        startPlayer = 1;
                        camY = 0;
                        camX = 0;
                        aimY = 0;
                        aimX = 0;
                        streak = 0;
                        landedCount = 0;
                        legsWon[1] = 0;
                        legsWon[0] = 0;
                        // Types 5 and 7 and the solo challenges need no bull-off, so their real
                        // game is treated as already started.
                        statsDone = gameType == 7 || gameType == 5 || soloGame;
                        introShown = false;
                        rulesReady = false;
                        scoreTotal = 0;
                        // Two seconds expressed in ticks.
                        introTicks = Main.ticksPerSecond * 2000 / 1000;
                        overlayText = null;
                        lossCount = 0;
                        if (gameMode != 0)
                        {
                            setupSprites();
                        }
                        if (gameMode != 3 && gameType != 2)
                        {
                            playerNames[1] = Main.strings[32 + opponentCharacter];
                        }
                        GameFlow.refreshSlotImage(playerCharacter, 0);
                        GameFlow.refreshSlotImage(opponentCharacter, 1);
                        // Outside mode 3, the bonus popup texts and the level-up tracking are
                        // prepared.
                        if (gameMode != 3)
                        {
                            for (int line = 0; line < 3; line++)
                            {
                                shotBonusText[line] = Main.strings[405];
                            }
                            shotBonusText[3] = Main.strings[406] + stepBonuses[3];
                            shotBonusText[4] = Main.strings[407] + stepBonuses[4];
                            rowIdx = 0;
                            flashTicks = 0;
                            lastRank = StageMenu.rank;
                        }
                        if (gameType == 0 || gameType == 1)
                        {
                            maxScoreTexts[0] = playerNames[0] + " " + Main.strings[382];
                            maxScoreTexts[1] = playerNames[1] + " " + Main.strings[382];
                        }
                        drawBanner(null, 0, 1);
                        layoutPanel();
                        // Centres the board in the screen height above the panel and banner.
                        boardY = (240 - panelH - bannerH) / 2;
                        // For the first eight types outside mode 3, a rules page already seen is
                        // not forced again.
                        if (gameType < 9 && gameMode != 3)
                        {
                            introShown = GameFlow.ms_bRulesSeen[gameType];
                        }
                        // Straight into the leg only when there is no bull-off and the rules were
                        // seen; otherwise the rules screen (18) comes first.
                        if (introShown && statsDone)
                        {
                            requestState(0);
                            break;
                        }
                        requestState(18);
                        break;
                    }
                    // Celebration of a type 0/1 turn worth exactly 180: it resets the animation,
                    // shake slots and fades, and counts consecutive celebrations per side.
                    case 11:
                        deadlineMillis = -1L;
                        fadeB = 256;
                        fadeA = 256;
                        animAngle = 0;
                        animKind = 0;
                        animTime = 0;
                        animRadius = 200;
                        animDone = 0;
                        maxScoreStreak[currentPlayer]++;
                        animX = -480;
                        animY = 480;
                        animSpeed = 40;
                        for (int slot = 0; slot < 4; slot++)
                        {
                            shakeTimers[slot] = 0;
                            shakeOffX[slot] = 0;
                            shakeOffY[slot] = 0;
                        }
                        Device.leftSoftKey = 4;
                        Device.rightSoftKey = 0;
                        if (isPlayerTurn())
                        {
                            StageMenu.bestStreak++;
                        }
                        break;
                    // After each dart, either another dart follows, or the turn closes with a
                    // possible reaction and then passes on or ends the leg.
                    case 12:
                        if (shotsLeft > 0 && turnValid)
                        {
                            requestState(2);
                        }
                        else
                        {
                            startSpeech(currentPlayer, resultKind);
                            if (legOpen)
                            {
                                // In solo games the same side keeps throwing, so only two-side
                                // games swap sides, and only the real game counts rounds.
                                if (!soloGame)
                                {
                                    currentPlayer = 1 - currentPlayer;
                                    if (statsDone)
                                    {
                                        roundCount++;
                                    }
                                }
                                // A hot-seat game shows whose turn it is, since both sides use the
                                // same keys.
                                if (gameMode == 3 && !p2Enabled && !soloGame)
                                {
                                    turnBannerTicks = 80;
                                }
                                requestState(1);
                            }
                            else
                            {
                                // The leg is over; state 0 starts the next one.
                                requestState(0);
                            }
                        }
                        Device.leftSoftKey = 0;
                        Device.rightSoftKey = 0;
                        break;
                    // Leg result: it records wins, lays out the two scoreboard rows, and decides
                    // whether this screen waits for a key or passes on at once.
                    case 13:
                    {
                        speechActive = false;
                        if (gameMode == 0 && winner != 0)
                        {
                            lossCount++;
                        }
                        // Type 0 won by side 0 with exactly nine darts thrown counts toward
                        // StageMenu.bonusCount.
                        if (gameType == 0 && dartsThrown[0] == 9 && winner == 0)
                        {
                            StageMenu.bonusCount++;
                        }
                        fadeB = 256;
                        fadeA = 256;
                        scoreRowH = 8 + Gfx.fontHeights[0];
                        scoreRowsY = 233 - 2 * scoreRowH - 48;
                        scoreTextY = scoreRowsY + 4 + Gfx.fontTop[0];
                        scoreRowStep = scoreRowH + 7;
                        scoreTitleY = (71 - bannerH - (2 * Gfx.fontHeights[0] + 6)) / 2;
                        scoreColHalf = Gfx.stringWidth(0, playerNames[0]);
                        scoreColHalf = Math.max(scoreColHalf, Gfx.stringWidth(0, playerNames[1]));
                        // Half the scoreboard column: the wider name plus room for four wide
                        // characters, halved.
                        scoreColHalf = (scoreColHalf + Gfx.stringWidth(0, "WWWW")) / 2;
                        roundScores[0] = String.valueOf(legsWon[0]);
                        roundScores[1] = String.valueOf(legsWon[1]);
                        roundNames[0] = playerNames[0];
                        roundNames[1] = playerNames[1];
                        turnDisplay[0] = roundNames[winner];
                        if (gameMode == 2)
                        {
                            turnDisplay[1] = Main.strings[391];
                        }
                        else
                        {
                            // The second line differs depending on whether this leg also won the
                            // match.
                            turnDisplay[1] = Main.strings[legsWon[winner] == winTarget ? 396 : 395];
                        }
                        if (gameMode != 3)
                        {
                            if (winner == 0)
                            {
                                StageMenu.hitCount++;
                            }
                            else
                            {
                                StageMenu.missCount++;
                            }
                        }
                        Sound.stop();
                        Sound.play((byte) 2, false, 0);
                        drawBanner(null, 1, 0);
                        drawFrame = 1;
                        // Mode 1 goes straight to the tally, mode 3 to the final menu on a match
                        // win, and mode 2 or a decided match to the result banner. A setting of
                        // drawFrame to -1 hides this screen on the way out.
                        if (gameMode == 1)
                        {
                            requestState(21);
                            drawFrame = -1;
                            break;
                        }
                        if (gameMode == 3 && legsWon[winner] == winTarget)
                        {
                            requestState(31);
                            drawFrame = -1;
                            break;
                        }
                        // A match that is still open waits here for a key, which starts the next
                        // leg.
                        if (gameMode != 2 && legsWon[winner] != winTarget)
                        {
                            break;
                        }
                        requestState(20);
                        drawFrame = -1;
                        break;
                    }
                    case 15:
                        openPauseMenu();
                        if (previousState == 16)
                        {
                            MenuList.selected = (byte) (pauseCount - 1);
                            break;
                        }
                        if (previousState == 18)
                        {
                            MenuList.selected = 1;
                        }
                        break;
                    case 16:
                        openMenu(exitSprites, 2, 358);
                        break;
                    // Measures the rules page before state 18 draws it.
                    case 18:
                        layoutRules();
                        break;
                    // Type 7 turn ended early by choice; the turn closes after the popup in
                    // updateState.
                    case 19:
                        showPopup(playerNames[currentPlayer].toUpperCase() + Main.strings[353], null, null, false, true, Main.ticksPerSecond);
                        shotsLeft = 0;
                        break;
                    // Match result banner: solo challenges use fixed win or loss cells, and other
                    // games use the opponent's reaction cell.
                    case 20:
                        fadeC = 256;
                        fadeB = 256;
                        fadeA = 256;
                        bannerRowY = 204;
                        if (gameType != 9 && gameType != 10 && gameType != 11 && gameType != 12 && gameType != 13 && gameType != 14 && gameType != 15 && gameType != 16
                            && gameType != 17 && gameType != 18)
                        {
                            drawIconBanner((winner == 0 ? 470 : 469) + opponentCharacter * 5, 322);
                        }
                        else
                        {
                            drawIconBanner(winner == 0 ? 518 : 519, 322);
                        }
                        fadeHold = true;
                        titleY = (71 - bannerH + Gfx.fontTop[0]) / 2;
                        drawBanner(null, 1, 0);
                        if (gameMode == 1)
                        {
                            requestState(21);
                        }
                        break;
                    // Tally rows: base points, then the win bonus, then the stage completion prize
                    // where it applies, then the leg multiplier, a blank row and the total.
                    case 21:
                        tallyStep = 0;
                        rowIdx = 0;
                        flashTicks = 0;
                        lastRank = StageMenu.rank;
                        resultRows[rowIdx][0] = Main.strings[397];
                        resultRows[rowIdx][1] = String.valueOf(scoreTotal);
                        rowIdx++;
                        if (gameMode == 2)
                        {
                            resultRows[rowIdx][0] = Main.strings[392];
                            if (winner == 0)
                            {
                                // Mode 2 pays a bonus for the solo challenge, indexed by type 9
                                // onward.
                                scoreTotal += StageMenu.offerCosts[gameType - 9];
                                resultRows[rowIdx][1] = "+ " + StageMenu.offerCosts[gameType - 9];
                            }
                            else
                            {
                                resultRows[rowIdx][1] = "0";
                            }
                        }
                        else
                        {
                            resultRows[rowIdx][0] = Main.strings[464];
                            if (winner == 0)
                            {
                                scoreTotal += prizeValues[stepIdx];
                                resultRows[rowIdx][1] = "+ " + prizeValues[stepIdx];
                            }
                            else
                            {
                                resultRows[rowIdx][1] = "0";
                            }
                        }
                        // Winning the third match of a stage adds the stage prize, but only the
                        // first time the stage is completed.
                        if (gameMode == 0 && winner == 0 && levelIdx == 2)
                        {
                            rowIdx++;
                            resultRows[rowIdx][0] = Main.strings[465];
                            if (!stageDone)
                            {
                                scoreTotal += stagePrizes[stageKind];
                                resultRows[rowIdx][1] = "+ " + stagePrizes[stageKind];
                            }
                            else
                            {
                                resultRows[rowIdx][1] = "0";
                            }
                        }
                        rowIdx++;
                        // Example: 1000 points at 2-0 use index 0 and become 1500; at 2-1 index 1
                        // keeps 1000; a 0-1 loss uses index 3 and halves them. Leg differences of
                        // at most two keep the index in 0..4.
                        scoreTotal = scoreTotal * bonusPercents[2 + legsWon[1] - legsWon[0]] / 100;
                        resultRows[rowIdx][0] = Main.strings[466] + " (" + legsWon[0] + "-" + legsWon[1] + ")";
                        resultRows[rowIdx][1] = bonusLabels[2 + legsWon[1] - legsWon[0]];
                        rowIdx++;
                        resultRows[rowIdx][0] = " ";
                        resultRows[rowIdx][1] = " ";
                        rowIdx++;
                        resultRows[rowIdx][0] = Main.strings[467];
                        resultRows[rowIdx][1] = String.valueOf(scoreTotal);
                        // A won mode 1 match clears that menu entry's levels to -1.
                        if (gameMode == 1 && winner == 0)
                        {
                            for (int level = 0; level < StageMenu.assignments[StageMenu.chosenStage].length; level++)
                            {
                                StageMenu.assignments[StageMenu.chosenStage][level] = -1;
                            }
                        }
                        drawBanner(null, 1, 0);
                        // With nothing to count, the tally starts in its counting step so one key
                        // press moves on.
                        if (scoreTotal == 0)
                        {
                            tallyStep++;
                        }
                        break;
                    // Win or loss screen of a stage match, with the StageMenu strip sliding in
                    // from the saved scroll position.
                    case 22:
                        fadeHold = true;
                        fadeC = 0;
                        fadeB = 0;
                        fadeA = 0;
                        Device.leftSoftKey = 4;
                        Device.rightSoftKey = 0;
                        StageMenu.characterX = StageMenu.characterStartX;
                        StageMenu.messageVisible = true;
                        StageMenu.messageAlternative = winner == 0;
                        break;
                    case 23:
                        fadeC = 256;
                        fadeB = 256;
                        fadeA = 256;
                        break;
                    // Post-run menu: it sets up the two-item menu and drops any Loader left from
                    // an earlier pass before loading starts again.
                    case 24:
                        loadPhase = 0;
                        loadTextId = 0;
                        loadHintId = 0;
                        MenuList.setup(exitSprites, 160, 120 + Gfx.fontHeights[0] * 3, 20, 0, 2, 2, 65535, 1, 0, 0, 0, false);
                        if (loader != null)
                        {
                            loader.release();
                            loader = null;
                            System.gc();
                        }
                        Device.leftSoftKey = 1;
                        Device.rightSoftKey = 0;
                        break;
                    // Stage complete: it shows image 35 rising from below and unlocks the next
                    // level unless the stage was already done.
                    case 25:
                    {
                        spriteIds[spriteIds.length - 5] = -1;
                        spriteIds[spriteIds.length - 4] = -1;
                        spriteIds[spriteIds.length - 1] = 35;
                        spriteIds[spriteIds.length - 2] = -1;
                        Gfx.requestImages(spriteIds);
                        Gfx.setCell(8, spriteCfg);
                        Gfx.finishLoading();
                        // The image loaded for slot 35 is centred horizontally with its bottom at
                        // y 156.
                        Image image = (Image) Gfx.images[35][0];
                        imgX = (320 - image.getWidth()) / 2;
                        imgY = 156 - image.getHeight();
                        if (!stageDone)
                        {
                            // Advances StageMenu.unlockedStageCount, and draw reads the entry just before
                            // it to name what was unlocked.
                            StageMenu.stageStates[StageMenu.unlockedStageCount++] = 1;
                            StageMenu.pendingPoints++;
                            StageMenu.levelUpPending = false;
                            StageMenu.save();
                        }
                        Main.setTicksPerSecond(20);
                        break;
                    }
                    // Sequence challenge round: it resets the turn, grows the target sequence when
                    // a new round is due, and shows the round popup.
                    case 29:
                    {
                        seqIdx = -1;
                        seqInterval = Main.ticksPerSecond * 2000 / 1000;
                        nextSeqTime = -1;
                        landedCount = 0;
                        shotsLeft = 3;
                        legOpen = true;
                        turnValid = true;
                        if (nextRoundReady)
                        {
                            roundNumber++;
                            // On the first round dartCount rises from 0 to 3 in this loop; later
                            // rounds add a single number, since the loop runs once when dartCount
                            // is already 3 or more.
                            do
                            {
                                dartCount++;
                                do
                                {
                                    targetSeq[dartCount - 1] = Math.abs(Device.rng.nextInt() % 20) + 1;
                                } while (dartCount > 1 && targetSeq[dartCount - 1] == targetSeq[dartCount - 2]);
                            } while (dartCount < 3);
                        }
                        showPopup(Main.strings[442] + " " + roundNumber, null, null, false, nextRoundReady, 1000 * Main.ticksPerSecond);
                        nextRoundReady = false;
                        int sector;
                        // Every value from 1 to 20 appears in sectorOrder, so this search always
                        // stops inside the table.
                        for (sector = 0; sectorOrder[sector] != targetSeq[0]; sector++)
                        {
                        }
                        stepTarget(sector, ringRadius[4] + ringRadius[3] >> 1);
                        aimX = 0;
                        aimY = 0;
                        // Panel column 1 shows the sequence length and column 0 shows bonusRound.
                        rowValues[1][0] = dartCount;
                        drawBar(1, 0, null, rowValues[1][0]);
                        rowValues[0][0] = bonusRound;
                        drawBar(0, 0, null, rowValues[0][0]);
                        break;
                    }
                    // Round banner before a new challenge round.
                    case 30:
                        drawBanner(null, 0, 1);
                        roundText = Main.strings[442] + " " + roundNumber;
                        fadeHold = true;
                        fadeC = 256;
                        fadeB = 256;
                        fadeA = 256;
                        Sound.stop();
                        Sound.play((byte) 2, false, 0);
                        break;
                    // Final menu: a fresh screen fades in, while coming from the round banner
                    // keeps the fade already done.
                    case 31:
                        drawBanner(null, 0, 1);
                        if (previousState == 30)
                        {
                            fadeHold = true;
                            fadeC = 0;
                            fadeB = 0;
                            fadeA = 0;
                        }
                        else
                        {
                            fadeHold = true;
                            fadeC = 256;
                            fadeB = 256;
                            fadeA = 256;
                        }
                        MenuList.setup(exitSprites, 160, 120, 20, 0, exitSprites.length, 5, 65535, 1, 0, 0, 0, true);
                        break;
                    default:
                        break;
                }
                stateTicks = 0;
                transitionDepth--;
                return;
            }
            catch (Exception exception)
            {
                return;
            }
        }
    }

    /**
     * Restarts the drawn flight at landY with the same launch values as the static block, so
     * advanceDart lands after exactly flightTotal ticks and drawDart's interpolation ends on
     * landX.
     */
    public static void resetFlight(int value)
    {
        railVel = -1280;
        railPos = landY;
        railFlip = 0;
        flightTicks = 0;
    }

    /**
     * Puts the counters and panel cells of the current game type back to their leg-start values.
     * During the bull-off the cells show "-" instead of numbers.
     */
    private static void resetScores()
    {
        String placeholder = null;
        if (tieBreak)
        {
            placeholder = "-";
        }
        rowLocked[1] = false;
        rowLocked[0] = false;
        // The legs column is cleared only for the first leg, so won legs stay on display between
        // legs.
        if (legCount == 0)
        {
            rowValues[1][0] = 0;
            rowValues[1][1] = 0;
            drawBar(1, 0, placeholder, 0);
            drawBar(1, 1, placeholder, 0);
        }
        switch (gameType)
        {
            case 0:
            case 1:
                // Types 0 and 1 count down from 501 and 301.
                rowValues[2][0] = gameType == 0 ? 501 : 301;
                rowValues[2][1] = gameType == 0 ? 501 : 301;
                drawBar(2, 0, placeholder, rowValues[2][0]);
                drawBar(2, 1, placeholder, rowValues[2][1]);
                return;
            case 2:
                // Type 2 reopens all six numbers and rebuilds the list of open targets.
                for (int target = 0; target < targetList.length; target++)
                {
                    targetValues[target] = targetList[target];
                    targetCounts[target] = 0;
                }
                targetsCleared = false;
                totalScores[0] = 0;
                totalScores[1] = 0;
                drawBar(2, 0, placeholder, totalScores[0]);
                drawBar(2, 1, placeholder, totalScores[1]);
                targetsText = Main.strings[526] + ": 15,16,17,18,19,20,";
                return;
            case 3:
                bullArmed = false;
                rowValues[2][0] = 0;
                rowValues[2][1] = 0;
                bullCounts[0] = 0;
                bullCounts[1] = 0;
                drawBar(2, 0, placeholder, bullCounts[0]);
                drawBar(2, 1, placeholder, bullCounts[1]);
                drawBar(3, 0, placeholder, rowValues[2][0]);
                drawBar(3, 1, placeholder, rowValues[2][1]);
                return;
            case 4:
                // Type 4 starts both sides on number 1.
                currentTarget[1] = 1;
                currentTarget[0] = 1;
                progress[1] = 0;
                progress[0] = 0;
                rowValues[2][0] = 1;
                rowValues[2][1] = 1;
                drawBar(2, 0, placeholder, 1);
                drawBar(2, 1, placeholder, 1);
                return;
            case 5:
                for (int player = 0; player < 2; player++)
                {
                    rowValues[3][player] = 0;
                    drawBar(2, player, placeholder, 1);
                    drawBar(3, player, placeholder, 0);
                }
                return;
            case 6:
                roundIdx = 0;
                // Type 6 starts on the first round's number, and each side collects the double,
                // triple and bull anew.
                currentTarget[0] = currentTarget[1] = roundTargets[roundIdx];
                progress[0] = progress[1] = roundTargets[roundIdx];
                visitCounts[1] = 0;
                visitCounts[0] = 0;
                rowValues[2][0] = roundTargets[roundIdx];
                rowValues[2][1] = roundTargets[roundIdx];
                rowValues[3][0] = 0;
                rowValues[3][1] = 0;
                drawBar(2, 0, placeholder, roundTargets[roundIdx]);
                drawBar(2, 1, placeholder, roundTargets[roundIdx]);
                drawBar(3, 0, placeholder, rowValues[3][0]);
                drawBar(3, 1, placeholder, rowValues[3][1]);
                gotBull = false;
                gotTriple = false;
                gotDouble = false;
                return;
            case 7:
                for (int player = 0; player < 2; player++)
                {
                    currentTarget[player] = 0;
                    // Type 7 starts one before the first hole, because state 1 moves it on before
                    // every turn.
                    rowValues[2][player] = -1;
                    rowValues[3][player] = 0;
                    drawBar(2, player, placeholder, 1);
                    drawBar(3, player, placeholder, 0);
                }
                return;
            // Solo types set their target score in column 2 and their dart or life budget in
            // column 1; the types that break out here draw both after the switch.
            case 9:
                rowValues[2][0] = 180;
                rowValues[1][0] = 3;
                break;
            case 10:
            case 11:
                rowValues[2][0] = 501;
                rowValues[1][0] = gameType == 10 ? 12 : 9;
                break;
            case 12:
                rowValues[1][0] = 50;
                drawBar(1, 0, placeholder, rowValues[1][0]);
                return;
            case 13:
                rowValues[2][0] = 200;
                rowValues[1][0] = 4;
                break;
            case 14:
                rowValues[2][0] = 100;
                rowValues[1][0] = 3;
                break;
            case 15:
                rowValues[2][0] = 171;
                rowValues[1][0] = 3;
                break;
            case 16:
                rowValues[1][0] = 3;
                // Type 16 picks a random number from 1 to 20 that must be hit as single, double
                // and triple with three darts.
                rowValues[2][0] = Device.random(20) + 1;
                drawBar(1, 0, placeholder, rowValues[1][0]);
                drawBar(2, 0, placeholder, rowValues[2][0]);
                for (int target = 0; target < targetSeen.length; target++)
                {
                    targetSeen[target] = false;
                }
                return;
            case 17:
            case 18:
                if (gameType == 17)
                {
                    rowValues[2][0] = 401;
                    rowValues[1][0] = 7;
                    break;
                }
                if (gameType == 18)
                {
                    rowValues[2][0] = 301;
                    rowValues[1][0] = 6;
                }
                break;
            default:
                return;
        }
        drawBar(1, 0, placeholder, rowValues[1][0]);
        drawBar(2, 0, placeholder, rowValues[2][0]);
    }

    /**
     * Shows up to three banner lines in turn, each for duration ticks; stop holds state 6 until
     * the lines are done, and flash blinks the bar at first.
     */
    private static void showPopup(String line1, String line2, String line3, boolean stop, boolean flash, int duration)
    {
        popupActive = true;
        popupStop = stop;
        popupFlash = flash;
        popupLines[0] = line1;
        popupLines[1] = line2;
        popupLines[2] = line3;
        popupIdx = 0;
        // Only the first line is measured here; drawHud draws the later lines when their turn
        // comes.
        popupTextW = Gfx.stringWidth(0, popupLines[0]);
        popupDur = duration;
        popupElapsed = 0;
        drawBanner(popupLines[popupIdx], 1, 1);
    }

    /**
     * Repaints the bottom banner image with an optional line of text. The image is rebuilt only
     * when the border changes its height, since border adds two pixels per unit.
     */
    private static void drawBanner(String text, int align, int border)
    {
        if (popupImage == null || bannerH != Gfx.fontHeights[1] - 2 + border * 2)
        {
            bannerH = Gfx.fontHeights[1] - 2 + border * 2;
            popupImage = Image.createImage(320, bannerH);
            popupGraphics = popupImage.getGraphics();
        }
        GameFlow.drawGradient(popupGraphics, 0, 0, 320, bannerH);
        popupGraphics.setColor(4765951);
        popupGraphics.fillRect(0, 0, 320, 1);
        if (text != null)
        {
            // Text 318 pixels or wider is not drawn at all, leaving only the gradient and top
            // line.
            if (Gfx.stringWidth(1, text) >= 318)
            {
                return;
            }
            // align 1 centres the text at x 160, and any other value starts it at x 1.
            Gfx.drawText(popupGraphics, 1, text, align == 1 ? 160 : 1, bannerH / 2 + 1, align | 2);
        }
    }

    /**
     * Paints a framed box of the given width holding the text cell cellId, centred vertically for
     * however many lines it wraps to. The image is created only once.
     */
    private static void drawIconBanner(int cellId, int width)
    {
        try
        {
            if (bannerImage == null)
            {
                iconBannerH = 4 + 2 * Gfx.fontHeights[0] + 2;
                bannerImage = Image.createImage(322, iconBannerH);
                bannerGraphics = bannerImage.getGraphics();
            }
        }
        catch (Exception exception)
        {
        }
        Gfx.drawPanel(bannerGraphics, 0, 0, 0, width, iconBannerH);
        singleCell[0] = (short) cellId;
        // Each extra wrapped line moves the first line up half a line.
        int lines = Gfx.prepareTextBlock(singleCell, width - 10, 1, 0);
        int textH = Gfx.fontHeights[1] * (lines - 1);
        Gfx.drawTextBlock(bannerGraphics, singleCell, width / 2, iconBannerH / 2 - textH / 2 - 1, width - 10, 1, Gfx.fontHeights[1] - 2, 3, 1000);
        bannerGraphics.setColor(15663104);
        bannerGraphics.drawRect(0, 0, width - 1, iconBannerH - 1);
    }

    /**
     * Builds the score panel image for the current game type: it sizes the columns from their
     * labels, paints the header and the empty cells, and places the panel at the bottom right
     * above the banner.
     */
    private static void layoutPanel()
    {
        int rows = soloGame ? 1 : 2;
        int cols = rowLayout[gameType].length / 2;
        // One panel column per label pair in rowLayout; rowValues and rowTexts are sized to match
        // and rebuilt each match.
        rowValues = new int[rowLayout[gameType].length / 2][2];
        rowTexts = new String[rowLayout[gameType].length / 2][2];
        rowH = Gfx.fontHeights[1] + 2;
        headerH = Gfx.fontHeights[1];
        panelH = headerH + rows * rowH + (soloGame ? 3 : 4);
        panelW = 1;
        for (int col = 0; col < cols; col++)
        {
            int textId = rowLayout[gameType][col * 2];
            colX[col] = panelW;
            // Column width is the label width in its font plus 6, and each column is followed by
            // one pixel of gap.
            colWidths[col] = Gfx.stringWidth(rowLayout[gameType][col * 2 + 1], (textId & 0x8000) == 0 ? Main.strings[textId] : Main.strings[textId ^ textId & 0x8000]) + 6;
            colCenters[col] = panelW + colWidths[col] / 2;
            panelW += colWidths[col] + 1;
        }
        // A panel wider than the screen gets its first column shortened by the excess.
        if (panelW > 320)
        {
            colWidths[0] -= panelW - 320;
            for (int col = 1; col < cols; col++)
            {
                colX[col] -= panelW - 320;
                colCenters[col] -= panelW - 320;
            }
            panelW -= panelW - 320;
        }
        // The image is reused when the size is unchanged.
        if (panelImage == null || panelImage.getHeight() != panelH || panelImage.getWidth() != panelW)
        {
            panelImage = Image.createImage(panelW, panelH);
            panelGraphics = panelImage.getGraphics();
        }
        panelTextY = 2 + headerH + 1 + Gfx.fontTop[1] + Gfx.fontBase[1];
        panelGraphics.setColor(0);
        panelGraphics.fillRect(0, 0, panelW, panelH);
        panelGraphics.setColor(panelColors[5][2]);
        panelGraphics.fillRect(1, 1, panelW - 2, headerH);
        int red1 = panelColors[5][0] >> 16;
        int green1 = panelColors[5][0] >> 8 & 0xff;
        int blue1 = panelColors[5][0] & 0xff;
        int red2 = panelColors[5][1] >> 16;
        int green2 = panelColors[5][1] >> 8 & 0xff;
        int blue2 = panelColors[5][1] & 0xff;
        // Header gradient from panelColors[5], drawn two pixels inside the border and blended over
        // rowH steps.
        for (int line = 2; line < rowH - 2; line++)
        {
            panelGraphics.setColor(red1 + line * (red2 - red1) / rowH, green1 + line * (green2 - green1) / rowH, blue1 + line * (blue2 - blue1) / rowH);
            panelGraphics.fillRect(2, line, panelW - 4, 1);
        }
        for (int col = 0; col < cols; col++)
        {
            if (rowTextIds[gameType][col] != -1)
            {
                Gfx.drawText(panelGraphics, 1, Main.strings[rowTextIds[gameType][col]], colCenters[col], Gfx.fontTop[1] + Gfx.fontBase[1] - 1, 3);
            }
        }
        for (int col = 0; col < cols; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                drawBar(col, row, " ", 0);
            }
        }
        drawBar(0, 0, playerNames[0], 0);
        if (!soloGame)
        {
            drawBar(0, 1, playerNames[1], 0);
        }
        panelY = 240 - panelH - bannerH - 1;
        panelX = 320 - panelW - 2;
        infoY = Gfx.fontHeights[0] + 4 + 1;
        // Baseline for the info line above the panel.
        textBaseY = panelY - infoY - 3;
    }

    /**
     * Repaints one panel cell (col, side row) with its gradient, border and either text or the
     * number value, then remembers the text for later repaints.
     */
    private static void drawBar(int col, int row, String text, int value)
    {
        // Rows start under the header, with one pixel between rows: if rowH were 16 and headerH
        // 14, row 1 would start at 2 + 14 + 17 = 33.
        int top = 2 + headerH + row * (1 + rowH);
        int colorIdx = cellColorIdx[0][col];
        // Side 0's name cell uses colour set 6, and a type 0/1 score that can be finished uses set
        // 4.
        if (col == 0 && row == 0)
        {
            colorIdx = 6;
        }
        if ((gameType == 1 || gameType == 0) && rowLocked[row] && col == 2)
        {
            colorIdx = 4;
        }
        int red1 = panelColors[colorIdx][0] >> 16;
        int green1 = panelColors[colorIdx][0] >> 8 & 0xff;
        int blue1 = panelColors[colorIdx][0] & 0xff;
        int red2 = panelColors[colorIdx][1] >> 16;
        int green2 = panelColors[colorIdx][1] >> 8 & 0xff;
        int blue2 = panelColors[colorIdx][1] & 0xff;
        panelGraphics.setColor(4210943);
        panelGraphics.fillRect(colX[col], top, colWidths[col], rowH);
        for (int line = 0; line < rowH; line++)
        {
            // Each pixel line blends linearly from the start to the end colour, over rowH steps.
            panelGraphics.setColor(red1 + line * (red2 - red1) / rowH, green1 + line * (green2 - green1) / rowH, blue1 + line * (blue2 - blue1) / rowH);
            panelGraphics.fillRect(colX[col], top + line, colWidths[col], 1);
        }
        panelGraphics.setColor(panelColors[colorIdx][2]);
        panelGraphics.drawRect(colX[col], top, colWidths[col] - 1, rowH - 1);
        String shown;
        if (text != null)
        {
            shown = text;
        }
        else
        {
            shown = String.valueOf(value);
        }
        if (shown != "")
        {
            rowTexts[col][row] = shown;
        }
        Gfx.drawText(panelGraphics, 1, shown, colCenters[col], panelTextY + row * (1 + rowH) - 1, 3);
    }

    // Score panel at the bottom of the play field.
    private static void drawPanel(Graphics graphics)
    {
        // Darkens the bottom 65 pixels before placing the panel image on it.
        Gfx.fillAlphaRect(graphics, 0, 175, 320, 65, -1879048064);
        graphics.drawImage(panelImage, panelX, panelY, 0);
        if (!soloGame)
        {
            graphics.setColor(16776960);
            // Outlines the name cell of the side to throw, with a small triangle at its right edge
            // that narrows by two pixels per line.
            graphics.drawRect(panelX + colX[0], panelY + 2 + headerH + currentPlayer * (1 + rowH), colWidths[0] - 1, rowH - 1);
            for (int line = 0; line < rowH - 4; line++)
            {
                graphics.fillRect(panelX + colX[0] + colWidths[0] - 3 - line, panelY + 4 + headerH + currentPlayer * (1 + rowH) + line, 1, rowH - 4 - line * 2);
            }
        }
        if (gameType == 1 || gameType == 0)
        {
            for (int player = 0; player < 2; player++)
            {
                // Locked scores are repainted every frame so the highlight stays in step with
                // rowLocked.
                if (rowLocked[player])
                {
                    drawBar(2, player, rowTexts[2][player], 0);
                    if (player == currentPlayer && gameType == 0 && dartsThrown[currentPlayer] == 8 && (currentState == 2 || currentState == 3) && isPlayerTurn())
                    {
                        // With type 0 and eight darts thrown by a human, an extra line alternates
                        // between two texts once per second.
                        Gfx.drawText(graphics, 0, Main.strings[stateTicks % (2 * Main.ticksPerSecond) <= Main.ticksPerSecond ? 461 : 462], 160, panelY - 2, 3);
                    }
                }
            }
        }
    }

    /**
     * Advances and draws the bottom banner: it steps through the queued popup lines, flashes new
     * ones, and otherwise shows the level-up stars or the current score.
     */
    private static void drawHud(Graphics graphics)
    {
        boolean wasActive = popupActive;
        // Popup time runs in draw calls scaled by Main.ms_iFrameTicks, so it keeps running while
        // updateState is held by a menu.
        popupElapsed += Main.ms_iFrameTicks;
        popupActive = popupElapsed < popupDur;
        // When a line expires and a next line is queued, that line starts with a fresh timer.
        if (!popupActive && popupIdx < 2 && popupLines[popupIdx + 1] != null)
        {
            popupIdx++;
            popupActive = true;
            drawBanner(popupLines[popupIdx], 1, 1);
            popupFrame = 0;
            popupElapsed = 0;
        }
        // The banner is blanked once, on the draw where the last line expires.
        if (wasActive && !popupActive)
        {
            drawBanner(null, 0, 1);
        }
        if (!popupActive)
        {
            popupFlash = false;
            popupStop = false;
        }
        if (popupFlash && popupElapsed <= flashTime && (popupFrame & 1) == 0)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 240 - bannerH, 320, bannerH);
        }
        else
        {
            graphics.drawImage(popupImage, 0, 240 - bannerH, 0);
        }
        if (gameMode != 3)
        {
            if (flashTicks > 0)
            {
                drawBanner(" ", 1, 1);
                // The level-up highlight blinks: shown for 6 of every 10 frames, with one star per
                // level reached.
                if (Main.ms_iFrame % 10 < 6)
                {
                    int starsW = (Gfx.spriteInfo[13][3] + 1) * (StageMenu.rank + 1);
                    int labelW = Gfx.stringWidth(1, Main.strings[389] + "    ");
                    Gfx.drawText(graphics, 1, Main.strings[389], 160 - (starsW + labelW) / 2, 240 - Gfx.fontHeights[1] / 2, 6);
                    for (int star = 0; star < StageMenu.rank + 1; star++)
                    {
                        Gfx.drawSprite(13, 160 - (starsW + labelW) / 2 + labelW + (Gfx.spriteInfo[13][3] + 1) * star, 239, 0, 0);
                    }
                }
            }
            else if (!popupActive && StageMenu.score > 0)
            {
                // With no popup, the banner keeps the running score up to date.
                drawBanner(Main.strings[403] + " " + StageMenu.score, 1, 1);
            }
        }
        popupFrame++;
    }

    /**
     * Clears the screen and draws the moving backdrop; the stage mode uses its own vertical
     * positions.
     */
    private static void drawBackdrop(Graphics graphics)
    {
        graphics.fillRect(0, 0, 320, 240);
        if (!Main.ms_bPauseMenu)
        {
            wobbleIdx = (wobbleIdx + 1) % wobbleSprites.length;
            wobbleTime++;
        }
        // FixedMath.sin of the wobble time, times 30, swings the backdrop about x 160.
        int x = 160 + FixedMath.toInt(FixedMath.sin(wobbleTime) * 30);
        int sprite = wobbleSprites[wobbleIdx];
        if (gameMode == 0)
        {
            Gfx.drawSprite(190, x, 75, 0, 0);
            Gfx.drawSprite(190, x + 1, 75, 0, 2);
            Gfx.drawSprite(sprite, x, 240, 0, 0);
            Gfx.drawSprite(sprite, x + Gfx.spriteInfo[sprite][3], 240, 0, 0);
            return;
        }
        Gfx.drawSprite(242, x, 40, 0, 0);
        Gfx.drawSprite(242, x + 1, 40, 0, 2);
        Gfx.drawSprite(sprite, x, 270, 0, 0);
        Gfx.drawSprite(sprite, x + Gfx.spriteInfo[sprite][3], 270, 0, 0);
    }

    /**
     * Advances one update: it honours the pause flag, open menus and running transitions, applies
     * any pending state, runs the current state's logic, and then ages the state and checks for a
     * level-up.
     */
    public static void updateState()
    {
        if (Main.ms_bPauseMenu)
        {
            // While the game is paused, nothing advances except that load phase 1 lifts the pause.
            if (loadPhase == 1)
            {
                Main.ms_bPauseMenu = false;
            }
            return;
        }
        if (isMenuOpen())
        {
            return;
        }
        if (transitionDepth != 0)
        {
            return;
        }
        // The requested setup runs before the state logic, so the new state's first update happens
        // in this same call.
        if (stateChanged || currentState != pendingState)
        {
            changeState(pendingState);
        }
        switch (currentState)
        {
            case 2:
                // The computer throws after one second, and not while a speech bubble is up.
                if (!isPlayerTurn())
                {
                    if (stateTicks >= 1 * Main.ticksPerSecond && !speechActive)
                    {
                        requestState(3);
                    }
                    break;
                }
                // The timer only counts while timerOn is set; reaching timerMax starts the throw
                // as if the key were pressed.
                if (timerOn && (timerTicks += Main.ms_iFrameTicks) >= timerMax)
                {
                    requestState(3);
                }
                if (stickX == 0 && stickY == 0)
                {
                    // snap the aim to the nearest field centre once the stick is released
                    if (!aimSettled)
                    {
                        // The middle of the bull, of the triple band and of the double band of the
                        // aimed sector are tried in that order; 102400 is 320², so the aim must be
                        // within 320 board units (about 4 pixels) of one of them to snap.
                        int sector = sectorOf(aimX, aimY);
                        for (int ring = 0; !aimSettled && ring < 3; ring++)
                        {
                            stepTarget(sector, snapRadii[ring]);
                            snapX = shotDX;
                            snapY = shotDY;
                            int dx = snapX - aimX;
                            int dy = snapY - aimY;
                            if (dx * dx + dy * dy <= 102400)
                            {
                                aimSettled = true;
                                aimLocked = true;
                            }
                        }
                    }
                    if (aimLocked)
                    {
                        int dx = snapX - aimX;
                        int dy = snapY - aimY;
                        // Each update halves the gap until it is within 64 units (4096 = 64²) and
                        // then jumps exactly: a gap of 300 goes to 150, to 75, to 37, and then
                        // snaps.
                        if (dx * dx + dy * dy <= 4096)
                        {
                            aimX = snapX;
                            aimY = snapY;
                            break;
                        }
                        aimX += snapX - aimX >> 1;
                        aimY += snapY - aimY >> 1;
                    }
                    break;
                }
                // Steering cancels any snap in progress, and the next release searches again.
                aimLocked = false;
                aimSettled = false;
                accelerateStick();
                aimX += stickX;
                if (aimX >= 6400)
                {
                    aimX = 6400;
                }
                else if (aimX < -6400)
                {
                    aimX = -6400;
                }
                aimY += stickY;
                if (aimY >= 6400)
                {
                    aimY = 6400;
                    break;
                }
                if (aimY < -6400)
                {
                    aimY = -6400;
                }
                break;
            case 3:
                // Only the spread moves; the release key in handleInput decides the throw.
                advanceSpread();
                break;
            case 4:
            {
                if (advanceDart())
                {
                    // A perfect throw already buzzed at launch, so only other throws buzz on
                    // landing.
                    if (Main.dartSound && sprayRadius != 1)
                    {
                        Main.buzz();
                    }
                    requestState(6);
                }
                break;
            }
            case 5:
                // End of the close-up: the board shakes for 16 frames and the dart lands.
                if (spriteX < 100)
                {
                    closeUp = false;
                    shakeTicks = 16;
                    Device.vibrate(100);
                    requestState(6);
                }
                break;
            case 6:
                // The dart result stays popupDuration ticks, longer while a stop popup is still
                // running, and then the win check and the turn routing run.
                if (stateTicks >= popupDuration && !popupStop)
                {
                    checkWin();
                    int next;
                    if ((next = afterTurnState()) != -1)
                    {
                        requestState(next);
                    }
                    else
                    {
                        requestState(12);
                    }
                    // A turn that ended without a 180 breaks that side's run of celebrations.
                    if (shotsLeft == 0 && next != 11)
                    {
                        maxScoreStreak[currentPlayer] = 0;
                    }
                }
                break;
            case 8:
                if (stateFrame > 1)
                {
                    // fadeC runs down to 0 at 12 per tick, while a negative fadeC keeps falling as
                    // the outgoing slide.
                    if (fadeC >= 0)
                    {
                        fadeC = Math.max(0, fadeC - Main.ms_iFrameTicks * 12);
                    }
                    else
                    {
                        fadeC -= Main.ms_iFrameTicks * 12;
                    }
                }
                if (fadeC == 0)
                {
                    // Integer decay by 2/3 reaches 0 in 13 steps from 256: 170, 113, 75, 50, 33,
                    // 22, 14, 9, 6, 4, 2, 1, 0.
                    fadeA = fadeA * 2 / 3;
                    if (fadeA == 0 && !fadeHold)
                    {
                        // With GameFlow.ms_playerCount 2 the info screen is skipped: a negative fadeC
                        // starts the exit slide that leads to setup once it reaches -256.
                        if (GameFlow.ms_playerCount != 2)
                        {
                            requestState(9);
                            break;
                        }
                        fadeC = -1;
                    }
                    break;
                }
                if (fadeC <= -256 && !fadeHold)
                {
                    requestState(10);
                }
                break;
            case 9:
                // The ticker scrolls 2 pixels per tick and wraps at the total width of its lines.
                scrollX = (scrollX + Main.ms_iFrameTicks * 2) % infoTotalW;
                fadeA = fadeA * 2 / 3;
                if (fadeA == 0)
                {
                    if (fadeB == 0 && !fadeHold)
                    {
                        fadeC = Math.min(256, fadeC + Main.ms_iFrameTicks * 12);
                        if (fadeC == 256)
                        {
                            requestState(10);
                        }
                        break;
                    }
                    // The held screen stays for at least holdTime ticks before a key press can
                    // continue it.
                    if (stateTicks <= holdTime && fadeHold)
                    {
                        break;
                    }
                    fadeB = fadeB * 2 / 3;
                    if (fadeB == 0 && !fadeHold)
                    {
                        fadeA = 256;
                    }
                }
                break;
            case 11:
                animTime++;
                // The Main.ms_iFrameTicks factors cancel, so fadeA shrinks by about 5% per update;
                // animRadius shrinks with it.
                fadeA = fadeA * (100 * Main.ms_iFrameTicks) / (105 * Main.ms_iFrameTicks);
                animAngle += Main.ms_iFrameTicks * 8;
                animRadius = fadeA * 200 / 256;
                if (animDone == 1)
                {
                    if (deadlineMillis == -1L)
                    {
                        deadlineMillis = System.currentTimeMillis();
                    }
                    else if (GameFlow.ms_playerCount != 2 && System.currentTimeMillis() - deadlineMillis >= 2000L)
                    {
                        requestState(12);
                    }
                    fadeB = fadeB * 2 / 3;
                }
                Device.vibrate(150);
                break;
            case 13:
                fadeA = fadeA * (10 * Main.ms_iFrameTicks) / (11 * Main.ms_iFrameTicks);
                break;
            case 15:
            case 16:
                MenuList.update();
                if (MenuList.selected != GameFlow.ms_lastSelected)
                {
                    GameFlow.ms_lastSelected = MenuList.selected;
                }
                if (MenuList.confirmed)
                {
                    switch (currentState)
                    {
                        case 15:
                            if (MenuList.selected == 0)
                            {
                                requestState(2);
                                break;
                            }
                            if (MenuList.selected == 1)
                            {
                                requestState(18);
                                break;
                            }
                            if (MenuList.selected == pauseCount - 2)
                            {
                                Device.vibrationEnabled = MenuList.values[pauseCount - 2] != 1;
                                if (Device.vibrationEnabled)
                                {
                                    Device.vibrate(150);
                                }
                                Main.saveData(2);
                                break;
                            }
                            if (MenuList.selected == pauseCount - 1)
                            {
                                requestState(16);
                                break;
                            }
                            MenuList.confirmed = false;
                            break;
                        case 16:
                            if (MenuList.selected == 0)
                            {
                                requestState(15);
                                break;
                            }
                            Main.StartMode(Main.previousMode, 0, false, false, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (MenuList.changed)
                {
                    if (MenuList.selected == 2)
                    {
                        Sound.enabled = MenuList.values[2] != 0;
                        break;
                    }
                    if (MenuList.selected == pauseCount - 2)
                    {
                        Device.vibrationEnabled = MenuList.values[pauseCount - 2] != 1;
                        if (Device.vibrationEnabled)
                        {
                            Device.vibrate(150);
                        }
                        Main.saveData(2);
                    }
                }
                break;
            case 19:
                // After 40 ticks the early turn end closes the turn. changeState is called
                // directly here, so the next state's setup runs within this update.
                if (stateTicks >= 40)
                {
                    turnValid = false;
                    checkWin();
                    int next;
                    if ((next = afterTurnState()) != -1)
                    {
                        changeState(next);
                        break;
                    }
                    changeState(12);
                }
                break;
            case 20:
                if (stateFrame > 1)
                {
                    fadeC = Math.max(0, fadeC - Main.ms_iFrameTicks * 12);
                }
                if (fadeC == 0)
                {
                    fadeA = fadeA * 2 / 3;
                    if (fadeA == 0)
                    {
                        fadeB = fadeB * 2 / 3;
                        if (fadeB == 0 && !fadeHold)
                        {
                            if (gameMode == 3)
                            {
                                requestState(23);
                                break;
                            }
                            requestState(21);
                        }
                    }
                }
                break;
            case 21:
                // The tally counts 24 points per update into the score: 100 goes 76, 52, 28, 4, 0.
                if (tallyStep > 0)
                {
                    if (scoreTotal > 24)
                    {
                        StageMenu.score += 24;
                        scoreAcc += 24;
                        scoreTotal -= 24;
                    }
                    else
                    {
                        StageMenu.score += scoreTotal;
                        scoreAcc += scoreTotal;
                        scoreTotal = 0;
                    }
                    // Stage mode saves the running stage total after every step, so it survives
                    // leaving mid-count.
                    if (gameMode == 0)
                    {
                        StageMenu.rewardValues[stageKind] = (short) scoreAcc;
                    }
                    resultRows[rowIdx][1] = String.valueOf(scoreTotal);
                }
                break;
            case 23:
                fadeA = fadeA * 2 / 3;
                // After the band closes, fadeC runs negative; once it is below one step, the match
                // exits to the menu, retries after a loss, or moves on after a win.
                if (fadeA == 0)
                {
                    fadeC -= Main.ms_iFrameTicks * 12;
                    if (fadeC < -(Main.ms_iFrameTicks * 12))
                    {
                        if (gameMode != 0)
                        {
                            Main.StartMode(Main.previousMode, 0, false, false, 0);
                            break;
                        }
                        if (winner == 1)
                        {
                            Main.StartMode(2, 0, false, false, 0);
                            break;
                        }
                        if (winner == 0)
                        {
                            // Winning match 2 completes the stage (100); earlier wins bump the
                            // stage score by one match and replay the intro.
                            if (levelIdx == 2)
                            {
                                StageMenu.rewardProgress[stageKind] = 100;
                                requestState(25);
                                break;
                            }
                            levelIdx++;
                            StageMenu.rewardProgress[stageKind]++;
                            requestState(8);
                        }
                    }
                }
                break;
            case 24:
                // Phase 1 creates the Loader on frame 3 and moves to phase 2 when
                // Loader.loadedCount is 0; phase 2 starts it when Loader.remainingCount is 0.
                if (loadPhase == 1)
                {
                    if (stateFrame == 3)
                    {
                        loader = new Loader(0);
                    }
                    if (loader != null && Loader.loadedCount == 0)
                    {
                        loadPhase = 2;
                        stateFrame = 0;
                    }
                }
                else if (loadPhase == 2 && loader != null && Loader.remainingCount == 0)
                {
                    Device.leftSoftKey = 0;
                    Device.rightSoftKey = 0;
                    loadTextId = 296;
                    loadHintId = 292;
                    loader.start();
                    loadPhase = 4;
                    stateFrame = 0;
                }
                if (loadPhase != 1 && loadPhase != 2)
                {
                    // Phase 4 ends on a Loader result or after 160 updates, then returns to the
                    // stage menu or, after the last stage the first time, to Main.previousMode 1.
                    if (loadPhase == 4 && loader != null && (stateFrame > 160 || Loader.result != -1))
                    {
                        loader.release();
                        loader = null;
                        System.gc();
                        if (stageKind == 4 && !finalStageDone)
                        {
                            Main.StartMode(1, 0, false, false, 0);
                            GameFlow.ms_bShowEnding = true;
                            break;
                        }
                        Main.StartMode(2, 0, false, false, 0);
                    }
                    break;
                }
                // Phase 1 or 2 falls back to starting the Loader after 600 updates, or as soon as
                // either Loader counter is positive.
                if (stateFrame <= 600 && Loader.loadedCount <= 0 && Loader.remainingCount <= 0)
                {
                    break;
                }
                Device.leftSoftKey = 0;
                Device.rightSoftKey = 0;
                loadTextId = 294;
                loadHintId = 292;
                loader.start();
                loadPhase = 4;
                stateFrame = 0;
                break;
            case 29:
                // After the intro, the aim jumps to each sequence number's single band in turn,
                // every seqInterval ticks; after the last one it returns to the centre and the
                // player must repeat the sequence.
                if (stateTicks >= introTicks && stateTicks >= nextSeqTime)
                {
                    nextSeqTime = stateTicks + seqInterval;
                    seqIdx++;
                    if (seqIdx < dartCount)
                    {
                        int sector;
                        for (sector = 0; sectorOrder[sector] != targetSeq[seqIdx]; sector++)
                        {
                        }
                        stepTarget(sector, ringRadius[4] + ringRadius[3] >> 1);
                        aimX = shotDX;
                        aimY = shotDY;
                        break;
                    }
                    aimY = 0;
                    aimX = 0;
                    showPopup(Main.strings[443], null, null, false, true, 1000 * Main.ticksPerSecond);
                    requestState(2);
                }
                break;
            case 30:
            case 31:
                if (stateFrame > 1)
                {
                    fadeC = Math.max(0, fadeC - Main.ms_iFrameTicks * 12);
                }
                if (fadeC == 0)
                {
                    fadeA = fadeA * 2 / 3;
                    if (fadeA == 0)
                    {
                        fadeB = fadeB * 2 / 3;
                        if (fadeB == 0 && !fadeHold)
                        {
                            if (currentState == 30)
                            {
                                requestState(31);
                                break;
                            }
                            requestState(23);
                        }
                    }
                }
                break;
            default:
                break;
        }
        stateTicks += Main.ms_iFrameTicks;
        stateFrame++;
        // The score is checked against the next level's limit every update; crossing it raises the
        // level, shows a flash popup, and starts the highlight.
        if (gameMode != 3)
        {
            if (StageMenu.rank < 4 && StageMenu.levelScores[StageMenu.rank] - StageMenu.score < 0)
            {
                StageMenu.rank++;
                StageMenu.pendingPoints++;
                StageMenu.levelUpPending = true;
                showPopup(" ", null, null, false, true, 1000 * Main.ticksPerSecond);
            }
            if (lastRank != StageMenu.rank)
            {
                flashTicks = flashLen;
                lastRank = StageMenu.rank;
            }
            if (flashTicks > 0)
            {
                flashTicks--;
            }
        }
    }

    /**
     * Integrates the drawn dart's height once per elapsed tick and reports landing when it is back
     * at landY, which then holds the dart there.
     */
    public static boolean advanceDart()
    {
        boolean landed = false;
        flightTicks += Main.ms_iFrameTicks;
        // Looping per tick keeps the flight the same length whatever Main.ms_iFrameTicks is.
        for (int tick = 0; tick < Main.ms_iFrameTicks; tick++)
        {
            railPos += railVel;
            railVel += 128;
        }
        if (railPos >= landY)
        {
            railPos = landY;
            landed = true;
        }
        return landed;
    }

    /**
     * Bounces the spread. Per tick the velocity gains spreadAccel (negative) and the spread gains
     * the velocity, so it rises to a peak and falls back. On reaching spreadMin it is clamped and
     * kicked up again.
     */
    public static void advanceSpread()
    {
        // From the second bounce on, drift widens every throw by 12 units per update, up to 1280.
        if (bounces >= 2)
        {
            drift = Math.min(1280, drift + 12);
        }
        for (int tick = 0; tick < Main.ms_iFrameTicks; tick++)
        {
            spreadVel += spreadAccel;
            spread += spreadVel;
        }
        if (spread <= spreadMin)
        {
            spread = spreadMin;
            spreadVel = spreadKick;
            bounces++;
        }
    }

    /**
     * Where to go after a dart has been scored: 13 when the leg is won, 11 when a type 0/1 turn
     * scored exactly 180, and -1 to let state 12 decide.
     */
    private static int afterTurnState()
    {
        int next = -1;
        if (!legOpen)
        {
            next = 13;
        }
        else if ((gameType == 0 || gameType == 1) && refScore == rowValues[2][currentPlayer] + 180)
        {
            next = 11;
        }
        return next;
    }

    // Apply the landed dart to the rules of the current game type.
    private static void scoreDart()
    {
        resultKind = -1;
        popupDuration = 20;
        hintText = "";
        resultText = "";
        // In the bull-off nothing is scored and the turn ends after one dart; after side 1's dart,
        // the closer dart starts. A tie repeats the bull-off, because state 12 hands the turn back
        // to side 0.
        if (tieBreak)
        {
            turnValid = false;
            if (currentPlayer == 1)
            {
                if (lastDistSq[0] == lastDistSq[1])
                {
                    showPopup(Main.strings[351], null, null, true, true, 2 * Main.ticksPerSecond);
                    return;
                }
                int closer = lastDistSq[0] < lastDistSq[1] ? 0 : 1;
                showPopup(playerNames[closer] + Main.strings[352], null, null, true, true, 2 * Main.ticksPerSecond);
                // The thrower is set to the loser because state 12 flips the side next, which
                // gives the closer side the first turn.
                currentPlayer = 1 - closer;
                startPlayer = closer;
                shotsLeft = 0;
                tieBreak = false;
            }
            return;
        }
        sweetSpot = false;
        switch (gameType)
        {
            case 0:
            case 1:
            {
                int bust = 0;
                // Types 0/1: the dart is subtracted at once; a finish needs zero on a double or
                // the bull, and a bust puts the turn-start score back.
                int remaining = rowValues[2][currentPlayer] - hitScore;
                rowValues[2][currentPlayer] = remaining;
                int shown = remaining;
                if (remaining == 0 && ((hitFlags & 0x100) != 0 || hitScore == 50))
                {
                    turnValid = false;
                }
                else if (shown < 0 || shown == 1 || shown == 0 && (hitFlags & 0x100) == 0)
                {
                    shown = refScore;
                    rowValues[2][currentPlayer] = shown;
                    turnValid = false;
                    bust = 1;
                }
                drawBar(2, currentPlayer, null, shown);
                // The lock uses 3 darts when the turn is over, since the next turn starts with
                // three.
                rowLocked[currentPlayer] = canCheckout(shown, shotsLeft == 0 ? 3 : shotsLeft);
                resultText = String.valueOf(hitScore);
                if (bust == 0 && shotsLeft != 0)
                {
                    hintText = "";
                }
                else
                {
                    popupDuration = 40;
                    if (bust != 0)
                    {
                        hintText = Main.strings[360];
                        if (GameFlow.ms_playerCount == 2)
                        {
                            showPopup(playerNames[currentPlayer] + Main.strings[456], null, null, false, true, 1000 * Main.ticksPerSecond);
                        }
                        resultKind = 1;
                        // A bust halves the human's StageMenu.extraCount, while a completed turn is
                        // averaged into it.
                        if (gameMode != 3 && currentPlayer == 0 && StageMenu.extraCount > 1)
                        {
                            StageMenu.extraCount /= 2;
                        }
                    }
                    else
                    {
                        hintText = Main.strings[394] + (refScore - rowValues[2][currentPlayer]);
                        if (refScore - rowValues[2][currentPlayer] >= 25)
                        {
                            sweetSpot = true;
                        }
                        if (GameFlow.ms_playerCount == 2)
                        {
                            showPopup(playerNames[currentPlayer] + Main.strings[459] + (refScore - rowValues[2][currentPlayer]), null, null, false, true,
                                1000 * Main.ticksPerSecond);
                        }
                        if (gameMode != 3 && currentPlayer == 0)
                        {
                            if (StageMenu.extraCount == 0)
                            {
                                StageMenu.extraCount = refScore - rowValues[2][currentPlayer];
                            }
                            else
                            {
                                StageMenu.extraCount = (StageMenu.extraCount + (refScore - rowValues[2][currentPlayer])) / 2;
                            }
                        }
                    }
                }
                // Reaction choice after a full turn: 0 after more than 100 scored while not far
                // ahead, 1 after 60 or less while not far behind.
                if (shotsLeft == 0 && bust == 0)
                {
                    if (refScore - rowValues[2][currentPlayer] > 100 && rowValues[2][currentPlayer] - 50 < rowValues[2][1 - currentPlayer])
                    {
                        resultKind = 0;
                    }
                    if (refScore - rowValues[2][currentPlayer] <= 60 && rowValues[2][currentPlayer] + 50 > rowValues[2][1 - currentPlayer])
                    {
                        resultKind = 1;
                        return;
                    }
                }
                break;
            }
            case 2:
            {
                int number = hitScore;
                // Type 2 works on the base number: a double is halved (the bull stays 50) and a
                // triple is divided by three.
                if ((hitFlags & 0x100) != 0 && hitScore != 50)
                {
                    number /= 2;
                }
                if ((hitFlags & 0x200) != 0)
                {
                    number /= 3;
                }
                if (number > 14 && number < 21)
                {
                    targetsText = Main.strings[526] + ": ";
                    targetsCleared = true;
                    for (int target = 0; target < targetList.length; target++)
                    {
                        // An open number gains a hit and its full dart score; a number hit three
                        // times already scores nothing.
                        if (number == targetValues[target])
                        {
                            if (targetCounts[target] >= 3)
                            {
                                resultText = Main.strings[447];
                                resultKind = 1;
                            }
                            else
                            {
                                targetCounts[target]++;
                                ringHits[currentPlayer]++;
                                totalScores[currentPlayer] += hitScore;
                                drawBar(2, currentPlayer, null, totalScores[currentPlayer]);
                                resultText = Main.strings[446];
                                resultKind = 0;
                            }
                        }
                        // Each open number is added back to the list, and any open number keeps
                        // targetsCleared false.
                        if (targetCounts[target] < 3)
                        {
                            targetsText = targetsText + targetList[target] + ",";
                            targetsCleared = false;
                        }
                    }
                }
                else if (targetsCleared && number == 50)
                {
                    resultText = Main.strings[446];
                    resultKind = 0;
                }
                else
                {
                    resultText = Main.strings[447];
                    resultKind = 1;
                }
                if (targetsCleared)
                {
                    targetsText = Main.strings[527];
                    return;
                }
                break;
            }
            case 3:
                // Type 3: the first bull arms the game; after that each bull counts in column 2
                // and each double in column 3, and anything else is a miss.
                if ((hitFlags & 0x100) != 0 && hitScore == 50)
                {
                    if (bullArmed)
                    {
                        bullCounts[currentPlayer]++;
                        resultText = Main.strings[439];
                        drawBar(2, currentPlayer, null, bullCounts[currentPlayer]);
                    }
                    else
                    {
                        bullArmed = true;
                        resultText = Main.strings[528];
                    }
                    resultKind = 0;
                    return;
                }
                if (bullArmed)
                {
                    if ((hitFlags & 0x100) != 0)
                    {
                        resultText = Main.strings[411];
                        rowValues[2][currentPlayer]++;
                        drawBar(3, currentPlayer, null, rowValues[2][currentPlayer]);
                        return;
                    }
                    resultText = Main.strings[447];
                    resultKind = 1;
                    return;
                }
                resultText = Main.strings[447];
                resultKind = 1;
                return;
            case 4:
                // Type 4: the base number must equal the side's target; single, double and triple
                // advance it by 1, 2 and 3, and passing 20 makes the bull (50) the last target.
                if ((hitFlags & 0x100) != 0 && hitScore != 50)
                {
                    hitScore /= 2;
                }
                if ((hitFlags & 0x200) != 0)
                {
                    hitScore /= 3;
                }
                if (hitScore == currentTarget[currentPlayer])
                {
                    if (progress[currentPlayer] == 50)
                    {
                        turnValid = false;
                        resultText = Main.strings[446];
                    }
                    else
                    {
                        if ((hitFlags & 0x100) != 0)
                        {
                            progress[currentPlayer] += 2;
                            currentTarget[currentPlayer] += 2;
                            turnPoints += 2;
                            resultText = Main.strings[44];
                        }
                        else if ((hitFlags & 0x200) != 0)
                        {
                            progress[currentPlayer] += 3;
                            currentTarget[currentPlayer] += 3;
                            turnPoints += 3;
                            resultText = Main.strings[45];
                        }
                        else
                        {
                            progress[currentPlayer]++;
                            currentTarget[currentPlayer]++;
                            turnPoints++;
                            resultText = Main.strings[43];
                        }
                        if (progress[currentPlayer] >= 20)
                        {
                            progress[currentPlayer] = 50;
                            currentTarget[currentPlayer] = 50;
                        }
                        drawBar(2, currentPlayer, null, currentTarget[currentPlayer]);
                    }
                }
                else
                {
                    resultText = Main.strings[447];
                }
                hintText = "";
                // Reaction after a full turn: 0 after more than 5 steps while behind, 1 after
                // fewer than 4 while ahead.
                if (shotsLeft == 0)
                {
                    if (turnPoints > 5 && progress[currentPlayer] + 4 < progress[1 - currentPlayer])
                    {
                        resultKind = 0;
                    }
                    if (turnPoints < 4 && progress[currentPlayer] - 4 > progress[1 - currentPlayer])
                    {
                        resultKind = 1;
                        return;
                    }
                }
                break;
            case 5:
                if ((hitFlags & 0x100) != 0 && hitScore != 50)
                {
                    hitScore /= 2;
                }
                if ((hitFlags & 0x200) != 0)
                {
                    hitScore /= 3;
                }
                // Type 5: the dart must hit its own target, the first dart targetNums[0]
                // (shotsLeft is 2 at that point); it pays 2 for a double, 3 for a triple and 1 for
                // either single, and 0 otherwise.
                if (hitScore == targetNums[2 - shotsLeft])
                {
                    if ((hitFlags & 0x100) != 0 && hitScore != 50)
                    {
                        hitScore = 2;
                    }
                    else if ((hitFlags & 0x200) != 0)
                    {
                        hitScore = 3;
                    }
                    else if ((hitFlags & 0xc00) != 0)
                    {
                        hitScore = 1;
                    }
                    else
                    {
                        hitScore = 0;
                    }
                }
                else
                {
                    hitScore = 0;
                }
                turnPoints += hitScore;
                rowValues[3][currentPlayer] += hitScore;
                drawBar(3, currentPlayer, null, rowValues[3][currentPlayer]);
                resultText = Main.strings[42 + hitScore];
                if (shotsLeft == 0)
                {
                    if (turnPoints > 5 && rowValues[2][currentPlayer] - 10 < rowValues[2][1 - currentPlayer] && progress[currentPlayer] + 4 < progress[1 - currentPlayer])
                    {
                        resultKind = 0;
                    }
                    if (turnPoints < 4 && rowValues[2][currentPlayer] + 10 > rowValues[2][1 - currentPlayer] && progress[currentPlayer] - 4 > progress[1 - currentPlayer])
                    {
                        resultKind = 1;
                        return;
                    }
                }
                break;
            case 6:
                // Type 6: shotsLeft 2 means the first dart of a turn, which clears what the
                // previous turn collected.
                if (shotsLeft == 2)
                {
                    gotTriple = false;
                    gotDouble = false;
                    gotBull = false;
                }
                if ((hitFlags & 0x100) != 0 && hitScore != 50)
                {
                    hitScore /= 2;
                }
                if ((hitFlags & 0x200) != 0)
                {
                    hitScore /= 3;
                }
                // A dart fails when it is neither the round's number nor the bull, or when it is a
                // plain single; a repeated segment also ends the turn.
                if (hitScore != currentTarget[currentPlayer] && hitScore != 50 || (hitFlags & 0x100) == 0 && (hitFlags & 0x200) == 0 && hitScore != 50)
                {
                    resultText = Main.strings[447];
                    turnValid = false;
                    resultKind = 1;
                }
                else
                {
                    if (hitScore == 50)
                    {
                        if (gotBull)
                        {
                            resultText = Main.strings[447];
                            turnValid = false;
                        }
                        else
                        {
                            resultText = Main.strings[446];
                            gotBull = true;
                        }
                    }
                    else if ((hitFlags & 0x100) != 0)
                    {
                        if (gotDouble)
                        {
                            resultText = Main.strings[447];
                            turnValid = false;
                        }
                        else
                        {
                            resultText = Main.strings[446];
                            gotDouble = true;
                        }
                    }
                    else if ((hitFlags & 0x200) != 0)
                    {
                        if (gotTriple)
                        {
                            resultText = Main.strings[447];
                            turnValid = false;
                        }
                        else
                        {
                            resultText = Main.strings[446];
                            gotTriple = true;
                        }
                    }
                    // Double, triple and bull all collected by the third dart completes the round:
                    // both sides move to the next number.
                    if (shotsLeft == 0 && gotDouble && gotTriple && gotBull)
                    {
                        visitCounts[currentPlayer]++;
                        roundIdx++;
                        progress[0] = progress[1] = roundTargets[roundIdx];
                        currentTarget[0] = currentTarget[1] = roundTargets[roundIdx];
                        resultText = Main.strings[43];
                        resultKind = 0;
                    }
                    drawBar(2, 0, null, currentTarget[0]);
                    drawBar(2, 1, null, currentTarget[1]);
                }
                hintText = "";
                rowValues[3][currentPlayer] = visitCounts[currentPlayer];
                drawBar(3, currentPlayer, null, rowValues[3][currentPlayer]);
                return;
            case 7:
            {
                if ((hitFlags & 0x100) != 0 && hitScore != 50)
                {
                    hitScore /= 2;
                }
                if ((hitFlags & 0x200) != 0)
                {
                    hitScore /= 3;
                }
                int strokes;
                // Type 7: strokes for hitting the hole's number are 1 for a double, 2 for a
                // triple, 3 and 4 for the two single bands, and 5 for a miss. Each dart replaces
                // the last, so the dart the turn ends on counts.
                if (hitScore == currentTarget[currentPlayer])
                {
                    if ((hitFlags & 0x100) != 0 && hitScore != 50)
                    {
                        strokes = 1;
                    }
                    else if ((hitFlags & 0x200) != 0)
                    {
                        strokes = 2;
                    }
                    else if ((hitFlags & 0x400) != 0)
                    {
                        strokes = 3;
                    }
                    else if ((hitFlags & 0x800) != 0)
                    {
                        strokes = 4;
                    }
                    else
                    {
                        strokes = 5;
                    }
                }
                else
                {
                    strokes = 5;
                }
                turnPoints += strokes;
                rowValues[3][currentPlayer] = altRef + strokes;
                drawBar(3, currentPlayer, null, altRef + strokes);
                resultText = Main.strings[43 + (strokes - 1)];
                if (shotsLeft == 0)
                {
                    if (turnPoints < 4 && progress[currentPlayer] + 5 > progress[1 - currentPlayer])
                    {
                        resultKind = 0;
                    }
                    if (turnPoints > 5 && progress[currentPlayer] - 5 < progress[1 - currentPlayer])
                    {
                        resultKind = 1;
                        return;
                    }
                }
                break;
            }
            case 9:
                rowValues[2][0] -= hitScore;
                // Type 9: only a 60 counts; anything else costs a life from column 1 and resets
                // the target to 180.
                if (hitScore == 60)
                {
                    resultText = String.valueOf(hitScore);
                    drawBar(2, 0, null, rowValues[2][0]);
                    return;
                }
                rowValues[1][0]--;
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                rowValues[2][0] = 180;
                drawBar(2, 0, null, rowValues[2][0]);
                resultText = Main.strings[447];
                turnValid = false;
                return;
            case 10:
            case 11:
            case 17:
            case 18:
                // Types 10, 11, 17 and 18: each dart uses up one from the budget, overshooting
                // undoes the dart, and zero must be reached with a double.
                rowValues[2][0] -= hitScore;
                rowValues[1][0]--;
                resultText = String.valueOf(hitScore);
                if (rowValues[2][0] < 0)
                {
                    rowValues[2][0] += hitScore;
                    resultText = Main.strings[360];
                }
                else if (rowValues[2][0] == 0)
                {
                    if ((hitFlags & 0x100) == 0)
                    {
                        rowValues[2][0] += hitScore;
                        resultText = Main.strings[360];
                    }
                    else
                    {
                        rowValues[2][0] = 0;
                        turnValid = false;
                    }
                }
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                drawBar(2, 0, null, rowValues[2][0]);
                return;
            case 12:
                // Type 12 subtracts every dart from the column 1 counter.
                rowValues[1][0] -= hitScore;
                resultText = String.valueOf(hitScore);
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                drawBar(1, 0, null, rowValues[1][0]);
                return;
            case 13:
                rowValues[2][0] -= hitScore;
                rowValues[1][0]--;
                resultText = String.valueOf(hitScore);
                if (rowValues[2][0] < 0)
                {
                    rowValues[2][0] += hitScore;
                    resultText = Main.strings[360];
                }
                else if (rowValues[2][0] == 0)
                {
                    // Type 13 must finish with the bull (50), and type 14 with a 40, which only
                    // double 20 gives.
                    if (hitScore != 50)
                    {
                        rowValues[2][0] += hitScore;
                        resultText = Main.strings[360];
                    }
                    else
                    {
                        rowValues[2][0] = 0;
                        turnValid = false;
                    }
                }
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                drawBar(2, 0, null, rowValues[2][0]);
                return;
            case 14:
                rowValues[2][0] -= hitScore;
                rowValues[1][0]--;
                resultText = String.valueOf(hitScore);
                if (rowValues[2][0] < 0)
                {
                    rowValues[2][0] += hitScore;
                    resultText = Main.strings[360];
                }
                else if (rowValues[2][0] == 0)
                {
                    if (hitScore != 40)
                    {
                        rowValues[2][0] += hitScore;
                        resultText = Main.strings[360];
                    }
                    else
                    {
                        rowValues[2][0] = 0;
                        turnValid = false;
                    }
                }
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                drawBar(2, 0, null, rowValues[2][0]);
                return;
            case 15:
                // Type 15: only triples count, and any other dart or an overshoot costs a life and
                // resets the target to 171.
                if ((hitFlags & 0x200) != 0)
                {
                    rowValues[2][0] -= hitScore;
                    resultText = String.valueOf(hitScore);
                    if (rowValues[2][0] < 0)
                    {
                        rowValues[2][0] += hitScore;
                        resultText = Main.strings[360];
                        rowValues[1][0]--;
                        rowValues[2][0] = 171;
                        turnValid = false;
                    }
                    else if (rowValues[2][0] == 0)
                    {
                        rowValues[2][0] = 0;
                        turnValid = false;
                    }
                }
                else
                {
                    rowValues[1][0]--;
                    resultText = Main.strings[447];
                    rowValues[2][0] = 171;
                    turnValid = false;
                }
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                drawBar(2, 0, null, rowValues[2][0]);
                return;
            case 16:
                resultText = String.valueOf(hitScore);
                rowValues[1][0]--;
                // Type 16: each of single, double and triple of the target is accepted once; a
                // repeat or another number ends the turn.
                if ((hitFlags & 0x200) != 0 && hitScore == rowValues[2][0] * 3 && !targetSeen[2])
                {
                    targetSeen[2] = true;
                }
                else if ((hitFlags & 0x100) != 0 && hitScore == rowValues[2][0] * 2 && !targetSeen[1])
                {
                    targetSeen[1] = true;
                }
                else if (hitScore == rowValues[2][0] && !targetSeen[0])
                {
                    targetSeen[0] = true;
                }
                else
                {
                    resultText = Main.strings[447];
                    turnValid = false;
                }
                drawBar(1, currentPlayer, null, rowValues[1][0]);
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether the last dart ended the leg: it sets winner, adds the leg, marks the panel,
     * and clears legOpen. The bull-off never ends a leg.
     */
    private static void checkWin()
    {
        if (tieBreak)
        {
            return;
        }
        switch (gameType)
        {
            case 0:
            case 1:
                // Types 0/1 win on zero with the double flag, which the bull also carries.
                if (rowValues[2][currentPlayer] == 0 && (hitFlags & 0x100) != 0)
                {
                    rowValues[1][currentPlayer]++;
                    drawBar(1, currentPlayer, null, rowValues[1][currentPlayer]);
                    winner = currentPlayer;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 2:
                if ((hitFlags & 0x100) != 0 && hitScore == 50 && targetsCleared)
                {
                    // Type 2 ends on a bull once all numbers are closed, and the higher points
                    // win, ties going to side 0.
                    if (totalScores[0] >= totalScores[1])
                    {
                        winner = 0;
                    }
                    else
                    {
                        winner = 1;
                    }
                    rowValues[1][winner]++;
                    drawBar(1, winner, null, rowValues[1][winner]);
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 3:
                if (bullCounts[currentPlayer] == 3)
                {
                    // The thrower of the third bull wins with at least as many doubles, else the
                    // other side does.
                    winner = 1 - currentPlayer;
                    if (rowValues[2][currentPlayer] >= rowValues[2][1 - currentPlayer])
                    {
                        winner = currentPlayer;
                    }
                    legsWon[winner]++;
                    rowValues[1][winner]++;
                    drawBar(1, winner, null, rowValues[1][winner]);
                    legOpen = false;
                    return;
                }
                break;
            case 4:
                if (progress[currentPlayer] == 50 && hitScore == 50)
                {
                    rowValues[1][currentPlayer]++;
                    drawBar(1, currentPlayer, null, rowValues[1][currentPlayer]);
                    winner = currentPlayer;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 5:
                // Type 5 ends on the last dart of a turn once roundCount reaches 15; more points
                // win, ties going to side 1.
                if (shotsLeft == 0 && roundCount >= 15)
                {
                    winner = rowValues[3][0] > rowValues[3][1] ? 0 : 1;
                    rowValues[1][winner]++;
                    drawBar(1, winner, null, rowValues[1][winner]);
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 6:
                // Type 6 ends after the last round, or once the thrower has completed more than
                // two rounds.
                if (roundIdx != roundTargets.length - 1 && visitCounts[currentPlayer] <= 2)
                {
                    break;
                }
                rowValues[1][currentPlayer]++;
                drawBar(1, currentPlayer, null, rowValues[1][currentPlayer]);
                winner = currentPlayer;
                legsWon[winner]++;
                legOpen = false;
                return;
            case 7:
                if (roundCount == 17 && (!turnValid || shotsLeft == 0))
                {
                    // Type 7 ends at roundCount 17; fewer strokes win, ties going to side 1.
                    winner = rowValues[3][0] < rowValues[3][1] ? 0 : 1;
                    rowValues[1][winner]++;
                    drawBar(1, winner, null, rowValues[1][winner]);
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 9:
                if (rowValues[2][0] == 0)
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 10:
            case 11:
            case 17:
            case 18:
                if (rowValues[2][0] == 0 && (hitFlags & 0x100) != 0)
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 12:
                winner = 1;
                if (rowValues[1][0] == 0)
                {
                    winner = 0;
                }
                legsWon[winner]++;
                legOpen = false;
                return;
            case 13:
                if (rowValues[2][0] == 0 && hitScore == 50)
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 14:
                if (rowValues[2][0] == 0 && hitScore == 40)
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 15:
                if (rowValues[2][0] == 0)
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                break;
            case 16:
                if (targetSeen[2] && targetSeen[1] && targetSeen[0])
                {
                    winner = 0;
                    legsWon[winner]++;
                    legOpen = false;
                    return;
                }
                if (rowValues[1][0] == 0)
                {
                    winner = 1;
                    legsWon[winner]++;
                    legOpen = false;
                }
                break;
            default:
                break;
        }
    }

    private static void startSpeech(int player, int kind)
    {
        // Starts a reaction bubble for (player, kind) when none is showing, outside the bull-off
        // and mode 3, and only if that slot has not played this leg; the face sprite depends on
        // whether player and kind match.
        if (!speechActive && !tieBreak && gameMode != 3 && kind != -1 && GameFlow.ms_playerCount != 2)
        {
            if (Main.ms_iFrame % 1 == 0)
            {
                speechSlot = player * 2 + kind;
                if (!speechPlayed[speechSlot])
                {
                    speechActive = true;
                    speechTicks = 0;
                    speechSprite = 102 + opponentCharacter * 3 + (player == kind ? 0 : 1);
                    speechPlayed[speechSlot] = true;
                }
            }
            return;
        }
    }

    // Place the computer's aim on the field worth the given score; area 8 picks the ring from the score.
    private static void aimAt(int score, int area, int accuracy)
    {
        int radius = 0;
        int number = 0;
        int ring = area;
        // Accuracy is capped at 99 so the jitter terms below stay at least 1.
        int precision = Math.min(accuracy, 99);
        // Area 8 infers the ring from the score: 50 is the bull, 25 the outer bull, multiples of 3
        // a triple, other even scores a double, and the rest a single. So 18 is aimed as triple 6,
        // 40 as double 20, and 7 as single 7.
        if (ring == 8)
        {
            if (score == 50)
            {
                ring = 0;
            }
            else if (score == 25)
            {
                ring = 1;
            }
            else if (score % 3 == 0)
            {
                ring = 3;
            }
            else if ((score & 1) == 0)
            {
                ring = 5;
            }
            else
            {
                ring = 7;
            }
        }
        switch (ring)
        {
            case 0:
                // The two bull rings have no sector: radius 0, or 480 for the outer bull, and a
                // random sector angle below.
                number = score;
                radius = 0;
                break;
            case 1:
                number = score;
                radius = (ringRadius[0] + ringRadius[1]) / 2;
                break;
            case 3:
                number = score / 3;
                radius = (ringRadius[2] + ringRadius[3]) / 2;
                break;
            case 5:
                number = score / 2;
                radius = (ringRadius[4] + ringRadius[5]) / 2;
                break;
            case 7:
            {
                number = score;
                int inner = ringRadius[3];
                int outer = ringRadius[4];
                // Singles aim at the middle of the outer single band, (3392 + 4928) / 2 = 4160; at
                // accuracy 50 the random offset is up to ±383 units.
                int jitter = Math.max(1, (100 - precision) * ((outer - inner) / 2) / 100);
                radius = (inner + outer) / 2 + Device.rng.nextInt() % jitter;
                break;
            }
            default:
                break;
        }
        // Angle jitter of up to ±(jitter - 1) steps of 512; accuracy 50 gives 6, so up to 5 steps.
        int angleJitter = Math.max(1, (100 - precision) * 12 / 100);
        int angle = sectorAngles[ring <= 1 ? Math.abs(Device.rng.nextInt() % 20) : number - 1] + Device.rng.nextInt() % angleJitter;
        aimX = Gfx.sinTable[(angle + 128) % 512] * radius >> 14;
        aimY = Gfx.sinTable[angle % 512] * radius >> 14;
    }

    /**
     * Whether score can still be finished with darts darts, the last on a double or the bull. One
     * dart needs 50 or an even score up to 40; two or three darts need a score within the tier
     * limit that is not in unfinishableScores. Examples: 100 with two darts passes, 109 fails, 111
     * fails, and 170 with three passes.
     */
    private static boolean canCheckout(int score, int darts)
    {
        boolean possible = true;
        if (darts == 1)
        {
            possible = score == 50 || score <= 40 && (score & 1) == 0;
        }
        else
        {
            if (darts < 4 && score <= maxScoreTier[darts - 1])
            {
                int index;
                for (index = unfinishableScores[darts - 1].length - 1; index >= 0 && score != unfinishableScores[darts - 1][index]; index--)
                {
                }
                if (index <= -1)
                {
                    return possible;
                }
            }
            possible = false;
        }
        return possible;
    }

    /**
     * Counts how often halving keeps a clean division: each step tests value % divisor, then
     * halves both. 32 scores 5, 40 and 50 score 4, and 1 scores 0. chooseThrow uses it to prefer
     * finishes that stay finishable after misses.
     */
    private static int countFactors(int input)
    {
        int count = 0;
        int value = input;
        for (int divisor = input / 2; divisor > 0; divisor /= 2)
        {
            if (value % divisor == 0)
            {
                count++;
            }
            value /= 2;
        }
        return count;
    }

    // Pick the computer's next target and aim at it.
    private static int chooseThrow()
    {
        try
        {
            int accuracy = tierData[skill][2];
            // In the bull-off the computer aims at the bull.
            if (tieBreak)
            {
                aimAt(50, 0, accuracy);
                return 0;
            }
            int target;
            switch (gameType)
            {
                case 0:
                case 1:
                {
                    int remaining = rowValues[2][currentPlayer];
                    int best = 0;
                    // Not yet on a one-dart finish: it tries single-dart scores from the low end
                    // of dartScores and keeps the first that leaves the most halvable finish. With
                    // 100 left, 50 comes before 60 and leaves 50 (score 4); 60 leaves 40, also 4
                    // and not more, so it aims at the bull.
                    if (remaining != 50 && (remaining > 40 || (remaining & 1) != 0))
                    {
                        int bestFactors = 0;
                        for (int step = dartScores.length - 1; step >= 0; step--)
                        {
                            int rest;
                            int factors;
                            if ((rest = remaining - dartScores[step]) > 0 && (rest == 50 || rest <= 40 && (rest & 1) == 0)
                                && (factors = countFactors(rest)) > bestFactors)
                            {
                                bestFactors = factors;
                                best = dartScores[step];
                            }
                        }
                        if (bestFactors > 0)
                        {
                            aimAt(best, 8, accuracy);
                            return best;
                        }
                        // No finish within reach: it maps shotsLeft 3, 2, 1 to rows 1, 0, 2 and
                        // takes the highest score whose rest is not a listed non-finish. From 301
                        // with three darts, 60 leaves 241 and is chosen, aimed as triple 20.
                        int dartsLeft = (shotsLeft - 1 + 2) % 3;
                        int step = 0;
                        if (dartsLeft >= 1)
                        {
                            for (; step < dartScores.length; step++)
                            {
                                int index;
                                for (index = unfinishableScores[dartsLeft].length - 1; index >= 0 && remaining - dartScores[step] != unfinishableScores[dartsLeft][index]; index--)
                                {
                                }
                                if (index == -1)
                                {
                                    break;
                                }
                            }
                        }
                        aimAt(dartScores[step], 8, accuracy);
                        return dartScores[step];
                    }
                    // On a finish: 50 aims at the bull, and anything else at the double of half
                    // the score.
                    aimAt(remaining, remaining == 50 ? 0 : 5, accuracy);
                    return remaining;
                }
                case 2:
                    if (!targetsCleared)
                    {
                        for (int entry = 0; entry < targetList.length; entry++)
                        {
                            if (targetCounts[entry] < 3)
                            {
                                aimAt(targetValues[entry] * 3, 3, accuracy);
                                break;
                            }
                        }
                    }
                    else
                    {
                        aimAt(50, 0, accuracy);
                    }
                    return currentTarget[currentPlayer];
                case 3:
                    speechActive = false;
                    if (rowValues[2][0] >= rowValues[2][1] && bullArmed)
                    {
                        aimAt(40, 5, accuracy);
                    }
                    else
                    {
                        aimAt(50, 0, accuracy);
                    }
                    return currentTarget[currentPlayer];
                case 4:
                    if (currentTarget[currentPlayer] == 50)
                    {
                        aimAt(50, 0, accuracy);
                    }
                    else
                    {
                        aimAt(currentTarget[currentPlayer] * 3, 3, accuracy);
                    }
                    return currentTarget[currentPlayer];
                case 5:
                    aimAt(targetNums[3 - shotsLeft] * 3, 3, accuracy);
                    return 0;
                case 6:
                {
                    // Type 6 uses the next tier's accuracy. Each later aimAt overwrites the
                    // earlier one, so the aim goes to the triple if it is missing, else the
                    // double, else the bull.
                    int looser = tierData[Math.min(skill + 1, 6)][2];
                    if (!gotBull)
                    {
                        aimAt(50, 0, looser);
                    }
                    if (!gotDouble)
                    {
                        aimAt(currentTarget[currentPlayer] * 2, 5, looser);
                    }
                    if (!gotTriple)
                    {
                        aimAt(currentTarget[currentPlayer] * 3, 3, looser);
                    }
                    return currentTarget[currentPlayer];
                }
                case 7:
                    // Type 7: once a double or triple has been hit on the hole, the turn ends
                    // (state 19) instead of risking a worse dart.
                    if (shotsLeft < 3 && hitScore == currentTarget[currentPlayer] && (hitFlags & 0x300) != 0)
                    {
                        requestState(19);
                        return -1;
                    }
                    if (shotsLeft == 1)
                    {
                        aimAt(currentTarget[currentPlayer] * 3, 3, accuracy);
                    }
                    else
                    {
                        aimAt(currentTarget[currentPlayer] * 2, 5, accuracy);
                    }
                    target = currentTarget[currentPlayer];
                    break;
                default:
                    return 0;
            }
            return target;
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * Finds the sector of point (x, y): the first k where the point is past border k and not past
     * border k + 1. The loop tests sectors 0 to 18, so a point that fits none of them gets 19, the
     * wedge from the last border back to the first.
     */
    private static int sectorOf(int x, int y)
    {
        int sector;
        for (sector = 0; sector < sectorDirs.length - 1 >> 1 && (cross(0, 0, sectorDirs[sector * 2], sectorDirs[1 + sector * 2], x, y) <= 0
            || cross(0, 0, sectorDirs[(sector + 1) * 2], sectorDirs[1 + (sector + 1) * 2], x, y) > 0); sector++)
        {
        }
        return sector;
    }

    // Score of the point (x, y) packed as score | flag bits (0x100 double, 0x200 triple, 0x400/0x800 singles).
    private static int scoreAt(int x, int y)
    {
        // Packs the score of board point (x, y). The bull returns 306, that is 50 | 0x100, so
        // hitScore reads 50 and the double flag allows finishing on it. Example: (3000, 1000) has
        // a squared distance of 10,000,000, between 2944² and 3392², so it is ring 3; it is in
        // sector 0 (number 10), giving 30 | 0x200.
        int ring = 0;
        int distSq = x * x + y * y;
        // Every call records the thrower's distance for the bull-off.
        lastDistSq[currentPlayer] = distSq;
        // The first ring whose squared edge reaches the distance; past the last edge, ring 6
        // scores 0.
        while (ring < ringRadiusSq.length && distSq > ringRadiusSq[ring])
        {
            ring++;
        }
        int score;
        if (ring == 6)
        {
            score = 0;
        }
        else if (ring == 0)
        {
            score = 306;
        }
        else if (ring == 1)
        {
            score = 25;
        }
        else
        {
            int sector = sectorOf(x, y);
            score = sectorOrder[sector];
            if (ring == 3)
            {
                score = score * 3 | 0x200;
            }
            else if (ring == 5)
            {
                score = score * 2 | 0x100;
            }
            else if (ring == 2)
            {
                score |= 0x400;
            }
            else if (ring == 4)
            {
                score |= 0x800;
            }
        }
        return score;
    }

    /**
     * Places landX/landY at a random point within sprayRadius of the aim. A release exactly at the
     * bottom of the bounce (spread == spreadMin) sets the radius to 1, which lands exactly on the
     * aim and counts as a perfect throw.
     */
    public static void randomAim()
    {
        if (forceSingle)
        {
            sprayRadius = 1;
        }
        else
        {
            sprayRadius = spread + drift;
        }
        if (sprayRadius == spreadMin + drift)
        {
            sprayRadius = 1;
        }
        int angle = Math.abs(Device.rng.nextInt() % 512);
        // The distance is drawn uniformly from 0 to sprayRadius - 1, along a random direction out
        // of 512.
        int distance = Math.abs(Device.rng.nextInt() % sprayRadius);
        // The two 7-bit shifts add up to the same 14-bit table scale that stepTarget removes in
        // one shift.
        landX = aimX + ((Gfx.sinTable[128 + angle] >> 7) * distance >> 7);
        landY = aimY + ((Gfx.sinTable[angle] >> 7) * distance >> 7);
    }

    /**
     * Side 0 is always human; side 1 is human only when p2Enabled is false.
     */
    private static boolean isPlayerTurn()
    {
        if (currentPlayer == 1 && p2Enabled)
        {
            return false;
        }
        return true;
    }

    /**
     * Cross product of (b - a) and (c - a); it is positive when c lies on the increasing-angle
     * side of the ray from a through b.
     */
    private static int cross(int ax, int ay, int bx, int by, int cx, int cy)
    {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /**
     * Draws the board scene shifted by the camera and the given offset: the tiled backdrop for the
     * mode, the board, the landed darts, the darts still in hand and, for type 2, the open-number
     * strip.
     */
    private static void drawBoard(Graphics graphics, int offsetX, int offsetY)
    {
        int viewX = camX + offsetX;
        int viewY = camY + offsetY;
        if (shakeTicks > 0)
        {
            // The shake range is half the remaining shake frames, so the board settles as
            // shakeTicks runs out.
            shakeX = Device.rng.nextInt() % ((shakeTicks + 1) / 2);
            shakeY = Device.rng.nextInt() % ((shakeTicks + 1) / 2);
            shakeTicks--;
        }
        // Keeps the 44-pixel tiles aligned to the camera for negative offsets too: viewX 50 starts
        // at -6, and viewX -10 starts at 10 - 44 = -34.
        int tileX = viewX >= 0 ? -(viewX % 44) : -(viewX % 44) - 44;
        if (gameMode == 3)
        {
            for (; tileX < 320; tileX += 44)
            {
                Gfx.drawSprite(69, tileX + shakeX, boardY - viewY - 166 + shakeY, 0, 0);
                Gfx.drawSprite(70, tileX + shakeX, boardY - viewY + shakeY, 0, 0);
            }
        }
        else if (gameMode != 1 && gameMode != 2)
        {
            for (; tileX < 320; tileX += 44)
            {
                Gfx.drawSprite(73, tileX + shakeX, boardY - viewY - 166 + shakeY, 0, 0);
                Gfx.drawSprite(74, tileX + shakeX, boardY - viewY + shakeY, 0, 0);
            }
        }
        else
        {
            for (; tileX < 320; tileX += 44)
            {
                Gfx.drawSprite(71, tileX + shakeX, boardY - viewY - 166 + shakeY, 0, 0);
                Gfx.drawSprite(72, tileX + shakeX, boardY - viewY + shakeY, 0, 0);
            }
        }
        Gfx.drawSprite(20, 160 - viewX + shakeX, boardY - viewY + shakeY, 0, 0);
        for (int dart = 0; dart < landedCount; dart++)
        {
            Gfx.drawSprite(24, 160 - viewX + landedXs[dart] + shakeX, boardY - viewY + landedYs[dart] + shakeY, landedSides[dart], 0);
        }
        if (!tieBreak && currentState != 15 && currentState != 16 && currentState != 18)
        {
            // Up to three dart icons 15 pixels apart, tinted for the side.
            if (shotsLeft <= 3)
            {
                for (int dart = 0; dart < shotsLeft; dart++)
                {
                    Gfx.drawSprite(30, 2 + 15 * dart - offsetX, 2 - offsetY, currentPlayer, 0);
                }
            }
            else
            {
                Gfx.drawSprite(30, 2 - offsetX, 2 - offsetY, 0, 0);
            }
            if (gameType == 2)
            {
                Gfx.fillAlphaRect(graphics, 0, panelY - Gfx.fontHeights[1] - 2, 320, Gfx.fontHeights[1] + 2, -1879048064);
                Gfx.drawText(Gfx.target, 1, targetsText, 80, panelY - Gfx.fontHeights[1] + 1, 20);
            }
        }
    }

    /**
     * Draws a crosshair of arm length size at (x, y): a 3-pixel dark backing, then five arm
     * lengths from longest to shortest, each in the next palette colour, so the shorter arms paint
     * over the middle.
     */
    public static void drawCrosshair(Graphics graphics, int x, int y, int size)
    {
        graphics.setColor(0);
        graphics.fillRect(x - size - 1, y - 1, size * 2 + 3, 3);
        graphics.fillRect(x - 1, y - size - 1, 3, size * 2 + 3);
        int length = palette.length;
        // The starting colour advances one palette entry every three ticks, which makes the
        // colours run along the arms.
        int color = stateTicks % (3 * length) / 3;
        for (int step = 4; step >= 0; step--)
        {
            int arm = size * (step + 1) / 5;
            graphics.setColor(palette[color]);
            graphics.fillRect(x - arm, y, arm * 2 + 1, 1);
            graphics.fillRect(x, y - arm, 1, arm * 2 + 1);
            color = (color + 1) % length;
        }
    }

    /**
     * Draws the aim timer bar, whose filled width shrinks from 106 pixels to 0 as elapsed reaches
     * total; past two thirds it switches colour on alternate frames.
     */
    private static void drawTimer(Graphics graphics, int elapsed, int total)
    {
        int used = Math.min(total, elapsed);
        graphics.setColor(0);
        graphics.drawRect(108, 19, 105, 7);
        graphics.setColor(used > total * 2 / 3 && (Main.ms_iFrame & 1) == 0 ? 16711680 : 16776960);
        graphics.fillRect(107, 18, (total - used) * 106 / total, 8);
        graphics.setColor(10526975);
        graphics.drawRect(107, 18, 105, 7);
    }

    /**
     * Draws the thrower's character at the bottom left, with an occasional blink and, during a
     * speech, the reaction bubble and face. The bubble runs 120 ticks, and its last five shrink it
     * away.
     */
    private static void drawCharacter(Graphics graphics)
    {
        if (gameType == 3)
        {
            return;
        }
        int character;
        // A speech always shows the opponent, even on the human's turn.
        if (currentPlayer == 0 && !speechActive)
        {
            character = playerCharacter;
        }
        else
        {
            character = opponentCharacter;
        }
        if (speechActive)
        {
            if (speechTicks == 0)
            {
                speechOffset = 0;
            }
            // During the first 17 ticks the bubble slides by speechCurve; after tick 115 it moves
            // by 16 more.
            if (speechTicks < speechCurve.length)
            {
                speechOffset = speechCurve[speechTicks];
            }
            if (speechTicks > 115)
            {
                speechOffset += 16;
            }
        }
        if (speechActive && !isMenuOpen())
        {
            if (speechTicks > 115)
            {
                Gfx.fillAlphaRect(graphics, 0, 135, 320, 8 * (120 - speechTicks), -1336606720);
            }
            else
            {
                Gfx.fillAlphaRect(graphics, 1, 135, 318, 40, -1336606720);
                Gfx.fillAlphaRect(graphics, 0, 136, 1, 38, -1336606720);
                Gfx.fillAlphaRect(graphics, 319, 136, 1, 38, -1336606720);
            }
            if (speechTicks <= 115)
            {
                Gfx.drawTextBlock(graphics, cellSprites[speechSlot], 80, 155 - (Gfx.lineCount - 1) * (Gfx.fontHeights[1] - 4) / 2, 228, 1, Gfx.fontHeights[1] - 4, 6,
                    (speechTicks - 1) * 2);
            }
            if (!isMenuOpen())
            {
                speechTicks++;
            }
            if (speechTicks > 120)
            {
                speechActive = false;
                speechTicks = 0;
            }
        }
        int sprite = 206 + character;
        int top = 228 - Gfx.spriteInfo[sprite][4] - 1;
        Gfx.drawSprite(sprite, 0, top, 0, 0);
        // The blink overlay shows for 3 of every 70 frames.
        if (!isMenuOpen() && Main.ms_iFrame % 70 < 3)
        {
            int body = 31 + character;
            Gfx.drawSprite(104 + character * 3, 0 + (Gfx.spriteInfo[body][5] - Gfx.spriteInfo[sprite][1]), top + (Gfx.spriteInfo[body][6] - Gfx.spriteInfo[sprite][2]), 0, 0);
        }
        if (speechActive)
        {
            int body = 31 + opponentCharacter;
            int dx = Gfx.spriteInfo[body][5] - Gfx.spriteInfo[sprite][1];
            int dy = Gfx.spriteInfo[body][6] - Gfx.spriteInfo[sprite][2];
            // On the human's turn the opponent's face appears only from halfway through
            // speechCurve.
            if (currentPlayer == 0 && speechTicks >= speechCurve.length / 2)
            {
                Gfx.drawSprite(speechSprite, 0 + dx, top + dy, 0, 0);
                return;
            }
            if (currentPlayer != 0)
            {
                Gfx.drawSprite(speechSprite, 0 + dx, top + dy, 0, 0);
            }
        }
    }

    /**
     * Draws count lines centred at x 160 and spaced evenly across height from top: line i sits at
     * top + height * (i + 1) / (lines.length + 1).
     */
    private static void drawLines(Graphics graphics, String[] lines, int count, int font, int top, int height)
    {
        for (int line = 0; line < count; line++)
        {
            Gfx.drawText(graphics, font, lines[line], 160, top + height * (line + 1) / (lines.length + 1) + Gfx.fontBase[font], 3);
        }
    }

    /**
     * Renders the current state. The board states first ease the camera toward the aim and work
     * out the crosshair centre; each case then draws its own screen, and overlays (turn banner,
     * open menu) come last.
     */
    public static void draw(Graphics graphics)
    {
        int centerX;
        int centerY;
        if (currentState != 2 && currentState != 29 && currentState != 3 && currentState != 4 && currentState != 6 && currentState != 19 && currentState != 15 && currentState != 16
            && currentState != 18)
        {
            if (currentState != 1 && currentState != 12)
            {
                camY = 0;
                camX = 0;
                centerY = 0;
                centerX = 0;
                crosshairRadius = 0;
            }
            else
            {
                int viewX = aimX * 85 / 6400;
                int viewY = aimY * 85 / 6400;
                centerX = 160 - camX + viewX;
                centerY = boardY - camY + viewY;
            }
        }
        else
        {
            int viewX = aimX * 85 / 6400;
            int viewY = aimY * 85 / 6400;
            // The camera moves halfway to a third of the aim offset each draw: an aim 60 pixels
            // out moves camX 0, 10, 15, 17 and so on toward 20.
            camX = (camX + viewX / 3) / 2;
            camY = (camY + viewY / 3) / 2;
            centerX = 160 - camX + viewX;
            centerY = boardY - camY + viewY;
        }
        if (transitionDepth != 0)
        {
            return;
        }
        switch (currentState)
        {
            case 2:
                drawBoard(graphics, 0, 0);
                drawCrosshair(graphics, centerX, centerY, 10);
                if (timerOn)
                {
                    drawTimer(graphics, timerTicks, timerMax);
                }
                drawPanel(graphics);
                drawCharacter(graphics);
                drawHud(graphics);
                if (soloGame && overlayText != null)
                {
                    byte half = Gfx.fontHeights[0];
                    Gfx.drawPanel(graphics, 0, 0, 120 - half, 320, half * 2);
                    graphics.setColor(4765951);
                    graphics.fillRect(0, 120 - half, 320, 1);
                    graphics.fillRect(0, 120 + half, 320, 1);
                    Gfx.drawText(graphics, 0, overlayText, 160, 120, 3);
                }
                Device.rightSoftKey = 5;
                if (isPlayerTurn())
                {
                    Device.leftSoftKey = gameType == 7 && shotsLeft <= 2 ? 6 : 0;
                }
                break;
            case 3:
                drawBoard(graphics, 0, 0);
                drawRings(graphics, centerX, centerY, false);
                if (timerOn)
                {
                    drawTimer(graphics, timerTicks, timerMax);
                }
                drawPanel(graphics);
                drawCharacter(graphics);
                drawHud(graphics);
                if (isPlayerTurn() && (!timerOn || timerTicks < timerMax) && stateTicks % 6 / 3 == 0)
                {
                    Device.leftSoftKey = 0;
                    Device.rightSoftKey = 3;
                }
                break;
            case 4:
                if (!closeUp)
                {
                    drawBoard(graphics, 0, 0);
                    if (sprayRadius != 1)
                    {
                        if (!isMenuOpen() && !Main.ms_bPauseMenu && (Main.ms_iFrame & 1) == 0)
                        {
                            drawRing(graphics, centerX, centerY, crosshairRadius, 16777215);
                        }
                    }
                    else
                    {
                        // spark burst for a perfect throw
                        int radius = flightTicks * 3;
                        int size = 6 * (flightTotal - flightTicks) / flightTotal;
                        for (int spark = 0; spark < 12; spark++)
                        {
                            int angle = (sparkPhase + spark * 42) % 512;
                            int y = centerY + (Gfx.sinTable[angle] * radius >> 14);
                            int x = centerX + (Gfx.sinTable[128 + angle] * radius >> 14);
                            graphics.setColor(16777215);
                            graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
                        }
                    }
                    drawDart();
                    drawPanel(graphics);
                    drawCharacter(graphics);
                    drawHud(graphics);
                }
                break;
            case 5:
            {
                if (pendingHit)
                {
                    drawBoard(graphics, 0, 0);
                    drawPanel(graphics);
                    drawCharacter(graphics);
                    drawHud(graphics);
                    Device.rightSoftKey = 0;
                    pendingHit = false;
                    return;
                }
                if (Main.ms_bPauseMenu)
                {
                    return;
                }
                // The close-up frames are clipped to the 98-pixel band from y 71, and the sprite
                // jitters up to 12 pixels each way.
                graphics.setClip(0, 71, 320, 98);
                for (int band = 0; band < 12; band++)
                {
                    graphics.setColor(band * 8, 100 + band * 4, 50 + band * 8);
                    graphics.fillRect(0, 71 + 8 * band, 320, 9);
                }
                Gfx.drawStripes(graphics, 71, 98, 4508808, 8, 40);
                graphics.setColor(15663104);
                graphics.fillRect(0, 71, 320, 1);
                graphics.fillRect(0, 168, 320, 1);
                spriteX--;
                if (Main.ms_iFrame % 3 == 0)
                {
                    spriteX--;
                }
                int jitterX = Device.rng.nextInt() % 13;
                int jitterY = Device.rng.nextInt() % 13;
                Gfx.drawSprite(76, spriteX + jitterX, spriteY + jitterY, currentPlayer, 0);
                graphics.setClip(0, 0, 320, 240);
                Device.rightSoftKey = 0;
                break;
            }
            case 6:
                drawBoard(graphics, 0, 0);
                if (!Main.ms_bPauseMenu && !isMenuOpen() && stateTicks < popupDuration)
                {
                    // The result text rises one pixel per tick from the landing point while state
                    // 6 lasts, outside menus and pause.
                    Gfx.drawText(graphics, 0, resultText, 160 - camX + lastLandX, boardY + lastLandY - stateTicks, 3);
                    if (hintText != null && hintText != "" && (!sweetSpot || (Main.ms_iFrame & 3) > 0))
                    {
                        Gfx.drawText(graphics, 0, hintText, 160 - camX + lastLandX, boardY + lastLandY - stateTicks + Gfx.fontHeights[0], 3);
                    }
                }
                drawPanel(graphics);
                drawCharacter(graphics);
                drawHud(graphics);
                break;
            case 8:
            {
                drawBackdrop(graphics);
                if (fadeA == 0 && fadeHold)
                {
                    Gfx.drawText(graphics, 0, Main.strings[93 + stageKind], 160, stageNameY, 3);
                    Gfx.drawText(graphics, 0, Main.strings[StageMenu.rewardIconIds[stageKind][0]] + ", " + Main.strings[StageMenu.rewardIconIds[stageKind][1]], 160,
                        stageInfoY, 3);
                }
                drawLines(graphics, menuTitles, 2, 0, 0, 71 - bannerH);
                Device.leftSoftKey = 4;
                Device.rightSoftKey = StageMenu.cheatUsed ? 3 : 0;
                break;
            }
            case 9:
            {
                int slide;
                if (fadeHold)
                {
                    // With fadeHold the slide grows from 0 to 320 as fadeB falls, and without it
                    // the slide reverses for the exit.
                    slide = 320 - fadeB * 320 / 256;
                }
                else
                {
                    slide = fadeB * 320 / 256;
                }
                int half;
                if (!fadeHold && (fadeA != 0 || fadeC != 0))
                {
                    half = fadeA * 49 / 256;
                }
                else
                {
                    // The middle band opens to 49 pixels half-height as fadeA decays, and closes
                    // again on exit.
                    half = 49 - fadeA * 49 / 256;
                }
                drawBackdrop(graphics);
                graphics.drawImage(popupImage, -(fadeC * 320) / 256, 120 - half - bannerH, 0);
                graphics.setClip(0, 120 - half, 320, half * 2);
                for (int band = 0; band < 12; band++)
                {
                    graphics.setColor(100 + band * 4, 50 + band * 8, band * 8);
                    graphics.fillRect(0, 71 + 8 * band, 320, 9);
                }
                Gfx.drawStripes(graphics, 71, 98, 13404228, 8, 40);
                graphics.setColor(15663104);
                graphics.fillRect(0, 120 - half, 320, 1);
                graphics.fillRect(0, 119 + half, 320, 1);
                if (fadeHold && fadeA == 0 && slide < 160)
                {
                    for (int spark = 0; spark < 8; spark++)
                    {
                        // Free sparks restart from their origin, with a random offset and speed on
                        // the chosen axes.
                        if (sparks[spark][4] == -1)
                        {
                            sparks[spark][0] = sparkOrigins[spark][0];
                            sparks[spark][2] = 0;
                            if (sparkRandomAxes[spark][0])
                            {
                                sparks[spark][0] += Device.rng.nextInt() % 160;
                                sparks[spark][2] += Device.rng.nextInt() % 8;
                            }
                            sparks[spark][1] = sparkOrigins[spark][1];
                            sparks[spark][3] = 0;
                            if (sparkRandomAxes[spark][1])
                            {
                                sparks[spark][1] += Device.rng.nextInt() % 120;
                                sparks[spark][3] += Device.rng.nextInt() % 8;
                            }
                            sparks[spark][4] = 0;
                        }
                    }
                    for (int spark = 0; spark < 8; spark++)
                    {
                        sparks[spark][4]++;
                        sparks[spark][0] += sparks[spark][2];
                        sparks[spark][1] += sparks[spark][3];
                        Gfx.drawRay(graphics, 160, 120, sparks[spark][0], sparks[spark][1], 1 + 2 * (spark % 2));
                        // Each spark lives 16 to 23 frames before its slot is freed.
                        if (sparks[spark][4] > 16 + Device.rng.nextInt() % 8)
                        {
                            sparks[spark][4] = -1;
                        }
                    }
                    Gfx.drawSprite(86 + opponentCharacter, 160 - Device.rng.nextInt() % 4, 120 - Device.rng.nextInt() % 4, 0, 0);
                }
                graphics.setClip(0, 0, 320, 240);
                if (fadeB < 256 && (fadeB != 0 || fadeHold))
                {
                    Gfx.drawSprite(31 + opponentCharacter, -80 + slide, 167, 0, 0);
                    if (Main.ms_iFrame % 60 < 3)
                    {
                        Gfx.drawSprite(104 + opponentCharacter * 3, -80 + slide, 167, 0, 0);
                    }
                    // Skills up to 5 show that many stars centred over the text column; higher
                    // skills show a single different sprite.
                    if (skill <= 5)
                    {
                        for (int star = 0; star < skill; star++)
                        {
                            Gfx.drawSprite(13, infoTextX + 320 - slide - Gfx.spriteInfo[13][3] * (skill - 1) / 2 + Gfx.spriteInfo[13][3] * star,
                                infoTextY - Gfx.spriteInfo[13][3] - 7, 0, 0);
                        }
                    }
                    else
                    {
                        Gfx.drawSprite(14, infoTextX + 320 - slide, infoTextY - Gfx.spriteInfo[14][3] - 7, 0, 0);
                    }
                    for (int line = 0; line < 3; line++)
                    {
                        Gfx.drawText(graphics, 0, Main.strings[2 + opponentCharacter * 3 + line], infoTextX + 320 - slide, infoTextY + line * Gfx.fontHeights[0], 65);
                    }
                    int lineX = -scrollX;
                    int line = 0;
                    // The ticker repeats the four lines until it passes the right edge; line + 1 &
                    // 3 wraps the index.
                    while (lineX < 320)
                    {
                        if (lineX + infoWidths[line] > 0)
                        {
                            Gfx.drawText(graphics, 1, infoLines[line], lineX, 120 + half - Gfx.fontHeights[1], 0);
                        }
                        lineX += infoWidths[line];
                        line = line + 1 & 3;
                    }
                    // When the two fades are both done or both running, the full banner image is
                    // shown; otherwise it opens or closes as a box.
                    if ((fadeB == 0) == (fadeA == 0))
                    {
                        graphics.drawImage(bannerImage, -1, bannerRowY - iconBannerH / 2, 0);
                    }
                    else
                    {
                        int bannerHalf;
                        if (fadeHold)
                        {
                            bannerHalf = iconBannerH / 2 - fadeB * (iconBannerH / 2) / 256;
                        }
                        else
                        {
                            bannerHalf = fadeB * (iconBannerH / 2) / 256;
                        }
                        Gfx.drawPanel(graphics, 0, -1, bannerRowY - bannerHalf, 322, bannerHalf * 2);
                        graphics.setColor(15663104);
                        graphics.drawRect(-1, bannerRowY - bannerHalf, 321, bannerHalf * 2 - 1);
                    }
                }
                Gfx.drawText(graphics, 0, Main.strings[363], 160, titleY, 65);
                Device.leftSoftKey = 4;
                Device.rightSoftKey = StageMenu.cheatUsed ? 3 : 0;
                break;
            }
            case 11:
            {
                int slide = 80 - fadeB * 80 / 256;
                drawBackdrop(graphics);
                if (Main.ms_bPauseMenu)
                {
                    return;
                }
                graphics.setClip(0, 105, 320, 30);
                if (currentPlayer == 0)
                {
                    graphics.setColor(8930338);
                    graphics.fillRect(0, 105, 320, 30);
                    Gfx.drawStripes(graphics, 105, 30, 13404228, 8, 40);
                }
                else
                {
                    graphics.setColor(2263108);
                    graphics.fillRect(0, 105, 320, 30);
                    Gfx.drawStripes(graphics, 105, 30, 4508808, 8, 40);
                }
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(15663104);
                graphics.fillRect(0, 105, 320, 1);
                graphics.fillRect(0, 135, 320, 1);
                if (animKind == 0)
                {
                    // Two frames of the shake show a full-screen flash.
                    if (shakeTimers[0] == 15 || shakeTimers[0] == 13)
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 320, 240);
                    }
                    for (int digit = 0; digit < 3; digit++)
                    {
                        int radius;
                        if ((radius = animRadius - (4 - digit) * 20) < 0)
                        {
                            radius = 0;
                        }
                        // Each digit orbits the centre on its own quarter-turn phase, with a
                        // radius that shrinks with fadeA, three digits closer than the next.
                        int offsetX = Gfx.sinTable[(128 * digit + 128 + animAngle * 3) % 512] * radius >> 14;
                        int offsetY = Gfx.sinTable[(128 * digit + animAngle * 3) % 512] * radius >> 14;
                        Gfx.drawSprite(135 + digit, 160 + offsetX - slide + shakeOffX[0], 120 + offsetY + shakeOffY[0], 0, 0);
                    }
                    // The sprite flies right until x 640, then comes back at -53 per frame and
                    // stops at the centre, which starts a 16-frame shake; the animation is done
                    // once the shake ends.
                    animX += animSpeed;
                    if (animX > 640)
                    {
                        animY = 120;
                        animSpeed = -53;
                    }
                    if (animSpeed < 0 && animX <= 160)
                    {
                        animSpeed = 0;
                        animX = 160;
                        shakeTimers[0] = 16;
                    }
                    if (animSpeed == 0 && shakeTimers[0] == 0)
                    {
                        animDone = 1;
                    }
                    Gfx.drawSprite(138, animX + shakeOffX[0] - slide, animY + shakeOffY[0], 0, 0);
                    if (Main.language == 4)
                    {
                        Gfx.drawSprite(134, 320 - animX + shakeOffX[0] - slide, 240 - animY + shakeOffY[0], 0, 0);
                    }
                }
                else if (animKind == 1)
                {
                    for (int digit = 0; digit < 4; digit++)
                    {
                        // The digits appear 18 frames apart, each with a flash and a shake, and
                        // the sequence is done once the last shake ends after frame 56.
                        if (animTime == 2 + 18 * digit)
                        {
                            shakeTimers[digit] = 16;
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 320, 240);
                        }
                        if (animTime > 2 + 18 * digit)
                        {
                            Gfx.drawSprite(135 + digit, 160 + slide + shakeOffX[digit], 120 + shakeOffY[digit], 0, 0);
                        }
                        if (animTime > 56 && Main.language == 4)
                        {
                            Gfx.drawSprite(134, 160 + slide + shakeOffX[3], 120 + shakeOffY[3], 0, 0);
                        }
                    }
                    if (animTime > 56 && shakeTimers[3] == 0)
                    {
                        animDone = 1;
                    }
                }
                for (int digit = 0; digit < 4; digit++)
                {
                    if (shakeTimers[digit] > 0)
                    {
                        shakeOffX[digit] = Device.rng.nextInt() % ((shakeTimers[digit] + 1) / 2);
                        shakeOffY[digit] = Device.rng.nextInt() % ((shakeTimers[digit] + 1) / 2);
                        shakeTimers[digit]--;
                    }
                }
                if (maxScoreStreak[currentPlayer] >= 2)
                {
                    Gfx.drawText(graphics, 0, maxScoreTexts[currentPlayer], 160 + Device.rng.nextInt() % 3, 210 + Device.rng.nextInt() % 3, 3);
                }
                if (animDone == 1)
                {
                    if (currentPlayer == 0)
                    {
                        Gfx.drawSprite(86 + playerCharacter, 160 + slide, 120, 0, 0);
                        break;
                    }
                    Gfx.drawSprite(86 + opponentCharacter, 160 + slide, 120, 0, 0);
                }
                break;
            }
            case 13:
            {
                if (drawFrame < 0)
                {
                    drawFrame--;
                    break;
                }
                // The two name rows slide in from opposite sides, because slide changes sign per
                // row; the winner's row blinks when the match is won.
                int slide = fadeA * 320 / 256;
                boolean matchWon = legsWon[winner] == winTarget;
                drawBackdrop(graphics);
                if (gameMode == 1)
                {
                    break;
                }
                drawLines(graphics, turnDisplay, 2, 0, scoreRowsY - (71 - bannerH), 71 - bannerH);
                if (winTarget > 1)
                {
                    for (int row = 0; row < 2; row++)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, scoreRowsY + row * scoreRowStep, 320, scoreRowH);
                        graphics.setColor(15663104);
                        graphics.fillRect(0, scoreRowsY + row * scoreRowStep - 1, 320, 1);
                        graphics.fillRect(0, scoreRowsY + row * scoreRowStep + scoreRowH, 320, 1);
                        if (!matchWon || row != winner || Main.ms_iFrame % 3 != 0)
                        {
                            Gfx.drawText(graphics, 0, roundNames[row], 160 - scoreColHalf + slide, scoreTextY + row * scoreRowStep - 8, 6);
                            Gfx.drawText(graphics, 0, roundScores[row], 160 + scoreColHalf + slide, scoreTextY + row * scoreRowStep - 8, 10);
                        }
                        slide = -slide;
                    }
                }
                if (gameType == 0 && dartsThrown[currentPlayer] == 9)
                {
                    Gfx.drawText(graphics, 0, Main.strings[383], 160 + Device.rng.nextInt() % 3, 240 - Gfx.fontHeights[0] + Device.rng.nextInt() % 3, 3);
                }
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            }
            case 15:
            case 16:
            {
                drawBoard(graphics, 0, 0);
                drawMenu(graphics);
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 2;
                int hint = -1;
                if (currentState == 16 && gameMode == 0 && !tieBreak)
                {
                    hint = 0;
                }
                if (hint != -1)
                {
                    int top;
                    int height;
                    if (stateFrame < 6)
                    {
                        // The hint box grows over the first six frames, and its text types out
                        // from frame 7 on.
                        top = 120 + titleBarHalf + MenuList.offsetY + 1 + MenuList.offsetY / 6 * (6 - stateFrame);
                        height = (MenuList.height - 4 + titleBarH) / 6 * stateFrame;
                    }
                    else
                    {
                        top = 120 + titleBarHalf + MenuList.offsetY + 1;
                        height = MenuList.height - 4 + titleBarH;
                    }
                    Gfx.fillAlphaRect(graphics, 0, top, 319, height, -1442840576);
                    graphics.setColor(4765951);
                    graphics.drawRect(-1, top, 321, height);
                    if (stateFrame > 6)
                    {
                        Gfx.drawTextBlock(graphics, hintSprites[hint], 16, top + Gfx.fontHeights[1] + 2, 288, 1, Gfx.fontHeights[1] - 2, 20, (stateFrame - 6) * 2);
                    }
                }
                break;
            }
            case 18:
                drawBoard(graphics, 0, 0);
                drawHud(graphics);
                drawRules(graphics);
                if (rulesReady)
                {
                    Device.leftSoftKey = 0;
                    Device.rightSoftKey = 2;
                    break;
                }
                Device.leftSoftKey = 1;
                Device.rightSoftKey = 0;
                break;
            case 19:
                drawBoard(graphics, 0, 0);
                drawPanel(graphics);
                drawCharacter(graphics);
                drawHud(graphics);
                break;
            case 20:
            {
                int slide;
                if (fadeHold)
                {
                    slide = 320 - fadeB * 320 / 256;
                }
                else
                {
                    slide = fadeB * 320 / 256;
                }
                // The title lines move down as fadeC falls, toward where the leg result screen
                // placed them.
                int textTop = fadeC * (scoreRowsY - (71 - bannerH)) / 256;
                int half = 49 - fadeA * 49 / 256;
                drawBackdrop(graphics);
                graphics.drawImage(popupImage, fadeC * 320 / 256, 120 - half - bannerH, 0);
                Gfx.fillAlphaRect(graphics, 0, 120 - half, 320, half * 2, -2013265920);
                if (fadeC == 0)
                {
                    graphics.setColor(15663104);
                    graphics.fillRect(0, 120 - half, 320, 1);
                    graphics.fillRect(0, 119 + half, 320, 1);
                }
                if (fadeB < 256 && (fadeB != 0 || fadeHold))
                {
                    Gfx.drawSprite(31 + opponentCharacter, -160 + slide, 167, 0, 0);
                    int face = 0;
                    if (winner == 1 || gameMode == 2)
                    {
                        face = 1;
                    }
                    Gfx.drawSprite(102 + opponentCharacter * 3 + face, -160 + slide, 167, 0, 0);
                    if ((fadeB == 0) == (fadeA == 0))
                    {
                        graphics.drawImage(bannerImage, -1, bannerRowY - iconBannerH / 2, 0);
                    }
                    else
                    {
                        int bannerHalf;
                        if (fadeHold)
                        {
                            bannerHalf = iconBannerH / 2 - fadeB * (iconBannerH / 2) / 256;
                        }
                        else
                        {
                            bannerHalf = fadeB * (iconBannerH / 2) / 256;
                        }
                        Gfx.drawPanel(graphics, 0, -1, bannerRowY - bannerHalf, 322, bannerHalf * 2);
                        graphics.setColor(15663104);
                        graphics.drawRect(-1, bannerRowY - bannerHalf, 321, bannerHalf * 2 - 1);
                    }
                }
                drawLines(graphics, turnDisplay, 2, 0, textTop, 71 - bannerH);
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            }
            case 21:
            {
                drawBackdrop(graphics);
                graphics.drawImage(popupImage, 0, 71 - bannerH, 0);
                graphics.setClip(0, 71, 320, 98);
                Gfx.fillAlphaRect(graphics, 0, 71, 320, 98, -2013265920);
                graphics.setColor(15663104);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 71, 320, 1);
                graphics.fillRect(0, 168, 320, 1);
                int step = Gfx.fontHeights[1] - 2;
                if (currentState == 21)
                {
                    for (int row = 0; row <= rowIdx; row++)
                    {
                        // Result rows are centred on y 120, and the rule above the total row sits
                        // one row above it.
                        int y = 120 - rowIdx * step / 2 + row * step;
                        Gfx.drawText(graphics, 1, resultRows[row][0], 16, y, 6);
                        Gfx.drawText(graphics, 1, resultRows[row][1], 304, y, 10);
                    }
                    int lineY = 120 - rowIdx * step / 2 + (rowIdx - 1) * step;
                    graphics.setColor(16777215);
                    graphics.fillRect(16, lineY, 288, 1);
                }
                graphics.setClip(0, 0, 320, 240);
                drawLines(graphics, turnDisplay, 2, 0, 0, 71 - bannerH);
                int font = 0;
                int infoTop;
                // Falls back to font 1 when three lines of font 0 would run past the bottom.
                if ((infoTop = 169 + Gfx.fontHeights[0]) + Gfx.fontHeights[0] * 3 > 240)
                {
                    font = 1;
                }
                if (flashTicks > 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, infoTop - Gfx.fontHeights[font] / 2, 320, Gfx.fontHeights[font] - 2);
                    graphics.setColor(15663104);
                    graphics.fillRect(0, infoTop - Gfx.fontHeights[font] / 2 - 1, 320, 1);
                    graphics.fillRect(0, infoTop + Gfx.fontHeights[font] / 2 - 1, 320, 1);
                    Gfx.drawText(graphics, font, Main.strings[389], 35, infoTop, 6);
                }
                else
                {
                    Gfx.drawText(graphics, font, Main.strings[187], 35, infoTop, 6);
                }
                for (int star = 0; star < StageMenu.rank + 1; star++)
                {
                    // The newest star blinks while the level-up highlight runs.
                    if (star < StageMenu.rank || star == StageMenu.rank && flashTicks % 2 == 0)
                    {
                        Gfx.drawSprite(13, 285 - Gfx.spriteInfo[13][3] / 2 - Gfx.spriteInfo[13][3] / 2 * star - 1, infoTop + Gfx.spriteInfo[13][3] / 2, 0, 0);
                    }
                }
                Gfx.drawText(graphics, font, Main.strings[188], 35, infoTop + Gfx.fontHeights[font] - 2, 6);
                Gfx.drawText(graphics, font, String.valueOf(StageMenu.score), 285, infoTop + Gfx.fontHeights[font] - 2, 10);
                Gfx.drawText(graphics, font, Main.strings[189], 35, infoTop + Gfx.fontHeights[font] * 2 - 4, 6);
                Gfx.drawText(graphics, font, StageMenu.rank == 4 ? "-" : String.valueOf(StageMenu.levelScores[StageMenu.rank]), 285,
                    infoTop + Gfx.fontHeights[font] * 2 - 4, 10);
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            }
            case 22:
                drawBackdrop(graphics);
                graphics.drawImage(popupImage, 0, 71 - bannerH, 0);
                graphics.setClip(0, 71, 320, 98);
                Gfx.fillAlphaRect(graphics, 0, 71, 320, 98, -2013265920);
                graphics.setColor(15663104);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 71, 320, 1);
                graphics.fillRect(0, 168, 320, 1);
                Gfx.drawText(graphics, 0, Main.strings[winner == 0 ? 399 : 408], 160, 118, 65);
                if (winner == 0)
                {
                    if (drawFrame % 10 < 8)
                    {
                        Gfx.drawText(graphics, 1, Main.strings[400], 160, 122, 17);
                    }
                    StageMenu.drawDialog(graphics, 39, null, 0);
                    // The StageMenu strip eases toward x 240 by a third of the gap plus one each
                    // frame.
                    if (StageMenu.characterX > 240)
                    {
                        StageMenu.characterX -= (StageMenu.characterX - 240) / 3 + 1;
                    }
                    break;
                }
                Gfx.drawText(graphics, 1, Main.strings[409], 160, 122, 17);
                break;
            case 23:
            {
                int half = fadeA * 49 / 256;
                drawBackdrop(graphics);
                graphics.drawImage(popupImage, -((256 - fadeC) * 320) / 256, 120 - half - bannerH, 0);
                graphics.setClip(0, 120 - half, 320, half * 2);
                Gfx.fillAlphaRect(graphics, 0, 120 - half, 320, half * 2, -1442840576);
                if (half > 1)
                {
                    graphics.setColor(15663104);
                    graphics.fillRect(0, 120 - half, 320, 1);
                    graphics.fillRect(0, 119 + half, 320, 1);
                }
                graphics.setClip(0, 0, 320, 240);
                break;
            }
            case 24:
                Gfx.drawPanel(graphics, 0, 0, 0, 320, 240);
                GameFlow.drawTitleBar(graphics, 0, 0, 320, titleBarH);
                if (loadPhase == 0)
                {
                    stateFrame++;
                    int y = 120 - Gfx.fontHeights[0] * 2;
                    Gfx.drawText(graphics, 0, Main.strings[287], 160, y, 3);
                    int scoreY = y + Gfx.fontHeights[1];
                    Gfx.drawText(graphics, 0, String.valueOf(scoreAcc), 160, scoreY, 3);
                    int questionY = scoreY + Gfx.fontHeights[0] * 3;
                    Gfx.drawText(graphics, 1, (Main.language == 4 ? "\u00bf" : "") + Main.strings[288] + "?", 160, questionY, 3);
                    MenuList.draw(graphics, -1);
                    loadTextId = 1;
                    loadHintId = 1;
                    loadTitleId = 286;
                }
                else if (loadPhase == 1)
                {
                    loadTitleId = 288;
                    loadTextId = 289;
                    loadHintId = 293;
                }
                else if (loadPhase == 2)
                {
                    loadTitleId = 288;
                    loadTextId = 290;
                    loadHintId = 293;
                }
                else if (loadPhase == 4)
                {
                    loadTitleId = 290;
                }
                Gfx.drawText(graphics, 0, Main.strings[loadTitleId], 160, titleBarHalf, 3);
                Gfx.drawText(graphics, 0, Main.strings[loadTextId], 160, 118, 3);
                if (loadHintId != 0 && stateFrame % 20 < 12)
                {
                    Gfx.drawText(graphics, 1, Main.strings[loadHintId], 160, 122, 17);
                }
                break;
            case 25:
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                int tileX;
                // The tile strip scrolls left one pixel per tick, wrapping every 160 pixels.
                if ((tileX = -stateTicks % 160) != 0)
                {
                    tileX -= 160;
                }
                for (; tileX < 320; tileX += 160)
                {
                    Gfx.drawSprite(56, tileX, 60, 0, 0);
                }
                for (int flash = 0; flash < 2; flash++)
                {
                    Gfx.drawSprite(84 + flash, 160 + Device.rng.nextInt() % 160, 123 - Device.rng.nextInt() % 24, 0, 0);
                }
                graphics.setClip(0, 60, 320, 96);
                // The image rises one pixel per tick until it reaches its resting y.
                graphics.drawImage((Image) Gfx.images[35][0], imgX, Math.max(imgY, 156 - stateTicks), 0);
                graphics.setClip(0, 0, 320, 240);
                Gfx.drawPanel(graphics, 0, 0, 0, 320, 60);
                Gfx.drawPanel(graphics, 0, 0, 156, 320, 85);
                Gfx.drawText(graphics, 0, Main.strings[415], 160, 30 - Gfx.fontHeights[1], 3);
                Gfx.drawText(graphics, 1, Main.strings[410], 160, 30 + Gfx.fontHeights[0] - Gfx.fontHeights[1], 3);
                Gfx.drawText(graphics, 1, Main.strings[menuBase + stageKind], 160, 30 + Gfx.fontHeights[0], 3);
                if (!stageDone)
                {
                    Gfx.drawText(graphics, 0, Main.strings[390], 160, 198 - Gfx.fontHeights[0], 3);
                    String unlocked = "'" + Main.strings[83 + StageMenu.unlockedStageCount - 1] + "'";
                    if (Main.ms_iFrame % 4 < 2)
                    {
                        Gfx.drawText(graphics, 0, unlocked, 160, 198, 3);
                    }
                }
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            }
            case 29:
                drawBoard(graphics, 0, 0);
                if (stateTicks < introTicks)
                {
                    Gfx.drawPanel(graphics, 0, 0, 120 - Gfx.fontHeights[0], 320, 2 * Gfx.fontHeights[0]);
                    graphics.setColor(4765951);
                    graphics.fillRect(0, 120 - Gfx.fontHeights[0], 320, 1);
                    graphics.fillRect(0, 120 + Gfx.fontHeights[0] - 1, 320, 1);
                    Gfx.drawText(graphics, 0, Main.strings[417], 160, 120, 3);
                }
                else
                {
                    drawCrosshair(graphics, centerX, centerY, 10);
                }
                graphics.drawImage(GameFlow.slotImages[opponentCharacter], 278, 2, 0);
                drawPanel(graphics);
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            case 30:
            case 31:
            {
                int half = 49 - fadeA * 49 / 256;
                StageMenu.drawBackground(graphics);
                graphics.drawImage(popupImage, fadeC * 320 / 256, 120 - half - bannerH, 0);
                graphics.setClip(0, 120 - half, 320, half * 2);
                Gfx.fillAlphaRect(graphics, 0, 120 - half, 320, half * 2, -1442840576);
                graphics.setColor(16744448);
                graphics.fillRect(0, 120 - half, 320, 1);
                graphics.fillRect(0, 119 + half, 320, 1);
                graphics.setClip(0, 0, 320, 240);
                if (fadeB < 256 && (fadeB != 0 || fadeHold))
                {
                    if (currentState == 30)
                    {
                        Gfx.drawText(graphics, 0, Main.strings[448], 160 - fadeB * 320 / 256, 120 - (half >> 1), 3);
                        Gfx.drawText(graphics, 0, Main.strings[449], 160 + fadeB * 320 / 256, 120, 3);
                        if (fadeB == 0)
                        {
                            Gfx.drawText(graphics, 0, roundText, 160, 120 + (half >> 1), 3);
                        }
                    }
                    else
                    {
                        Gfx.drawText(graphics, 0, Main.strings[359], 160 - fadeB * 320 / 256, 120 - (half >> 1), 3);
                        MenuList.draw(graphics, -1);
                    }
                }
                Device.leftSoftKey = 4;
                Device.rightSoftKey = 0;
                break;
            }
            default:
                break;
        }
        // Hot-seat banner naming the side to throw, shown for turnBannerTicks frames and blinking
        // 15 of every 20 frames.
        if (gameMode == 3 && turnBannerTicks > 0)
        {
            Gfx.fillAlphaRect(graphics, 0, 120 - Gfx.fontHeights[1] / 2 - 1, 320, Gfx.fontHeights[1] + 2, -1157627904);
            if (Main.ms_iFrame % 20 < 15)
            {
                Gfx.drawText(graphics, 1, Main.strings[412] + (currentPlayer == 0 ? playerNames[0] : playerNames[1]), 160, 120, 3);
            }
            turnBannerTicks--;
        }
        drawFrame++;
        if (isMenuOpen())
        {
            drawMenu(graphics);
        }
    }

    /**
     * Draws the flying dart: x moves linearly from the aim to the landing point over flightTotal
     * ticks, y follows the simulated height, and the sprite changes frame every 6 ticks up to the
     * third.
     */
    public static void drawDart()
    {
        crosshairRadius = sprayRadius * 85 / 6400;
        int x = aimX + (landX - aimX) * flightTicks / flightTotal;
        Gfx.drawSprite(22 + Math.min(2, flightTicks / 6), 160 - camX + x * 85 / 6400, boardY - camY + railPos * 85 / 6400 + dartOffsetY, currentPlayer, railFlip);
    }

    /**
     * Draws the spread rings in pixels: the peak, the minimum and the current spread, all widened
     * by drift; on computer turns they are drawn only when always is set.
     */
    public static void drawRings(Graphics graphics, int x, int y, boolean always)
    {
        int innerRadius = (spreadMin + drift) * 85 / 6400;
        int outerRadius = (spreadMax + drift) * 85 / 6400;
        crosshairRadius = (spread + drift) * 85 / 6400;
        if (isPlayerTurn() || always)
        {
            drawRing(graphics, x, y, outerRadius, 16711935);
            drawRing(graphics, x, y, innerRadius, 65280);
            drawRing(graphics, x, y, crosshairRadius, 5765375);
        }
    }

    /**
     * Draws a 2-pixel-thick outline by stroking the circle shifted one pixel in each direction in
     * a blended colour, then the true circle in the full colour.
     */
    private static void drawRing(Graphics graphics, int x, int y, int radius, int color)
    {
        graphics.setColor(Gfx.blendColor(color, 8421504, 160));
        graphics.drawArc(x - radius - 1, y - radius, radius << 1, radius << 1, 0, 360);
        graphics.drawArc(x - radius + 1, y - radius, radius << 1, radius << 1, 0, 360);
        graphics.drawArc(x - radius, y - radius - 1, radius << 1, radius << 1, 0, 360);
        graphics.drawArc(x - radius, y - radius + 1, radius << 1, radius << 1, 0, 360);
        graphics.setColor(color);
        graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
    }

    private static void checkPause()
    {
        if (Main.checkInput(5, true))
        {
            openPauseMenu();
        }
    }

    /**
     * Reads input for the current state. Open menus and pause take input first, and a pausable
     * state opens the pause menu on key 5. The cases that break instead of returning all leave for
     * Main.previousMode 2.
     */
    public static void handleInput()
    {
        if (transitionDepth != 0)
        {
            return;
        }
        // While paused, key 5 only resumes, and restarts drawFrame.
        if (Main.ms_bPauseMenu)
        {
            if (Main.checkInput(5, true))
            {
                Main.ms_bPauseMenu = false;
                drawFrame = 0;
            }
            return;
        }
        if (isPausableState(currentState) && !isMenuOpen() && Main.checkInput(5, false))
        {
            openPauseMenu();
            return;
        }
        if (pauseOpen)
        {
            updatePauseMenu();
            return;
        }
        if (quitOpen)
        {
            updateQuitMenu();
            return;
        }
        if (rulesOpen)
        {
            updateRules();
            return;
        }
        switch (currentState)
        {
            case 2:
                // Key 6 stops steering and starts the spread bounce; in type 7, holding key 0
                // after the first dart ends the turn.
                if (isPlayerTurn() && (!soloGame || inputLock == 0))
                {
                    checkPause();
                    readStick();
                    if (Main.checkInput(6, false))
                    {
                        requestState(3);
                    }
                    if (Device.keyDown(0) && gameType == 7 && shotsLeft < 3)
                    {
                        requestState(19);
                        return;
                    }
                }
                return;
            case 3:
                if (isPlayerTurn())
                {
                    // Key 5 cancels back to aiming, unless the timer has run out.
                    if (Main.checkInput(5, true) && (!timerOn || timerTicks < timerMax))
                    {
                        requestState(2);
                        return;
                    }
                    // Releasing on key 6 scatters the throw by the spread at this moment.
                    if (Main.checkInput(6, false))
                    {
                        forceSingle = false;
                        randomAim();
                        requestState(4);
                        return;
                    }
                    return;
                }
                checkPause();
                return;
            case 4:
                return;
            case 8:
                // StageMenu.cheatUsed with key 5 skips the current stage match; from the last
                // match it completes the stage with 1000 points.
                if (StageMenu.cheatUsed && Main.checkInput(5, true))
                {
                    if (levelIdx < 2)
                    {
                        levelIdx++;
                        StageMenu.rewardProgress[stageKind]++;
                        requestState(8);
                        return;
                    }
                    scoreAcc = 1000;
                    requestState(25);
                    return;
                }
                // Continues a held fade by restarting fadeA from 256.
                if (Main.checkInput(4, false) && fadeA == 0 && fadeHold)
                {
                    fadeA = 256;
                    fadeHold = false;
                    return;
                }
                return;
            case 9:
                if (StageMenu.cheatUsed && Main.checkInput(5, true))
                {
                    if (levelIdx < 2)
                    {
                        levelIdx++;
                        StageMenu.rewardProgress[stageKind]++;
                        requestState(8);
                        return;
                    }
                    scoreAcc = 1000;
                    requestState(25);
                    return;
                }
                if (Main.checkInput(4, false) && fadeA == 0 && fadeB == 0 && fadeHold)
                {
                    fadeB = 256;
                    fadeHold = false;
                    return;
                }
                return;
            case 11:
                if (Main.checkInput(4, false))
                {
                    requestState(12);
                    return;
                }
                return;
            case 13:
                if (Main.checkInput(4, false))
                {
                    // After a leg: a won match goes to the result banner (mode 3 leaves),
                    // otherwise the next leg starts.
                    if (legsWon[winner] == winTarget)
                    {
                        if (gameMode != 3)
                        {
                            requestState(20);
                            return;
                        }
                        Main.StartMode(Main.previousMode, 0, false, false, 0);
                        return;
                    }
                    requestState(0);
                    return;
                }
                return;
            case 15:
                if (Main.checkInput(5, true))
                {
                    requestState(2);
                    return;
                }
                return;
            case 16:
                if (Main.checkInput(5, true))
                {
                    requestState(15);
                    return;
                }
                return;
            case 18:
                // Once the leg has started, the rules screen closes with key 5 only.
                if (rulesReady)
                {
                    if (Main.checkInput(5, true))
                    {
                        requestState(15);
                        return;
                    }
                    return;
                }
                if (!rulesReady && Main.checkInput(4, true))
                {
                    // Before the match: the rules page may chain to the extra page, and then
                    // either the bull-off (tieBreak) or the game itself starts.
                    if (!statsDone && !soloGame)
                    {
                        if (!introShown)
                        {
                            requestState(18);
                            introShown = true;
                            return;
                        }
                        requestState(0);
                        tieBreak = true;
                        statsDone = false;
                        return;
                    }
                    requestState(0);
                    tieBreak = false;
                    statsDone = true;
                    return;
                }
                return;
            case 20:
                if (Main.checkInput(4, false) && fadeA == 0 && fadeB == 0 && fadeHold)
                {
                    fadeB = 256;
                    fadeHold = false;
                    return;
                }
                return;
            case 21:
                if (Main.checkInput(4, false))
                {
                    // First press starts the count, a press during counting adds the rest at once,
                    // and a later press moves on to the stage screens or the exit fade.
                    if (tallyStep == 0)
                    {
                        tallyStep++;
                        return;
                    }
                    if (scoreTotal > 0)
                    {
                        StageMenu.score += scoreTotal;
                        scoreAcc += scoreTotal;
                        scoreTotal = 0;
                        if (gameMode == 0)
                        {
                            StageMenu.rewardValues[stageKind] = (short) scoreAcc;
                            return;
                        }
                        return;
                    }
                    if (gameMode == 0)
                    {
                        if (winner == 0 && levelIdx == 2)
                        {
                            requestState(25);
                            return;
                        }
                        requestState(22);
                        return;
                    }
                    requestState(23);
                    return;
                }
                return;
            case 22:
                if (Main.checkInput(4, false))
                {
                    requestState(23);
                    return;
                }
                return;
            case 23:
                // Only a stage match still fading can be skipped into the next step; a loss breaks
                // to the Main.previousMode 2 restart below.
                if (Main.checkInput(4, false) && gameMode == 0 && fadeC > 0)
                {
                    if (gameMode != 0)
                    {
                        Main.StartMode(Main.previousMode, 0, false, false, 0);
                        return;
                    }
                    if (winner == 1)
                    {
                        break;
                    }
                    if (winner == 0)
                    {
                        if (levelIdx == 2)
                        {
                            StageMenu.rewardProgress[stageKind] = 100;
                            requestState(25);
                            return;
                        }
                        levelIdx++;
                        StageMenu.rewardProgress[stageKind]++;
                        requestState(8);
                        return;
                    }
                }
                return;
            case 24:
                if (loadPhase == 0)
                {
                    // With Main.scoresEnabled a two-item menu appears: item 0 leaves at once, and item
                    // 1 starts the load phases.
                    if (Main.scoresEnabled)
                    {
                        MenuList.update();
                        if (MenuList.confirmed)
                        {
                            if (MenuList.selected == 0)
                            {
                                if (stageKind == 4 && !finalStageDone)
                                {
                                    Main.StartMode(1, 0, false, false, 0);
                                    GameFlow.ms_bShowEnding = true;
                                    return;
                                }
                                Main.StartMode(2, 0, false, false, 0);
                                return;
                            }
                            if (MenuList.selected == 1)
                            {
                                Device.leftSoftKey = 0;
                                Device.rightSoftKey = 2;
                                loadPhase = 1;
                                stateFrame = 0;
                                return;
                            }
                        }
                        return;
                    }
                    if (Main.checkInput(4, true))
                    {
                        if (stageKind == 4 && !finalStageDone)
                        {
                            Main.StartMode(1, 0, false, false, 0);
                            GameFlow.ms_bShowEnding = true;
                            return;
                        }
                        Main.StartMode(2, 0, false, false, 0);
                        return;
                    }
                    return;
                }
                // In phase 1 or 3, key 5 after frame 3 starts the Loader early.
                if (loadPhase != 1 && loadPhase != 3 || !Main.checkInput(5, true) || stateFrame <= 3)
                {
                    return;
                }
                Device.leftSoftKey = 0;
                Device.rightSoftKey = 0;
                loadTextId = 295;
                loadHintId = 292;
                loader.start();
                loadPhase = 4;
                stateFrame = 0;
                return;
            case 25:
                if (Main.checkInput(4, true))
                {
                    // Records the stage as done (100) or reset (0) before leaving.
                    StageMenu.rewardProgress[StageMenu.rewardList[StageMenu.selectedReward]] = winner == 0 ? (byte) 100 : (byte) 0;
                    if (Main.scoresEnabled || stageKind != 4 || finalStageDone)
                    {
                        break;
                    }
                    Main.StartMode(1, 0, false, false, 0);
                    GameFlow.ms_bShowEnding = true;
                    return;
                }
                return;
            case 29:
                if (Main.checkInput(4, false))
                {
                    // A key press shows the next sequence number at once.
                    nextSeqTime = 0;
                    return;
                }
                return;
            case 30:
                if (Main.checkInput(4, false) && fadeA == 0 && fadeHold)
                {
                    fadeHold = false;
                    return;
                }
                return;
            case 31:
                if (fadeA == 0 && fadeHold)
                {
                    MenuList.update();
                    if (MenuList.confirmed)
                    {
                        if (MenuList.selected == 0)
                        {
                            fadeHold = false;
                            return;
                        }
                        if (MenuList.selected == 1)
                        {
                            requestState(10);
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                return;
        }
        Main.StartMode(2, 0, false, false, 0);
    }

    /**
     * Loads the player spread set and starts the bounce from spreadMin at full kick.
     */
    public static void resetSpread()
    {
        spreadMin = playerSpreadMin;
        spreadMax = playerSpreadMax;
        spreadKick = playerKick;
        spreadAccel = playerAccel;
        spreadVel = spreadKick;
        spread = spreadMin;
    }

    /**
     * Grows a non-zero stick velocity by 64 per call in its own direction, up to ±512, so steering
     * speeds up while held.
     */
    public static void accelerateStick()
    {
        if (stickX != 0)
        {
            if (stickX < 0)
            {
                stickX = Math.max(stickX - 64, -512);
            }
            else
            {
                stickX = Math.min(stickX + 64, 512);
            }
        }
        if (stickY != 0)
        {
            if (stickY < 0)
            {
                stickY = Math.max(stickY - 64, -512);
                return;
            }
            stickY = Math.min(stickY + 64, 512);
        }
    }

    /**
     * Sets the stick from the pressed keys. Each direction accepts two key codes, and the diagonal
     * pairs, checked last, override both axes.
     */
    public static void readStick()
    {
        stickX = 0;
        stickY = 0;
        if (!Main.checkInput(2, false) && !Main.checkInput(52, false))
        {
            if (Main.checkInput(3, false) || Main.checkInput(54, false))
            {
                stickX = 64;
            }
        }
        else
        {
            stickX = -64;
        }
        if (!Main.checkInput(0, false) && !Main.checkInput(56, false))
        {
            if (Main.checkInput(1, false) || Main.checkInput(50, false))
            {
                stickY = 64;
            }
        }
        else
        {
            stickY = -64;
        }
        if (!Main.checkInput(7, false) && !Main.checkInput(55, false))
        {
            if (!Main.checkInput(8, false) && !Main.checkInput(57, false))
            {
                if (!Main.checkInput(9, false) && !Main.checkInput(49, false))
                {
                    if (Main.checkInput(10, false) || Main.checkInput(51, false))
                    {
                        stickX = 64;
                        stickY = -64;
                    }
                    return;
                }
                stickX = -64;
                stickY = -64;
                return;
            }
            stickX = 64;
            stickY = 64;
            return;
        }
        stickX = -64;
        stickY = 64;
    }

    public static void clearStick()
    {
        stickX = 0;
        stickY = 0;
    }

    /**
     * In aiming, stops each axis whose keys are no longer pressed.
     */
    public static void releaseStick()
    {
        switch (currentState)
        {
            case 2:
                if (!Main.checkInput(2, false) && !Main.checkInput(3, false))
                {
                    stickX = 0;
                }
                if (!Main.checkInput(0, false) && !Main.checkInput(1, false))
                {
                    stickY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a centred menu of count items 20 pixels apart, under the given title text.
     */
    public static void openMenu(short[][] items, int count, int titleId)
    {
        GameFlow.ms_lastSelected = 0;
        GameFlow.ms_itemSpacing = 20;
        menuTitleId = titleId;
        // Centres the item block vertically and shifts it down by half the title bar.
        MenuList.setup(items, 160, Gfx.fontTop[1] + (240 - GameFlow.ms_itemSpacing * (count - 1) - Gfx.fontHeights[1]) / 2 + titleBarHalf, 20, 0, count, count, 65535, 1, 0, 0, 0,
            true);
    }

    /**
     * Builds the pause menu: continue, rules, sound, vibration when supported, and quit last, with
     * the toggles set to their current values.
     */
    private static void openPauseMenu()
    {
        pauseCount = 3;
        pauseCount++;
        if (Device.vibrationSupported)
        {
            pauseCount++;
        }
        short[][] items = new short[pauseCount][];
        items[0] = pauseItems[0];
        items[1] = pauseItems[1];
        items[2] = pauseItems[2];
        if (Device.vibrationSupported)
        {
            items[pauseCount - 2] = pauseItems[3];
        }
        items[pauseCount - 1] = pauseItems[4];
        openMenu(items, pauseCount, 371);
        MenuList.setValue(2, Sound.enabled ? 1 : 0);
        if (Device.vibrationSupported)
        {
            MenuList.setValue(pauseCount - 2, Device.vibrationEnabled ? 0 : 1);
        }
        pauseOpen = true;
        quitOpen = false;
    }

    /**
     * Serves the pause menu: key 5 closes it, the rules item opens the rules overlay, the last
     * item opens the quit prompt, and moving over a toggle applies it.
     */
    private static void updatePauseMenu()
    {
        if (Main.checkInput(5, true))
        {
            pauseOpen = false;
            return;
        }
        MenuList.update();
        if (MenuList.selected != GameFlow.ms_lastSelected)
        {
            GameFlow.ms_lastSelected = MenuList.selected;
        }
        if (MenuList.confirmed)
        {
            if (MenuList.selected == 0)
            {
                pauseOpen = false;
                return;
            }
            if (MenuList.selected == 1)
            {
                layoutRules();
                rulesOpen = true;
                pauseOpen = false;
                return;
            }
            if (MenuList.selected == pauseCount - 2 && Device.vibrationSupported)
            {
                Device.vibrationEnabled = MenuList.values[pauseCount - 2] != 1;
                if (Device.vibrationEnabled)
                {
                    Device.vibrate(150);
                }
                Main.saveData(2);
                return;
            }
            if (MenuList.selected == pauseCount - 1)
            {
                openMenu(exitSprites, 2, 358);
                pauseOpen = false;
                quitOpen = true;
                return;
            }
            MenuList.confirmed = false;
            return;
        }
        if (MenuList.changed)
        {
            if (MenuList.selected == 2)
            {
                Sound.enabled = MenuList.values[2] != 0;
                return;
            }
            if (MenuList.selected == pauseCount - 2)
            {
                Device.vibrationEnabled = MenuList.values[pauseCount - 2] != 1;
                if (Device.vibrationEnabled)
                {
                    Device.vibrate(150);
                }
                Main.saveData(2);
            }
        }
    }

    /**
     * Serves the quit prompt: item 0 or key 5 goes back to the pause menu, and item 1 leaves the
     * match.
     */
    private static void updateQuitMenu()
    {
        if (Main.checkInput(5, true))
        {
            openPauseMenu();
        }
        MenuList.update();
        if (MenuList.confirmed)
        {
            if (MenuList.selected == 0)
            {
                openPauseMenu();
                return;
            }
            if (MenuList.selected == 1)
            {
                quitOpen = false;
                Main.StartMode(Main.previousMode, 0, false, false, 0);
            }
        }
    }

    /**
     * Key 5 opens the pause menu only while aiming, in flight, showing a dart result, or closing a
     * turn.
     */
    private static boolean isPausableState(int state)
    {
        if (state != 2 && state != 4 && state != 6 && state != 12)
        {
            return false;
        }
        return true;
    }

    private static boolean isMenuOpen()
    {
        if (!pauseOpen && !quitOpen && !rulesOpen)
        {
            return false;
        }
        return true;
    }

    /**
     * Draws the open overlay: the rules page, or the menu panel with its header, title and items.
     */
    public static void drawMenu(Graphics graphics)
    {
        if (rulesOpen)
        {
            drawRules(graphics);
            return;
        }
        Gfx.fillAlphaRect(graphics, 0, 120 - MenuList.offsetY + titleBarHalf, 320, MenuList.height, -1442840576);
        graphics.setColor(4765951);
        graphics.drawRect(-1, 120 - MenuList.offsetY + titleBarHalf, 321, MenuList.height - 2);
        GameFlow.drawTitleBar(graphics, 0, 120 - MenuList.offsetY - titleBarHalf, 320, GameFlow.ms_headerHeight);
        graphics.setColor(15871);
        graphics.fillRect(0, 120 - MenuList.offsetY - 15, 320, 30);
        graphics.setColor(54527);
        graphics.fillRect(0, 120 - MenuList.offsetY - 15 - 1, 320, 1);
        Gfx.drawText(graphics, 0, Main.strings[menuTitleId], 160, 120 - MenuList.offsetY, 3);
        MenuList.draw(graphics, MenuList.revealCount);
        Device.leftSoftKey = 1;
        Device.rightSoftKey = 2;
    }

    private static void updateRules()
    {
        if (Main.checkInput(5, true))
        {
            rulesOpen = false;
            openPauseMenu();
        }
    }

    /**
     * Draws the rules page: a header bar with the rule set's title and the wrapped rule cells;
     * mode 2 and the extra page use their own titles.
     */
    private static void drawRules(Graphics graphics)
    {
        Gfx.fillAlphaRect(graphics, -1, rulesY + titleBarH, 321, rulesH - titleBarH, -1442840576);
        graphics.setClip(0, rulesY + 1, 320, titleBarH);
        GameFlow.drawTitleBar(graphics, 0, rulesY + 1, 320, titleBarH);
        graphics.setClip(0, 0, 320, 240);
        int headerY = rulesY + titleBarHalf + 1;
        graphics.setColor(15871);
        graphics.fillRect(0, headerY - 15, 320, 30);
        graphics.setColor(54527);
        graphics.fillRect(0, headerY - 15 - 1, 320, 1);
        int textId;
        if (gameMode == 2)
        {
            textId = 373;
        }
        else
        {
            textId = introShown ? 441 : 83 + gameType;
        }
        Gfx.drawText(graphics, 0, Main.strings[textId], 160, headerY, 3);
        Gfx.drawTextBlock(graphics, rulesSprites[introShown ? rulesSprites.length - 1 : gameType], 4, rulesY + titleBarH + 5, 311, 1, lineH, 20, 1000);
        Device.leftSoftKey = 0;
        Device.rightSoftKey = 2;
    }

    /**
     * Measures the rules page from its wrapped line count and centres it vertically. For the first
     * eight types outside mode 3 it marks the page as seen in GameFlow.ms_bRulesSeen, which state
     * 10 checks.
     */
    private static void layoutRules()
    {
        rulesH = (Gfx.prepareTextBlock(rulesSprites[introShown ? rulesSprites.length - 1 : gameType], 311, 1, 0) - 1) * lineH + Gfx.fontHeights[1] + 10 + titleBarH;
        rulesY = (240 - rulesH) / 2;
        if (gameType < 9 && gameMode != 3)
        {
            GameFlow.ms_bRulesSeen[gameType] = true;
        }
    }

    // endregion
}
