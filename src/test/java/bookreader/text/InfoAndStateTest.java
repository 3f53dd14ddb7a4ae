/*
 * Drives an open book through the book and system info dialogs, the backlight modes, the info key
 * flag, renaming, and the saving and deleting of props. Results are read from reader fields, from
 * props, and from the "strprops" record store that holds the saved props.
 */
package bookreader.text;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InfoAndStateTest extends ReaderHost {
    /**
     * Decodes the bytes of reader.lineBuffer in the given charset, which the caller must match to
     * how the dialog text was written.
     */
    private String dialogText(String charset) throws Exception {
        return new String(reader.lineBuffer, charset);
    }

    @Test
    public void bookAndSystemInfoStatusAndRename() throws Exception {
        openBook(0);
        // Moving to the second contents entry first makes the position and chapter lines of the
        // dialog non-zero, with the position grouped by thousands as 2.251.
        menu("16");
        choose(1);
        menu("71");
        // State 3 holds while the dialog is up, and the key press below brings it back to 0.
        assertEquals(3, reader.state);
        assertTrue(dialogText("windows-1251"), dialogText("windows-1251").startsWith("Book Reader 1.0.0\nThe Keeper of Gull Point\n"
                + "Position: 2.251/15.089\nChapter: Глава вторая. Письмо с материка\n"));
        key(DOWN);
        assertEquals(0, reader.state);
        menu("72");
        assertTrue(dialogText("windows-1251").contains("Text Block:4096\n"));
        // The system info dialog reports a paint count, and paging on and reopening the dialog
        // must raise it.
        int paints = plainPaints();
        key(DOWN);
        key(RIGHT);
        key(RIGHT);
        menu("72");
        assertTrue(plainPaints() > paints);
        key(DOWN);
        // infoRequested follows the '0' key: it is set while the key is held and cleared on
        // release.
        reader.keyPressed('0');
        assertTrue(reader.infoRequested);
        reader.keyReleased('0');
        assertFalse(reader.infoRequested);
        menu("73");
        enter("Lamp");
        assertEquals("Lamp", prop("0.label"));
        openBook(1);
        menu("71");
        // a label outside the codepage makes the whole dialog wide text
        assertTrue(dialogText("UTF-16LE").startsWith("Book Reader 1.0.0\nNotes from Ithaca (Ιθάκη)\nPosition: 0/2.614\n"));
    }

    private int plainPaints() throws Exception {
        String text = dialogText("windows-1251");
        // The count starts after "paints: ", which is 8 characters long, and ends at the next
        // comma.
        int at = text.indexOf("paints: ") + 8;
        return Integer.parseInt(text.substring(at, text.indexOf(',', at)));
    }

    @Test
    public void lightModeCyclesAndIsSavedAndTheIdleExitQuits() throws Exception {
        openBook(0);
        menu("02");
        assertEquals("1", prop("backlight"));
        assertEquals(2, reader.state);
        // With the menu still open in state 2, the digit keys choose further modes: 2 stores "2"
        // and 3 stores "1".
        key('2');
        assertEquals("2", prop("backlight"));
        key('3');
        assertEquals("1", prop("backlight"));
        menu("012");
        menu("014");
        // The worker is kept before the exit so the test can join it once the store is closed.
        Thread worker = reader.worker;
        enter("0");
        assertEquals("exit", prop("idle_action"));
        // Polls up to 100 times at 50 ms, about five seconds, for the exit to release the store.
        for (int i = 0; i < 100 && BookReaderMidlet.store != null; ++i)
            Thread.sleep(50);
        assertNull(BookReaderMidlet.store);
        worker.join(1000);
        assertFalse(worker.isAlive());
        assertTrue(savedProps().contains("\nidle_action=exit\n"));
    }

    private static String savedProps() throws Exception {
        RecordStore store = RecordStore.openRecordStore("strprops", false);
        // Record 1 holds all props as one modified-UTF string with a key=value pair per line. The
        // checks wrap a key in newlines so that a longer key ending the same way cannot match.
        String props = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        store.closeRecordStore();
        return props;
    }

    @Test
    public void pauseSavesThePropsAndResetAndExitDeletesThem() throws Exception {
        openBook(0);
        key(DOWN);
        midlet.pauseApp();
        // Pausing writes the props, and after one line down the saved position is 27.
        assertTrue(savedProps().contains("\n0.pos=27\n"));
        restart();
        menu("6");
        reader.keyPressed('9'); // quits: no paint after it
        // listRecordStores gives null when no store is left, so quitting from here also deleted
        // strprops.
        assertNull(RecordStore.listRecordStores());
    }
}
