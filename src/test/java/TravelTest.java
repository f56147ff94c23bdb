import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Field jobs on the shipped data: the three travel modes and the world-map viewer; the text crawl
 * at the shrine and the closing crawl after the last fight; the class raise.
 */
public class TravelTest {
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		// Record 3 is the slot resume saves into; it is reset before and after each test so no
		// test continues another's party.
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@After
	public void tearDown() {
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	/** The new party with the given story flags, on map `map` at (x, y) facing down. */
	private static PartyData party(int map, int x, int y, int... flags) {
		GameState.pendingSaveId = 0;
		PartyData p = GameState.loadSaveData(0);
		p.mapId = (short) map;
		// Map 0 keeps its coordinates in position, every other map in localPosition.
		int[] at = map == 0 ? p.position : p.localPosition;
		at[0] = x;
		at[1] = y;
		// Index 2 is the facing; 0 is down.
		at[2] = 0;
		for (int f : flags)
			p.storyFlags[f] = true;
		return p;
	}

	/** Saves the party to record 3 and resumes it by Continue. */
	private static void resume(PartyData p) {
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		// On the title, DOWN then FIRE picks Continue, which loads record 3.
		TestHarness.pressAction(Canvas.DOWN);
		TestHarness.pressAction(Canvas.FIRE); // Continue
		FieldTest.untilWalking();
		// A negative chance keeps random fights off for the whole test.
		TestHarness.field().encounterChance = -100; // no random fight on the way
	}

	private static void untilState(int state) {
		// Gives up after 400 frames or when the screen closes; the assertion then reports the
		// state reached.
		for (int i = 0; i < 400 && MainCanvas.screen != null && MainCanvas.screen.currentState != state; i++)
			MainCanvas.frame();
		assertEquals(state, MainCanvas.screen.currentState);
	}

	/** The colour at (x, y) of the screen as painted now. */
	private static int pixel(int x, int y) {
		Image screen = Image.createImage(240, 320);
		MainCanvas.instance.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so plain black compares as 0.
		return rgb[0] & 0xFFFFFF;
	}

	private static void assertAt(int travelMode, int x, int y) {
		assertEquals(travelMode, GameState.playerData.travelMode);
		assertEquals(x, GameState.playerData.position[0]);
		assertEquals(y, GameState.playerData.position[1]);
	}

	// ---- 4. travel modes and the world-map viewer

	@Test
	public void theShipTheCanoeAndTheFlyingShipCarryTheParty() {
		PartyData p = party(0, 132, 142, 16, 43); // the boatwright's flags
		resume(p);
		FieldTest.walk(Canvas.LEFT, 4); // the pier
		FieldTest.walk(Canvas.LEFT, 4); // the ship at (130,142)
		assertAt(2, 130, 142);
		FieldTest.walk(Canvas.LEFT, 2); // one step at sea: the ship moves, the walking position stays
		assertEquals(129, GameState.playerData.shipPosition[0]);
		FieldTest.walk(Canvas.RIGHT, 2);
		FieldTest.walk(Canvas.RIGHT, 4); // back onto the pier: the ship stays behind
		assertAt(0, 131, 142);
		assertEquals(130, GameState.playerData.shipPosition[0]);

		p = party(0, 158, 141, 43, 26);
		p.flyingShipPosition[0] = 161; // the flying ship parked beyond the river
		p.flyingShipPosition[1] = 141;
		resume(p);
		FieldTest.walk(Canvas.RIGHT, 4); // river tiles (55) with flag 43: the canoe
		assertAt(1, 159, 141);
		FieldTest.walk(Canvas.RIGHT, 4);
		FieldTest.walk(Canvas.RIGHT, 4); // grass again
		assertAt(0, 161, 141);
		TestHarness.pressAction(Canvas.FIRE); // take off
		// Waits at most 50 frames for the take-off pose to reach 0; landing below waits for pose
		// 4.
		for (int i = 0; i < 50 && TestHarness.field().flyingShipPose != 0; i++)
			MainCanvas.frame();
		assertEquals(3, GameState.playerData.travelMode);
		// Flying moves a tile a frame: 161 - 2 = 159 is river, then 159 - 3 = 156 is grass.
		FieldTest.walk(Canvas.LEFT, 2); // a tile per frame, over the river
		TestHarness.pressAction(Canvas.FIRE); // no landing on the river
		TestHarness.frames(30);
		assertEquals(3, GameState.playerData.travelMode);
		FieldTest.walk(Canvas.LEFT, 3);
		TestHarness.pressAction(Canvas.FIRE); // lands on grass
		for (int i = 0; i < 50 && TestHarness.field().flyingShipPose != 4; i++)
			MainCanvas.frame();
		assertAt(0, 156, 141);
		assertEquals(156, GameState.playerData.flyingShipPosition[0]);
	}

	@Test
	public void keyZeroShowsTheWorldMapToZoomAndScrollThenBack() {
		resume(party(0, 145, 141));
		TestHarness.press(Canvas.KEY_NUM0);
		// State 16 is the map viewer; state 2 is walking, which the return below checks.
		untilState(16);
		TestHarness.frames(2);
		TestHarness.press(SOFT_LEFT); // zoom in twice: the whole island no longer fits
		TestHarness.frames(2);
		TestHarness.press(SOFT_LEFT);
		TestHarness.frames(2);
		assertEquals(2, TestHarness.field().zoomLevel);
		int centre = TestHarness.field().overviewCenterY;
		FieldTest.walk(Canvas.DOWN, 2); // scrolls the view
		assertTrue(TestHarness.field().overviewCenterY > centre);
		TestHarness.press(SOFT_RIGHT); // back
		untilState(2);
		assertAt(0, 145, 141);
	}

	// ---- 5. the text crawls

	@Test
	public void theShrineTilePlaysItsCrawlOnce() {
		resume(party(0, 153, 148, 34)); // the sage's flag 34 opens the shrine at (153,147)
		FieldTest.walk(Canvas.UP, 4);
		untilState(11);
		assertTrue(GameState.playerData.storyFlags[35]);
		assertEquals(0, TestHarness.field().crawlPicture.flipMode); // text 382, not the closing one
		TestHarness.press(SOFT_RIGHT); // skip
		untilState(2);
		FieldTest.walk(Canvas.DOWN, 4);
		FieldTest.walk(Canvas.UP, 4);
		// Flag 35 was set on the first visit; stepping onto the tile again must leave the field
		// walking.
		TestHarness.frames(10);
		assertEquals(2, TestHarness.field().currentState);
		assertAt(0, 153, 147);
	}

	@Test
	public void beatingTheLastWardenPlaysTheClosingCrawlAndEndsTheGame() {
		PartyData p = party(28, 14, 6); // above the last warden (group 123)
		for (TileInfo u : p.units) { // strong enough for the boss, which wipes the shipped party
			u.hitPoints = u.maxHitPoints = 30000;
			u.strengthStat = 127;
			u.baseAccuracy = 200;
		}
		resume(p);
		TestHarness.pressAction(Canvas.FIRE);
		for (int i = 0; i < 2000 && MainCanvas.screen.currentState != 11; i++) {
			// The mask is set straight on every frame, not by press, so OK stays held through up
			// to 2000 frames.
			MainCanvas.pressedKeys = 1L << 14; // OK through the message and every fight menu
			MainCanvas.frame();
		}
		assertEquals(11, TestHarness.field().currentState);
		assertEquals(123, TestHarness.field().presetGroup);
		assertEquals(1, TestHarness.field().crawlPicture.flipMode); // text 383 and the mirrored picture
		TestHarness.frames(10); // the opening stripes
		assertTrue(pixel(230, 160) != 0); // the picture under its text, not beside it
		TestHarness.press(SOFT_RIGHT); // skip
		// State 19 is the end picture that follows the crawl.
		untilState(19);
		assertTrue(pixel(120, 160) != 0); // the end picture (panel 26) on black
		TestHarness.press(SOFT_LEFT); // next
		// The title is shown when the screen becomes null; at most 100 frames.
		for (int i = 0; i < 100 && MainCanvas.screen != null; i++)
			MainCanvas.frame();
		assertNull(MainCanvas.screen); // the title
		assertEquals(-1, GameState.loadSaveData(3).mapId); // record 3 emptied
	}

	// ---- 10. the class raise

	@Test
	public void theElderRaisesEveryClassAndReloadsTheSprites() {
		PartyData p = party(28, 5, 6); // above the elder
		p.cleared[201] = true; // the warden beaten: the elder shows
		resume(p);
		Animation menuSprite = GameState.panelCache[0], fieldSprite = GameState.panelCache[4];
		TestHarness.pressAction(Canvas.FIRE);
		// FIRE only when the text waits in phase 3, other frames advance the script; up to 200
		// steps.
		for (int i = 0; i < 200 && TestHarness.field().dialogIndex != 411; i++) // global script 6: "higher class"
			if (TestHarness.field().displayPhase == 3)
				TestHarness.pressAction(Canvas.FIRE);
			else
				MainCanvas.frame();
		assertTrue(GameState.playerData.storyFlags[27]);
		assertEquals(411, TestHarness.field().dialogIndex);
		int[] classes = {6, 7, 9, 10}; // 0, 1, 3, 4 + 6
		for (int i = 0; i < 4; i++)
			assertEquals(classes[i], GameState.playerData.units[i].classId);
		// A raise must load new sprites into the cache, so the old objects must be gone.
		assertNotSame(menuSprite, GameState.panelCache[0]);
		assertNotSame(fieldSprite, GameState.panelCache[4]);
	}
}
