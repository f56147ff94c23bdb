/*
 * Exercises the canvas and its helpers outside the field: the title menu's entries, key edges and
 * key bits, text lookup and wrapping, save records, loading from the title, pausing the MIDlet,
 * grid navigation, sprite recolouring and panels drawn before their data exists. Each test starts
 * at the title, because setUp clears record 3 so that Continue is not offered. The tests drive the
 * static state of MainCanvas and GameState directly and advance time one MainCanvas.frame() at a
 * time. Many tests write to that shared state without restoring it, so later tests depend on setUp
 * resetting the title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MainCanvasTest {
	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@Test
	public void theMidletReachesTheTitleWithoutContinue() {
		assertNull(MainCanvas.screen);
		assertFalse(MainCanvas.loading);
		// With record 3 empty, only entries 0 and 2 are listed;
		// continueShowsOnceRecordThreeHoldsAParty shows that a stored party adds entry 1.
		assertArrayEquals(new int[] {0, 2}, MainCanvas.titleEntries);
		assertEquals("New game", new String(MainCanvas.titleMenu.cells[0]));
	}

	@Test
	public void aPressIsAnEdgeForOneFrameWhileTheKeyStaysHeld() {
		MainCanvas.instance.keyPressed(Canvas.KEY_NUM5);
		// The mask sets bits 14 and 5; it counts as pressed only until the next frame, but as held
		// until the key is released.
		assertTrue(MainCanvas.isKeyPressed(16416L, 16416L));
		assertTrue(MainCanvas.isKeyHeld(16416L, 16416L));
		MainCanvas.frame();
		assertFalse(MainCanvas.isKeyPressed(16416L, 16416L));
		assertTrue(MainCanvas.isKeyHeld(16416L, 16416L));
		MainCanvas.instance.keyReleased(Canvas.KEY_NUM5);
		assertFalse(MainCanvas.anyKeyHeld());
	}

	@Test
	public void keysMapToTheirMaskBits() {
		assertEquals(1L << 10, MainCanvas.instance.keyBit(Canvas.KEY_STAR));
		assertEquals(1L << 11, MainCanvas.instance.keyBit(Canvas.KEY_POUND));
		assertEquals(1L << 12, MainCanvas.instance.keyBit(-6));
		assertEquals(1L << 19, MainCanvas.instance.keyBit(-8));
		int up = MainCanvas.instance.getKeyCode(Canvas.UP);
		assertEquals(1L << 17, MainCanvas.instance.keyBit(up));
		// The same key code must not be taken as a direction: digit 2 maps to bit 2 and UP maps to
		// bit 17.
		assertEquals(1L << 2, MainCanvas.instance.keyBit(Canvas.KEY_NUM2)); // a digit, not UP
	}

	@Test
	public void textIsLookedUpByIdWithParameters() {
		assertEquals("Loading", new String(MainCanvas.getTextChars(32)));
		// An id outside the text table gives an empty array, not an exception.
		assertEquals(0, MainCanvas.getTextChars(99999).length);
		MainCanvas.texts[1] = "{3} gold".toCharArray();
		MainCanvas.setTextParam(3, "120");
		assertEquals("120 gold", new String(MainCanvas.getTextChars(1)));
	}

	@Test
	public void textWrapsAtSpacesAndLineBreaks() {
		char[] text = "aaa bbb ccc\nd".toCharArray();
		int w = MainCanvas.textWidth("aaa bbb".toCharArray());
		short[] lines = MainCanvas.buildLineBreaks(text, w);
		// lines[0] holds the number of lines, three here, and each line's end offset is followed
		// by its width: "ccc" ends at 11 in lines[5], and its width is in lines[6].
		assertEquals(3, lines[0]);
		assertEquals(7, lines[3]); // "aaa bbb" ends at the space
		assertEquals(11, lines[5]); // "ccc" ends at the line break
		assertEquals(13, lines[7]);
		assertEquals(MainCanvas.textWidth("ccc".toCharArray()), lines[6]);
		assertEquals(1, MainCanvas.wrapCount("one".toCharArray(), 200));
		assertEquals(0, MainCanvas.wrapCount(new char[0], 200));
	}

	@Test
	public void aSavedPartyReadsBackFromItsRecord() {
		PartyData p = new PartyData();
		p.units[0].nameChars = "Ann".toCharArray();
		p.units[0].maxHitPoints = 30;
		p.units[0].hitPoints = 25;
		p.units[0].knownSpells[2][1] = 9;
		p.itemSlots[3][0] = 5;
		p.itemSlots[3][1] = 7;
		p.gold = 123456;
		// Negative and large values check that the record keeps their sign and range, not just
		// small positive numbers.
		p.mapId = -1;
		p.position[0] = 200;
		p.position[2] = 3;
		p.storyFlags[27] = true;
		p.cleared[255] = true;
		p.warpHistory[35] = -2;
		p.warpHistoryTop = 4;
		GameState.saveSaveData(p, 1);
		GameState.blobLoaded[1] = false; // read the record, not the cache
		PartyData q = GameState.loadSaveData(1);
		assertEquals("Ann", new String(q.units[0].nameChars));
		assertEquals(30, q.units[0].maxHitPoints);
		assertEquals(9, q.units[0].knownSpells[2][1]);
		assertEquals(7, q.itemSlots[3][1]);
		assertEquals(123456, q.gold);
		assertEquals(-1, q.mapId);
		assertEquals(200, q.position[0]);
		assertEquals(3, q.shipPosition[2]); // rebuilt from the direction
		assertTrue(q.storyFlags[27]);
		assertTrue(q.cleared[255]);
		assertEquals(-2, q.warpHistory[35]);
		assertEquals(4, q.warpHistoryTop);
	}

	@Test
	public void continueShowsOnceRecordThreeHoldsAParty() {
		PartyData p = new PartyData();
		p.units[0].maxHitPoints = 10;
		p.gold = 77;
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		// Saving any party to record 3 is enough to make Continue appear; it becomes the middle
		// entry.
		assertArrayEquals(new int[] {0, 1, 2}, MainCanvas.titleEntries);
	}

	@Test
	public void loadPicksASlotAndReadsItsParty() {
		PartyData p = new PartyData();
		p.units[0].maxHitPoints = 10;
		p.gold = 4321;
		GameState.saveSaveData(p, 1);
		int down = MainCanvas.instance.getKeyCode(Canvas.DOWN);
		int right = MainCanvas.instance.getKeyCode(Canvas.RIGHT);
		int fire = MainCanvas.instance.getKeyCode(Canvas.FIRE);
		TestHarness.press(down); // Load
		TestHarness.press(fire);
		assertEquals(1, MainCanvas.titleMode);
		assertEquals("Load", new String(GameState.titleText));
		TestHarness.press(right); // slot 2 = record 1
		TestHarness.press(fire);
		assertEquals(4321, GameState.playerData.gold);
		// The title records which record was loaded, so a later save defaults to it.
		assertEquals(1, GameState.lastSaveSlot);
	}

	@Test
	public void pausingAndResumingKeepsTheTitle() {
		GameMIDlet midlet = (GameMIDlet) MainCanvas.midlet;
		midlet.pauseApp();
		midlet.startApp();
		MainCanvas.frame();
		assertNull(MainCanvas.screen);
		// Resuming keeps the same canvas instance instead of building a new one.
		assertSame(MainCanvas.instance, GameMIDlet.game);
		assertEquals(0, MainCanvas.titleMode);
	}

	@Test
	public void aGridsPartialLastRowIsSelectedWithoutPaintingOrWrappingPastItsCells() {
		char[][] cells = new char[7][];
		for (int i = 0; i < cells.length; i++)
			cells[i] = ("c" + i).toCharArray();
		PagedGrid grid = new PagedGrid();
		grid.setContent(0, 0, 240, 200, true, cells, null);
		grid.columns = 3;
		grid.relayout();
		grid.focused = true;
		// Seven cells in three columns give rows 0-2, 3-5 and 6, so cell 6 sits alone in column 0
		// of the last row. From cell 3, DOWN lands on 6; RIGHT and LEFT from 6 stay on 6, as there
		// is no cell 7 and no wrap to the row's end.
		grid.selected = 3;
		long[] keys = {1L << 18, 1L << 16, 1L << 15}; // down, right, left
		for (long key : keys) {
			MainCanvas.heldKeys = key;
			// Resetting the time makes each held key count as a fresh repeat rather than being
			// ignored as too soon.
			PagedGrid.lastKeyTime = 0;
			grid.pollInput();
			assertEquals(6, grid.selected); // the one cell of row 2
		}
		MainCanvas.heldKeys = 0;
		// Painting must not throw on the partial row.
		grid.paint(Image.createImage(240, 320).getGraphics());
	}

	/** A sheet of three 1x1 frames of one colour each: red, green, blue. */
	private static SpriteSheet sheet(boolean singleImage) {
		byte[] data = {0x23, 1, 0, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, 1, 0, 1, 0, 0};
		SpriteSheet s = new SpriteSheet();
		s.singleImage = singleImage;
		s.load(data, 0);
		return s;
	}

	private static int drawn(SpriteSheet s) {
		Image image = Image.createImage(1, 1);
		s.draw(image.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void aRecolouredFrameStaysTheFrameDrawn() {
		SpriteSheet s = sheet(false);
		s.selectPalette(2);
		// Overwriting an entry of the selected palette changes what draw() shows for that frame,
		// not just the stored table.
		s.setPaletteColor(2, 0, 0xFFFFFFFF);
		assertEquals(0xFFFFFF, drawn(s));
		s = sheet(true);
		s.selectPalette(0);
		s.tint(1, 1, 255, 0, false); // every channel up to 255
		assertEquals(0xFFFFFF, drawn(s));
		s = sheet(true);
		s.selectPalette(0);
		s.invertPalette(0);
		// Inverting the red frame's palette gives its complement, cyan.
		assertEquals(0x00FFFF, drawn(s));
	}

	@Test
	public void slotPanelsAndTheFightsLayoutWaitForTheirData() {
		// The menu is restored in finally so that later tests see the real one even if a call
		// throws. The test passes only if drawing with zero slots and laying out with a null menu
		// raise nothing.
		PagedGrid config = GameState.yesNoMenu;
		try {
			GameState.clearSlots();
			GameState.slotCount = 0;
			GameState.drawSlotPanel(Image.createImage(240, 320).getGraphics(), 0, 0, 0, 240, 200);
			GameState.yesNoMode = true;
			GameState.yesNoMenu = null;
			GameState.layoutPanel();
		} finally {
			GameState.yesNoMode = false;
			GameState.yesNoMenu = config;
		}
	}
}
