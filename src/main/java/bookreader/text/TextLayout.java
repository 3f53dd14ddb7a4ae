package bookreader.text;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextLayout {
	// Text data
	public byte[] data;
	public int pos;
	private int textEnd;
	char lineChars[] = new char[500];
	short lineBreaks[] = new short[80];
	// Paragraph/word/line options
	public int align;
	public int wrapMin;
	public boolean hyphenate;
	public boolean justify;
	// Font data
	public byte[] fontData = new byte[256];
	private boolean wide;
	public static char charTable[] = new char[256];
	public Font font;
	private Image fontImage;
	public short glyphPos[] = new short[14 * 32];
	public static boolean initialized = true;
	public static int stopChar;
	// Font metrics
	int charHeight;
	int leading;
	// Colors
	public int textColor;
	public int borderColor;
	// Screen margins (dimensions are depicted in portrait mode)
	public static int screenWidth;
	public static int screenHeight;
	public static int marginLeft;
	public static int marginRight;
	public static int marginTop;
	public static int marginBottom;
	// Start of reading area
	public static int marginExtra; // end of rotated reading area
	public static int offsetX;
	public static int offsetY;
	// Width and height of reading area
	public static int areaWidth;
	public static int areaHeight;
	// Rotated area width and height
	public static int rotWidth;
	public static int rotHeight;
	// Current orientation
	public static int rotation;
	private static int indent;
	private static boolean atParagraphStart;
	public static boolean stopped; // flag: stop processing due to stop char
	public static int fontIndex = -1;
	public static final int transformed[] = new int[2];

	public static void init(Canvas c) {
		if (screenWidth != 0)
			return;
		screenWidth = c.getWidth();
		screenHeight = c.getHeight();
		if (BookReaderMidlet.getPropValue("showmargins") == null) {
			marginBottom = marginTop = marginRight = marginLeft = 0;
		} else {
			marginLeft = BookReaderMidlet.getIntProp("mgleft", 0);
			marginRight = BookReaderMidlet.getIntProp("mgright", 0);
			marginTop = BookReaderMidlet.getIntProp("mgtop", 0);
			marginBottom = BookReaderMidlet.getIntProp("mgbottom", 0);
		}
		areaWidth = screenWidth - marginLeft - marginRight;
		areaHeight = screenHeight - marginTop - marginBottom;
	}

	public static void updateOrientation() {
		if (rotation == 0) {
			marginExtra = marginRight;
			offsetY = marginTop;
			offsetX = marginLeft;
		} else if (rotation == 1) {
			offsetY = marginRight;
			marginExtra = marginBottom;
			offsetX = marginTop;
		} else if (rotation == 2) {
			marginExtra = marginTop;
			offsetY = marginLeft;
			offsetX = marginBottom;
		} else if (rotation == 3) {
			marginExtra = marginLeft;
			offsetX = marginRight;
			offsetY = marginBottom;
		}
		if (rotation == 0 || rotation == 3) {
			rotWidth = areaWidth;
			rotHeight = areaHeight;
		} else {
			rotWidth = areaHeight;
			rotHeight = areaWidth;
		}
	}

	/**
	 * Maps a point between screen and rotated coordinates and writes the result to transformed, so
	 * it is not safe for concurrent callers. Rotation 3 turns by 180 degrees both ways.
	 */
	public static void transformPoint(int x, int y, boolean reverse) {
		if (reverse) {
			if (rotation == 1) {
				int tmp = x;
				x = screenWidth - y - 1;
				y = tmp;
			} else if (rotation == 2) {
				int tmp = x;
				x = y;
				y = screenHeight - tmp - 1;
			} else if (rotation == 3) {
				x = screenWidth - x - 1;
				y = screenHeight - y - 1;
			}
		} else {
			if (rotation == 1) {
				int tmp = x;
				x = y;
				y = screenWidth - tmp - 1;
			} else if (rotation == 2) {
				int tmp = y;
				y = x;
				x = screenHeight - tmp - 1;
			} else if (rotation == 3) {
				x = screenWidth - x - 1;
				y = screenHeight - y - 1;
			}
		}
		transformed[0] = x;
		transformed[1] = y;
	}

	/**
	 * Type: 1 = filled rectangle, 2 = rectangle without corners, 4 = rectangle,
	 * 8 = diagonal line
	 */
	public static void drawShape(Graphics g, int x0, int y0, int w, int h, int type) {
		x0 += offsetX;
		y0 += offsetY;
		// Rotations 1 and 2 swap width and height and move the rectangle so its top-left corner
		// stays the top-left corner on screen.
		if (rotation == 1 || rotation == 2) {
			int tmp = x0;
			int tmp2 = h;
			h = w;
			w = tmp2;
			if (rotation == 1) {
				x0 = screenWidth - y0 - w;
				y0 = tmp;
			} else {
				x0 = y0;
				y0 = screenHeight - tmp - h;
			}
		}
		if (type == 1) {
			g.fillRect(x0, y0, w, h);
		} else if (type == 2) {
			g.drawLine(x0 + 1, y0, x0 + w - 2, y0);
			g.drawLine(x0 + 1, y0 + h - 1, x0 + w - 2, y0 + h - 1);
			g.drawLine(x0, y0 + 1, x0, y0 + h - 2);
			g.drawLine(x0 + w - 1, y0 + 1, x0 + w - 1, y0 + h - 2);
		} else if (type == 4) {
			g.drawRect(x0, y0, w - 1, h - 1);
		} else if (type == 8)
			g.drawLine(x0, y0, x0 + w - 1, y0 + h - 1);
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int curValue, int maxValue) {
		drawShape(g, x, y, w, h, 2);
		// Scales to the inner w - 2 pixels. A full value adds one pixel so the bar reaches the
		// border. maxValue must not be zero.
		int val = curValue * (w - 2) / maxValue;
		if (val > 0) {
			if (curValue == maxValue)
				val += 1;
			if (val > 1)
				drawShape(g, x + 1, y + 2, val - 1, h - 3, 1);
		}
	}

	public static void drawImageTile(Graphics g, Image img, int numtile, int x, int y) {
		x += offsetX;
		y += offsetY;
		int size = img.getWidth();
		if (rotation == 0) {
			g.setClip(x, y, size, size);
			g.drawImage(img, x, y - numtile * size, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 1) {
			g.drawRegion(img, 0, size * numtile, size, size, Sprite.TRANS_ROT90, screenWidth - y - size, x, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 2) {
			g.drawRegion(img, 0, size * numtile, size, size, Sprite.TRANS_ROT270, y, screenHeight - x - size, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImageRotated(Graphics g, Image img, int x, int y) {
		int w = img.getWidth();
		int h = img.getHeight();
		if (rotation == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 1) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT90, rotHeight - y - h, x, Graphics.TOP | Graphics.LEFT);
		} else if (rotation == 2) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT270, y, rotWidth - x - w, Graphics.TOP | Graphics.LEFT);
		}
	}

	// setText - set the text buffer and range for the following layout operations
	public final void setText(byte b[], int start, int textEnd, boolean para, boolean wide, int stop) {
		stopChar = stop;
		data = b;
		if (textEnd > data.length)
			textEnd = data.length;
		pos = start;
		this.textEnd = textEnd;
		this.wide = wide;
		// Syllable splitting (alignment 3) reads single bytes, so wide text falls back to alignment 2
		if (wide && align == 3) {
			align = 2;
		}
		indent = para && BookReaderMidlet.getPropValue("paraleft_use") != null ? BookReaderMidlet.getIntProp("paraleft", 20) * leading / 20 : -1;
	}

	// layoutLine - lay out one line of text from data into lineChars and
	// lineBreaks, wrapping and splitting words as set by align.
	// Return: count of characters in the line, or -1 at the end of text
	public final int layoutLine(int targetWidth) {
		if (pos >= textEnd)
			return -1;
		final int srcEnd = textEnd;
		final boolean wide = this.wide;
		final boolean justify = this.justify;
		final boolean useCharTable = !wide && fontImage == null;
		final byte[] srcFontData = fontData;
		final char[] srcCharTable = charTable;
		final byte[] srcText = data;
		final int srcLength = srcText.length;
		final char[] lineChars = this.lineChars;
		final short lineBreaks[] = this.lineBreaks;
		int breaksCount = 1;
		// The second half of lineBreaks stores the lineChars index of each word start, parallel to
		// the widths stored from index 1.
		int breaksMax = (lineBreaks.length >> 1);
		final int lineMax = lineChars.length;
		int linePos = 0;
		int lineWidth = 0;
		final int align = this.align;
		int readPos = pos, i, j, k;
		boolean spacePending = false;
		// an image font leaves font null: wide text is drawn in the default font, so measured in it
		Font font = this.font != null ? this.font : Font.getDefaultFont();
		int whitespaceWidth = wide ? font.charWidth(' ') : srcFontData[' '];
		int hyphenWidth = 0; // line width before the current word
		int hyphenPos = -1; // line position of the current word
		int wordStartX = 0; // x of the current word's first character
		int stop = stopChar;
		atParagraphStart = false;
		stopped = false;
		// Check for paragraph start
		if (indent != -1) {
			int step = (wide ? 2 : 1);
			// In wide mode each character is two bytes, low byte first, so the scan steps back two
			// bytes at a time.
			for (j = readPos - step; j >= 0; j -= step) {
				i = srcText[j] & 0xFF;
				if (wide) {
					i |= (srcText[j + 1] & 0xFF) << 8;
				}
				if (i == '\n' || i == '\r') {
					atParagraphStart = true;
					break;
				}
				if (i > ' ') {
					atParagraphStart = false;
					break;
				}
			}
			// Reaching the start of the buffer counts as a paragraph start.
			if (j < 0)
				atParagraphStart = true;
			if (atParagraphStart) {
				// Skip leading blanks of the paragraph
				for (j = readPos; j < srcEnd; j += step) {
					i = srcText[j] & 0xFF;
					if (wide) {
						i |= (srcText[j + 1] & 0xFF) << 8;
					}
					if (i > ' ' || i == '\n' || i == '\r')
						break;
				}
				// The indent reduces the usable width of this line only; drawLine shifts the start
				// by the same amount.
				targetWidth -= indent;
				readPos = j;
			}
		}
		while (readPos < srcEnd) {
			i = srcText[readPos++] & 0xFF;
			if (wide) {
				i |= (srcText[readPos++] & 0xFF) << 8;
			}
			// Check for the stop character
			if (i == stop) {
				stopped = true;
				hyphenPos = -1;
				breaksCount = 1;
				break;
			}
			// Lookup character
			final char ch = (char) (useCharTable ? srcCharTable[i] : i);
			if (align == 0) {
				// No wrapping: copy characters as long as they fit the buffer
				if (linePos < lineMax)
					lineChars[linePos++] = ch;
				continue;
			}
			// Any byte up to and including space counts as a blank. In justified mode blanks are
			// not copied; a single space is inserted before the next word.
			if (i <= ' ') {
				if (!justify) {
					lineChars[linePos++] = ' ';
					lineWidth += whitespaceWidth;
				}
				spacePending = true;
				continue;
			}
			int pw = lineWidth;
			// Justified text gets a single space between words
			if (spacePending && justify) {
				pw += whitespaceWidth;
				lineChars[linePos++] = ' ';
			}
			lineChars[linePos] = ch;
			// A character that would overflow the width falls through to the break logic below.
			if (pw < targetWidth) {
				int newWidth = pw + (wide ? font.charWidth((char) i) : srcFontData[i]);
				if (newWidth <= targetWidth) {
					// Save the break position at each word start
					if (spacePending || linePos == 0) {
						lineBreaks[breaksCount++] = (short) pw;
						lineBreaks[breaksMax++] = (short) linePos;
					}
					if (spacePending) {
						spacePending = false;
						hyphenPos = -1;
					}
					// Only codes from 'A' upward count as letters when deciding where a word can
					// be split.
					boolean letter = i >= 'A';
					if (hyphenPos >= 0) {
						if (!letter)
							hyphenPos = -1;
					} else if (letter) {
						// Remember the start of the word for splitting
						hyphenWidth = lineWidth;
						hyphenPos = linePos;
						wordStartX = pw;
					}
					linePos++;
					lineWidth = newWidth;
					continue;
				}
			}
			// The character doesn't fit: keep the word whole after a space or
			// at a non-letter other than punctuation
			if (spacePending || i < 'A' && i != '.' && i != ',' && i != '-' && i != ';' && i != ':' && i != '!'
					&& i != '?') {
				hyphenPos = -1;
			}
			// The character that did not fit is unread so the next line begins with it; wide mode
			// unreads two bytes.
			readPos--;
			if (wide)
				readPos--;
			break;
		}
		// Did we reach the end of text?
		if (readPos >= srcEnd) {
			breaksCount = 1;
			hyphenPos = -1;
		}
		if (align != 0) {
			// Go back to the last word if middle of word & split if necessary
			if (align != 1 && hyphenPos >= 0) {
				int dash = 0;
				// Width of a hyphen if hyphens are inserted
				if (hyphenate) {
					dash = wide ? font.charWidth('-') : srcFontData['-'];
				}
				// Now decide where to do the line break
				int newPos = hyphenPos;
				boolean split = false;
				boolean lastVowel, newVowel;
				// Syllable splitting needs at least two letters of the word already on the line.
				// It scans up to 20 bytes past readPos to find the rest of the word and its
				// vowels.
				if (align == 3 && (linePos - hyphenPos) >= 2) {
					// Split between syllables
					String vowels = "\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db";
					String endings = "\u00e9\u00c9\u00fc\u00dc\u00fa\u00da";
					j = readPos - (linePos - hyphenPos);
					final int start = j;
					k = -1; // First vowel position
					int k2 = -1; // Last vowel position
					int k3 = readPos + 20;
					if (k3 > srcLength)
						k3 = srcLength;
					while (j < k3) {
						i = srcText[j] & 0xFF;
						if (i < 'A')
							break;
						newVowel = vowels.indexOf(i) >= 0;
						// If no vowel has been seen by the end of the fitted part, no split point
						// can exist, so the scan stops.
						if (k < 0 && j >= readPos)
							break;
						if (newVowel) {
							if (k < 0)
								k = j;
							k2 = j;
						}
						j++;
					}
					// A split needs at least two vowels in the word. The split must fall before
					// the last vowel and leave at least two characters for the next line.
					if (k >= 0 && k2 > k) {
						k3 = (readPos < j - 2 ? readPos : j - 2);
						if (k3 > k2)
							k3 = k2;
						j = start;
						int k4 = -1; // Good split position
						int k5 = 0; // Width of 1st part with hyphen
						i = srcText[j] & 0xFF;
						// w is the x where the first part ends, counting the hyphen width, so a
						// candidate split is accepted only if the hyphenated part still fits.
						int w = wordStartX + dash + srcFontData[i];
						lastVowel = (vowels.indexOf(i) >= 0);
						while (j < k3) {
							// Get & check the next letter
							k = srcText[j + 1] & 0xFF;
							newVowel = (vowels.indexOf(k) >= 0);
							// Split after a vowel before a vowel, or before a
							// consonant that is not an ending letter
							if (j > start
									&& (newVowel ? lastVowel
											: endings.indexOf(k) < 0)
									&& w <= targetWidth)
							{
								k4 = j;
								k5 = w;
							}
							// Continue scanning
							w += srcFontData[k];
							lastVowel = newVowel;
							j++;
						}
						if (k4 >= 0) {
							// Converts the source byte index k4 back to a line position; the split
							// falls just after that letter.
							newPos = (k4 + 1 - start + hyphenPos);
							split = true;
							lineWidth = k5;
						}
					}
				} else if (align == 4) {
					// Simple version - keep at least wrapMin letters on both sides
					final int minWidth = wrapMin;
					// For example, with wrapMin 2 and four letters on the line, the word may be
					// split only if at least two letters follow on the next line.
					if (linePos - hyphenPos >= minWidth) {
						j = readPos;
						k = linePos;
						int k5 = linePos + minWidth;
						// Count the letters of the word that follow the line end
						for (; k < k5 && j < srcLength && ((srcText[j++] & 0xFF) >= 'A' || wide && srcText[j] != 0); k++) {
							if (wide)
								j++;
						}
						int w = lineWidth + dash;
						int splitPos = linePos;
						int minPos = hyphenPos + minWidth;
						while (true) {
							if (k - splitPos >= minWidth && w <= targetWidth) {
								// Split after this position
								newPos = splitPos;
								split = true;
								lineWidth = w;
								break;
							}
							// If we can't fit minWidth before this, exit
							if (--splitPos < minPos)
								break;
							char c = lineChars[splitPos];
							w -= (!wide && !useCharTable) ? srcFontData[c] : font.charWidth(c);
						}
					}
				}
				// A new position of 0 would leave the line empty, so the overflow is kept.
				// Otherwise the unused characters are returned to the input.
				if (newPos != 0 && newPos != linePos) {
					if (newPos == hyphenPos)
						lineWidth = hyphenWidth;
					int rem = linePos - newPos;
					linePos = newPos;
					readPos -= rem;
					if (wide)
						readPos -= rem;
				}
				// Add a hyphen if splitting
				if (split && hyphenate)
					lineChars[linePos++] = '-';
			}
			// Without justification the line is drawn as a single run
			if (!justify)
				breaksCount = 1;
			else if (breaksCount > 1 && lineBreaks[breaksCount - 1] >= lineWidth) {
				--breaksCount;
			}
		}
		// lineBreaks[0] holds the number of word gaps and lineBreaks[breaksCount] the final line
		// width; drawLine reads both from these two fixed slots.
		lineBreaks[0] = (short) (breaksCount - 1);
		lineBreaks[breaksCount] = (short) lineWidth;
		pos = readPos;
		return linePos;
	}

	public final void switchFont(int offset, boolean checkIt) {
		if (!checkIt)
			loadFont(fontIndex + offset);
		else {
			int oldIndex = fontIndex;
			do {
				loadFont(fontIndex + offset);
			} while (oldIndex != fontIndex && fontData[0] == 0);
		}
	}

	public final synchronized void loadFont(int newfont) {
		try {
			// Defaults used when the font file is missing or short: system font, black text, white
			// border color.
			fontData[0] = 1;
			fontData[1] = fontData[2] = fontData[3] = fontData[4] = fontData[5] = fontData[6] = fontData[7] = fontData[8] = fontData[9] = 0;
			fontData[7] = fontData[8] = fontData[9] = (byte) 0xFF;
			InputStream is;
			int totalFonts = BookReaderMidlet.getIntProp("fontnum", 0);
			if (newfont < 0)
				newfont = totalFonts - 1;
			else if (newfont >= totalFonts)
				newfont = 0;
			boolean change = fontIndex != newfont;
			fontIndex = newfont;
			is = getClass().getResourceAsStream("/font" + fontIndex + ".fd");
			if (is != null) {
				is.read(fontData);
				is.close();
			}
			// Per-font extra line spacing is added to the stored leading byte, so the sum wraps at
			// byte range.
			fontData[10] += BookReaderMidlet.getIntProp("f_intlin." + fontIndex, 0);
			if (change) {
				fontImage = null;
				// Before a large font image is loaded, the reader's cached frame image is dropped
				// and gc is called to free memory.
				if (fontData[0] == 0)
					BookReaderMidlet.instance.reader.cachedFrame = null;
				System.gc();
			}
			font = null;
			leading = fontData[10];
			if (fontData[0] == 0) {
				if (change) {
					fontImage = BookReaderMidlet.loadImage("/font" + fontIndex + ".png");
				}
				// Font image loading failed
				if (fontImage == null) {
					fontData[0] = 1;
				} else {
					// Create character position map
					int x = 0, y = 0;
					int pos = 0;
					int w = fontImage.getWidth();
					int h = fontImage.getHeight();
					int orient = fontData[3];
					if (orient == 1 || orient == 2) {
						int tmp = w;
						w = h;
						h = tmp;
					}
					// The font image holds 14 rows of 16 glyphs for codes 32 to 255. Each row is
					// h/14 pixels high, and glyph widths come from fontData[32..].
					int ch = h / 14;
					charHeight = ch;
					leading += ch;
					// Two slots per glyph give 224 glyphs; the stored image position follows the
					// image's own rotation in fontData[3].
					for (short i = 0; i < 14 * 32; i += 2) {
						int sx = x, sy = y;
						if (orient == 1) {
							sx = h - y - ch;
							sy = x;
						} else if (orient == 2) {
							sx = y;
							sy = w - x - fontData[pos + 32];
						}
						glyphPos[i] = (short) sx;
						glyphPos[i + 1] = (short) sy;
						x += fontData[pos + 32];
						if ((pos & 15) == 15) {
							x = 0;
							y += ch;
						}
						pos++;
					}
				}
			}
			textColor = ((fontData[4] & 0xFF) << 16) | ((fontData[5] & 0xFF) << 8) | (fontData[6] & 0xFF);
			borderColor = ((fontData[7] & 0xFF) << 16) | ((fontData[8] & 0xFF) << 8) | (fontData[9] & 0xFF);
			if (BookReaderMidlet.getPropValue("f_uicol." + fontIndex) != null) {
				textColor = BookReaderMidlet.display.getColor(Display.COLOR_FOREGROUND);
				borderColor = BookReaderMidlet.display.getColor(Display.COLOR_BACKGROUND);
			}
			if (BookReaderMidlet.getPropValue("f_invcol." + fontIndex) != null) {
				int tmp = textColor;
				textColor = borderColor;
				borderColor = tmp;
			}
			if (BookReaderMidlet.getPropValue("f_ital." + fontIndex) != null) {
				fontData[2] |= Font.STYLE_ITALIC;
			}
			if (BookReaderMidlet.getPropValue("f_bold." + fontIndex) != null) {
				fontData[2] |= Font.STYLE_BOLD;
			}
			if (fontData[0] != 0) {
				// No image font: use a system font
				font = Font.getFont(Font.FACE_SYSTEM, fontData[2], BookReaderMidlet.getIntProp("f_size." + fontIndex, fontData[1]));
				charHeight = font.getHeight();
				leading += charHeight;
				// System font widths are cached for codes 32 to 255 so that narrow-text layout can
				// read widths from fontData.
				for (int ch = 32; ch < 256; ch++)
					fontData[ch] = (byte) font.charWidth(charTable[ch]);
			}
		} catch (IOException ioe) {
		}
		// The screen rotation always follows the loaded font, even when loading failed.
		rotation = fontData[3];
	}

	private static void reverseChars(char[] a, int off, int last) {
		int sc, ec;
		char tmprev;

		sc = off;
		ec = last - 1;
		while (sc < ec) {
			tmprev = a[sc];
			a[sc++] = a[ec];
			a[ec--] = tmprev;
		}
	}

	// reorderRuns - pre-reverse Latin words and numbers so that they keep
	// their order once the whole line is reversed
	private static void reorderRuns(char[] array, int count) {
		int runStart = 0;
		int runType = 0; // 0 = none, 1 = digits, 2 = Latin, 3 = other letters
		for (int readpos = 0; readpos <= count; readpos++) {
			int newType = runType;
			if (readpos == count) {
				newType = 0;
			} else {
				char c = array[readpos];
				if (runType == 0 || runType == 1) {
					if (c >= 'A')
						newType = c >= 0x80 ? 3 : 2;
				} else if (runType == 2) {
					if (c >= 0x80)
						newType = 3;
				} else if (runType == 3) {
					if (c >= '0' && c <= '9')
						newType = 1;
					else if (c >= 'A' && c < 0x80)
						newType = 2;
				}
			}
			if (newType != runType) {
				if (readpos > runStart) {
					if (runType == 2) {
						// Reverse the Latin run without its trailing blanks and punctuation
						int end;
						// Trailing blanks and punctuation stay outside the reversed Latin run so
						// they end up on the correct side.
						for (end = readpos - 1; end > runStart && " \t,.".indexOf(array[end]) >= 0; end--) {
						}
						end++;
						reverseChars(array, runStart, end);
					} else if (runType == 1) {
						// Reverse each number in the run
						int numStart = runStart;
						boolean inNumber = false;
						for (int p = runStart; p <= readpos; p++) {
							char c = array[p];
							if (!inNumber) {
								if (p < readpos && c >= '0' && c <= '9') {
									inNumber = true;
									numStart = p;
								}
							} else if (p == readpos || (c < '0' || c > '9') && c != ':') {
								reverseChars(array, numStart, p);
								inNumber = false;
							}
						}
					}
					runStart = readpos;
				}
				runType = newType;
			}
		}
	}

	// drawLine - draw the laid-out line, spreading the spare width between
	// the words when the line has several runs. Returns the line height
	public final int drawLine(Graphics g, int count, int off, int targetWidth,
			int cellWidth, boolean rtl) {
		boolean useSystemFont = wide || fontImage == null;
		char chars[] = lineChars;
		final short breaks[] = lineBreaks;
		int breaksCount = breaks[0];
		int maxPos = breaks[breaksCount + 1];
		// The number of gaps that receive extra space; a first break at width 0 is the line start,
		// not a gap.
		int gapCount = breaksCount;
		if (breaks[1] == 0)
			gapCount--;
		// Glyph clip shift used in rotation 1
		int clipShift = rotation != 1 ? 0 : charHeight - cellWidth;
		int xoff = 0;
		// If paragraph start, shift start position a bit
		if (atParagraphStart) {
			targetWidth -= indent;
			xoff += indent;
		}
		if (rtl) {
			xoff += rotWidth - maxPos;
			// Runs are reordered only for unjustified image-font lines.
			if (breaksCount == 0 && !useSystemFont) {
				reorderRuns(chars, count);
				reverseChars(chars, 0, count);
			}
		}
		if (gapCount <= 0) {
			if (useSystemFont) {
				g.drawChars(chars, 0, count, xoff, off, Graphics.TOP
						| Graphics.LEFT);
			} else
				drawGlyphs(g, chars, 0, count, xoff, off, targetWidth,
						cellWidth, clipShift);
		} else {
			int prevpos = 0;
			int offset = 1;
			int i = breaks.length / 2;
			int k = breaks[i];
			// The spare width is split evenly between gaps, and the remainder is spread one pixel
			// at a time. For example, 10 spare pixels over 3 gaps gives 3, 3 and 4.
			int gapSpace = (targetWidth - maxPos) / gapCount;
			int gapRemainder = (targetWidth - maxPos) % gapCount;
			int remainderSum = 0;
			while ((breaksCount--) > 0) {
				int tpos = breaks[offset++];
				if (tpos > prevpos) {
					xoff += (tpos - prevpos) + gapSpace;
					remainderSum += gapRemainder;
					if (remainderSum >= gapCount) {
						remainderSum -= gapCount;
						xoff += 1;
					}
				}
				prevpos = tpos;
				int prevk = k;
				k = (breaksCount == 0 ? count : breaks[++i]);
				if (useSystemFont) {
					g.drawChars(chars, prevk, k - prevk, xoff, off,
							Graphics.TOP | Graphics.LEFT);
				} else
					drawGlyphs(g, chars, prevk, k - prevk, xoff, off,
							targetWidth, cellWidth, clipShift);
			}
		}
		return leading;
	}

	// clearClip - reset the clip to the whole screen
	public static void clearClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * drawTextBox - draw text in the rectangle given, inside set margins, using
	 * textColor and borderColor. mode: 1 = filled background, 4 = border,
	 * 8 = shadow - Render options
	 */
	public final void drawTextBox(Graphics g, char[] b, int start, int numchars, int x, int y, int w, int h, int mode) {
		g.setColor(textColor);
		if ((mode & 8) == 8) {
			drawShape(g, x + w - 1, y + 1, 1, h - 1, 8);
			drawShape(g, x + 1, y + h - 1, w - 1, 1, 8);
			--w;
			--h;
		}
		if ((mode & 4) == 4) {
			drawShape(g, x, y, w, h, 4);
			++x;
			++y;
			--w;
			--h;
		}
		if ((mode & 1) == 1) {
			g.setColor(borderColor);
			drawShape(g, x, y, w - 1, h - 1, 1);
			g.setColor(textColor);
		}
		if (b != null && numchars > 0)
			drawChars(g, b, start, numchars, x, y);
	}

	public final void drawChars(Graphics g, char b[], int start, int numchars, int x, int y) {
		if (fontData[0] == 1) {
			g.drawChars(b, start, numchars, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
		} else
			drawCharsAligned(g, b, start, numchars, x, y);
	}

	// drawCharsAligned - draw image font text at a position inside the margins,
	// rotated as needed
	private void drawCharsAligned(Graphics g, char chars[], int start, int count, int xstart, int basey) {
		int x = xstart;
		int y = basey;
		if (rotation == 0) {
			x += offsetX;
			y += offsetY;
		} else if (rotation == 1) {
			x += offsetX;
			y = screenWidth - offsetY - y - leading;
		} else if (rotation == 2) {
			y += offsetY;
		}
		drawGlyphs(g, chars, start, count, x, y, rotWidth + marginExtra, charHeight, 0);
	}

	// drawGlyphs - draw characters from the font image, clipping each glyph.
	// Returns the total width of the characters
	private int drawGlyphs(Graphics g, char b[], int s, int len, int xo,
			int yo, int clipW, int clipH, int clipY) {
		int rw = 0;
		int maxRw = clipH;
		if (rotation > 0) {
			int tmp = xo;
			xo = yo;
			if (rotation == 1)
				yo = tmp;
			else
				yo = clipW - tmp;
		}
		final int xo0 = xo;
		// The glyph is drawn with the whole font image offset, and each glyph is clipped. clipY
		// shifts the source so that rotation 1 lines up cells of height cellWidth.
		int xoClip = xo0 - clipY;
		if (xo < 0) {
			maxRw += xo;
			xo = 0;
		}
		while ((len--) > 0) {
			int ch = b[s++];
			int rchw = fontData[ch];
			rw += rchw;
			if (rotation == 2)
				yo -= rchw;
			ch -= 32;
			// Codes up to 32 advance the position but draw nothing.
			if (ch > 0) {
				ch <<= 1;
				int w, h;
				if (rotation == 0) {
					w = rchw;
					h = clipH;
				} else {
					w = maxRw;
					h = rchw;
				}
				g.setClip(xo, yo, w, h);
				g.drawImage(fontImage, xoClip - glyphPos[ch], yo
						- glyphPos[ch + 1], Graphics.TOP | Graphics.LEFT);
			}
			if (rotation == 0) {
				xo += rchw;
				xoClip += rchw;
			} else if (rotation == 1)
				yo += rchw;
		}
		return rw;
	}

	// measureWidth - get the pixel width of numChars characters from start
	public final int measureWidth(char b[], int start, int numChars) {
		int r = 0;
		if (font != null)
			return font.charsWidth(b, start, numChars);
		int end = start + numChars;
		for (int i = start; i < end; i++)
			r += fontData[b[i]];
		return r;
	}

	// loadEmbeddedImage - attempt loading an image by string in lineChars,
	// returns null if the string does not contain image info
	public final Image loadEmbeddedImage(String baseName) {
		Image r = null;
		// A line starting with "[tcbrimg" names an image; characters 5 to 14 are appended to
		// baseName to form the resource path.
		if (lineChars[0] == '[' && lineChars[1] == 't'
				&& lineChars[2] == 'c' && lineChars[3] == 'b' && lineChars[4] == 'r'
				&& lineChars[5] == 'i' && lineChars[6] == 'm'
				&& lineChars[7] == 'g')
			r = BookReaderMidlet.loadImage("/"
					+ baseName + lineChars[5] + lineChars[6] + lineChars[7]
					+ lineChars[8] + lineChars[9] + lineChars[10] + lineChars[11]
					+ lineChars[12] + lineChars[13] + lineChars[14]);
		return r;
	}
}
