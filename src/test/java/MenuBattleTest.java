import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * From the title through the field: the party menu on the menu key (job 8), random fights and a
 * lost one (job 9), pausing, resuming and exiting the MIDlet (job 11).
 */
public class MenuBattleTest {
	private static final int MENU = -7; // the right soft key, as BACK opens the menu on the field

	private final int[] options = new int[GameState.optionValues.length];
	private final byte[] encounters = new byte[8];
	private int slot;
	private PartyData slotParty;
	private Graphics view;

	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		System.arraycopy(GameState.optionValues, 0, options, 0, options.length);
		// Zone 36's row holds eight group ids, which one test overwrites.
		System.arraycopy(GameState.encounterTable, 36 * 8, encounters, 0, 8);
		slot = GameState.lastSaveSlot;
		// The last slot's party is written back in tearDown, because tests here save over that
		// slot.
		slotParty = GameState.loadSaveData(slot);
		view = Image.createImage(240, 320).getGraphics();
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@After
	public void tearDown() {
		// destroyApp stops the loop, so a new GameLoop thread lets later tests run frames again.
		if (MainCanvas.gameLoop != null && !MainCanvas.gameLoop.running) { // the exit stopped it
			MainCanvas.gameLoop = new GameLoop(MainCanvas.instance);
			new Thread(MainCanvas.gameLoop).start();
		}
		MainCanvas.paused = false;
		MainCanvas.heldKeys = 0;
		System.arraycopy(options, 0, GameState.optionValues, 0, options.length);
		// Rebuilds the toggles from the restored audio option: label 284 turns both on, 282 music
		// only, 283 sound only.
		int label = GameState.optionLabels[3][1 + options[3] * 2];
		GameState.musicToggle = label == 284 || label == 282;
		GameState.soundToggle = label == 284 || label == 283;
		MainCanvas.setAudio(GameState.musicToggle, GameState.soundToggle);
		MainCanvas.setVibration(options[4] == 1);
		// Saved so the hot-key changes don't outlast the test.
		GameState.saveOptions();
		System.arraycopy(encounters, 0, GameState.encounterTable, 36 * 8, 8);
		// A slot whose first member has no max HP held no party, so it is emptied.
		GameState.saveSaveData(slotParty.units[0].maxHitPoints != 0 ? slotParty : null, slot);
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
		MainCanvas.finishLoading();
	}

	private static int code(int action) {
		return MainCanvas.instance.getKeyCode(action);
	}

	/** A key as a person presses it, a while after the last: a menu that just opened takes it. */
	private void key(int keyCode) {
		// One frame first puts time between this key and the one before it.
		MainCanvas.frame();
		TestHarness.press(keyCode);
		if (MainCanvas.screen != null) // the host's paint swallows faults: paint here too
			MainCanvas.screen.drawContent(view);
	}

	private void ok() {
		key(code(Canvas.FIRE));
	}

	private void down(int n) {
		for (int i = 0; i < n; i++)
			key(code(Canvas.DOWN));
	}

	private void openMenu() {
		key(MENU);
		TestHarness.frames(2); // field states 7 -> 21 -> 8
		assertEquals(8, TestHarness.field().currentState);
		assertEquals(0, TestHarness.field().partyMenu.currentState);
	}

	/** Spells: member 3 (Dee knows 51 at level 5 and 22 at level 6), use, the spell's row. */
	private void cast(int row) {
		openMenu();
		down(1);
		ok();
		down(3);
		ok();
		ok();
		assertEquals(2, TestHarness.field().partyMenu.currentState);
		down(row);
		ok();
	}

	/** Walks to and fro until a random fight starts, which the field loads (states 3, 50, 4, 51, 5). */
	private void walkIntoAFight() {
		// Right and left in turn keep the party near its start, and the 300 steps bound the wait.
		for (int step = 0; step < 300 && TestHarness.field().currentState == 2; step++)
			FieldTest.walk(step % 2 == 0 ? Canvas.RIGHT : Canvas.LEFT, 4);
		for (int i = 0; i < 20 && TestHarness.field().currentState != 5; i++)
			MainCanvas.frame();
		assertEquals(5, TestHarness.field().currentState);
		assertFalse(MainCanvas.loading);
	}

	/** OK on every command and message until the fight has an end (1 won, 2 lost). */
	private static void fight() {
		// Stops when the title replaces the field after a lost fight, or when the field leaves
		// state 5.
		for (int i = 0; i < 1000 && MainCanvas.screen != null && TestHarness.field().currentState == 5; i++)
			TestHarness.press(code(Canvas.FIRE));
	}

