/*
 * Shows a menu read from /menu.dat, with groups and items held as flat short tables and labels in
 * a byte blob. It paints the current group as a scrolling list with state icons and an optional
 * touch tab bar, and turns keys and taps into navigation. The view state is static: currentGroup,
 * cursorRow and topRow. paintMenu also stores the row geometry that keyAtPoint uses, so tap hit
 * tests depend on the last paint. On/off and choice items keep their state in the reader's props
 * under "mi.<item>" keys. handleKey returns the chosen leaf item, 0 when backing out of the root,
 * and -1 otherwise.
 */
package bookreader.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuView {
    /**
     * Item numbers whose labels title the library and contents lists.
     */
    public static final int IT_LIBRARY = 9;
    public static final int IT_CONTENTS = 16;

    private static Image menuIcons;
    public static boolean suppressNext;
    /**
     * Set only by the touch layout in paintMenu and read by keyAtPoint.
     */
    private static int menuAreaHeight, rowHeight, iconCellWidth;
    /**
     * The last leaf item returned by handleKey; selectGroup(-2) reopens its group with the cursor
     * on it.
     */
    private static int lastItem      = 0;
    private static int cursorRow;
    private static int topRow;
    private static int currentGroup;
    public static boolean unicode;
    /**
     * getItemText decodes into this buffer, so it must be assigned and large enough before that
     * call.
     */
    public static char[] textBuffer;

    static short[] groupTable; // triplet : parentItem, firstItem, totalItems
    static short[] itemTable;  // triplet : type,       group,     textOffset
    /**
     * Each label ends with '\n'. paintMenu scans to it, and getItemText drops it as the last char.
     */
    static byte[]  textData;   // possibly little-endian Unicode
    public static Image tabIcons;

    /**
     * Reads a short unicode flag, then each table as a short count of shorts followed by those
     * shorts, then a short byte count and the text bytes. The counts are array lengths, three per
     * group or item.
     */
    public static void load(InputStream is) throws IOException {
        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        DataInputStream dis = new DataInputStream(is);
        unicode = dis.readShort() != 0;
        int i;
        groupTable = new short[dis.readShort()];
        for (i = 0; i < groupTable.length; i += 1)
            groupTable[i] = dis.readShort();
        itemTable = new short[dis.readShort()];
        for (i = 0; i < itemTable.length; i += 1)
            itemTable[i] = dis.readShort();
        textData = new byte[dis.readShort()];
        dis.readFully(textData);
        is.close();
    }

    /**
     * Shows the group holding itemNo with the cursor on that item. Example: group first item 20
     * and itemNo 23 give cursorRow 3.
     */
    public static void selectGroup(int itemNo) {
        suppressNext = false;
        if (itemNo == -2) itemNo = lastItem;
        currentGroup = getItemGroup(itemNo);
        topRow = 0;
        cursorRow = itemNo - groupTable[currentGroup * 3 + 1];
    }

    /**
     * Returns icon 0 for a submenu item (type >= 0). For type -2, a set prop gives 1 and an unset
     * one gives 2. For type -3 ("prop/value"), a match gives 3 and anything else gives 4. Any
     * other item gets -1, meaning no icon. A trailing "(r)" is ignored, and "_" is replaced by a
     * per-font key.
     */
    private static int getItemIcon(int itemNo) {
        int iconIndex = -1;
        String text;
        short type = itemTable[itemNo * 3 + 0];
        if (type >= 0)
            iconIndex = 0;
        else if (type < -1 &&
            (text = BookReaderMidlet.getPropValue("mi." + itemNo)) != null) {
            if (text.endsWith("(r)"))
                text = text.substring(0, text.length() - 3);
            if (text.equals("_"))
                text = getFontLabel(itemNo);
            if (type == -2) { // boolean prop
                iconIndex = BookReaderMidlet.getPropValue(text) == null ? 2 : 1;
            } else if (type == -3) { // value prop
                int slash;
                String val, _val;
                boolean nullEx;
                if ((slash = text.indexOf('/')) > 0) {
                    _val = text.substring(slash + 1);
                    if (nullEx = _val.endsWith("(null)")) // null + value = activate
                        _val = _val.substring(0, _val.length() - 6);
                    val = BookReaderMidlet.getPropValue(text.substring(0, slash));
                    // Example: "theme/dark(null)" gives 3 when theme is unset or equals "dark",
                    // and 4 when it is "light".
                    iconIndex = val == null && nullEx || _val.equals(val) ? 3 : 4;
                }
            }
        }
        return iconIndex;
    }

    /**
     * Items 69 to 72 map to per-font keys using the current fontIndex. For example, fontIndex 2
     * makes item 71 "f_bold.2".
     */
    private static String getFontLabel(int itemNo) {
        String text = null;
        if (itemNo == 71)
            text = "f_bold." + TextLayout.fontIndex;
        else if (itemNo == 72)
            text = "f_ital." + TextLayout.fontIndex;
        else if (itemNo == 70) // ui color
            text = "f_uicol." + TextLayout.fontIndex;
        else if (itemNo == 69) // inverse color
            text = "f_invcol." + TextLayout.fontIndex;
        return text;
    }

    /**
     * With tabIcons (touch layout), the row height is the menu height divided by the item count,
     * clamped between leading+6 and 3×leading; the icon cell is twice the icon width. Without
     * them, rows are leading+2 high.
     */
    public static void paintMenu(final TextLayout tl, final Graphics g,
                                 final String status) {
        int ls, row, col, iconX, leh, iconSize;
        int menuHeight, tabHeight;
        short total = groupTable[currentGroup * 3 + 2]; // total items
        iconSize = menuIcons == null ? 0 : menuIcons.getWidth();
        tabHeight = 0;
        if (tabIcons != null) {
            tabHeight = BookReaderMidlet.getIntProp("ts_barh", tabIcons.getWidth() * 2);
            menuHeight = TextLayout.rotHeight - tabHeight;
            // Example: rotHeight 320 and bar 40 give menuHeight 280; with 10 items the row is 28,
            // which lies inside 22..48 for leading 16.
            if ((row = (menuHeight / total)) < tl.leading + 6)
                row  = tl.leading + 6;
            else if (row > tl.leading * 3)
                row = tl.leading * 3;
            col = iconSize * 2; // iconCell width
            iconX = (col - iconSize) / 2;
            leh = row - 3; // fg fill box height
            ls = 2; // topLineStart
            menuAreaHeight = menuHeight;
            rowHeight  = row;
            iconCellWidth = col;
        } else {
            menuHeight = TextLayout.rotHeight;
            row = tl.leading + 2;
            col = iconSize + 2; // iconCell width
            iconX = 1;
            leh = row;
            ls = 0;
        }
        int iconY = (row - iconSize) / 2;

        // When items outnumber the rows, 2px are kept for the scrollbar; when they are fewer, only
        // total rows are drawn.
        int pageCount = menuHeight / row;                                  // total rows on a page
        int lineWidth = TextLayout.rotWidth;
        if (pageCount < total) lineWidth -= 2;
        else if (pageCount > total) pageCount = total;
        int visibleRows = pageCount;

        // Scrolls just enough to keep the cursor row on the page.
        if (topRow > cursorRow) topRow = cursorRow;
        else if (cursorRow >= topRow + pageCount) topRow = cursorRow - pageCount + 1;
        int itemY = ls + (cursorRow - topRow) * row;
        TextLayout.drawShape(g, // bg rectangle
                   0, itemY,        lineWidth,             leh, 2);
        TextLayout.drawShape(g, // fg fill box
                   1, itemY + 1,    col - 1,               leh - 2,           1);
        g.setFont(tl.font != null ? tl.font : Font.getDefaultFont()); // null is the default font in MIDP
        int itemNo   = groupTable[currentGroup * 3 + 1] + topRow; // first row to display
        int offset   = itemTable [itemNo  * 3 + 2]; // textOffset
        int textY = (row - tl.leading) / 2;
        int separatorY = row;
        int lineEnd, charCount, iconIndex;

        // Splits the bar into six equal cells, centers one icon tile in each and draws a separator
        // between cells.
        if (Flags.touchScreen) {
            int tabX = 0;
            int tabBarY = menuHeight;
            int barHeight = tabHeight;
            g.setColor(0x000000);
            TextLayout.drawShape(g, 0, tabBarY, TextLayout.rotWidth, barHeight, 4);
            g.setColor(0xC0C0C0);
            TextLayout.drawShape(g, 0, tabBarY, TextLayout.rotWidth - 1,
                      barHeight - 1, 1);  // line top
            g.setColor(0x000000);

            barHeight -= 3;
            int w = tabIcons.getWidth();
            int dx = (TextLayout.rotWidth / 6 - w) / 2;
            for (int i = 0; i < 6; i += 1) {
                if (w != 0) {
                    TextLayout.drawImageTile(g, tabIcons, i, dx,
                                  tabBarY + (tabHeight - w)/2);
                    dx += TextLayout.rotWidth / 6;
                }
                tabX += TextLayout.rotWidth / 6;
                if (i < 5) {
                    TextLayout.clearClip(g);
                    TextLayout.drawShape(g, tabX, tabBarY + 1, 1, barHeight, 8);
                }
            }
            g.setColor(tl.textColor);
            g.setStrokeStyle(Graphics.DOTTED);
        }
        boolean textIsUnicode = tl.fontData[0] == 1;
        // 0 decodes UTF-16LE menu text, 2 maps single bytes through charTable for a unicode font,
        // and 1 copies bytes as they are.
        int enc = unicode ? 0 : textIsUnicode ? 2 : 1;
        char[] lineChars = tl.lineChars;
        while (pageCount-- > 0) {
            // Scans from offset+1 to the label's '\n'; the next label starts just after it.
            for (lineEnd = offset + 1; textData[lineEnd] != '\n'; ++lineEnd) ;
            charCount = decodeText(textData, offset, lineEnd - offset,
                                   lineChars, 0, enc);
            TextLayout.clearClip(g);
            tl.drawChars(g, lineChars, 0, charCount, col, textY);
            if (!textIsUnicode)
                TextLayout.clearClip(g);

            /* draw icon */
            if (iconSize > 0 && (iconIndex = getItemIcon(itemNo)) >= 0) {
                TextLayout.drawImageTile(g, menuIcons, iconIndex, iconX, iconY);
                TextLayout.clearClip(g);
            }
            if (tabIcons != null && pageCount > 0) {
                TextLayout.clearClip(g);
                TextLayout.drawShape(g, 1, separatorY, TextLayout.rotWidth - 2, 1, 8);
                separatorY += row;
            }
            iconY  += row;
            offset = lineEnd + 1;
            textY   += row;
            ++itemNo;
        }
        if (tabIcons != null)
            g.setStrokeStyle(Graphics.SOLID);
        // Example: menuHeight 280, 10 visible rows and 25 items give a bar 112 high; topRow 5 puts
        // it at y 56.
        if (visibleRows < total) {
            TextLayout.clearClip(g);
            int barHeight = menuHeight * visibleRows / total;
            int barY = topRow * menuHeight / total;
            g.setColor(0xff);
            TextLayout.drawShape(g, TextLayout.rotWidth - 1,  barY,  1,  barHeight, 8);
        }
    }

    public static int getItemGroup(int index) {
        return itemTable[index * 3 + 1];
    }

    /**
     * Decodes from this item's offset to the next item's offset; for index 123 and above, it reads
     * to the end of the blob. A leading digit, '*' or '#' and a space are stripped, so "3 Font"
     * becomes "Font". The final char is dropped.
     */
    public static String getItemText(int index) {
        short offset = itemTable[3 * (index) + 2]; // text
        int end = textData.length;
        if (index < 123)
            end = itemTable[3 * (index + 1) + 2];
        char[] chars;
        chars = textBuffer;
        int charCount = decodeText(textData, offset,
                                  end - offset, chars,
                                  0,            unicode ? 0 : 2);
        int _off = 0;
        char ch;
        if (charCount > 3 && chars[1] == ' ' &&
            ((ch = chars[0]) >= '0' && ch <= '9' || ch == '*' || ch == '#')) {
            _off += 2;   // skip number for editable fields
        }
        return new String(chars, _off, charCount - _off - 1);
    }

    /**
     * For enc 0 each char takes two bytes, low byte first, so the count is nbytes/2. Example:
     * 'A',0,'B',0 decode to "AB".
     */
    private static int decodeText(byte[] bytes, int offset, int nbytes, char[] chars, int charOffset, int enc) {
        int charCount = nbytes >> (enc == 0 ? 1 : 0);
        while (nbytes-- > 0) {
            char ch = (char)(0xff & bytes[offset]);
            if (enc == 2) // codepage
                ch = TextLayout.charTable[ch];
            else if (enc == 0) {
                ch |= bytes[offset + 1] << 8; // little-endian
                nbytes--;
                offset++;
            }
            offset++;
            chars[charOffset++] = ch;
        }
        return charCount;
    }

    /**
     * Returns -2 when nothing is hit. A tap on a row moves the cursor there and returns 13 on the
     * icon cell or 12 on the text. A tap on the bar returns the character of the string for that
     * sixth of the width, or 255 for cells past its length.
     */
    public static int keyAtPoint(int x, int y) {
        int key = -2; // no hit
        if (y < menuAreaHeight) {
            int row = y / rowHeight;
            if (row < menuAreaHeight / rowHeight &&
                row + topRow < groupTable[currentGroup * 3 + 2]) { // column 2 = total items
                /* navigate */
                cursorRow = row + topRow;
                if (x < iconCellWidth)
                    key = 13;
                else
                    key = 12;
            }
        } else if (x > 0 && x < TextLayout.rotWidth) {
            int i = x / (TextLayout.rotWidth / 6);
            if (i >= 0 && i < "\376\016\020\014\017".length())
                key = "\376\016\020\014\017"
                    .charAt(i);
            else
                key = 255;
        }
        return key;
    }

    /**
     * Items whose value ends in "(r)" are not changed. For an on/off prop, setProp with "" toggles
     * the key, and the return is 1 when it is now set and 0 when cleared. A "prop/value" item sets
     * prop to value, with "null(null)" removing the key and a "(null)" suffix removed first. Value
     * items return -1.
     */
    public static int activateItem(int itemNo) {
        String _prop, propVal;
        int si, retValue = -1;
        if ((propVal = BookReaderMidlet.getPropValue("mi." + itemNo)) != null && !propVal.endsWith("(r)")) {
            if ((si = propVal.indexOf('/')) == -1) { // boolean prop
                BookReaderMidlet.setProp(propVal, "");
                retValue = BookReaderMidlet.getPropValue(propVal) == null ? 0 : 1;
            } else {
                _prop = propVal.substring(0, si);
                propVal = propVal.substring(si + 1);
                if (propVal.equals("null(null)"))
                    propVal = null;
                else if (propVal.endsWith("(null)"))
                    propVal = propVal.substring(0, propVal.length() - 6);
                BookReaderMidlet.setProp(_prop, propVal);
            }
        }
        return retValue;
    }

    /**
     * 16 and 14 move down and up with wrap-around. 15 goes to the parent group, or returns 0 at
     * the root, where parentItem is -1. 12 and 13 pick the cursor item; 0 to 9, 10 ('*') and 11
     * ('#') pick the first item whose label starts with that char.
     */
    public static int handleKey(int rv) {
        int r = -1;
        if (rv == 16) {       // down
            if (cursorRow < groupTable[currentGroup * 3 + 2] - 1)
                cursorRow += 1;
            else
                cursorRow = 0;
        } else if (rv == 14) { // up
            if (cursorRow > 0)
                cursorRow -= 1;
            else
                cursorRow = groupTable[currentGroup * 3 + 2] - 1;
        } else if (rv == 15) { // menu/back
            if ((rv = groupTable[currentGroup * 3 + 0]) == -1) {
                r = 0;
            } else {
                // Goes back to the parent item's group with the cursor on the parent item.
                currentGroup = itemTable[rv        * 3 + 1]; // parentGroup
                topRow = 0;
                cursorRow  = rv - groupTable[3 * currentGroup + 1];
            }
        } else if (rv <= 12 || rv == 13) {
            int i = cursorRow;
            if (rv < 12) { // keys 0-9
                i = -1; // -1=not found, assume cursorRow not changed
                // key to digit:
                if ((rv = rv == 11 ? '#'
                        : rv == 10 ? '*'
                        : rv >  9 ? -1 : rv + '0')  >= 0) {
                    // find the item whose label starts with that character
                    for (int j = 0; j < groupTable[currentGroup * 3 + 2]; ++j) {
                        // The text offset of item first+j.
                        int textOffset = itemTable[groupTable[currentGroup * 3 + 1] * 3 + 2 + j * 3];
                        // In unicode text the char's second byte must be zero for a one-byte
                        // match.
                        if (rv == textData[textOffset] &&
                            (!unicode || textData[textOffset + 1] == 0)) {
                            i = j;
                            break;
                        }
                    }
                }
            }
            if (i >= 0) {
                cursorRow = i;
                int itemNo = groupTable[currentGroup * 3 + 1] + i;
                i = getGroupTarget(itemNo);
                if (i >= 0) {
                    // Item 102 does not open its group while suppressNext is set; item 105 returns
                    // to item 0's group and sets suppressNext.
                    if (!suppressNext || itemNo != 102) {
                        boolean suppNext = suppressNext;
                        selectGroup(i);
                        suppressNext = suppNext;
                    }
                } else {
                    if (itemNo == 105) { // Main menu
                        selectGroup(0);
                        suppressNext = true;
                    } else {
                        lastItem = itemNo;
                        r = itemNo;
                    }
                }
            }
        }
        return r;
    }

    /**
     * A non-negative type column is a group index; this returns that group's first item, which
     * selectGroup maps back to the group. Leaf items return -1.
     */
    public static int getGroupTarget(int itemNo) {
        int i = itemTable[itemNo  * 3 + 0]; // target group item
        if (i < 0)
            return -1;
        return groupTable[i * 3 + 1];
    }
}
