/*
 * Drives the running MIDlet from the outside for the tests. start launches it once in
 * MicroEmulator's headless host and waits until the main menu shows, recording each splash picture
 * on the way. waitFor is the polling loop behind every await helper; each helper waits for a mix
 * of state, screen, transition and lock flags. press, hold and type send key events to HG.view and
 * wait for the game loop to process them. answer and toMainMenu build on these to play a question
 * or leave for the menu.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host and presses its keys as a
 * player does.
 */
public final class Phone
{
    /**
     * Negative codes for the arrows, centre and soft keys, as the game's key handler receives
     * them. Digit keys are sent as their character codes.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int CENTRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public interface Condition
    {
        boolean holds();
    }

    /**
     * Shared by all test classes in the run, so the MIDlet is launched only once.
     */
    private static boolean started = false;

    /** The splash pictures the start showed, as "state:width x height", in order. */
    public static final List<String> splashes = new ArrayList<String>();

    /**
     * Synchronized together with the started flag, so test classes that call start reach the same
     * single game.
     */
    public static synchronized void start() throws Exception
    {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            // The record store lives in memory, so no saves survive between runs. The MIDlet loads
            // through the system class loader, the same one these tests use to resolve HG and
            // GameView.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "HG" });
            // Polls until the view exists. Each time it notes the current splash as "state:WxH",
            // skipping repeats of the last entry. It stops once screen 0 shows with no transition
            // running.
            waitFor(new Condition() {
                public boolean holds() {
                    if (HG.view == null) {
                        return false;
                    }
                    Image image = GameView.splashImage;
                    if (image != null) {
                        String seen = HG.view.state + ":" + image.getWidth() + "x" + image.getHeight();
                        if (splashes.isEmpty() || !splashes.get(splashes.size() - 1).equals(seen)) {
                            splashes.add(seen);
                        }
                    }
                    return HG.currentScreen == 0 && GameView.transition == null;
                }
            }, 30000);
        }
    }

    /**
     * Polls the condition every 20 ms. The condition is checked before the deadline, so one that
     * holds returns even if the time is already up. Otherwise it fails with an AssertionError.
     */
    public static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach the awaited state");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the game loop to finish this many frames. */
    public static void frames(int count) throws Exception
    {
        for (int i = 0; i < count; i++) {
            // A frame counts as done when lastFrameTime changes. Each frame gets up to 5 seconds.
            final long frame = HG.view.lastFrameTime;
            waitFor(new Condition() {
                public boolean holds() {
                    return HG.view.lastFrameTime != frame;
                }
            }, 5000);
        }
    }

    /** A press and release, then the frames the game loop needs to act on it. */
    public static void press(int keyCode) throws Exception
    {
        // Sending press and release together is a tap with no key repeat. The three frames give
        // the loop time to act on it before the next assertion.
        HG.view.keyPressed(keyCode);
        HG.view.keyReleased(keyCode);
        frames(3);
    }

    public static void press(int keyCode, int times) throws Exception
    {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void type(String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++) {
            // A char such as '4' is passed as its code (52), the code a phone sends for that digit
            // key.
            press(digits.charAt(i));
        }
    }

    public static void hold(int keyCode, long millis) throws Exception
    {
        HG.view.keyPressed(keyCode);
        // The sleep keeps the key down long enough for any repeat the game does on held keys.
        Thread.sleep(millis);
        HG.view.keyReleased(keyCode);
        frames(3);
    }

    public static void awaitState(final int state) throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                return HG.view.state == state && GameView.transition == null;
            }
        }, 15000);
    }

    public static void awaitScreen(final int screen) throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                // pushEnabled is also required, so a screen opened while history recording is off
                // does not count as reached.
                return HG.pushEnabled && HG.currentScreen == screen && GameView.transition == null;
            }
        }, 15000);
    }

    /** Waits for a question that takes an answer. */
    public static void awaitQuestion() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                // State 81 with answers unlocked and recording off is the point where a key press
                // picks an answer.
                return HG.view.state == 81 && GameView.transition == null && !GameView.answerLocked && !HG.pushEnabled;
            }
        }, 15000);
    }

    /** Waits until the result screen has finished counting. */
    public static void awaitResult() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                // typeTimer is non-zero only once the result panel has finished counting.
                return HG.view.state == 97 && GameView.transition == null && GameView.typeTimer != 0;
            }
        }, 30000);
    }

    public static short correctMask()
    {
        // The last short of each item is its correct-answer mask.
        short[] item = GameView.packData[GameView.packIndex][GameView.itemIndex];
        return item[item.length - 1];
    }

    /** Answers the current question right or wrong, then skips the feedback wait. */
    public static void answer(boolean right) throws Exception
    {
        // Waits until either an answerable question (state 81) or state 83 is up. Centre leaves
        // state 83 for the question.
        waitFor(new Condition() {
            public boolean holds() {
                return (HG.view.state == 81 && !GameView.answerLocked || HG.view.state == 83) && GameView.transition == null;
            }
        }, 15000);
        if (HG.view.state == 83) {
            press(CENTRE);
        }
        awaitQuestion();
        // When a picture is shown inline it takes row 0, which moves the answers down one row.
        int first = GameView.hasPicture ? 1 : 0;
        int mask = right ? correctMask() : 0;
        // For a single answer the loop finds the first bit whose correctness matches right: with
        // mask 6, right gives bit 1 and wrong gives bit 0. For several answers, right selects the
        // whole mask and wrong selects nothing.
        if (!GameView.multiCorrect) {
            int bit = 0;
            while (((correctMask() >> bit & 1) == 1) != right) {
                bit++;
            }
            mask = 1 << bit;
        }
        int row = GameView.selectedIndex;
        // Bits are visited in rising order, so the cursor only ever moves down. For example, mask
        // 5 with no picture gives 0 presses then centre on row 0, and 2 presses then centre on row
        // 2.
        for (int bit = 0; bit < GameView.answerCount; bit++) {
            if ((mask >> bit & 1) == 1) {
                press(DOWN, first + bit - row);
                row = first + bit;
                press(CENTRE);
            }
        }
        // With several answers, the last selectable row is moved to and confirmed, which submits
        // the chosen set.
        if (GameView.multiCorrect) {
            press(DOWN, GameView.selectableCount - 1 - row);
            press(CENTRE);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameView.answerLocked || HG.view.state != 81;
            }
        }, 5000);
        // The answer is locked in or the state has changed, so this centre press skips the
        // feedback wait.
        press(CENTRE);
    }

    /** Leaves whatever runs for the main menu through the game's own quit command. */
    public static void toMainMenu() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                return GameView.transition == null;
            }
        }, 15000);
        // The '0' key toggles pause, so an open pause is closed first.
        if (HG.view.paused) {
            press('0');
        }
        if (!(HG.pushEnabled && HG.currentScreen == 0)) {
            // Command 13 quits to the menu. Recording is turned back on so awaitScreen can see
            // screen 0.
            HG.handleCommand(13, 0);
            HG.enableStack();
        }
        awaitScreen(0);
    }
}
