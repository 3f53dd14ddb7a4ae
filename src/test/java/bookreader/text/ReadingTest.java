/*
 * Drives an open book through line and page moves, the go-to items, the contents list, search and
 * the library list. Expected positions come from reader fields read before a move. The text under
 * the position is checked by decoding reader.chunk as windows-1251 from position - chunkStart.
 */
package bookreader.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ReadingTest extends ReaderHost {
    @Test
    public void linesAndPagesMoveByTheLaidOutLinesAndTheEndMarksTheBookComplete() throws Exception {
        openBook(0);
        // Before any move, pageEnd holds the end of the first line and pageStart the start of the
        // next page, so they predict the line step and the page step.
        int firstLineEnd = reader.pageEnd, nextPage = reader.pageStart;
        key(DOWN);
        assertEquals(firstLineEnd, reader.position);
        key(UP);
        assertEquals(0, reader.position);
        key(RIGHT);
        assertEquals(nextPage, reader.position);
        key(LEFT);
        assertEquals(0, reader.position);
        assertNull(prop("0.complete"));
        // Item 12 goes to the end, and a page forward from there sets pageStart to -1 and marks
        // the book complete.
        menu("12");
        key(RIGHT);
        assertEquals(-1, reader.pageStart);
        assertNotNull(prop("0.complete"));
    }

    @Test
    public void goToStartEndPercentPositionAndFurthestRead() throws Exception {
        openBook(0);
        int total = reader.totalLength;
        menu("13");
        assertEquals("0", current(TextBox.class).getString());
        enter("50");
        // An entry of 50 percent goes to half the total length. An entry of 150 is out of range,
        // shows the invalid-value alert and does not move.
        assertEquals(total / 2, reader.position);
        menu("13");
        enter("150");
        assertEquals(LocaleStrings.invalidValue, current(Alert.class).getString());
        assertEquals(total / 2, reader.position);
        menu("14");
        // Item 14 takes a plain character position.
        enter("1234");
        assertEquals(1234, reader.position);
        menu("12");
        int end = reader.position;
        assertTrue(end > total - 500);
        menu("11");
        assertEquals(0, reader.position);
        menu("15");
        // Item 15 returns to the furthest position read, which is the end reached above.
        assertEquals(end, reader.position);
    }

    @Test
    public void contentsListTheChaptersAndMoveToTheChosenOne() throws Exception {
        openBook(0);
        menu("16");
        List list = current(List.class);
        assertEquals(4, list.size());
        assertEquals("Глава вторая. Письмо с материка", list.getString(1));
        choose(2);
        // A contents entry prop is position:title, so the chosen chapter's position is the number
        // before the colon.
        assertEquals(Integer.parseInt(prop("0.2").substring(0, prop("0.2").indexOf(':'))), reader.position);
    }

    @Test
    public void searchMovesToTheMatchFollowsTheCaseRuleAndHandsWebSearchOn() throws Exception {
        openBook(0);
        menu("31");
        enter("word");
        int found = reader.position;
        // The first match is "Word came", so by default the search ignores case.
        assertEquals("Word came", new String(reader.chunk, found - reader.chunkStart, 9, "windows-1251"));
        menu("33");
        assertTrue(reader.position > found);
        assertEquals("word", new String(reader.chunk, reader.position - reader.chunkStart, 4, "windows-1251"));
        // After item 34 the same search lands on the lowercase "word".
        menu("34");
        menu("31");
        enter("word");
        assertEquals("word", new String(reader.chunk, reader.position - reader.chunkStart, 4, "windows-1251"));
        int position = reader.position;
        menu("31");
        TextBox box = enter("lighthouse keeper's cat");
        // A failed search keeps the box shown under the not-found title and leaves the position
        // unchanged.
        assertEquals(LocaleStrings.notFoundTitle, box.getTitle());
        assertEquals(position, reader.position);
        enter("word café");      // é is not in the book's codepage
        assertEquals(position, reader.position);
        reader.commandAction(BookReaderMidlet.backCommand, box);
        menu("35");
        menu("31");
        enter("Chapter One");
        assertEquals(0, reader.position);
        menu("35");
        menu("36");
        key(-7);
        key(RIGHT);
        assertTrue(reader.position > 0);
        menu("31");
        enter("Chapter One");
        assertEquals(0, reader.position);
        // The query replaces %s in web_engine, and ReaderHost records the resulting request
        // instead of opening it.
        BookReaderMidlet.setProp("web_engine", "http://localhost/find?q=%s&x");
        menu("37");
        enter("gannet");
        assertEquals("http://localhost/find?q=gannet&x", requests.get(0));
    }

    @Test
    public void libraryListsBothBooksWithDetailsAndOpensTheUnicodeBook() throws Exception {
        openBook(0);
        key(DOWN);
        menu("671");
        menu("9");
        List list = current(List.class);
        assertEquals(2, list.size());
        // A library row shows the title, the length grouped by thousands and the percent read; 27
        // of 15.089 rounds down to 0%.
        assertEquals("The Keeper of Gull Point\n 15.089 (0%)", list.getString(0));
        assertSame(BookReaderMidlet.iconInProgress, list.getImage(0));
        assertSame(BookReaderMidlet.iconNew, list.getImage(1));
        choose(1);
        assertEquals("1.", reader.fileName);
        assertTrue(reader.unicode);
        // Laying out a line at width 1000 from the start gives the title.
        assertEquals("Notes from Ithaca", line(reader.layout.layoutLine(1000)));
    }
}
