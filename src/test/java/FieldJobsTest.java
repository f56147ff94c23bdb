import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Field jobs on the shipped data: warps, doors, stairs and floors; talking and scripts; chests. */
public class FieldJobsTest {
	private int[] options;

	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		// optionValues is shared, so it is copied here and restored in tearDown.
		options = GameState.optionValues.clone();
		GameState.optionValues[1] = 0; // a step takes 4 frames off the world map
		GameState.optionValues[5] = 1; // auto-save on warps
		// Record 3 is written from null and the title shown before and after each test, so each
		// test starts at the title.
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@After
	public void tearDown() {
		System.arraycopy(options, 0, GameState.optionValues, 0, options.length);
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	/** The new party resumed by Continue on a local map at (x, y), facing down. */
	private static void continueOn(int map, int x, int y) {
		// Record 0's party, moved to the given spot and written as resume record 3, which Continue
		// reads.
		GameState.pendingSaveId = 0;
		PartyData p = GameState.loadSaveData(0);
		p.mapId = (short) map;
		p.localPosition[0] = x;
		p.localPosition[1] = y;
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		TestHarness.pressAction(Canvas.DOWN);
		TestHarness.pressAction(Canvas.FIRE); // Continue
		FieldTest.untilWalking();
	}

	/** Frames until a warp (op 6) has loaded the map and its entry sequence is over. */
	private static void untilArrived(int map) {
		// Waits for the map, player control and an idle script; 200 frames at most, so a failed
		// warp ends at the assert.
		for (int i = 0; i < 200 && !(GameState.playerData.mapId == map && TestHarness.field().controlEnabled && TestHarness.field().scriptCommand == 0); i++)
			MainCanvas.frame();
		assertEquals(map, GameState.playerData.mapId);
	}

	/** Frames until the message box is in the given phase (3 = page shown, 5 = closed). */
	private static void untilBox(int displayPhase) {
		for (int i = 0; i < 100 && TestHarness.field().displayPhase != displayPhase; i++)
			MainCanvas.frame();
		assertEquals(displayPhase, TestHarness.field().displayPhase);
	}

	private static int tile(int x, int y) {
		// Columns are 256 tiles long: (5,5) is index 1285.
		return TestHarness.field().tileData[(x << 8) + y];
	}

	// ---- 1. warps, doors, stairs, damage floors and poison

	@Test
	public void aNewGameWalksIntoTheTownAndOutOfItsGate() {
		TestHarness.pressAction(Canvas.FIRE); // New game, below the town
		FieldTest.untilWalking();
		// With option 1 at 0 a step is four frames, so walk(dir, 20) is five steps.
		FieldTest.walk(Canvas.UP, 4); // the town tile's trigger warps
		untilArrived(1);
		assertEquals(14, GameState.playerData.localPosition[0]);
		assertEquals(15, GameState.playerData.localPosition[1]);
		// the floor history holds the world map spot; option 5 saved the party in the town
		assertEquals(3, GameState.playerData.warpHistoryTop);
		assertEquals(145, GameState.playerData.warpHistory[1]);
		assertEquals(140, GameState.playerData.warpHistory[2]);
		// Option 5 saved the party as it arrived in town.
		assertEquals(1, GameState.loadSaveData(3).mapId);
		FieldTest.walk(Canvas.DOWN, 4); // the gate
		untilArrived(0);
		assertEquals(145, GameState.playerData.position[0]);
		assertEquals(141, GameState.playerData.position[1]);
		// Leaving pops the entry and empties the history.
		assertEquals(-1, GameState.playerData.warpHistoryTop);
		assertEquals(0, GameState.loadSaveData(3).mapId);
	}

	@Test
	public void aDoorOpensUnderTheStepAndClosesBehindTheWayOut() {
		continueOn(1, 5, 6); // below the inn door (5,5)
		assertEquals(13, tile(5, 5));
		FieldTest.walk(Canvas.UP, 4);
		// The first step puts the player on the door, and it opens.
		assertEquals(14, tile(5, 5));
		FieldTest.walk(Canvas.UP, 4); // into the inn: an upward step leaves it open
		assertEquals(4, GameState.playerData.localPosition[1]);
		assertEquals(14, tile(5, 5));
		FieldTest.walk(Canvas.DOWN, 4);
		FieldTest.walk(Canvas.DOWN, 4);
		assertEquals(6, GameState.playerData.localPosition[1]);
		// Two steps down leave the doorway, and it closes again.
		assertEquals(13, tile(5, 5));
	}

	@Test
	public void caveStairsDownADamageFloorPoisonAndStairsBack() {
		continueOn(2, 14, 5); // below the stairs down
		FieldTest.walk(Canvas.UP, 4);
		untilArrived(28);
		assertEquals(2, GameState.playerData.localPosition[0]);
		assertEquals(2, GameState.playerData.localPosition[1]);
		assertEquals(2, GameState.playerData.warpHistory[0]); // the history: came from map 2
		TestHarness.field().encounterChance = -100; // no encounter on the way
		TileInfo[] party = GameState.playerData.units;
		party[1].statusBits |= 4; // poisoned
		FieldTest.walk(Canvas.RIGHT, 20); // to (7,2)
		FieldTest.walk(Canvas.UP, 4);
		FieldTest.walk(Canvas.RIGHT, 4); // onto the damage floor (8,1)
		assertEquals(8, GameState.playerData.localPosition[0]);
		assertEquals(1, GameState.playerData.localPosition[1]);
		// Member 0 starts at 35 HP and member 1 at 30; the route is 5 + 1 + 1 = 7 steps, each
		// costing the poisoned member 1 HP.
		assertEquals(35 - 1, party[0].hitPoints);
		assertEquals(30 - 7 - 1, party[1].hitPoints); // a point a step, and the floor
		// Six steps from x 8 to x 2.
		FieldTest.walk(Canvas.LEFT, 24); // to the stairs up (2,1)
		untilArrived(2);
		assertEquals(14, GameState.playerData.localPosition[0]);
		assertEquals(5, GameState.playerData.localPosition[1]);
	}

	// ---- 2. talking, the message box, scripts

	@Test
	public void theGuardSpeaksTwoPagesThenStepsAside() {
		TestHarness.pressAction(Canvas.FIRE); // New game
		FieldTest.untilWalking();
		FieldTest.walk(Canvas.UP, 4);
		untilArrived(1);
		FieldTest.walk(Canvas.UP, 4); // the guard (14,13) stops the step
		assertEquals(14, GameState.playerData.localPosition[1]);
		TestHarness.pressAction(Canvas.FIRE); // examine: his script runs
		untilBox(3);
		assertEquals(405, TestHarness.field().dialogIndex);
		assertEquals(2, TestHarness.field().dialogPages.length);
		assertEquals("Halt!", TestHarness.field().dialogPages[0][0]);
		TestHarness.pressAction(Canvas.FIRE);
		assertEquals(1, TestHarness.field().dialogPage);
		untilBox(3);
		assertEquals("Go ahead.", TestHarness.field().dialogPages[1][1]);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(5);
		TestHarness.frames(20); // the flash (op 29), then his step (op 22)
		assertEquals(0, TestHarness.field().scriptCommand);
		// The guard moved from x 14 to x 15, freeing the way up.
		assertEquals(15, TestHarness.field().entityX[12]);
		FieldTest.walk(Canvas.UP, 4);
		assertEquals(13, GameState.playerData.localPosition[1]);
	}

	/** Continue below the guard (14,13), face him and read his two pages. */
	private static void talkToTheGuard() {
		continueOn(1, 14, 14);
		FieldTest.walk(Canvas.UP, 4);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(5);
	}

	@Test
	public void theGuardsScriptGoesOnPastAColourCycleAndWhenHeIsGone() {
		talkToTheGuard();
		TestHarness.field().screenEffect = 8; // a damage step's colour cycle holds off the flash
		TestHarness.frames(30);
		// The flash still comes after the cycle and ends white, and the guard still steps.
		assertEquals(GameState.packColor(255, 255, 255), TestHarness.field().effectColor);
		assertEquals(15, TestHarness.field().entityX[12]);
		talkToTheGuard();
		TestHarness.field().entityStates[12] = 0; // hidden before his step (op 22)
		TestHarness.frames(30);
		// The script finishes even with its actor hidden.
		assertEquals(0, TestHarness.field().scriptCommand);
	}

	@Test
	public void aWanderingStepStopsAtTheBottomEdgeOfAMapWiderThanTall() throws Exception {
		continueOn(1, 14, 15);
		BattleMenu field = TestHarness.field();
		assertTrue(field.mapHeight < field.mapWidth);
		int bottom = field.mapHeight - 1;
		field.entityX[8] = 17; // the talker, on the bottom row
		field.entityY[8] = bottom;
		// Index (17 << 8) + bottom + 1 is still inside tileData, and making it walkable leaves
		// only the map height to stop the step.
		field.tileData[(17 << 8) + bottom + 1] = 1; // grass just below the edge
		// moveEntity is not public, so it is reached by reflection.
		Method step = BattleMenu.class.getDeclaredMethod("moveEntity", int.class, int.class, int.class);
		step.setAccessible(true);
		assertEquals(false, step.invoke(field, 8, 0, 4)); // down
		assertEquals(100, field.entityStates[8]);
	}

	@Test
	public void beatingTheWardenSetsItsSwitchHidesHimAndShowsTheElder() {
		continueOn(28, 15, 5); // below the warden
		assertEquals(0, TestHarness.field().entityStates[1]); // the entry script hid the elder (switch 201 clear)
		FieldTest.walk(Canvas.UP, 4);
		int ok = MainCanvas.instance.getKeyCode(Canvas.FIRE);
		// examine, read, fight (op 7) with OK held down, read again
		for (int i = 0; i < 1000 && !GameState.playerData.cleared[201]; i++) {
			MainCanvas.instance.keyPressed(ok);
			MainCanvas.frame();
			MainCanvas.instance.keyReleased(ok);
			MainCanvas.frame();
		}
		assertTrue(GameState.playerData.cleared[201]);
		assertEquals(2, TestHarness.field().currentState);
		// The warden is hidden and the elder shown.
		assertEquals(0, TestHarness.field().entityStates[0]);
		assertTrue(TestHarness.field().entityStates[1] != 0);
	}

	// ---- 3. chests

	@Test
	public void theHerbChestRefusesAFullBagThenGivesThenIsEmpty() {
		continueOn(1, 3, 10); // below the chest (3,9)
		short[][] bag = GameState.playerData.itemSlots;
		// Item 3 in all 64 slots leaves no free slot for the herb.
		for (int i = 0; i < bag.length; i++) {
			bag[i][0] = 3;
			bag[i][1] = 1;
		}
		FieldTest.walk(Canvas.UP, 4); // face it
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		assertEquals(40, TestHarness.field().dialogIndex); // the bag is full
		assertFalse(GameState.playerData.cleared[0]);
		// The refused chest keeps tile 45 and its cleared flag.
		assertEquals(45, tile(3, 9));
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(5);
		// The herb goes into the freed slot 5 with a count of 3.
		bag[5][0] = bag[5][1] = 0;
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		assertEquals(35, TestHarness.field().dialogIndex);
		assertEquals("Found Herb!", TestHarness.field().dialogText);
		assertEquals(1, bag[5][0]);
		assertEquals(3, bag[5][1]);
		assertTrue(GameState.playerData.cleared[0]);
		// The opened chest shows tile 46.
		assertEquals(46, tile(3, 9));
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(5);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		assertEquals(413, TestHarness.field().dialogIndex); // global script 8: already opened
		assertEquals(3, bag[5][1]);
	}

	@Test
	public void chestsOfGoldAndOfAKeyItem() {
		continueOn(2, 9, 2); // below 150 gold
		FieldTest.walk(Canvas.UP, 4);
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		assertEquals("Found 150 gold!", TestHarness.field().dialogText);
		// The party starts with 500 gold.
		assertEquals(500 + 150, GameState.playerData.gold);
		continueOn(28, 3, 7); // above the key item 100
		// Continue faces down, so the chest below is examined without a step.
		TestHarness.pressAction(Canvas.FIRE);
		untilBox(3);
		assertEquals(1257, TestHarness.field().dialogIndex);
		// The key item sits in key slot 0.
		assertEquals(0, GameState.findKeyItemSlot(100));
		assertTrue(GameState.playerData.storyFlags[8]);
	}
}
