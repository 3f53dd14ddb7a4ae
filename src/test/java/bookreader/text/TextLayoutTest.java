/*
 * Tests TextLayout on its own. A layout is built from font 0, an align value and windows-1251
 * bytes, and its lines are read by calling layoutLine and taking lineChars until it returns a
 * negative count. Widths are sums of fontData over the bytes, so a width can be set to fit a
 * chosen piece of text exactly. drawLine is checked through a Graphics that records the x of each
 * drawChars call, or by the order it leaves in lineChars.
 */
package bookreader.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextLayoutTest extends ReaderHost {
    private TextLayout layout(String text, int align, boolean para) throws Exception {
        TextLayout t = new TextLayout();
        t.loadFont(0);
        t.align = align;
        byte[] bytes = text.getBytes("windows-1251");
        // The fifth argument is false for single-byte text, and the UTF-16 test passes true.
        t.setText(bytes, 0, bytes.length, para, false, '\n');
        return t;
    }

    private static int width(TextLayout t, String s) throws Exception {
        int w = 0;
        for (byte b : s.getBytes("windows-1251"))
            w += t.fontData[b & 0xFF];
        return w;
    }

    /** lays out all lines at the given width, each line closed by | */
    private static String lines(TextLayout t, int width) {
        StringBuilder sb = new StringBuilder();
        for (int n; (n = t.layoutLine(width)) >= 0; )
            sb.append(t.lineChars, 0, n).append('|');
        return sb.toString();
    }

    @Test
    public void eachWrapModeBreaksTheLineItsOwnWay() throws Exception {
        String text = "ab NASA x\nnext";
        TextLayout t = layout(text, 0, false);
        // w fits "ab NAS" exactly, so "NASA" cannot fit on the first line. Mode 0 keeps the line
        // whole, mode 1 cuts inside the word, and mode 2 moves the whole word down.
        int w = width(t, "ab NAS");
        assertEquals("ab NASA x|next|", lines(t, w));
        assertEquals("ab NAS|A x|next|", lines(layout(text, 1, false), w));
        assertEquals("ab |NASA x|next|", lines(layout(text, 2, false), w));
        t = layout("ab abcdef", 4, false);
        t.wrapMin = 2;
        t.hyphenate = true;
        // With hyphenate on and wrapMin 2, "abcdef" splits after "abc" and takes a hyphen.
        assertEquals("ab abc-|def|", lines(t, width(t, "ab abc-")));
    }

    @Test
    public void theLastWordOfTheTextStaysOnItsLine() throws Exception {
        TextLayout t = layout("Press # to go back", 2, false);
        assertEquals("Press # to go back|", lines(t, width(t, "Press # to go back")));
    }

    @Test
    public void russianWordsSplitBetweenSyllablesWithAHyphen() throws Exception {
        TextLayout t = layout("в библиотеке", 3, false);
        t.hyphenate = true;
        // The width fits "в библиот", yet the break falls after "библио", at a syllable boundary.
        assertEquals("в библио-|теке|", lines(t, width(t, "в библиот")));
    }

    @Test
    public void aParagraphStartIsIndentedWhenIndentIsOn() throws Exception {
        // With paraleft_use set and para true, the indent pushes "cd" onto the next line even at a
        // width that fits "ab cd".
        BookReaderMidlet.setProp("paraleft_use", "");
        TextLayout t = layout("ab cd", 2, true);
        assertEquals("ab |cd|", lines(t, width(t, "ab cd")));
        assertEquals("ab cd|", lines(layout("ab cd", 2, false), width(t, "ab cd")));
    }

    @Test
    public void wideTextIsReadAsUtf16() throws Exception {
        TextLayout t = new TextLayout();
        t.loadFont(0);
        t.align = 3;
        byte[] bytes = "Hi there".getBytes("UTF-16LE");
        t.setText(bytes, 0, bytes.length, false, true, '\n');
        // Wide text turns align 3 into 2.
        assertEquals(2, t.align);
        assertEquals("Hi there|", lines(t, 1000));
    }

    @Test
    public void justifiedLinesSpreadTheSpareWidthOverTheGapsToTheRightEdge() throws Exception {
        TextLayout t = layout("aa bb cc dd ee", 2, false);
        t.justify = true;
        // The ten spare pixels go into the three gaps so that the last word ends exactly at w. The
        // gaps differ by at most one, with the later gaps taking the extra pixel.
        int w = width(t, "aa bb cc dd") + 10;
        int n = t.layoutLine(w);
        assertEquals("aa bb cc dd", new String(t.lineChars, 0, n).trim());
        final List<Integer> xs = new ArrayList<Integer>();
        t.drawLine(new Graphics() {
            public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                xs.add(x);
            }
        }, n, 0, w, t.charHeight, false);
        // drawChars is called once per word.
        assertEquals(4, xs.size());
        assertEquals(w, xs.get(3) + width(t, "dd"));
        int gap1 = xs.get(1) - xs.get(0) - width(t, "aa"), gap3 = xs.get(3) - xs.get(2) - width(t, "cc");
        assertTrue(gap1 + " " + gap3, gap3 - gap1 <= 1 && gap3 >= gap1);
    }

    @Test
    public void rightToLeftLinesKeepLatinRunsInReadingOrder() throws Exception {
        TextLayout t = layout("", 2, false);
        t.loadFont(2);
        byte[] bytes = { (byte) 0xE0, (byte) 0xE1, ' ', 'a', 'b', 'c' }; // two letters above 0x80, then Latin
        t.setText(bytes, 0, bytes.length, false, false, '\n');
        int n = t.layoutLine(1000);
        // With its last argument true, drawLine reorders lineChars: the two high letters swap
        // places and follow the Latin run, which keeps "abc" in reading order.
        t.drawLine(Image.createImage(100, 100).getGraphics(), n, 0, 1000, t.charHeight, true);
        assertEquals("abc \u00e1\u00e0", new String(t.lineChars, 0, n));
    }
}
