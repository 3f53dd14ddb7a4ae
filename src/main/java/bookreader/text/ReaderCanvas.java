/*
 * Shows a book stored as numbered resource blocks and turns keys, taps and menu choices into
 * movement, settings and dialogs. open() reads the book's settings, which are stored under keys
 * prefixed by fileName, and seekTo() keeps a window of two blocks in chunk and hands it to layout.
 * paint() draws through drawLines(), which records pageStart and pageEnd, and scrollBy(),
 * scrollPages() and seekToLine() rely on those values. Key, pointer and command events go through
 * runAction(), handleMenuItem() and processCommand(), with state and subState choosing how each
 * event is handled. A worker thread shares position, state and the autoscroll fields with the UI
 * thread; seekTo() and scrollBy() are synchronized.
 */
package bookreader.text;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The canvas listens to its own text boxes and to the shared contents list, and it is the Runnable
 * of its own worker thread.
 */
final public class ReaderCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * The layout keeps a read pointer (pos). setText() resets it in seekTo(), resumeReading() and
	 * showText(), and drawLines() puts it back after each pass.
	 */
	TextLayout layout;
	/**
	 * A value of -1 means nothing is loaded, which forces seekTo() to read two whole blocks.
	 */
	int chunkStart; //idx in file of buffer contents
	int position = 0;    //idx in file of position
	/**
	 * Furthest reading position reached. drawLines() raises it and sets it to totalLength when the
	 * end of the text is drawn, and savePosition() stores it as "maxpos".
	 */
	int maxPosition;
	/**
	 * Sized to two "blocksize" blocks. Each half holds one resource file, so two consecutive
	 * blocks can be resident at once.
	 */
	byte[] chunk;
	static private int contentHeight; //!< text area height without the status bar
	static private int contentWidth;
	//
	public String fileName = null;
	/**
	 * state starts at -1 in the constructor and becomes STATE_READY on the first resumeReading().
	 */
	private static final int STATE_READY = 0, STATE_MENU = 2, STATE_DIALOG = 3;

	/**
	 * These values are only read while state is STATE_DIALOG. They choose how keys, taps and
	 * painting behave inside that dialog.
	 */
	static final int SUBSTATE_KEYCODE = 0, SUBSTATE_INFO = 1, SUBSTATE_KEYLOCK = 2,
	SUBSTATE_ASSIGN = 3, SUBSTATE_KEYGRID = 4;
	/**
	 * Indexed by paintKind: 0 for a normal paint, 1 for a smooth-scroll paint from the cached
	 * frame, 2 for a smooth-scroll paint that rebuilt the cache.
	 */
	static int[] paintCounts = new int[3];
	/**
	 * Holds 10 or 13. Menu item -1 toggles it, and it is passed to setText() as the line-break
	 * character of the book text.
	 */
	private static int newlineChar;
	/**
	 * Number of bytes in this part of the book, computed as the "to" pref minus the "from" pref.
	 */
	int totalLength;
	/**
	 * The worker increments this once per loop. showMessage() uses it to time messages in loop
	 * passes rather than in milliseconds.
	 */
	long tick = 0;
	long lastActivity;
	/**
	 * True for the "ucle" and "ucbe" encodings. Text is then two bytes per character, and the code
	 * here reads the low byte first.
	 */
	boolean unicode;
	int state;
	//! encoded text of the dialog screens
	byte[] lineBuffer = new byte[2000];
	// the dialog is closed on key release
	boolean closeOnRelease;
	/**
	 * Only meaningful while state is STATE_DIALOG.
	 */
	int subState;
	/**
	 * Number of unlock keys pressed in the right order on the key-lock screen. It resets to 0 on
	 * any wrong key.
	 */
	int keySequence;
	/**
	 * run() loops while this is not null.
	 */
	Thread worker;
	private int autoScrollType; //0=line,1=page,2=smooth
	private int autoScrollInterval; //!< interval for autoscrolling
	private boolean autoScrolling; // true if autoscroll is running now
	private boolean tickerPending; // show ticks
	/**
	 * Off-screen copy of the page used by smooth autoscroll. readChunk() and open() set it to null
	 * because the text under it changes.
	 */
	Image cachedFrame;
	/**
	 * Pixel shift of the cached frame in smooth scrolling. A value of -1 asks paint() to redraw
	 * the cache from the current position.
	 */
	int frameShift;
	/**
	 * Absolute time in milliseconds of the next autoscroll step. scrollStart marks the start of
	 * that interval, and the ticker line uses both.
	 */
	long scrollDeadline;
	long scrollStart;
	/**
	 * Verb waiting to be bound to the next key or touch tile picked in SUBSTATE_ASSIGN.
	 */
	private String pendingValue;
	/**
	 * Tells commandAction() which text box is open: -1 password, -5 idle time, -7 search or web
	 * search, -8 bookmark title, -9 property edit.
	 */
	public static int textBoxAction;
	/**
	 * 0 leaves the backlight alone, 1 switches it off and 2 keeps it on. processCommand() shows
	 * the matching state text.
	 */
	static int backlightMode;
	/**
	 * Absolute byte offsets that drawLines() sets: pageStart is where the next page begins and
	 * pageEnd is where the second visible line begins. Both are -1 before the first paint, and
	 * pageStart is also -1 once the end of the text is on screen.
	 */
	int pageStart;
	int pageEnd;
	/**
	 * A tick value after which run() hides the message; 0 means no message is shown.
	 */
	long messageUntil;
	/**
	 * When false, a message shown during the menu is drawn as a single box over the menu, without
	 * repainting the page.
	 */
	boolean messageAnimated;
	String message;
	int scrollDirection; // scroll repeated while a key is held, 0 = none
	/**
	 * Forces the status bar to show until the next key release, even with "nostatus" set.
	 */
	boolean infoRequested;
	/**
	 * Inner rectangle of the unlock slider, 2 pixels inside the drawn frame. drawSlider() sets it
	 * and the pointer handlers hit-test against it.
	 */
	int sliderX, sliderY, sliderWidth, sliderHeight;

	/**
	 * Vibration in milliseconds on each pointer press; 0 turns it off.
	 */
	private int vibrateMs;
	/**
	 * While true, paint() shows only the hourglass. It is set around blocking reads and font
	 * reloads.
	 */
	private boolean rendering;
	/**
	 * Knob offset from the left end of the slider track, in pixels.
	 */
	private int dragOffset;
	/**
	 * Distance from the track's left edge to the point where the knob was grabbed.
	 */
	private int dragAnchor;
	/**
	 * 0 idle, 1 dragging, 2 knob at the right end (unlock on release), 3 pointer left the track,
	 * which cancels until the pointer is released.
	 */
	private int dragState;
	private boolean dragging;
	/**
	 * True while a command runs from a key shortcut rather than from the open menu. It disables
	 * the font swap and decides whether the info dialog closes on key release.
	 */
	private boolean itemMode;
	/**
	 * Id of the last processCommand() call. commandAction() uses it to know which item opened the
	 * text box.
	 */
	private int lastCommand;

	public ReaderCanvas() {
		super();
		// Pointer support decides whether the touch menu bar image is loaded and whether touch
		// grids and the slider are drawn.
		Flags.touchScreen = super.hasPointerEvents();
		if (Flags.touchScreen) {
			if (MenuView.tabIcons == null) {
				MenuView.tabIcons = BookReaderMidlet.loadImage("/ts-menubar.png");
			}
		}
		vibrateMs = BookReaderMidlet.getIntProp("ts_viblen", 0);
		layout = new TextLayout();
		// MenuView writes its text into the same character array that layout uses for lines.
		MenuView.textBuffer = layout.lineChars;

		setFullScreenMode(true);
		// The default of 0 from getIntProp gives an empty buffer, so a positive "blocksize" is a
		// precondition.
		chunk = new byte[BookReaderMidlet.getIntProp("blocksize", 0)*2];

		state = -1;
		autoScrolling = false;
		autoScrollInterval = BookReaderMidlet.getIntProp("as_int", 10000);
		autoScrollType = BookReaderMidlet.getIntProp("as_type", 0);
		// The thread starts at once, but run() does nothing until the canvas is shown.
		worker = new Thread(this);
		worker.start();
		rendering = false;
	}

	/**
	 * Opens a book by its pref prefix and returns that prefix, or null when nothing could be
	 * opened.
	 */
	public final String open(String aTargetName) {
		try {
			scrollDirection = 0;
			// Restarts the idle timer and, if autoscroll is running, moves its next step a full
			// interval away.
			touchActivity();
			cachedFrame = null;
			MenuView.selectGroup(0);
			messageUntil = 0;
			// This must be set before any getPref() call, because every per-book key is fileName
			// followed by a short name.
			fileName = aTargetName;
			String encoding;
			layout.loadFont(BookReaderMidlet.parseIntOr( getPref("font"), 0));
			newlineChar = BookReaderMidlet.parseIntOr( getPref("newline"), 10);
			totalLength = BookReaderMidlet.parseIntOr( getPref("to"), 0) - BookReaderMidlet.parseIntOr( getPref("from"), 0) ;
			// -1 forces the seekTo() below to read a fresh window instead of reusing the previous
			// book's chunk.
			chunkStart = -1;
			position = 0;
			{
				// determine encoding
				encoding = getPref("enc");
				if ("ucle".equals(encoding) || "ucbe".equals(encoding))
					unicode = true;
				else
					unicode = false;
			}
			
			// seekTo() clamps the saved position into [0, totalLength-1] and makes it even for
			// two-byte text.
			seekTo( BookReaderMidlet.parseIntOr(getPref("pos"), 0) );
			// open(null) only clears "lasttext", so the next start does not reopen a book.
			if (fileName == null) {
				BookReaderMidlet.setProp("lasttext", null);
			} else {
				autoScrolling = false;
				scrollDeadline = 0;
				// Falls back to the restored position when the book has no stored maximum yet.
				maxPosition = BookReaderMidlet.parseIntOr(getPref("maxpos"), position);
				BookReaderMidlet.setProp("lasttext", fileName);
				putPref("opentime", "" + System.currentTimeMillis());
				resumeReading();
				// Page bounds belong to the previous screen. They stay -1 until the next paint, so
				// page moves are ignored until then.
				pageStart = -1;
				pageEnd = -1;
				backlightMode = BookReaderMidlet.getIntProp("backlight", 0);
				applyBacklight();
			}
		} catch (Exception e) {
			putPref("failed", "");
			fileName = null;
			BookReaderMidlet.setProp("lasttext", fileName);
			Alert alert = new Alert(LocaleStrings.errorTitle,
					aTargetName + ":" + '\n' + e.toString(),
					null,AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			BookReaderMidlet.display.setCurrent(alert, BookReaderMidlet.contentsList);
		}
		return fileName;
	}

	/**
	 * Asks for the password in a text box handled by commandAction() with action -1.
	 */
	public final void showPasswordPrompt() {
		final TextBox box;
		String password = BookReaderMidlet.getPropValue("password");
		int textType = TextField.PASSWORD | TextField.NUMERIC;
		// Numeric input is kept only when every character of the stored password is a digit:
		// "1234" allows a numeric keypad, "12a4" does not.
		for (int i=0; i<password.length(); ++i) if (password.charAt(i)<'0' || password.charAt(i)>'9') { textType-=TextField.NUMERIC; break;}
		box = openTextBox(LocaleStrings.passwordTitle ,"", textType, -1);
		// Without Back, the box can only be left by submitting a password.
		box.removeCommand(BookReaderMidlet.backCommand);
	}

	/**
	 * Finds arg in the book text and moves to its first byte. It returns false and goes back to
	 * the starting point when the text is not found.
	 */
	private boolean search(String arg, boolean skipFirstChar) {
		byte[] pattern;
		boolean caseSensitive;
		if (arg.length() == 0) return false;

		// In two-byte text the pattern is each character's low byte then high byte, and matching
		// is always case sensitive.
		if (unicode) {
			caseSensitive = true;
			pattern = new byte[arg.length() * 2];
			for (int i = 0; i < arg.length(); ++i) {
				char test = arg.charAt(i);
				pattern[i * 2] = (byte) (test & 0xFF);
				pattern[i * 2 + 1] = (byte) ((test >> 8) & 0xFF);
			}
		} else {
			caseSensitive = BookReaderMidlet.getPropValue("search_casesens") != null;
			byte[] encoded = new byte[arg.length() * 2]; // room for the wide form
			// a character outside the codepage is in no single-byte text
			if (encodeChars(arg, encoded, 0)) return false;
			// Keeps only the single-byte table indexes that encodeChars() wrote for each
			// character.
			pattern = new byte[arg.length()];
			System.arraycopy(encoded, 0, pattern, 0, pattern.length);
		}

		byte[] caseTbl = BookReaderMidlet.caseTable;
		if (!caseSensitive) {
			// Both the pattern and every text byte are folded through the same case table, so the
			// comparison ignores case.
			for (int i=0; i<pattern.length; ++i) pattern[i] = caseTbl[0xFF & pattern[i]];
		}

		// Find-next (skipFirstChar) always searches from the current position, ignoring
		// "search_from0"; wrapping is only allowed when the search did not start from 0.
		boolean from0 = !skipFirstChar && BookReaderMidlet.getPropValue("search_from0") != null;
		boolean wrap = !from0 && BookReaderMidlet.getPropValue("search_wrap") != null;
		int difference = 0;
		int first = (from0) ? 0 : position;
		// Scanning starts one byte after first, so a match starting exactly at the current
		// position is skipped.
		int i = first + 1;
		int last = totalLength;
		int targetLength = 0;
		int targetIdx = 0;

		while (true) {
			if (i >= last) {
				// wrap around once and search up to the starting point
				if (!wrap || last != totalLength)
					break;
				difference = 0;
				i = 0;
				last = first;
			}
			// When the scan leaves the loaded window, seekTo(i) reloads around i. targetLength is
			// the count of valid bytes from chunkStart, and targetIdx is i relative to the window.
			if (targetIdx >= targetLength) {
				seekTo(i);
				targetLength = totalLength - chunkStart;
				if (targetLength > chunk.length)
					targetLength = chunk.length;
				targetIdx = i - chunkStart;
			}
			byte ch1 = chunk[targetIdx];

			if (!caseSensitive) {
				ch1 = caseTbl[ch1 & 0xFF];
			}
			if (ch1 == pattern[difference]) {
				difference++;
				if (difference == pattern.length) {
					break;
				}
			} else if (difference > 0)
				difference = (ch1 == pattern[0]) ? 1 : 0;

			++i;
			++targetIdx;
		}
		boolean result = false;
		if (difference == pattern.length) {
			// i is the index of the last matched byte, so the match starts len-1 bytes earlier: a
			// 3-byte match ending at 102 starts at 100.
			first = i - difference + 1;
			result = true;
		} else {
			seekTo(first);
		}
		seekTo(first);
		return result;
	}

	/**
	 * Checks a submitted password. A match shows the open book or resumes the last one; the first
	 * miss clears the box and sets a hint ticker; a miss while the ticker is already set quits the
	 * application.
	 */
	private void checkPassword(TextBox box) {
		if (box.getString().equals(BookReaderMidlet.getPropValue("password"))) {
			if (fileName != null) {
				BookReaderMidlet.display.setCurrent(this);
			} else {
				BookReaderMidlet.instance.resumeLastBook();
			}
		} else if (box.getTicker() == null) {
			box.setString("");
			box.setTicker(new Ticker(LocaleStrings.tickerHint));
		} else {
			BookReaderMidlet.quit();
		}
	}

	/**
	 * Bookmarks are stored as "bm0", "bm1", … with the value "position:title". A new one takes the
	 * first unused index, so the indexes stay contiguous.
	 */
	private void addBookmark(String title) {
		int i = 0;
		for (; getPref("bm" + i) != null; ++i);
		putPref("bm" + i, Integer.toString(position) + ":" + title);
		BookReaderMidlet.display.setCurrent(this);
		showMessage(LocaleStrings.savedMessage);
	}
	
	public final void commandAction(Command command, Displayable d) {
		// Commands from a screen that is no longer shown are ignored.
		if (!d.isShown()) return;
		if (d instanceof TextBox) {
			boolean proceed = true;
			String errCode = null;
			TextBox box = (TextBox) d;
			String value = box.getString();
			// Any command other than Select returns to reading. The exception is a search box
			// already titled "not found", which reopens the search group instead.
			if (command != BookReaderMidlet.selectCommand) {
				if (textBoxAction == -7 && box.getTitle().equals(LocaleStrings.notFoundTitle)) {
					// leaving a failed search returns to the search menu
					proceed = false;
					BookReaderMidlet.display.setCurrent(this);
					openMenu(24);
				}
			} else if (textBoxAction == -5) {
				if (value.length() > 0) BookReaderMidlet.setProp("idle_time", value);
			} else if (textBoxAction == -8) {
				if (value.length() > 0) addBookmark(value);
			} else if (textBoxAction == -7) {
				if (lastCommand == 30) {
					try {
						BookReaderMidlet.saveProps(false);
						String engine = BookReaderMidlet.getPropValue("web_engine");
						int objPos = engine.indexOf("%s");
						// Only the first "%s" in the "web_engine" template is replaced: template
						// "find %s now" with value "cat" gives "find cat now".
						if (objPos>=0) engine = engine.substring(0, objPos)+value+engine.substring(objPos+2);
						BookReaderMidlet.instance.platformRequest(engine);
					} catch (Exception e) {
						errCode = e.getMessage();
					}
				} else if (search(value, false)) {
					BookReaderMidlet.setProp("lastsearch", value);
				} else {
					// The box stays open with a changed title so the user can edit the term and
					// retry.
					box.setTitle( LocaleStrings.notFoundTitle );
					proceed = false;
				}
			} else if (textBoxAction == -1) {
				checkPassword(box);
				proceed = false;
			} else if (textBoxAction == -9) {
				if (lastCommand == 119) {
					if (value.length()!=0) putPref("label",  value);
				} else {
					String flag;
					// The "mi.<id>.editprop" value names the property to write. A leading '%'
					// marks it as required, and an empty entry removes the property by writing
					// null.
					if ((flag = BookReaderMidlet.getPropValue("mi." + lastCommand + ".editprop"))!=null) {
						boolean strong = false;
						if (flag.length()>0 && flag.charAt(0)=='%') { flag = flag.substring(1); strong = true; }
						if (value.length()==0) value=null;
						if (strong && value==null) errCode = LocaleStrings.requiredValue;
						else if (flag.length()>0) {
							BookReaderMidlet.setProp(flag, value);
							// Items 116 and 93 also update the live copies of vibration length and
							// autoscroll interval, which are otherwise read only at start.
							if (lastCommand == 116) vibrateMs = BookReaderMidlet.parseIntOr( value, 0);
							if (lastCommand == 93) autoScrollInterval = BookReaderMidlet.getIntProp("as_int", 10000);
						} else if (lastCommand == 13 || lastCommand == 14) {
							// 13 = go to percent, 14 = go to position
							int x = Integer.parseInt(value);
							// Percent must be 0–99 and position must be below totalLength. A
							// percent is scaled: 50 of 10000 bytes gives offset 5000, and an odd
							// offset in two-byte text is lowered to an even one.
							if ( x>=0 && (lastCommand != 13 || x<=99 ) && (lastCommand != 14 || x < totalLength )) {
								if (lastCommand == 13) x = x * totalLength / 100;
								else if (unicode && (x & 1) == 1) --x;
								seekTo(x);
							} else {
								errCode = LocaleStrings.invalidValue;
							}
						}
					}
				}
			}
			// An info alert returns to the canvas and reading; any other error alert leaves the
			// text box as the screen behind it.
			if (errCode != null) {
				proceed = false;
				Alert alert = new Alert(MenuView.getItemText(lastCommand), errCode,
						null, (errCode != LocaleStrings.infoMessage) ? AlertType.WARNING
								: AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				if (errCode != LocaleStrings.infoMessage) {
					BookReaderMidlet.display.setCurrent(alert);
				}
				else {
					BookReaderMidlet.display.setCurrent(alert, this);
					resumeReading();
				}
			}
			if (proceed) {
				BookReaderMidlet.display.setCurrent(this);
				resumeReading();
			}
			return;
		}
		// Handles the contents list. Modes 0, 1 and 3 use the selected index as the argument, and
		// mode 3 with listDeleteMode 1 deletes the bookmark instead of jumping to it.
		if (command == List.SELECT_COMMAND
				|| command == BookReaderMidlet.openCommand 
				|| command == BookReaderMidlet.unbookmarkCommand) {
			String arg = null;
			if (BookReaderMidlet.listMode == 0
					|| BookReaderMidlet.listMode == 1
					|| BookReaderMidlet.listMode == 3) {
				int idx = BookReaderMidlet.contentsList.getSelectedIndex();
				arg = Integer.toString(idx);
			}
			if (arg != null) {
				if (BookReaderMidlet.listMode == 3 && BookReaderMidlet.listDeleteMode == 1) {
					deleteSelectedItem();
					if (BookReaderMidlet.contentsList.size() == 0) BookReaderMidlet.display.setCurrent(this);
				} else {
					if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
						// Books are named by index plus ".", so selecting row 3 opens prefix "3.".
						// Selecting the book that is already open only returns to it.
						if (!(arg + ".").equals(fileName)) open(arg + ".");
					}
					else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
						// Chapter entries are prefs "<n>" and bookmark entries are prefs "bm<n>".
						// Both hold "position:title", and only the number before the first ':' is
						// used.
						if (BookReaderMidlet.listMode == 3) arg = "bm" + arg;
						String s = getPref( arg );
						int sep = s.indexOf(":");
						s = s.substring(0, sep);
						seekTo(Integer.parseInt(s));
					}
					if (fileName != null)
						BookReaderMidlet.display.setCurrent(this);
				}
			}
		} else if (command == BookReaderMidlet.backCommand) {
			if (fileName != null)
				BookReaderMidlet.display.setCurrent(this);
		} else if (command==BookReaderMidlet.quitCommand) {
			// Quitting from the book list clears "lasttext", so the next start does not reopen a
			// book.
			if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
				BookReaderMidlet.setProp("lasttext", null);
			}
			BookReaderMidlet.quit();
		}
	}

	/**
	 * Removes the selected bookmark by shifting each later "bm" pref and list row down by one.
	 * With three bookmarks, deleting index 0 copies bm1 to bm0 and bm2 to bm1, then clears bm2, so
	 * the indexes stay contiguous.
	 */
	private void deleteSelectedItem() {
		int deleted = BookReaderMidlet.contentsList.getSelectedIndex();
		if (deleted > -1 ) {
			int i = deleted;
			while (i+1 < BookReaderMidlet.contentsList.size()) {
				putPref("bm" + i, getPref( "bm" + (i + 1) ) ); 
				BookReaderMidlet.contentsList.set(i, BookReaderMidlet.contentsList.getString(i + 1),
						BookReaderMidlet.contentsList.getImage(i + 1));
				++i;
			}
			putPref("bm" + i, null);
			BookReaderMidlet.contentsList.delete( BookReaderMidlet.contentsList.size()-1 );
			// Keeps the selection on the same row, or on the new last row when the last one was
			// deleted.
			if (deleted >= BookReaderMidlet.contentsList.size()) deleted = BookReaderMidlet.contentsList.size()-1;
			if (deleted >= 0) BookReaderMidlet.contentsList.setSelectedIndex(deleted, true);
		}
	}
	
	/**
	 * Returns pageStart as a percentage of totalLength, capped at 100: pageStart 2500 of 10000
	 * gives 25. A pageStart of -1 (end reached) or 0 gives 100.
	 */
	private int percentRead() {
		int percent = (pageStart <= 0) ? 100 : pageStart * 100 / totalLength;
		return (percent > 100) ? 100 : percent;
	}

	/**
	 * Fills the "infobar" template and falls back to the clock alone. Only the first 'A', '%' and
	 * 't' are handled.
	 */
	private String buildInfoBar(String infoBar) {
		if (infoBar==null) infoBar=BookReaderMidlet.getPropValue("infobar");
		if (infoBar==null) return currentTimeText();
		int place;
		// The 'A' marker is removed while autoscroll is off and left in place while it runs.
		if (!autoScrolling && (place = infoBar.indexOf('A'))!=-1) {
			infoBar = infoBar.substring(0,place) + infoBar.substring(place+1);
		}
		if ((place=infoBar.indexOf('%'))!=-1) {
			// The percentage is inserted before the '%', which stays: with 25 percent read, "t %"
			// becomes "09:05 25%".
			infoBar = infoBar.substring(0,place) + percentRead() + infoBar.substring(place);
		}
		if ((place=infoBar.indexOf('t'))!=-1) {
			infoBar = infoBar.substring(0,place) + currentTimeText() + infoBar.substring(place+1);
		}
		return infoBar;
	}

	/**
	 * Returns the time as HH:MM, shifted by "timecomp" milliseconds.
	 */
	private static String currentTimeText() {
		StringBuffer sb = new StringBuffer();
		Calendar now = Calendar.getInstance();
		int comp;
		if (0 != (comp = BookReaderMidlet.getIntProp("timecomp", 0))) { 
			now.setTime(new Date(now.getTime().getTime() + comp));
		}
		int compVal;
		// With "ampm" set, hours 13–23 drop by 12 (14:07 shows as 02:07), while 0 and 12 are left
		// as they are.
		if ((compVal= now.get(Calendar.HOUR_OF_DAY))>12 && BookReaderMidlet.getPropValue("ampm")!= null) compVal-=12;
		if (compVal<10) sb.append('0');
		sb.append(compVal).append(':');
		if ((compVal=now.get(Calendar.MINUTE))<10) sb.append('0');
		sb.append(compVal);
		return sb.toString();
	}

	/**
	 * Loads block files into chunk and returns the byte count read; any exception, such as a
	 * missing block resource, gives 0. The block number is position / half: with half 4096,
	 * position 10000 reads block 2.
	 */
	private int readChunk(int position, int offset, int size) {
		cachedFrame = null;
		int read;
		try {
			int half = chunk.length / 2;
			int blockNum = position / half;
			InputStream in = getClass().getResourceAsStream("/" + fileName + blockNum);
			// a stream may hand over fewer bytes than asked for in one read
			read = 0;
			for (int n; read < half && (n = in.read(chunk, offset + read, half - read)) > 0; read += n);
			// A second block is read only when more than one half was asked for and the first
			// block filled its half completely, so a short last block ends the read.
			if (size > half && read == half) {	// also read the following block
				in.close();
				in = getClass().getResourceAsStream("/" + fileName + (blockNum + 1));
				for (int n; read < size && (n = in.read(chunk, offset + read, size - read)) > 0; read += n);
			}
			in.close();
		} catch (Exception e) {
			read = 0;
		}
		return read;
	}

	/**
	 * Moves to offset and makes sure the bytes after it are in chunk. The offset is clamped to [0,
	 * totalLength-1] and made even for two-byte text.
	 */
	private synchronized void seekTo(int offset) {
		if (offset < 0) offset = 0;
		else if (offset >= totalLength ) offset = totalLength - 1;
		if (unicode && (offset % 2) == 1) --offset;
		boolean forward = offset > position;
		boolean reload = false;
		if (chunkStart >= 0) {
			if (offset < chunkStart) {
				reload = true;
			} else {
				int size = offset - chunkStart;
				// A reload is needed when the rest of the text does not fit in the window and
				// fewer than 2000 bytes remain after the offset, which is also the distance
				// scrollPages() steps back.
				if (size + (totalLength - offset) > chunk.length) {
					reload = chunk.length - size < 2000;
				}
			}
		}
		position = offset;
		if (chunkStart < 0 || reload) {
			// The hourglass is painted before the blocking read, because paint() shows only the
			// hourglass while rendering is true.
			rendering = true;
			repaint();
			serviceRepaints();
			int half = chunk.length / 2;
			int offsetInBlock = position % half;
			int start = position - offsetInBlock;
			// When the new window is next to the old one, the shared block is moved instead of
			// read again. With half 4096 and chunkStart 0, a seek to 7000 copies bytes 4096–8191
			// to the front, reads block 2 into the back half, and sets chunkStart to 4096.
			if (chunkStart >= 0 && (forward ? start - chunkStart : chunkStart - start) <= half) {
				System.arraycopy(chunk, forward ? half : 0, chunk, forward ? 0 : half, half);
				readChunk(start + (forward ? half : 0), forward ? half : 0, half);
			} else {
				readChunk(start, 0, half * 2);
			}
			chunkStart = start;
			rendering = false;
		}
		// The layout is pointed at the new position with the remaining text length, as a book (not
		// a dialog) with the book's encoding and newline character.
		layout.setText(chunk, position - chunkStart, totalLength - chunkStart, true, unicode, newlineChar);
	}

	/**
	 * Draws the splash, the hourglass, the unlock slider alone, or the page with its menu, dialog
	 * overlay and status bar. Each return before the end skips the later layers.
	 */
	public final void paint(Graphics g) {
		long t0 = System.currentTimeMillis();
		String paintCountName = "pt_normal";
		int paintKind = 0;
		TextLayout.init(this);
		TextLayout.updateOrientation();
		if (fileName == null) { //splash
			g.drawString("(c) Quillpress", TextLayout.screenWidth>>1, TextLayout.screenHeight>>1, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}

		// hourglass to indicate reading
		if (rendering && BookReaderMidlet.hourglassIcon!=null) {
			g.drawImage(BookReaderMidlet.hourglassIcon, TextLayout.screenWidth>>1, TextLayout.screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		if (Flags.touchScreen && state == STATE_DIALOG && subState == SUBSTATE_KEYLOCK
				&& dragging) {
			// Translation is reset so the slider is drawn in screen coordinates while the knob is
			// dragged.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			drawSlider(g);
			return;
		}

		char[] msgChars = null;
		String infoBar = null;
		// 0=right line, 1=bottom line, 2=info bar, 3=none, 4=message
		int sbPos = 3;
		if (state == STATE_DIALOG && subState == SUBSTATE_INFO) {
			infoBar = "";
			sbPos = 2;
		} else if (messageUntil != 0) {
			sbPos = 4;
			msgChars = convertToChars(message);
			// A plain message during the menu is drawn as a single box at the bottom and leaves
			// the menu image as it was.
			if (!messageAnimated && state == STATE_MENU) {
				layout.drawTextBox(g, msgChars, 0, msgChars.length, 0
						, TextLayout.rotHeight - layout.leading - 3, TextLayout.rotWidth, layout.leading + 3, 13);
				return;
			}
		} else if (state==STATE_MENU) {
			sbPos = 3;
		} else if (state == STATE_READY && (infoRequested || (BookReaderMidlet.getPropValue("nostatus") == null
						) ) ) {
			sbPos = BookReaderMidlet.getIntProp("sbpos", 0);
		}
		
		int statusOffset = 0;
		contentWidth = TextLayout.rotWidth;
		contentHeight = TextLayout.rotHeight;
		if (sbPos == 0) {
			contentWidth -= 2;
		} else if (sbPos == 1) {
			statusOffset = 2;
		} else if (sbPos == 2) {
			statusOffset = layout.charHeight;
			if (infoBar == null) infoBar = BookReaderMidlet.getPropValue("infobar");
			// An info bar of "-" means a progress bar only, in an 8-pixel strip.
			if ("-".equals(infoBar)) statusOffset = 8;
		} else if (sbPos == 4) {
			statusOffset = layout.charHeight + 2;
		}
		contentHeight -= statusOffset;

		// Smooth autoscroll covers the text area with its cached frame, so the background fill is
		// skipped.
		boolean fillBackground = !(state==STATE_READY && autoScrolling && autoScrollType == 2);

		if (autoScrolling && tickerPending && autoScrollType == 1) {
			tickerPending = false;
			long now = System.currentTimeMillis();
			// The ticker draws only a red line on the right edge whose length is the elapsed share
			// of the current interval; halfway through, it reaches half the screen height.
			if (now > scrollStart && now < scrollDeadline) {
				g.setColor(0xFF0000);
				g.drawLine(TextLayout.screenWidth-1, 0, TextLayout.screenWidth-1, (int)(TextLayout.screenHeight
						* (now - scrollStart) / (scrollDeadline - scrollStart)));
				return;
			}
		}
		
		if (fillBackground) {
			g.setColor(layout.borderColor);
			g.fillRect(0, 0, TextLayout.screenWidth, TextLayout.screenHeight);
		}
		g.setColor(layout.textColor);
		g.setClip(TextLayout.marginLeft, TextLayout.marginTop, TextLayout.areaWidth, TextLayout.areaHeight);

		if (state == STATE_MENU) {
			MenuView.paintMenu(layout, g, fileName);
		} else if (state == STATE_READY && autoScrolling && autoScrollType == 2) {
			if (cachedFrame == null) {
				cachedFrame = Image.createImage(TextLayout.screenWidth, TextLayout.screenHeight);
				frameShift = -1;
			} else if (frameShift == (layout.leading - 1)) {
				seekToLine(false);
				frameShift = -1;
			}
			paintCountName = "pt_smooth_1";
			paintKind = 1;
			Graphics tg = cachedFrame.getGraphics();
			// The cache is drawn from the current position, then shown moved up by frameShift
			// pixels on each later paint.
			if (frameShift == -1) {
				tg.setColor(layout.borderColor);
				tg.fillRect(0, 0, TextLayout.screenWidth, TextLayout.screenHeight);
				tg.setColor(layout.textColor);
				drawLines(tg, false);
				paintCountName = "pt_smooth_buf";
				paintKind = 2;
			}
			frameShift++;
			g.setColor(layout.borderColor);
			if (TextLayout.rotation == 0) {
				g.drawImage(cachedFrame, TextLayout.marginLeft, TextLayout.marginTop - frameShift, Graphics.LEFT | Graphics.TOP);
				// The strip uncovered at the far end by the shift is cleared in the border colour.
				// Rotations 1 and 2 do the same along the x axis.
				if (frameShift > 0)
					g.fillRect(TextLayout.marginLeft,
							   TextLayout.marginTop - frameShift + contentHeight,
							   TextLayout.rotWidth, frameShift);
			} else if (TextLayout.rotation == 1) {
				g.drawImage(cachedFrame, TextLayout.screenWidth + frameShift, TextLayout.marginTop, Graphics.RIGHT | Graphics.TOP);
				if (frameShift > 0)
					g.fillRect(TextLayout.screenWidth - TextLayout.marginRight - contentHeight,
							   TextLayout.marginTop,
							   frameShift,
							   TextLayout.rotWidth);
			} else if (TextLayout.rotation == 2) {
				g.drawImage(cachedFrame, TextLayout.marginLeft - frameShift, TextLayout.marginTop, Graphics.LEFT | Graphics.TOP);
				if (frameShift > 0)
					g.fillRect(TextLayout.marginLeft + contentHeight - frameShift,
							   TextLayout.marginTop,
							   frameShift,
							   TextLayout.rotWidth);
			}
			g.setColor(layout.textColor);
			g.translate(TextLayout.marginLeft, TextLayout.marginTop);
			// With manualScroll set, drawLines() draws only the lines whose top is at or below
			// blitEndY, which are the newly exposed rows.
			drawLines(g, true);
		} else {
			g.translate(TextLayout.marginLeft, TextLayout.marginTop);
			drawLines(g, false);
		}
		
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		TextLayout.clearClip(g);
		if (Flags.touchScreen && state == STATE_DIALOG) {
			if (subState==SUBSTATE_ASSIGN || subState==SUBSTATE_KEYCODE || subState==SUBSTATE_KEYGRID) {
				drawMenuGrid(g);
			} else if (subState == SUBSTATE_KEYLOCK) {
				drawSlider(g);
			}
		}

		if (sbPos == 0) {
			// Length of the position line: with rotHeight 320, position 5000 of 10000 fills 160
			// pixels.
			TextLayout.drawShape(g, TextLayout.rotWidth - 1, 0, 1
					, TextLayout.rotHeight * position / totalLength, 8);
		} else if (sbPos == 1) { //percentage
			TextLayout.drawShape(g, 0, TextLayout.rotHeight-1, TextLayout.rotWidth * position / totalLength
							, 1, 8);
		} else if (sbPos == 4) { //current message 
			TextLayout.drawShape(g, 0, TextLayout.rotHeight - statusOffset, TextLayout.rotWidth, statusOffset, 4);
			layout.drawChars(g, msgChars, 0, msgChars.length, 1, contentHeight + 1);
		} else if (sbPos == 2) {
			// The info bar is split at the first '-': the text before it is drawn on the left, the
			// text after it on the right, and the progress bar fills the gap with one pixel of
			// spacing on each used side.
			int progressStart = 0, progressEnd = 0;
			String bar = buildInfoBar(infoBar);
			char[] barChars = bar.toCharArray();
			int progressMarker = bar.indexOf('-');
			if (progressMarker==-1) progressMarker = barChars.length;
			else progressEnd = layout.measureWidth(barChars, progressMarker+1, barChars.length - 1 - progressMarker);
			if ((progressStart = layout.measureWidth( barChars, 0, progressMarker))>0) layout.drawChars(g, barChars, 0, progressMarker, 0, contentHeight);
			if (progressEnd>0) layout.drawChars(g, barChars, progressMarker+1
					, barChars.length - 1 - progressMarker, TextLayout.rotWidth - progressEnd, contentHeight);
			if (messageUntil == 0 || state != STATE_MENU) {
				TextLayout.clearClip(g);
				if (progressStart>0) progressStart++;
				if (progressEnd > 0) progressEnd++;
				{
				final int progressHeight = 6;
				int progressWidth = TextLayout.rotWidth - progressStart - progressEnd - 1;
				int progressTop = TextLayout.rotHeight - statusOffset + (statusOffset - progressHeight) / 2;
				g.setColor(layout.textColor);
				TextLayout.drawProgressBar(g, progressStart, progressTop, progressWidth, progressHeight
						, pageStart >= 0 ? position : totalLength, totalLength);
				}
			}
		}
		// Paint times and counts are kept only for reading screens, under the key chosen by the
		// paint path.
		if (state==STATE_READY) {
			long t1 = System.currentTimeMillis();
			BookReaderMidlet.setProp(paintCountName,"" + (t1 - t0));
			paintCounts[paintKind]++;
		}
	}

	/**
	 * Background loop. It refreshes the key-lock clock, runs the idle action, hides messages,
	 * drives autoscroll and repeats held-key scrolling. It sleeps 300 ms per pass, or one pixel
	 * step in smooth mode.
	 */
	public final void run() {
		int contScrollDelay = BookReaderMidlet.getIntProp("contscroll_start", 500);
		while (worker != null) {
			long wait = 300;
			if (isShown()) {
				long now = System.currentTimeMillis();
				if (state == STATE_DIALOG && subState == SUBSTATE_KEYLOCK) {
					// Three seconds without input redraws the lock text so the clock stays
					// current; lastActivity is reused as the timer.
					if (now - lastActivity > 3000) { // refresh the clock on the keylock screen
						lastActivity = now;
						showText(buildStatusText(), SUBSTATE_KEYLOCK, false);
						repaint();
					}
				} else if (state == STATE_READY) {
					String action;
					if ((action = BookReaderMidlet.getPropValue("idle_action")) != null) {
						// "idle_time" is in minutes (default 30). "exit" quits; "dim" switches the
						// backlight off.
						if (now - lastActivity > BookReaderMidlet.getIntProp("idle_time", 30) * 60000) {
							if ("exit".equals(action)) {
								BookReaderMidlet.quit();
							} else if ("dim".equals(action)) {
								backlightMode = 1;
								applyBacklight();
							}
						}
					}
					if (messageUntil > 0 && messageUntil < tick) {
						messageUntil = 0;
						repaint();
					}

					if (autoScrolling || scrollDirection == 0) {
						if (autoScrolling) {
							// Smooth mode advances on every pass, because each pass is one pixel
							// step.
							if (now > scrollDeadline || autoScrollType == 2) {
								int visibleLines = contentHeight / layout.leading;
								scrollStart = now;
								// Page mode waits the whole interval; line mode splits it over the
								// visible lines. With interval 10000, contentHeight 300 and
								// leading 20, that is 15 lines and 666 ms per line, and smooth
								// mode divides again by 20 to 33 ms per pixel, which also becomes
								// the sleep time.
								scrollDeadline = (autoScrollType == 1) ? autoScrollInterval : autoScrollInterval / visibleLines;
								if (autoScrollType == 2) {
									scrollDeadline /= layout.leading;
									wait = scrollDeadline;
								}
								scrollDeadline += now;
								// Page mode jumps to pageStart and line mode to pageEnd. Smooth
								// mode moves itself from paint().
								if (autoScrollType != 2) seekToLine(autoScrollType == 1);
								// flashBacklight() lasts a limited time, so "always on" is renewed
								// at every step.
								if (backlightMode == 2) applyBacklight();
								repaint();
							} else if (autoScrollType == 1) {
								if (BookReaderMidlet.getPropValue("as_ticker") != null) {
									tickerPending = true;
									repaint();
									serviceRepaints();
								}
							}
						}
					} else if (lastActivity + contScrollDelay < now) {
						scrollBy(scrollDirection);
						repaint();
					}
				}
			}
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
			}
			tick++;
		}
	}

	/**
	 * Opens a text box of up to 50 characters and records in textBoxAction how commandAction()
	 * must treat its result. A null value becomes "0" for numeric boxes and "" otherwise.
	 */
	private TextBox openTextBox(String title, String value, int constraints, int action) {
		if (value == null) value = ((constraints & TextField.NUMERIC) != 0) ? "0" : "";
		TextBox box = new TextBox(title, value, 50, constraints);
		box.addCommand(BookReaderMidlet.selectCommand);
		box.addCommand(BookReaderMidlet.backCommand);
		box.setCommandListener(this);
		textBoxAction = action;
		BookReaderMidlet.display.setCurrent(box);
		return box;
	}

	/**
	 * Mode 0 leaves the backlight alone.
	 */
	private void applyBacklight() {
		if (backlightMode != 0) {
			setBacklight(backlightMode == 2);
		}
	}

	private static void setBacklight(boolean enable) {
		// 60000 ms keeps the light on for a minute; 0 switches it off.
		BookReaderMidlet.display.flashBacklight(enable ? 60000 : 0);
	}

	public final void vibrateFeedback() {
		vibrate(BookReaderMidlet.getIntProp("viblen", 0));
	}

	private static void vibrate(int duration) {
		// Non-positive durations are ignored.
		if (duration <= 0) return;
		BookReaderMidlet.display.vibrate(duration);
	}

	/**
	 * Draws the touch overlays. Assign mode shows a dotted 3×3 grid to pick a tile; key-grid mode
	 * labels each tile with its bound verb. Both end with the footer hint in the band that
	 * handleTap() treats as the footer.
	 */
	private void drawMenuGrid(Graphics g) {
		g.setColor(layout.textColor);
		if (subState == SUBSTATE_ASSIGN) {
			g.setStrokeStyle(Graphics.DOTTED);
			for (int i =0; i<2; ++i) TextLayout.drawShape(g, 0, (i+1) * TextLayout.rotHeight / 3, TextLayout.rotWidth, 1, 8);
			// Vertical lines stop above the footer band.
			for (int i =0; i<2; ++i) TextLayout.drawShape(g, (i+1) * TextLayout.rotWidth / 3, 0, 1, TextLayout.rotHeight - layout.leading - 2, 8);
			g.setStrokeStyle(Graphics.SOLID);
		} else if (subState == SUBSTATE_KEYGRID){
			for (int x=0; x<3; ++x) for (int y=0; y<3; ++y) {
				char[] chars = null; 
				String cmd;
				if ((cmd = BookReaderMidlet.getPropValue("ts." + x + "." + y)) != null) {
					cmd = resolveVerb(cmd); 
					chars = convertToChars(cmd);
				}
				// The bottom row is shortened by the footer height so labels do not cover the
				// hint.
				layout.drawTextBox(g, chars, 0, (chars == null) ? 0 : chars.length, TextLayout.rotWidth / 3 * x
						, (TextLayout.rotHeight / 3 * y)
						, TextLayout.rotWidth / 3 - 1
						, (TextLayout.rotHeight / 3 - (y < 2 ? 1 : layout.leading + 3))
						, 13);
				TextLayout.clearClip(g);
			}
		}
		char[] footerChars = convertToChars(LocaleStrings.footerHint);
		layout.drawTextBox(g, footerChars, 0, footerChars.length, 0
				, TextLayout.rotHeight - layout.leading - 3, TextLayout.rotWidth, layout.leading + 3, 13);
	}

	/**
	 * Lays out the unlock track at 80% of the width and a fifth of the height, with a bottom
	 * margin equal to the side margin. With 240×320 the frame is 192×64 at (24, 232). It stores
	 * the inner rectangle and draws the knob for the current dragState.
	 */
	private void drawSlider(Graphics g) {
		int w = TextLayout.rotWidth * 8 / 10;
		int h = TextLayout.rotHeight / 5;
		int x = (TextLayout.rotWidth - w) / 2;
		int y = TextLayout.rotHeight - h - x;

		sliderX = x + 2;
		sliderY = y + 2;
		sliderWidth = w - 4;
		sliderHeight = h - 4;

		g.setColor(0x000000);
		TextLayout.drawShape(g, x, y, w, h, 2);
		
		g.setColor(0xC0C0C0);
		TextLayout.drawShape(g, x + w - 1, y + 1, 1, h - 2, 8);
		TextLayout.drawShape(g, x + 1, y + h - 1, w - 2, 1, 8);
		
		g.setColor(0x808080);
		TextLayout.drawShape(g, x + 1, y + 1, w - 2, h - 2, 1);

		if (dragState == 3)
			return;
		int fillColor = 0xD0D0D0;
		int sx = 0;
		if (dragState == 1) {
			sx = dragOffset;
			fillColor = 0xFFFFFF;
		} else if (dragState == 2) {
			// At the right end the knob sits at w-h-1 and turns green to show the slider will
			// unlock on release.
			sx = w - h - 1;
			fillColor = 0x00FF00;
		}
		g.setColor(fillColor);
		TextLayout.drawShape(g, x + 2 + sx, y + 2, h - 4, h - 4, 1);
	}

	public final void pointerPressed(int x, int y) {
		if (vibrateMs > 0) vibrate(vibrateMs);
		// The press is mapped to rotated coordinates relative to the text area, the same space the
		// tile grids and slider use.
		TextLayout.transformPoint(x, y, false);
		x = TextLayout.transformed[0] - TextLayout.offsetX;
		y = TextLayout.transformed[1] - TextLayout.offsetY;
		handleTap(x, y);
	}

	/**
	 * Moves the slider knob. Only a drag that started on the knob in the key-lock dialog moves it,
	 * and once the pointer leaves the track the drag stays cancelled.
	 */
	public final void pointerDragged(int x, int y) {
		TextLayout.transformPoint(x, y, false);
		x = TextLayout.transformed[0] - TextLayout.offsetX;
		y = TextLayout.transformed[1] - TextLayout.offsetY;

		if (state != STATE_DIALOG || subState != SUBSTATE_KEYLOCK || !dragging)
			return;
		if (dragState == 3)
			return;

		if (x >= sliderX && x < sliderX + sliderWidth && y >= sliderY && y < sliderY + sliderHeight) {
			// The offset follows the pointer minus the grab point, clamped to
			// 0..sliderWidth-sliderHeight. With width 188 and height 60 the knob stops at 128,
			// which sets dragState 2.
			dragOffset = (x - sliderX) - dragAnchor;
			if (dragOffset < 0)
				dragOffset = 0;
			else if (dragOffset + sliderHeight > sliderWidth)
				dragOffset = sliderWidth - sliderHeight;
			dragState = (dragOffset < sliderWidth - sliderHeight) ? 1 : 2;
		} else
			dragState = 3;

		repaint();
	}

	/**
	 * Handles a tap in the area's coordinates. Every tap counts as activity.
	 */
	private void handleTap(int tx, int ty) {
		touchActivity();
		if (state == STATE_DIALOG && subState == SUBSTATE_KEYLOCK) {
			// Dragging starts only when the press lands on the knob square at the left end of the
			// track.
			if (!dragging && tx >= sliderX && tx < sliderX + sliderHeight && ty >= sliderY
					&& ty < sliderY + sliderHeight) {
				dragOffset = 0;
				dragAnchor = tx - sliderX;
				dragging = true;
				dragState = 1;
				repaint();
			}
			return;
		}
		dragging = false;
		if (state == STATE_MENU) {
			if (ty < 0)	return;
			int key = MenuView.keyAtPoint(tx, ty);
			// MenuView returns 255 for the close button and 254 for the root-menu button; other
			// values are handled like menu keys.
			if (key == 255) { // close
				resumeReading();
			} else if (key == 254) {
				openMenu(0);
			} else {
				handleMenuItem(key);
				repaint();
			}
			return;
		} else if (state==STATE_DIALOG) {
			if (subState==SUBSTATE_KEYCODE || subState==SUBSTATE_KEYGRID || subState == SUBSTATE_INFO) {
				resumeReading();
			} else if (subState==SUBSTATE_ASSIGN) {
				// A tap in the footer band cancels the binding; any other tap binds pendingValue
				// to its 3×3 tile. The dialog closes either way.
				if (ty < TextLayout.rotHeight - layout.leading - 3) {
					if (tx < 0) tx = 0;
					if (ty < 0) ty = 0;
					int tileX = tx / (TextLayout.rotWidth / 3);
					int tileY = ty / (TextLayout.rotHeight / 3);
					String flag = "ts." + tileX + "." + tileY;
					showMessage(LocaleStrings.waitMessage);
					rebindKey(flag, pendingValue);
				}
				resumeReading();
			}
		} else if (state==STATE_READY) {
			// Taps left of or above the area count as the first column or row. With rotWidth 240,
			// x 170 falls in column 170/80 = 2.
			if (tx < 0) tx = 0;
			if (ty < 0) ty = 0;
			int tileX = tx / (TextLayout.rotWidth / 3);
			int tileY = ty / (TextLayout.rotHeight / 3);
			String action;
			if ((action=BookReaderMidlet.getPropValue("ts." + tileX + "." + tileY)) != null) {
				runAction(action);
				applyBacklight();
			}
		}
	}

	/**
	 * Ending a slider drag unlocks when the knob reached the end and otherwise redraws the knob
	 * back at rest. Any other release is treated as a key release.
	 */
	public final void pointerReleased(int x, int y) {
		if (state == STATE_DIALOG && subState == SUBSTATE_KEYLOCK) {
			if (dragging) {
				dragging = false;
				if (dragState == 2)
					resumeReading();
				else
					repaint();
				dragState = 0;
			}
		} else {
			keyReleased(0);
		}
	}

	/**
	 * Stops held-key scrolling, closes dialogs opened to close on release, and drops the temporary
	 * status bar.
	 */
	public final void keyReleased(int code) {
		scrollDirection = 0;
		if (state == STATE_DIALOG && closeOnRelease) {
			resumeReading();
		} else if (infoRequested) {
			infoRequested = false;
			repaint();
		}
		touchActivity();
	}

	/**
	 * Builds the lock screen text: time, header, then the unlock keys typed so far ("1", "12")
	 * followed by "_".
	 */
	private String buildStatusText() {
		StringBuffer buf = new StringBuffer();
		buf.append(currentTimeText()).append('\n');
		buf.append(LocaleStrings.statusHeader);
		buf.append('\n');
		if (keySequence == 1) buf.append("1");
		else if (keySequence == 2) buf.append("12");
		buf.append("_"); 
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * Dispatches a key by state: dialogs use their own handling, the menu gets an index, and
	 * reading runs the bound verb.
	 */
	public final void keyPressed(int code) {
		touchActivity();
		messageUntil = 0;
		int action = 0;
		try {
			// getGameAction() may throw for codes it does not know; those keys count as having no
			// game action.
			action = getGameAction(code);
		} catch (Exception e) {
		}
		// A key's index is its position in this string. The digit order changes with rotation, so
		// with rotation 1 key '1' gets index 7 and a different "keyverb" binding.
		String keyChars = TextLayout.rotation == 0 ? "0123456789*#\b\005\001\002\006" : TextLayout.rotation == 1 ? "0369258147*#\b\006\005\001\002" : "0741852963*#\b\001\002\006\005";
		if (state == STATE_DIALOG) {
			if (subState == SUBSTATE_ASSIGN) {
				boolean keypadKey = code>='0' && code<='9' || code=='*' || code == '#';
				if (action == Canvas.FIRE) {
					resumeReading();
				} else if (!keypadKey && action != 0 && action <= Canvas.FIRE) {
					showText(LocaleStrings.selectPrompt
								+ '\n' + LocaleStrings.keyPrompt + '\n'
								, SUBSTATE_ASSIGN, false);
				} else {
					String flag;
					if (keypadKey) {
						int i = keyChars.indexOf(code);
						flag = "keyverb." + i;
					} else {
						flag = "codeverb." + code;
					}
					rebindKey(flag, pendingValue);
					resumeReading();
				}
			} else if (subState == SUBSTATE_KEYLOCK) {
				// Unlocking needs '1', '2', '3' in this order; any other key starts over.
				if (code - '1' == keySequence) {
					keySequence++;
				} else {
					keySequence = 0;
				}
				if (keySequence == 3) {
					resumeReading();
					if (BookReaderMidlet.getPropValue("password") != null)
						showPasswordPrompt();
					else applyBacklight();
				} else {
					showText(buildStatusText(), SUBSTATE_KEYLOCK, false);
					if (BookReaderMidlet.getPropValue("keylock_dim") != null)
						setBacklight(false);
				}
			} else if (subState == SUBSTATE_KEYCODE) {
				if (code == '#') {
					resumeReading();
				} else {
					showText(LocaleStrings.keyLabel + code + '\n'
							+ LocaleStrings.keyFooter, SUBSTATE_KEYCODE, false);
				}
			} else {
				resumeReading();
			}
			repaint();
			return;
		}
		infoRequested = false;
		if ((code >= '0' && code <= '9') || code == '#' || code == '*') {
			// Keypad keys use their own character instead of a game action when "numkeys" is set
			// or the key has no direction or fire action.
			if (BookReaderMidlet.getPropValue("numkeys") != null
					|| action == 0 || action > Canvas.FIRE) { //ts mappable keys
				action = code;
			}
		}
		int keyIndex = (state == STATE_MENU && action >= '0' && action <= '9') ? "0123456789" .indexOf(action) : keyChars.indexOf( action );
		String verb;
		// A "codeverb.<code>" binding for the raw key code takes priority over the index-based
		// bindings.
		verb = BookReaderMidlet.getPropValue("codeverb." + code);

		if (state == STATE_MENU) {
			if (backlightMode == 1) applyBacklight();
			if ("closemenu".equals(verb)) {
				resumeReading();
			} else {
				// Both select verbs act as index 12, which the menu treats as choosing the
				// highlighted item.
				if ("select".equals(verb) || "selectlast".equals(verb)) { // select the current item
					keyIndex = 12;
				}
				handleMenuItem(keyIndex);
			}
			repaint();
			return;
		}
		String scrollVerb;
		// While autoscroll runs, "as_verb.<index>" replaces the normal binding for that key.
		if (autoScrolling
				&& (scrollVerb = BookReaderMidlet.getPropValue("as_verb." + keyIndex)) != null) {
			verb = scrollVerb;
		}
		if (verb == null) {
			verb = BookReaderMidlet.getPropValue("keyverb." + keyIndex);
		}
		runAction( verb );
		applyBacklight();
	}

	/**
	 * Binds verb to key. The first rebind of a key saves its old value (or "none") under
	 * "origkey.", which item 103 uses to restore all keys.
	 */
	private static void rebindKey(String key, String verb) {
		// remember the original binding once
		if (BookReaderMidlet.getPropValue("origkey."+key)==null) {
			String prev = BookReaderMidlet.getPropValue(key);
			BookReaderMidlet.setProp("origkey." + key, (prev!=null) ? prev : "none");
		}
		BookReaderMidlet.setProp(key, verb);
	}
	
	/**
	 * Runs a verb: "item.<id>" runs a menu item, the four direction verbs scroll, and the select
	 * verbs open the menu. A null verb does nothing.
	 */
	private void runAction(String action) {
		if (action != null) {
			int direction = 0;
			boolean doPaint = true;
			if (action.startsWith("item.")) {
				int item = Integer.parseInt(action.substring(5));
				// A paint now would start smooth scrolling twice; the worker's first step repaints
				// instead.
				if (item == 90 && !autoScrolling && autoScrollType == 2) { // smooth autoscroll, once started, repaints by itself
					doPaint = false;
				}
				runItem(item);
			} else if (action.equals("up")) {
				direction = 1;
			} else if (action.equals("down")) {
				direction = 2;
			} else if (action.equals("pgup")) {
				direction = 3;
			} else if (action.equals("pgdn")) {
				direction = 4;
			} else if (action.equals("select") || action.equals("selectlast")) {
				// The select verb opens group 0 and the select-last verb group -2. Setting
				// "sel_openlast" swaps the two.
				openMenu((action.equals("selectlast") != (BookReaderMidlet.getPropValue("sel_openlast")!=null)) ? -2 : 0);
			}
			if (direction != 0) {
				// With "contscroll" set the direction is kept so run() repeats it while the key is
				// held. Any other verb clears it.
				if (BookReaderMidlet.getPropValue("contscroll") != null) scrollDirection = direction;
				scrollBy(direction);
			} else {
				scrollDirection = 0; 
			}
			if (doPaint)
				repaint();
		}
	}

	/**
	 * Any input marks activity and postpones the next autoscroll step by a full step, using the
	 * same formula as run().
	 */
	private void touchActivity() {
		lastActivity = System.currentTimeMillis();
		if (autoScrolling) {
			scrollStart = lastActivity; //ticker
			scrollDeadline = (autoScrollType == 1) ? autoScrollInterval : autoScrollInterval / (contentHeight / layout.leading);
			if (autoScrollType == 2) {
				scrollDeadline /= layout.leading;
			}
			scrollDeadline += lastActivity;
		}
	}

	/**
	 * Directions 1 and 3 go back by a line and a page, 2 and 4 forward by a line and a page.
	 * "inv_scrollby" swaps line and page steps. The smooth-scroll cache is reset either way.
	 */
	private synchronized void scrollBy(int direction) {
		frameShift = -1;
		if (direction == 1 || direction == 3)
			scrollPages((direction == 3) ^ BookReaderMidlet.getPropValue("inv_scrollby") != null);
		else
			seekToLine((direction == 4) ^ BookReaderMidlet.getPropValue("inv_scrollby") != null);
	}

	/**
	 * Moves back by one line or by one page. It steps back 2000 bytes, lays lines out forward into
	 * a ring buffer of the last shift line starts, and stops at the line that contains the old
	 * position. At position 0 nothing happens.
	 */
	private void scrollPages(boolean byPage) {
		if (position > 0) {
			int shift = 1;
			if (byPage) {
				// A page is contentHeight / leading lines. "incbotln" adds the partly visible line
				// and "spareline" keeps one line from the old page.
				shift = contentHeight / layout.leading;
				if (BookReaderMidlet.getPropValue("incbotln") != null && contentHeight % layout.leading != 0)
					++shift; //include next line
				if (BookReaderMidlet.getPropValue("spareline") != null)
						--shift; //do not include current line to next page
			}
			// Saved before seekTo() because the backward seek may reload the window and change
			// chunkStart.
			int currentPos = position;
			seekTo(position - 2000);
			int lines[] = new int[shift];
			int lineNo = 0;
			boolean canWrap = false;
			do {
				int lastPos = layout.pos + chunkStart;
				layout.layoutLine(contentWidth);
				if (layout.pos + chunkStart>currentPos) {
					// The target is the start stored shift lines earlier. With shift 2 and lines
					// starting at 100, 150 and 200, the old position 200 selects 100. When fewer
					// lines fit and the buffer has not wrapped, the earliest stored start is used.
					if ((lineNo-=shift)<0) lineNo = canWrap ? lines.length + lineNo : 0;
					int newPos = lines[lineNo];
					System.gc();
					seekTo(newPos);
					return;
				} else {
					if (lineNo >= lines.length) {
						canWrap = true;
						lineNo=0;
					}
					lines[lineNo++] = lastPos;
				}
			} while (true);
		}
	}

	/**
	 * Forward movement uses the bounds from the last paint: true jumps to the next page, false to
	 * the second visible line. Nothing happens while pageStart is -1.
	 */
	private void seekToLine(boolean next) {
		if (pageStart == -1)
			return;
		seekTo(next ? pageStart : pageEnd);
	}
	
	/**
	 * Reapplies layout options. When menu is true, a separate "menufont" is swapped in: callers
	 * pass the state they are leaving, so entering the menu loads the menu font and leaving it
	 * reloads the book font.
	 */
	private void applyFontSettings(boolean menu) {
		if (menu && !itemMode) {
			int menuFontIdx = BookReaderMidlet.getIntProp("menufont", -1);
			if (menuFontIdx != -1 ) {
				int docFontIdx = BookReaderMidlet.parseIntOr( getPref("font"), 0);
				if (menuFontIdx != docFontIdx) {
					layout.loadFont(state == STATE_MENU ? docFontIdx : menuFontIdx);
				}
			}
		}
		layout.wrapMin = BookReaderMidlet.getIntProp("tibrcnt", 2);
		layout.hyphenate = BookReaderMidlet.getPropValue("hyphenate") != null;
		layout.justify = BookReaderMidlet.getPropValue("justify") != null;
	}
	
	/**
	 * Returns up to 30 characters from the current position, stopping at CR, LF or pageEnd. It is
	 * used for bookmark titles and search terms.
	 */
	private String currentLineText() {
		char[] out = TextLayout.charTable;
		String result = "";
		int fromIdx = position - chunkStart;
		int maxPossibleChars = pageEnd - position;
		if (fromIdx >=0 && maxPossibleChars > 0) {
			if (maxPossibleChars > 30) maxPossibleChars = 30;
			char[] text = new char[maxPossibleChars];
			int toIdx = 0;
			while (maxPossibleChars-- > 0) {
				int code;
				if (unicode) {
					// Two-byte text reads the low byte first and advances by two bytes per
					// character.
					code = (chunk[fromIdx] & 0xFF) | ((chunk[fromIdx + 1] & 0xFF) << 8);
					fromIdx++;
				} else {
					code  = out[chunk[fromIdx] & 0xFF];
				}
				if (code == 10 || code == 13) break;
				text[toIdx] = (char) code;
				fromIdx++;
				toIdx++;
			}
			result = new String(text, 0, toIdx);
		}
		return result;
	}

	/**
	 * Turns a string into the form layout draws. When layout.fontData[0] is 1 the characters are
	 * used as they are. Otherwise each becomes its table index, or, if any character is missing
	 * from the table, each byte of the two-byte form becomes one char.
	 */
	private char[] convertToChars(String arg) {
		char[] result = null;
		if (arg != null) {
		if (layout.fontData[0] == 1) {
			result = arg.toCharArray();
		} else {
			byte[] conv = new byte[arg.length() * 2]; // room for the wide form
			result = new char[encodeChars(arg, conv, 0) ? conv.length : arg.length()];
			for (int k=0; k<result.length; ++k) result[k] = (char)(0xFF & conv[k]);
		}
		}
		return result;
	}

	/**
	 * Writes each character's index in the single-byte table into buffer and returns false. At the
	 * first character missing from the table it rewinds and writes the whole string as two bytes
	 * per character, low byte first, and returns true. buffer needs room for twice the length.
	 */
	private static boolean encodeChars(String arg, byte[] buffer, int toIdx) {
		boolean unicode = false;
		String modelChars = new String(TextLayout.charTable);
		for (int k = 0; k < arg.length(); ++k) {
			int idx = modelChars.indexOf(arg.charAt(k));
			if (idx < 0) {
				unicode = true;
				//next compare as wide, from the start of the buffer
				toIdx -= k;
				for (int l = 0; l < arg.length(); ++l) {
					buffer[toIdx++] = (byte) (arg.charAt(l) & 0xFF);
					buffer[toIdx++] = (byte) (arg.charAt(l) >> 8);
				}
				break;
			}
			buffer[toIdx++] = (byte) (idx & 0xFF);
		}
		return unicode;
	}

	/**
	 * The message lasts until the worker has passed tick + 2, about two or three 300 ms passes.
	 * Any key press hides it at once.
	 */
	private void showMessage(String msg) {
		message = msg;
		messageUntil = tick + 2;
		messageAnimated = false;
		repaint();
	}

	/**
	 * Switches to a dialog showing text, encoded into lineBuffer and laid out centred (align 2)
	 * with LF line breaks.
	 */
	private void showText(String text, int mode, boolean closeOnRelease) {
		applyFontSettings(state == STATE_MENU);
		this.closeOnRelease = closeOnRelease;
		state = STATE_DIALOG;
		subState = mode;
		if (mode == SUBSTATE_INFO
				&& BookReaderMidlet.getPropValue("nofsinfo") != null) {
			// With "nofsinfo", the info dialog leaves full-screen mode; resumeReading() restores
			// full-screen mode on close.
			TextLayout.screenWidth = 0;
			setFullScreenMode(false);
		}
		boolean unicode = encodeChars(text, lineBuffer, 0);
		layout.align = 2;
		layout.setText(lineBuffer, 0, text.length() << (unicode ? 1 : 0), false, unicode, 10);
	}

	/**
	 * Returns to reading: it restores the book font, saves the font choice, applies the "wrap"
	 * alignment, and points layout back at the current position.
	 */
	void resumeReading() {
		if (state==STATE_DIALOG && subState==SUBSTATE_INFO
				&& BookReaderMidlet.getPropValue("nofsinfo") != null) {
			TextLayout.screenWidth = 0;
			setFullScreenMode(true);
		}
		applyFontSettings(state == STATE_MENU);
		lastActivity = System.currentTimeMillis();
		putPrefInt("font", TextLayout.fontIndex);
		layout.align = BookReaderMidlet.getIntProp("wrap", 2);
		state = STATE_READY;
		layout.setText(chunk, position - chunkStart, totalLength - chunkStart, true, unicode, newlineChar);
		repaint();
	}

	/**
	 * Opens a menu group. The position is saved first, and the menu font is loaded if this is not
	 * already the menu.
	 */
	private void openMenu(int parentId) {
		itemMode = false;
		applyFontSettings(state !=STATE_MENU);
		savePosition();
		MenuView.selectGroup(parentId);
		state = STATE_MENU;
		repaint();
	}
	
	/**
	 * Runs an item from a shortcut. Items that open groups show that group; other commands run in
	 * item mode and then return to reading if they left the menu up.
	 */
	private void runItem(int id) {
		savePosition();
		int group;
		if ((group=MenuView.getGroupTarget(id))>=0) {
			openMenu(group);
			return;
		}
		itemMode = true;
		processCommand(id);
		if (state==STATE_MENU) resumeReading();
	}
	
	/**
	 * Handles a menu key. MenuView.handleKey() returns 0 to close the menu, -1 when nothing is
	 * chosen, or an item id.
	 */
	private void handleMenuItem(int action) {
		final int id;
		if ((id=MenuView.handleKey(action))==0) {
			resumeReading();
		} else if (id!=-1) {
			// In assign mode the chosen item becomes a verb waiting for a key or tile instead of
			// running.
			if (MenuView.suppressNext) {
				pendingValue = "item." + id;
				showText(LocaleStrings.selectPrompt + '\n', SUBSTATE_ASSIGN, false);
			} else {
				int code = processCommand( id );
				// Result 1 returns to reading. Result 0 does too, but only when the item was
				// chosen with the select key (index 12).
				if (state==STATE_MENU && (code == 1 || (code == 0 && action == 12)) ) resumeReading();
			}
		}
	}

	/**
	 * Fills the contents list with bookmark titles (the text after the first ':') and removes
	 * leftover rows. It returns false when there are no bookmarks.
	 */
	private boolean fillBookmarkList() {
		int idx = 0;
		BookReaderMidlet.contentsList.setTitle(MenuView.getItemText(19));
		String value;
		while ((value = getPref( "bm" + (idx)))!=null) {
			value = value.substring( value.indexOf(":")+1);
			BookReaderMidlet.setListItem(idx, value, null); //add text
			++idx;
		}
		if (idx==0) return false;
		BookReaderMidlet.contentsList.setSelectedIndex(0, true);
		for (;idx<BookReaderMidlet.contentsList.size();) BookReaderMidlet.contentsList.delete(idx);
		BookReaderMidlet.setListMode(3);
		return true;
	}

	/**
	 * Lists key bindings from the raw property text, which is newline-separated "name=value". Each
	 * entry is read from the character after a newline, so the text's first character acts as the
	 * leading separator. Key bindings come first, then raw key-code bindings under a header.
	 */
	private String buildKeyConfig() {
		StringBuffer result = new StringBuffer();
		StringBuffer map = new StringBuffer();
		int pos=0, nextPos;
		while ((nextPos = BookReaderMidlet.props.indexOf('\n', pos+1))>=0) {
			String key = null;
			String keyDefault[] = {"*", "#", LocaleStrings.keyFire, LocaleStrings.keyRight, LocaleStrings.keyUp, LocaleStrings.keyLeft, LocaleStrings.keyDown};
			StringBuffer current;
			boolean isKey = (nextPos-pos>9 && BookReaderMidlet.props.substring(pos+1, pos+9).equals("keyverb."));
			if (isKey || (nextPos-pos>10 && BookReaderMidlet.props.substring(pos+1, pos+10).equals("codeverb."))) {
				int mark =  BookReaderMidlet.props.indexOf("=", pos+9);
				if (mark>0 && mark < nextPos) {
					current = result;
					isKey = BookReaderMidlet.props.charAt(pos+1)=='k';
					key = BookReaderMidlet.props.substring(pos + (isKey ? 9 : 10 ), mark);
					String value = BookReaderMidlet.props.substring(mark+1, nextPos);
					if (isKey) {
						int p;
						// Two-digit keys "10"–"16" are shown by name from keyDefault ("*", "#",
						// then the localized key names); other keys are shown as they are.
						if (key.length() == 2 && key.charAt(0) == '1'
								&& (p = key.charAt(1) - '0') >= 0 && p < keyDefault.length) {
							key = keyDefault[p];
						}
						result.append('\'').append(key).append('\'');
					} else {
						current = map;
						map.append(LocaleStrings.keyHeader).append(key);
					}
					current.append('=').append(resolveVerb(value)).append("\n\r");
				}
			}
			pos=nextPos;
		}
		result.append(map);
		return result.toString();
	}

	/**
	 * Maps a stored verb to its localized label, or an "item.<id>" verb to that menu item's text.
	 * Unknown verbs are returned unchanged.
	 */
	private static String resolveVerb(String value) {
		if (value.equals("up")) {
			value = LocaleStrings.verbUp;
		} else if (value.equals("down")) {
			value = LocaleStrings.verbDown;
		} else if (value.equals("pgup")) {
			value = LocaleStrings.verbPageUp;
		} else if (value.equals("pgdn")) {
			value = LocaleStrings.verbPageDown;
		} else if (value.equals("select")) {
			value = LocaleStrings.verbSelect;
		} else if (value.equals("selectlast")) {
			value = LocaleStrings.verbSelectLast;
		} else if (value.equals("closemenu")) {
			value = LocaleStrings.verbCloseMenu;
		} else if (value.startsWith("item.")) {
			value = MenuView.getItemText(Integer.parseInt(value.substring(5)));
		}
		return value;
	}

	/**
	 * Builds the info dialog text: book details for item 117 and device details otherwise. A touch
	 * hint is added on touch screens.
	 */
	private String buildInfoText(int cmd) {
		StringBuffer infoText = new StringBuffer();
		if (cmd == 117) {
			int from = BookReaderMidlet.parseIntOr(getPref("from"), 0);
			int current = BookReaderMidlet.parseIntOr(getPref("to"), 0) ;
			int total = BookReaderMidlet.parseIntOr( getPref("total"), current - from );
			infoText.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Name")).append(' ')
					.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Version")).append('\n');
			String label = getPref("label");
			if (label!=null) infoText.append(label).append('\n');
			infoText.append(LocaleStrings.positionLabel)
					.append(BookReaderMidlet.formatNumber(position))
					.append('/')
					.append(BookReaderMidlet.formatNumber(totalLength))
					.append('\n');
			// Chapters are prefs "0", "1", … holding "position:title". The last one starting at or
			// before the current position is shown, and the list is only read when a second
			// chapter exists.
			if (getPref("1")!=null) {
				String l = null;
				String v;
				int idx = 0;
				while ((v = getPref( "" + (idx)))!=null) {
					int sep;
					if ((sep=v.indexOf(':'))>0) {
						int pos = Integer.parseInt(v.substring(0,sep));
						if (pos > position) break;
						l = v.substring(sep+1);
					}
					++idx;
				}
				if (l!=null) infoText.append(LocaleStrings.chapterLabel).append(l).append('\n');
			}
			// When this part does not cover the whole book, the position is also shown offset by
			// "from" against the book total.
			if (from != 0 || current != total) {
				infoText.append(LocaleStrings.totalLabel)
						.append(BookReaderMidlet.formatNumber(from + position))
						.append('/')
						.append(BookReaderMidlet.formatNumber(total))
						.append('\n');
			}
			if (getPref("hasimgs")!=null) infoText.append("imgs: YES\n");
		} else {
			infoText.append("RAM:")
					.append(BookReaderMidlet.formatNumber((int)Runtime.getRuntime().freeMemory()))
					.append('\n');
			infoText.append("Text Block:")
					.append(BookReaderMidlet.getPropValue("blocksize"))
					.append('\n');
			infoText.append("List icon size:")
					.append(BookReaderMidlet.display.getBestImageWidth(Display.LIST_ELEMENT))
					.append('x')
					.append(BookReaderMidlet.display.getBestImageHeight(Display.LIST_ELEMENT))
					.append('\n');
			try {
				infoText.append("")
						.append(BookReaderMidlet.formatNumber(BookReaderMidlet.store.getSize()))
						.append('+')
						.append(BookReaderMidlet.formatNumber(BookReaderMidlet.store.getSizeAvailable()))
						.append('\n');
			} catch (Exception e) {
				infoText.append(e.toString()).append('\n');
			}
			String fileconn = System.getProperty("microedition.io.file.FileConnection.version");
			if (fileconn!=null) {
				infoText.append("File access:YES");
				infoText.append('\n');
			}
			infoText.append("paints: ").append( paintCounts[0] ).append(", ").append(paintCounts[2]).append(", ").append( paintCounts[1] );
			infoText.append('\n');
		}
		if (Flags.touchScreen) infoText.append('\n').append(LocaleStrings.footerHint)
				.append('\n');
		return infoText.toString();
	}

	/**
	 * Runs menu item id and returns what the menu should do next: 0 none, 1 return to reading, 2
	 * stay in the menu. "mi.<id>.after" sets the default ("menu" gives 2, anything else 1) before
	 * the branches override it.
	 */
	private int processCommand(int id) {
		String setup;
		lastCommand = id;
		int action = (setup = BookReaderMidlet.getPropValue("mi." + id + ".after")) == null ? 0
				: setup.equals("menu") ? 2 : 1;
		String alertText = null;
		String boxValue = null;
		String title = null;
		int inpType = 0;

		final int activated = MenuView.activateItem(id);
		// Autoscroll is changed only at the end, after the branch, so branches that navigate can
		// set anim to stop it.
		int anim = 0; //0-no change, 1-start autoscroll, 2-stop autoscroll
		final int grp = MenuView.getItemGroup(id);
		if (grp == 14) {
			TextLayout.screenWidth = 0;
		} else if (id == 19 || id == 22) {
			// With bookmarks the list is shown and the item returns 1. Without bookmarks the menu
			// stays, because the result is 2.
			action = fillBookmarkList() ? 1 : 2;
			if (id == 22 && action == 1) {
				BookReaderMidlet.listDeleteMode = 1;
				BookReaderMidlet.contentsList.setTitle(MenuView.getItemText(22));
			}
			anim = 2;
		} else if (id == 17 || id == 18) {
			// Item 18 saves the current line as a title at once. Item 17, or 18 on an empty line,
			// asks for the title instead.
			String line = currentLineText().trim();
			if (id == 18 && line.length() != 0) {
				addBookmark( line );
			} else {
				openTextBox(MenuView.getItemText(17), line, 0, -8);
			}
		} else if (id == 119) {
			openTextBox(MenuView.getItemText(119), getPref("label"), 0, -9);
		} else if (id == 20) {
			putPrefInt("storedpos", position);
			showMessage(LocaleStrings.savedMessage);
		} else if (id == 21) {
			anim = 2;
			seekTo(BookReaderMidlet.parseIntOr( getPref("storedpos"), position));
		} else if (id == 23) {
			// Clears "bm0", "bm1", … up to the first missing index.
			for (int i=0; true; ++i) {
				String key = "bm"+i;
				if (getPref(key)==null) break;
				putPref(key, null);
			}
		} else if (grp == 4) {
			anim = 2;
			String inp = null;
			// Item 25 searches for the text at the cursor and 26 repeats the last search; with no
			// previous search, 26 falls back to an empty search box.
			if (id == 25) {
				inp = currentLineText();
				id = 24;
			} else if ((id == 26 || id == 24) && (inp = BookReaderMidlet.getPropValue("lastsearch"))==null) {
				inp = "";
				id = 24;
			}
			if (id == 26) {
				search(inp, true);
			} else if (id == 24) {
				action = 1;
				openTextBox(MenuView.getItemText(24), inp, 0, -7);
			} else if (id == 30) {
				openTextBox(MenuView.getItemText(30), "", 0, -7);
			}
		} else if (grp == 6) {
			if (id == 42 || id == 41) {
				if (id == 41) {
					// Item 41 cycles backlight modes 0→1→2→0; item 42 sets mode 1 (off).
					if (++backlightMode > 2) backlightMode = 0;
				}
				else {
					backlightMode = 1;
				}
				showMessage(backlightMode == 0 ? LocaleStrings.stateDefault
						: (backlightMode == 2) ? LocaleStrings.stateOn
								: LocaleStrings.stateOff);
			}
			applyBacklight();
			BookReaderMidlet.setProp("backlight", backlightMode);
		} else if (id == 79) {
			infoRequested = true;
		} else if (id == 103) {
			String k;
			// Restores every saved original binding, deleting it when the original was "none", and
			// removes each "origkey." marker so the loop ends.
			while ((k=BookReaderMidlet.findKey("origkey."))!=null) {
				String value = BookReaderMidlet.getPropValue(k);
				BookReaderMidlet.setProp(k, null);
				BookReaderMidlet.setProp(k.substring(8), value.equals("none") ? null : value);
			}
			action = 1;
		} else if (grp == 19) {
			if (id == 106) {
				pendingValue = "select";
			} else if (id == 107) {
				pendingValue = "selectlast";
			} else if (id == 108) {
				pendingValue = "closemenu";
			} else if (id == 109) {
				pendingValue = "pgup";
			} else if (id == 110) {
				pendingValue = "up";
			} else if (id == 111) {
				pendingValue = "pgdn";
			} else if (id == 112) {
				pendingValue = "down";
			}
			// The matching verb is set first, then the user is asked which key or tile gets it.
			showText(LocaleStrings.selectPrompt
						+ '\n', SUBSTATE_ASSIGN, false);
		} else if (id == 123) {
			showText("", SUBSTATE_KEYGRID, false);
		} else if (id == 121) {
			alertText = buildKeyConfig();
		} else if (id == 1 || id == 39) {
			// The hourglass is shown before quitting. Item 39 drops the properties first.
			rendering = true;
			repaint();
			serviceRepaints();
			if (id == 39) BookReaderMidlet.props = null;
			BookReaderMidlet.quit();
			return 2;
		} else if (id == 8) {
			BookReaderMidlet.saveProps(false);
			keySequence = 0;
			showText(buildStatusText(), SUBSTATE_KEYLOCK, false);
			if (BookReaderMidlet.getPropValue("keylock_dim") != null)
				setBacklight(false);
		} else if (id == 11) {
			anim = 2;
			seekTo(0);
		} else if (id == 12) {
			anim = 2;
			resumeReading();
			// Jumps near the end and goes back one page, so the last page fills the screen.
			seekTo( totalLength - 2 );
			scrollPages( true );
		} else if (id == MenuView.IT_LIBRARY) {
			// The library needs the "1.0" entry; without it the menu stays open.
			if (BookReaderMidlet.getPropValue("1.0") == null) {
				action = 2;
			} else {
				anim = 2;
				BookReaderMidlet.loadLibrary(fileName);
				savePosition();
				BookReaderMidlet.setListMode(0);
			}
		} else if (id == 15) {
			anim = 2;
			seekTo(BookReaderMidlet.parseIntOr( getPref("maxpos"), position));
		} else if (id == MenuView.IT_CONTENTS) {
			if (getPref("1") == null) {
				action = 2;
			} else {
				anim = 2;
				action = 1;
				BookReaderMidlet.loadChapters(fileName);
				BookReaderMidlet.setListMode(1);
			}
		} else if (id == -1) {
			newlineChar = newlineChar == '\n' ? '\r' : '\n';
			putPrefInt("newline", newlineChar);
		} else if (grp == 11 || grp == 12) {
			// Font changes may reload a font, so the hourglass is shown and memory is collected
			// first. rendering is cleared even if loading fails.
			try {
				rendering = true;
				repaint();
				serviceRepaints();
				System.gc();
				if (id == 66) {
					int i = BookReaderMidlet.getIntProp("f_size." + TextLayout.fontIndex,
							layout.fontData[1]);
					// Size cycles 16 → 8 → 0 → 16. Any other stored size restarts at 16.
					if (i == 16) i = 8;
					else if (i == 8) i = 0;
					else i = 16;
					BookReaderMidlet.setProp("f_size." + TextLayout.fontIndex, "" + i);
				} else if (id == 71) {
					BookReaderMidlet.setProp("f_bold." + TextLayout.fontIndex,  "");
				} else if (id == 72) {
					BookReaderMidlet.setProp("f_ital." + TextLayout.fontIndex,  "");
				} else if (id == 69) {
					BookReaderMidlet.setProp("f_invcol." + TextLayout.fontIndex,  "");
				} else if (id == 70) {
					BookReaderMidlet.setProp("f_uicol." + TextLayout.fontIndex,  "");
				} else if (id == 67 || id == 68) {
					int d = BookReaderMidlet.getIntProp("f_intlin." + TextLayout.fontIndex, 0)
						+ (id == 67 ? 1 : -1);
					// Line spacing changes by one per press; the new value is shown as an animated
					// message.
					BookReaderMidlet.setProp("f_intlin." + TextLayout.fontIndex, d);
					showMessage("" + d);
					messageAnimated = true;
				}

				if (id == 73) {
					BookReaderMidlet.setProp("menufont", null);
					layout.loadFont(BookReaderMidlet.parseIntOr( getPref("font"), 0));
					action = 2;
				} else if (id == 74) {
					layout.switchFont(+1, MenuView.unicode);
					BookReaderMidlet.setProp("menufont", "" + TextLayout.fontIndex);
					action = 2;
				} else if (id == 64 || id == 65) {
					// The book font is switched starting from its saved index. The menu font is
					// loaded again afterwards unless the command came from a shortcut.
					TextLayout.fontIndex = BookReaderMidlet.parseIntOr( getPref("font"), 0);
					layout.switchFont(id == 64 ? -1 : +1, unicode);
					putPrefInt("font", TextLayout.fontIndex);
					int menuFontIdx;
					if (!itemMode && (menuFontIdx = BookReaderMidlet.getIntProp("menufont", TextLayout.fontIndex)) != TextLayout.fontIndex) {
						layout.loadFont(menuFontIdx);
					}
				} else if (id == 64 || id == 65) {
					layout.switchFont(id == 64 ? -1 : +1, unicode);
				} else {
					layout.loadFont(TextLayout.fontIndex);
				}
			} finally {
				rendering = false;
			}
		} else if (id == 122) {
			showText(LocaleStrings.keyTestPrompt + '\n' + LocaleStrings.keyFooter, SUBSTATE_KEYCODE, false);
		} else if (id == 117 || id == 118) {
			showText(buildInfoText(id), SUBSTATE_INFO, itemMode);
		} else if (id == 13) {
			anim = 2;
		} else if (id == 14) {
			anim = 2;
			title = MenuView.getItemText(id)+ " [0-" +( totalLength - 1) + "]";
		} else if (grp == 16 && id != 93 && id != 97) {
			if (id == 90) {
				anim = autoScrolling ? 2 : 1;
				if (!itemMode) showMessage(anim==1 ? LocaleStrings.stateOn
						: LocaleStrings.stateOff);
			} else {
				anim = 1;
				// Each press changes the interval by "as_step" (default 1000): 10000 becomes 9000
				// on item 91. It only decreases while above one step and only increases while
				// below 30000.
				int step = BookReaderMidlet.getIntProp("as_step", 1000);
				if (id == 91) {
					if (autoScrollInterval > step) autoScrollInterval -= step;
					showMessage("" + autoScrollInterval);
				} else if (id == 92) {
					if (autoScrollInterval < 30000) autoScrollInterval += step;
					showMessage("" + autoScrollInterval);
				}
			}
			autoScrollType = BookReaderMidlet.getIntProp("as_type", 0);
			if (autoScrollType == 2) {
				frameShift = -1;
			}
			BookReaderMidlet.setProp("as_int", autoScrollInterval);
		}

		String inpKey;
		// Items with an "editprop" get a text box filled by resolveValue(). A leading '%' also
		// makes the box numeric. Its result goes to commandAction() with action -9.
		if (activated != 0 && (inpKey = BookReaderMidlet.getPropValue("mi." + id + ".editprop")) != null) {
			if (inpKey.length() > 0 && inpKey.charAt(0) == '%') {
				inpKey = inpKey.substring(1);
				inpType = TextField.NUMERIC;
			}
			boxValue = resolveValue(inpKey, id);
		}
		if (boxValue != null ) {
			openTextBox(title!=null ? title : MenuView.getItemText(id), boxValue, inpType, -9);
		}
		if (alertText!= null) {
			Alert alert = new Alert(MenuView.getItemText(id), alertText, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			BookReaderMidlet.display.setCurrent(alert);
			action = 2;
		}
		if (anim == 1) autoScrolling = true;
		else if (anim == 2) autoScrolling = false;
		return action;
	}

	/**
	 * Returns the current value for an edit box: the percent read for item 13 (position 2500 of
	 * 10000 gives "25"), the position for item 14, or the property value, with "" when none is
	 * set.
	 */
	private String resolveValue(String key, int id) {
		String value;
		if (id == 13) {
			return Integer.toString(position * 100 / totalLength );
		} else if (id == 14) {
			return Integer.toString(position);
		}
		value = null;
		if (key.length()>0) value = BookReaderMidlet.getPropValue( key );
		if (value==null) value = "";
		return value;
	}

	/**
	 * Lays out and draws lines from the layout's current position until the area is full. In
	 * reading state it records the page bounds and handles the end of the text. The read pointer
	 * is restored at the end so repeated paints start at the same place.
	 */
	private void drawLines(Graphics g, boolean manualScroll) {
		int currentX = 0;
		// an image font leaves font null; MIDP reads null as the default font, MicroEmulator throws
		g.setFont(layout.font != null ? layout.font : Font.getDefaultFont());

		// rotated layout starts at the right edge
		if (TextLayout.rotation == 1) {
			// In rotation 1, lines are placed from the right edge leftwards, so x starts one line
			// height in from the right.
			currentX = TextLayout.screenWidth - TextLayout.offsetY - layout.charHeight - g.getTranslateX();
		}

		int currentY = 0;
		boolean incbotln = manualScroll || BookReaderMidlet.getPropValue("incbotln") != null;
		int blitEndY = 0;
		// Smooth scrolling starts one shift above the top. Lines above blitEndY are already in the
		// cached frame and are only counted, not drawn.
		if (manualScroll) {
			blitEndY = contentHeight - (contentHeight % layout.leading) - frameShift;
			currentY = 0 - frameShift;
			if (TextLayout.rotation != 1) currentX-=frameShift;
			else currentX+=frameShift;
		}
		if (state==STATE_READY) {
			pageStart = -1;
			pageEnd = -1;
		}
		boolean areaIsNotEmpty = true;
		boolean spareCheck = BookReaderMidlet.getPropValue("spareline") != null;
		int layoutPosition = layout.pos;
		int lineType = -1;
		int imgDimension = 0;
		boolean embeddedImagesEnabled = getPref("hasimgs") != null;
		// Right-to-left drawing is chosen from the single-byte table: it applies when index 200
		// holds one of the two listed characters.
		boolean rtl = !unicode && (TextLayout.charTable[200] == '\u05b8' || TextLayout.charTable[200] == '\u0628');
		int paraMode = 0, paraSpace = 0;
		if (state == STATE_READY && (paraMode = BookReaderMidlet.getIntProp("paraspace", 0)) != 0 ) {
			// Mode 1 adds no space, mode 2 one line, and other modes "paraspace_pt" twentieths of
			// a line: 10 with leading 18 gives 9 pixels.
			paraSpace = (paraMode == 1) ? 0 : (paraMode == 2) ? layout.leading : BookReaderMidlet.getIntProp("paraspace_pt", 20) * layout.leading / 20;
		}
		while (areaIsNotEmpty 
				&& (lineType = layout.layoutLine( contentWidth )) >= 0) { //get line text in buffer
			int lineHeight = layout.leading;
			// With paragraph spacing on, lines of type 0 are skipped without taking height.
			if (paraMode != 0 && lineType == 0) continue;
			if (lineType > 0) {
				// An image line takes the image's height, or its width when the screen is rotated
				// and TextLayout.initialized is false. The image is centred horizontally.
				Image img = embeddedImagesEnabled ? layout.loadEmbeddedImage(fileName) : null;
				if (img != null) {
					lineHeight = img.getHeight();
					if (!TextLayout.initialized && TextLayout.rotation != 0) {
						imgDimension = lineHeight;
						lineHeight = img.getWidth();
					} else {
						imgDimension = img.getWidth();
					}
				} else if (paraMode != 0 && TextLayout.stopped) {
					lineHeight += paraSpace;
				}
				if (currentY >= blitEndY) {
					if (layout.fontData[0] == 1 || img != null) {
						g.setClip(0, 0, TextLayout.areaWidth, contentHeight);
					}
				
					if (img != null) {
						int trailY = currentY;
						if (TextLayout.rotation == 1) {
							trailY -= (TextLayout.marginLeft - g.getTranslateX());
						}
						TextLayout.drawImageRotated(g, img, (TextLayout.rotWidth - imgDimension) / 2, trailY);
					} else {
						// A partly visible bottom line is drawn only as tall as the space left. In
						// rotation 1, x moves so the cut edge stays at the area border.
						int endY = contentHeight - currentY;
						if (endY > layout.charHeight) endY = layout.charHeight;
						else if (TextLayout.rotation == 1 && endY < layout.charHeight) {
							currentX+=layout.charHeight - endY;
						}
						layout.drawLine(g, lineType , currentX, contentWidth, endY, rtl);
					}
				}
			}
			
			currentY += lineHeight;
			if (TextLayout.rotation != 1) currentX+=lineHeight; else currentX-=lineHeight;
			// The loop ends when the next line would start below the area, or, without "incbotln",
			// when it would not fit completely.
			areaIsNotEmpty = currentY < contentHeight && (incbotln || currentY + layout.leading <= contentHeight);
			if (state==STATE_READY) {
				if (pageEnd==-1) pageEnd = layout.pos;
				// Without "spareline", pageStart ends up after the last drawn line. With it,
				// pageStart is one line earlier, so the next page repeats the last line.
				if (areaIsNotEmpty == spareCheck) pageStart = layout.pos;
			}
		} // while 
		
		if (state == STATE_READY) {
			// end of text reached: there is no next page
			if (lineType==-1) {
				pageStart = -1;
			} else if (pageStart==-1) pageStart = pageEnd;
			if (pageEnd >= 0) pageEnd += chunkStart;
			if (pageStart >= 0) {
				pageStart += chunkStart;
				if (position >= maxPosition) maxPosition = position;
			} else {
				putPref("complete", "1");
				maxPosition = totalLength;
				autoScrolling = false;
			}
		}
		layout.pos = layoutPosition;
	} //drawLines()
	
	/**
	 * Stores position and maximum under the book's prefix so open() can restore them.
	 */
	public final void savePosition() {
		if (fileName != null) {
			putPrefInt("pos", position);
			putPrefInt("maxpos", maxPosition);
		}
	}

	private void putPref(String x, String v) {
		// Per-book keys are the prefix followed by the name: book "3." stores its position under
		// "3.pos".
		BookReaderMidlet.setProp(fileName + x, v);
	}

	private void putPrefInt(String x, int v) {
		BookReaderMidlet.setProp(fileName + x, v);
	}

	private String getPref(String x) {
		return BookReaderMidlet.getPropValue(fileName + x);
	}
}
