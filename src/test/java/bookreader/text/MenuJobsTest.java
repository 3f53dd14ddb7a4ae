/*
 * Exercises menu jobs on an open book: bookmarks, autoscroll, fonts and colours, setting items,
 * key lock, key and touch bindings, and taps. Each job is reached by a string of menu digits
 * passed to ReaderHost.menu. The results are checked in reader fields, in props, on the shown
 * displayable, or in the paint counters of ReaderCanvas. Private state is read by reflection, and
 * the reader is painted on the test thread so that paint errors fail the test.
 */
package bookreader.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MenuJobsTest extends ReaderHost {
    @Test
    public void bookmarksAreAddedListedJumpedToDeletedAndClearedApartFromTheContents() throws Exception {
        openBook(0);
        key(DOWN);
        int first = reader.position;
        menu("21");
        // The bookmark name box comes prefilled, here with words from the book's title.
        assertEquals("Gull Point", current(TextBox.class).getString());
        enter("Mine");
        // A bookmark is stored as position:name under the key <book>.bm<n>.
        assertEquals(first + ":Mine", prop("0.bm0"));
        key(RIGHT);
        int second = reader.position;
        menu("22");
        // Item 22 names the bookmark by itself, so only the position prefix is checked.
        assertTrue(prop("0.bm1").startsWith(second + ":"));
        menu("23");
        assertEquals(2, current(List.class).size());
        choose(0);
        assertEquals(first, reader.position);
        menu("26");
        assertEquals("Delete bookmark", current(List.class).getTitle());
        choose(0);
        assertEquals(1, current(List.class).size());
        // Deleting the first bookmark renumbers the rest, so the entry in bm1 moves to bm0 and bm1
        // is gone.
        assertTrue(prop("0.bm0").startsWith(second + ":"));
        assertNull(prop("0.bm1"));
        // Back closes the delete list without deleting any more.
        reader.commandAction(BookReaderMidlet.backCommand, current(List.class));
        menu("27");
        assertNull(prop("0.bm0"));
        // Clearing the bookmarks leaves the contents entries, stored as <book>.<n>, in place.
        assertEquals("0:Chapter One. The Keeper of Gull Point", prop("0.0"));
        menu("24");
        key(-7);
        key(RIGHT);
        assertTrue(reader.position > first);
        menu("25");
        // Item 25 returns to the position that was current when item 24 ran, even after the page
        // move.
        assertEquals(first, reader.position);
    }

    @Test
    public void autoscrollStartsStopsChangesSpeedAndAdvancesByLineOrPage() throws Exception {
        openBook(0);
        // '#' turns autoscroll on and a second '#' turns it off.
        key('#');
        assertTrue(autoScrolling());
        key('#');
        assertFalse(autoScrolling());
        // Items 42 and 43 step the interval prop as_int, here to 9000 and then to 10000.
        menu("42");
        assertEquals("9000", prop("as_int"));
        menu("43");
        assertEquals("10000", prop("as_int"));
        menu("44");
        enter("300");
        menu("45");
        key(-7);
        // With the interval at 300, item 45 scrolls by line, so the position reaches pageEnd,
        // which holds the end of the first shown line.
        waitForPosition(reader.pageEnd);
        key('#');
        menu("46");
        key(-7);
        // Item 46 scrolls by page, so the position reaches pageStart, the start of the next page.
        waitForPosition(reader.pageStart);
        // Copied so that the later paints are compared with the counts taken before smooth mode.
        int[] paints = ReaderCanvas.paintCounts.clone();
        menu("47");
        key(-7);
        assertTrue(autoScrolling());
        // Smooth mode must raise both counters 1 and 2, polled up to 100 times at 20 ms.
        for (int i = 0; i < 100 && (ReaderCanvas.paintCounts[1] == paints[1] || ReaderCanvas.paintCounts[2] == paints[2]); ++i)
            Thread.sleep(20);
        assertTrue(ReaderCanvas.paintCounts[1] > paints[1] && ReaderCanvas.paintCounts[2] > paints[2]);
        // Clearing pt_normal shows that stopping smooth autoscroll writes it again.
        BookReaderMidlet.setProp("pt_normal", null);
        reader.keyPressed('#');     // stopping smooth autoscroll repaints the still page
        reader.serviceRepaints();
        assertFalse(autoScrolling());
        assertNotNull(prop("pt_normal"));
    }

    private boolean autoScrolling() throws Exception {
        // autoScrolling is private, so it is read by reflection.
        java.lang.reflect.Field field = ReaderCanvas.class.getDeclaredField("autoScrolling");
        field.setAccessible(true);
        return field.getBoolean(reader);
    }

    private void waitForPosition(int expected) throws InterruptedException {
        // Polls for about five seconds, then asserts so that a timeout reports the last position.
        for (int i = 0; i < 100 && reader.position != expected; ++i)
            Thread.sleep(50);
        assertEquals(expected, reader.position);
    }

    @Test
    public void fontsCycleAndChangeSizeStyleAndColoursAndTheImageFontTurnsTheKeys() throws Exception {
        openBook(0);
        menu("52");
        // Item 52 moves on to the next font and stores its index as <book>.font.
        assertEquals("1", prop("0.font"));
        menu("51");
        // From font 1, item 51 gives font 0 here, and further down, from font 0, it gives font 2.
        assertEquals(0, TextLayout.fontIndex);
        menu("53");
        // Item 53 steps the size of font 0, to 16 and then back to 8.
        assertEquals("16", prop("f_size.0"));
        menu("53");
        assertEquals("8", prop("f_size.0"));
        menu("58");
        // Items 58 and 59 set and remove f_bold.0 and f_ital.0.
        assertNotNull(prop("f_bold.0"));
        menu("58");
        assertNull(prop("f_bold.0"));
        menu("59");
        assertNotNull(prop("f_ital.0"));
        int text = reader.layout.textColor;
        menu("56");
        // After item 56 the border takes the text colour.
        assertEquals(text, reader.layout.borderColor);
        menu("662");
        // Item 662 sets menufont to "1" and item 661 removes it.
        assertEquals("1", prop("menufont"));
        menu("661");
        assertNull(prop("menufont"));
        menu("51");
        key(-7);
        assertEquals(2, TextLayout.fontIndex);
        // Font 2 turns the display to rotation 1 and turns the keys with it, so DOWN now moves a
        // whole page.
        assertEquals(1, TextLayout.rotation);
        int nextPage = reader.pageStart;
        key(DOWN);
        assertEquals(nextPage, reader.position);
        menu("73");
        enter("Café");          // a label and a message outside the image font's codepage
        menu("71");
        // Drawing the dialog with characters outside the font's codepage must not throw.
        paintNow();
        key(DOWN);
        LocaleStrings.savedMessage = "Saved ✓";   // as a translated locenum.txt may have it
        menu("22");
        paintNow();
        BookReaderMidlet.setProp("fontnum", "4");   // test data font3.fd: an image font without font3.png
        menu("52");
        // Font 3 still yields a font object even though its image is absent.
        assertEquals(3, TextLayout.fontIndex);
        assertNotNull(reader.layout.font);
        paintNow();
    }

    /** paints the reader on this thread, so that what paint throws fails the test */
    private void paintNow() {
        // The image is the reader's own size, so the paint covers the same area as on screen.
        reader.paint(javax.microedition.lcdui.Image.createImage(reader.getWidth(), reader.getHeight()).getGraphics());
    }

    @Test
    public void settingItemsToggleSetAndEditTheirProps() throws Exception {
        openBook(0);
        // Item 617 turns justify on. Item 612 followed by -7 sets wrap to 1, which gives align 1
        // and leaves justify on.
        menu("617");
        assertNotNull(prop("justify"));
        menu("612");
        key(-7);
        assertEquals("1", prop("wrap"));
        assertEquals(1, reader.layout.align);
        assertTrue(reader.layout.justify);
        menu("616");
        enter("3");
        assertEquals("3", prop("tibrcnt"));
        menu("616");
        // An empty entry shows the required-value alert and leaves tibrcnt at 3.
        enter("");
        assertEquals(LocaleStrings.requiredValue, current(Alert.class).getString());
        assertEquals("3", prop("tibrcnt"));
    }

    @Test
    public void keyLockOpensWithOneTwoThreeAndThenAsksThePassword() throws Exception {
        openBook(0);
        // '*' locks the keys in state 3. Only the sequence 1 2 3 unlocks them, so 1 3 followed by
        // an arrow leaves the lock on.
        key('*');
        assertEquals(3, reader.state);
        key('1');
        key('3');
        key(DOWN);
        assertEquals(3, reader.state);
        key('1');
        key('2');
        key('3');
        assertEquals(0, reader.state);
        // With a password prop set, 1 2 3 leads to the password box instead of unlocking.
        BookReaderMidlet.setProp("password", "77");
        key('*');
        key('1');
        key('2');
        key('3');
        assertEquals(LocaleStrings.passwordTitle, current(TextBox.class).getTitle());
    }

    @Test
    public void actionsAndMenuCommandsAreBoundToKeysAndCellsRestoredAndListed() throws Exception {
        openBook(0);
        // Item 67525 binds key 5 to the action "up", so after a line down, key 5 goes back to
        // position 0.
        menu("67525");
        key('5');
        assertEquals("up", prop("keyverb.5"));
        key(DOWN);
        key('5');
        assertEquals(0, reader.position);
        menu("67527");
        // Item 67527 binds a touch cell instead: the press at 10,10 falls in cell 0.0 and stores
        // "down".
        reader.pointerPressed(10, 10);
        assertEquals("down", prop("ts.0.0"));
        menu("6753");
        // Item 6753 binds a menu command: digits 1 1 pick item 11, then key 7 takes it, and the
        // binding is stored as item.11.
        key('1');
        key('1');
        key('7');
        assertEquals("item.11", prop("keyverb.7"));
        // Key 8, bound by hand to item.0, followed by 1 reaches the start, as menu 11 does.
        BookReaderMidlet.setProp("keyverb.8", "item.0");
        key(DOWN);
        key('8');
        key('1');
        assertEquals(0, reader.position);
        // Item 6751 restores the defaults: both key bindings are removed and cell 0.0 goes back to
        // pgup.
        menu("6751");
        assertNull(prop("keyverb.5"));
        assertNull(prop("keyverb.7"));
        assertEquals("pgup", prop("ts.0.0"));
        menu("741");
        // Item 741 lists the bindings, with rows separated by "\n\r".
        String map = current(Alert.class).getString();
        assertTrue(map, map.contains("'Fire'=Menu\n\r'Right'=Page down\n\r'Up'=Line up\n\r'Left'=Page up\n\r'Down'=Line down"));
        assertTrue(map, map.contains("'*'=Key lock"));
    }

    @Test
    public void tapsRunCellActionsAndPickMenuRowsAndTabs() throws Exception {
        openBook(0);
        // Before any move, pageStart holds the start of the next page.
        int nextPage = reader.pageStart;
        // A tap at 150,100 runs that cell's action, a page forward.
        reader.pointerPressed(150, 100);
        reader.pointerReleased(150, 100);
        assertEquals(nextPage, reader.position);
        key(FIRE);
        reader.pointerPressed(100, 5);     // row "1 Go to"
        // The tabs lie along y 200 and are 29 px wide, so n * 29 + 10 lands inside tab n; for
        // example, tab 2 is hit at x 68.
        reader.pointerPressed(2 * 29 + 10, 200);   // down tab: "2 End"
        reader.pointerPressed(1 * 29 + 10, 200);   // up tab: "1 Start"
        reader.pointerPressed(3 * 29 + 10, 200);   // select tab
        // The row, down, up and select taps together reach the start and close the menu.
        assertEquals(0, reader.position);
        assertEquals(0, reader.state);
        key(FIRE);
        reader.pointerPressed(5 * 29 + 10, 200);   // close tab
        assertEquals(0, reader.state);
    }
}
