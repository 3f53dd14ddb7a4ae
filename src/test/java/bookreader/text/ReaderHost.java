package bookreader.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Hosts the MIDlet of target/bookreader.jar in MicroEmulator without a window, as
 * org.microemu.app.Headless does, with the system class loader and an in-memory record store,
 * and drives it as a user does.
 */
public abstract class ReaderHost {
    /**
     * Arrow and fire key codes as the emulated device sends them. Tests use -7 to close a menu.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** the URLs the MIDlet handed to platformRequest */
    static final List<String> requests = new ArrayList<String>();

    Common emulator;
    BookReaderMidlet midlet;
    ReaderCanvas reader;

    @Before
    public void startEmulator() throws Exception {
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the MIDlet's class, so they are read from the classpath JAR.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Records the URL and returns false, so no request is ever taken as needing an exit.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        // the JAR's manifest serves as the MIDlet's JAD, so getAppProperty reads the built JAR
        File jad = File.createTempFile("bookreader", ".jad");
        jad.deleteOnExit();
        JarFile jar = new JarFile("target/bookreader.jar");
        FileOutputStream out = new FileOutputStream(jad);
        jar.getManifest().write(out);
        out.close();
        jar.close();
        emulator = new Common(context);
        // "--rms memory" keeps records in memory. They survive restart() within a test, and each
        // test starts a new emulator.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", jad.getPath(), BookReaderMidlet.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The list is static, so it is emptied for every test.
        requests.clear();
        launch();
    }

    /** starts a new instance of the MIDlet, as the phone does, on the same record store */
    void launch() {
        // These statics outlive a MIDlet instance, so they are reset to let the new instance start
        // as on a fresh VM.
        BookReaderMidlet.contentsList = null;
        BookReaderMidlet.props = null;
        BookReaderMidlet.store = null;
        TextLayout.screenWidth = 0;
        TextLayout.fontIndex = -1;
        TextLayout.rotation = 0;
        emulator.initMIDlet(true);
        midlet = BookReaderMidlet.instance;
        reader = midlet.reader;
        paint();
    }

    void restart() {
        // destroyApp(true) lets the MIDlet save its state before the next instance starts on the
        // same records.
        midlet.destroyApp(true);
        launch();
    }

    @After
    public void stopWorker() {
        // reader is still null if launch failed.
        if (reader != null)
            reader.worker = null;
    }

    /** lets the display's pending events run, then paints the reader */
    void paint() {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The runnable is queued behind the pending display events, so its run shows that they are
        // done.
        BookReaderMidlet.display.callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        try {
            // Waits at most 2 s and carries on even if the wait timed out.
            done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        reader.repaint();
        // serviceRepaints returns only after paint has run.
        reader.serviceRepaints();
    }

    /** waits for the displayable of the given class to be shown and returns it */
    <T> T current(Class<T> type) throws InterruptedException {
        // Polls for up to 2 s (100 × 20 ms). isShown is checked too, since setCurrent takes effect
        // later.
        for (int i = 0; i < 100; ++i) {
            Displayable d = BookReaderMidlet.display.getCurrent();
            if (type.isInstance(d) && d.isShown())
                return type.cast(d);
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + ", current: " + BookReaderMidlet.display.getCurrent());
    }

    void key(int code) {
        reader.keyPressed(code);
        reader.keyReleased(code);
        paint();
    }

    /** closes a menu left open, presses FIRE, which opens the menu, then the digit keys of the items */
    void menu(String digits) {
        // State 2 is an open menu, and -7 closes it before FIRE opens a fresh one.
        if (reader.state == 2)
            key(-7);
        key(FIRE);
        for (int i = 0; i < digits.length(); ++i)
            key(digits.charAt(i));
    }

    /** types text into the text box the program shows and selects it */
    TextBox enter(String text) throws InterruptedException {
        TextBox box = current(TextBox.class);
        box.setString(text);
        // Calls the listener directly, as the select command would.
        reader.commandAction(BookReaderMidlet.selectCommand, box);
        paint();
        return box;
    }

    /** selects a row of the program's list */
    void choose(int index) throws InterruptedException {
        javax.microedition.lcdui.List list = current(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(index, true);
        reader.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        paint();
    }

    void openBook(int index) throws InterruptedException {
        // With a book open, item 9 goes to the library first.
        if (reader.fileName != null)
            menu("9");
        choose(index);
    }

    static String prop(String key) {
        return BookReaderMidlet.getPropValue(key);
    }

    /** the text of the line last laid out */
    String line(int length) {
        // lineChars is refilled by each layoutLine call, whose return value gives the length.
        return new String(reader.layout.lineChars, 0, length);
    }
}
