/*
 * Checks start-up: the library list comes first, book 0 opens at position 0 and reopens at its
 * saved position after a restart, and a password prop keeps the book closed until it is typed.
 */
package bookreader.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class StartTest extends ReaderHost {
    @Test
    public void libraryComesFirstThenBookZeroOpensAtItsStartAndComesBackAfterARestart() throws Exception {
        assertEquals(2, current(javax.microedition.lcdui.List.class).size());
        openBook(0);
        assertSame(reader, current(ReaderCanvas.class));
        assertEquals("0.", reader.fileName);
        assertEquals(0, reader.position);
        // The first shown line ends at pageEnd, where the heading wraps.
        assertEquals("Chapter One. The Keeper of ", new String(reader.chunk, 0, reader.pageEnd, "windows-1251"));
        key(DOWN);
        int position = reader.position;
        assertTrue(position > 0);
        restart();
        assertSame(reader, current(ReaderCanvas.class));
        assertEquals("0.", reader.fileName);
        assertEquals(position, reader.position);
    }

    @Test
    public void passwordIsAskedFirstAndAWrongEntryKeepsTheBookClosed() throws Exception {
        openBook(0);
        BookReaderMidlet.setProp("password", "4321");
        // restart keeps the in-memory record store, so the password set here is read on the next
        // launch.
        restart();
        TextBox box = current(TextBox.class);
        assertEquals(LocaleStrings.passwordTitle, box.getTitle());
        assertNull(reader.fileName);
        // MicroEmulator's TextBox drops tickers, so the wrong entry shows as a cleared box
        assertEquals("", enter("1111").getString());
        // The same box stays shown after the wrong entry.
        assertSame(box, current(TextBox.class));
        assertNull(reader.fileName);
        enter("4321");
        assertSame(reader, current(ReaderCanvas.class));
        assertEquals("0.", reader.fileName);
    }
}
