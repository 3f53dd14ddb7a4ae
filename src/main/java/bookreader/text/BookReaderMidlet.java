/*
 * Starts the reader, loads localized text, menu data and a settings store, then either reopens the
 * last book in the ReaderCanvas or shows a list of books or chapters. All settings live in one
 * string, props, made of "key=value" lines; getPropValue, setProp and findKey search it with
 * indexOf, and loadProps and saveProps move it to and from record 1 of the "strprops" record store
 * as a single UTF string. startApp builds the display, icons, reader and the shared contentsList.
 * pauseApp and destroyApp save the reading position and the props. Static fields let the reader
 * and menu code share this state.
 */
package bookreader.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {
	/**
	 * Set by the constructor so that the static quit() can reach destroyApp and notifyDestroyed.
	 */
	static BookReaderMidlet instance = null;
    public static Display display;

    static Command selectCommand;
    static Command openCommand;
    static Command quitCommand;
    static Command backCommand;
    static Command bookmarkCommand, unbookmarkCommand;

    public static List contentsList = null;
    /**
     * setListMode resets listDeleteMode to 0 on every mode change; only mode 2 shows the bookmark
     * commands.
     */
    public static int listMode, listDeleteMode;

    ReaderCanvas reader;
    static Image iconDone, iconInProgress, iconNew;
    static Image hourglassIcon;

    static RecordStore store = null;
    /**
     * Invariant: starts with "\n" and every line ends with '\n', so searching for "\nkey=" matches
     * only a whole key at a line start, and a value runs up to the next '\n'.
     */
    public static String props = null;
    /**
     * Filled with 256 bytes from the /caseconv resource in the constructor.
     */
    public static byte[] caseTable = new byte[256];

    public BookReaderMidlet() {
        instance = this;
        // Any exception in these steps is swallowed, so a failing resource leaves the later steps
        // undone, for example the commands still null.
        try {
            // Makes charTable an identity map for 0..255 first, so only the upper half (128..255)
            // is replaced by the 128 chars from encoding.txt.
            for (int i = 0; i < 256; ++i)
                TextLayout.charTable[i] = (char)i;
            char[] chars = readResourceText("/encoding.txt", false);
            if (chars != null)
                System.arraycopy(chars, 0, TextLayout.charTable, 128, 128);
            LocaleStrings.load(readResourceText("/locenum.txt", false));
            MenuView.load(getClass().getResourceAsStream("/menu.dat"));
            // case conversion table
            InputStream caseIn = getClass().getResourceAsStream("/caseconv");
            new DataInputStream(caseIn).readFully(caseTable);
            caseIn.close();
            // commands
            selectCommand = new Command(LocaleStrings.select,  Command.OK, 0);
            new Command(  LocaleStrings.cancel, Command.CANCEL, 1);
            openCommand   = new Command(       LocaleStrings.open,     Command.OK,     0);
            quitCommand = new Command(       LocaleStrings.quit,   Command.EXIT,   0);
            new Command(LocaleStrings.details,  Command.ITEM,   1);
            backCommand   = new Command(       LocaleStrings.back,     Command.BACK,   -1);
            new Command(LocaleStrings.help ,    Command.HELP,   0);
            bookmarkCommand = new Command(LocaleStrings.bookmark,   Command.ITEM, 5);
            unbookmarkCommand = new Command(LocaleStrings.unbookmark, Command.ITEM, 5);
        } catch (Throwable ex) {
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        // pauseApp keeps contentsList when "noreset" is set, so a resume returns here; otherwise
        // it nulls the list and everything below is rebuilt.
        if (contentsList != null) {
            // already running
            return;
        }
        display = Display.getDisplay(this);
        iconNew = loadImage("/b0.png");
        iconInProgress = loadImage("/b1.png");
        iconDone = loadImage("/b2.png");
        hourglassIcon = loadImage("/hourglass.png");
        // Props survive a pause, so the store is read only on the first start.
        if (props == null)
            loadProps();
        reader = new ReaderCanvas();
        display.setCurrent(reader);
        contentsList = new List("", Choice.IMPLICIT);
        contentsList.addCommand(openCommand);
        contentsList.addCommand(quitCommand);
        contentsList.addCommand(backCommand);
        contentsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        // The reader is the command listener for the list, so list selections are handled by the
        // canvas.
        contentsList.setCommandListener(reader);
        // Open last text
        if (getPropValue("password") == null)
            resumeLastBook();
        else
            reader.showPasswordPrompt();
    }

    public final void resumeLastBook() {
        String selectedFile;
        // With no "lasttext" and no "1.0" key, the first book "0." is opened; if "1.0" exists but
        // "lasttext" does not, the library list is shown in mode 0 instead.
        if ((selectedFile = getPropValue("lasttext")) == null && getPropValue("1.0") == null) {
            selectedFile = "0.";
        }
        if (selectedFile != null) {
            // A null from open leaves the current screen as it is.
            if (reader.open(selectedFile) != null) {
                display.setCurrent(reader);
                reader.resumeReading();
            }
        } else {
            loadLibrary(null);
            setListMode(0);
        }
    }

    /**
     * Does a prefix search and returns the full key of the first match. For example, props
     * "\nmi.5=x\n" and key "mi." give "mi.5".
     */
    public static String findKey(final String key) {
        int start, end;
        String temp = "\n" + key;
        if ((start = props.indexOf(temp)) < 0 || (end = props.indexOf('=', start)) <= -1)
            return null;
        return props.substring(start + 1, end);
    }

    public static void setListMode(int mode) {
        display.setCurrent(contentsList);
        BookReaderMidlet.listMode = mode;
        BookReaderMidlet.listDeleteMode = 0;
        if (mode == 2) {
            contentsList.addCommand(unbookmarkCommand);
            contentsList.addCommand(bookmarkCommand);
        } else {
            contentsList.removeCommand(unbookmarkCommand);
            contentsList.removeCommand(bookmarkCommand);
        }
    }

    /**
     * Always saves the position. With "noreset" set it only saves props and keeps all objects;
     * otherwise it drops the list, reader, images and display so that the next startApp rebuilds
     * them.
     */
    public final void pauseApp() {
        if (props == null)
            return;
        if (reader != null)
            reader.savePosition();
        if (getPropValue("noreset") != null) {
            saveProps(false);
            return;
        }
        contentsList = null;
        if (reader != null) {
            reader.cachedFrame = null;
            reader = null;
            display.setCurrent(contentsList);
            System.gc();
        }
        saveProps(false);
        iconDone = null;
        iconNew = null;
        hourglassIcon = null;
        iconInProgress = null;
        display = null;
    }

    /**
     * If destroyApp or notifyDestroyed throws, an error alert is shown that never times out, and
     * the app keeps running.
     */
    public static void quit() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } catch (Exception ex) {
            Alert alert = new Alert("error saving props", ex.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }

    /**
     * Clearing the worker before saving; saveProps(true) also closes the record store.
     */
    public final void destroyApp(boolean unconditional) {
        if (props != null && reader != null)
            reader.savePosition();
        if (reader != null)
            reader.worker = null;
        saveProps(true);
    }

    /**
     * Appends only when index equals or exceeds the size, so callers fill indices in order from 0.
     */
    public static void setListItem(int index, String label, Image icon) {
        if (index >= contentsList.size())
            contentsList.append(label, icon);
        else
            contentsList.set(index, label, icon);
    }

    /**
     * Returns 0 for new, 1 when a ".pos" key exists, and 2 when ".complete" exists, which takes
     * precedence over ".pos".
     */
    private static int getBookStatus(String fileID) {
        int progress = 0;
        if (getPropValue(fileID + ".complete") != null)
            progress = 2;
        else if (getPropValue(fileID + ".pos") != null)
            progress = 1;
        return progress;
    }

    /**
     * Inserts a dot every three digits from the right. Example: 1234567 has length 7, so a dot
     * goes in at 4 giving "1234.567", then at 1 giving "1.234.567".
     */
    public static String formatNumber(int n) {
        StringBuffer sb = new StringBuffer();
        sb.append(n);
        for (int i = sb.length() - 3; i > 0; i -= 3)
            sb.insert(i, '.');
        return sb.toString();
    }

    /**
     * In expert mode the label gains the book size (to minus from) and the percent read. Example:
     * from=100, to=5100 and maxpos=2500 give "\n 5.000 (50%)".
     */
    private static String buildLabel(String fileID, String label, boolean expertMode) {
        if (expertMode) {
            // Label: filesize
            int  size, maxPos, percent;
            size = getIntProp(fileID + ".to",      1)
                 - getIntProp(fileID + ".from", 0);
            label += "\n " + formatNumber(size);
            // Label: reading progress
            if ((maxPos = getIntProp(fileID + ".maxpos", 0)) > 0) {
                percent = maxPos * 100 / size;
                label += " (" + percent + "%)";
            }
        }
        return label;
    }

    /**
     * Books are keys "0.label", "1.label" and so on; the loop stops at the first gap. Leftover
     * rows from a longer list are deleted afterwards.
     */
    public static void loadLibrary(String currentFilename) {
        // Load book info from props
        String bookLabel;
        int listPos = 0;
        contentsList.setTitle(MenuView.getItemText(MenuView.IT_LIBRARY));
        for (int i = 0; (bookLabel = getPropValue(i + ".label")) != null; ++i) {
            Image icon;
            int status = getBookStatus(Integer.toString(i));
            icon = status == 0 ? iconNew : status == 1 ? iconInProgress : iconDone;
            setListItem(listPos, buildLabel(Integer.toString(i), bookLabel,
                    getPropValue("listexinfo") != null), icon);
            // currentFilename uses the "i." form, so "3." selects the fourth book.
            if (currentFilename != null &&
                currentFilename.equals(i + "."))
                contentsList.setSelectedIndex(listPos, true);
            ++listPos;
        }
        while (listPos < contentsList.size())
            contentsList.delete(listPos);
    }

    /**
     * Each entry is keyPrefix followed by an index from 0; the shown text is what follows the
     * first ':', or the whole value when there is no colon.
     */
    public static void loadChapters(String keyPrefix) {
        contentsList.setTitle(MenuView.getItemText(MenuView.IT_CONTENTS));
        int i;
        String bookLabel;
        for (i = 0; (bookLabel = getPropValue(keyPrefix + i)) != null; ++i)
            setListItem(i, bookLabel.substring(bookLabel.indexOf(":") + 1), iconNew);
        while (i < contentsList.size())
            contentsList.delete(i);
    }

    public static void setProp(String key, int val) {
        setProp(key, Integer.toString(val));
    }

    /**
     * A new key is appended as "key=val\n"; the leading "\n" of temp is dropped because props
     * already ends with one. Trace for "\na=1\nb=2\n" with key a: remove gives "\nb=2\n", and
     * replace with 7 gives "\na=7\nb=2\n". When the key is missing and val is "", an empty "key="
     * line is added; activateItem uses this as an on/off toggle.
     */
    public static void setProp(String key, String val) {
        String temp;
        int start;
        temp = "\n" + key + '=';
        if ((start = props.indexOf(temp)) == -1) {
            if (val != null)
                props = props + temp.substring(1) + val + '\n';
        } else {
            int end;
            if (val == "") val = null;
            // end is the newline closing this line, and it is kept, so the next line keeps its
            // leading '\n'.
            end = props.indexOf("\n", start + 1);
            if (val == null) // remove line
                props = props.substring(0, start) + props.substring(end);
            else // replace line
                props = props.substring(0, start + temp.length())
                      + val + props.substring(end);
        }
    }

    public static int getIntProp(String key, int defaultValue) {
        return parseIntOr(getPropValue(key), defaultValue);
    }

    /**
     * Null, empty or non-numeric text all give defaultValue.
     */
    public static int parseIntOr(String temp, int defaultValue) {
        int retValue = defaultValue;
        if (temp != null && !"".equals(temp))
            try {
                retValue = Integer.parseInt(temp);
            } catch (Exception e) {}
        return retValue;
    }

    /**
     * A key with an empty value returns "" and not null, so on/off flags are tested with != null.
     */
    public static String getPropValue(final String key) {
        String temp = "\n" + key + "=", retValue = null;
        int start, end;
        if ((start = props.indexOf(temp)) != -1) {
            start += temp.length();
            end = props.indexOf("\n", start);
            retValue = props.substring(start, end);
        }
        return retValue;
    }

    /**
     * Record 1 holds the UTF string. A next record ID other than 1 means a record has been added.
     * On any error the store and props are reset and the defaults below are built.
     */
    private void loadProps() {
        try {
            if (store == null)
                store = RecordStore.openRecordStore("strprops", true);
            if (store.getNextRecordID() != 1) {
                byte[] data = store.getRecord(1);
                if (data != null)
                    props = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
        } catch (Exception e) {
            store = null;
            props = null;
        }
        if (props == null) {
            // The defaults start with "\n" to keep the props invariant, then the contents of
            // props.ini with CRs dropped, then a default "web_engine" if props.ini did not set
            // one.
            props = "\n"
                  + "as_verb.3=item.92\n"
                  + "as_verb.9=item.91\n";
            try {
                char[] chars;
                if ((chars = readResourceText("/props.ini", true)) != null)
                    props += new String(chars) + "\n";
            } catch (Exception ex) {}
            if (getPropValue("web_engine") == null)
                setProp("web_engine", "http://answers.com/%s");
        }
    }

    /**
     * A null props closes and deletes the store. Otherwise the first save adds record 1 and later
     * saves overwrite it. writeUTF fails above 65535 encoded bytes, and that failure is swallowed,
     * so nothing is stored.
     */
    public static void saveProps(boolean close) {
        try {
            if (store != null) {
                if (props == null) {
                    try {
                        store.closeRecordStore();
                    } finally {
                        store = null;
                    }
                    RecordStore.deleteRecordStore("strprops");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeUTF(props);
                    byte[] data;
                    data = baos.toByteArray();
                    if (store.getNumRecords() == 0)
                        store.addRecord(data, 0, data.length);
                    else
                        store.setRecord(1,         data, 0, data.length);
                    if (close) {
                        try {
                            store.closeRecordStore();
                        } finally {
                            store = null;
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    private char[] readResourceText(String name, boolean dropCR) throws IOException {
        StringBuffer sb;
        int c;
        InputStream is;
        char ch;
        sb = new StringBuffer();
        is = getClass().getResourceAsStream(name);
        is.read();
        is.read(); // skip BOM
        while ((c = is.read()) >= 0) {
            ch = (char)(c << 8 | is.read());
            if (dropCR && ch == '\r')
                continue;
            sb.append(ch);
        }
        is.close();
        return sb.toString().toCharArray();
    }

    /**
     * Returns null when the image cannot be loaded, so the icons may be null.
     */
    public static Image loadImage(String name) {
        return createImage(name);
    }

    private static Image createImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
