/*
 * Plays the game's jobs through key presses, as a player would. The tests run in name order and
 * depend on it: the career in job03 saves a level that job04 finds as Continue, job06 leaves a
 * round running that job07 goes on with, and job11 ends the MIDlet, so it must run last. entries
 * reads menu labels from the screen scripts, and startQuickGame opens a quick round from the main
 * menu. Waiting, key presses and answering all go through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job of the game, played by key presses on the running MIDlet. The jobs run in name order:
 * the career leaves a saved level for Continue, and Exit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Scripts hold four ints per entry. Entries whose third value lies between 100 and 149 are
     * collected in order, and the array is sized by countFocusable.
     */
    private static String[] entries(int screen)
    {
        int[] script = HG.screenScripts[screen];
        String[] out = new String[HG.countFocusable(screen)];
        int n = 0;
        for (int i = 0; i < script.length / 4; i++) {
            if (script[i * 4 + 2] > 99 && script[i * 4 + 2] < 150) {
                out[n++] = HG.getItemText(screen, i);
            }
        }
        return out;
    }

    private static void startQuickGame() throws Exception
    {
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(1);
        // Quick game is the second row of screen 1, or the third once a saved level adds Continue
        // at the top.
        Phone.press(Phone.DOWN, GameView.savedLevel == 0 ? 1 : 2);
        Phone.press(Phone.CENTRE);
        Phone.awaitState(97);
        // Centre dismisses the intro panel (state 97) and starts the questions.
        Phone.press(Phone.CENTRE);
    }

    @Test
    public void job01StartShowsTheSplashesThenTheMainMenu() throws Exception
    {
        // A splash is recorded only when its state or size changes, so this is the full sequence
        // before the menu.
        assertEquals(Arrays.asList("1:120x60", "9:120x40", "2:100x60"), Phone.splashes);
        assertEquals(4, HG.view.state);
        assertArrayEquals(new String[] { "Play", "Help", "About", "Exit" }, entries(0));
        assertEquals(1, HG.cursorIndex);
    }

    @Test
    public void job02MenuMovesWrapsOpensAndGoesBack() throws Exception
    {
        // Starting at 1, Down skips the hidden rows 2 and 3. After 6 it wraps back to 1, and Up
        // from 1 wraps to 6.
        Phone.press(Phone.DOWN);
        assertEquals("the hidden entries are skipped", 4, HG.cursorIndex);
        Phone.press(Phone.DOWN, 2);
        assertEquals(6, HG.cursorIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, HG.cursorIndex);
        Phone.press(Phone.UP);
        assertEquals(6, HG.cursorIndex);
        Phone.press(Phone.UP);
        assertEquals(5, HG.cursorIndex);
        // Held for 700 ms, Up still moves only one row, from 5 to 4.
        Phone.hold(Phone.UP, 700);
        assertEquals("a held key without repeat moves once", 4, HG.cursorIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(0);
        assertEquals(4, HG.cursorIndex);
        short frameWidth = HG.spriteData[14];
        // Zeroes one sprite value for a single press and then restores it, to show the menu still
        // works without it.
        HG.spriteData[14] = 0;
        Phone.press(Phone.UP);
        HG.spriteData[14] = frameWidth;
        assertEquals("the selection bar is drawn without sprite 1", 1, HG.cursorIndex);
    }

    @Test
    public void job03CareerPassesALevelAndRetriesAMissedOne() throws Exception
    {
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(1);
        assertArrayEquals("no saved level, no Continue", new String[] { "Play", "Quick game" }, entries(1));
        Phone.press(Phone.CENTRE);
        Phone.awaitState(97);
        assertEquals("no warning before a first career", 1, GameView.gameMode);
        assertEquals(HG.getString(35), GameView.panelText);
        Phone.press(Phone.CENTRE);
        // Four right answers pass level 0. Byte 2 of record 3 then holds the next level, 1.
        for (int q = 0; q < 4; q++) {
            Phone.answer(true);
        }
        Phone.awaitResult();
        assertEquals(HG.getString(12) + " " + HG.getString(33), GameView.panelText);
        assertEquals("the next level is saved", 1, HG.readRecord(3)[2]);
        Phone.press(Phone.CENTRE);
        Phone.awaitState(97);
        assertEquals(1, GameView.currentLevel);
        assertTrue(GameView.panelText.startsWith(HG.getString(13)));
        Phone.press(Phone.CENTRE);
        // Level 1 asks five questions. Answering all of them wrong fails it, leaves the saved
        // level at 1, and the next round replays level 1.
        for (int q = 0; q < 5; q++) {
            Phone.answer(false);
        }
        Phone.awaitResult();
        assertEquals(HG.getString(9), GameView.panelText);
        assertEquals(1, HG.readRecord(3)[2]);
        Phone.press(Phone.CENTRE);
        Phone.awaitState(97);
        assertEquals("the missed level is played again", 1, GameView.currentLevel);
        Phone.toMainMenu();
    }

    @Test
    public void job04ContinueStartsAtTheSavedLevel() throws Exception
    {
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(1);
        assertArrayEquals(new String[] { "Continue", "Play", "Quick game" }, entries(1));
        // Down picks Play, which starts a new career and first shows the warning on screen 2. The
        // test backs out of it and goes up to Continue instead.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(2);
        StringBuffer warning = new StringBuffer();
        for (int i = 0; i < HG.itemLines[0].length; i++) {
            warning.append(i > 0 ? " " : "").append(HG.itemLines[0][i]);
        }
        assertEquals("a new career warns first", HG.getString(84), warning.toString());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.CENTRE);
        Phone.awaitState(97);
        assertEquals(1, GameView.currentLevel);
        assertEquals(5, GameView.questionCount);
        Phone.toMainMenu();
    }

    @Test
    public void job05QuickGameAsksTenQuestionsAgainstTheClock() throws Exception
    {
        startQuickGame();
        assertEquals(HG.getString(36), GameView.panelText);
        // Six of ten right: 6 * 8 / 10 = 4 in integer division, so the result text is string 151.
        for (int q = 0; q < 10; q++) {
            Phone.answer(q < 6);
        }
        Phone.awaitResult();
        assertEquals(10, GameView.questionNumber);
        assertTrue("the clock ran down", GameView.timeLeft < 900);
        assertEquals(HG.getString(147 + 6 * 8 / 10), GameView.panelText);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(0);

        startQuickGame();
        Phone.answer(true);
        Phone.awaitQuestion();
        // Leaving only 15 on the clock makes the round run out. With one correct answer, 1 * 8 /
        // 10 = 0, so the text is string 147.
        GameView.timeLeft = 15;
        Phone.awaitResult();
        assertTrue(GameView.roundOver);
        assertEquals(1, GameView.correctCount);
        assertEquals(HG.getString(147), GameView.panelText);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(0);
    }

    @Test
    public void job06LargePictureOpensFirstAndSmallOneShowsInline() throws Exception
    {
        // '0' pauses the game, the digits are typed while paused, and '0' resumes it.
        Phone.press('0');
        Phone.type("4472251");
        assertTrue(GameView.cheatNext);
        Phone.press('0');
        startQuickGame();
        Phone.awaitState(83);
        // After 800 ms held, scrollTarget must be past 16, so the scroll kept going while the key
        // was down.
        Phone.hold(Phone.DOWN, 800);
        assertTrue("a held arrow keeps scrolling", GameView.scrollTarget > 16);
        Phone.press(Phone.CENTRE);
        Phone.awaitQuestion();
        assertFalse(GameView.hasPicture);
        assertEquals(GameView.answerCount, GameView.selectableCount);
        Phone.answer(true);
        Phone.awaitQuestion();
        assertTrue(GameView.hasPicture);
        assertEquals(GameView.answerCount + 1, GameView.selectableCount);
        // Centre on the picture row moves the selection to the first answer and does not lock
        // anything.
        Phone.press(Phone.CENTRE);
        assertEquals("confirm on the picture moves to the first answer", 1, GameView.selectedIndex);
        assertFalse(GameView.answerLocked);
        Phone.answer(true);
    }

    @Test
    public void job07MultipleChoiceCountsOnlyTheExactSet() throws Exception
    {
        // Continues the round left open by job06.
        Phone.awaitQuestion();
        assertTrue(GameView.multiCorrect);
        int before = GameView.correctCount;
        // Rows 1 and 2 give mask 6. Down 2 more reaches the confirm row, and the exact set is
        // counted.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        assertEquals(6, GameView.selectedMask);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.CENTRE);
        assertTrue(GameView.answerLocked);
        assertEquals(before + 1, GameView.correctCount);
        Phone.press(Phone.CENTRE);
        Phone.awaitQuestion();
        assertEquals(5, Phone.correctMask());
        // For mask 5, only row 0 is chosen before confirming. A partial set is not counted.
        Phone.press(Phone.CENTRE);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.CENTRE);
        assertTrue(GameView.answerLocked);
        assertEquals("one of two right answers does not count", before + 1, GameView.correctCount);
        // picMode 2 is set only while the next question loads. That question has no picture and
        // goes straight to state 81.
        GameView.picMode = 2;
        Phone.press(Phone.CENTRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !GameView.answerLocked && (HG.view.state == 81 || HG.view.state == 83) && GameView.transition == null;
            }
        }, 15000);
        GameView.picMode = 1;
        assertFalse(GameView.hasPicture);
        assertEquals("a question without a picture opens no picture view", 81, HG.view.state);
        Phone.press('0');
        // A different code typed while paused turns cheatNext off again before the round is left.
        Phone.type("44633");
        assertFalse(GameView.cheatNext);
        Phone.toMainMenu();
    }

    @Test
    public void job08GameMenuContinuesAndQuits() throws Exception
    {
        startQuickGame();
        Phone.awaitQuestion();
        // Right soft opens the game menu (screen 12), and its first row returns to the question.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(12);
        Phone.press(Phone.CENTRE);
        Phone.awaitQuestion();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(12);
        // Two rows down opens help (screen 7) from within the game menu. Back returns to screen
        // 12.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(12);
        // Going up one row and confirming opens screen 15, where left soft quits to the main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(15);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(0);
        assertEquals("the abandoned round is idle", 4, HG.view.state);
    }

    @Test
    public void job09PauseStopsTheClockAndTakesTestCodes() throws Exception
    {
        startQuickGame();
        Phone.awaitQuestion();
        Phone.press('0');
        assertTrue(HG.view.paused);
        // While paused, timeLeft must not change over half a second.
        short time = GameView.timeLeft;
        Thread.sleep(500);
        assertEquals(time, GameView.timeLeft);
        // This code freezes time, so the clock still stands after resuming.
        Phone.type("448463");
        assertTrue(GameView.timeFrozen);
        Phone.press('0');
        assertFalse(HG.view.paused);
        Thread.sleep(500);
        assertEquals("frozen time", time, GameView.timeLeft);
        Phone.press('0');
        Phone.type("44267937");
        assertTrue(GameView.showAnswers);
        // This code clears both timeFrozen and showAnswers, so after resuming the clock runs down
        // again.
        Phone.type("44633");
        assertFalse(GameView.timeFrozen);
        assertFalse(GameView.showAnswers);
        Phone.press('0');
        Thread.sleep(500);
        assertTrue(GameView.timeLeft < time);
        Phone.toMainMenu();
    }

    @Test
    public void job10HelpPagesAndAbout() throws Exception
    {
        // One row down from Play is Help (screen 7), whose three entries open screens 8, 9 and 10.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(7);
        assertArrayEquals(new String[] { "How to play", "Controls", "Game modes" }, entries(7));
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(8);
        // These pages are taller than the text area. Three Downs scroll page 8 upward, which makes
        // scrollY negative.
        assertTrue(HG.contentHeight > HG.textHeight);
        Phone.press(Phone.DOWN, 3);
        assertTrue("the long page scrolls", HG.scrollY < 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(9);
        assertEquals("Up, Down: choose", HG.itemLines[0][0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(10);
        assertTrue(HG.contentHeight > HG.textHeight);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(0);
        // Back on the main menu the cursor is still on Help, so one Down reaches About (screen 6).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.CENTRE);
        Phone.awaitScreen(6);
        assertEquals("(c) 2008,", HG.itemLines[1][0]);
        assertEquals("Pocket Quiz", HG.itemLines[1][2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(0);
    }

    @Test
    public void job11ExitEndsTheMidlet() throws Exception
    {
        // Up is pressed until the cursor reaches Exit, row 6.
        while (HG.cursorIndex != 6) {
            Phone.press(Phone.UP);
        }
        // Reads the private destroyed flag of MIDlet through reflection to see whether the MIDlet
        // has ended.
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(HG.instance));
        // The key is sent directly rather than through Phone.press, because once the MIDlet ends
        // press would wait for frames that may never come.
        HG.view.keyPressed(Phone.CENTRE);
        HG.view.keyReleased(Phone.CENTRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                try {
                    return destroyed.getBoolean(HG.instance);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        assertEquals(3, HG.view.state);
    }
}
