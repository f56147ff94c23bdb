/*
 * Boots the game and runs it frame by frame. run starts the GameLoop thread and a frame thread
 * that calls boot once and then frame about every 66 ms. Each frame updates and commits the
 * current GameState screen, or updates the title when there is no screen, then repaints
 * synchronously and clears the keys pressed since the last frame. Key events set bits that screens
 * read through isKeyPressed and isKeyHeld. Texts come from /text.txt, one char array per id, and
 * their {n} slots are filled from textParams when fetched. Sounds are WAV players cached by index.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The platform: boot, the frame thread and the current screen, the title, key state, text and
 * fonts, the loading view, sound and vibration.
 */
public final class MainCanvas extends Canvas implements Runnable {
	public static MainCanvas instance;
	public static MIDlet midlet;
	public static Display display;
	public static GameLoop gameLoop;
	public static boolean running;
	public static boolean paused; // from pause() until the MIDlet's startApp
	public static int pauseLock;

	public static GameState screen; // null while the title shows
	public static boolean loading = true; // the loading view shows until boot is done
	public static boolean needsRepaint;
	/**
	 * frameCounter counts frame calls; frameTick counts tick calls, and frameIndex is its low bit,
	 * so it alternates 0, 1, 0, 1 on every tick.
	 */
	public static int frameCounter, frameTick, frameIndex;
	/**
	 * Counts down by one per tick and stops at 0.
	 */
	public static int playerTimer;
	public static int scrollStep = 4;
	public static Image backImage;
	public static Graphics backBuffer;

	/**
	 * keyPressed sets a keyBit in both masks and keyReleased clears it only in heldKeys; frame
	 * zeroes pressedKeys after the paint, so a press is seen by the next update only.
	 */
	public static long heldKeys, pressedKeys;

	public static final int lineHeight = Fonts.fontHeight;
	public static final int charWidth = Fonts.glyphWidth;
	public static char[][] texts;
	/**
	 * Slots 0..9 for the {n} placeholders; getTextChars expands a null slot to nothing.
	 */
	public static String[] textParams = new String[10];
	public static int textColor;

	/**
	 * Indexed by soundIndex; an entry stays null until prefetchSound loads it.
	 */
	public static Player[] players = new Player[72];
	public static boolean musicOn = true, soundOn = true, vibrationOn;

	// the title: 0 list, 1 save slots
	public static PagedGrid titleMenu;
	/**
	 * Menu rows as entry numbers: 0 loads save 0, 1 loads save 3, 2 opens the save-slot screen;
	 * the text of a row is id 3 + entry.
	 */
	public static int[] titleEntries;
	public static int titleMode;

	public MainCanvas(MIDlet midlet, Display display) {
		instance = this;
		MainCanvas.midlet = midlet;
		MainCanvas.display = display;
		setFullScreenMode(true);
	}