	@Test
	public void theMenuKeyOpensThePartyMenuOnTheFieldAndSaveAndQuitGoesOnFromThere() {
		FieldTest.continueAt(0, 145, 141);
		FieldTest.walk(Canvas.RIGHT, 4);
		TileInfo ash = GameState.playerData.units[0];
		ash.hitPoints = 1;
		openMenu();
		ok(); // items
		ok(); // use
		ok(); // mark the potions
		ok(); // use them
		ok(); // on Ash
		for (int i = 0; i < 20 && TestHarness.field().partyMenu.currentState != 22; i++)
			MainCanvas.frame();
		assertTrue(ash.hitPoints > 1);
		// Item 1, with one of the five used.
		assertArrayEquals(new short[] {1, 4}, GameState.playerData.itemSlots[0]);

		// the hot keys work in the menu and tell their new setting in a toast
		int audio = GameState.optionValues[3], vibration = GameState.optionValues[4];
		key(Canvas.KEY_POUND);
		// The pound key steps the audio option through its four values.
		assertEquals((audio + 1) % 4, GameState.optionValues[3]);
		assertTrue(new String(GameState.toastText).startsWith(GameState.getText(GameState.optionLabels[3][0])));
		key(Canvas.KEY_STAR);
		// The star key flips vibration between 0 and 1.
		assertEquals(1 - vibration, GameState.optionValues[4]);
		assertTrue(new String(GameState.toastText).startsWith(GameState.getText(GameState.optionLabels[4][0])));

		key(MENU); // the target list
		key(MENU); // the item list
		key(MENU); // the item header
		key(MENU); // the main list: close
		TestHarness.frames(2);
		assertEquals(2, TestHarness.field().currentState);
		assertNull(TestHarness.field().partyMenu);
		FieldTest.walk(Canvas.RIGHT, 4);
		// One step past the 146 reached before the menu opened.
		assertEquals(147, GameState.playerData.position[0]);

		openMenu();
		down(7); // save & quit
		ok();
		key(code(Canvas.UP)); // yes
		ok();
		TestHarness.frames(2);
		assertNull(MainCanvas.screen);
		assertFalse(MainCanvas.loading);
		key(code(Canvas.DOWN));
		ok(); // Continue
		FieldTest.untilWalking();
		assertEquals(0, GameState.playerData.mapId);
		assertEquals(147, GameState.playerData.position[0]);
		// The save kept the four potions left.
		assertEquals(4, GameState.playerData.itemSlots[0][1]);
	}

	@Test
	public void aRestItemOnTheWorldMapRestsAndOpensTheSavePrompt() {
		FieldTest.continueAt(0, 145, 141);
		GameState.playerData.itemSlots[0][0] = 4;
		GameState.playerData.itemSlots[0][1] = 1;
		GameState.playerData.units[0].hitPoints = 1;
		openMenu();
		ok();
		ok();
		ok();
		ok(); // item 4: the menu returns 5
		assertEquals(1, TestHarness.field().currentState);
		assertEquals(31, GameState.playerData.units[0].hitPoints); // restoreParty(1): +30 HP
		assertEquals(0, GameState.playerData.itemSlots[0][1]);
		for (int i = 0; i < 60 && TestHarness.field().innState != 4; i++)
			MainCanvas.frame();
		assertEquals(4, TestHarness.field().innState); // the slot screen
		ok(); // the preselected slot
		key(code(Canvas.UP)); // yes
		ok();
		MainCanvas.frame();
		assertEquals(7, TestHarness.field().innState);
		// Forces a read of the record the rest just saved.
		GameState.blobLoaded[slot] = false;
		assertEquals(31, GameState.loadSaveData(slot).units[0].hitPoints);
		key(MENU);
		key(MENU);
		TestHarness.frames(20); // the curtain opens
		// restStep back at 0 ends the rest, so walking works again.
		assertEquals(0, TestHarness.field().restStep);
		FieldTest.walk(Canvas.RIGHT, 4);
		assertEquals(146, GameState.playerData.position[0]);
	}

	@Test
	public void theWarpSpellsTakeThePartyBackAFloorAndOutOfTheCave() {
		// on the cave's lower floor, come down the stairs at (14,4) of floor 1
		GameState.pendingSaveId = 0;
		PartyData p = GameState.loadSaveData(0);
		p.mapId = 28;
		p.localPosition[0] = p.localPosition[1] = 2;
		p.position[0] = 167;
		p.position[1] = 138;
		p.warpHistoryTop = 3; // the warp history: map, x, y, layer
		p.warpHistory[0] = 2;
		p.warpHistory[1] = 14;
		p.warpHistory[2] = 4;
		p.warpHistory[3] = 0;
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		key(code(Canvas.DOWN));
		ok(); // Continue
		FieldTest.untilWalking();
		cast(4); // spell 51: the menu returns 2
		TestHarness.frames(80);
		assertEquals(2, GameState.playerData.mapId);
		assertEquals(14, GameState.playerData.localPosition[0]);
		assertEquals(4, GameState.playerData.localPosition[1]);
		assertEquals(0, GameState.playerData.units[3].spellCharges[4]);
		cast(5); // spell 22: the menu returns 3
		TestHarness.frames(80);
		assertEquals(0, GameState.playerData.mapId);
		assertEquals(167, GameState.playerData.position[0]);
		assertEquals(138, GameState.playerData.position[1]);
		// The charge is restored so the refusal below comes from the world map, not from a spent
		// spell.
		GameState.playerData.units[3].spellCharges[5] = 1;
		cast(5); // not on the world map
		assertEquals(2, TestHarness.field().partyMenu.currentState);
	}

