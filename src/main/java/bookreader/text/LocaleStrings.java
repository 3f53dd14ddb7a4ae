/*
 * Holds the interface strings as static fields and fills all of them from one character array
 * split at newlines, so a single load call sets every field at once.
 */
package bookreader.text;

// The user interface strings, one line of /locenum.txt each, in field order.
final class LocaleStrings {
    static String select, cancel, open, quit, details, back, help, bookmark, unbookmark,
            errorTitle, passwordTitle, tickerHint, savedMessage, notFoundTitle, requiredValue,
            invalidValue, infoMessage, footerHint, waitMessage, statusHeader, selectPrompt,
            keyPrompt, keyLabel, keyFooter, keyTestPrompt, keyUp, keyDown, keyLeft, keyRight,
            keyFire, keyHeader, verbUp, verbDown, verbPageUp, verbPageDown, verbSelect,
            verbSelectLast, verbCloseMenu, positionLabel, chapterLabel, totalLabel,
            stateDefault, stateOn, stateOff;

    /**
     * Splits chars at each '\n' into at most 44 strings and assigns them by index. A carriage
     * return before a newline stays part of its string, and if there are fewer than 44 lines the
     * remaining fields are set to null.
     */
    static void load(char[] chars) {
        String[] s = new String[44];
        int n = 0, start = 0;
        // Runs one step past the end so that the text after the last newline also becomes a line.
        // Stopping at 44 lines ignores any later text, including the empty piece after a final
        // newline.
        for (int i = 0; i <= chars.length && n < s.length; ++i) {
            if (i == chars.length || chars[i] == '\n') {
                s[n++] = new String(chars, start, i - start);
                start = i + 1;
            }
        }
        // The index order here must match the field order of the lines in the file, so adding a
        // string also means raising the array size above.
        select = s[0]; cancel = s[1]; open = s[2]; quit = s[3]; details = s[4];
        back = s[5]; help = s[6]; bookmark = s[7]; unbookmark = s[8]; errorTitle = s[9];
        passwordTitle = s[10]; tickerHint = s[11]; savedMessage = s[12]; notFoundTitle = s[13];
        requiredValue = s[14]; invalidValue = s[15]; infoMessage = s[16]; footerHint = s[17];
        waitMessage = s[18]; statusHeader = s[19]; selectPrompt = s[20]; keyPrompt = s[21];
        keyLabel = s[22]; keyFooter = s[23]; keyTestPrompt = s[24]; keyUp = s[25];
        keyDown = s[26]; keyLeft = s[27]; keyRight = s[28]; keyFire = s[29]; keyHeader = s[30];
        verbUp = s[31]; verbDown = s[32]; verbPageUp = s[33]; verbPageDown = s[34];
        verbSelect = s[35]; verbSelectLast = s[36]; verbCloseMenu = s[37];
        positionLabel = s[38]; chapterLabel = s[39]; totalLabel = s[40];
        stateDefault = s[41]; stateOn = s[42]; stateOff = s[43];
    }
}
