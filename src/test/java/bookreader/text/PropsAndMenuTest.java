/*
 * Tests the static prop helpers of BookReaderMidlet and the menu logic of MenuView without opening
 * a book. It covers props being replaced, removed and toggled, number grouping, menu key handling,
 * and item icons and activation. MenuView.handleKey returns an item number or -1, and getItemIcon
 * is private, so it is called by reflection.
 */
package bookreader.text;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class PropsAndMenuTest extends ReaderHost {
    @Test
    public void propsAreAddedReplacedToggledAndRemovedByWholeKey() {
        BookReaderMidlet.setProp("k", "v");
        // kk shares the prefix k, which shows that replacing and removing match the whole key.
        BookReaderMidlet.setProp("kk", "w");
        assertEquals("v", prop("k"));
        BookReaderMidlet.setProp("k", "x");
        assertEquals("x", prop("k"));
        assertEquals("w", prop("kk"));
        BookReaderMidlet.setProp("k", null);
        assertNull(prop("k"));
        assertEquals("w", prop("kk"));
        // An empty value set twice toggles the key: the first call adds it and the second removes
        // it.
        BookReaderMidlet.setProp("flag", "");
        assertEquals("", prop("flag"));
        BookReaderMidlet.setProp("flag", "");
        assertNull(prop("flag"));
        // A missing key gives the default, here 7.
        assertEquals(7, BookReaderMidlet.getIntProp("nothing", 7));
        BookReaderMidlet.setProp("origkey.keyverb.5", "none");
        // findKey returns a whole key that starts with the given prefix.
        assertEquals("origkey.keyverb.5", BookReaderMidlet.findKey("origkey."));
    }

    @Test
    public void numbersAreGroupedByThousands() {
        assertEquals("999", BookReaderMidlet.formatNumber(999));
        // Dots group the digits in threes from the right, so 1234567 gives 1.234.567.
        assertEquals("1.000", BookReaderMidlet.formatNumber(1000));
        assertEquals("1.234.567", BookReaderMidlet.formatNumber(1234567));
    }

    /** selects the row, in the group of the item, and runs it as the select key does */
    private static int pick(int item) {
        MenuView.selectGroup(item);
        // Code 12 selects the current row in MenuView.handleKey.
        return MenuView.handleKey(12);
    }

    @Test
    public void menuKeysWrapGoBackPickByDigitAndSkipKeysWhileAssigning() {
        MenuView.selectGroup(11);
        // From item 11, codes 14 and 16 move the row in opposite directions and wrap around the
        // group's ends: 14 lands on 16, and 16 returns to 11.
        MenuView.handleKey(14);
        assertEquals(16, MenuView.handleKey(12));
        MenuView.handleKey(16);
        assertEquals(11, MenuView.handleKey(12));
        // After code 15 the next selection comes from the level above, and 15 at that level
        // returns 0.
        MenuView.handleKey(15);
        MenuView.handleKey(16);
        assertEquals(1, MenuView.handleKey(12));
        assertEquals(0, MenuView.handleKey(15));
        // Digits pick rows directly: 9 gives 9, 0 and 7 give -1, and 2 gives 41.
        assertEquals(9, MenuView.handleKey(9));
        assertEquals(-1, MenuView.handleKey(0));
        assertEquals(-1, MenuView.handleKey(7));
        assertEquals(41, MenuView.handleKey(2));
        // Item 105 starts key assignment. It returns -1 and sets suppressNext, so the following
        // keys are not run as menu picks.
        assertEquals(-1, pick(105));
        assertTrue(MenuView.suppressNext);
        MenuView.handleKey(6);
        MenuView.handleKey(7);
        assertEquals(-1, MenuView.handleKey(5));
        assertEquals(98, MenuView.handleKey(1));
    }

    private static int icon(int item) throws Exception {
        Method method = MenuView.class.getDeclaredMethod("getItemIcon", int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(null, item);
    }

    @Test
    public void itemsShowTheStateOfTheirPropAndActivateIt() throws Exception {
        assertEquals(0, icon(0));
        assertEquals(-1, icon(11));
        // Activating 53 returns 1 and changes its icon from 2 to 1, and a second activation
        // returns 0.
        assertEquals(2, icon(53));
        assertEquals(1, MenuView.activateItem(53));
        assertEquals(1, icon(53));
        assertEquals(0, MenuView.activateItem(53));
        // Items 48 and 49 act as a pair: activating 48 sets wrap to "1" and swaps their icons 3
        // and 4.
        assertEquals(3, icon(49));
        assertEquals(4, icon(48));
        assertEquals(-1, MenuView.activateItem(48));
        assertEquals("1", prop("wrap"));
        assertEquals(3, icon(48));
        assertEquals(4, icon(49));
        // Items 44 and 43 set and clear idle_action.
        MenuView.activateItem(44);
        assertEquals("exit", prop("idle_action"));
        MenuView.activateItem(43);
        assertNull(prop("idle_action"));
        assertEquals(2, icon(71));
        assertEquals(-1, MenuView.activateItem(71));
        BookReaderMidlet.setProp("f_bold." + TextLayout.fontIndex, "");
        // The icon of item 71 follows f_bold for the current font index.
        assertEquals(1, icon(71));
    }
}
