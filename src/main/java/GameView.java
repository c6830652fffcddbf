/*
 * Runs a timed multiple-choice quiz on a full-screen canvas. The loop in run reads keys, calls
 * tick for the current numeric state and repaints, at most about ten frames a second, while
 * setState switches the state and lets update prepare it. Questions come from resources parsed by
 * loadPackage into packData, settings from the cfg resource parsed by loadConfig, and progress
 * goes to a record through saveProgress and loadProgress. A question passes from pickQuestion
 * (state 80) through layout (82) to answering (81), with an optional picture viewer (83), and a
 * round ends in results setup (96, 98) shown in state 97. Key events from the platform thread land
 * in keyHeld and keyReleaseTimer, and updateKeys turns them into the per-binding keyState that
 * isKeyDown reads. Almost all state is static and shared by the input, tick and paint paths, and
 * text panels are Object[] boxes built by createBox and addLine and drawn by drawScrollBox under a
 * lock on the box.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable {
    /**
     * The loop in run repeats while this is true; once it ends, bindings still marked as just
     * pressed are turned into held ones.
     */
    public boolean running = true;
    /**
     * While set, run skips tick, drawScrollBox stops moving box offsets and paintFrame shows the
     * pause screen unless a loader is active in transition.
     */
    public boolean paused = false;
    /**
     * Time at the end of the previous frame; run sleeps so that frames start at least 100 ms
     * apart, which is the pace every tick count in this class relies on.
     */
    public long lastFrameTime;
    public Thread thread = null;
    /**
     * Canvas size read once in the constructor; all layout uses these static copies instead of
     * asking the canvas again.
     */
    public static int width = 0;
    public static int height = 0;
    /**
     * Palette read by fixed positions, for example 31 answer area, 33 question background and 43
     * button outline; it must hold at least 44 entries because drawButton reads index 43.
     */
    public static int[] colors;
    /**
     * Font table indexed by the font number that style arrays keep in slot 3; index 2 is the body
     * font that most layout measures with.
     */
    public static Font[] fonts;
    /**
     * Time the current splash image was loaded; 0 makes tick load the next one at once, which is
     * how a key press skips a splash.
     */
    public static long lastLoadTime = 0L;
    public static Image splashImage = null;
    /**
     * Number of the next splash image to load; drawState uses splashIndex - 1 to pick the
     * background colour of the image on show.
     */
    public static int splashIndex = 0;
    public static boolean splashLoaded = false;
    /**
     * Loader whose command and progress drawState shows in state 9; while it is not null, painting
     * while paused still draws the game state. loadResources writes its progress and followUp, so
     * it must be set before those stages run.
     */
    public static DelayedCommand transition;
    /**
     * Current screen number; changed through setState so that update runs for every change.
     */
    public int state = -1;
    /** Key bindings: key id, repeat flag (15 = also fires while held), then the slots in keyHeld that trigger it. */
    public static final byte[][] keyMap = {{15, 0, 0, 7}, {20, 0, 3, 13}, {25, 0, 1, 9}, {30, 0, 2, 11}, {35, 0, 4, 10},
            {36, 15, 1, 9}, {37, 15, 2, 11}, {38, 15, 0, 7}, {39, 15, 3, 13}, {50, 0, 17}, {45, 0, 18}, {40, 0, 17},
            {51, 15, 0, 7}, {52, 15, 3, 13}, {55, 0, 0, 7}, {56, 0, 3, 13}, {57, 0, 1, 9}, {58, 0, 2, 11},
            {65, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5},
            {99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16}};
    /**
     * Number of bindings; keyState has one entry per binding in the same order as keyMap.
     */
    public static int keyMapCount = keyMap.length;
    /**
     * Per binding: 5 pressed on this frame, 10 held, 0 up; filled by updateKeys and read by
     * isKeyDown.
     */
    public static byte[] keyState = new byte[keyMapCount];
    /**
     * Per physical key slot (0 up, 1 left, 2 right, 3 down, 4 fire, 5 to 14 the digits 0 to 9, 15
     * pound, 16 star, 17 for code -7, 18 for code -6): 20 just pressed, 30 held, 10 released.
     */
    public static byte[] keyHeld = new byte[22];
    /**
     * 10 marks a release seen by keyReleased or clearKeys that updateKeys has not applied yet;
     * updateKeys resets it to 0 once applied.
     */
    public static byte[] keyReleaseTimer = new byte[22];
    /**
     * Ten shorts per widget: 0 to 3 x, y, width and height, 4 flags, 5 visible, 6 to 9 margins;
     * the 100 entries hold widgets 0 to 9.
     */
    public short[] widgetData = new short[100];
    /**
     * Three shorts per widget: horizontal speed, vertical speed and the current scroll offset that
     * drawWidgetLines adds to the text position.
     */
    public short[] widgetFlags = new short[30];
    /**
     * Per widget, which limit bounce mode last hit: 1 the lower limit h - allHeight, 2 the upper
     * limit 0, 0 neither.
     */
    public short[] widgetScroll = new short[10];
    /**
     * One-element array reused by drawWidgetText for unwrapped text, so no array is built on each
     * draw.
     */
    public String[] widgetTextBuffer = new String[1];
    /**
     * Round length in ticks of the run loop, tenths of a second at 100 ms per frame: 600 is one
     * minute.
     */
    public static short roundTime = 600;
    /**
     * Counts down once per tick in state 81 while no answer is locked; shown as minutes timeLeft /
     * 600 and seconds timeLeft % 600 / 10, so 725 reads 1:12.
     */
    public static short timeLeft = 600;
    /**
     * Ticks left of the icon animation that starts with each question, set in update case 82 to
     * half the question length.
     */
    public static short flashTimer = 0;
    /**
     * Counted down each tick once flashTimer is 0; while positive, drawState animates blinkSprite
     * in place of the idle icon, using frame 0 on the tick equal to blinkDuration and on tick 1.
     */
    public static short blinkTimer = 0;
    public static short blinkDuration = 0;
    public static boolean blinkOn;
    public static short blinkSprite;
    /**
     * 1-based number of the current question; nextRound ends the round once it reaches
     * questionCount.
     */
    public static short questionNumber;
    public static short correctCount;
    /**
     * Index of the answer under the cursor, 0 for the first answer, used as the bit number in
     * selectedMask.
     */
    public static short answerBit;
    /**
     * Bit n set means answer n is chosen; checkAnswer compares it with the correct-answer mask
     * kept as the item's last value in packData.
     */
    public static short selectedMask;
    public static short questionCount;
    /**
     * Correct answers needed to pass a level in level mode; 0 in quick and multiplayer games.
     */
    public static short requiredCount;
    /**
     * Level in level mode, a 0-based row of levelTable; update case 96 raises it when a round
     * passes.
     */
    public static short currentLevel;
    /**
     * Layout sizes are scaled by scaleFactor / scaleDivisor, written as n * scaleFactor /
     * scaleDivisor so the multiply comes before the integer division; with 2 and 2 the scale is 1
     * and 8 * 2 / 2 stays 8.
     */
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    /**
     * Item and pack of the current question in packData, both set by pickQuestion.
     */
    public static short itemIndex;
    public static short packIndex;
    /**
     * Sprite number of the current picture; its record starts at HG.spriteData[pictureIndex * 10],
     * with width at +4 and height at +5, the layout every sprite record here follows.
     */
    public static short pictureIndex;
    /**
     * String id of the question text, derived in pickQuestion from the item's text ref.
     */
    public static int textId;
    public static String questionText;
    /**
     * String ids of the current answers in item order; update case 80 gives each question a fresh
     * 16-element array, so slots the item does not set are 0.
     */
    public static int[] answerIds;
    /**
     * Number of answers of the current item: its length less the text ref, the picture ref and the
     * mask.
     */
    public static short answerCount;
    /**
     * Layout of state 81 from update case 82, all in content coordinates; drawing adds
     * headerHeight and subtracts scrollPos.
     */
    public static short questionTop;
    public static short pictureHeight;
    public static short answersTop;
    /**
     * Height of the question text panel including the sprite 4 height and padding.
     */
    public static short textBlockHeight;
    public static short scrollPad;
    public static short iconOffset;
    /**
     * Content y where the answer rows begin, just below the question panel and marginY.
     */
    public static short answersEnd;
    /**
     * Height of one answer row including marginY; rows are stacked at this pitch.
     */
    public static short answerHeight;
    public static short paddingX;
    public static short marginY;
    /**
     * Content y below the last answer; extraRowHeight adds the confirm row in multiple-choice
     * mode.
     */
    public static short extraHeight;
    public static short extraRowHeight;
    /**
     * Bottom of all scrollable content; tick keeps scrollTarget at most contentBottom - rowHeight.
     */
    public static short contentBottom;
    public static short headerHeight;
    public static short footerHeight;
    public static boolean hasPicture;
    /**
     * When set, answers toggle bits of selectedMask and a last extra row confirms; otherwise
     * confirming an answer locks it at once.
     */
    public static boolean multiCorrect = false;
    /**
     * Set by input when the cursor moves; the next tick rebuilds answerBox for the new row and
     * clears it.
     */
    public static boolean selectionChanged;
    /**
     * Number of cursor stops: an inline picture, extra text pages, the answers and the confirm
     * row.
     */
    public static short selectableCount;
    /**
     * Extra cursor stops needed to page through question text taller than one screen band.
     */
    public static short extraLines = 0;
    /**
     * Current cursor stop; stop 0 is the picture when one is shown inline.
     */
    public static short selectedIndex;
    /**
     * scrollPos follows scrollTarget by half the gap each tick, so movement is smooth and settles
     * within a pixel.
     */
    public static short scrollTarget;
    public static short scrollPos;
    public static short scrollXTarget;
    public static short scrollX;
    /**
     * Visible height between header and footer; it is also the page size for long question text.
     */
    public static short rowHeight;
    /**
     * Box with the question text, drawn by drawScrollBox.
     */
    public static Object[] textBox;
    public static int textBoxHeight;
    public static int textWidth;
    public static int iconX;
    public static int iconY;
    /**
     * Style array for the question text; addLine fills its size slots 1 and 2.
     */
    public static int[] textFormat;
    /**
     * Box holding only the answer under the cursor, so its text can scroll sideways when too wide;
     * the other rows are drawn as plain clipped text.
     */
    public static Object[] answerBox;
    public static int answerBoxHeight;
    public static int answerBoxWidth;
    /**
     * Screen-independent y of the text line of answer row 0, from which each row is offset by
     * answerHeight.
     */
    public static int answerRowY;
    public static int[] answerFormat;
    public String currentText;
    /**
     * Ticks since the answer was locked; above 8 the rows show right and wrong marks, and tick
     * calls nextRound after 8 ticks with answerRule 0 or after 40 otherwise.
     */
    public static short feedbackTimer;
    /**
     * Set once an answer is given; it stops the clock and the cursor and starts feedbackTimer.
     */
    public static boolean answerLocked;
    /**
     * 0 while the results count-up runs, 1 to 99 counting up after it ends, 100 for screens
     * without a count-up.
     */
    public static short typeTimer;
    public static short rowGap;
    /**
     * Results layout from update case 98: each rowNY and rowNHeight pair is one horizontal band
     * below the banner.
     */
    public static short topRowHeight;
    public static short row1Y;
    public static short row1Height;
    public static short row2Y;
    public static short row2Height;
    /**
     * Left edge that centres the counter group of row 2.
     */
    public static short buttonX;
    public static short row3Y;
    public static short row3Height;
    public static short row4Y;
    public static short row4Height;
    public static short row5Y;
    public static short row5Height;
    public static short remainingHeight;
    public static short usedHeight;
    public static short rowSpacing;
    /**
     * Rows that share the spare height as gaps; the panel is not counted because it takes 5/6 of
     * the spare height first.
     */
    public static short rowCount;
    public static boolean hasRow1;
    public static boolean hasRow2;
    public static boolean hasRow3;
    public static boolean hasPanel;
    public static boolean hasRow5;
    public static String titleText;
    public static String panelText;
    /**
     * Whether the results counter counts up from 0; otherwise revealed starts at correctCount.
     */
    public static boolean animated;
    /**
     * Adds the level's prize text below the panel text in update case 98.
     */
    public static boolean hasPrizeText;
    /**
     * Correct answers shown so far in the count-up, from 0 up to correctCount.
     */
    public static short revealed;
    /**
     * Ticks to wait before the next count-up step.
     */
    public static short typeDelay;
    public static short pulseTimer;
    /**
     * Set in update case 96 when a level-mode round passed, read when the results are confirmed.
     */
    public static boolean levelUp;
    /**
     * Set by a confirm key during the count-up; it drops typeDelay to 0 on every tick, so the
     * count goes on one step per tick.
     */
    public static boolean skipRequested;
    /**
     * Kind of each of the two counters in row 2; drawState case 97 lists what each kind shows.
     */
    public static short[] buttonKinds;
    /**
     * Sprite drawn left of the counters; its width, HG.spriteData[buttonSprite * 10 + 4], sets
     * where the counters start.
     */
    public static short buttonSprite;
    /**
     * timeLeft captured for kind-0 counters, so the shown time does not change while the screen is
     * open.
     */
    public static short savedTime;
    public static Object[] panelBox;
    public static int panelHeight;
    public static int panelWidth;
    public static int panelMargin;
    public static int[] panelFormat;
    public static int[] spacerFormat;
    public static int[] linkFormat;
    /**
     * Sprite-and-label item for the prize text when showLink is on; code 13 is the sprite number
     * addLine and drawScrollBox draw in front of the label.
     */
    public static NamedCode linkLabel;
    /**
     * Read by handleInput to decide how the right softkey leaves state 132.
     */
    public static short linkState = 0;
    public static short linkPhase = 0;
    /**
     * Ranks that count as a high score; bestTimes has ten slots, but only the first rankCount are
     * compared.
     */
    public static short rankCount = 5;
    /**
     * Quick game score: correct answers in the upper 16 bits, remaining seconds below, and since
     * timeLeft / 10 stays under 65536, more correct answers always outrank more time.
     */
    public static int scoreValue;
    /**
     * Best rank beaten by scoreValue, or rankCount + 1 when none; handleInput tests it against
     * rankCount.
     */
    public static int rankIndex;
    /**
     * Number of players in a multiplayer game; rows 1 to playerCount of playerStats are used.
     */
    public static byte playerCount;
    /**
     * Row per player from 1: 0 correct answers, 1 time left, 2 non-zero while the player takes
     * part.
     */
    public static short[][] playerStats;
    public static byte playerIndex;
    public static short bestPlayerCorrect;
    public static short bestPlayerTime;
    public static short worstPlayerCorrect;
    public static short worstPlayerTime;
    /**
     * 1 level mode, 2 continue level mode (turned into 1 by startGame), 3 quick game, 4 and 5
     * multiplayer, 6 the screen after an unlock, 7 the screen after the last level.
     */
    public static byte gameMode;
    /**
     * 0 shows pictures inline, 1 opens the viewer only for pictures larger than the screen, any
     * other value always opens it.
     */
    public static byte picMode = 1;
    /**
     * 0 single choice and any chosen correct answer counts; 1 exact match, multiple choice only
     * for items with several correct answers; 2 exact match and always multiple choice.
     */
    public static byte answerMode = 1;
    /**
     * Screen size saved when the question is picked, compared with the picture size in update case
     * 82.
     */
    public static int savedWidth;
    public static int savedHeight;
    /**
     * Viewport of the picture viewer in state 83, 40 px smaller than the screen each way and clear
     * of header and footer.
     */
    public static int dialogWidth;
    public static int dialogHeight;
    /**
     * Packs loaded and item slots per pack; the sizes of packData and doneFlags and the length of
     * the saved record all depend on both.
     */
    public static byte packCount = 1;
    public static byte packSize = 100;
    public static short headerPad = 2;
    /**
     * [pack][item] = text ref, picture ref, answer refs, correct-answer mask, as built by
     * loadPackage.
     */
    public static short[][][] packData;
    public static byte[] packItemCount;
    /**
     * Questions already asked, five bits per byte; markDone and isDone give the layout.
     */
    public static byte[] doneFlags;
    public static short[] unlockedPacks;
    /**
     * Divides the level range into unlock steps: in level mode an unlock is due when currentLevel
     * * unlockWeight / levelEntries grows past unlockedLevel.
     */
    public static short unlockWeight;
    public static short unlockedLevel = 0;
    /**
     * Number of configured levels; loadConfig overwrites this default, and 0 there turns level
     * mode off.
     */
    public static short levelEntries = 15;
    /**
     * Set to all bits to force a full repaint after pause, resume, showing or loading.
     */
    public static int repaintFlags = 0;
    /**
     * When hiddenIndex is not 0 and its bit in hiddenMask is set, handleInput ignores game keys
     * unless a menu screen shows.
     */
    public static int hiddenMask = 0;
    public static int hiddenIndex = 0;
    public static byte pendingAction = 0;
    /**
     * Digits typed on the pause screen, four bits each, newest lowest.
     */
    public static long keySequence = 0L;
    /**
     * False on the intro screen before a round and true on the results after it; update case 96
     * builds different screens for each.
     */
    public static boolean roundOver;
    /**
     * Set for multiplayer, so the next confirm on state 97 builds state 96 once more before play
     * starts.
     */
    public static boolean returnPending;
    /**
     * Level stored in the record; it is written as a byte, so it has to stay within -128 to 127.
     */
    public static short savedLevel;
    /**
     * Ten int pairs saved in the record; the quick game ranking compares scoreValue with
     * bestTimes.
     */
    public static int[] bestScores;
    public static int[] bestTimes;
    /**
     * Round length and question count for quick games, the time in ticks (config seconds times
     * 10).
     */
    public static short quickGameTime;
    public static short quickGameCount;
    public static short multiplayerTime;
    public static short multiplayerCount;
    /**
     * Row per level: 0 seconds, 1 questions, 2 required correct answers; applyLevel reads these
     * three columns.
     */
    public static short[][] levelTable;
    public static boolean extrasEnabled;
    public static boolean quickGameEnabled;
    public static boolean careerEnabled;
    public static boolean hasUnlocks;
    public static boolean bonusEnabled;
    public static boolean showIcons;
    public static boolean showLink;
    public static boolean startScreenEnabled;
    /**
     * 0 moves on 8 ticks after an answer without showing marks; other values show marks until tick
     * 40; 2 also marks correct answers that were not chosen.
     */
    public static short answerRule;
    /**
     * Number of medal strings from id 14 on that the level intro picks from with
     * HG.randomBelow(medalTier).
     */
    public static short medalTier;
    public static boolean resumeMenu = false;
    /**
     * Test options switched by digit sequences on the pause screen: a frozen clock, visible
     * correct answers, stepping through questions in order and pack numbers on screen.
     */
    public static boolean timeFrozen;
    public static boolean showAnswers;
    public static boolean cheatNext;
    public static boolean cheatPrev;
    public static boolean debugInfo;
    /**
     * Painted frames of white flashes on the pause screen that confirm an option change.
     */
    public static short cheatTimer;
    /**
     * 1-based pack and item used when stepping through questions in order.
     */
    public static short cheatPack;
    public static short cheatItem;
    /**
     * Up to six trailing config values, -1 when absent; pickQuestion uses cfgValues[0] to shift
     * question text ids.
     */
    public static short[] cfgValues;

    /**
     * Changes the state and runs update for it at once on the calling thread; update may call
     * setState again, so one call can pass through several states, as case 82 ends in 81 or 83.
     */
    public static final void setState(int newState) {
        HG.view.state = newState;
        HG.view.update();
    }

    /**
     * Entry work for each state: the resets, layout and screen setup that must be done once before
     * tick and drawState use that state.
     */
    public final void update() {
        switch (state) {
            // Splash start: clearing lastLoadTime makes the next tick load an image at once.
            case 1:
                HG.disableStack();
                splashImage = null;
                lastLoadTime = 0L;
                return;
            // Like case 1, but also moves splashIndex past the image already shown.
            case 2:
                splashImage = null;
                HG.disableStack();
                lastLoadTime = 0L;
                splashIndex++;
                return;
            case 6:
                return;
            case 80: {
                // pickQuestion writes answer ids into this array, so it has to exist before the
                // call.
                answerIds = new int[16];
                // Sets packIndex, itemIndex, pictureIndex, textId, answerIds and answerCount for
                // the layout in case 82.
                pickQuestion();
                selectedIndex = 0;
                selectedMask = 0;
                scrollPos = 0;
                scrollTarget = 0;
                scrollX = 0;
                scrollXTarget = 0;
                // Screen size at the time of the question, which case 82 compares with the picture
                // size.
                savedWidth = width;
                savedHeight = height;
                // Margins scale with the screen: 2 * 2 / 2 = 2 px at the default scale.
                marginY = (short) (2 * scaleFactor / scaleDivisor);
                paddingX = (short) (2 * scaleFactor / scaleDivisor);
                scrollPad = (short) (2 * scaleFactor / scaleDivisor);
                blinkDuration = 12;
                HG.randomRange(40, 80);
                // Clears the feedback of the previous question so the clock runs and the cursor
                // moves again.
                flashTimer = 0;
                feedbackTimer = 0;
                answerLocked = false;
                new DelayedCommand(HG.view, 2, -1);
                return;
            }
            case 81:
                if (questionNumber % 3 == 1) {
                    return;
                }
                break;
            // Lays out the question screen in content coordinates and picks between the inline
            // view (81) and the picture viewer (83).
            case 82: {
                extraLines = 0;
                // Header height is sprite 37 plus sprite 36, the two bars drawHud stacks at the
                // top; the footer is sprite 38.
                headerHeight = (short) (HG.spriteData[375] + HG.spriteData[365]);
                footerHeight = HG.spriteData[385];
                // rowHeight is the visible content band; the text paging below uses it as the page
                // size.
                rowHeight = (short) (height - headerHeight - footerHeight);
                // A picture whose sprite image is not loaded is treated as absent, so no empty row
                // is offered.
                if (HG.spriteImages[pictureIndex] == null) {
                    hasPicture = false;
                }
                // Pictures that do not fit the screen are shown in a scrollable view first
                boolean zoomPicture;
                // picMode 0 never zooms; 1 zooms only when the picture height (+5) or width (+4)
                // exceeds the screen saved in case 80; any other value always zooms.
                if (hasPicture && picMode != 0 && (picMode != 1 || HG.spriteData[pictureIndex * 10 + 5] > savedHeight
                        || HG.spriteData[pictureIndex * 10 + 4] > savedWidth)) {
                    zoomPicture = true;
                    // The viewer keeps a 20 px border on each side and stays clear of header and
                    // footer.
                    dialogWidth = width - 40;
                    dialogHeight = height - 40 - footerHeight - headerHeight;
                } else {
                    zoomPicture = false;
                }
                // An inline picture is cursor stop 0; a zoomed one is shown before the question in
                // state 83 and is not a stop.
                if (hasPicture && !zoomPicture) {
                    questionTop = (short) (3 * scaleFactor / scaleDivisor);
                    pictureHeight = HG.spriteData[pictureIndex * 10 + 5];
                    selectableCount = 1;
                } else {
                    questionTop = (short) (3 * scaleFactor / scaleDivisor);
                    pictureHeight = 0;
                    selectableCount = 0;
                }
                // With icons on, the text moves right by the width of sprite 8, the icon drawn in
                // state 81, plus one scaled pixel.
                if (showIcons) {
                    iconOffset = (short) (HG.spriteData[84] + 1 * scaleFactor / scaleDivisor);
                } else {
                    iconOffset = 0;
                }
                // Style slots: 0 alignment (4 falls to left), 3 font 2, 4 to 6 passed on to
                // HG.drawText; addLine fills slots 1 and 2.
                textFormat = new int[7];
                textFormat[0] = 4;
                textFormat[4] = 0;
                textFormat[3] = 2;
                textFormat[5] = colors[24];
                textFormat[6] = colors[24];
                // Text width leaves room for sprite 4's width, the icon and 8 scaled pixels.
                textWidth = width - HG.spriteData[44] - iconOffset;
                textWidth -= 8 * scaleFactor / scaleDivisor;
                questionText = HG.getString(textId);
                // With debugInfo the text gets its pack and number as ref / 500 and ref % 500 + 1,
                // so ref 1207 reads Pack:2 No:208.
                if (debugInfo) {
                    questionText = new StringBuffer().append(questionText).append(" >>> Pack:")
                            .append(packData[packIndex][itemIndex][0] / 500).append(" No:")
                            .append(packData[packIndex][itemIndex][0] % 500 + 1).toString();
                }
                // The lines are only counted here to get the text height; the box built below
                // takes the whole text again.
                String[] lines = HG.wrapText(questionText, fonts[textFormat[3]], textWidth, 0);
                // The icon animates for half as many ticks as the text has characters: 60
                // characters give 30 ticks, 3 s at 100 ms a tick.
                flashTimer = (short) (questionText.length() / 2);
                // answersTop is the top of the question text panel: below the picture (height 0
                // when not inline), 3 scaled pixels and scrollPad.
                answersTop = (short) (questionTop + pictureHeight + 3 * scaleFactor / scaleDivisor + scrollPad);
                // Panel height is its lines plus sprite 4's height and 8 scaled pixels of padding.
                textBlockHeight = (short) (lines.length * HG.fontHeight(2) + HG.spriteData[45]);
                textBlockHeight += 8 * scaleFactor / scaleDivisor;
                // One answer row is a line of font 2, sprite 5's height, marginY and 4 scaled
                // pixels.
                answerHeight = (short) (HG.fontHeight(2) + HG.spriteData[55] + marginY);
                answerHeight += 4 * scaleFactor / scaleDivisor;
                // Text that does not fit above one answer row is split into pages of rowHeight,
                // each adding a cursor stop. With rowHeight 100, answerHeight 20 and marginY 2 the
                // limit is 78, and a 250 px text goes 250, 150, 50: two extra stops.
                if (textBlockHeight > rowHeight - answerHeight - marginY) {
                    int remaining = textBlockHeight;
                    while (remaining > rowHeight - answerHeight - marginY) {
                        remaining -= rowHeight;
                        extraLines++;
                    }
                }
                answerFormat = new int[7];
                answerFormat[0] = 4;
                answerFormat[4] = 0;
                answerFormat[3] = 2;
                answerFormat[5] = colors[25];
                answerFormat[6] = colors[25];
                answerBoxHeight = HG.fontHeight(2);
                // Answer text width is the screen less four paddings, the check-mark width (sprite
                // 7), sprite 5's width and 4 scaled pixels.
                answerBoxWidth = width - 4 * paddingX - HG.spriteData[74] - HG.spriteData[54];
                answerBoxWidth -= 4 * scaleFactor / scaleDivisor;
                // Answer rows begin below the text panel; answerRowY is the text line of row 0,
                // half of sprite 5's height plus 2 scaled pixels lower.
                answersEnd = (short) (answersTop + textBlockHeight + marginY);
                answerRowY = answersEnd + HG.spriteData[55] / 2;
                answerRowY += 2 * scaleFactor / scaleDivisor;
                // Stops add up as picture (0 or 1), answers, text pages and a confirm row: 1 + 4 +
                // 2 + 1 = 8 for a pictured item with four answers, two extra pages and multiple
                // choice.
                selectableCount += answerCount;
                selectableCount += extraLines;
                extraHeight = (short) (answersEnd + answerHeight * answerCount);
                // answerMode 1 decides per item, by whether its mask has more than one bit set.
                if (answerMode == 0) {
                    multiCorrect = false;
                }
                if (answerMode == 2) {
                    multiCorrect = true;
                }
                if (answerMode == 1) {
                    multiCorrect = hasMultipleAnswers(packIndex, itemIndex);
                }
                // The confirm row comes after the answers and is the last stop.
                if (multiCorrect) {
                    extraRowHeight = answerHeight;
                    selectableCount++;
                } else {
                    extraRowHeight = 0;
                }
                contentBottom = (short) (extraHeight + extraRowHeight);
                textBoxHeight = textBlockHeight;
                iconX = HG.spriteData[44] / 2 + iconOffset;
                iconX += 4 * scaleFactor / scaleDivisor;
                iconY = answersTop + HG.spriteData[45] / 2;
                iconY += 4 * scaleFactor / scaleDivisor;
                // Flags 0 and no arrow sprite: the text is wrapped to the box width and clamped
                // when scrolled.
                textBox = createBox(textWidth, textBoxHeight, 0, 0);
                addLine(textBox, questionText, textFormat);
                // Flags 5 keep an answer on one line whose width grows with the text, so it can
                // scroll sideways; the box starts with the first answer.
                answerBox = createBox(answerBoxWidth, answerBoxHeight, 5, 0);
                currentText = HG.getString(answerIds[0]);
                if (debugInfo) {
                    currentText = new StringBuffer().append(currentText).append(" >>> Pack:")
                            .append(packData[packIndex][itemIndex][2] / 500).append(" No:")
                            .append(packData[packIndex][itemIndex][2] % 500 + 1).toString();
                }
                // Text wider than the box gets three trailing spaces, which separate the repeats
                // when drawScrollBox loops the line.
                if (fonts[2].stringWidth(currentText) > answerBoxWidth) {
                    currentText = new StringBuffer().append(currentText).append("   ").toString();
                }
                addLine(answerBox, currentText, answerFormat);
                // Oversized pictures go to the viewer first; confirming there clears hasPicture
                // and enters 81.
                if (zoomPicture) {
                    setState(83);
                } else {
                    setState(81);
                }
                return;
            }
            // Sets up the intro (roundOver false) or results (roundOver true) for the current
            // gameMode: which rows show, the two counter kinds, title and panel text, and whether
            // the count-up runs.
            case 96:
                hasPrizeText = false;
                skipRequested = false;
                // On the intro correctCount starts a new round at 0; on the results it is the
                // score to show.
                if (!roundOver) {
                    correctCount = 0;
                }
                // Quick game results: the time left next to correct answers out of questions,
                // counted up in steps of 6 ticks.
                if (gameMode == 3 && roundOver) {
                    hasRow1 = false;
                    hasRow2 = true;
                    buttonKinds[0] = 0;
                    buttonKinds[1] = 3;
                    hasRow3 = false;
                    hasPanel = true;
                    hasRow5 = false;
                    titleText = HG.getString(103);
                    panelText = HG.getString(7);
                    animated = true;
                    typeDelay = 6;
                    pulseTimer = 0;
                    buttonSprite = 11;
                    savedTime = timeLeft;
                    typeTimer = 0;
                }
                // Quick game intro: number of questions next to the time.
                if (gameMode == 3 && !roundOver) {
                    hasRow1 = false;
                    hasRow2 = true;
                    buttonKinds[0] = 4;
                    buttonKinds[1] = 0;
                    hasRow3 = false;
                    hasPanel = true;
                    hasRow5 = false;
                    titleText = HG.getString(103);
                    panelText = HG.getString(36);
                    if (bonusEnabled) {
                        panelText = new StringBuffer().append(panelText).append(" ").append(HG.getString(37)).toString();
                    }
                    animated = false;
                    typeTimer = 100;
                    buttonSprite = 11;
                    savedTime = timeLeft;
                }
                // Style for the prize link: centred (1), font 2, colours 29 and 30.
                if (gameMode == 1) {
                    linkFormat = new int[9];
                    linkFormat[0] = 1;
                    linkFormat[4] = 3;
                    linkFormat[3] = 2;
                    linkFormat[5] = colors[29];
                    linkFormat[6] = colors[30];
                    linkFormat[7] = 0;
                    linkFormat[8] = 0;
                }
                // Level results: required count next to correct answers out of questions, starting
                // after a longer wait.
                if (gameMode == 1 && roundOver) {
                    hasRow1 = false;
                    hasRow2 = true;
                    buttonKinds[0] = 2;
                    buttonKinds[1] = 3;
                    hasRow3 = false;
                    hasPanel = true;
                    hasRow5 = false;
                    titleText = HG.getString(8);
                    panelText = HG.getString(7);
                    animated = true;
                    typeDelay = 14;
                    // Fewer required answers means a slower count-up: requiredCount 2 gives 14 + 2 *
                    // 6 = 26 ticks before the first step.
                    if (requiredCount < 4) {
                        typeDelay += (4 - requiredCount) * 6;
                    }
                    pulseTimer = 0;
                    buttonSprite = 11;
                    typeTimer = 0;
                    skipRequested = false;
                    // A pass raises the level and saves it before the screen shows, so the
                    // progress stays even if the player leaves from the results.
                    if (correctCount >= requiredCount) {
                        levelUp = true;
                        currentLevel++;
                        savedLevel = currentLevel;
                        saveProgress();
                    } else {
                        levelUp = false;
                    }
                }
                // Level intro: level 0 shows a fixed text, later levels a medal text picked from
                // medalTier strings, with the prize added in case 98.
                if (gameMode == 1 && !roundOver) {
                    hasRow1 = false;
                    hasRow2 = true;
                    buttonKinds[0] = 2;
                    buttonKinds[1] = 0;
                    hasRow3 = false;
                    hasPanel = true;
                    hasRow5 = false;
                    titleText = HG.getString(8);
                    if (currentLevel == 0) {
                        panelText = HG.getString(35);
                    } else {
                        panelText = new StringBuffer().append(HG.getString(13)).append(" ")
                                .append(HG.getString(14 + HG.randomBelow(medalTier))).append(" ")
                                .append(HG.getString(22)).toString();
                        hasPrizeText = true;
                    }
                    animated = false;
                    typeTimer = 100;
                    buttonSprite = 11;
                    savedTime = timeLeft;
                }
                // Shown after an unlock; row 3 only takes a share of the spare space.
                if (gameMode == 6) {
                    hasRow1 = false;
                    hasRow2 = false;
                    hasRow3 = true;
                    hasPanel = true;
                    hasRow5 = false;
                    animated = false;
                    typeTimer = 100;
                    titleText = HG.getString(24);
                    panelText = HG.getString(25);
                    hasPrizeText = false;
                }
                // Shown once the last level has been passed; bonusEnabled adds a second text.
                if (gameMode == 7) {
                    hasRow1 = false;
                    hasRow2 = false;
                    hasRow3 = true;
                    hasPanel = true;
                    hasRow5 = false;
                    animated = false;
                    typeTimer = 100;
                    titleText = HG.getString(8);
                    panelText = HG.getString(10);
                    if (bonusEnabled) {
                        panelText = new StringBuffer().append(panelText).append(" ").append(HG.getString(11)).toString();
                    }
                    hasPrizeText = false;
                }
                // Without a count-up the counter shows the final count at once.
                if (animated) {
                    revealed = 0;
                } else {
                    revealed = correctCount;
                }
                new DelayedCommand(HG.view, 3, -1);
                return;
            // Stacks the results bands from the top: banner, row 1, counters, spacer row 3, panel,
            // row 5, and shares the spare height between them.
            case 98:
                topRowHeight = 0;
                row2Height = 0;
                row3Height = 0;
                row4Height = 0;
                row1Height = 0;
                row5Height = 0;
                footerHeight = 0;
                rowCount = 0;
                // Banner band: one line of font 2, one scaled pixel and sprite 36's height.
                topRowHeight = (short) (HG.fontHeight(2) + 1 * scaleFactor / scaleDivisor + HG.spriteData[365]);
                footerHeight = HG.spriteData[385];
                if (hasRow1) {
                    row1Height = (short) (HG.fontHeight(2) + HG.spriteData[105]);
                    rowCount++;
                }
                if (hasRow2) {
                    row2Height = HG.spriteData[115];
                    // Centres the counter group: sprite 11 (buttonSprite), sprite 41, five widths
                    // of sprite 44 and 12 scaled pixels.
                    buttonX = (short) ((width - HG.spriteData[114] - HG.spriteData[414] - 5 * HG.spriteData[444]
                            - 12 * scaleFactor / scaleDivisor) / 2);
                    rowCount++;
                }
                if (hasRow3) {
                    // Row 3 has no content; it only adds a gap.
                    row3Height = 0;
                    rowCount++;
                }
                if (hasPanel) {
                    // Panel minimum is one line plus sprite 10's height and 4 scaled pixels; it
                    // grows further below.
                    row4Height = (short) (HG.fontHeight(2) + HG.spriteData[105]);
                    row4Height += 4 * scaleFactor / scaleDivisor;
                    spacerFormat = new int[3];
                    panelFormat = new int[7];
                    panelFormat[0] = 1;
                    panelFormat[4] = 0;
                    panelFormat[3] = 2;
                    panelFormat[5] = colors[23];
                    panelFormat[6] = colors[23];
                    // Panel text width leaves sprite 10's width, a margin each side and 4 scaled
                    // pixels.
                    panelMargin = 2 * scaleFactor / scaleDivisor;
                    panelWidth = width - HG.spriteData[104] - 2 * panelMargin;
                    panelWidth -= 4 * scaleFactor / scaleDivisor;
                    panelHeight = HG.fontHeight(2);
                }
                if (hasRow5) {
                    row5Height = (short) HG.fontHeight(2);
                    rowCount++;
                }
                // Spare height after banner, footer and the fixed rows.
                remainingHeight = (short) (height - topRowHeight - footerHeight);
                usedHeight = (short) (row1Height + row2Height + row3Height + row4Height + row5Height);
                remainingHeight -= usedHeight;
                if (hasPanel) {
                    // The panel takes most of the free space
                    if (remainingHeight > 0) {
                        // With 110 px spare the panel grows by 110 * 5 / 6 = 91 and 19 px are left
                        // for the gaps.
                        row4Height += remainingHeight * 5 / 6;
                        panelHeight += remainingHeight * 5 / 6;
                        remainingHeight -= (short) (remainingHeight * 5 / 6);
                    }
                    // Arrow sprite 43 makes the box narrower and shows arrows when the text is
                    // taller than the panel; handleInput scrolls it line by line.
                    panelBox = createBox(panelWidth, panelHeight, 0, 43);
                    addLine(panelBox, panelText, panelFormat);
                    if (hasPrizeText) {
                        // A spacer of 4 scaled pixels before the prize line.
                        byte spacing = (byte) (4 * scaleFactor / scaleDivisor);
                        addLine(panelBox, new Byte(spacing), spacerFormat);
                        // Prize text ids run from 132 per level, so level 1 uses 132; currentLevel
                        // 0 never reaches here because that intro sets no prize.
                        String prizeText = HG.getString(132 + currentLevel - 1);
                        if (showLink) {
                            linkLabel = new NamedCode((short) 13, prizeText);
                            addLine(panelBox, linkLabel, linkFormat);
                        } else {
                            addLine(panelBox, prizeText, panelFormat);
                        }
                    }
                }
                // The rest is shared equally by rowCount + 1 gaps: 19 px over 2 gaps gives 9 each.
                rowSpacing = (short) (remainingHeight / (rowCount + 1));
                rowGap = (short) (1 * scaleFactor / scaleDivisor);
                // Each shown row is pushed down by one gap; hidden rows have height 0 and add no
                // gap, and the panel follows row 3 directly.
                row1Y = (short) (rowGap + topRowHeight);
                if (hasRow1) {
                    row1Y += rowSpacing;
                }
                row2Y = (short) (row1Y + row1Height);
                if (hasRow2) {
                    row2Y += rowSpacing;
                }
                row3Y = (short) (row2Y + row2Height);
                if (hasRow3) {
                    row3Y += rowSpacing;
                }
                row4Y = (short) (row3Y + row3Height);
                row5Y = (short) (row4Y + row4Height);
                if (hasRow5) {
                    row5Y += rowSpacing;
                }
                // Layout is done, so the results screen can be drawn.
                setState(97);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame update of the current state; run calls it only when not paused and no menu screen
     * blocks it.
     */
    public final void tick() {
        switch (state) {
            case 1:
                // Splashes change every 3 s; lastLoadTime 0 skips the wait.
                if (System.currentTimeMillis() < lastLoadTime + 3000L && lastLoadTime != 0L) {
                    break;
                }
                lastLoadTime = System.currentTimeMillis();
                try {
                    // At index 3 a DelayedCommand takes over from the splash images and no image
                    // is loaded.
                    if (splashIndex == 3) {
                        new DelayedCommand(HG.view, 1, 516);
                        splashImage = null;
                        splashLoaded = true;
                        return;
                    }
                    // Images here are /s00.png to /s02.png.
                    if (splashIndex < 3) {
                        splashImage = Image.createImage(new StringBuffer().append("/s0").append(splashIndex).append(".")
                                .append("png").toString());
                        splashLoaded = true;
                    } else {
                        splashImage = Image.createImage(new StringBuffer().append("/s").append(splashIndex).append(".")
                                .append("png").toString());
                        splashLoaded = true;
                    }
                    splashIndex++;
                    return;
                } catch (Exception e) {
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastLoadTime = 0L;
                    return;
                }
            case 2:
                if (System.currentTimeMillis() < lastLoadTime + 3000L && lastLoadTime != 0L) {
                    break;
                }
                lastLoadTime = System.currentTimeMillis();
                try {
                    // Indexes below 10 get a leading zero, so index 4 loads /s04.png and 12 loads
                    // /s12.png.
                    if (splashIndex < 10) {
                        splashImage = Image.createImage(new StringBuffer().append("/s0").append(splashIndex).append(".")
                                .append("png").toString());
                    } else {
                        splashImage = Image.createImage(new StringBuffer().append("/s").append(splashIndex).append(".")
                                .append("png").toString());
                    }
                    splashIndex++;
                    return;
                } catch (Exception e) {
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastLoadTime = 0L;
                    // The first image missing at index 6 or later ends the sequence and opens menu
                    // screen 0; missing images before that are skipped.
                    if (splashIndex > 6) {
                        setState(4);
                        HG.gotoScreen(0);
                        HG.enableStack();
                    }
                    return;
                }
            case 3:
                HG.instance.destroyApp(false);
                break;
            case 80:
                setState(81);
                return;
            // Question tick: icon animation, clock, answer feedback, rebuilding the box of the
            // answer under the cursor and easing the scroll.
            case 81: {
                if (flashTimer > 0) {
                    flashTimer--;
                } else {
                    // Once the intro animation ends, the icon blinks on about one tick in ten at
                    // random.
                    if (HG.randomBelow(10) == 0) {
                        blinkOn = true;
                    } else {
                        blinkOn = false;
                    }
                    if (blinkTimer > 0) {
                        blinkTimer--;
                    }
                }
                // The clock stops while an answer is locked or the test option freezes it; at 0
                // the round ends by jumping questionNumber to questionCount.
                if (timeLeft > 0) {
                    if (!answerLocked && !timeFrozen) {
                        timeLeft--;
                    }
                } else {
                    questionNumber = questionCount;
                    nextRound();
                }
                // After an answer nextRound comes at tick 9 with answerRule 0, before any marks
                // show, or at tick 41 otherwise, leaving about 3 s of right and wrong marks.
                if (answerLocked) {
                    feedbackTimer++;
                    if (feedbackTimer > 8 && answerRule == 0) {
                        nextRound();
                    }
                    if (feedbackTimer > 40 && answerRule != 0) {
                        nextRound();
                    }
                }
                // Cursor stops map to rows: without an inline picture stop 0 is row 1, so row 0
                // always means the picture.
                short row = selectedIndex;
                if (!hasPicture) {
                    row++;
                }
                short answerRow;
                // Rows after the text pages are answers: answerRow = row - extraLines is 1-based,
                // and one past answerCount is the confirm row (string 39). With extraLines 1 and
                // row 3, answerIds[1] is shown.
                if (selectionChanged && row > 0 && (answerRow = (short) (row - extraLines)) > 0) {
                    // A new box for each change, so its offset starts at 0; the paint thread may
                    // still be drawing the old one.
                    answerBox = createBox(answerBoxWidth, answerBoxHeight, 5, 0);
                    if (answerRow <= answerCount) {
                        currentText = HG.getString(answerIds[answerRow - 1]);
                        if (debugInfo) {
                            currentText = new StringBuffer().append(currentText).append(" >>> Pack:")
                                    .append(packData[packIndex][itemIndex][2 + answerRow - 1] / 500).append(" No:")
                                    .append(packData[packIndex][itemIndex][2 + answerRow - 1] % 500 + 1).toString();
                        }
                    } else {
                        currentText = HG.getString(39);
                    }
                    if (fonts[2].stringWidth(currentText) > answerBoxWidth) {
                        currentText = new StringBuffer().append(currentText).append("   ").toString();
                    }
                    addLine(answerBox, currentText, answerFormat);
                    selectionChanged = false;
                    // Speed 4 moves the line sideways on each draw; for flags 5 drawScrollBox
                    // wraps the offset and stops the box when the text fits.
                    setScrollSpeed(answerBox, 4, 0);
                }
                short focusRow = selectedIndex;
                if (!hasPicture) {
                    focusRow++;
                }
                // Targets by row: the picture shows from the top, row 1 the text panel, each
                // further text page one rowHeight lower with the last page held at answersEnd, and
                // each later answer row is brought to the top.
                if (focusRow == 0) {
                    scrollTarget = 0;
                }
                if (focusRow == 1) {
                    scrollTarget = (short) (answersTop - scrollPad);
                }
                if (focusRow <= 1 + extraLines && extraLines > 0) {
                    scrollTarget = (short) (answersTop - scrollPad + rowHeight * (focusRow - 1));
                    if (focusRow == 1 + extraLines && scrollTarget > answersEnd) {
                        scrollTarget = answersEnd;
                    }
                }
                if (focusRow > 1 + extraLines) {
                    scrollTarget = (short) (answersEnd + answerHeight * (focusRow - 1 - extraLines));
                }
                // Never past the end of the content or above the top; with short content both
                // clamps leave 0.
                if (scrollTarget > contentBottom - rowHeight) {
                    scrollTarget = (short) (contentBottom - rowHeight);
                }
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                }
                // Eases by half the gap each tick: from 0 toward 40 the position goes 20, 30, 35,
                // 37, 38, 39 and stays there, within a pixel.
                if (scrollTarget < scrollPos) {
                    scrollPos += (scrollTarget - scrollPos) / 2;
                }
                if (scrollTarget > scrollPos) {
                    scrollPos += (scrollTarget - scrollPos) / 2;
                    return;
                }
                break;
            }
            // Eases both viewer offsets toward the targets the arrow keys set, the same halving as
            // in state 81.
            case 83:
                if (scrollTarget < scrollPos) {
                    scrollPos += (scrollTarget - scrollPos) / 2;
                }
                if (scrollTarget > scrollPos) {
                    scrollPos += (scrollTarget - scrollPos) / 2;
                }
                if (scrollXTarget < scrollX) {
                    scrollX += (scrollXTarget - scrollX) / 2;
                }
                if (scrollXTarget > scrollX) {
                    scrollX += (scrollXTarget - scrollX) / 2;
                    return;
                }
                break;
            case 96:
                setState(97);
                return;
            // Results tick: runs the count-up and, when it reaches the final count, builds the
            // final panel text.
            case 97:
                // Once set to 1, typeTimer climbs to 100 and stays; 0 and 100 are left alone here.
                if (typeTimer > 0 && typeTimer < 100) {
                    typeTimer++;
                }
                if (pulseTimer > 0) {
                    pulseTimer--;
                }
                // Count the correct answers up one by one
                if (typeTimer == 0 && hasRow2 && animated) {
                    if (skipRequested) {
                        typeDelay = 0;
                    }
                    // Each step waits typeDelay ticks; skipRequested drops every wait, so one step
                    // happens per tick.
                    if (typeDelay > 0) {
                        typeDelay--;
                        return;
                    }
                    if (revealed <= correctCount) {
                        if (revealed < correctCount) {
                            revealed++;
                            typeDelay = 6;
                            // Steps near requiredCount wait longer: with requiredCount 10, the
                            // step to 7 waits HG.randomRange(6, 14), to 8 waits 14 less up to 5,
                            // to 9 waits 14.
                            if (revealed == requiredCount - 3) {
                                typeDelay = (short) HG.randomRange(6, 14);
                            }
                            if (revealed == requiredCount - 2) {
                                typeDelay = (short) (14 - HG.randomBelow(6));
                            }
                            if (revealed == requiredCount - 1) {
                                typeDelay = 14;
                            }
                            pulseTimer = 1;
                        }
                        // Quick game, once the count reaches the final score: pick a verdict,
                        // grant an unlock and rank the score.
                        if (gameMode == 3 && revealed == correctCount) {
                            if (revealed < questionCount / 3) {
                                buttonSprite = 11;
                            }
                            if (revealed >= questionCount / 3 && revealed < questionCount * 2 / 3) {
                                buttonSprite = 11;
                            }
                            if (revealed >= questionCount * 2 / 3) {
                                buttonSprite = 11;
                            }
                            // Verdict strings run from 147 to 155 by eighths of the questions: 15
                            // of 20 correct gives 147 + 15 * 8 / 20 = 153.
                            panelText = HG.getString(147 + revealed * 8 / questionCount);
                            // The next unlock comes at unlockedLevel / unlockWeight of
                            // quickGameCount correct answers.
                            if (!careerEnabled && hasUnlocks && unlockWeight > unlockedLevel
                                    && correctCount >= quickGameCount * unlockedLevel / unlockWeight) {
                                // The unlock note is appended and saved at once, so the unlock
                                // stays even if the results are left early.
                                panelText = new StringBuffer().append(panelText).append("\n\n").append(HG.getString(23))
                                        .toString();
                                unlockedLevel++;
                                saveProgress();
                            }
                            panelBox = createBox(panelWidth, panelHeight, 0, 43);
                            addLine(panelBox, panelText, panelFormat);
                            // 12 correct with timeLeft 235 gives 12 * 65536 + 23 = 786455.
                            scoreValue = (correctCount << 16) + timeLeft / 10;
                            // The loop runs from the bottom rank up without stopping, so rankIndex
                            // ends at the best rank beaten: against 900, 800, 700, 600, 500 a
                            // score of 650 gets rank 3.
                            if (scoreValue > bestTimes[rankCount - 1] && bonusEnabled) {
                                for (short rank = (short) (rankCount - 1); rank >= 0; rank--) {
                                    if (scoreValue > bestTimes[rank]) {
                                        rankIndex = rank;
                                    }
                                }
                                panelText = new StringBuffer().append("\n").append(HG.getString(31)).toString();
                                addLine(panelBox, panelText, panelFormat);
                            } else {
                                // rankCount + 1 means no rank, which handleInput treats as no high
                                // score.
                                rankIndex = rankCount + 1;
                            }
                            // Marks the count-up as finished, so a confirm now moves on.
                            typeTimer = 1;
                        }
                        // Level mode: a failed round shows string 9 when the count stops; reaching
                        // requiredCount shows the pass text and prize at that moment, even while
                        // the count goes on to correctCount.
                        if (gameMode == 1) {
                            if (revealed == correctCount && correctCount < requiredCount) {
                                buttonSprite = 11;
                                typeTimer = 1;
                                panelText = HG.getString(9);
                                panelBox = createBox(panelWidth, panelHeight, 0, 43);
                                addLine(panelBox, panelText, panelFormat);
                            }
                            if (revealed == requiredCount) {
                                buttonSprite = 11;
                                panelText = new StringBuffer().append(HG.getString(12)).append(" ").append(HG.getString(33))
                                        .toString();
                                panelBox = createBox(panelWidth, panelHeight, 0, 43);
                                addLine(panelBox, panelText, panelFormat);
                                byte spacing = (byte) (4 * scaleFactor / scaleDivisor);
                                addLine(panelBox, new Byte(spacing), spacerFormat);
                                String prizeText = HG.getString(132 + currentLevel - 1);
                                if (showLink) {
                                    linkLabel = new NamedCode((short) 13, prizeText);
                                    addLine(panelBox, linkLabel, linkFormat);
                                } else {
                                    addLine(panelBox, prizeText, panelFormat);
                                }
                            }
                            // typeTimer is set only once the count stops; until then a confirm
                            // only speeds it up.
                            if (revealed == correctCount && correctCount >= requiredCount) {
                                typeTimer = 1;
                                return;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame: the pause screen while paused with no loader, otherwise the game state and
     * any menu screen over it.
     */
    public final void paintFrame(Graphics graphics) {
        HG.setClipRect(graphics, 0, 0, width, height);
        if (paused && transition == null) {
            // The bit is set and tested right away, so the pause screen is drawn again on every
            // frame while paused.
            repaintFlags |= 0x40000000;
            if ((repaintFlags & 0x40000000) != 0) {
                graphics.setColor(colors[0]);
                graphics.fillRect(0, 0, width, height);
                HG.drawText(graphics, width / 2, height / 2 - HG.fontHeight(1) / 2, HG.getString(95), 1, 1, 0,
                        colors[10], 0);
                HG.drawText(graphics, width / 2, height / 2 + HG.fontHeight(1) / 2,
                        new StringBuffer().append(HG.getString(115)).append(" ").append(HG.getString(45)).toString(), 1,
                        1, 0, colors[10], 0);
                // cheatTimer counts down once per painted frame and flashes white on odd values,
                // so 10 gives five flashes.
                if (cheatTimer > 0) {
                    cheatTimer--;
                    if (cheatTimer % 2 == 1) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, width, height);
                    }
                }
                repaintFlags &= 0xbfffffff;
                return;
            }
        } else {
            // The game state draws alone, or beneath a menu screen when HG.styleFlags has flag
            // value 2.
            if (!HG.pushEnabled || HG.currentScreen == -1 || (HG.styleFlags & 2) != 0) {
                drawState(graphics, state);
            }
            if (HG.pushEnabled && HG.currentScreen != -1) {
                HG.paintScreen(graphics, HG.currentScreen);
            }
        }
    }

    /**
     * Draws one screen, normally the current state; screens not listed draw nothing.
     */
    public final void drawState(Graphics graphics, int screen) {
        switch (screen) {
            case 1:
            case 2:
                // The background follows the image on show, colors[16 + splashIndex - 1]; an index
                // outside colors falls back to white.
                if (splashLoaded) {
                    try {
                        graphics.setColor(colors[16 + splashIndex - 1]);
                    } catch (Exception e) {
                        graphics.setColor(16777215);
                    }
                    graphics.fillRect(0, 0, width, height);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                }
                break;
            case 5:
                graphics.setColor(8521746);
                graphics.fillRect(0, 0, width, height);
                HG.drawSprite(graphics, width >> 1, height >> 1, 0, 0);
                return;
            case 6:
                return;
            case 9:
                // The loader clears transition from its own thread, so it is read once here.
                DelayedCommand loader = transition;
                if (loader != null) {
                    int centerX = width >> 1;
                    int centerY = height >> 1;
                    switch (loader.command) {
                        // Command 1 draws a white screen with /s03.png above the loading text and
                        // the bar, fitted so that all of it stays on screen.
                        case 1: {
                            int lineHeight = fonts[1].getHeight();
                            int imageHeight = 0;
                            int imageHalf = 0;
                            int gap = lineHeight;
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, width, height);
                            graphics.setColor(6916527);
                            try {
                                if (splashImage == null) {
                                    splashImage = Image.createImage("/s03.png");
                                }
                            } catch (Exception e) {}
                            if (splashImage != null) {
                                imageHeight = splashImage.getHeight();
                                imageHalf = splashImage.getHeight() / 2;
                            }
                            int available = imageHalf + (height >> 1);
                            int needed = imageHeight + (lineHeight + gap * 2 + 8 + 4 + 8);
                            if (needed > available) {
                                centerY -= needed - available;
                            } else {
                                gap += (available - needed) / 2;
                            }
                            if (splashImage != null) {
                                graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                                centerY = centerY + splashImage.getHeight() / 2 + gap;
                            }
                            graphics.setColor(0);
                            String loadingText = HG.getString(112);
                            try {
                                graphics.drawString(loadingText, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                                centerY += lineHeight;
                            } catch (Exception e) {}
                            centerY += 8;
                            break;
                        }
                        default: {
                            int lineHeight = fonts[1].getHeight();
                            // Other commands use colors[14]; command 5 fills only a band around
                            // text and bar, so the frame beneath stays visible above and below.
                            if (loader.command != 5) {
                                graphics.setColor(colors[14]);
                                graphics.fillRect(0, 0, width, height);
                            } else {
                                graphics.setColor(colors[14]);
                                graphics.fillRect(0, centerY - lineHeight, width, lineHeight + 8 + 8 + 4);
                                graphics.setColor(colors[32]);
                                graphics.drawLine(0, centerY - lineHeight, width, centerY - lineHeight);
                                graphics.drawLine(0, centerY + 8 + 8 + 3, width, centerY + 8 + 8 + 3);
                            }
                            try {
                                HG.drawText(graphics, centerX, centerY - lineHeight, HG.getString(112), 1, 1, 1,
                                        colors[10], colors[6]);
                            } catch (Exception e) {}
                            centerY += 8;
                            graphics.setColor(colors[10]);
                            break;
                        }
                    }
                    // Progress is capped at 100, so the fill never leaves the frame: at width 176
                    // the frame is 88 px wide and 100 % fills 85 px.
                    int percent;
                    if ((percent = loader.progress) > 100) {
                        percent = 100;
                    }
                    graphics.drawRect(centerX - (width >> 1) / 2, centerY, width >> 1, 8);
                    graphics.fillRect(centerX + 2 - (width >> 1) / 2, centerY + 2, ((width >> 1) - 3) * percent / 100, 5);
                    return;
                }
                break;
            // Question screen: picture, question panel, answer rows with marks, HUD and navigation
            // arrows, all moved up by scrollPos.
            case 81: {
                short[] question = packData[packIndex][itemIndex];
                int pictureWidth = HG.spriteData[pictureIndex * 10 + 4];
                // Screen y of the question panel top.
                int scrolledTop = answersTop + headerHeight - scrollPos;
                HG.setClipRect(graphics, 0, 0, width, height);
                graphics.setColor(colors[33]);
                graphics.fillRect(0, 0, width, height);
                if (hasPicture) {
                    HG.drawSprite(graphics, (width - pictureWidth) / 2, questionTop + headerHeight - scrollPos,
                            pictureIndex, 0);
                    if (debugInfo) {
                        HG.applyCurrentClip(graphics);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect((width - pictureWidth) / 2, questionTop + headerHeight - scrollPos,
                                pictureWidth, HG.fontHeight(2));
                        HG.drawText(graphics, (width - pictureWidth) / 2 + 2, questionTop + headerHeight - scrollPos,
                                new StringBuffer().append("Pack: ").append(question[1] / 500).append(" No: ")
                                        .append(question[1] % 500 + 1).toString(), 2, 0, 1, colors[26], colors[27]);
                    }
                }
                graphics.setColor(colors[31]);
                HG.applyCurrentClip(graphics);
                // The answer-area colour fills from just above the panel down, or the whole screen
                // once the panel top has scrolled off.
                if (scrolledTop - scrollPad > 0) {
                    graphics.fillRect(0, scrolledTop - scrollPad, width, height + scrolledTop - scrollPad);
                } else {
                    graphics.fillRect(0, 0, width, height);
                }
                graphics.setColor(colors[32]);
                graphics.drawLine(0, scrolledTop - scrollPad, width, scrolledTop - scrollPad);
                HG.applyCurrentClip(graphics);
                // Question frame (kind 4) from left of the icon to right of the text.
                drawButton(graphics, 4, (short) (iconX - iconOffset - 8 * scaleFactor / scaleDivisor), (short) scrolledTop,
                        (short) (iconX + textWidth + 4 * scaleFactor / scaleDivisor),
                        (short) (scrolledTop + textBoxHeight));
                HG.applyCurrentClip(graphics);
                drawScrollBox(graphics, textBox, iconX, iconY + headerHeight - scrollPos, 20);
                // Icon: during the intro even ticks show frame 2 or 3 by flashTimer / 3 and odd
                // ticks frame 0, then blinkSprite while blinkTimer runs, then frame 1 on a random
                // blink or idle frame 0.
                if (showIcons) {
                    int iconSpriteY = scrolledTop + textBoxHeight - HG.spriteData[85];
                    if (flashTimer > 0) {
                        if (flashTimer % 2 == 0) {
                            HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, 8, 2 + flashTimer / 3 % 2);
                        } else {
                            HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, 8, 0);
                        }
                    } else if (blinkTimer > 0) {
                        if (blinkTimer != blinkDuration && blinkTimer != 1) {
                            HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, blinkSprite, 1 + blinkTimer % 2);
                        } else {
                            HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, blinkSprite, 0);
                        }
                    } else if (blinkOn) {
                        HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, 8, 1);
                    } else {
                        HG.drawSprite(graphics, iconX - iconOffset, iconSpriteY, 8, 0);
                    }
                }
                int extraRows = 0;
                if (multiCorrect) {
                    extraRows = 1;
                }
                // The correct-answer mask is the item's last value.
                short correctMask = question[question.length - 1];
                // One extra row in multiple-choice mode is the confirm row, which has no mark.
                for (short row = 0; row < answerCount + extraRows; row++) {
                    short selectable = row;
                    if (hasPicture) {
                        selectable++;
                    }
                    // Cursor stop of this row: the picture and the text pages come before the
                    // answers.
                    short rowIndex = (short) (selectable + extraLines);
                    int rowTop = answersEnd + headerHeight + row * answerHeight - scrollPos;
                    int textY = answerRowY + headerHeight + row * answerHeight - scrollPos;
                    if (row < answerCount) {
                        // Check mark frame: 1 selected, 2 wrong, 3 right, 4 missed
                        int mark = 0;
                        boolean selected = (selectedMask & 1 << row) == 1 << row;
                        boolean correct = (correctMask & 1 << row) == 1 << row;
                        // Up to feedbackTimer 8 only the chosen mark shows; after that chosen rows
                        // show right or wrong, and with answerRule 2 missed correct answers too.
                        if (feedbackTimer <= 8) {
                            if (selected) {
                                mark = 1;
                            }
                        } else {
                            if (selected && correct) {
                                mark = 3;
                            }
                            if (selected && !correct) {
                                mark = 2;
                            }
                            if (!selected && correct && answerRule == 2) {
                                mark = 4;
                            }
                        }
                        // The test option marks every correct answer all the time.
                        if (showAnswers && correct) {
                            mark = 3;
                        }
                        // Mark sprite 7 is centred on the row height.
                        HG.drawSprite(graphics, paddingX,
                                textY - (HG.spriteData[75] - (answerHeight - marginY)) / 2 - marginY, 7, mark);
                    }
                    // The row under the cursor draws its answerBox so long text scrolls; other
                    // rows draw plain text clipped at the box's right edge.
                    if (selectedIndex == rowIndex) {
                        HG.applyCurrentClip(graphics);
                        drawButton(graphics, 6, (short) (paddingX * 2 + HG.spriteData[74]), (short) rowTop,
                                (short) (paddingX * 2 + answerBoxWidth + 4 * scaleFactor / scaleDivisor + HG.spriteData[74]),
                                (short) (rowTop + answerHeight - marginY));
                        HG.applyCurrentClip(graphics);
                        drawScrollBox(graphics, answerBox, paddingX * 2 + HG.spriteData[74] + 2 * scaleFactor / scaleDivisor,
                                textY, 20);
                    } else {
                        HG.applyCurrentClip(graphics);
                        drawButton(graphics, 5, (short) (paddingX * 2 + HG.spriteData[74]), (short) rowTop,
                                (short) (paddingX * 2 + answerBoxWidth + 4 * scaleFactor / scaleDivisor + HG.spriteData[74]),
                                (short) (rowTop + answerHeight - marginY));
                        HG.applyCurrentClip(graphics);
                        graphics.setClip(0, 0, paddingX * 2 + answerBoxWidth + 2 * scaleFactor / scaleDivisor
                                + HG.spriteData[74], height);
                        if (row < answerCount) {
                            if (debugInfo) {
                                HG.drawText(graphics, paddingX * 2 + HG.spriteData[74] + 2 * scaleFactor / scaleDivisor,
                                        textY, new StringBuffer().append(HG.getString(answerIds[row])).append(" >>> Pack:")
                                                .append(question[2 + row] / 500).append(" No:")
                                                .append(question[2 + row] % 500 + 1).toString(), 2, 0, 1, colors[26],
                                        colors[27]);
                            } else {
                                HG.drawText(graphics, paddingX * 2 + HG.spriteData[74] + 2 * scaleFactor / scaleDivisor,
                                        textY, HG.getString(answerIds[row]), 2, 0, 1, colors[26], colors[27]);
                            }
                        } else {
                            HG.drawText(graphics, paddingX * 2 + HG.spriteData[74] + 2 * scaleFactor / scaleDivisor,
                                    textY, HG.getString(39), 2, 0, 1, colors[26], colors[27]);
                        }
                        HG.applyCurrentClip(graphics);
                    }
                }
                drawHud(graphics, true, true, false);
                drawFooterBar(graphics);
                drawLeftIcon(graphics);
                drawRightIcon(graphics);
                // Arrows (sprite 43) show in which direction more stops lie, only until an answer
                // is locked.
                if (feedbackTimer == 0) {
                    if (selectedIndex > 0) {
                        HG.drawSprite(graphics, width / 2 - HG.spriteData[434],
                                height - (footerHeight + HG.spriteData[435]) / 2, 43, 0);
                    }
                    if (selectedIndex < selectableCount - 1) {
                        HG.drawSprite(graphics, width / 2, height - (footerHeight + HG.spriteData[435]) / 2, 43, 1);
                    }
                }
                if (debugInfo) {
                    HG.applyCurrentClip(graphics);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, width, HG.fontHeight(2));
                    HG.drawText(graphics, 2, 0, new StringBuffer().append("Item from Pack: ").append(packIndex + 1)
                            .append(" No: ").append(itemIndex + 1).toString(), 2, 0, 1, colors[26], colors[27]);
                    return;
                }
                break;
            }
            // Picture viewer: on an axis where the picture is larger than the viewport it scrolls
            // by scrollX or scrollPos from the viewport edge; on an axis where it fits it is
            // centred.
            case 83: {
                int pictureWidth = HG.spriteData[pictureIndex * 10 + 4];
                int pictureHeight = HG.spriteData[pictureIndex * 10 + 5];
                HG.setClipRect(graphics, 0, 0, width, height);
                graphics.setColor(colors[33]);
                graphics.fillRect(0, 0, width, height);
                HG.setClipRect(graphics, (width - dialogWidth) / 2, (height - dialogHeight + headerHeight - footerHeight) / 2,
                        dialogWidth, dialogHeight);
                if (pictureHeight - dialogHeight > 0 && pictureWidth - dialogWidth > 0) {
                    HG.drawSprite(graphics, (width - dialogWidth) / 2 - scrollX,
                            (height - dialogHeight + headerHeight - footerHeight) / 2 - scrollPos, pictureIndex, 0);
                }
                if (pictureHeight - dialogHeight > 0 && pictureWidth - dialogWidth <= 0) {
                    HG.drawSprite(graphics, (width - pictureWidth) / 2,
                            (height - dialogHeight + headerHeight - footerHeight) / 2 - scrollPos, pictureIndex, 0);
                }
                if (pictureHeight - dialogHeight <= 0 && pictureWidth - dialogWidth > 0) {
                    HG.drawSprite(graphics, (width - dialogWidth) / 2 - scrollX,
                            (height - pictureHeight + headerHeight - footerHeight) / 2, pictureIndex, 0);
                }
                if (pictureHeight - dialogHeight <= 0 && pictureWidth - dialogWidth <= 0) {
                    HG.drawSprite(graphics, (width - pictureWidth) / 2,
                            (height - pictureHeight + headerHeight - footerHeight) / 2, pictureIndex, 0);
                }
                HG.setClipRect(graphics, 0, 0, width, height);
                // Arrows on each side where more picture lies past the target: frame 1 bottom, 3
                // right, 0 top, 2 left.
                if (scrollTarget < pictureHeight - dialogHeight) {
                    HG.drawSprite(graphics, (width - HG.spriteData[434]) / 2, height - footerHeight - HG.spriteData[435],
                            43, 1);
                }
                if (scrollXTarget < pictureWidth - dialogWidth) {
                    HG.drawSprite(graphics, width - HG.spriteData[434], (height - HG.spriteData[435]) / 2, 43, 3);
                }
                if (scrollTarget > 0) {
                    HG.drawSprite(graphics, (width - HG.spriteData[434]) / 2, headerHeight, 43, 0);
                }
                if (scrollXTarget > 0) {
                    HG.drawSprite(graphics, 0, (height - HG.spriteData[435]) / 2, 43, 2);
                }
                drawHud(graphics, true, true, false);
                drawFooterBar(graphics);
                drawLeftIcon(graphics);
                drawRightIcon(graphics);
                return;
            }
            // Results screen: counter row, text panel, title banner and footer.
            case 97: {
                HG.setClipRect(graphics, 0, 0, width, height);
                graphics.setColor(colors[34]);
                graphics.fillRect(0, 0, width, height);
                if (hasRow2) {
                    HG.drawSprite(graphics, buttonX, row2Y, buttonSprite, 0);
                    short rowY = row2Y;
                    // The result row holds two counters side by side, and buttonKinds picks each:
                    // 0 time, 3 revealed of questionCount, 1 requiredCount, 2 requiredCount of
                    // questionCount, 4 questionCount.
                    for (short k = 0; k < 2; k++) {
                        // Both counters start at the same x after buttonSprite and 6 scaled
                        // pixels.
                        short counterX = (short) (buttonX + HG.spriteData[buttonSprite * 10 + 4] + 6 * scaleFactor / scaleDivisor);
                        if (buttonKinds[k] == 0) {
                            HG.drawSprite(graphics, counterX, rowY, 39, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor,
                                    rowY + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(savedTime / 600).toString(), 99, 0, 44, 0, 0);
                            HG.drawSprite(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor
                                    + HG.spriteData[444], rowY + (HG.spriteData[395] - HG.spriteData[455]) / 2, 45, 1);
                            HG.applyCurrentClip(graphics);
                            // Seconds below 10 get a leading zero: savedTime 650 shows 1, the
                            // separator, then 05.
                            if (savedTime % 600 < 100) {
                                HG.drawText(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor
                                        + HG.spriteData[444] + HG.spriteData[454],
                                        rowY + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                                        new StringBuffer().append("0").append(savedTime % 600 / 10).toString(), 99, 0, 44,
                                        0, 0);
                            } else {
                                HG.drawText(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor
                                        + HG.spriteData[444] + HG.spriteData[454],
                                        rowY + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                                        new StringBuffer().append("").append(savedTime % 600 / 10).toString(), 99, 0, 44,
                                        0, 0);
                            }
                        }
                        if (buttonKinds[k] == 3) {
                            HG.drawSprite(graphics, counterX, rowY, 41, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor,
                                    rowY + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(revealed).toString(), 99, 0, 44, 0, 0);
                            // The separator follows the first number by one digit width per digit:
                            // revealed 0 to 9 takes one, 10 to 99 two.
                            HG.drawSprite(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor
                                    + (revealed / 10 + 1) * HG.spriteData[444],
                                    rowY + (HG.spriteData[395] - HG.spriteData[455]) / 2, 45, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[394] + 6 * scaleFactor / scaleDivisor
                                    + (revealed / 10 + 1) * HG.spriteData[444] + HG.spriteData[454],
                                    rowY + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(questionCount).toString(), 99, 0, 44, 0, 0);
                        }
                        if (buttonKinds[k] == 1 || buttonKinds[k] == 2) {
                            HG.drawSprite(graphics, counterX, rowY, 42, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[424] + 6 * scaleFactor / scaleDivisor,
                                    rowY + (HG.spriteData[425] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(requiredCount).toString(), 99, 0, 44, 0, 0);
                        }
                        if (buttonKinds[k] == 4) {
                            HG.drawSprite(graphics, counterX, rowY, 40, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[404] + 6 * scaleFactor / scaleDivisor,
                                    rowY + (HG.spriteData[405] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(questionCount).toString(), 99, 0, 44, 0, 0);
                        }
                        if (buttonKinds[k] == 2) {
                            HG.drawSprite(graphics, counterX + HG.spriteData[424] + 6 * scaleFactor / scaleDivisor
                                    + (requiredCount / 10 + 1) * HG.spriteData[444],
                                    rowY + (HG.spriteData[425] - HG.spriteData[455]) / 2, 45, 0);
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, counterX + HG.spriteData[424] + 6 * scaleFactor / scaleDivisor
                                    + (requiredCount / 10 + 1) * HG.spriteData[444] + HG.spriteData[454],
                                    rowY + (HG.spriteData[425] - HG.spriteData[445]) / 2,
                                    new StringBuffer().append("").append(questionCount).toString(), 99, 0, 44, 0, 0);
                        }
                        // The second counter goes one sprite 42 height plus 4 scaled pixels below
                        // the first.
                        rowY += HG.spriteData[425] + 4 * scaleFactor / scaleDivisor;
                    }
                }
                if (hasPanel) {
                    HG.applyCurrentClip(graphics);
                    // Panel frame (kind 10) across the screen between the margins.
                    drawButton(graphics, 10, (short) panelMargin, row4Y, (short) (width - panelMargin),
                            (short) (row4Y + row4Height));
                    HG.applyCurrentClip(graphics);
                    drawScrollBox(graphics, panelBox, 2 * scaleFactor / scaleDivisor + panelMargin,
                            row4Y + 2 * scaleFactor / scaleDivisor, 20);
                }
                drawBanner(graphics, titleText);
                drawFooterBar(graphics);
                drawLeftIcon(graphics);
                drawRightIcon(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Records a press for the run loop; the platform calls it on its own thread.
     */
    public final void keyPressed(int keyCode) {
        // clearKeys marks every key released and updateKeys applies that, so a new press ends any
        // key still held and only one key is active at a time.
        clearKeys();
        updateKeys();
        int keyIndex = -1;
        // These are FullCanvas key codes: -1 to -4 are the arrows (up, down, left, right) and -5
        // to -7 the softkeys.
        switch (keyCode) {
            case -7:
                keyIndex = 17;
                break;
            case -6:
                keyIndex = 18;
                break;
            case -5:
                keyIndex = 4;
                break;
            case -4:
                keyIndex = 2;
                break;
            case -3:
                keyIndex = 1;
                break;
            case -2:
                keyIndex = 3;
                break;
            case -1:
                keyIndex = 0;
                break;
            case KEY_POUND:
                keyIndex = 15;
                break;
            case KEY_STAR:
                keyIndex = 16;
                break;
            case KEY_NUM0:
                keyIndex = 5;
                break;
            case KEY_NUM1:
                keyIndex = 6;
                break;
            case KEY_NUM2:
                keyIndex = 7;
                break;
            case KEY_NUM3:
                keyIndex = 8;
                break;
            case KEY_NUM4:
                keyIndex = 9;
                break;
            case KEY_NUM5:
                keyIndex = 10;
                break;
            case KEY_NUM6:
                keyIndex = 11;
                break;
            case KEY_NUM7:
                keyIndex = 12;
                break;
            case KEY_NUM8:
                keyIndex = 13;
                break;
            case KEY_NUM9:
                keyIndex = 14;
                break;
            default:
                break;
        }
        if (keyIndex >= 0) {
            // Any key skips the current splash image
            if (state == 2 || state == 1) {
                lastLoadTime = 0L;
                return;
            }
            // 20 is seen once as a press by the next updateKeys, which then ages it to 30 (held).
            keyHeld[keyIndex] = 20;
            // A release pending from before this press must not cancel it.
            keyReleaseTimer[keyIndex] = 0;
        }
    }

    /**
     * Repeats come from bindings with flag 15, which isKeyDown reports while keyState is 10.
     */
    public final void keyRepeated(int keyCode) {}

    /**
     * Only flags the release; updateKeys applies it on its next call, after any press in the same
     * frame has been reported once.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                keyReleaseTimer[17] = 10;
                return;
            case -6:
                keyReleaseTimer[18] = 10;
                break;
            case -5:
                keyReleaseTimer[4] = 10;
                return;
            case -4:
                keyReleaseTimer[2] = 10;
                return;
            case -3:
                keyReleaseTimer[1] = 10;
                return;
            case -2:
                keyReleaseTimer[3] = 10;
                return;
            case -1:
                keyReleaseTimer[0] = 10;
                return;
            case KEY_POUND:
                keyReleaseTimer[15] = 10;
                return;
            case KEY_STAR:
                keyReleaseTimer[16] = 10;
                return;
            case KEY_NUM0:
                keyReleaseTimer[5] = 10;
                return;
            case KEY_NUM1:
                keyReleaseTimer[6] = 10;
                return;
            case KEY_NUM2:
                keyReleaseTimer[7] = 10;
                return;
            case KEY_NUM3:
                keyReleaseTimer[8] = 10;
                return;
            case KEY_NUM4:
                keyReleaseTimer[9] = 10;
                return;
            case KEY_NUM5:
                keyReleaseTimer[10] = 10;
                return;
            case KEY_NUM6:
                keyReleaseTimer[11] = 10;
                return;
            case KEY_NUM7:
                keyReleaseTimer[12] = 10;
                return;
            case KEY_NUM8:
                keyReleaseTimer[13] = 10;
                return;
            case KEY_NUM9:
                keyReleaseTimer[14] = 10;
                return;
            default:
                break;
        }
    }

    /**
     * Marks all 22 key slots as released; the next updateKeys sets them to 10.
     */
    public static final void clearKeys() {
        for (int keyIndex = 0; keyIndex < 22; keyIndex++) {
            keyReleaseTimer[keyIndex] = 10;
        }
    }

    /**
     * A binding is pressed (5) when any of its slots is new (20), held (10) when any is held (30),
     * else 0; then new presses age to held and pending releases apply. A tap that starts and ends
     * between two calls still yields one frame of 5.
     */
    public static final void updateKeys() {
        for (int i = 0; i < keyMapCount; i++) {
            byte[] binding = keyMap[i];
            // Ids in keyMap are unique, so index equals i.
            int index = findKeyIndex(binding[0]);
            boolean pressed = false;
            boolean held = false;
            // Slots from 2 on are the key slots of this binding.
            for (int slot = 2; slot < binding.length; slot++) {
                byte key = binding[slot];
                if (keyHeld[key] == 20) {
                    pressed = true;
                } else if (keyHeld[key] == 30) {
                    held = true;
                }
            }
            if (pressed) {
                keyState[index] = 5;
            } else if (held) {
                keyState[index] = 10;
            } else {
                keyState[index] = 0;
            }
        }
        for (int i = 0; i < 22; i++) {
            if (keyHeld[i] == 20) {
                keyHeld[i] = 30;
            }
            if (keyReleaseTimer[i] == 10 || keyReleaseTimer[i] == 40) {
                keyHeld[i] = 10;
                keyReleaseTimer[i] = 0;
            }
        }
    }

    /**
     * Position of keyId in keyMap, searched from the end, or -1 when absent.
     */
    public static final int findKeyIndex(int keyId) {
        int index = -1;
        for (int i = keyMapCount - 1; i >= 0; i--) {
            if (keyId == keyMap[i][0]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * True on the frame of a press; while held only for bindings with flag 15, so 36 to 39, 51 and
     * 52 repeat while 15 to 35 fire once. An unknown id is never down.
     */
    public static final boolean isKeyDown(int keyId) {
        boolean down = false;
        int index = findKeyIndex(keyId);
        if (index >= 0) {
            down = keyState[index] == 5;
            if (!down && keyState[index] == 10) {
                down = keyMap[index][1] == 15;
            }
        }
        return down;
    }

    /**
     * Drops all binding states, so nothing fires until updateKeys sees a key again.
     */
    public static final void clearKeyState() {
        int length = keyState.length;
        for (int i = 0; i < length; i++) {
            keyState[i] = 0;
        }
    }

    /**
     * Box data: 0 flags, 1 arrow sprite, 2 width, 3 height, 4 scroll mode, 5/6 offset x/y, 8 target y,
     * 9/10 speed x/y, 11/12 content width/height.
     */
    public static final Object[] createBox(int boxWidth, int boxHeight, int flags, int arrowSprite) {
        Object[] box = new Object[3];
        int[] boxData = new int[13];
        boxData[0] = flags;
        boxData[2] = boxWidth;
        // A box with arrows loses 6 scaled pixels of width for them; drawScrollBox gives half back
        // when no arrows are needed.
        if (arrowSprite != 0) {
            boxData[2] -= 6 * scaleFactor / scaleDivisor;
        }
        boxData[3] = boxHeight;
        boxData[1] = arrowSprite;
        boxData[8] = 0;
        // The two vectors stay parallel: line i is drawn with style i.
        Vector lines = new Vector();
        Vector styles = new Vector();
        box[0] = boxData;
        box[1] = lines;
        box[2] = styles;
        return box;
    }

    /**
     * Appends a String, a Byte spacer, an Integer sprite number or a NamedCode sprite with label,
     * and grows the content size in slots 11 and 12. The style array is stored by reference and
     * its slots 1 and 2 take the item's width and height, so one array reused for items of
     * different sizes keeps only the last size.
     */
    public static final void addLine(Object[] box, Object item, int[] style) {
        // Locked on the box because tick builds boxes while the paint thread draws them.
        synchronized (box) {
            int[] boxData = (int[]) box[0];
            Vector lines = (Vector) box[1];
            Vector styles = (Vector) box[2];
            if (item instanceof String) {
                int lineHeight = fonts[style[3]].getHeight();
                // Flag 1 keeps the text as one line; with flag 4 too (5) lines sit side by side
                // and their widths add up, otherwise they stack.
                if ((boxData[0] & 1) == 1) {
                    lines.addElement(item);
                    styles.addElement(style);
                    int lineWidth = fonts[style[3]].stringWidth((String) item);
                    style[1] = lineWidth;
                    style[2] = lineHeight;
                    if ((boxData[0] & 5) == 5) {
                        boxData[11] += lineWidth;
                        boxData[12] = Math.max(boxData[12], lineHeight);
                    } else {
                        boxData[11] = Math.max(boxData[11], lineWidth);
                        boxData[12] += lineHeight;
                    }
                } else {
                    // Without flag 1 the text is wrapped to the box width; every line stacks and
                    // shares the style, whose width is the box width.
                    String[] wrapped = HG.wrapText((String) item, fonts[style[3]], boxData[2], 0);
                    int lineWidth;
                    style[1] = lineWidth = boxData[2];
                    style[2] = lineHeight;
                    for (int i = 0; i < wrapped.length; i++) {
                        lines.addElement(wrapped[i]);
                        styles.addElement(style);
                        boxData[12] += lineHeight;
                    }
                    boxData[11] = Math.max(boxData[11], lineWidth);
                }
            }
            // A Byte adds empty height of its value.
            if (item instanceof Byte) {
                byte spacing = ((Byte) item).byteValue();
                style[1] = 0;
                style[2] = spacing;
                boxData[12] += spacing;
                lines.addElement(item);
                styles.addElement(style);
            }
            // An Integer is a sprite number; width and height come from its sprite record.
            if (item instanceof Integer) {
                short sprite = ((Integer) item).shortValue();
                short spriteHeight = HG.spriteData[sprite * 10 + 5];
                style[1] = HG.spriteData[sprite * 10 + 4];
                style[2] = spriteHeight;
                boxData[12] += spriteHeight;
                lines.addElement(item);
                styles.addElement(style);
            }
            // A NamedCode row is as tall as the taller of its sprite and its text, and as wide as
            // both together.
            if (item instanceof NamedCode) {
                NamedCode link = (NamedCode) item;
                short sprite = link.code;
                String label = link.label;
                short spriteHeight = HG.spriteData[sprite * 10 + 5];
                int lineHeight = fonts[style[3]].getHeight();
                int rowHeight;
                if (lineHeight > spriteHeight) {
                    rowHeight = lineHeight;
                } else {
                    rowHeight = spriteHeight;
                }
                style[1] = HG.spriteData[sprite * 10 + 4] + fonts[style[3]].stringWidth(label);
                style[2] = rowHeight;
                boxData[12] += rowHeight;
                lines.addElement(item);
                styles.addElement(style);
            }
        }
    }

    /**
     * Draws a box at x, y: first moves its scroll offsets, then draws only what lies inside both
     * the box and the current clip, and restores the clip at the end.
     */
    public static final void drawScrollBox(Graphics graphics, Object[] box, int x, int y, int anchor) {
        synchronized (box) {
            int[] boxData = (int[]) box[0];
            // An empty box draws nothing and its offsets do not move.
            if (boxData[11] == 0 || boxData[12] == 0) {
                return;
            }
            // Content that fits needs no arrows, so the box shifts right by half the space kept
            // for them.
            if (boxData[3] >= boxData[12] && boxData[1] != 0) {
                x += 6 * scaleFactor / (scaleDivisor * 2);
            }
            Vector lines = (Vector) box[1];
            Vector styles = (Vector) box[2];
            // anchor uses the Graphics bits: 1 and 8 for horizontal centre and right, 2 and 0x20
            // for vertical centre and bottom; callers pass 20 (TOP | LEFT), which shifts nothing.
            if (anchor != 0) {
                if ((anchor & 1) == 1) {
                    x -= boxData[2] / 2;
                } else if ((anchor & 8) == 8) {
                    x -= boxData[2];
                }
                if ((anchor & 2) == 2) {
                    y -= boxData[3] / 2;
                } else if ((anchor & 0x20) == 0x20) {
                    y -= boxData[3];
                }
            }
            // Offsets only move while not paused. Mode 0 adds the speeds on each draw, so
            // scrolling runs at the paint rate; mode 1, set by addScroll, eases offset y halfway
            // toward target y.
            if (!HG.view.paused) {
                if (boxData[4] == 0) {
                    boxData[5] += boxData[9];
                    boxData[6] += boxData[10];
                }
                if (boxData[4] == 1) {
                    if (boxData[8] < boxData[6]) {
                        boxData[6] -= (boxData[6] - boxData[8]) / 2;
                    }
                    if (boxData[8] > boxData[6]) {
                        boxData[6] += (boxData[8] - boxData[6]) / 2;
                    }
                }
            }
            // Flag 2 wraps both offsets into the content size and keeps them non-negative.
            if ((boxData[0] & 2) == 2) {
                boxData[5] %= boxData[11];
                boxData[6] %= boxData[12];
                if (boxData[5] < 0) {
                    boxData[5] += boxData[11];
                }
                if (boxData[6] < 0) {
                    boxData[6] += boxData[12];
                }
            } else if ((boxData[0] & 5) == 5) {
                if (boxData[11] > boxData[2]) {
                    boxData[5] %= boxData[11];
                } else {
                    boxData[5] = 0;
                    boxData[9] = 0;
                }
            } else if ((boxData[0] & 8) == 8) {
                if (boxData[5] > boxData[11] - boxData[2] || boxData[5] < 0) {
                    boxData[9] *= -1;
                }
                if (boxData[6] > boxData[12] - boxData[3] || boxData[6] < 0) {
                    boxData[10] *= -1;
                }
            } else {
                // Other boxes clamp the offsets and the eased target to the scrollable range, and
                // content no taller than the box stops moving vertically.
                boxData[5] = clamp(boxData[5], 0, boxData[11] - boxData[2]);
                if (boxData[12] > boxData[3]) {
                    boxData[6] = clamp(boxData[6], 0, boxData[12] - boxData[3]);
                } else {
                    boxData[6] = 0;
                    boxData[10] = 0;
                }
                if (boxData[8] < 0) {
                    boxData[8] = 0;
                }
                if (boxData[8] > boxData[12] - boxData[3]) {
                    boxData[8] = boxData[12] - boxData[3];
                }
            }
            // The visible part is the box cut to the current clip; nothing is drawn when they do
            // not overlap.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int visibleWidth = Math.min(clipX - x + clipWidth, boxData[2]);
            int visibleHeight = Math.min(clipY - y + clipHeight, boxData[3]);
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return;
            }
            HG.setClipRect(graphics, left, top, visibleWidth, visibleHeight);
            HG.applyCurrentClip(graphics);
            // For a box partly above or left of the screen, lines still start from the box's own
            // edge.
            if (top >= y && y < 0) {
                top = y;
            }
            if (left >= x && x < 0) {
                left = x;
            }
            // With no horizontal speed the lines stack from offset y; lines wholly above are
            // skipped and drawing stops past the bottom.
            if (boxData[9] == 0) {
                int offset = boxData[6];
                int end = offset + boxData[3];
                int lineY = -offset;
                for (int i = 0; i < lines.size(); i++) {
                    Object item = lines.elementAt(i);
                    int[] style = (int[]) styles.elementAt(i);
                    if (lineY + style[2] < 0) {
                        lineY += style[2];
                    } else {
                        int drawY = lineY + top;
                        if (item instanceof String) {
                            int drawX;
                            int textAnchor;
                            // Alignment from style slot 0: 1 centre, 8 right, anything else left.
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + visibleWidth / 2;
                                    textAnchor = 1;
                                    break;
                                case 8:
                                    drawX = left + visibleWidth;
                                    textAnchor = 2;
                                    break;
                                default:
                                    drawX = left;
                                    textAnchor = 0;
                                    break;
                            }
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, drawX, drawY, (String) item, style[3], textAnchor, style[4], style[5],
                                    style[6]);
                        }
                        if (item instanceof Integer) {
                            short sprite = ((Integer) item).shortValue();
                            int drawX;
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + (visibleWidth - style[1]) / 2;
                                    break;
                                case 8:
                                    drawX = left + visibleWidth - style[1];
                                    break;
                                default:
                                    drawX = left;
                                    break;
                            }
                            HG.drawSprite(graphics, drawX, drawY, sprite, 0);
                        }
                        if (item instanceof NamedCode) {
                            NamedCode link = (NamedCode) item;
                            short sprite = link.code;
                            String label = link.label;
                            // Sprite and label are each centred in the row height.
                            short spriteOffset = (short) ((style[2] - HG.spriteData[sprite * 10 + 5]) / 2);
                            short textOffset = (short) ((style[2] - fonts[style[3]].getHeight()) / 2);
                            int drawX;
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + (visibleWidth - style[1]) / 2;
                                    break;
                                case 8:
                                    drawX = left + visibleWidth - style[1];
                                    break;
                                default:
                                    drawX = left;
                                    break;
                            }
                            HG.drawSprite(graphics, drawX, drawY + spriteOffset, sprite, 0);
                            int labelX = drawX + HG.spriteData[sprite * 10 + 4];
                            HG.applyCurrentClip(graphics);
                            HG.drawText(graphics, labelX, drawY + textOffset, label, style[3], 0, style[4], style[5],
                                    style[6]);
                        }
                        if ((lineY += style[2]) > end) {
                            break;
                        }
                    }
                }
            } else {
                // With horizontal speed the items sit side by side from offset x.
                int offset = boxData[5];
                int end = offset + boxData[2];
                int lineX = -offset;
                for (int i = 0; i < lines.size(); i++) {
                    Object item = lines.elementAt(i);
                    int[] style = (int[]) styles.elementAt(i);
                    if (lineX + style[1] < 0) {
                        lineX += style[1];
                    } else {
                        int drawX = lineX + left;
                        if (item instanceof String) {
                            int drawY;
                            int textAnchor;
                            // Vertical alignment bits: 2 centre, 16 top, anything else bottom.
                            switch (style[0] & 0x32) {
                                case 2:
                                    drawY = top + visibleHeight / 2;
                                    textAnchor = 16;
                                    break;
                                case 16:
                                    drawY = top;
                                    textAnchor = 0;
                                    break;
                                default:
                                    drawY = top + visibleHeight;
                                    textAnchor = 32;
                                    break;
                            }
                            String text = (String) item;
                            if (boxData[9] == 0) {
                                text = new StringBuffer().append(text).append(text).toString();
                            }
                            HG.applyCurrentClip(graphics);
                            // Each text is drawn twice in a row, so when the offset wraps to 0 at
                            // the content width the second copy sits where the first began and the
                            // loop shows no jump.
                            HG.drawText(graphics, drawX, drawY, new StringBuffer().append(text).append(text).toString(),
                                    style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        if ((lineX += style[1]) > end) {
                            break;
                        }
                    }
                }
            }
            // Arrows are drawn unclipped at the right edge: frame 0 at the top when scrolled down,
            // frame 1 at the bottom while content remains below.
            HG.setClipRect(graphics, 0, 0, width, height);
            HG.applyCurrentClip(graphics);
            if (boxData[1] != 0) {
                short arrowHeight = HG.spriteData[boxData[1] * 10 + 5];
                if (boxData[6] > 0) {
                    HG.drawSprite(graphics, left + visibleWidth - 1, top, boxData[1], 0);
                }
                if (boxData[3] < boxData[12] - boxData[6]) {
                    HG.drawSprite(graphics, left + visibleWidth - 1, top + visibleHeight - arrowHeight, boxData[1], 1);
                }
            }
            HG.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            HG.applyCurrentClip(graphics);
            return;
        }
    }

    private static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Sets per-draw speeds; a non-zero speedX also makes drawScrollBox lay the items out side by
     * side.
     */
    public static final void setScrollSpeed(Object[] box, int speedX, int speedY) {
        synchronized (box) {
            int[] boxData = (int[]) box[0];
            boxData[9] = speedX;
            boxData[10] = speedY;
        }
    }

    /**
     * Switches the box to eased scrolling and moves its target; for boxes without flags 2, 5 or 8
     * drawScrollBox clamps the target, so calls past the end have no further effect.
     */
    public static final void addScroll(Object[] box, int amount) {
        int[] boxData = (int[]) box[0];
        boxData[4] = 1;
        boxData[8] += amount;
    }

    /**
     * Only widgets with slot 5 equal to 1 are drawn by drawWidgetText and drawWidgetLines.
     */
    public final void setWidgetVisible(int index, boolean visible) {
        if (visible) {
            widgetData[index * 10 + 5] = 1;
            return;
        }
        widgetData[index * 10 + 5] = 0;
    }

    public final void setWidgetMargins(int index, int m1, int m2, int m3, int m4) {
        widgetData[index * 10 + 6] = (short) m1;
        widgetData[index * 10 + 7] = (short) m2;
        widgetData[index * 10 + 8] = (short) m3;
        widgetData[index * 10 + 9] = (short) m4;
    }

    /**
     * Defines a widget and shows it; index must be 0 to 9 for the 100-entry widgetData.
     */
    public final void setWidgetRect(int index, int x, int y, int w, int h, int flags) {
        widgetData[index * 10 + 0] = (short) x;
        widgetData[index * 10 + 1] = (short) y;
        widgetData[index * 10 + 2] = (short) w;
        widgetData[index * 10 + 3] = (short) h;
        widgetData[index * 10 + 4] = (short) flags;
        setWidgetVisible(index, true);
    }

    /**
     * Sets the widget's scroll speeds and restarts its offset at 0.
     */
    public final void setWidgetFlow(int index, int speedX, int speedY) {
        widgetFlags[index * 3 + 0] = (short) speedX;
        widgetFlags[index * 3 + 1] = (short) speedY;
        widgetFlags[index * 3 + 2] = 0;
    }

    /**
     * Flag 0x20 wraps the text to the widget width; otherwise it is one line in the shared buffer.
     */
    public final void drawWidgetText(String text, int id, int font, Graphics graphics, int spriteIndex, int color, int shadowColor) {
        if (widgetData[id * 10 + 5] == 1) {
            short flags = widgetData[id * 10 + 4];
            String[] lines;
            if ((flags & 0x20) == 0x20) {
                lines = HG.wrapText(text, fonts[font], widgetData[id * 10 + 2], 0);
            } else {
                lines = widgetTextBuffer;
                lines[0] = text;
            }
            drawWidgetLines(lines, id, font, graphics, spriteIndex, color, shadowColor);
        }
    }

    /**
     * Draws lines inside a widget, aligned by flags 1 left, 2 right, 4 centre (never left of the
     * widget's x) and 8 vertical centring, and scrolled by 0x10 marquee or 0x40 bounce. The offset
     * lives in widgetFlags slot 2 and, outside bounce mode, moves by the horizontal speed after
     * each draw, or by the vertical one when that is 0.
     */
    public final void drawWidgetLines(String[] lines, int id, int font, Graphics graphics, int spriteIndex, int color, int shadowColor) {
        if (widgetData[id * 10 + 5] == 1) {
            short flags = widgetData[id * 10 + 4];
            short x = widgetData[id * 10 + 0];
            int y = widgetData[id * 10 + 1];
            short w = widgetData[id * 10 + 2];
            short h = widgetData[id * 10 + 3];
            int lineHeight = HG.fontHeight(font);
            // Flag 8 centres one line height in the widget height.
            if ((flags & 8) == 8) {
                y += (h - lineHeight) / 2;
            }
            int allHeight = lines.length * lineHeight;
            // The first line's width decides whether a marquee is needed.
            int lineLength = fonts[font].stringWidth(lines[0]);
            boolean left = (flags & 1) == 1;
            boolean right = (flags & 2) == 2;
            boolean center = (flags & 4) == 4;
            boolean marquee = (flags & 0x10) == 0x10;
            boolean fullScroll = (flags & 0x40) == 0x40;
            int drawX = 0;
            boolean animate = widgetFlags[id * 3 + 0] != 0;
            short movingDir = widgetFlags[id * 3 + 0];
            short speedY = widgetFlags[id * 3 + 1];
            boolean scrolling = false;
            int wrapGap = -1;
            if (!fullScroll) {
                // A line wider than the widget scrolls, with a second copy 20 px after the first
                // (wrapGap).
                if (marquee) {
                    int wrapDistance = 2 * lineLength - w + 40;
                    int offset;
                    if ((offset = widgetFlags[id * 3 + 2]) < 0) {
                        offset = -offset;
                    }
                    if (lineLength > w) {
                        scrolling = true;
                        wrapGap = lineLength + 20;
                    } else if (speedY == 0) {
                        widgetFlags[id * 3 + 2] = 0;
                    }
                    // Vertical scrolling restarts at the widget height once all lines have passed.
                    if (speedY > 0) {
                        scrolling = true;
                        if (allHeight <= offset) {
                            widgetFlags[id * 3 + 2] = h;
                        }
                    } else {
                        if (movingDir == 0) {
                            widgetFlags[id * 3 + 2] = 0;
                        }
                        // Horizontal scrolling restarts when stopped or after wrapDistance, 2 *
                        // lineLength - w + 40: 240 for a 150 px line in a 100 px widget.
                        if (offset >= wrapDistance) {
                            widgetFlags[id * 3 + 2] = 0;
                        }
                    }
                }
            } else if (marquee) {
                if (lineLength > w) {
                    scrolling = true;
                } else if (speedY == 0) {
                    widgetFlags[id * 3 + 2] = 0;
                }
                if (allHeight > h) {
                    scrolling = true;
                } else if (movingDir == 0) {
                    widgetFlags[id * 3 + 2] = 0;
                }
            }
            // Bounce mode keeps the offset inside the widget and records which edge was hit
            if (fullScroll && scrolling) {
                short offset = widgetFlags[id * 3 + 2];
                int minOffset = h - allHeight;
                widgetScroll[id] = 0;
                if (offset < minOffset) {
                    widgetFlags[id * 3 + 2] = (short) minOffset;
                    widgetScroll[id] = 1;
                }
                if (offset > 0) {
                    widgetFlags[id * 3 + 2] = 0;
                    widgetScroll[id] = 2;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                int width1 = fonts[font].stringWidth(lines[i]);
                if (left) {
                    drawX = x;
                } else if (right) {
                    drawX = x + (w - width1);
                } else if (center && (drawX = x + (w - width1 >> 1)) < widgetData[id * 10 + 0]) {
                    drawX = widgetData[id * 10 + 0];
                }
                int drawY = y;
                if (animate) {
                    if ((movingDir = widgetFlags[id * 3 + 0]) != 0) {
                        drawX += widgetFlags[id * 3 + 2];
                        // When the trailing copy reaches the widget's left edge the offset returns
                        // to 0, where that copy was: a 150 px line moving left restarts at offset
                        // -170.
                        if (width1 > w && drawX + wrapGap <= widgetData[id * 10 + 0] && wrapGap != -1) {
                            widgetFlags[id * 3 + 2] = 0;
                        }
                    }
                } else {
                    drawY += widgetFlags[id * 3 + 2];
                }
                HG.drawText(graphics, drawX, drawY + i * lineHeight, lines[i], font, 0, spriteIndex, color, shadowColor);
                if (wrapGap > 0) {
                    HG.drawText(graphics, drawX + wrapGap, drawY + i * lineHeight, lines[i], font, 0, spriteIndex, color, shadowColor);
                }
            }
            // Bounce mode never moves the offset here; it is only clamped above.
            if (scrolling) {
                if (!fullScroll) {
                    if (movingDir != 0) {
                        widgetFlags[id * 3 + 2] += movingDir;
                        return;
                    }
                    widgetFlags[id * 3 + 2] += speedY;
                }
            }
        }
    }

    /**
     * Writes record 3: unlockedLevel as a short, savedLevel as a byte, ten pairs of bestScores and
     * bestTimes ints, then the doneFlags bytes. loadProgress reads the same order, so both must
     * change together. Any failure is ignored.
     */
    public static final void saveProgress() {
        try {
            HG.resetOutput();
            HG.dataOut.writeShort(unlockedLevel);
            HG.dataOut.writeByte(savedLevel);
            for (short k = 0; k < 10; k++) {
                HG.dataOut.writeInt(bestScores[k]);
                HG.dataOut.writeInt(bestTimes[k]);
            }
            // The flag count depends on packCount and packSize, so changing either changes the
            // record length.
            for (short k = 0; k < packCount * packSize / 5; k++) {
                HG.dataOut.writeByte(doneFlags[k]);
            }
            HG.saveOutput(3);
            // Drops the stream references once the record is written.
            HG.byteOut = null;
            HG.dataOut = null;
            HG.byteIn = null;
            HG.dataIn = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads record 3 in the order saveProgress writes; without a record it sets defaults, and a
     * read error keeps whatever was read before it.
     */
    public static final void loadProgress() {
        try {
            if (HG.recordStoreExists(3)) {
                HG.openInput(3);
                unlockedLevel = HG.dataIn.readShort();
                savedLevel = (short) HG.dataIn.readByte();
                for (short k = 0; k < 10; k++) {
                    bestScores[k] = HG.dataIn.readInt();
                    bestTimes[k] = HG.dataIn.readInt();
                }
                for (short k = 0; k < packCount * packSize / 5; k++) {
                    doneFlags[k] = HG.dataIn.readByte();
                }
                HG.byteOut = null;
                HG.dataOut = null;
                HG.byteIn = null;
                HG.dataIn = null;
            } else {
                unlockedLevel = 0;
                savedLevel = 0;
                for (short k = 0; k < 10; k++) {
                    bestScores[k] = 1710618;
                    bestTimes[k] = 0;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void allocArrays() {
        // Rows 1 to playerCount of playerStats are used, so playerCount must be at most 4.
        // levelTable allows at most 50 configured levels.
        playerStats = new short[5][3];
        // Must run before loadConfig, which writes levelTable.
        buttonKinds = new short[2];
        bestScores = new int[10];
        bestTimes = new int[10];
        levelTable = new short[50][3];
    }

    /** Reads question pack "q&lt;n&gt;": each item holds question text, picture, answers and a mask of correct answers. */
    public static final void loadPackage(short pack) {
        // Words: bit 13 opens the next field (1 text, 2 picture, 3 answers, 4 correct answers),
        // bit 14 ends the item, and the low 12 bits hold a ref plus one.
        short field = 0;
        short item = 0;
        short count = 0;
        short word = 0;
        // At most 20 values per item; more, or more items than packSize, throws and ends the pack
        // through the outer catch.
        short[] values = new short[20];
        boolean end = false;
        try {
            // Pack 0 reads resource q1.
            DataInputStream stream = new DataInputStream(HG.openResource(new StringBuffer().append("q").append(pack + 1)
                    .toString()));
            while (!end) {
                try {
                    // The end of the stream ends the loop through the IOException.
                    word = stream.readShort();
                } catch (IOException e) {
                    end = true;
                }
                if (!end) {
                    // Field 4 starts an empty mask in the slot after the answers.
                    if ((word & 0x2000) == 0x2000 && ++field == 4) {
                        values[count] = 0;
                    }
                    if (field == 1) {
                        values[count] = (short) ((word & 0xfff) - 1);
                        count++;
                        // Refs are grouped by 500; refs below (pack + 2) * 500 pass, larger ones
                        // only print a warning and are kept.
                        if (values[count - 1] >= (pack + 2) * 500) {
                            System.out.println(new StringBuffer()
                                    .append("-->>>> PARSER WARNING: Can not refer to higher packages than self for questions! Item: ")
                                    .append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if (field == 2) {
                        // A stored 0 becomes -1, which pickQuestion reads as no picture.
                        values[count] = (short) ((word & 0xfff) - 1);
                        count++;
                        if (values[count - 1] >= (pack + 2) * 500) {
                            System.out.println(new StringBuffer()
                                    .append("-->>>> PARSER WARNING: Can not refer to higher packages than self for pictures! Item: ")
                                    .append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if (field == 3) {
                        values[count] = (short) ((word & 0xfff) - 1);
                        count++;
                        if (values[count - 1] >= (pack + 2) * 500) {
                            System.out.println(new StringBuffer()
                                    .append("-->>>> PARSER WARNING: Can not refer to higher packages than self for answers! Item: ")
                                    .append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    if (field == 4) {
                        short correctBit = 0;
                        for (short k = 2; k < count; k++) {
                            // A correct answer is given by its ref, and the matching position sets
                            // its bit: with answers in values 2 to 4, a ref equal to values[3]
                            // sets bit 1, mask 2.
                            if (values[k] == (short) ((word & 0xfff) - 1)) {
                                correctBit = (short) (byte) (1 << k - 2);
                                values[count] |= correctBit;
                            }
                        }
                        if (correctBit == 0) {
                            System.out.println(new StringBuffer()
                                    .append("-->>>> PARSER WARNING: Correct answer is not part of the current choise! Item: ")
                                    .append(item).append(" in package: ").append(pack).toString());
                        }
                    }
                    // The item ends: text, picture, answers and mask are copied, count + 1 values.
                    if ((word & 0x4000) == 0x4000) {
                        packData[pack][item] = new short[count + 1];
                        for (short k = 0; k <= count; k++) {
                            packData[pack][item][k] = values[k];
                        }
                        item++;
                        field = 0;
                        count = 0;
                    }
                }
            }
            // Only a pack read to its end gets an item count; after any exception the count stays
            // as before (0 after initData) and the pack offers no questions.
            packItemCount[pack] = (byte) item;
            try {
                stream.close();
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Allocates first because loadConfig writes levelTable and unlockedPacks, then loads every
     * pack.
     */
    public static final void initData() {
        packData = new short[packCount][packSize][];
        packItemCount = new byte[packCount];
        doneFlags = new byte[packCount * packSize / 5];
        unlockedPacks = new short[50];
        allocArrays();
        loadConfig();
        for (short pack = 0; pack < packCount; pack++) {
            loadPackage(pack);
        }
        // With neither level mode nor quick game there are no ranked results.
        if (!careerEnabled && !quickGameEnabled) {
            bonusEnabled = false;
        }
    }

    /**
     * Picks a random question not yet asked, sets the current text, picture and answer ids and
     * marks it asked. It needs at least one loaded item, since the share of asked questions
     * divides by the total.
     */
    public static final void pickQuestion() {
        short doneCount = 0;
        short totalCount = 0;
        for (short pack = 0; pack < packCount; pack++) {
            for (short item = 0; item < packItemCount[pack]; item++) {
                if (isDone((byte) pack, (byte) item)) {
                    doneCount++;
                }
                totalCount++;
            }
        }
        // Start over once three quarters of all questions have been asked
        if ((short) (doneCount * 100 / totalCount) >= 75) {
            // 150 of 200 asked gives 75 and clears all flags.
            clearDoneFlags();
        }
        // From a random start it walks forward item by item, wrapping to the next pack and back to
        // pack 0, to the first one not asked; below 75 % asked there is always one left.
        short chosenPack = (short) HG.randomBelow(packCount);
        short chosenItem = (short) HG.randomBelow(packItemCount[chosenPack]);
        while (isDone((byte) chosenPack, (byte) chosenItem)) {
            if (++chosenItem >= packItemCount[chosenPack]) {
                chosenItem = 0;
                if (++chosenPack >= packCount) {
                    chosenPack = 0;
                }
            }
        }
        // Test stepping replaces the choice with cheatPack and cheatItem (1-based) and moves them
        // to the next or previous item, wrapping across packs.
        if (cheatNext || cheatPrev) {
            chosenPack = (short) (cheatPack - 1);
            chosenItem = (short) (cheatItem - 1);
            if (cheatNext) {
                cheatItem++;
                if (cheatItem > packItemCount[cheatPack - 1]) {
                    cheatItem = 1;
                    cheatPack++;
                    if (cheatPack > packCount) {
                        cheatPack = 1;
                    }
                }
            }
            if (cheatPrev) {
                cheatItem--;
                if (cheatItem <= 0) {
                    cheatPack--;
                    if (cheatPack <= 0) {
                        cheatPack = (short) packCount;
                    }
                    cheatItem = (short) packItemCount[cheatPack - 1];
                }
            }
        }
        packIndex = chosenPack;
        itemIndex = chosenItem;
        // A negative picture ref means no picture.
        if (packData[packIndex][itemIndex][1] >= 0) {
            pictureIndex = pictureSprite(packIndex, itemIndex);
            hasPicture = true;
        } else {
            pictureIndex = 0;
            hasPicture = false;
        }
        short textRef;
        // Only text refs 500 to 999 set textId, other refs leave it as it was; ref 503 gives 65696
        // + 3 when cfgValues[0] is absent, or 65536 + 3 + cfgValues[0] otherwise.
        if ((textRef = packData[packIndex][itemIndex][0]) >= 500 && textRef < 1000) {
            if (cfgValues[0] == -1) {
                textId = 65696 + textRef - 500;
            } else {
                textId = 65536 + textRef + cfgValues[0] - 500;
            }
        }
        // Item layout is text, picture, answers, mask, so the answers number length - 3.
        answerCount = (short) (packData[packIndex][itemIndex].length - 3);
        for (short k = 0; k < answerCount; k++) {
            short answerRef;
            if ((answerRef = packData[packIndex][itemIndex][2 + k]) >= 500 && answerRef < 1000) {
                answerIds[k] = 65536 + answerRef - 500;
            }
        }
        // Marked at once, so the same question is not picked again before a reset.
        markDone((byte) packIndex, (byte) itemIndex);
    }

    public static final void clearDoneFlags() {
        for (short k = 0; k < doneFlags.length; k++) {
            doneFlags[k] = 0;
        }
    }

    /** Asked questions are kept as bits, five per byte. */
    public static final void markDone(byte pack, byte item) {
        // Pack 1, item 7 with packSize 100 is bit 107: byte 21, bit 2.
        short bitIndex = (short) (pack * packSize + item);
        short byteIndex = (short) (bitIndex / 5);
        short bit = (short) (bitIndex % 5);
        doneFlags[byteIndex] |= 1 << bit;
    }

    /**
     * Reads the bit markDone sets, with the same pack * packSize + item numbering.
     */
    public static final boolean isDone(byte pack, byte item) {
        boolean done = false;
        short bitIndex = (short) (pack * packSize + item);
        short byteIndex = (short) (bitIndex / 5);
        short bit = (short) (bitIndex % 5);
        if ((doneFlags[byteIndex] >> bit & 1) == 1) {
            done = true;
        }
        return done;
    }

    /**
     * Counts the mask's set bits by shifting: a bit was set when halving and doubling loses it.
     * Mask 5 (answers 0 and 2) gives 2 bits, so true.
     */
    public static final boolean hasMultipleAnswers(short pack, short item) {
        boolean multiple = false;
        short bits = 0;
        short mask = packData[pack][item][packData[pack][item].length - 1];
        while (mask > 0) {
            short previous = mask;
            if ((mask >>= 1) * 2 != previous) {
                bits++;
            }
        }
        if (bits > 1) {
            multiple = true;
        }
        return multiple;
    }

    /**
     * Adds to correctCount when the choice is right: answerMode 0 needs any chosen correct answer,
     * the others the exact mask. It returns true when counted, except for an exact match with
     * answerRule 0.
     */
    public static final boolean checkAnswer() {
        boolean counted = false;
        if (answerMode != 0) {
            if (selectedMask == packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1]) {
                correctCount++;
                if (answerRule != 0) {
                    counted = true;
                }
            }
        } else if ((selectedMask & packData[packIndex][itemIndex][packData[packIndex][itemIndex].length - 1]) != 0) {
            correctCount++;
            counted = true;
        }
        return counted;
    }

    /**
     * Sets the round's question count, required count and time for gameMode, resets the counters
     * and shows the intro (state 96 with roundOver false).
     */
    public static final void startGame() {
        if (gameMode == 3) {
            questionCount = quickGameCount;
            requiredCount = 0;
            roundTime = quickGameTime;
            returnPending = false;
        }
        // Rows 1 to playerCount of playerStats take part in the best and worst search.
        if (gameMode == 4 || gameMode == 5) {
            // Multiplayer takes its count and time from config, and all players from 1 to
            // playerCount start active.
            questionCount = multiplayerCount;
            requiredCount = 0;
            roundTime = multiplayerTime;
            playerIndex = 1;
            for (short k = 1; k <= playerCount; k++) {
                playerStats[k][2] = 1;
            }
            returnPending = true;
        }
        if (gameMode == 1) {
            currentLevel = 0;
            applyLevel(currentLevel);
            returnPending = false;
        }
        // Mode 2 continues from currentLevel and becomes level mode 1.
        if (gameMode == 2) {
            gameMode = 1;
            applyLevel(currentLevel);
            returnPending = false;
        }
        correctCount = 0;
        timeLeft = roundTime;
        questionNumber = 0;
        roundOver = false;
        setState(96);
    }

    public static final void clearGame() {
        setState(4);
    }

    /**
     * Goes on to the next question while questionCount is not reached, otherwise ends the round
     * and shows the results. In test stepping the number stays the same, so stepping never ends a
     * round by count.
     */
    public static final void nextRound() {
        if (questionNumber < questionCount) {
            if (!cheatNext && !cheatPrev) {
                questionNumber++;
            }
            setState(80);
            return;
        }
        roundOver = true;
        // Multiplayer: stores this player's result and finds best and worst among active players 1
        // to playerIndex; more correct answers win and a tie goes to more time left, worst the
        // reverse.
        if (gameMode == 4 || gameMode == 5) {
            playerStats[playerIndex][0] = correctCount;
            playerStats[playerIndex][1] = timeLeft;
            bestPlayerCorrect = 0;
            bestPlayerTime = 0;
            worstPlayerCorrect = 99;
            worstPlayerTime = 9999;
            for (short k = 1; k <= playerIndex; k++) {
                if (playerStats[k][2] != 0) {
                    if (playerStats[k][0] > bestPlayerCorrect
                            || playerStats[k][0] == bestPlayerCorrect && playerStats[k][1] > bestPlayerTime) {
                        bestPlayerCorrect = playerStats[k][0];
                        bestPlayerTime = playerStats[k][1];
                    }
                    if (playerStats[k][0] < worstPlayerCorrect
                            || playerStats[k][0] == worstPlayerCorrect && playerStats[k][1] < worstPlayerTime) {
                        worstPlayerCorrect = playerStats[k][0];
                        worstPlayerTime = playerStats[k][1];
                    }
                }
            }
        }
        setState(96);
    }

    /**
     * Column 0 is in seconds; times 10 gives ticks, so 45 becomes 450, 45 s at 100 ms a tick.
     */
    public static final void applyLevel(short level) {
        questionCount = levelTable[level][1];
        requiredCount = levelTable[level][2];
        roundTime = (short) (levelTable[level][0] * 10);
    }

    /**
     * Picture refs 500 to 999 map to sprites from 14 on, so ref 503 gives sprite 17; other refs
     * are the sprite number itself.
     */
    public static final short pictureSprite(short pack, short item) {
        int base = 0;
        short ref = packData[pack][item][1];
        switch (ref / 500) {
            case 1:
                base = 14;
                ref -= 500;
                break;
            default:
                break;
        }
        return (short) (base + ref);
    }

    /**
     * XORs each byte with a mask built from the array length and position, ((length ^ i) * (i +
     * 1)) & 0xff; the mask does not depend on the data, so applying it twice returns the input.
     */
    public final byte[] transformBytes(byte[] data) {
        byte[] outBuffer = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            byte mods = (byte) ((data.length ^ i) * (i + 1) & 0xff);
            outBuffer[i] = (byte) ((data[i] ^ mods) & 0xff);
        }
        return outBuffer;
    }

    /** Reads the "cfg" resource; bit 14 of a word ends the current entry. */
    public static final void loadConfig() {
        // Entries: 1 quick game seconds, 2 quick game questions, 3 and 4 the same for multiplayer,
        // 5 level count, then three per level, then flags. With 2 levels, 6 to 11 are levels, 12
        // extras, 13 quick game, 14 bonus, 15 unlocks, 16 icons, 17 link, 18 answerMode, 19
        // picMode, 20 answerRule, 21 medalTier, 22 on cfgValues.
        short entry = 1;
        short unlockCount = 0;
        short word = 0;
        // Trailing values that are absent stay -1.
        cfgValues = new short[6];
        for (short k = 0; k < 6; k++) {
            cfgValues[k] = -1;
        }
        boolean end = false;
        try {
            DataInputStream stream = new DataInputStream(HG.openResource("cfg"));
            while (!end) {
                try {
                    word = stream.readShort();
                } catch (IOException e) {
                    end = true;
                }
                if (!end) {
                    if (entry == 1) {
                        // Times are given in seconds and kept in ticks, times 10.
                        quickGameTime = (short) ((word & 0xfff) * 10);
                    }
                    if (entry == 2) {
                        quickGameCount = (short) (word & 0xfff);
                    }
                    if (entry == 3) {
                        multiplayerTime = (short) ((word & 0xfff) * 10);
                    }
                    if (entry == 4) {
                        multiplayerCount = (short) (word & 0xfff);
                    }
                    if (entry == 5) {
                        levelEntries = (short) (word & 0xfff);
                        if (levelEntries == 0) {
                            careerEnabled = false;
                        } else {
                            careerEnabled = true;
                        }
                    }
                    // Level words fill levelTable row by row: entry 10 is row 1, column 1, the
                    // question count of the second level.
                    if (entry > 5 && entry < 6 + levelEntries * 3) {
                        short row = (short) ((entry - 6) / 3);
                        short column = (short) ((entry - 6) % 3);
                        levelTable[row][column] = (short) (word & 0xfff);
                    }
                    if (entry == 6 + levelEntries * 3) {
                        if ((word & 0xfff) == 1) {
                            extrasEnabled = true;
                        } else {
                            extrasEnabled = false;
                        }
                    }
                    if (entry == 7 + levelEntries * 3) {
                        if ((word & 0xfff) == 1) {
                            quickGameEnabled = true;
                        } else {
                            quickGameEnabled = false;
                        }
                    }
                    if (entry == 8 + levelEntries * 3) {
                        if ((word & 0xfff) == 1) {
                            bonusEnabled = true;
                        } else {
                            bonusEnabled = false;
                        }
                    }
                    if (entry == 9 + levelEntries * 3) {
                        if ((word & 0xfff) == 0) {
                            hasUnlocks = false;
                        } else {
                            hasUnlocks = true;
                            // Several words in the unlock entry each add a pack number, stored
                            // less one; a word of 0 sets hasUnlocks to false.
                            unlockedPacks[unlockCount] = (short) (word - 1 & 0xfff);
                            unlockCount++;
                        }
                    }
                    if (entry == 10 + levelEntries * 3) {
                        if ((word & 0xfff) == 1) {
                            showIcons = true;
                        } else {
                            showIcons = false;
                        }
                    }
                    if (entry == 11 + levelEntries * 3) {
                        if ((word & 0xfff) == 1) {
                            showLink = true;
                        } else {
                            showLink = false;
                        }
                    }
                    if (entry == 12 + levelEntries * 3) {
                        answerMode = (byte) (word & 0xfff);
                    }
                    if (entry == 13 + levelEntries * 3) {
                        picMode = (byte) (word & 0xfff);
                    }
                    if (entry == 14 + levelEntries * 3) {
                        answerRule = (short) (byte) (word & 0xfff);
                    }
                    if (entry == 15 + levelEntries * 3) {
                        medalTier = (short) (byte) (word & 0xfff);
                    }
                    if (entry >= 16 + levelEntries * 3) {
                        // More than six trailing values overflow cfgValues, and the exception ends
                        // parsing like a read error.
                        cfgValues[entry - (16 + levelEntries * 3)] = (short) (word & 0xfff);
                    }
                    // Bit 14 closes the entry; words without it update the same entry again.
                    if ((word & 0x4000) == 0x4000) {
                        entry++;
                    }
                }
            }
            try {
                stream.close();
            } catch (Exception e) {}
        } catch (Exception e) {}
        // These three flags end false whatever the file holds.
        bonusEnabled = false;
        hasUnlocks = false;
        extrasEnabled = false;
    }

    /**
     * Draws the two top bars and, if asked, the question progress and the clock.
     */
    public static final void drawHud(Graphics graphics, boolean showProgress, boolean showTime, boolean showExtra) {
        HG.drawSprite(graphics, 0, 0, 37, 0);
        short innerWidth = (short) (width - HG.spriteData[374] * 2);
        // Tiles cover the gap between the caps, rounded up: 100 px with 16 px tiles takes 7,
        // started 6 px early so the 12 px overhang splits evenly.
        short tileCount = (short) ((innerWidth - 1) / HG.spriteData[374] + 1);
        short startX = (short) ((innerWidth - tileCount * HG.spriteData[374]) / 2 + HG.spriteData[374]);
        for (int i = 0; i < tileCount; i++) {
            HG.drawSprite(graphics, startX + i * HG.spriteData[374], 0, 37, 1);
        }
        HG.drawSprite(graphics, width - HG.spriteData[374], 0, 37, 2);
        int barY = HG.spriteData[375];
        HG.drawSprite(graphics, 0, barY, 34, 0);
        short barWidth = (short) (width - (HG.spriteData[344] + HG.spriteData[354]));
        short barTiles = (short) ((barWidth - 1) / HG.spriteData[364] + 1);
        short barStart = (short) ((barWidth - barTiles * HG.spriteData[364]) / 2 + HG.spriteData[344]);
        for (int i = 0; i < barTiles; i++) {
            HG.drawSprite(graphics, barStart + i * HG.spriteData[364], barY, 36, 0);
        }
        HG.drawSprite(graphics, width - HG.spriteData[354], barY, 35, 0);
        if (showProgress) {
            HG.drawSprite(graphics, 2 * scaleFactor / scaleDivisor, headerPad * scaleFactor / scaleDivisor, 40, 0);
            HG.drawText(graphics, 4 * scaleFactor / scaleDivisor + HG.spriteData[404],
                    headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                    new StringBuffer().append("").append(questionNumber).toString(), 99, 0, 44, 0, 0);
            // The separator moves one digit width per digit of questionNumber: 1 to 9 take one, 10
            // to 99 two.
            HG.drawSprite(graphics, 4 * scaleFactor / scaleDivisor + HG.spriteData[404]
                    + ((questionNumber + 90) / 100 + 1) * HG.spriteData[444],
                    headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[455]) / 2, 45, 0);
            HG.drawText(graphics, 4 * scaleFactor / scaleDivisor + HG.spriteData[404]
                    + ((questionNumber + 90) / 100 + 1) * HG.spriteData[444] + HG.spriteData[454],
                    headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                    new StringBuffer().append("").append(questionCount).toString(), 99, 0, 44, 0, 0);
        }
        if (showTime) {
            // The clock reads m:ss from the right edge: minutes digit, separator sprite 45 frame
            // 1, two seconds digits.
            HG.drawSprite(graphics, width - 4 * scaleFactor / scaleDivisor - 3 * HG.spriteData[444] - HG.spriteData[454]
                    - HG.spriteData[394], headerPad * scaleFactor / scaleDivisor, 39, 0);
            // The clock blinks during the last ten seconds
            if (timeLeft % 10 < 6 || timeLeft > 100 || HG.view.state == 83) {
                HG.drawText(graphics, width - 2 * scaleFactor / scaleDivisor - 3 * HG.spriteData[444] - HG.spriteData[454],
                        headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                        new StringBuffer().append("").append(timeLeft / 600).toString(), 99, 0, 44, 0, 0);
                HG.drawSprite(graphics, width - 2 * scaleFactor / scaleDivisor - 2 * HG.spriteData[444] - HG.spriteData[454],
                        headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[455]) / 2, 45, 1);
                // Seconds below 10 get a leading zero: timeLeft 630 shows 1:03.
                if (timeLeft % 600 < 100) {
                    HG.drawText(graphics, width - 2 * scaleFactor / scaleDivisor - 2 * HG.spriteData[444],
                            headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                            new StringBuffer().append("0").append(timeLeft % 600 / 10).toString(), 99, 0, 44, 0, 0);
                    return;
                }
                HG.drawText(graphics, width - 2 * scaleFactor / scaleDivisor - 2 * HG.spriteData[444],
                        headerPad * scaleFactor / scaleDivisor + (HG.spriteData[395] - HG.spriteData[445]) / 2,
                        new StringBuffer().append("").append(timeLeft % 600 / 10).toString(), 99, 0, 44, 0, 0);
            }
        }
    }

    /**
     * Tiles sprite 12 in rows from above the screen so that full rows end at the text band, then
     * adds one edge row with frames 16 to 18, and centres the title.
     */
    public static final void drawBanner(Graphics graphics, String text) {
        int rows = 1;
        int bannerHeight = HG.fontHeight(2) + 1 * scaleFactor / scaleDivisor;
        // With a 17 px band and 10 px tiles, rows start at -3, 7 and 17, the last one with the
        // edge frames.
        int tileY = bannerHeight % HG.spriteData[125];
        if (tileY != 0) {
            tileY -= HG.spriteData[125];
        }
        while (bannerHeight > 0) {
            bannerHeight -= HG.spriteData[125];
            rows++;
        }
        int frameBase = 0;
        for (int row = 0; row < rows; row++) {
            if (row == rows - 1) {
                frameBase = 16;
            }
            HG.drawSprite(graphics, 0, tileY, 12, frameBase);
            short innerWidth = (short) (width - HG.spriteData[124] * 2);
            short tileCount = (short) ((innerWidth - 1) / HG.spriteData[124] + 1);
            short startX = (short) ((innerWidth - tileCount * HG.spriteData[124]) / 2 + HG.spriteData[124]);
            for (int i = 0; i < tileCount; i++) {
                HG.drawSprite(graphics, startX + i * HG.spriteData[124], tileY, 12, frameBase + 1);
            }
            HG.drawSprite(graphics, width - HG.spriteData[124], tileY, 12, frameBase + 2);
            tileY += HG.spriteData[125];
        }
        HG.applyCurrentClip(graphics);
        HG.drawText(graphics, width / 2, scaleFactor / scaleDivisor, text, 2, 1, 0, colors[28], colors[28]);
    }

    /**
     * The same cap-and-tile scheme as drawHud, with sprite 38 along the bottom.
     */
    public static final void drawFooterBar(Graphics graphics) {
        short y = (short) (height - HG.spriteData[385]);
        HG.drawSprite(graphics, 0, y, 38, 0);
        short innerWidth = (short) (width - HG.spriteData[384] * 2);
        short tileCount = (short) ((innerWidth - 1) / HG.spriteData[384] + 1);
        short startX = (short) ((innerWidth - tileCount * HG.spriteData[384]) / 2 + HG.spriteData[384]);
        for (short i = 0; i < tileCount; i++) {
            HG.drawSprite(graphics, startX + i * HG.spriteData[384], y, 38, 1);
        }
        HG.drawSprite(graphics, width - HG.spriteData[384], y, 38, 2);
    }

    /**
     * Softkey icons, sprite 2 frames 0 and 2, sit in the bottom corners.
     */
    public static final void drawLeftIcon(Graphics graphics) {
        HG.drawSprite(graphics, 2, height - HG.spriteData[25], 2, 0);
    }

    public static final void drawRightIcon(Graphics graphics) {
        HG.drawSprite(graphics, width - 1 - HG.spriteData[24], height - HG.spriteData[25], 2, 2);
    }

    /**
     * Fills a rectangle in the colour of its kind (4 question, 5 answer, 6 answer under the
     * cursor, 10 results panel) and outlines it in colors[43]; any other kind keeps the current
     * colour. Both use width and height less one, so the outline ends at x2 - 1 and y2 - 1.
     */
    public static final void drawButton(Graphics graphics, int button, short x, short y, short x2, short y2) {
        short buttonWidth = (short) (x2 - x);
        short buttonHeight = (short) (y2 - y);
        HG.applyCurrentClip(graphics);
        if (button == 4) {
            graphics.setColor(colors[39]);
        }
        if (button == 5) {
            graphics.setColor(colors[40]);
        }
        if (button == 6) {
            graphics.setColor(colors[41]);
        }
        if (button == 10) {
            graphics.setColor(colors[42]);
        }
        graphics.fillRect(x, y, buttonWidth - 1, buttonHeight - 1);
        graphics.setColor(colors[43]);
        graphics.drawRect(x, y, buttonWidth - 1, buttonHeight - 1);
    }

    /**
     * Caches the canvas size in the static width and height used by all layout.
     */
    public GameView(HG midlet) {
        width = getWidth();
        height = getHeight();
    }

    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    /**
     * Acts on this frame's binding states by pause, menu and state, then calls updateKeys to
     * prepare the next frame's states.
     */
    public final void handleInput() {
        if (paused) {
            int digit = -1;
            // Paused: the 0 key (binding 90) resumes, binding 85 (code -7) leaves to screen 12,
            // and digits are collected as a sequence.
            if (isKeyDown(90)) {
                resume();
            } else if (isKeyDown(85) && (state > 9 || HG.pushEnabled && HG.currentScreen != -1)) {
                boolean leave = true;
                // Over menu screen 14, its screen, cursor and scroll are pushed to HG.historyStack
                // before leaving; other menu screens keep the pause.
                if (HG.pushEnabled && HG.currentScreen != -1) {
                    switch (HG.currentScreen) {
                        case 14:
                            HG.historyStack.push(new Integer(HG.currentScreen));
                            HG.historyStack.push(new Integer(HG.cursorIndex));
                            HG.historyStack.push(new Integer(HG.scrollY));
                            leave = true;
                            break;
                        default:
                            leave = false;
                            break;
                    }
                } else {
                    HG.historyStack.removeAllElements();
                }
                if (leave) {
                    paused = false;
                    resume();
                    HG.gotoScreen(12);
                    HG.enableStack();
                }
            } else if (keyHeld[16] == 20) {
                digit = 0;
            } else if (keyHeld[6] == 20) {
                digit = 1;
            } else if (keyHeld[7] == 20) {
                digit = 2;
            } else if (keyHeld[8] == 20) {
                digit = 3;
            } else if (keyHeld[9] == 20) {
                digit = 4;
            } else if (keyHeld[10] == 20) {
                digit = 5;
            } else if (keyHeld[11] == 20) {
                digit = 6;
            } else if (keyHeld[12] == 20) {
                digit = 7;
            } else if (keyHeld[13] == 20) {
                digit = 8;
            } else if (keyHeld[14] == 20) {
                digit = 9;
            }
            // Digit sequences typed on the pause screen switch test options
            if (digit > -1) {
                // Each digit takes four bits, so the value holds the last sixteen digits; a
                // matching value switches its options, starts the flash and clears the sequence.
                keySequence <<= 4;
                keySequence |= digit;
                if (keySequence == 4490339L) {
                    timeFrozen = true;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 1143372087L) {
                    showAnswers = true;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71770705L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatPack = 1;
                    cheatItem = 1;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71770706L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatPack = 2;
                    cheatItem = 1;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71770707L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatPack = 3;
                    cheatItem = 1;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71770708L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatPack = 4;
                    cheatItem = 1;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71770709L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatPack = 5;
                    cheatItem = 1;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 4465189L) {
                    cheatNext = false;
                    cheatPrev = true;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 1144420723L) {
                    cheatNext = true;
                    cheatPrev = false;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 4486249L) {
                    debugInfo = true;
                    cheatTimer = 10;
                    keySequence = 0L;
                } else if (keySequence == 71451429L) {
                    timeFrozen = true;
                    showAnswers = true;
                    cheatNext = true;
                    cheatPrev = false;
                    debugInfo = true;
                    cheatTimer = 20;
                    keySequence = 0L;
                    cheatPack = 1;
                    cheatItem = 1;
                } else if (keySequence == 280115L) {
                    timeFrozen = false;
                    showAnswers = false;
                    cheatNext = false;
                    cheatPrev = false;
                    debugInfo = false;
                    cheatTimer = 10;
                    keySequence = 0L;
                }
            }
        } else if (isKeyDown(90)) {
            pause();
        } else if (HG.pushEnabled && HG.currentScreen != -1) {
            if (isKeyDown(56)) {
                HG.moveSelectionDown();
            }
            if (isKeyDown(55)) {
                HG.moveSelectionUp();
            }
            if (isKeyDown(80)) {
                if (HG.leftCmdIndex >= 0) {
                    HG.handleCommand(HG.leftCmdIndex, 0);
                } else {
                    HG.activateItem();
                }
            }
            if (isKeyDown(65)) {
                if (HG.centreCmdIndex >= 0) {
                    HG.handleCommand(HG.centreCmdIndex, 0);
                } else {
                    HG.activateItem();
                }
            }
            if (isKeyDown(85)) {
                if (HG.rightCmdIndex >= 0) {
                    HG.handleCommand(HG.rightCmdIndex, 0);
                } else {
                    HG.popHistory();
                }
            }
        } else if (isKeyDown(85) && state > 9) {
            paused = false;
            HG.historyStack.removeAllElements();
            if (state == 132 && linkState == 1 && linkPhase == 0 || state == 113 || state == 115) {
                if (resumeMenu) {
                    HG.gotoScreen(0);
                } else {
                    HG.popHistory();
                }
                resumeMenu = false;
                pendingAction = -1;
                HG.enableStack();
            } else if (state == 132 && linkState == 2) {
                linkState = 1;
            } else if (state != 132 || linkState != 1 || linkPhase != 1) {
                HG.gotoScreen(12);
                HG.enableStack();
            }
        } else {
            // Any key (binding 99) on state 5 skips its wait.
            if (isKeyDown(99)) {
                switch (state) {
                    case 5:
                        clearKeyState();
                        lastLoadTime = 0L;
                        break;
                    default:
                        break;
                }
            }
            // Game keys are ignored while hiddenIndex is set in hiddenMask, unless a menu screen
            // shows.
            if (hiddenIndex == 0 || (hiddenMask & 1 << hiddenIndex) == 0 || HG.pushEnabled && HG.currentScreen != -1) {
                switch (state) {
                    case 81:
                        if (!answerLocked) {
                            // Down (20) and up (15) move the cursor; fire, 5 or code -6 confirm.
                            if (isKeyDown(20) && selectedIndex < selectableCount - 1) {
                                selectedIndex++;
                                selectionChanged = true;
                            }
                            if (isKeyDown(15) && selectedIndex > 0) {
                                selectedIndex--;
                                selectionChanged = true;
                            }
                            if (!isKeyDown(35) && !isKeyDown(45)) {
                                break;
                            }
                            // Confirming the picture or a text page just moves the cursor one stop
                            // down.
                            if (selectedIndex == 0 && hasPicture) {
                                selectedIndex = 1;
                                selectionChanged = true;
                                break;
                            }
                            if (selectedIndex > 0 && selectedIndex <= extraLines) {
                                selectedIndex++;
                                selectionChanged = true;
                                break;
                            }
                            // Single choice: the answer's bit becomes the whole choice and it
                            // locks at once. answerBit is the stop less extraLines, less one more
                            // with a picture: stop 3 with a picture and one page is answer 1.
                            if (!multiCorrect) {
                                answerBit = (short) (selectedIndex - extraLines);
                                if (hasPicture) {
                                    answerBit--;
                                }
                                selectedMask = (short) (1 << answerBit);
                                checkAnswer();
                                answerLocked = true;
                                break;
                            }
                            // The last row confirms a multiple choice selection
                            if (selectedIndex == selectableCount - 1) {
                                // feedbackTimer 8 makes the marks show from the next tick.
                                checkAnswer();
                                answerLocked = true;
                                feedbackTimer = 8;
                                break;
                            }
                            answerBit = (short) (selectedIndex - extraLines);
                            if (hasPicture) {
                                answerBit--;
                            }
                            // Multiple choice toggles the answer's bit.
                            if ((selectedMask & 1 << answerBit) == 1 << answerBit) {
                                selectedMask -= 1 << answerBit;
                                break;
                            }
                            selectedMask |= 1 << answerBit;
                            break;
                        }
                        // Once locked, confirming sets feedbackTimer to 40 so the next tick moves
                        // on.
                        if (!isKeyDown(35) && !isKeyDown(45)) {
                            break;
                        }
                        feedbackTimer = 40;
                        break;
                    case 83:
                        // Bindings 36 to 39 repeat while held and move the target 16 scaled
                        // pixels, kept between 0 and the part of the picture outside the viewport.
                        if (isKeyDown(39) && HG.spriteData[pictureIndex * 10 + 5] - dialogHeight > 0) {
                            scrollTarget += 16 * scaleFactor / scaleDivisor;
                            if (scrollTarget > HG.spriteData[pictureIndex * 10 + 5] - dialogHeight) {
                                scrollTarget = (short) (HG.spriteData[pictureIndex * 10 + 5] - dialogHeight);
                            }
                        }
                        if (isKeyDown(38)) {
                            scrollTarget -= 16 * scaleFactor / scaleDivisor;
                            if (scrollTarget < 0) {
                                scrollTarget = 0;
                            }
                        }
                        if (isKeyDown(36)) {
                            scrollXTarget -= 16 * scaleFactor / scaleDivisor;
                            if (scrollXTarget < 0) {
                                scrollXTarget = 0;
                            }
                        }
                        if (isKeyDown(37) && HG.spriteData[pictureIndex * 10 + 4] - dialogWidth > 0) {
                            scrollXTarget += 16 * scaleFactor / scaleDivisor;
                            if (scrollXTarget > HG.spriteData[pictureIndex * 10 + 4] - dialogWidth) {
                                scrollXTarget = (short) (HG.spriteData[pictureIndex * 10 + 4] - dialogWidth);
                            }
                        }
                        // Fire, 5 or code -6 close the viewer; clearing hasPicture keeps the
                        // picture from becoming a cursor stop in 81.
                        if (!isKeyDown(35) && !isKeyDown(80)) {
                            break;
                        }
                        hasPicture = false;
                        scrollX = 0;
                        scrollPos = 0;
                        setState(81);
                        break;
                    case 97:
                        // Repeating up and down scroll the panel by one line.
                        if (isKeyDown(51) && hasPanel) {
                            addScroll(panelBox, -HG.fontHeight(2));
                        }
                        if (isKeyDown(52) && hasPanel) {
                            addScroll(panelBox, HG.fontHeight(2));
                        }
                        // Confirm moves on: mode 7 saves and ends, mode 6 shows the next level's
                        // intro, a pending return rebuilds the intro, an intro starts question 1,
                        // a running count-up is skipped, and finished results go on by mode.
                        if (!isKeyDown(35) && !isKeyDown(45)) {
                            break;
                        }
                        if (gameMode == 7) {
                            savedLevel = 0;
                            saveProgress();
                            if (bonusEnabled) {
                                scoreValue = 1;
                                rankIndex = 0;
                                linkState = 0;
                                linkPhase = 1;
                                setState(128);
                                break;
                            }
                            pendingAction = -1;
                            HG.historyStack.removeAllElements();
                            HG.gotoScreen(0);
                            HG.enableStack();
                            break;
                        }
                        if (gameMode == 6) {
                            gameMode = 1;
                            setState(96);
                            break;
                        }
                        if (returnPending) {
                            returnPending = false;
                            setState(96);
                            break;
                        }
                        if (!roundOver) {
                            // setState(80) picks the question, and its tick then moves on.
                            questionNumber = 1;
                            setState(80);
                            break;
                        }
                        if (typeTimer == 0) {
                            skipRequested = true;
                            break;
                        }
                        if (gameMode == 1) {
                            // currentLevel was already raised in update case 96. An unlock is due
                            // when currentLevel * unlockWeight / levelEntries passes
                            // unlockedLevel: weight 3 over 15 levels unlocks at levels 5, 10 and
                            // 15, and passing the last level shows mode 7 instead.
                            if (levelUp) {
                                applyLevel(currentLevel);
                                timeLeft = roundTime;
                                roundOver = false;
                                if (currentLevel * unlockWeight / levelEntries > unlockedLevel) {
                                    gameMode = 6;
                                    unlockedLevel = (short) (currentLevel * unlockWeight / levelEntries);
                                }
                                if (currentLevel == levelEntries) {
                                    gameMode = 7;
                                }
                                setState(96);
                            } else {
                                applyLevel(currentLevel);
                                timeLeft = roundTime;
                                roundOver = false;
                                setState(96);
                            }
                        }
                        if (gameMode == 3) {
                            // A ranked quick game score goes to state 128 when bonusEnabled is on;
                            // otherwise back to menu screen 0.
                            if (rankIndex < rankCount && bonusEnabled) {
                                linkState = 0;
                                linkPhase = 1;
                                setState(128);
                                break;
                            }
                            pendingAction = -1;
                            HG.historyStack.removeAllElements();
                            HG.gotoScreen(0);
                            HG.enableStack();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Prepares the next frame's key states after this frame's actions.
        updateKeys();
    }

    /**
     * Pauses whenever the canvas is hidden.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Forces a full repaint when the canvas is shown again.
     */
    public final void showNotify() {
        repaintFlags = Integer.MAX_VALUE;
    }

    /**
     * Clears all key states so the key that resumed does not also act in the game.
     */
    public final void resume() {
        paused = false;
        repaintFlags = Integer.MAX_VALUE;
        clearKeys();
        clearKeyState();
        updateKeys();
    }

    /**
     * Starts a fresh digit sequence for the pause screen.
     */
    public final void pause() {
        repaintFlags = Integer.MAX_VALUE;
        paused = true;
        keySequence = 0L;
    }

    /**
     * Game loop: input, then tick unless paused or a menu screen stops it (HG.styleFlags flag
     * value 1 lets it run), then a synchronous repaint, then a sleep so frames start at least 100
     * ms apart; ten ticks are about one second.
     */
    public final void run() {
        while (running) {
            handleInput();
            if ((!HG.pushEnabled || HG.currentScreen == -1 || (HG.styleFlags & 1) != 0) && !paused) {
                tick();
            }
            try {
                // serviceRepaints waits for paint, so each frame is drawn before the next input
                // and tick.
                repaint();
                serviceRepaints();
            } catch (Exception e) {}
            long elapsed;
            // A 30 ms frame sleeps 70 ms; a frame over 100 ms lets the next start at once.
            if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (Exception e) {}
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // On exit, pending presses become holds.
        for (int i = 0; i < keyMapCount; i++) {
            int index = findKeyIndex(keyMap[i][0]);
            if (keyState[index] == 5) {
                keyState[index] = 10;
            }
        }
    }

    /**
     * Loads data and sprite sets by stage: stage 1 language, data, progress and group 2; stage 2
     * groups 2 and 7 and the current picture; stage 3 groups 2, 3 and 7 plus sprites 9, 10 and 38.
     * A sprite is chosen by setting slot 9 of its record when slot 8 holds the group, before
     * HG.loadSprites.
     */
    public final void loadResources(int stage) {
        paused = false;
        if (stage == 1) {
            HG.loadLanguageInfo();
            String locale;
            // microedition.locale may be absent, and null is passed on as it is.
            if ((locale = System.getProperty("microedition.locale")) != null) {
                locale = locale.toUpperCase();
            }
            HG.selectLanguage(locale);
            initData();
        }
        switch (stage) {
            case 1: {
                lastLoadTime = System.currentTimeMillis();
                int index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 2) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                loadProgress();
                // transition must be set before stage 1, which writes its progress.
                transition.progress = 25;
                Thread.yield();
                break;
            }
            // Stage 2 first clears every flag so that only this stage's sprites stay selected.
            case 2: {
                int index = HG.spriteImages.length;
                while (--index >= 0) {
                    HG.spriteData[index * 10 + 9] = 0;
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 2) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 7) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 2) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                // The current picture is chosen too, so pickQuestion must have set pictureIndex
                // before this stage.
                HG.spriteData[pictureIndex * 10 + 9] = 1;
                transition.followUp = 20996;
                pendingAction = 32;
                break;
            }
            case 3: {
                int index = HG.spriteImages.length;
                while (--index >= 0) {
                    HG.spriteData[index * 10 + 9] = 0;
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 2) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 3) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                index = HG.spriteImages.length;
                while (--index >= 0) {
                    if (HG.spriteData[index * 10 + 8] == 7) {
                        HG.spriteData[index * 10 + 9] = 1;
                    }
                }
                // Sprites 10, 38 and 9 are chosen directly through slot 9 of their records.
                HG.spriteData[109] = 1;
                HG.spriteData[389] = 1;
                HG.spriteData[99] = 1;
                transition.followUp = 25092;
                pendingAction = 48;
                break;
            }
            default:
                break;
        }
        // Forces a full repaint after loading.
        repaintFlags = Integer.MAX_VALUE;
        HG.loadPackets();
        HG.loadSprites();
    }
}
