/*
 * Checks the game's rules one by one on the live MIDlet: text wrapping, string lookup and
 * decoding, language choice, config and pack loading, question picking, answer checking, saving
 * progress, the record store and screen commands. Each test calls static members of HG and
 * GameView directly instead of pressing keys. Tests that change shared statics restore them in
 * finally blocks, because the same running game is later driven by PlayerJobsTest. Phone.start
 * launches the game only once, and toMainMenu parks it in the main menu before any test runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running MIDlet while it waits in the main menu.
 */
public class GameRulesTest
{
    /**
     * Runs once for the class. Phone.start does nothing if another test class has already launched
     * the MIDlet, so both classes share one game.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndCutsLongWords()
    {
        Font font = GameView.fonts[2];
        // The width is that of "one two" plus one pixel, so "one two" just fits and "three" moves
        // to a second line.
        assertArrayEquals(new String[] { "one two", "three" },
                HG.wrapText("one two three", font, font.stringWidth("one two") + 1, 0));
        assertArrayEquals(new String[] { "ab", "cd" }, HG.wrapText("ab\ncd", font, 500, 0));
        // The last argument indents the line, here by two spaces.
        assertArrayEquals(new String[] { "  one two" }, HG.wrapText("one two", font, 500, 2));
        // The test expects lines to be strictly narrower than the limit, so with this width
        // "abc-def" itself does not fit and the word has to be cut.
        int width = font.stringWidth("abc-def");
        String[] cut = HG.wrapText("abc-defghijklmnopqrs", font, width, 0);
        assertEquals("a long word is cut after its hyphen", "abc-", cut[0]);
        // Joining the pieces back together must give the input again, so the cut neither drops nor
        // adds characters.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            assertTrue(font.stringWidth(cut[i]) < width);
            joined.append(cut[i]);
        }
        assertEquals("abc-defghijklmnopqrs", joined.toString());
    }

    @Test
    public void getStringSplitsPacketAndItemAndLoadsFlaggedPacketsOnFirstUse()
    {
        assertEquals("Play", HG.getString(71));
        // The high 16 bits of the id pick the packet and the low 16 bits pick the item, so 0x10000
        // | 164 is item 164 of packet 1.
        assertEquals("What is the capital of France?", HG.getString(0x10000 | 164));
        assertEquals("the gap between answers and questions is empty", "", HG.getString(0x10000 | 150));
        assertEquals("packet 2 is not flagged to load", "", HG.getString(0x20000));
        assertNull(HG.packetStrings[2]);
        String[] loaded = HG.packetStrings[1];
        // Forces a first use of packet 1 by clearing its strings and setting flag 4. The finally
        // block puts back flag 1 and the loaded array so later lookups still work.
        try {
            HG.packetStrings[1] = null;
            HG.packetFlags[1] = 4;
            assertEquals("Paris", HG.getString(0x10000 | 15));
            assertNotNull(HG.packetStrings[1]);
        } finally {
            HG.packetFlags[1] = 1;
            HG.packetStrings[1] = loaded;
        }
    }

    @Test
    public void decodeStringReadsEachEncoding()
    {
        // Each array replaces the packet data and is decoded from offset 0. The expected results
        // show that a '\r' comes back as '\n', an unknown leading value gives "", and langMode 0
        // gives "null_3".
        try {
            HG.packetData = new byte[] { 0, 1, 0, 7, 0, 10, 0, 'H', '\r', 'i' };
            assertEquals("H\ni", HG.decodeString(0));
            HG.packetData = new byte[] { 1, 1, 0, 7, 0, 11, 0, 'H', 0, 'i', 0 };
            assertEquals("Hi", HG.decodeString(0));
            HG.packetData = new byte[] { 2, 1, 0, 7, 0, 9, 0, (byte) 0xC3, (byte) 0xA9 };
            assertEquals("\u00e9", HG.decodeString(0));
            HG.packetData = new byte[] { 5, 1, 0, 7, 0, 9, 0, 'H', 'i' };
            assertEquals("", HG.decodeString(0));
            HG.langMode = 0;
            assertEquals("null_3", HG.decodeString(0));
        } finally {
            // Resets langMode and packetData, so the game reloads its own data on the next lookup.
            HG.langMode = 1;
            HG.packetData = null;
        }
    }

    @Test
    public void selectLanguageFollowsItsMode()
    {
        // Walks through modes 0, 2, 3 and 1. Mode 0 rejects the locale and keeps "en". Mode 2
        // takes the locale itself, lowercased. Mode 3 maps it through langPairs and ignores
        // unknown locales. Mode 1 falls back to defaultLang.
        try {
            HG.langMode = 0;
            assertEquals(-1, HG.selectLanguage("DE"));
            assertEquals("en", HG.currentLang);
            HG.langMode = 2;
            assertEquals(0, HG.selectLanguage("de"));
            assertEquals("de", HG.currentLang);
            HG.langMode = 3;
            HG.langPairs = new String[][] { { "DE", "de" }, { "EN", "en" } };
            HG.selectLanguage("EN");
            assertEquals("en", HG.currentLang);
            HG.selectLanguage("FR");
            assertEquals("an unknown locale keeps the language", "en", HG.currentLang);
            HG.langMode = 1;
            HG.currentLang = "xx";
            HG.selectLanguage("DE");
            assertEquals(HG.defaultLang, HG.currentLang);
        } finally {
            HG.langMode = 1;
            HG.langPairs = null;
            HG.currentLang = "en";
        }
    }

    @Test
    public void loadConfigReadsEveryEntry()
    {
        // Reads the config again and checks every value it sets, including the three features that
        // are forced off whatever the config says.
        GameView.loadConfig();
        assertEquals(900, GameView.quickGameTime);
        assertEquals(10, GameView.quickGameCount);
        assertEquals(600, GameView.multiplayerTime);
        assertEquals(5, GameView.levelEntries);
        assertArrayEquals(new short[] { 60, 4, 2 }, GameView.levelTable[0]);
        assertArrayEquals(new short[] { 45, 8, 6 }, GameView.levelTable[4]);
        assertTrue(GameView.careerEnabled);
        assertTrue(GameView.quickGameEnabled);
        assertTrue(GameView.showIcons);
        assertFalse(GameView.showLink);
        assertEquals(1, GameView.answerMode);
        assertEquals(1, GameView.picMode);
        assertEquals(2, GameView.answerRule);
        assertEquals(4, GameView.medalTier);
        assertEquals(-1, GameView.cfgValues[0]);
        assertFalse("forced off", GameView.extrasEnabled || GameView.bonusEnabled || GameView.hasUnlocks);
    }

    @Test
    public void loadPackageBuildsTheCorrectAnswerMasks()
    {
        // Pack 0 holds 26 items. The last short of each item is its correct-answer mask, so item 0
        // has mask 2 (one answer) and item 2 has mask 6 (two answers). hasMultipleAnswers tells
        // the two apart.
        assertEquals(26, GameView.packItemCount[0]);
        assertArrayEquals(new short[] { 500, 500, 500, 501, 502, 503, 2 }, GameView.packData[0][0]);
        assertEquals(-1, GameView.packData[0][4][1]);
        assertEquals(6, GameView.packData[0][2][6]);
        assertTrue(GameView.hasMultipleAnswers((short) 0, (short) 2));
        assertFalse(GameView.hasMultipleAnswers((short) 0, (short) 0));
    }

    /**
     * Counts the flagged items of pack 0 by asking isDone for each one.
     */
    private static int doneCount()
    {
        int n = 0;
        for (int item = 0; item < GameView.packItemCount[0]; item++) {
            n += GameView.isDone((byte) 0, (byte) item) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pickQuestionMarksItsPickAndStartsOverAtThreeQuarters()
    {
        // Works on a copy of doneFlags and puts the saved array back at the end, so the progress
        // this test changes does not leak into the played jobs.
        byte[] saved = (byte[]) GameView.doneFlags.clone();
        try {
            GameView.clearDoneFlags();
            GameView.markDone((byte) 0, (byte) 7);
            // The test expects item 7 of pack 0 to be stored as bit 2 of byte 1.
            assertEquals(1 << 2, GameView.doneFlags[1]);
            assertTrue(GameView.isDone((byte) 0, (byte) 7));
            assertFalse(GameView.isDone((byte) 0, (byte) 8));
            // pickQuestion writes into answerIds, so the test gives it an array if no round has
            // created one yet.
            if (GameView.answerIds == null) {
                GameView.answerIds = new int[16];
            }
            GameView.clearDoneFlags();
            for (byte item = 0; item < 19; item++) {
                GameView.markDone((byte) 0, item);
            }
            GameView.pickQuestion();
            // Three quarters of 26 is 19.5. With 19 items done, pickQuestion marks a new pick.
            // With 20 done it clears the pack and marks only the new pick, which leaves 1.
            assertEquals("19 of 26 asked: a new one is picked", 20, doneCount());
            GameView.pickQuestion();
            assertEquals("20 of 26 asked: the pack starts over", 1, doneCount());
            assertTrue(GameView.isDone((byte) 0, (byte) GameView.itemIndex));
        } finally {
            GameView.doneFlags = saved;
        }
    }

    @Test
    public void checkAnswerFollowsAnswerModeAndRule()
    {
        short correct = GameView.correctCount;
        try {
            // Item 2 of pack 0 has correct mask 6. Under answerMode 1 only exactly 6 is right.
            // Under mode 0 any shared bit counts, so 2 is right (2 & 6) and 1 is wrong (1 & 6 is
            // 0).
            GameView.packIndex = 0;
            GameView.itemIndex = 2;
            GameView.correctCount = 0;
            GameView.selectedMask = 6;
            assertTrue(GameView.checkAnswer());
            GameView.selectedMask = 2;
            // correctCount goes up only on a correct answer, so after one right and one wrong it
            // is 1.
            assertFalse("exact set only", GameView.checkAnswer());
            assertEquals(1, GameView.correctCount);
            GameView.answerRule = 0;
            GameView.selectedMask = 6;
            // With answerRule 0 a correct answer still raises correctCount but checkAnswer returns
            // false.
            assertFalse("counted, but not reported under rule 0", GameView.checkAnswer());
            assertEquals(2, GameView.correctCount);
            GameView.answerMode = 0;
            GameView.selectedMask = 2;
            assertTrue("any overlap in mode 0", GameView.checkAnswer());
            GameView.selectedMask = 1;
            assertFalse(GameView.checkAnswer());
            assertEquals(3, GameView.correctCount);
        } finally {
            GameView.answerMode = 1;
            GameView.answerRule = 2;
            GameView.correctCount = correct;
        }
    }

    @Test
    public void progressRoundTripsThroughTheRecordStore()
    {
        byte[] done = (byte[]) GameView.doneFlags.clone();
        try {
            // Sets distinct values, saves them to record 3 (103 bytes), zeroes them, loads them
            // again, and expects the same values back.
            GameView.savedLevel = 3;
            GameView.unlockedLevel = 2;
            GameView.bestScores[0] = 77;
            GameView.doneFlags[0] = 5;
            GameView.saveProgress();
            assertEquals(103, HG.readRecord(3).length);
            GameView.savedLevel = 0;
            GameView.unlockedLevel = 0;
            GameView.bestScores[0] = 0;
            GameView.doneFlags[0] = 0;
            GameView.loadProgress();
            assertEquals(3, GameView.savedLevel);
            assertEquals(2, GameView.unlockedLevel);
            assertEquals(77, GameView.bestScores[0]);
            assertEquals(5, GameView.doneFlags[0]);
            HG.deleteRecordStore(3);
            assertFalse(HG.recordStoreExists(3));
            // Once record 3 is deleted, loading resets the level to 0 and puts 1710618 into
            // bestScores[0].
            GameView.loadProgress();
            assertEquals("no record, no saved level", 0, GameView.savedLevel);
            assertEquals(1710618, GameView.bestScores[0]);
        } finally {
            // Deletes record 3 again so no saved level remains in the shared in-memory record
            // store.
            HG.deleteRecordStore(3);
            GameView.savedLevel = 0;
            GameView.unlockedLevel = 0;
            GameView.doneFlags = done;
        }
    }

    @Test
    public void recordStoreReportsItsStatus()
    {
        try {
            // writeRecord returns 0 on success. readRecord sets recordStatus to 0 when the record
            // is found, returns null and sets -1 when it is missing, and writing an empty array
            // returns -1.
            assertEquals(0, HG.writeRecord(7, new byte[] { 1, 2 }));
            assertArrayEquals(new byte[] { 1, 2 }, HG.readRecord(7));
            assertEquals(0, HG.recordStatus);
            assertNull(HG.readRecord(8));
            assertEquals(-1, HG.recordStatus);
            assertEquals(-1, HG.writeRecord(9, new byte[0]));
        } finally {
            HG.deleteRecordStore(7);
            HG.deleteRecordStore(9);
        }
    }

    @Test
    public void handleCommandSplitsCommandAndArgumentAndKeepsHistory()
    {
        // The cursor is set to 5 so the test can check that going back restores it.
        HG.cursorIndex = 5;
        // The low byte is the command (3) and the bits above it are the argument (7). Opening
        // screen 7 pushes three history entries, starting with screen 0 and cursor 5.
        HG.handleCommand(3 | 7 << 8, 0);
        assertEquals(7, HG.currentScreen);
        assertEquals(3, HG.historyStack.size());
        assertEquals(new Integer(0), HG.historyStack.elementAt(0));
        assertEquals(new Integer(5), HG.historyStack.elementAt(1));
        // Command 2 pops those entries, which brings back screen 0 and cursor 5 and empties the
        // stack.
        HG.handleCommand(2, 0);
        assertEquals(0, HG.currentScreen);
        assertEquals("the cursor comes back", 5, HG.cursorIndex);
        assertEquals(0, HG.historyStack.size());
        // With recording disabled, opening screen 6 leaves the history empty. The command also
        // turns recording back on, which pushEnabled shows.
        HG.disableStack();
        HG.handleCommand(3 | 6 << 8, 0);
        assertEquals(6, HG.currentScreen);
        assertEquals("with recording off the history starts anew", 0, HG.historyStack.size());
        assertTrue(HG.pushEnabled);
        HG.handleCommand(6, 0);
        assertEquals(0, HG.currentScreen);
    }
}
