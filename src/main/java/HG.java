/*
 * Runs a MIDlet whose static members drive a scripted menu system, load localised text packets,
 * save small records and draw fonts and sprite frames; the game canvas itself is a GameView. The
 * constructor builds the view, loads colours from resource "c" and fonts from "f", starts the view
 * thread and reads the progress flags. A screen is a row of screenScripts. gotoScreen clears the
 * old screen and loadScreen builds labels, wrapped lines, checkbox states, soft keys and the text
 * area. paintItems then draws each frame, while the moveSelection methods, activateItem and
 * handleCommand react to input. All state is static and shared, and drawSprite relies on the clip
 * fields that setClipRect records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HG extends MIDlet implements CommandListener
{
    /**
     * Word boundaries for wrapText: a word ends at the first of these characters and keeps it, so
     * a newline or space stays attached to the word before it.
     */
    public static char[] breakChars = { '\n', ' ' };
    /**
     * Preferred cut points when a single word is wider than the line; the cut falls just after the
     * character, so "abc-defgh" can become "abc-" and "defgh".
     */
    public static char[] hyphenChars = { '-', ':', '/', '.' };
    /**
     * Second-choice cut points, tried only when no hyphen character fits on the line.
     */
    public static char[] punctuationChars = { ',', '?', ';', '!' };
    /**
     * One shared generator for randomRange and randomBelow.
     */
    public static final Random random = new Random();
    /**
     * Set by loadIntTable to the entry count read from resource "c"; it stays -1 if that read
     * never happens.
     */
    public int recordCount = -1;
    /**
     * Outcome of the last readRecord or writeRecord: 0 success, -1 failure, -2 too little store
     * space or store not found.
     */
    public static int recordStatus = 0;
    /**
     * Shared output buffer that resetOutput reuses; saveOutput writes its bytes as record 1 of a
     * store.
     */
    public static ByteArrayOutputStream byteOut;
    /**
     * Wraps byteOut; it is created once, so resetting byteOut also empties what dataOut has
     * written.
     */
    public static DataOutputStream dataOut;
    /**
     * Replaced by openInput only when a record was read; otherwise the previous input stays in
     * place.
     */
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    /**
     * Packet names used in resource paths "/<lang>.<name>.lng"; the array index is the packet
     * number carried in bits 16 to 23 of a string id.
     */
    public static String[] packetNames = new String[] { "MAIN", "PACKET_01", "PACKET_02", "PACKET_03", "PACKET_04", "PACKET_05" };
    /**
     * Load policy per packet: 1 is loaded by loadPackets whatever packetLoaded holds, 0 is never
     * loaded by loadPackets, 4 is also loaded on demand by getString, and any other non-zero value
     * is loaded only while its packetLoaded entry is true.
     */
    public static byte[] packetFlags = new byte[] { 1, 1, 0, 0, 0, 0 };
    /**
     * For packets whose flag is not 1, true keeps the packet loaded across loadPackets and false
     * lets loadPackets drop its strings.
     */
    public static boolean[] packetLoaded = new boolean[HG.packetNames.length];
    /**
     * Decoded strings per packet; null means not loaded, and an empty array marks a packet whose
     * data was shorter than its header promised.
     */
    public static String[][] packetStrings = new String[HG.packetNames.length][];
    /**
     * Raw bytes of the packet being decoded; set only inside loadPacket while decodeString runs,
     * and cleared again in its finally block.
     */
    public static byte[] packetData;
    /**
     * Read from "/ldf": 0 means no language data (selectLanguage fails and decodeString returns a
     * placeholder), 1 uses the default name, 2 uses the given locale directly, 3 maps the locale
     * through langPairs.
     */
    public static byte langMode = 0;
    public static String defaultLang = "";
    /**
     * Locale to language-name pairs, filled only in mode 3; a locale with no pair leaves
     * currentLang unchanged.
     */
    public static String[][] langPairs = null;
    /**
     * Prefix of the packet resource names; loadPacket falls back to defaultLang when it is null.
     */
    public static String currentLang = "";
    // Four ints per item: text id, argument, item type, extra value
    public static int[][] screenScripts = new int[][]{
        { 0, -1, 11, -1, 71, 17, 101, -1, 66, 67, 102, -1, 78, 70, 102, -1, 72, 7, 101, -1, 81, 6, 101, -1, 64, 11, 102, -1 },
        { 71, -1, 10, -1, 67, 41, 102, -1, 71, 2, 101, -1, 103, 68, 102, -1 },
        { 71, -1, 10, -1, 84, -1, 151, -1, -1, 64, 1, 0, -1, 2, 2, 1 },
        { 78, -1, 10, -1, -1, 3, 153, 0, -1, 1027, 1, 3 },
        { 78, -1, 10, -1, 79, -1, 151, 0, -1, 53, 1, 0, -1, 2, 2, 1 },
        { 85, -1, 10, -1, -1, 15, 1, 0, -1, 16, 2, 2 },
        { 81, -1, 10, -1, 81, -1, 151, -1, -1, 1, 153, 0, -1, -1, 155, 10 },
        { 72, -1, 10, -1, 74, 8, 101, -1, 73, 9, 101, -1, 76, 10, 101, -1 },
        { 74, -1, 10, -1, 75, -1, 151, -1, -1, -1, 155, 20 },
        { 73, -1, 10, -1, -1, 2, 153, -1, -1, -1, 155, 20 },
        { 76, -1, 10, -1, 77, -1, 151, -1, -1, -1, 155, 10 },
        {  },
        { -1, -1, 10, -1, 67, 7, 102, -1, 60, 15, 101, -1, 72, 7, 101, -1, 67, 7, 2, -1 },
        {  },
        { -1, -1, 12, -1, 0, -1, 151, 12, -1, 12, 1, -1, -1, 12, 3, -1, -1, 3075, 2, -1 },
        { 97, -1, 11, -1, 98, -1, 151, -1, -1, 13, 1, 0, -1, 2, 2, 1 },
        {  },
        { 101, 1, 101, -1, 83, 18, 101, -1 },
        { 83, -1, 10, -1, 104, 65, 102, -1, 102, 19, 101, 3, 65, 19, 101, 4 },
        { 83, -1, 10, -1, 96, 65, 102, -1, 61, 66, 102, -1 }
    };
    /**
     * While true, command 3 pushes the current screen before moving; while false it clears the
     * history instead, so a menu entered from the game starts with no back step.
     */
    public static boolean pushEnabled = true;
    /**
     * Index of the shown row of screenScripts, or -1 when no menu is shown, in which case
     * paintItems draws nothing.
     */
    public static int currentScreen = -1;
    /**
     * Selected item as an index into the screen's four-int items, not a count of interactive
     * items; loadScreen sets it to the first item typed 100 to 199.
     */
    public static int cursorIndex = 0;
    /**
     * First and last item indices with a type from 100 to 199, or -1 when the screen has none;
     * paintScrollArrows compares cursorIndex against them.
     */
    public static int firstSelectable = 0;
    public static int lastSelectable = 0;
    /**
     * Set when the cursor wraps from one end to the other, so the next clampScroll jumps straight
     * to its target instead of easing.
     */
    public static boolean wrapped = false;
    /**
     * Starts at 8 for each screen and is set, or-ed or masked by script items of type 5, 6 and 7.
     */
    public static int styleFlags = 0;
    /**
     * Holds triples pushed as screen, cursor, scroll and popped in the reverse order by
     * popHistory.
     */
    public static Stack historyStack = new Stack();
    /**
     * Per-item label text, filled in loadScreen for every item that is not a text block.
     */
    public static String[] itemLabels = null;
    /**
     * Wrapped lines for text items (types 50 and 151 to 153), indexed by the order of those items
     * on the screen, not by item index.
     */
    public static String[][] itemLines = null;
    /**
     * Number of four-int items on the current screen; an empty script gives 0.
     */
    public static int itemCount = 0;
    /**
     * Checkbox states in the order of the type 103 items: 1 checked, 2 unchecked; the array is
     * reused when the next screen has the same checkbox count.
     */
    public static byte[] itemChecked;
    /**
     * Vertical scroll of the text area, 0 at the top and negative further down, held within
     * -(contentHeight - textHeight) to 0 by clampScroll and setScrollOffset.
     */
    public static int scrollY = 0;
    /**
     * Summed height of all items, as measured by layoutItems.
     */
    public static int contentHeight = 0;
    /**
     * Content frame from updateScreenLayout; loadScreen derives the inner text rectangle (textX to
     * textHeight) from it.
     */
    public static int contentTop = 0;
    public static int leftMargin = 0;
    public static int contentWidth = 0;
    public static int viewHeight = 0;
    /**
     * Text rectangle that items are clipped to and scrolled within; every item position is
     * measured from textY.
     */
    public static int textX = 0;
    public static int textY = 0;
    public static int textWidth = 0;
    public static int textHeight = 0;
    /**
     * Command ids passed to handleCommand for the centre, left and right soft keys, or -1 for
     * none.
     */
    public static int centreCmdIndex = -1;
    public static int leftCmdIndex = -1;
    public static int rightCmdIndex = -1;
    /**
     * Frame of sprite 2 drawn for each soft key when that sprite is loaded; -1 hides that key.
     */
    public static int leftKeyFrame = -1;
    public static int rightKeyFrame = -1;
    /**
     * Soft key captions drawn with font 1 when sprite 2 is not loaded.
     */
    public static String leftCmdText = null;
    public static String rightCmdText = null;
    /**
     * Navigation hints rebuilt by each paintItems pass and read by moveSelectionDown and
     * moveSelectionUp to step past text items.
     */
    public static boolean hasNextSelectable = false;
    public static boolean hasPrevSelectable = false;
    public static boolean seenSelectable = false;
    public static int lastSelectableIdx = 0;
    public static int nextSelectableIdx = -1;
    public static int prevSelectableIdx = -1;
    /**
     * Seven bytes kept in record store 1; isFlagSet reads them, and command 15 saves them while
     * command 16 reloads them.
     */
    private static byte[] progressFlags = new byte[7];
    /**
     * Current clip rectangle in both edge form and size form; drawSprite culls and trims frames
     * against the edges.
     */
    public static int clipY;
    public static int clipX;
    public static int clipRight;
    public static int clipBottom;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * True when the clip covers the whole screen, which lets drawSprite skip trimming each frame.
     */
    public static boolean clipFull = false;
    // Ten shorts per sprite: resource id, columns, rows, anchor, frame width, frame height,
    // offset x, offset y, (unused here), load flag
    public static short[] spriteData = new short[] { 0, 1, 1, 17, 0, 0, 0, 0, 2, 0, 1, 4, 1, 20, 0, 0, 0, 0, 2, 0, 2, 5, 1, 20, 0, 0, 0, 0, 2, 0, 3, 4, 1, 3, 0, 0, 0, 0, 2, 0, -1, 3, 3, 20, 0, 0, 0, 0, 2, 0, -1, 3, 3, 20, 0, 0, 0, 0, 2, 0, -1, 3, 3, 20, 0, 0, 0, 0, 2, 0, 103, 5, 1, 20, 0, 0, 0, 0, 2, 0, 104, 4, 1, 20, 0, 0, 0, 0, 2, 0, -1, 1, 1, 20, 0, 0, 0, 0, 2, 0, -1, 3, 3, 20, 0, 0, 0, 0, 3, 0, 201, 1, 1, 20, 0, 0, 0, 0, 3, 0, 202, 3, 2, 20, 0, 0, 0, 0, 3, 0, 203, 1, 1, 20, 0, 0, 0, 0, 3, 0, 500, 1, 1, 20, 0, 0, 0, 0, 6, 0, 501, 1, 1, 20, 0, 0, 0, 0, 6, 0, 502, 1, 1, 20, 0, 0, 0, 0, 6, 0, 503, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, 900, 1, 1, 20, 0, 0, 0, 0, 7, 0, 901, 1, 1, 20, 0, 0, 0, 0, 7, 0, 902, 1, 1, 20, 0, 0, 0, 0, 7, 0, 903, 3, 1, 20, 0, 0, 0, 0, 7, 0, 904, 3, 1, 20, 0, 0, 0, 0, 7, 0, 905, 1, 1, 20, 0, 0, 0, 0, 7, 0, 906, 1, 1, 20, 0, 0, 0, 0, 7, 0, 907, 1, 1, 20, 0, 0, 0, 0, 7, 0, 908, 1, 1, 20, 0, 0, 0, 0, 7, 0, 909, 4, 1, 20, 0, 0, 0, 0, 7, 0, 910, 10, 1, 20, 0, 0, 0, 0, 7, 0, 911, 2, 1, 20, 0, 0, 0, 0, 7, 0 };
    /**
     * One image slot for every ten shorts of spriteData; loadSprites fills the slots whose load
     * flag is 1.
     */
    public static Image[] spriteImages = new Image[HG.spriteData.length / 10];
    /**
     * Singletons set by the constructor; the static methods reach the canvas and the MIDlet
     * through them.
     */
    public static GameView view = null;
    public static HG instance = null;
    
    /**
     * Opens a resource relative to the MIDlet class and turns a missing resource into a
     * NullPointerException, so callers' catch-all blocks treat it like any read error; HG.instance
     * must already be set.
     */
    public static final DataInputStream openResource(final String filename) throws NullPointerException {
        DataInputStream res = null;
        try {
            final InputStream stream;
            if ((stream = HG.instance.getClass().getResourceAsStream(filename)) != null) {
                res = new DataInputStream(stream);
            }
        }
        catch (Exception ex) {}
        if (res == null) {
            throw new NullPointerException();
        }
        return res;
    }
    
    // Splits text into lines fitting the given width; indent is a number of leading spaces
    public static final String[] wrapText(String text, final Font font, int width, final int indent) {
        // lineWidth is the pixel width of the line being built, and result collects finished lines
        // joined by newlines; lineCount counts those newlines and later sizes the output array.
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String result = "";
        // Each indent space takes its own width off the available line width, because the padding
        // is added after wrapping.
        if (indent > 0) {
            width -= indent * font.charWidth(' ');
        }
        // Each pass takes one word from the front of text, up to and including the earliest break
        // character, or the whole rest when no break character is left.
        while (text.length() > 0) {
            int breakPos = text.length();
            for (int i = 0; i < HG.breakChars.length; ++i) {
                final int indexOf;
                if ((indexOf = text.indexOf(HG.breakChars[i])) < breakPos && indexOf != -1) {
                    breakPos = indexOf;
                }
            }
            String word;
            if (breakPos == text.length()) {
                word = text.substring(0, breakPos);
                text = "";
            }
            else {
                word = text.substring(0, breakPos + 1);
                text = text.substring(breakPos + 1, text.length());
            }
            int wordWidth;
            // A one-character word such as a lone space is measured untrimmed; longer words are
            // measured without their trailing break, and spaceWidth adds the space width back only
            // to the running line width.
            if (word.length() <= 1) {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            }
            else {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }
            int spaceWidth = 0;
            if (word.trim().length() != word.length()) {
                spaceWidth = font.charWidth(' ');
            }
            // The word joins the current line while the line still has room and holds no newline;
            // a word ending in a newline then flushes the line at once.
            if (lineWidth + wordWidth < width && line.indexOf('\n') == -1) {
                line = line + word;
                lineWidth += wordWidth + spaceWidth;
                if (word.indexOf('\n') == word.length() - 1) {
                    result = result + line;
                    line = "";
                    ++lineCount;
                    lineWidth = 0;
                }
            }
            else {
                int splitPos = 0;
                // Taken when the word alone is wider than a full line. Each loop pass cuts off the
                // head that fits: at the last hyphen character, else the last punctuation mark,
                // else the last fitting character. The head goes to the line and the rest becomes
                // the new word. With 6-pixel characters, width 30 and an empty line, "abc-defgh"
                // gives "abc-", then the 30-pixel "defgh" gives "def", leaving "gh".
                if (wordWidth > width) {
                    // The word alone is too wide: cut it at a separator, a punctuation mark or the last fitting char
                    while (word.length() - 1 > 0) {
                        final int startWidth = lineWidth;
                        boolean found = false;
                        // This scan adds character widths to lineWidth while they fit and
                        // remembers the position just after the last hyphen character; splitPos is
                        // one past the cut, since the head is substring(0, splitPos - 1).
                        for (int c = 0; lineWidth + font.charWidth(word.charAt(c)) < width && c < word.length(); ++c) {
                            lineWidth += font.charWidth(word.charAt(c));
                            for (int k = 0; k < HG.hyphenChars.length; ++k) {
                                if (HG.hyphenChars[k] == word.charAt(c)) {
                                    splitPos = c + 2;
                                    found = true;
                                }
                            }
                        }
                        if (!found) {
                            int w = startWidth;
                            for (int c = splitPos; w + font.charWidth(word.charAt(c)) < width && c < word.length(); ++c) {
                                w += font.charWidth(word.charAt(c));
                                for (int k = 0; k < HG.punctuationChars.length; ++k) {
                                    if (HG.punctuationChars[k] == word.charAt(c)) {
                                        splitPos = c + 2;
                                        found = true;
                                    }
                                }
                            }
                        }
                        if (!found) {
                            for (int w = startWidth; w + font.charWidth(word.charAt(splitPos)) < width && splitPos < word.length(); w += font.charWidth(word.charAt(splitPos)), ++splitPos) {}
                        }
                        if (splitPos > 1) {
                            line = line + word.substring(0, splitPos - 1);
                            word = word.substring(splitPos - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        // Once the rest fits on a line, the built line is emitted and the rest
                        // starts the next line; otherwise the line is emitted and the loop cuts
                        // the rest again.
                        if (wordWidth < width) {
                            if (line.indexOf('\n') == 0) {
                                ++lineCount;
                            }
                            result = result + line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                result = result + '\n';
                            }
                            line = word;
                            lineWidth = wordWidth + spaceWidth;
                            ++lineCount;
                            break;
                        }
                        if (line.indexOf('\n') == 0) {
                            ++lineCount;
                        }
                        result = result + line;
                        if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                            result = result + '\n';
                        }
                        line = "";
                        ++lineCount;
                        lineWidth = 0;
                        splitPos = 0;
                    }
                }
                else {
                    // A word that fits on an empty line but not on this one closes the current
                    // line. The newline is added only when neither side already supplies one, and
                    // lineCount follows the same newline bookkeeping.
                    if (line.length() > 0) {
                        result = result + line;
                        if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            result = result + '\n';
                        }
                        if (word.indexOf('\n') != 0 || text.indexOf('\n') == 0 && word.indexOf('\n') == 0 || line.indexOf('\n') != -1) {
                            ++lineCount;
                        }
                    }
                    line = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }
            // The last word ends the input, so whatever line is still open is appended without a
            // trailing newline.
            if (text.length() == 0 && word.length() > 0) {
                result = result + line;
            }
        }
        // The joined result is split at newlines into lineCount + 1 slots, each trimmed and
        // prefixed with the indent padding. Wrapping "ab cd" with 6-pixel characters and width 20
        // leaves "ab \ncd" and one counted newline, which gives {"ab", "cd"}.
        final String[] lines = new String[lineCount + 1];
        String padding = "";
        if (indent > 0) {
            for (int i = 0; i < indent; ++i) {
                padding = padding + ' ';
            }
        }
        int newline = 0;
        int n;
        for (n = 0; newline != -1 && lineCount + 1 != n; ++n) {
            String part;
            if ((newline = result.indexOf("\n")) == -1) {
                part = result.substring(0, result.length());
            }
            else {
                part = result.substring(0, newline);
            }
            lines[n] = part.trim();
            if (indent > 0) {
                lines[n] = padding + lines[n];
            }
            if (newline >= result.length() || newline == -1) {
                result = "";
                break;
            }
            result = result.substring(newline + 1, result.length());
        }
        if (lineCount > 0 && result.length() > 0) {
            if (indent > 0) {
                lines[n] = padding + result;
            }
            else {
                lines[n] = result;
            }
        }
        return lines;
    }
    
    /**
     * Returns a value from min to max inclusive, swapping reversed bounds; clearing the sign bit
     * keeps the remainder non-negative. randomRange(5, 2) becomes 2 + r % 4, so it returns 2 to 5.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            final int tmp = min;
            min = max;
            max = tmp;
        }
        return min + (HG.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }
    
    /**
     * Returns a value from 0 to bound - 1, or 0 when bound is zero or negative.
     */
    public static final int randomBelow(final int bound) {
        return (bound <= 0) ? 0 : ((HG.random.nextInt() & Integer.MAX_VALUE) % bound);
    }
    
    /**
     * Reads resource "c" as an int count followed by that many ints; the constructor stores the
     * result as GameView.colors. A missing resource returns null, and a short one returns the
     * array with the unread entries left at 0.
     */
    public final int[] loadIntTable() {
        int[] out = null;
        DataInputStream s = null;
        try {
            s = new DataInputStream(openResource("c"));
            out = new int[this.recordCount = s.readInt()];
            for (int i = 0; i < this.recordCount; ++i) {
                out[i] = s.readInt();
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                s.close();
            }
            catch (Exception ex) {}
        }
        return out;
    }
    
    /**
     * Starts all three slots at the default font and replaces them from resource "f": a short
     * count, then one style short per font. Bit 0 selects monospace, else bit 2 proportional; bit
     * 4 small, else bit 5 large; bits 6, 7 and 8 add bold, italic and underline. Style 0x50 sets
     * bits 4 and 6, giving a small bold system font. Slots the resource does not reach keep the
     * default font.
     */
    public static final Font[] loadFonts() {
        final Font[] out = new Font[3];
        for (int i = 0; i < 3; ++i) {
            out[i] = Font.getDefaultFont();
        }
        DataInputStream s = null;
        try {
            s = new DataInputStream(openResource("f"));
            for (short size = s.readShort(), fnum = 0; fnum < size; ++fnum) {
                final short style = s.readShort();
                int fontface = Font.FACE_SYSTEM;
                int fontsize = Font.SIZE_MEDIUM;
                int fontstyle = Font.STYLE_PLAIN;
                if ((style >> 0 & 0x1) == 0x1) {
                    fontface = Font.FACE_MONOSPACE;
                }
                else if ((style >> 2 & 0x1) == 0x1) {
                    fontface = Font.FACE_PROPORTIONAL;
                }
                if ((style >> 4 & 0x1) == 0x1) {
                    fontsize = Font.SIZE_SMALL;
                }
                else if ((style >> 5 & 0x1) == 0x1) {
                    fontsize = Font.SIZE_LARGE;
                }
                if ((style >> 6 & 0x1) == 0x1) {
                    fontstyle = Font.STYLE_BOLD;
                }
                if ((style >> 7 & 0x1) == 0x1) {
                    fontstyle |= Font.STYLE_ITALIC;
                }
                if ((style >> 8 & 0x1) == 0x1) {
                    fontstyle |= Font.STYLE_UNDERLINED;
                }
                out[fnum] = Font.getFont(fontface, fontstyle, fontsize);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                s.close();
            }
            catch (Exception ex) {}
        }
        return out;
    }
    
    /**
     * Opens the store "RECSTR<n>" without creating it; any exception, including a missing store,
     * reports false.
     */
    public static final boolean recordStoreExists(final int recIndex) {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("RECSTR" + recIndex, false);
        }
        catch (Exception e) {
            return false;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return true;
    }
    
    /**
     * Deletes record 1 when it is the only record, then closes and deletes the whole store; errors
     * are swallowed.
     */
    public static final void deleteRecordStore(final int recIndex) {
        if (!recordStoreExists(recIndex)) {
            return;
        }
        try {
            final RecordStore rs = RecordStore.openRecordStore("RECSTR" + recIndex, false);
            if (rs.getNumRecords() == 1) {
                rs.deleteRecord(1);
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + recIndex);
        }
        catch (Exception e) {}
    }
    
    /**
     * Returns record 1 of the store, or null with recordStatus -1 when the store or record cannot
     * be read.
     */
    public static final byte[] readRecord(final int recIndex) {
        HG.recordStatus = -1;
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RECSTR" + recIndex, false);
            data = rs.getRecord(1);
            HG.recordStatus = 0;
        }
        catch (Exception e) {
            data = null;
            HG.recordStatus = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return data;
    }
    
    /**
     * Creates the store if needed. An empty store first gets a one-byte record so that record 1
     * exists for setRecord. The write is refused with status -2 unless the store reports at least
     * twice the data length free. If the placeholder was added but the real data never replaced
     * it, new_rec stays true and the new store is deleted again after closing.
     */
    public static final int writeRecord(final int recIndex, final byte[] data) {
        HG.recordStatus = 0;
        RecordStore rs = null;
        boolean new_rec = false;
        try {
            rs = RecordStore.openRecordStore("RECSTR" + recIndex, true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, 1);
                new_rec = true;
            }
            if (rs.getSizeAvailable() < data.length * 2) {
                HG.recordStatus = -2;
            }
            else {
                rs.setRecord(1, data, 0, data.length);
                new_rec = false;
            }
        }
        catch (RecordStoreNotFoundException e) {
            HG.recordStatus = -2;
        }
        catch (Exception e2) {
            HG.recordStatus = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
                // A store created only for this failed write is removed again
                if (new_rec) {
                    deleteRecordStore(recIndex);
                }
            }
            catch (Exception ex) {}
        }
        return HG.recordStatus;
    }
    
    /**
     * Empties the shared output buffer for a fresh write, creating it and its DataOutputStream on
     * first use.
     */
    public static final void resetOutput() {
        if (HG.byteOut == null) {
            HG.byteOut = new ByteArrayOutputStream();
        }
        else {
            HG.byteOut.reset();
        }
        if (HG.dataOut == null) {
            HG.dataOut = new DataOutputStream(HG.byteOut);
        }
    }
    
    /**
     * Writes the buffered bytes as the record of store recIndex; an empty or never-created buffer
     * writes nothing.
     */
    public static final void saveOutput(final int recIndex) {
        final byte[] data;
        if (HG.byteOut != null && (data = HG.byteOut.toByteArray()).length > 0) {
            writeRecord(recIndex, data);
        }
    }
    
    /**
     * Resets the output buffer, then exposes the stored record through byteIn and dataIn when it
     * can be read.
     */
    public static final void openInput(final int recIndex) {
        resetOutput();
        final byte[] data;
        if ((data = readRecord(recIndex)) != null) {
            HG.byteIn = new ByteArrayInputStream(data);
            HG.dataIn = new DataInputStream(HG.byteIn);
        }
    }
    
    /**
     * Reads "/ldf": one ignored byte, the mode byte, then a length byte and the default language
     * name. In mode 3 a count byte follows with that many pairs of length-prefixed key and value
     * strings. It returns 0 on success and -1 if the resource is missing or a read fails; an Error
     * is rethrown after the stream is closed.
     */
    public static final int loadLanguageInfo() {
        InputStream in;
        try {
            in = HG.instance.getClass().getResourceAsStream("/ldf");
        }
        catch (Exception e) {
            return -1;
        }
        if (in == null) {
            return -1;
        }
        try {
            in.read();
            HG.langMode = (byte)in.read();
            // Lengths are read as signed bytes, so names are limited to 127 bytes; a larger value
            // becomes negative and the array allocation fails into the -1 path.
            final byte[] name = new byte[(byte)in.read()];
            in.read(name);
            HG.defaultLang = new String(name);
            if (HG.langMode == 3) {
                final byte count = (byte)in.read();
                HG.langPairs = new String[count][2];
                for (int i = 0; i < count; ++i) {
                    final byte[] key = new byte[(byte)in.read()];
                    in.read(key);
                    HG.langPairs[i][0] = new String(key);
                    final byte[] value = new byte[(byte)in.read()];
                    in.read(value);
                    HG.langPairs[i][1] = new String(value);
                }
            }
        }
        catch (Exception e) {
            try {
                in.close();
            }
            catch (Exception e2) {}
            return -1;
        }
        catch (Error err) {
            try {
                in.close();
            }
            catch (Exception e2) {
                return -1;
            }
            throw err;
        }
        try {
            in.close();
            return 0;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Picks currentLang according to langMode and then loads the packets for it; mode 0 returns -1
     * without loading anything. Mode 3 uses the first pair whose key equals the locale exactly.
     */
    public static final int selectLanguage(final String locale) {
        int res = 0;
        switch (HG.langMode) {
            case 0: {
                res = -1;
                break;
            }
            case 1: {
                HG.currentLang = HG.defaultLang;
                break;
            }
            case 2: {
                HG.currentLang = locale;
                break;
            }
            case 3: {
                boolean searching = true;
                for (int i = 0; i < HG.langPairs.length && searching; ++i) {
                    if (HG.langPairs[i][0].compareTo(locale) == 0) {
                        HG.currentLang = HG.langPairs[i][1];
                        searching = false;
                    }
                }
                break;
            }
        }
        if (res != -1) {
            res = loadPackets();
        }
        return res;
    }
    
    /**
     * Walks every packet: unloaded packets are loaded when their flag requires it, and loaded
     * packets that are neither flag 1 nor marked in packetLoaded are dropped. It stops with -1 at
     * the first failed load and returns 0 otherwise.
     */
    public static final int loadPackets() {
        for (int i = 0; i < HG.packetNames.length; ++i) {
            if (HG.packetStrings[i] == null) {
                if ((HG.packetFlags[i] == 1 || HG.packetFlags[i] != 0 && HG.packetLoaded[i]) && loadPacket(i) == -1) {
                    return -1;
                }
            }
            else if (HG.packetFlags[i] != 1 && !HG.packetLoaded[i]) {
                HG.packetStrings[i] = null;
            }
        }
        return 0;
    }
    
    /**
     * Loads packet resource "/<lang>.<name>.lng" (for example "/en.PACKET_01.lng" in English). Two
     * little-endian header bytes give the total size including the header, so bytes 0x10, 0x00
     * mean 14 data bytes follow. Data byte 0 is the encoding and bytes 1 and 2 are the
     * little-endian string count; decodeString reads every string while packetData points at this
     * data.
     */
    public static final int loadPacket(final int packet) {
        InputStream in = null;
        int res = 0;
        try {
            if (HG.currentLang == null) {
                HG.currentLang = HG.defaultLang;
            }
            final String path = "/" + HG.currentLang + "." + HG.packetNames[packet] + "." + "lng";
            if ((in = HG.instance.getClass().getResourceAsStream(path)) == null) {
                res = -1;
            }
            else {
                final byte[] header = new byte[2];
                in.read(header, 0, 2);
                final int size;
                if ((size = ((header[1] & 0xFF) << 8 | header[0] & 0xFF) - 2) < 0) {
                    res = -1;
                }
                else {
                    final byte[] data = new byte[size];
                    // A read that returns fewer bytes than the header promised leaves the packet
                    // as an empty array, which getString then treats as loaded with no strings.
                    if (in.read(data) != size) {
                        HG.packetStrings[packet] = new String[0];
                        res = -1;
                    }
                    else {
                        final int count = (data[2] & 0xFF) << 8 | data[1] & 0xFF;
                        HG.packetData = data;
                        HG.packetStrings[packet] = new String[count];
                        for (int i = 0; i < count; ++i) {
                            HG.packetStrings[packet][i] = decodeString(i);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            res = -1;
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {}
            HG.packetData = null;
        }
        return res;
    }
    
    // Reads string number index from packetData; the first byte selects the encoding
    public static final String decodeString(int index) {
        String s = "";
        if (HG.langMode == 0) {
            return "null_3";
        }
        ++index;
        final int off;
        if ((off = index * 2) >= 0 && off < HG.packetData.length) {
            final int end = (HG.packetData[off + 4] & 0xFF) << 8 | HG.packetData[off + 3] & 0xFF;
            final int start;
            if ((start = (HG.packetData[off + 2] & 0xFF) << 8 | HG.packetData[off + 1] & 0xFF) >= HG.packetData.length) {
                return "";
            }
            final byte[] bytes = new byte[end - start];
            System.arraycopy(HG.packetData, start, bytes, 0, bytes.length);
            // Encoding 0 decodes one byte per char with the platform default charset, 1 joins
            // little-endian byte pairs into chars, and 2 prefixes a big-endian length so readUTF
            // can decode modified UTF-8. Every encoding turns carriage returns into newlines, the
            // line break that wrapText understands.
            switch (HG.packetData[0]) {
                case 0: {
                    s = new String(bytes, 0, bytes.length).replace('\r', '\n');
                    break;
                }
                case 1: {
                    final StringBuffer buffer = new StringBuffer(bytes.length / 2);
                    for (int i = 0; i < bytes.length - 1; i += 2) {
                        buffer.append((char)((bytes[i + 1] & 0xFF) << 8 | bytes[i] & 0xFF));
                    }
                    s = buffer.toString().replace('\r', '\n');
                    break;
                }
                case 2: {
                    final byte[] utf = new byte[bytes.length + 2];
                    utf[0] = (byte)(bytes.length >>> 8);
                    utf[1] = (byte)bytes.length;
                    System.arraycopy(bytes, 0, utf, 2, bytes.length);
                    try {
                        s = new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
                    }
                    catch (Exception e) {}
                    break;
                }
            }
            return s;
        }
        return "";
    }
    
    /**
     * A string id carries the string index in its low 16 bits and the packet in bits 16 to 23, so
     * 0x010005 is string 5 of packet 1. An unloaded flag-4 packet is loaded on first use and the
     * lookup repeats once it exists; anything else missing gives an empty string.
     */
    public static final String getString(final int combined) {
        String s = "";
        final int item = combined & 0xFFFF;
        final int packet = (combined & 0xFF0000) >> 16;
        if (HG.packetStrings != null && packet >= 0 && packet < HG.packetStrings.length) {
            if (HG.packetStrings[packet] == null) {
                if (HG.packetFlags[packet] == 4) {
                    loadPacket(packet);
                    if (HG.packetStrings[packet] != null) {
                        s = getString(combined);
                    }
                }
            }
            else if (item >= 0 && item < HG.packetStrings[packet].length && HG.packetStrings[packet][item] != null) {
                s = HG.packetStrings[packet][item];
            }
        }
        return s;
    }
    
    /**
     * Sets the content frame below the height of sprite 0 plus 21 pixels and above the soft key
     * sprite height plus 2, with a 5-pixel margin scaled by GameView's factor. It then rewrites
     * entries of screenScripts by offset (item * 4 + field) to match the enabled game modes. These
     * edits stay in the shared array, so they also hold on later visits. A type of -1 hides an
     * item.
     */
    public static final void updateScreenLayout(final int screenIndex) {
        HG.contentTop = HG.spriteData[5];
        HG.contentTop += 20;
        ++HG.contentTop;
        HG.leftMargin = 5 * GameView.scaleFactor / GameView.scaleDivisor;
        HG.contentWidth = GameView.width - 5 * GameView.scaleFactor / GameView.scaleDivisor;
        HG.viewHeight = GameView.height;
        HG.viewHeight -= HG.spriteData[25] + 2;
        switch (screenIndex) {
            // Main menu: item 2 is hidden without extras and item 3 is hidden without bonus or any
            // mode. Without a start screen, item 1 leads straight to the only enabled mode, either
            // command 68, command 64 for a new career, or screen 1 with its item 3 hidden. With no
            // mode enabled it is hidden.
            case 0: {
                if (!GameView.extrasEnabled) {
                    screenScripts[0][10] = -1;
                }
                if (!GameView.bonusEnabled || !GameView.quickGameEnabled && !GameView.careerEnabled) {
                    screenScripts[0][14] = -1;
                }
                if (!GameView.startScreenEnabled) {
                    screenScripts[0][5] = 1;
                    if (GameView.quickGameEnabled && !GameView.careerEnabled) {
                        screenScripts[0][6] = 102;
                        screenScripts[0][5] = 68;
                    }
                    if (!GameView.quickGameEnabled && GameView.careerEnabled) {
                        if (GameView.savedLevel == 0) {
                            screenScripts[0][6] = 102;
                            screenScripts[0][5] = 64;
                        }
                        else {
                            screenScripts[0][6] = 101;
                            screenScripts[0][5] = 1;
                            screenScripts[1][14] = -1;
                        }
                    }
                    if (!GameView.quickGameEnabled && !GameView.careerEnabled) {
                        screenScripts[0][6] = -1;
                        return;
                    }
                    break;
                }
                if (!GameView.quickGameEnabled && !GameView.careerEnabled) {
                    screenScripts[0][5] = 18;
                    return;
                }
                break;
            }
            // With no saved level, screen 1 hides its continue entry (item 1) and item 2 starts a
            // new career with command 64; otherwise item 1 is a command and item 2 links to screen
            // 2.
            case 1: {
                if (GameView.savedLevel == 0) {
                    screenScripts[1][6] = -1;
                    screenScripts[1][10] = 102;
                    screenScripts[1][9] = 64;
                    return;
                }
                screenScripts[1][6] = 102;
                screenScripts[1][10] = 101;
                screenScripts[1][9] = 2;
                return;
            }
            case 17: {
                if (GameView.quickGameEnabled && !GameView.careerEnabled) {
                    screenScripts[17][2] = 102;
                    screenScripts[17][1] = 68;
                }
                if (!GameView.quickGameEnabled && GameView.careerEnabled) {
                    if (GameView.savedLevel == 0) {
                        screenScripts[17][2] = 102;
                        screenScripts[17][1] = 64;
                        return;
                    }
                    screenScripts[17][2] = 101;
                    screenScripts[17][1] = 1;
                    screenScripts[1][14] = -1;
                }
                break;
            }
            case 18: {
                GameView.playerCount = 2;
                return;
            }
            // Runs while cursorIndex still holds the selection made on screen 18, because
            // loadScreen resets the cursor only after this call; choosing item 2 there, whose
            // extra is 3, sets three players.
            case 19: {
                GameView.playerCount = (byte)screenScripts[18][(HG.cursorIndex << 2) + 3];
                return;
            }
        }
    }
    
    /**
     * Clears the whole screen to colour 0, draws sprite 0 at the top centre, then the items and
     * the soft keys with scroll arrows.
     */
    public static final void paintScreen(final Graphics g, final int screenIndex) {
        setClipRect(g, 0, 0, GameView.width, GameView.height);
        g.setColor(GameView.colors[0]);
        g.fillRect(0, 0, GameView.width, GameView.height);
        drawSprite(g, GameView.width / 2, 10, 0, 0);
        paintItems(g);
        paintScrollArrows(g, false, true);
    }
    
    // Returns the height of an item; with a null Graphics only the height is computed
    public static final int paintItem(final Graphics g, final int type, final String text, final int resIndex, final int y, final boolean isSelected, final int argument, final int extra) {
        // Heights: types 12 and 13 only reset the clip and take 0; 50 and 151 to 153 take their
        // wrapped line count times the font 2 height plus 5; 100 to 103 take the sprite 1 frame
        // height (or the font 1 height) plus 5; 154 takes the frame height of sprite argument; 155
        // is a blank gap of extra pixels. Three 12-pixel lines make a 41-pixel item.
        int res = 0;
        int iY = y + 1;
        switch (type) {
            case 12:
            case 13: {
                if (g != null) {
                    setClipRect(g, 0, 0, GameView.width, GameView.height);
                    setClipRect(g, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
                }
                break;
            }
            case 50: {
                final String[] lines;
                if ((lines = HG.itemLines[resIndex]) != null) {
                    final int count = lines.length;
                    final int lineHeight = fontHeight(2);
                    res = lineHeight * count + 5;
                    if (g != null) {
                        for (int i = 0; i < count; ++i) {
                            // Lines are drawn only if they overlap the text area vertically, so a
                            // long block costs nothing outside the view.
                            if (iY + lineHeight > HG.textY && iY < HG.textY + HG.textHeight) {
                                drawText(g, HG.textX + 1, iY, lines[i], 2, 0, 3, GameView.colors[2], GameView.colors[3]);
                            }
                            iY += lineHeight;
                        }
                    }
                }
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103: {
                final int fntheight = fontHeight(1);
                if (HG.spriteImages[1] != null) {
                    res = HG.spriteData[15];
                }
                else {
                    res = fntheight;
                }
                if (g != null) {
                    int align = 3;
                    int fnt = 0;
                    // Colours 6 and 7 serve the selected entry and 4 and 5 the others; while key
                    // 65 is held the selected entry's shadow colour becomes 16776960.
                    int col = GameView.colors[isSelected ? 6 : 4];
                    final int col_shad = GameView.colors[isSelected ? 7 : 5];
                    final int labelY = iY + (res - fntheight >> 1);
                    int indentX = 1;
                    final boolean shadowing = isSelected && GameView.isKeyDown(65);
                    switch (type) {
                        case 100: {
                            col = (isSelected ? GameView.colors[6] : GameView.colors[8]);
                            fnt = 1;
                            align = 0;
                            break;
                        }
                        case 101:
                        case 102: {
                            fnt = 1;
                            align = (isSelected ? 3 : 1);
                            break;
                        }
                        case 103: {
                            indentX = HG.spriteData[14] + 4;
                            align = (isSelected ? 3 : 1);
                            break;
                        }
                    }
                    final int flags = (fnt == 1) ? 276 : 273;
                    // The selected entry gets a full-width bar in colour 15 one pixel above its
                    // label, then its label is drawn through widget slot 1 while other labels use
                    // slot 0; the clip is narrowed past indentX so checkbox labels start after the
                    // box.
                    if (isSelected) {
                        setClipRect(g, 0, 0, GameView.width, GameView.height);
                        setClipRect(g, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
                        final int barHeight = fontHeight(1);
                        g.setColor(GameView.colors[15]);
                        g.fillRect(0, iY - 1, GameView.width, barHeight + 2);
                        setClipRect(g, HG.textX + indentX - 1, HG.textY, HG.textWidth - indentX + 1, HG.textHeight);
                        HG.view.setWidgetRect(1, HG.textX + indentX, labelY, HG.textWidth - indentX, res, flags);
                        HG.view.drawWidgetText(text, 1, 1, g, align, col, shadowing ? 16776960 : col_shad);
                    }
                    else {
                        HG.view.setWidgetRect(0, HG.textX + indentX, labelY, HG.textWidth - indentX, res, flags);
                        HG.view.drawWidgetText(text, 0, 1, g, align, col, col_shad);
                    }
                    switch (type) {
                        // Checkbox frames of sprite 1 stack on the same spot: frame 0 for the
                        // cursor, 1 for a checked state (itemChecked equal to 1) and 2 while the
                        // select key is held.
                        case 103: {
                            setClipRect(g, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
                            if (isSelected) {
                                drawSprite(g, HG.textX, iY, 1, 0);
                            }
                            if (HG.itemChecked[resIndex] == 1) {
                                drawSprite(g, HG.textX, iY, 1, 1);
                            }
                            if (shadowing) {
                                drawSprite(g, HG.textX, iY, 1, 2);
                            }
                            break;
                        }
                    }
                }
                res += 5;
                break;
            }
            case 151:
            case 152:
            case 153: {
                String[] lines;
                if (HG.itemLines != null && (lines = HG.itemLines[resIndex]) != null) {
                    final int count = lines.length;
                    final int lineHeight = fontHeight(2);
                    res = lineHeight * count + 5;
                    if (g != null) {
                        int col = GameView.colors[10];
                        int anchor = 0;
                        int lineX = HG.textX;
                        // Every type reaching here is drawn centred across the text width; extra
                        // 12 only switches the colour from 10 to 12.
                        if (extra == 12) {
                            col = GameView.colors[12];
                            anchor = 1;
                            lineX = HG.textX + (HG.textWidth >> 1);
                        }
                        if (type == 152 || type == 153 || type == 151) {
                            anchor = 1;
                            lineX = HG.textX + (HG.textWidth >> 1);
                        }
                        for (int j = 0; j < count; ++j) {
                            if (iY + lineHeight > HG.textY && iY < HG.textY + HG.textHeight) {
                                drawText(g, lineX, iY, lines[j], 2, anchor, 0, col, 0);
                            }
                            iY += lineHeight;
                        }
                    }
                }
                break;
            }
            case 154: {
                // Shows sprite number argument centred horizontally in the text area; it adds no
                // padding below.
                res = HG.spriteData[(argument * 10) + 5];
                if (g != null) {
                    drawSprite(g, HG.textX + (HG.textWidth - HG.spriteData[(argument * 10) + 4]) / 2, iY, argument, 0);
                }
                break;
            }
            case 155: {
                res = extra;
                break;
            }
        }
        return res;
    }
    
    // Draws the soft keys and scroll arrows; returns the height taken by the soft key bar
    public static final int paintScrollArrows(final Graphics g, final boolean update, final boolean onSelectableItem) {
        // With focusable items the arrows tell whether the cursor can move past firstSelectable or
        // lastSelectable; otherwise they tell whether scrollY can still move within the content.
        int upArrow = 0;
        int downArrow = 0;
        if (countFocusable(HG.currentScreen) > 0) {
            if (HG.cursorIndex > HG.firstSelectable) {
                upArrow = 1;
            }
            if (HG.cursorIndex < HG.lastSelectable) {
                downArrow = 1;
            }
        }
        else {
            if (HG.scrollY > -(HG.contentHeight - HG.textHeight)) {
                downArrow = 1;
            }
            if (HG.scrollY < 0) {
                upArrow = 1;
            }
        }
        int res;
        // With the soft key sprite loaded the keys are frames of sprite 2 and the returned bar
        // height is 0; without it the keys are text on a bar one font 1 line high, and that height
        // is returned.
        if (HG.spriteImages[2] != null) {
            final int softkey_height = HG.spriteData[25];
            final int softKeyY = GameView.height - softkey_height;
            res = 0;
            if (g != null) {
                final short softKeyWidth = HG.spriteData[24];
                if (HG.leftCmdIndex != -1 && HG.leftKeyFrame != -1) {
                    drawSprite(g, 0, softKeyY, 2, HG.leftKeyFrame);
                }
                if (HG.rightCmdIndex != -1 && HG.rightKeyFrame != -1) {
                    drawSprite(g, GameView.width - softKeyWidth, softKeyY, 2, HG.rightKeyFrame);
                }
                // Arrows sit midway between the text area's right edge and the screen edge, half
                // an arrow above and below the vertical centre; with a 240-pixel screen and the
                // text ending at 220 they sit at x 230. Keys 55 and 56 select the pressed frames 2
                // and 3.
                if (onSelectableItem) {
                    final short arrW = HG.spriteData[35];
                    final int textRight = HG.textX + HG.textWidth;
                    final int dx = textRight + (GameView.width - textRight >> 1);
                    final int dy = HG.textY + (HG.textHeight >> 1);
                    if (upArrow != 0) {
                        drawSprite(g, dx, dy - (arrW >> 1) - 1, 3, GameView.isKeyDown(55) ? 2 : 0);
                    }
                    if (downArrow != 0) {
                        drawSprite(g, dx, dy + (arrW >> 1) + 1, 3, GameView.isKeyDown(56) ? 3 : 1);
                    }
                }
            }
        }
        else {
            res = fontHeight(1);
            final int barY = GameView.height - res;
            if (g != null) {
                g.setClip(0, 0, GameView.width, GameView.height);
                g.setColor(GameView.colors[0]);
                g.fillRect(0, barY, GameView.width, res);
                if (HG.leftCmdIndex != -1 && HG.leftCmdText != null) {
                    drawText(g, 0, barY, HG.leftCmdText, 1, 0, 3, GameView.colors[2], GameView.colors[3]);
                }
                if (HG.rightCmdIndex != -1 && HG.rightCmdText != null) {
                    drawText(g, GameView.width, barY, HG.rightCmdText, 1, 2, 3, GameView.colors[2], GameView.colors[3]);
                }
            }
        }
        return res;
    }
    
    // The low byte selects the command, the next byte is its argument
    public static final void handleCommand(final int combined, final int arg) {
        // Command 3 reads its target screen from the second byte, so 1027 (0x403) pushes the
        // current screen and opens screen 4, and 3075 (0xC03) opens screen 12.
        switch (combined & 0xFF) {
            case 1: {
                activateItem();
                return;
            }
            case 2: {
                popHistory();
                return;
            }
            case 3: {
                if (HG.pushEnabled && HG.currentScreen != -1) {
                    HG.historyStack.push(new Integer(HG.currentScreen));
                    HG.historyStack.push(new Integer(HG.cursorIndex));
                    HG.historyStack.push(new Integer(HG.scrollY));
                }
                else {
                    HG.historyStack.removeAllElements();
                    enableStack();
                }
                gotoScreen(combined >> 8 & 0xFF);
                return;
            }
            case 4: {
                disableStack();
                GameView.setState(combined >> 8 & 0xFF);
                return;
            }
            case 5: {
                // The delayed command object receives the view and the argument byte; this method
                // keeps no reference to it.
                new DelayedCommand(HG.view, combined >> 8 & 0xFF, -1);
                disableStack();
                return;
            }
            // Returns to the main menu with an empty history and pushing re-enabled.
            case 6: {
                HG.historyStack.removeAllElements();
                enableStack();
                gotoScreen(0);
                break;
            }
            // Goes back one screen if there is history, otherwise resumes the game through command
            // 12.
            case 7: {
                if (HG.historyStack.size() > 0) {
                    handleCommand(2, 0);
                    return;
                }
                handleCommand(12, 0);
                return;
            }
            case 10: {
                if (HG.view.paused) {
                    HG.view.resume();
                }
                disableStack();
                return;
            }
            case 11: {
                GameView.setState(3);
                HG.instance.destroyApp(false);
                return;
            }
            case 12: {
                HG.view.resume();
                disableStack();
                return;
            }
            // Clears the game and returns to the main menu with no pending action and no back
            // step.
            case 13: {
                GameView.clearGame();
                GameView.pendingAction = -1;
                HG.historyStack.removeAllElements();
                gotoScreen(0);
                return;
            }
            // Stores the flags in record store 1 and returns to the previous screen.
            case 15: {
                saveFlags();
                popHistory();
                if (isFlagSet(1)) {
                    switch (GameView.pendingAction) {
                        case 32: {
                            return;
                        }
                        case 48: {
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            // Reloads the stored flags, which discards any in-memory changes, then returns to the
            // previous screen.
            case 16: {
                loadFlags();
                popHistory();
                return;
            }
            // Continues the saved career at savedLevel in mode 2 with one player.
            case 41: {
                GameView.loadProgress();
                GameView.gameMode = 2;
                GameView.playerCount = 1;
                GameView.currentLevel = GameView.savedLevel;
                disableStack();
                GameView.startGame();
                return;
            }
            case 51: {
                GameView.clearGame();
                handleCommand(13, 0);
                return;
            }
            case 52: {
                GameView.clearGame();
                return;
            }
            // Resets all ten best scores to a fixed initial value and clears the ten best times.
            case 53: {
                for (short i = 0; i < 10; ++i) {
                    GameView.bestScores[i] = 1710618;
                    GameView.bestTimes[i] = 0;
                }
                popHistory();
                return;
            }
            // Commands 64, 65, 66 and 68 start the game in modes 1, 4, 5 and 3; only 64 and 68
            // also force one player, so 65 and 66 keep the count chosen on screens 18 and 19.
            case 64: {
                GameView.gameMode = 1;
                GameView.playerCount = 1;
                disableStack();
                GameView.startGame();
                return;
            }
            case 65: {
                GameView.gameMode = 4;
                disableStack();
                GameView.startGame();
                return;
            }
            case 66: {
                GameView.gameMode = 5;
                disableStack();
                GameView.startGame();
                return;
            }
            case 67: {
                disableStack();
                GameView.setState(112);
                return;
            }
            case 68: {
                GameView.gameMode = 3;
                GameView.playerCount = 1;
                disableStack();
                GameView.startGame();
                return;
            }
            case 70: {
                disableStack();
                GameView.linkPhase = 1;
                GameView.linkState = 0;
                GameView.setState(128);
                return;
            }
        }
    }
    
    /**
     * Puts view widget slots 0 and 1, the slots used for normal and selected labels, back to their
     * base flow settings.
     */
    public static final void resetCanvas() {
        HG.view.setWidgetFlow(0, 0, 0);
        HG.view.setWidgetFlow(1, -2, 0);
    }
    
    /**
     * Builds wrapped text for type 153 items from the argument: 1 gives credits from two
     * characters of a fixed string, strings 82 and 0, and the MIDlet-Version property; 2 gives the
     * help pairs, with an extras section when extras are enabled; 3 gives string 78 with a fixed
     * line. Any other type returns null.
     */
    public static final String[] getInfoLines(final int infoType, final Font fnt, final int width) {
        String[] text = null;
        switch (infoType) {
            case 1: {
                final char[] out_date = "05-08-2008".toCharArray();
                final String res = "(c) 20" + out_date[8] + out_date[9] + ",\n" + getString(82) + "\n" + getString(0) + "\n" + HG.instance.getAppProperty("MIDlet-Version");
                text = wrapText(res, fnt, width, 0);
                break;
            }
            case 2: {
                String res = getString(44) + ", " + getString(47) + ": " + getString(105) + "\n\n" + getString(41) + ", " + getString(53) + ": " + getString(62) + "\n\n" + getString(40) + ", " + getString(50) + ": " + getString(100) + "\n\n" + getString(45) + ": " + getString(70);
                if (GameView.extrasEnabled) {
                    res = res + "\n\n" + getString(66) + ":\n\n" + getString(43) + ", " + getString(51) + ": " + getString(6) + "\n\n" + getString(42) + ", " + getString(49) + ": " + getString(5);
                }
                text = wrapText(res, fnt, width, 0);
                break;
            }
            case 3: {
                final String res = getString(78) + "\n$ 0\n\n";
                text = wrapText(res, fnt, width, 0);
                break;
            }
        }
        return text;
    }
    
    public static final void enableStack() {
        if (!HG.pushEnabled) {
            HG.pushEnabled = true;
        }
    }
    
    public static final void disableStack() {
        if (HG.pushEnabled) {
            HG.pushEnabled = false;
        }
    }
    
    /**
     * Every checkbox starts unchecked (2), whatever its argument.
     */
    public static final byte getItemKind(final int idx) {
        return 2;
    }
    
    /**
     * Equals the script length divided by four; hidden items with type -1 still count.
     */
    public static final int countItems(final int screenIndex) {
        int count = 0;
        final int[] script = screenScripts[screenIndex];
        for (int itemTotal = script.length / 4, i = 0; i < itemTotal; ++i) {
            ++count;
        }
        return count;
    }
    
    /**
     * Counts items typed 100 to 199, which covers menu entries, checkboxes and the text items the
     * cursor can rest on.
     */
    public static final int countInteractive(final int screenIndex) {
        int count = 0;
        final int[] script = screenScripts[screenIndex];
        for (int itemTotal = script.length / 4, i = 0, off = 0; i < itemTotal; ++i, off += 4) {
            final int type = script[off + 2];
            if (type > 99 && type < 200) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Counts only types 100 to 149 (menu entries and checkboxes), leaving out the scrollable text
     * items from 151 on.
     */
    public static final int countFocusable(final int screenIndex) {
        int count = 0;
        final int[] script = screenScripts[screenIndex];
        for (int itemTotal = script.length / 4, i = 0, off = 0; i < itemTotal; ++i, off += 4) {
            final int type = script[off + 2];
            if (type > 99 && type < 150) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Items with a negative text id get an empty label instead of a lookup.
     */
    public static final String getItemText(final int screenIndex, final int idx) {
        String s = "";
        final int[] script = screenScripts[screenIndex];
        final int stringId = script[(idx << 2) + 0];
        if (stringId >= 0) {
            s = getString(stringId);
        }
        return s;
    }
    
    /**
     * Returns the first item typed 100 to 199, or -1 when none exists, including for an empty
     * script.
     */
    public static final int firstInteractiveIndex(final int screenIndex) {
        int ind = -1;
        final int[] script = screenScripts[screenIndex];
        boolean searching = true;
        int i = 0;
        while (searching) {
            final int offset = (i << 2) + 2;
            if (offset <= script.length) {
                final int type = script[offset];
                if (type > 99 && type < 200) {
                    ind = i;
                    searching = false;
                }
            }
            else {
                searching = false;
            }
            ++i;
        }
        return ind;
    }
    
    /**
     * Returns the last item typed 100 to 199, or -1 when none exists.
     */
    public static final int lastInteractiveIndex(final int screenIndex) {
        int ind = -1;
        final int[] script = screenScripts[screenIndex];
        for (int itemTotal = script.length / 4, i = itemTotal - 1; i >= 0; --i) {
            final int offset = (i << 2) + 2;
            final int type = script[offset];
            if (type > 99 && type < 200) {
                ind = i;
                break;
            }
        }
        return ind;
    }
    
    /**
     * On text types 151, 153, 154 and 155 one press scrolls by one font 2 line, and the cursor
     * moves on only when the last paintItems pass saw a selectable item after a text block.
     * Otherwise the cursor advances and wraps to item 0 with the scroll reset. The call repeats
     * until it lands on a type from 100 to 199, which exists because countInteractive is positive.
     */
    public static final void moveSelectionDown() {
        if (countInteractive(HG.currentScreen) > 0) {
            final int[] script = screenScripts[HG.currentScreen];
            final int itemtype = script[(HG.cursorIndex * 4) + 2];
            final int count = script.length / 4;
            if (itemtype == 151 || itemtype == 153 || itemtype == 154 || itemtype == 155) {
                // Text items scroll line by line before the cursor moves on
                setScrollOffset(HG.scrollY - GameView.fonts[2].getHeight());
                if (HG.hasNextSelectable) {
                    if (HG.nextSelectableIdx >= 0) {
                        HG.cursorIndex = HG.nextSelectableIdx;
                        return;
                    }
                    ++HG.cursorIndex;
                }
                return;
            }
            ++HG.cursorIndex;
            if (HG.cursorIndex >= count) {
                HG.cursorIndex = 0;
                HG.scrollY = 0;
                HG.wrapped = true;
            }
            final int nexttype = script[(HG.cursorIndex * 4) + 2];
            if (nexttype <= 99 || nexttype >= 200) {
                moveSelectionDown();
            }
        }
        // After moving, the canvas widgets are reset and the items are measured again.
        resetCanvas();
        layoutItems(HG.currentScreen);
    }
    
    /**
     * Mirrors moveSelectionDown: on a text item it scrolls up until scrollY reaches 0 and then
     * steps back. If no scroll or step happened but a selectable item precedes the text, it steps
     * anyway. Passing the first interactive item wraps to the last one.
     */
    public static final void moveSelectionUp() {
        final int stopindex = HG.cursorIndex;
        if (countInteractive(HG.currentScreen) > 0) {
            final int[] script = screenScripts[HG.currentScreen];
            final int itemtype = script[(HG.cursorIndex * 4) + 2];
            if (itemtype == 151 || itemtype == 153 || itemtype == 154 || itemtype == 155) {
                if (HG.scrollY < 0) {
                    setScrollOffset(HG.scrollY + GameView.fonts[2].getHeight());
                }
                else {
                    --HG.cursorIndex;
                }
                if (HG.hasPrevSelectable && stopindex == HG.cursorIndex) {
                    --HG.cursorIndex;
                }
            }
            else if (HG.prevSelectableIdx >= 0 && HG.prevSelectableIdx < HG.cursorIndex) {
                HG.cursorIndex = HG.prevSelectableIdx;
            }
            else {
                --HG.cursorIndex;
            }
            final int min_val = firstInteractiveIndex(HG.currentScreen);
            final int max_val = lastInteractiveIndex(HG.currentScreen);
            if (HG.cursorIndex < min_val) {
                HG.cursorIndex = max_val;
                HG.scrollY = 0;
                HG.wrapped = true;
            }
            final int prevtype = script[(HG.cursorIndex * 4) + 2];
            if (prevtype <= 99 || prevtype >= 200) {
                moveSelectionUp();
            }
        }
        layoutItems(HG.currentScreen);
    }
    
    /**
     * Acts on the selected item: type 101 pushes history and opens the screen in argument, 102
     * runs command argument with extra as its argument, and 103 checks a checkbox. Pending key
     * state is cleared afterwards so the press is not handled twice.
     */
    public static final void activateItem() {
        final int count = screenScripts[HG.currentScreen].length / 4;
        if (HG.cursorIndex >= 0 && HG.cursorIndex < count) {
            final int[] script = screenScripts[HG.currentScreen];
            final int off = HG.cursorIndex * 4;
            final int argument = script[off + 1];
            final int extra = script[off + 3];
            switch (script[off + 2]) {
                case 101: {
                    HG.historyStack.push(new Integer(HG.currentScreen));
                    HG.historyStack.push(new Integer(HG.cursorIndex));
                    HG.historyStack.push(new Integer(HG.scrollY));
                    gotoScreen(argument);
                    break;
                }
                case 102: {
                    handleCommand(argument, extra);
                    break;
                }
                case 103: {
                    // active_index ends as the number of checkboxes up to and including the cursor
                    // minus one, which is the cursor's slot in itemChecked.
                    int active_index = -1;
                    for (int i = 0; i <= HG.cursorIndex; ++i) {
                        if (screenScripts[HG.currentScreen][(i << 2) + 2] == 103) {
                            ++active_index;
                        }
                    }
                    final int maxi = countItems(HG.currentScreen);
                    // A non-negative extra makes the checkbox part of a group: every checkbox of
                    // the screen with the same extra is set to 2 before the chosen one is set to
                    // 1. With three boxes of group 0 and the cursor on the second, the states
                    // become 2, 1, 2.
                    if (extra >= 0) {
                        // Uncheck the other checkboxes of the same group
                        int check_index = 0;
                        for (int j = 0; j < maxi; ++j) {
                            if (screenScripts[HG.currentScreen][(j << 2) + 2] == 103) {
                                if (screenScripts[HG.currentScreen][(j << 2) + 3] == extra) {
                                    HG.itemChecked[check_index] = 2;
                                }
                                ++check_index;
                            }
                        }
                    }
                    HG.itemChecked[active_index] = 1;
                    break;
                }
            }
        }
        GameView.clearKeyState();
    }
    
    public static final void loadScreen(final int screenIndex) {
        // Reads its script through currentScreen, so gotoScreen must set currentScreen to
        // screenIndex before calling this.
        final int[] script = screenScripts[HG.currentScreen];
        HG.itemCount = countItems(screenIndex);
        if (HG.itemLabels == null || HG.itemLabels.length != HG.itemCount) {
            HG.itemLabels = new String[HG.itemCount];
        }
        int lines_count = 0;
        int checkboxes_count = 0;
        boolean have_selectables = false;
        HG.firstSelectable = (HG.lastSelectable = -1);
        HG.styleFlags = 8;
        HG.contentTop = 0;
        HG.leftMargin = 0;
        HG.contentWidth = GameView.width;
        HG.viewHeight = GameView.height;
        HG.contentHeight = 0;
        HG.centreCmdIndex = -1;
        HG.leftCmdIndex = (HG.rightCmdIndex = -1);
        HG.leftKeyFrame = (HG.rightKeyFrame = -1);
        HG.leftCmdText = (HG.rightCmdText = null);
        // updateScreenLayout must run first to set the content frame; the soft key bar height is
        // then measured with a null Graphics and taken off the view height.
        updateScreenLayout(screenIndex);
        HG.scrollY = 0;
        final int softkey_height = paintScrollArrows(null, false, true);
        HG.viewHeight -= softkey_height;
        final int marginX = 10;
        // The text area is inset 10 pixels on the left, 10 more on the right, 2 at the top and 2
        // at the bottom. With a 240-pixel screen and a 5-pixel margin, textX is 15 and textWidth
        // is 235 - 5 - 10 - 10 = 210.
        HG.textX = HG.leftMargin + marginX;
        final int marginY = 2;
        HG.textY = HG.contentTop + marginY;
        HG.textWidth = HG.contentWidth - HG.leftMargin - marginX - 10;
        HG.textHeight = HG.viewHeight - HG.contentTop - marginY - 2;
        for (int i = 0; i < HG.itemCount; ++i) {
            final int type = screenScripts[screenIndex][(i << 2) + 2];
            final int argument = screenScripts[screenIndex][(i << 2) + 1];
            switch (type) {
                // Types 1 and 2 set the left and right soft keys from the item: argument is the
                // command, the text id is the caption and extra is the key frame; type 3 sets the
                // centre command.
                case 1: {
                    HG.leftCmdIndex = argument;
                    HG.leftCmdText = getString(script[(i << 2) + 0]);
                    HG.leftKeyFrame = script[(i << 2) + 3];
                    break;
                }
                case 2: {
                    HG.rightCmdIndex = argument;
                    HG.rightCmdText = getString(script[(i << 2) + 0]);
                    HG.rightKeyFrame = script[(i << 2) + 3];
                    break;
                }
                case 3: {
                    HG.centreCmdIndex = argument;
                    break;
                }
                case 5: {
                    HG.styleFlags = argument;
                    break;
                }
                case 6: {
                    HG.styleFlags |= argument;
                    break;
                }
                case 7: {
                    HG.styleFlags &= ~argument;
                    break;
                }
                case 50:
                case 151:
                case 152:
                case 153: {
                    ++lines_count;
                    break;
                }
                // Falls through on purpose so that checkboxes also get their label text.
                case 103: {
                    ++checkboxes_count;
                }
                default: {
                    HG.itemLabels[i] = getItemText(screenIndex, i);
                    break;
                }
            }
            if (type > 99 && type < 200) {
                if (HG.firstSelectable == -1) {
                    HG.firstSelectable = i;
                }
                HG.lastSelectable = i;
                if (type > 99 && type < 150) {
                    have_selectables = true;
                }
            }
        }
        // Checkbox states and wrapped lines are built in item order, matching the running indices
        // that layoutItems and paintItems compute. Type 153 takes its lines from getInfoLines, the
        // other text types wrap their own label.
        if (checkboxes_count > 0) {
            if (HG.itemChecked == null || HG.itemChecked.length != checkboxes_count) {
                HG.itemChecked = new byte[checkboxes_count];
            }
            int j = 0;
            for (int k = 0; k < HG.itemCount; ++k) {
                final int type2 = script[(k << 2) + 2];
                if (type2 == 103) {
                    final int argument = script[(k << 2) + 1];
                    HG.itemChecked[j] = getItemKind(argument);
                    ++j;
                }
            }
        }
        if (lines_count > 0) {
            HG.itemLines = new String[lines_count][];
            int j = 0;
            for (int k = 0; k < HG.itemCount; ++k) {
                final int type2 = script[(k << 2) + 2];
                switch (type2) {
                    case 50:
                    case 151:
                    case 152: {
                        HG.itemLines[j] = wrapText(getItemText(screenIndex, k), GameView.fonts[2], HG.textWidth, 0);
                        ++j;
                        break;
                    }
                    case 153: {
                        final int argument = script[(k << 2) + 1];
                        HG.itemLines[j] = getInfoLines(argument, GameView.fonts[2], HG.textWidth);
                        ++j;
                        break;
                    }
                }
            }
        }
        // The content is measured before the widgets are configured and before the cursor moves to
        // the first interactive item.
        HG.contentHeight = layoutItems(screenIndex);
        resetCanvas();
        HG.view.setWidgetFlow(2, -2, 0);
        HG.view.setWidgetMargins(0, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
        HG.view.setWidgetMargins(1, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
        HG.cursorIndex = firstInteractiveIndex(screenIndex);
        // Screens that define no left soft key get a select key (command 1, string 110) when they
        // have focusable items, and a back key (command 2, string 59) on the right when there is
        // history.
        if (HG.leftCmdIndex == -1 && have_selectables) {
            HG.leftCmdIndex = 1;
            HG.leftCmdText = getString(110);
            HG.leftKeyFrame = 0;
        }
        if (HG.rightCmdIndex == -1 && HG.historyStack.size() > 0) {
            HG.rightCmdIndex = 2;
            HG.rightCmdText = getString(59);
            HG.rightKeyFrame = 2;
        }
    }
    
    /**
     * Drops the per-screen labels and lines so loadScreen rebuilds them; checkbox states are kept
     * for reuse.
     */
    public static final void clearScreen(final int screenIndex) {
        HG.itemLabels = null;
        HG.itemLines = null;
        HG.itemCount = 0;
    }
    
    /**
     * Measures every item with a null Graphics and returns the total height; the lines and
     * checkbox counters follow item order so each text item or checkbox finds its own data.
     */
    public static final int layoutItems(final int screenIndex) {
        int fullheight = 0;
        final int[] script = screenScripts[screenIndex];
        HG.itemCount = countItems(screenIndex);
        int lines_idx = 0;
        int checkboxes_idx = 0;
        int idx = 0;
        for (int i = 0; i < HG.itemCount; ++i) {
            final int type = script[(i << 2) + 2];
            switch (type) {
                case 50:
                case 151:
                case 152:
                case 153: {
                    idx = lines_idx++;
                    break;
                }
                case 103: {
                    idx = checkboxes_idx++;
                    break;
                }
            }
            final int height = paintItem(null, type, HG.itemLabels[i], idx, fullheight, i == HG.cursorIndex, script[(i << 2) + 1], script[(i << 2) + 3]);
            fullheight += height;
        }
        return fullheight;
    }
    
    /**
     * Each visible item is measured first and drawn only if it overlaps the text area, is
     * selected, or lies outside types 100 to 199; items with a negative type are skipped and take
     * no height. While drawing, the selected item pulls the scroll towards it.
     */
    public static final void paintItems(final Graphics g) {
        if (HG.currentScreen == -1) {
            return;
        }
        final int[] script = screenScripts[HG.currentScreen];
        int curY = HG.textY + HG.scrollY;
        int lines_idx = 0;
        int checkboxes_idx = 0;
        int idx = 0;
        HG.hasNextSelectable = false;
        HG.hasPrevSelectable = false;
        boolean lineseparator_item = false;
        HG.seenSelectable = false;
        HG.nextSelectableIdx = -1;
        HG.prevSelectableIdx = -1;
        setClipRect(g, HG.textX, HG.textY, HG.textWidth, HG.textHeight);
        for (int i = 0; i < HG.itemCount; ++i) {
            final int type = script[(i << 2) + 2];
            if (type >= 0) {
                final boolean isSelected = i == HG.cursorIndex;
                applyCurrentClip(g);
                switch (type) {
                    case 50:
                    case 151:
                    case 152:
                    case 153: {
                        idx = lines_idx++;
                        break;
                    }
                    case 103: {
                        idx = checkboxes_idx++;
                        break;
                    }
                }
                int height = paintItem(null, type, HG.itemLabels[i], idx, curY, isSelected, script[(i << 2) + 1], script[(i << 2) + 3]);
                final int lower = curY + height;
                final int upper = HG.textY + HG.textHeight;
                if (lower > HG.textY && curY < upper || isSelected || type <= 99 || type >= 200) {
                    height = paintItem(g, type, HG.itemLabels[i], idx, curY, isSelected, script[(i << 2) + 1], script[(i << 2) + 3]);
                    if (type != 151 && type != 153 && type != 154 && type != 155) {
                        if (type > 99 && type < 200) {
                            if (isSelected) {
                                scrollToItem(curY, height, HG.cursorIndex);
                            }
                            // An interactive item after a text block and below the cursor becomes
                            // the next stop for moveSelectionDown; a text block that follows an
                            // interactive item above the cursor becomes the previous stop for
                            // moveSelectionUp.
                            if (lineseparator_item && i > HG.cursorIndex) {
                                HG.hasNextSelectable = true;
                                if (HG.nextSelectableIdx < 0) {
                                    HG.nextSelectableIdx = i;
                                }
                            }
                            HG.seenSelectable = true;
                            HG.lastSelectableIdx = i;
                        }
                    }
                    else {
                        lineseparator_item = true;
                        if (HG.seenSelectable && HG.lastSelectableIdx < HG.cursorIndex) {
                            HG.hasPrevSelectable = true;
                            HG.prevSelectableIdx = i;
                        }
                    }
                }
                curY += height;
            }
        }
        setClipRect(g, 0, 0, GameView.width, GameView.height);
    }
    
    /**
     * Aims to put the item's centre at the centre of the text area. An item at y 150 and 20 high
     * with contentTop 40 has its centre at 120; with textHeight 200 the centre is 100, so the
     * scroll is asked to move by -20.
     */
    public static final void scrollToItem(int yoffset, final int itemH, final int idx) {
        yoffset -= HG.contentTop;
        final int itemCenter = yoffset + (itemH >> 1);
        final int contentCenter = HG.textHeight >> 1;
        final int delta = contentCenter - itemCenter;
        clampScroll(HG.scrollY + delta);
    }
    
    // Moves halfway towards the requested offset unless the cursor just wrapped
    public static final int clampScroll(int requested) {
        // Requests are held within -(contentHeight - textHeight) to 0; content shorter than the
        // view gives a positive lower bound that the second check brings back to 0.
        final int maxScroll = HG.contentHeight - HG.textHeight;
        if (requested < -maxScroll) {
            requested = -maxScroll;
        }
        if (requested > 0) {
            requested = 0;
        }
        // delta is halved each call, so a request from 0 to -40 moves to -20, then -30, and so on;
        // a delta of 1 or -1 is applied whole, which lets the scroll settle.
        int delta = HG.scrollY - requested;
        if (HG.wrapped) {
            HG.wrapped = false;
        }
        else {
            if (delta > 1) {
                delta >>= 1;
            }
            if (delta < -1) {
                delta >>= 1;
            }
        }
        HG.scrollY -= delta;
        return delta;
    }
    
    /**
     * Same bounds as clampScroll but applied at once, without easing; it returns the distance
     * moved.
     */
    public static final int setScrollOffset(int requested) {
        final int maxScroll = HG.contentHeight - HG.textHeight;
        if (requested < -maxScroll) {
            requested = -maxScroll;
        }
        if (requested > 0) {
            requested = 0;
        }
        final int delta = HG.scrollY - requested;
        HG.scrollY -= delta;
        return delta;
    }
    
    /**
     * Pops in the reverse of the push order; gotoScreen resets the cursor and scroll, and the
     * saved values are written back after it.
     */
    public static final void popHistory() {
        if (!HG.historyStack.empty()) {
            final int save_scroll = ((Integer)HG.historyStack.pop()).intValue();
            final int save_cursor = ((Integer)HG.historyStack.pop()).intValue();
            final int save_screen = ((Integer)HG.historyStack.pop()).intValue();
            gotoScreen(save_screen);
            HG.cursorIndex = save_cursor;
            HG.scrollY = save_scroll;
        }
    }
    
    /**
     * Clears key state so the press that caused the move does not act on the new screen, then sets
     * currentScreen before loadScreen reads it.
     */
    public static final void gotoScreen(final int screen) {
        GameView.clearKeys();
        GameView.clearKeyState();
        GameView.updateKeys();
        clearScreen(HG.currentScreen);
        HG.currentScreen = screen;
        loadScreen(screen);
    }
    
    /**
     * Reads the seven flag bytes from record store 1 and replaces a record of any other length
     * with seven zeros. Without a store it clears the first six bytes and saves them, which
     * creates the store.
     */
    public static final void loadFlags() {
        if (recordStoreExists(1)) {
            HG.progressFlags = readRecord(1);
            if (HG.progressFlags.length != 7) {
                HG.progressFlags = new byte[7];
            }
        }
        else {
            HG.progressFlags[0] = 0;
            HG.progressFlags[1] = 0;
            HG.progressFlags[2] = 0;
            HG.progressFlags[3] = 0;
            HG.progressFlags[4] = 0;
            HG.progressFlags[5] = 0;
            saveFlags();
        }
    }
    
    public static final void saveFlags() {
        writeRecord(1, HG.progressFlags);
    }
    
    /**
     * Flag 0 means none of bytes 1 to 3 is set; any other flag is true when its byte is exactly 1,
     * and indices at or past the array length give false.
     */
    public static final boolean isFlagSet(final int flag) {
        if (flag >= -1 && flag < HG.progressFlags.length) {
            if (flag == 0) {
                return HG.progressFlags[1] == 0 && HG.progressFlags[2] == 0 && HG.progressFlags[3] == 0;
            }
            return HG.progressFlags[flag] == 1;
        }
        else {
            return false;
        }
    }
    
    /**
     * Records the clip used by drawSprite and applies it to g.
     */
    public static final void setClipRect(final Graphics g, final int x, final int y, final int width, final int height) {
        HG.clipY = y;
        HG.clipX = x;
        HG.clipRight = x + width;
        HG.clipBottom = y + height;
        HG.clipWidth = width;
        HG.clipHeight = height;
        HG.clipFull = (x == 0 && y == 0 && width == GameView.width && height == GameView.height);
        applyCurrentClip(g);
    }
    
    public static final void applyClip(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
    }
    
    /**
     * Restores the recorded clip, which drawSprite changes to each frame's rectangle.
     */
    public static final void applyCurrentClip(final Graphics g) {
        applyClip(g, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
    }
    
    public static final int fontHeight(final int idx) {
        return GameView.fonts[idx].getHeight();
    }
    
    // Font 99 draws digits from the sprite sheet spriteIndex instead of a system font
    public static final void drawText(final Graphics g, int x, int y, final String text, int fnt, final int anchor, final int spriteIndex, final int col, final int col_shad) {
        if (text == null) {
            return;
        }
        if (fnt == 99 && HG.spriteImages[spriteIndex] == null) {
            fnt = 0;
        }
        // Digit glyphs advance by the frame width; characters outside '0' up to the column count
        // leave a blank gap. "42" with 8-pixel frames and anchor 1 starts 8 pixels left of x.
        if (fnt == 99) {
            final short fnt_delta_x = HG.spriteData[(spriteIndex * 10) + 4];
            final int length = text.length();
            switch (anchor & 0xF0) {
                case 16: {
                    y -= HG.spriteData[(spriteIndex * 10) + 5] >> 1;
                    break;
                }
                case 32: {
                    y -= HG.spriteData[(spriteIndex * 10) + 5];
                    break;
                }
            }
            switch (anchor & 0xF) {
                case 1: {
                    x -= fnt_delta_x * length >> 1;
                    break;
                }
                case 2: {
                    x -= fnt_delta_x * length;
                    break;
                }
            }
            for (int i = 0; i < length; ++i) {
                final int fnt_pos_x = text.charAt(i) - '0';
                if (fnt_pos_x >= 0 && fnt_pos_x < HG.spriteData[(spriteIndex * 10) + 1]) {
                    drawSprite(g, x, y, spriteIndex, fnt_pos_x);
                }
                x += fnt_delta_x;
            }
        }
        else {
            switch (anchor & 0xF0) {
                case 16: {
                    y -= fontHeight(fnt) >> 1;
                    break;
                }
                case 32: {
                    y -= fontHeight(fnt);
                    break;
                }
            }
            final Font f = GameView.fonts[fnt];
            g.setFont(f);
            switch (anchor & 0xF) {
                case 1: {
                    x -= f.stringWidth(text) >> 1;
                    break;
                }
                case 2: {
                    x -= f.stringWidth(text);
                    break;
                }
            }
            g.setColor(col);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // The resource "/i" holds entries of (short id, int size, data) sorted by id
    public static final void loadSprites() {
        // The stream only moves forward, so sprites with load flag 1 must list their ids in
        // ascending order; an id lower than one already read finds no match and leaves its slot
        // null.
        final int initAnimProgress = GameView.transition.progress;
        int load_sp_size = 0;
        short header_sp_id = -1;
        DataInputStream s;
        try {
            s = new DataInputStream(HG.spriteImages.getClass().getResourceAsStream("/i"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // Slots with load flag 0 are released first, and slots already holding an image are not
        // read again.
        for (int i = 0; i < HG.spriteImages.length; ++i) {
            if (HG.spriteData[(i * 10) + 9] == 0) {
                HG.spriteImages[i] = null;
            }
        }
        for (int i = 0; i < HG.spriteImages.length; ++i) {
            final short sp_index;
            if (HG.spriteData[(i * 10) + 9] == 1 && HG.spriteImages[i] == null && (sp_index = HG.spriteData[(i * 10) + 0]) != -1) {
                try {
                    Image img_temp = null;
                    while (header_sp_id < sp_index) {
                        header_sp_id = s.readShort();
                        load_sp_size = s.readInt();
                        if (header_sp_id < sp_index) {
                            s.skip(load_sp_size);
                        }
                    }
                    if (header_sp_id == sp_index) {
                        final byte[] load_sp_data = new byte[load_sp_size];
                        load_sp_size = s.read(load_sp_data, 0, load_sp_size);
                        // The bytes pass through the view's transformBytes before decoding, and
                        // the frame width and height are then derived from the image size divided
                        // by the column and row counts.
                        final byte[] final_data = HG.view.transformBytes(load_sp_data);
                        img_temp = Image.createImage(final_data, 0, load_sp_size);
                    }
                    HG.spriteImages[i] = img_temp;
                    if (img_temp != null) {
                        HG.spriteData[(i * 10) + 4] = (short)(img_temp.getWidth() / HG.spriteData[(i * 10) + 1]);
                        HG.spriteData[(i * 10) + 5] = (short)(img_temp.getHeight() / HG.spriteData[(i * 10) + 2]);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Loading progress runs from its starting value to 100 across the slots: starting at
            // 40, slot 10 of 50 gives 40 + 60 * 10 / 50 = 52. Yielding lets the view thread paint
            // it.
            GameView.transition.progress = (100 - initAnimProgress) * i / HG.spriteImages.length + initAnimProgress;
            Thread.yield();
        }
        try {
            s.close();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    // sp_anim holds the frame column in the low four bits and the row in the next four
    public static final void drawSprite(final Graphics g, int x, int y, final int sp_index, final int sp_anim) {
        // Index -1 and frame -1 draw nothing, and neither does a slot with no image.
        if (sp_index == -1) {
            return;
        }
        final Image img;
        if ((img = HG.spriteImages[sp_index]) != null && sp_anim != -1) {
            final int sp_base_index = sp_index * 10;
            final short sp_anchor = HG.spriteData[sp_base_index + 3];
            final int sp_pos_x = sp_anim & 0xF;
            final int sp_pos_y = (sp_anim >> 4) & 0xF;
            int sp_frame_w = HG.spriteData[sp_base_index + 4];
            int sp_frame_h = HG.spriteData[sp_base_index + 5];
            final int sp_x = sp_frame_w * sp_pos_x;
            final int sp_y = sp_frame_h * sp_pos_y;
            // Anchor bits 0x1 centre and 0x8 right-align horizontally, while 0x2 centre and 0x20
            // bottom-align vertically; sprite 0's anchor 17 only centres horizontally. A 40-pixel
            // frame at x 120 with bit 0x1 starts at 100.
            if (sp_anchor != 0) {
                if ((sp_anchor & 0x1) != 0) {
                    x -= sp_frame_w >> 1;
                }
                else if ((sp_anchor & 0x8) != 0) {
                    x -= sp_frame_w;
                }
                if ((sp_anchor & 0x2) != 0) {
                    y -= sp_frame_h >> 1;
                }
                else if ((sp_anchor & 0x20) != 0) {
                    y -= sp_frame_h;
                }
            }
            final int left = x + HG.spriteData[sp_base_index + 6];
            final int top = y + HG.spriteData[sp_base_index + 7];
            final int right;
            final int bottom;
            // Frames lying entirely outside the recorded clip are skipped; otherwise, unless the
            // clip is the full screen, the frame rectangle is trimmed to the clip before drawing.
            if (left > HG.clipRight || top > HG.clipBottom || (right = left + sp_frame_w) < HG.clipX || (bottom = top + sp_frame_h) < HG.clipY) {
                return;
            }
            int cx = left;
            int cy = top;
            if (!HG.clipFull) {
                if (left < HG.clipX) {
                    sp_frame_w += left - HG.clipX;
                    cx = HG.clipX;
                }
                if (right > HG.clipRight) {
                    sp_frame_w -= right - HG.clipRight;
                }
                if (top < HG.clipY) {
                    sp_frame_h += top - HG.clipY;
                    cy = HG.clipY;
                }
                if (bottom > HG.clipBottom) {
                    sp_frame_h -= bottom - HG.clipBottom;
                }
                if (sp_frame_w < 0 || sp_frame_h < 0) {
                    return;
                }
            }
            applyClip(g, cx, cy, sp_frame_w, sp_frame_h);
            // Only one frame shows because the clip is set to the frame rectangle and the whole
            // sheet is shifted. Column 2 of 16-pixel frames is drawn at left - 32. The Graphics
            // clip is left at the frame, so later drawing must reapply its own clip.
            g.drawImage(img, left - sp_x, top - sp_y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public HG() {
        // instance must be set first because openResource and the language code reach resources
        // through it. Colours and fonts are loaded before the view thread starts, and the flags
        // are read once the thread is running.
        HG.instance = this;
        // A second construction, or a restart that finds the view in place, skips the whole setup.
        if (HG.view == null) {
            HG.view = new GameView(this);
            GameView.colors = this.loadIntTable();
            GameView.fonts = loadFonts();
            Display.getDisplay(this).setCurrent(HG.view);
            (HG.view.thread = new Thread(HG.view)).start();
            loadFlags();
            disableStack();
            GameView.setState(1);
        }
    }
    
    /**
     * Only notifies the platform; no state is saved here.
     */
    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
    
    /**
     * Passes the pause to the view, if one exists.
     */
    public final void pauseApp() {
        if (HG.view != null) {
            HG.view.pause();
        }
    }
    
    public final void startApp() {
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
}
