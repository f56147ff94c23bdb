import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The field as the title starts it: the load steps, then walking on the world map. */
public class FieldTest {
	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		// Emptying record 3 drops Continue from the title, so each test starts with New game as
		// the first entry.
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@After
	public void tearDown() {
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	/** Runs frames until the field waits in its walking state (2) with the loading view gone. */
	static void untilWalking() {
		// The 300-frame cap keeps a stalled load from hanging the run; the asserts below then show
		// which condition failed.
		for (int i = 0; i < 300 && (MainCanvas.loading || MainCanvas.screen.currentState != 2); i++)
			MainCanvas.frame();
		assertFalse(MainCanvas.loading);
		assertEquals(2, MainCanvas.screen.currentState);
		TestHarness.frames(30); // the entry script
	}

	/** Holds a direction for the given frames, then lets the step finish. */
	static void walk(int action, int frames) {
		// Codes come from getKeyCode, as the device decides which key stands for each action.
		int key = MainCanvas.instance.getKeyCode(action);
		MainCanvas.instance.keyPressed(key);
		TestHarness.frames(frames);
		MainCanvas.instance.keyReleased(key);
		TestHarness.frames(8);
	}

	static void continueAt(int travelMode, int x, int y) {
		GameState.pendingSaveId = 0;
		PartyData p = GameState.loadSaveData(0);
		p.travelMode = (short) travelMode;
		// Both positions get the tile, so the party starts there whichever travel mode is set.
		p.position[0] = p.flyingShipPosition[0] = x;
		p.position[1] = p.flyingShipPosition[1] = y;
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		// With record 3 holding a party, Continue is the second entry.
		TestHarness.press(MainCanvas.instance.getKeyCode(Canvas.DOWN));
		TestHarness.press(MainCanvas.instance.getKeyCode(Canvas.FIRE)); // Continue
		assertTrue(MainCanvas.screen instanceof BattleMenu);
		untilWalking();
	}

	@Test
	public void aNewGameReachesTheWorldMapAndAStepMovesTheParty() {
		TestHarness.press(MainCanvas.instance.getKeyCode(Canvas.FIRE)); // New game
		assertTrue(MainCanvas.screen instanceof BattleMenu);
		untilWalking();
		assertEquals(0, GameState.playerData.mapId);
		assertEquals(145, GameState.playerData.position[0]);
		walk(Canvas.RIGHT, 4);
		assertEquals(146, GameState.playerData.position[0]);
		assertEquals(141, GameState.playerData.position[1]);
	}

	@Test
	public void seaAndMountainsStopTheWalk() {
		continueAt(0, 132, 141); // grass, sea at x 131
		walk(Canvas.LEFT, 4);
		assertEquals(132, GameState.playerData.position[0]);
		walk(Canvas.RIGHT, 4);
		assertEquals(133, GameState.playerData.position[0]);
		continueAt(0, 145, 144); // a mountain at (145,145)
		walk(Canvas.DOWN, 4);
		assertEquals(144, GameState.playerData.position[1]);
	}

	@Test
	public void theWorldMapWrapsAtItsEdges() {
		continueAt(3, 0, 20); // the flying vehicle crosses any tile
		// From x 0 one step left lands on 255, so the map is 256 tiles wide.
		walk(Canvas.LEFT, 1); // one step a frame
		assertEquals(255, GameState.playerData.flyingShipPosition[0]);
	}
}