	/** Starts the frame thread and the 4 Hz GameLoop, and returns. */
	public final void run() {
		// Set before the threads start so the frame loop runs; release clears it to end that loop.
		running = true;
		gameLoop = new GameLoop(this);
		new Thread(gameLoop).start();
		new Thread(new Runnable() {
			public void run() {
				// boot runs on the frame thread before the loop, so no frame is updated until boot
				// returns.
				boot();
				while (running) {
					long start = System.currentTimeMillis();
					frame();
					// The frame sleeps for what is left of 66 ms, but at least 1 ms: a 20 ms frame
					// sleeps 46 ms, an 80 ms frame sleeps 1 ms.
					long wait = 66 - (System.currentTimeMillis() - start);
					try {
						Thread.sleep(wait > 0 ? wait : 1);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	public static void boot() {
		// loading is on first, so paint shows only the loading view while the packs load.
		startLoading();
		backImage = Image.createImage(240, 320);
		backBuffer = backImage.getGraphics();
		backBuffer.setFont(Fonts.font);
		loadTexts();
		GameState.initPanelCache();
		// Each loadPanel fills a panel slot from a pair of entries of the pack opened here, so the
		// loads must stay between open and close.
		Resources.open("c", 28, GameState.RANGE_UI);
		GameState.iconPanel = GameState.loadPanel(24, 4, 5);
		GameState.cursorPanel = GameState.loadPanel(25, 6, 7);
		GameState.unitPanel = GameState.loadPanel(27, 12, 13);
		GameState.statusIcons = GameState.loadPanel(8, 18, 19);
		GameState.badgeSprite = GameState.loadPanel(9, 20, 21);
		GameState.screenFader = GameState.loadPanel(69, 0, 1);
		Resources.close();
		loadTables();
		GameState.loadOptions();
		GameState.decrementOptionCount();
		// Option 3's current value v selects the text id at 1 + 2v of its label row; 284 turns
		// music and sound on, 282 only music, 283 only sound, any other id neither.
		int label = GameState.optionLabels[3][1 + GameState.optionValues[3] * 2];
		GameState.musicToggle = label == 284 || label == 282;
		GameState.soundToggle = label == 284 || label == 283;
		setAudio(GameState.musicToggle, GameState.soundToggle);
		// Vibration is on only when option 4 has value 1.
		setVibration(GameState.optionValues[4] == 1);
		showTitle();
	}

	/**
	 * The game tables from "cp" 0-15. Each entry is s16 rows, s16 columns, then the values as s16;
	 * entries 10-15 are the shop lists of each shop kind.
	 */
	public static void loadTables() {
		Resources.open("cp", 30, GameState.RANGE_TABLES);
		GameState.weaponTable = readTable(0);
		GameState.armorTable = readTable(1);
		GameState.itemTable = toChars(readTable(2));
		GameState.spellTable = toChars(readTable(3));
		GameState.innPrices = readTable(4);
		// Only row 0 of entry 5 is used; each value is read unsigned and times 10, so a stored
		// 0xFFFF becomes 655350.
		short[] exp = readTable(5)[0];
		GameState.expTable = new int[exp.length];
		for (int i = 0; i < exp.length; i++)
			GameState.expTable[i] = (exp[i] & 0xFFFF) * 10;
		GameState.zoneRects = readTable(6);
		short[][] mapRows = readTable(7);
		// Each map row keeps only the low byte of each value.
		GameState.mapInfo = new byte[mapRows.length][];
		for (int i = 0; i < mapRows.length; i++)
			GameState.mapInfo[i] = toBytes(mapRows[i]);
		// Row 0 only, cut to bytes, so a stored 300 becomes 44.
		GameState.unitData = toBytes(readTable(8)[0]);
		GameState.encounterTable = toBytes(readTable(9)[0]);
		// Entry 10 + k holds shop kind k's list, so the number of shop kinds decides how many
		// entries past 10 are read.
		for (int k = 0; k < GameState.shopLists.length; k++)
			GameState.shopLists[k] = readTable(10 + k);
		Resources.close();
	}

	public static short[][] readTable(int entry) {
		// Rows are read before columns, as Java evaluates array dimensions left to right; a
		// negative count throws NegativeArraySizeException.
		Resources.seek(entry);
		short[][] t = new short[Resources.readSignedShort()][Resources.readSignedShort()];
		for (int i = 0; i < t.length; i++)
			for (int j = 0; j < t[i].length; j++)
				t[i][j] = Resources.readSignedShort();
		return t;
	}

	public static char[][] toChars(short[][] t) {
		// A negative short becomes its value plus 65536, so -1 turns into 0xFFFF.
		char[][] c = new char[t.length][];
		for (int i = 0; i < t.length; i++) {
			c[i] = new char[t[i].length];
			for (int j = 0; j < t[i].length; j++)
				c[i][j] = (char) t[i][j];
		}
		return c;
	}

	public static byte[] toBytes(short[] row) {
		// Keeps the low 8 bits of each value, as in loadTables.
		byte[] b = new byte[row.length];
		for (int i = 0; i < row.length; i++)
			b[i] = (byte) row[i];
		return b;
	}

	/** One frame: the title or the current screen, then the paint. */
	public static void frame() {
		// While paused nothing updates, and pressedKeys is not cleared here.
		if (paused)
			return;
		// a screen also runs while loading: it polls its own loads and ends the loading view
		if (screen != null) {
			// States set during update take effect at commitState, so the next update sees them.
			int r = screen.update();
			screen.commitState();
			// Only result 1 returns to the title; any other result keeps the current screen.
			if (r == 1)
				showTitle();
		} else if (!loading) {
			updateTitle();
		}
		instance.repaint();
		// serviceRepaints paints before frame continues, so paint sees the state this update left,
		// and the clearing of pressedKeys comes after it.
		instance.serviceRepaints();
		frameCounter++;
		pressedKeys = 0;
	}

	protected final void paint(Graphics g) {
		g.setFont(Fonts.font);
		// The loading view replaces everything, key labels and toast too.
		if (loading) {
			GameState.drawLoading(g);
			return;
		}
		if (screen != null)
			screen.drawContent(g);
		else
			drawTitle(g);
		// The clip is reset because a screen can leave a smaller clip, which would cut the key
		// labels and toast.
		g.setClip(0, 0, 240, 320);
		GameState.drawKeyLabels(g);
		GameState.drawToast(g);
	}

	public static void tick() {
		frameTick++;
		frameIndex = frameTick & 1;
		if (playerTimer > 0)
			playerTimer--;
		GameState.tickToast();
		// During boot the frame thread is inside boot and does not paint, so only these repaints
		// refresh the loading view.
		if (loading && instance != null)
			instance.repaint();
	}

	public static void startLoading() {
		loading = true;
	}

	public static void finishLoading() {
		loading = false;
		refreshScreen();
	}

	public static void refreshScreen() {
		GameState.dirty = true;
		needsRepaint = true;
	}

	// ---- the title

	public static void showTitle() {
		// With no screen, frame runs updateTitle and paint runs drawTitle.
		screen = null;
		titleMode = 0;
		PartyData resume = GameState.loadSaveData(3);
		// The row for entry 1 exists only when save 3's first member has nonzero maxHitPoints;
		// otherwise the rows are entries 0 and 2.
		titleEntries = resume.units[0].maxHitPoints != 0 ? new int[] {0, 1, 2} : new int[] {0, 2};
		char[][] cells = new char[titleEntries.length][];
		for (int i = 0; i < cells.length; i++)
			cells[i] = getTextChars(3 + titleEntries[i]);
		titleMenu = new PagedGrid();
		// Height is 10 plus one line per row, and visibleRows equals the row count, so the menu
		// has a single page.
		titleMenu.setContent(60, 160, 120, 10 + cells.length * lineHeight, true, cells, null);
		titleMenu.columns = 1;
		titleMenu.visibleRows = cells.length;
		titleMenu.focused = true;
		titleMenu.relayout();
		titleMenu.centerContent(true, true);
		GameState.setKeyLabels(131, -1);
		// boot and the return from a screen both arrive with the loading view on, and this ends
		// it.
		finishLoading(); // boot, and save & quit, leave the loading view on
	}

	public static void updateTitle() {
		if (titleMode == 1) {
			int slot = GameState.pollSaveSlot();
			// -2 is back: the slot screen closes and the list takes keys again.
			if (slot == -2) {
				GameState.playSound(1, 8);
				titleMode = 0;
				GameState.setKeyLabels(131, -1);
			} else if (slot >= 0 && GameState.slotParties[slot].units[0].maxHitPoints != 0) {
				GameState.playSound(1, 1);
				GameState.lastSaveSlot = slot;
				startGame(GameState.loadSaveData(slot));
			}
			return;
		}
		int i = titleMenu.pollInput();
		// Negative results, nothing chosen or back, do nothing in the list.
		if (i < 0)
			return;
		GameState.playSound(1, 1);
		switch (titleEntries[i]) {
		case 0:
			GameState.pendingSaveId = 0; // the new party is entry 0 of "ss"
			startGame(GameState.loadSaveData(0));
			break;
		case 1:
			startGame(GameState.loadSaveData(3));
			break;
		default:
			GameState.initSaveScreen();
			GameState.yesNoMode = false;
			GameState.compactView = false;
			// Saves 0..MAX_SLOTS-1 fill slots shown as k + 1; the third argument is false only for
			// the first.
			for (int k = 0; k < GameState.MAX_SLOTS; k++)
				GameState.setSlotParty(GameState.loadSaveData(k), k + 1, k != 0);
			GameState.setTitle(getTextChars(3 + titleEntries[i]));
			GameState.pushMessage(getTextChars(65), false);
			GameState.layoutPanel();
			GameState.setSaveSlot(0);
			GameState.setKeyLabels(131, 132);
			titleMode = 1;
		}
	}

	public static void drawTitle(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (titleMode == 1) {
			GameState.drawSaveDialog(g);
			GameState.drawSaveMenu(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GameState.drawTextBox(g, 20, 60, 200, -1, 2, -1);
		titleMenu.paint(g);
	}

	/** Hands the party to the field. */
	public static void startGame(PartyData party) {
		GameState.playerData = party;
		GameState.setKeyLabels(-1, -1);
		// A new BattleMenu is built for every game started.
		screen = new BattleMenu();
	}

	// ---- keys

	protected final void keyPressed(int keyCode) {
		long bit = keyBit(keyCode);
		// An unmapped key gives bit 0 and leaves both masks as they are.
		heldKeys |= bit;
		pressedKeys |= bit;
	}

	protected final void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(keyCode);
	}

	/** Bits 0-9 digits, 10 *, 11 #, 12/13 soft keys, 14 fire, 15-18 left/right/up/down, 19 clear. */
	public final long keyBit(int keyCode) {
		// Digits map to bits 0..9 by code order, e.g. KEY_NUM5 to bit 5.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1L << (keyCode - KEY_NUM0);
		switch (keyCode) {
		case KEY_STAR:
			return 1L << 10;
		case KEY_POUND:
			return 1L << 11;
		// Soft-key codes are matched before getGameAction, which throws IllegalArgumentException
		// for a code it does not know; such a key maps to 0.
		case -6:
			return 1L << 12;
		case -7:
			return 1L << 13;
		case -8:
			return 1L << 19;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case FIRE:
			return 1L << 14;
		case LEFT:
			return 1L << 15;
		case RIGHT:
			return 1L << 16;
		case UP:
			return 1L << 17;
		case DOWN:
			return 1L << 18;
		}
		return 0;
	}

	/** Pressed since the last frame. */
	public static boolean isKeyPressed(long mask, long altMask) {
		// Any bit of the mask counts: 20512 is bits 14, 12 and 5, so fire, the soft key -6 or
		// digit 5 each match.
		return (pressedKeys & mask) != 0;
	}

	/** Held down now. */
	public static boolean isKeyHeld(long mask, long altMask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean anyKeyHeld() {
		return heldKeys != 0;
	}

	// ---- text

	/** The text file: one line per text id; "\n" in a line is a line break, {n} is parameter slot n. */
	public static void loadTexts() {
		Vector lines = new Vector();
		try {
			// A missing file gives a null stream; the exception that follows is caught, texts gets
			// only the lines split so far, and getTextChars then yields empty arrays for unknown
			// ids.
			InputStream in = MainCanvas.class.getResourceAsStream("/text.txt");
			StringBuffer all = new StringBuffer();
			byte[] buf = new byte[4096];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			all.append(new String(out.toByteArray(), "UTF-8"));
			int start = 0;
			// i runs to the length, so a last line without '\n' is kept; a file ending in '\n'
			// adds one empty last line.
			for (int i = 0; i <= all.length(); i++) {
				if (i == all.length() || all.charAt(i) == '\n') {
					String line = all.toString().substring(start, i);
					// Removes the '\r' of a CRLF line end.
					if (line.endsWith("\r"))
						line = line.substring(0, line.length() - 1);
					lines.addElement(line);
					start = i + 1;
				}
			}
		} catch (Exception e) {
		}
		texts = new char[lines.size()][];
		for (int i = 0; i < texts.length; i++) {
			String s = (String) lines.elementAt(i);
			StringBuffer b = new StringBuffer();
			for (int j = 0; j < s.length(); j++) {
				// The two characters backslash and n become one '\n'; a lone backslash stays as it
				// is.
				if (s.charAt(j) == '\\' && j + 1 < s.length() && s.charAt(j + 1) == 'n') {
					b.append('\n');
					j++;
				} else {
					b.append(s.charAt(j));
				}
			}
			texts[i] = b.toString().toCharArray();
		}
	}

	public static char[] getTextChars(int textId) {
		if (texts == null || textId < 0 || textId >= texts.length)
			return new char[0];
		// Without a placeholder the stored array itself is returned, so callers share it; with
		// one, a new array is built.
		char[] t = texts[textId];
		for (int i = 0; i + 2 < t.length; i++) {
			// A placeholder is '{', one digit, '}'; finding any one triggers replacement of all
			// slots 0..9, e.g. "{1} falls." with slot 1 "Bat" gives "Bat falls.".
			if (t[i] == '{' && t[i + 2] == '}' && t[i + 1] >= '0' && t[i + 1] <= '9') {
				String s = new String(t);
				for (int k = 0; k < textParams.length; k++) {
					int at;
					while ((at = s.indexOf("{" + k + "}")) >= 0)
						s = s.substring(0, at) + (textParams[k] == null ? "" : textParams[k]) + s.substring(at + 3);
				}
				return s.toCharArray();
			}
		}
		return t;
	}

	public static void setTextParam(int slot, int textId) {
		// The text is expanded now, with the parameters as they stand at this call.
		textParams[slot] = new String(getTextChars(textId));
	}

	public static void setTextParam(int slot, String text) {
		textParams[slot] = text;
	}

	public static String joinChars(char[] chars) {
		return chars == null ? "" : new String(chars);
	}

	public static char[] toChars(String text) {
		return text.toCharArray();
	}

	public static int getLeading() {
		return 2;
	}

	public static int textWidth(char[] chars) {
		return chars == null ? 0 : Fonts.font.charsWidth(chars, 0, chars.length);
	}

	/** Width of chars[first..last], both included; 0 when last < first. */
	public static int textWidth(char[] chars, int first, int last) {
		// first 3, last 5 measures three chars.
		return last < first ? 0 : Fonts.font.charsWidth(chars, first, last - first + 1);
	}

	public static int textWidth(String text) {
		return Fonts.font.stringWidth(text);
	}

	public static int getTextWidth(int textId) {
		return textWidth(getTextChars(textId));
	}

	/**
	 * Breaks chars into lines no wider than width, at spaces and always at '\n'; a word wider than
	 * the line stays whole. [0] line count, [1] width, [2] unused, then per line the index where it
	 * ends (the break char, not drawn; the next line starts after it) and its width in pixels.
	 */
	public static short[] buildLineBreaks(char[] chars, int width) {
		// At most length + 1 lines, as each line but the last consumes one char; the array is
		// trimmed at the end.
		short[] out = new short[3 + 2 * (chars.length + 1)];
		int lines = 0;
		for (int start = 0;;) {
			int seg = start;
			while (seg < chars.length && chars[seg] != '\n')
				seg++;
			int end = seg;
			// The whole segment up to '\n' or the end is kept as one line when it fits.
			if (textWidth(chars, start, seg - 1) > width) {
				int fit = -1, first = -1;
				for (int i = start; i < seg; i++) {
					if (chars[i] != ' ')
						continue;
					if (first < 0)
						first = i;
					if (textWidth(chars, start, i - 1) > width)
						break;
					fit = i;
				}
				// With "ab cd ef" where "ab cd" fits but not all, fit ends at the space at 5, so
				// the line is "ab cd" and the next starts at 6; with "abcdefgh ij" too wide at the
				// first word, fit stays -1 and the break is the first space at 8.
				end = fit > start ? fit : first >= 0 ? first : seg;
			}
			out[3 + 2 * lines] = (short) end;
			out[4 + 2 * lines] = (short) textWidth(chars, start, end - 1);
			lines++;
			// A text ending in '\n' ends one line short of its length, so an empty last line is
			// counted.
			if (end >= chars.length)
				break;
			start = end + 1;
		}
		out[0] = (short) lines;
		out[1] = (short) width;
		short[] r = new short[3 + 2 * lines];
		System.arraycopy(out, 0, r, 0, r.length);
		return r;
	}

	public static int wrapCount(char[] chars, int width) {
		if (chars == null || chars.length == 0)
			return 0;
		return buildLineBreaks(chars, width)[0];
	}

	public static int wrapCountId(int textId, int width) {
		return wrapCount(getTextChars(textId), width);
	}

	/** 0 normal, 1 disabled, 2 and 3 highlighted. */
	public static void setTextColor(int mode) {
		// Grey for 1, pale yellow for 2 and up, white for anything else, negatives included.
		textColor = mode == 1 ? 0x808080 : mode >= 2 ? 0xFFFF80 : 0xFFFFFF;
	}

	/** MIDP draws text with TOP, BASELINE or BOTTOM only: VCENTER and no vertical anchor become TOP. */
	private static int textY(int y, int anchor) {
		// With VCENTER the text moves up half a line: a 12-pixel line moves y 100 to 94.
		return (anchor & Graphics.VCENTER) != 0 ? y - lineHeight / 2 : y;
	}

	private static int textAnchor(int anchor) {
		int h = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
		int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		// VCENTER is not among the kept bits, so HCENTER|VCENTER becomes HCENTER|TOP, and no
		// horizontal anchor becomes LEFT.
		return (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v);
	}

	public static void drawText(Graphics g, char[] chars, int x, int y, int anchor) {
		if (chars == null)
			return;
		drawText(g, chars, x, y, 0, chars.length, anchor);
	}

	/** Draws chars[from..to), cut at the first line break. */
	public static void drawText(Graphics g, char[] chars, int x, int y, int from, int to, int anchor) {
		if (chars == null)
			return;
		if (to > chars.length)
			to = chars.length;
		// Stops at the first '\n' because setting to ends the loop.
		for (int i = from; i < to; i++)
			if (chars[i] == '\n')
				to = i;
		if (to <= from)
			return;
		g.setFont(Fonts.font);
		g.setColor(textColor);
		g.drawChars(chars, from, to - from, x, textY(y, anchor), textAnchor(anchor));
	}

	/** Draws chars wrapped in a w x h box, from line firstLine on, anchored inside the box. */
	public static void drawText(Graphics g, char[] chars, int x, int y, int w, int h, int firstLine, int anchor) {
		if (chars == null || chars.length == 0)
			return;
		short[] lines = buildLineBreaks(chars, w);
		// Lines from firstLine on, capped at the rows that fit h; a box lower than one line is not
		// capped.
		int count = lines[0] - firstLine;
		if (count > h / lineHeight && h / lineHeight > 0)
			count = h / lineHeight;
		int ty = y;
		// Centers vertically only when the lines take less than h.
		if ((anchor & Graphics.VCENTER) != 0 && count * lineHeight < h)
			ty += (h - count * lineHeight) / 2;
		for (int i = 0; i < count; i++) {
			int line = firstLine + i;
			int from = line == 0 ? 0 : lines[1 + 2 * line] + 1;
			int to = lines[3 + 2 * line];
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0)
				lx = x + (w - lines[4 + 2 * line]) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				lx = x + w - lines[4 + 2 * line];
			if (from > chars.length)
				break;
			drawText(g, chars, lx, ty + i * lineHeight, from, to, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawTextBox(Graphics g, int textId, int x, int y, int anchor) {
		drawText(g, getTextChars(textId), x, y, anchor);
	}

	public static void drawTextBox(Graphics g, int textId, int x, int y, int w, int h, int firstLine, int anchor) {
		drawText(g, getTextChars(textId), x, y, w, h, firstLine, anchor);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text.toCharArray(), x, y, anchor);
	}

	public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		drawString(g, String.valueOf(value), x, y, anchor);
	}

	// ---- sound and vibration

	/** Music codes are 32768 + n (n 0..21), effect codes 8192 + 22.. ; one index space of 72 sounds. */
	private static int soundIndex(int code) {
		// 32768 + 5 gives index 5 and 8192 + 30 gives index 30.
		return (code & 32768) != 0 ? code - 32768 : code - 8192;
	}

	public static void prefetchSound(int code) {
		int i = soundIndex(code);
		if (i < 0 || i >= players.length || players[i] != null)
			return;
		try {
			// A missing file leaves the entry null, so a later prefetch of the same code tries
			// again, as it does after any failure.
			InputStream in = MainCanvas.class.getResourceAsStream("/s/" + i + ".wav");
			if (in == null)
				return;
			players[i] = Manager.createPlayer(in, "audio/x-wav");
			players[i].prefetch();
		} catch (Exception e) {
			players[i] = null;
		}
	}

	public static void startSound(int code, int loops) {
		Player p = players[soundIndex(code)];
		// The music bit of the code chooses which switch silences it.
		if (p == null || (code & 32768) != 0 && !musicOn || (code & 32768) == 0 && !soundOn)
			return;
		try {
			// setLoopCount throws IllegalArgumentException for 0, which is caught here with the
			// sound not started.
			p.setLoopCount(loops);
			p.start();
		} catch (Exception e) {
		}
	}

	public static boolean isSoundStarted(int code) {
		Player p = players[soundIndex(code)];
		return p != null && p.getState() == Player.STARTED;
	}

	public static void stopSound(int code) {
		int i = soundIndex(code);
		if (players[i] != null) {
			try {
				players[i].stop();
			} catch (Exception e) {
			}
		}
	}

	public static void stopMusic() {
		// Music indices 0..21, as soundIndex gives for 32768..32789.
		for (int i = 0; i < 22; i++)
			stopSound(32768 + i);
	}

	public static void setAudio(boolean music, boolean sound) {
		musicOn = music;
		soundOn = sound;
	}

	public static void setAudio(boolean music, boolean sound, boolean flag) {
		setAudio(music, sound);
	}

	public static void setVibration(boolean on) {
		vibrationOn = on;
	}

	public static void vibrate(int ms) {
		// A display is needed as well as the switch.
		if (vibrationOn && display != null)
			display.vibrate(ms);
	}

	// ---- the MIDlet's life

	protected final void showNotify() {
		if (screen != null)
			screen.onShow();
		refreshScreen();
	}

	/** The game stands still until the MIDlet starts again; a key let go meanwhile never arrives. */
	public static void pause() {
		paused = true;
		heldKeys = pressedKeys = 0;
		GameState.stopSoundBank(0);
		GameState.stopSoundBank(1);
	}

	public static void release() {
		running = false;
		if (gameLoop != null)
			gameLoop.stop();
		// Closed players are set null, so prefetchSound would build them anew.
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				players[i].close();
			players[i] = null;
		}
	}
}