	@Test
	public void theKeyItemOnTheIsletCallsTheFlyingVehicleThere() {
		FieldTest.continueAt(0, 215, 229);
		// The vehicle is moved away so the check below shows the item brought it to the party.
		GameState.playerData.flyingShipPosition[0] = GameState.playerData.flyingShipPosition[1] = 0;
		GameState.playerData.keyItemSlots[0] = 100;
		openMenu();
		ok(); // items
		key(code(Canvas.RIGHT));
		key(code(Canvas.RIGHT));
		ok(); // key items
		ok();
		ok(); // key item 100: flag 44, the menu closes
		assertTrue(GameState.playerData.storyFlags[44]);
		TestHarness.frames(5); // world script 34
		assertTrue(GameState.playerData.storyFlags[26]);
		assertEquals(215, GameState.playerData.flyingShipPosition[0]);
		assertEquals(229, GameState.playerData.flyingShipPosition[1]);
	}

	@Test
	public void aRandomFightInTheForestIsFoughtOnItsGroundAndTheMapComesBack() {
		FieldTest.continueAt(0, 141, 133); // forest, tiles 15-23: terrain 1
		for (TileInfo u : GameState.playerData.units)
			u.hitPoints = u.maxHitPoints = 999;
		int gold = GameState.playerData.gold;
		walkIntoAFight();
		Image fight = Image.createImage(240, 320);
		TestHarness.field().battleScreen.drawContent(fight.getGraphics());
		int[] pixel = new int[1];
		fight.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// A pixel near the corner shows the backdrop.
		assertEquals(0x204818, pixel[0] & 0xFFFFFF); // the forest backdrop
		fight();
		TestHarness.frames(4); // field states 24 -> 6 -> 2
		assertEquals(2, TestHarness.field().currentState);
		TestHarness.frames(25); // the curtain opens, then the soft key is back
		assertEquals(136, GameState.rightKeyLabel);
		assertFalse(MainCanvas.loading);
		// The won fight paid gold.
		assertTrue(GameState.playerData.gold > gold);
		assertEquals(133, GameState.playerData.position[1]);
		FieldTest.walk(Canvas.DOWN, 4);
		assertEquals(134, GameState.playerData.position[1]);
	}

	@Test
	public void theZonesFightsComeFromItsRowOfTheEncounterTableAndALostFightEndsAtTheTitle() {
		FieldTest.continueAt(0, 140, 141); // grass in zone (140-1)/32 + 141/32*8 = 36
		for (int i = 0; i < 8; i++)
			GameState.encounterTable[36 * 8 + i] = 123; // the group that wipes the party
		walkIntoAFight();
		fight();
		TestHarness.frames(2); // field state 17 returns 1
		assertNull(MainCanvas.screen);
		assertFalse(MainCanvas.loading);
		for (int i = 0; i < 4; i++)
			assertEquals(1, GameState.playerData.units[i].statusBits & 1);
		key(code(Canvas.DOWN));
		ok(); // Continue: the party as record 3 holds it
		FieldTest.untilWalking();
		// The fallen marks came only from the fight; record 3 was not rewritten.
		assertEquals(0, GameState.playerData.units[0].statusBits & 1);
	}

	@Test
	public void pausingMidWalkStopsTheGameUntilItIsShownAgainAndExitStopsItsThreads() throws Exception {
		FieldTest.continueAt(0, 140, 141);
		int right = code(Canvas.RIGHT);
		// Pressed but never released.
		MainCanvas.instance.keyPressed(right);
		TestHarness.frames(2);
		MIDletBridge.getMIDletAccess(MainCanvas.midlet).pauseApp();
		TestHarness.frames(60); // the key is let go while the MIDlet is paused: no release comes
		assertEquals(140, GameState.playerData.position[0]);
		// A step had begun before the pause.
		assertTrue(TestHarness.field().moveProgress > 0);
		MIDletBridge.getMIDletAccess(MainCanvas.midlet).startApp();
		TestHarness.frames(30);
		assertEquals(141, GameState.playerData.position[0]); // the step in progress, no more
		assertEquals(2, TestHarness.field().currentState);

		((GameMIDlet) MainCanvas.midlet).destroyApp(true);
		// destroyApp stops both the canvas and its loop thread; tearDown starts a new loop.
		assertFalse(MainCanvas.running);
		assertFalse(MainCanvas.gameLoop.running);
	}
}
