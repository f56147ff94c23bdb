import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The party menu as the field opens it (new BattleCanvas, openPartyMenu, update) and runs it:
 * one update / commitState / drawContent per frame, keys given as MainCanvas key bits.
 * Main list entries: 0 items, 1 spells, 2 equipment, 3 status, 4 order, 5 options, 6 help, 7 save.
 */
public class BattleCanvasTest {
	private static final long OK = 1L << 14; // fire
	private static final long BACK = 1L << 19; // clear
	private static final long UP = 1L << 17, DOWN = 1L << 18, RIGHT = 1L << 16;
	private static final long KEY1 = 1L << 1, KEY3 = 1L << 3; // previous / next member

	private PartyData party;
	private short[][] savedWeapons, savedArmors;
	private char[][] savedItems, savedSpells;
	private int[] savedExp;
	private Animation[] panels = new Animation[4];
	private Animation statusIcons, badgeSprite, savedEffectPanel;

	private BattleCanvas menu;
	private Graphics screen;

	/** A panel of blank 8x8 frames with anims animations of steps steps each. */
	private static Animation panel(int anims, int steps) {
		Animation a = new Animation();
		a.frames = new short[64][];
		for (int i = 0; i < a.frames.length; i++)
			a.frames[i] = new short[] {0, 0, 8, 8, 0, 0};
		a.anims = new short[anims][steps][3];
		a.palette = new SpriteSheet();
		a.palette.paletteCount = 1;
		a.palette.width = 8;
		a.palette.height = 8;
		a.palette.images = new Image[] {Image.createImage(8, 8)};
		a.palette.currentPalette = 0;
		return a;
	}

	@Before
	public void setUp() throws Exception {
		// The shared statics are kept here so tearDown can put them back for other tests.
		TestHarness.start();
		party = GameState.playerData;
		savedWeapons = GameState.weaponTable;
		savedArmors = GameState.armorTable;
		savedItems = GameState.itemTable;
		savedSpells = GameState.spellTable;
		savedExp = GameState.expTable;
		for (int i = 0; i < 4; i++)
			panels[i] = GameState.panelCache[i];
		statusIcons = GameState.statusIcons;
		badgeSprite = GameState.badgeSprite;
		savedEffectPanel = GameState.effectPanel;

		GameState.playerData = new PartyData();
		for (int i = 0; i < 4; i++) {
			TileInfo u = GameState.playerData.units[i];
			u.nameChars = ("Hero" + i).toCharArray();
			u.maxHitPoints = 100;
			// 10 of 100 HP leaves room for a 30 HP heal to show.
			u.hitPoints = 10;
			u.memberLevel = 1; // level
			u.strengthStat = 10; // attack 5 unarmed
			u.menuSpriteSlot = i; // menu sprite in panel slot i
			GameState.panelCache[i] = panel(43, 2); // member animations go up to 42
		}
		GameState.playerData.mapId = 0;
		GameState.playerData.gold = 1234;
		GameState.playerData.playSeconds = 3600;
		GameState.playerData.stepCount = 77;
		GameState.weaponTable = new short[41][5];
		GameState.armorTable = new short[41][5];
		GameState.expTable = new int[49];
		GameState.itemTable = new char[106][3];
		for (int i = 0; i < 106; i++)
			GameState.itemTable[i][2] = (char) (i >= 7 && i <= 88 ? 1 : 255); // equipment has an icon
		GameState.spellTable = new char[94][11];
		// the UI panels that the boot does not load yet
		if (GameState.statusIcons == null)
			GameState.statusIcons = panel(1, 1);
		if (GameState.badgeSprite == null)
			GameState.badgeSprite = panel(1, 1);
		// -1 means no slot is marked; marking slot 0 sets it to 0.
		GameState.markedSlot = -1;
		screen = Image.createImage(240, 320).getGraphics();

		// as the field opens the menu (field state 21)
		menu = new BattleCanvas();
		// Opened the way the field opens it; after one frame the main list is state 0.
		menu.clearMenus();
		menu.openPartyMenu();
		menu.update();
		frame(0);
		assertEquals(0, menu.currentState);
	}

	@After
	public void tearDown() {
		GameState.playerData = party;
		GameState.weaponTable = savedWeapons;
		GameState.armorTable = savedArmors;
		GameState.itemTable = savedItems;
		GameState.spellTable = savedSpells;
		GameState.expTable = savedExp;
		for (int i = 0; i < 4; i++)
			GameState.panelCache[i] = panels[i];
		GameState.statusIcons = statusIcons;
		GameState.badgeSprite = badgeSprite;
		GameState.effectPanel = savedEffectPanel;
		// Frees slot 23, which effect() filled.
		GameState.releasePanel(23);
		GameState.saveSaveData(null, 3);
		// Ends the loading that save and quit starts.
		MainCanvas.finishLoading();
	}

	/** One frame with keys down: the menu's own step, the state change and the paint. */
	private int frame(long keys) {
		// Keys count as pressed and held for this update only and are cleared afterwards, so the
		// next frame sees no key.
		MainCanvas.pressedKeys = keys;
		MainCanvas.heldKeys = keys;
		int r = menu.update();
		// State changes made in update take effect here, so currentState is read after this call.
		menu.commitState();
		menu.drawContent(screen);
		MainCanvas.frameCounter++;
		MainCanvas.pressedKeys = 0;
		MainCanvas.heldKeys = 0;
		return r;
	}

	/** A key pressed for one frame, then a frame with no key; returns the first code other than 0. */
	private int press(long keys) {
		PagedGrid.lastKeyTime = 0; // a person's presses are more than 300 ms apart
		int r = frame(keys);
		int r2 = frame(0);
		// Codes from the key frame win over those from the idle frame.
		return r != 0 ? r : r2;
	}

	/** The effect animation of "mg" entries 2n/2n+1 as loadEffectAnimation(n) finds it in panel slot 23. */
	private static void effect(int n, int steps) {
		GameState.panelCache[23] = panel(1, steps);
		GameState.panelFrameEntries[23] = 2 * n;
		GameState.panelImageEntries[23] = 2 * n + 1;
		GameState.panelTags[23] = "mg";
	}

	@Test
	public void aPotionRestoresHpOnTheChosenMemberAndIsUsedUp() {
		short[][] items = GameState.playerData.itemSlots;
		items[0][0] = 1;
		items[0][1] = 2;
		char[] potion = GameState.spellTable[91]; // item 1: one member, restore 30 HP
		potion[1] = 16;
		potion[2] = 30;
		potion[4] = 7;
		// Column 5 names the effect animation, 4 here to match effect(4, 3).
		potion[5] = 4;
		effect(4, 3);
		TileInfo hero = GameState.playerData.units[0];
		press(OK); // items
		assertEquals(12, menu.currentState);
		press(OK); // use
		assertEquals(1, menu.currentState);
		press(OK); // mark slot 0
		assertEquals(0, GameState.markedSlot);
		press(OK); // the marked slot again: use it
		assertEquals(22, menu.currentState);
		press(OK); // on member 0
		// The state leaves 22 while the effect plays; up to 20 frames for it to return.
		for (int i = 0; i < 20 && menu.currentState != 22; i++)
			frame(0);
		assertEquals(22, menu.currentState);
		// Starting from 10 HP, the result is 40 to 69.
		assertTrue(hero.hitPoints >= 40 && hero.hitPoints < 70); // 30 + up to 29
		assertEquals(1, items[0][1]);

		hero.hitPoints = hero.maxHitPoints; // a member at full HP is refused
		press(OK);
		assertEquals(22, menu.currentState);
		press(DOWN); // member 1 takes the last one
		press(OK);
		// The last potion returns to the item list (state 1).
		for (int i = 0; i < 20 && menu.currentState != 1; i++)
			frame(0);
		assertEquals(1, menu.currentState);
		assertTrue(GameState.playerData.units[1].hitPoints >= 40);
		// The emptied slot is freed: id and count both 0.
		assertEquals(0, items[0][0]);
		assertEquals(0, items[0][1]);
	}

	@Test
	public void aSpellUsesAChargeAndHealsTheTarget() {
		TileInfo hero = GameState.playerData.units[0];
		hero.knownSpells[0][0] = 1; // spell 1, level 1
		hero.spellCharges[0] = 2;
		hero.maxSpellCharges[0] = 2;
		char[] heal = GameState.spellTable[1];
		heal[1] = 16;
		heal[2] = 30;
		heal[4] = 7;
		// Column 5 is 3 to match effect(3, 3).
		heal[5] = 3;
		effect(3, 3);
		press(DOWN); // spells
		press(OK);
		assertEquals(10, menu.currentState);
		press(OK); // member 0
		assertEquals(14, menu.currentState);
		press(OK); // use
		assertEquals(2, menu.currentState);
		press(OK); // spell 1
		assertEquals(16, menu.currentState);
		press(OK); // on member 0
		for (int i = 0; i < 20 && menu.currentState != 16; i++)
			frame(0);
		assertEquals(16, menu.currentState); // a charge is left: pick the next target
		assertEquals(1, hero.spellCharges[0]);
		assertTrue(hero.hitPoints >= 40);
		press(BACK);
		assertEquals(2, menu.currentState);
		// Two more backs lead from the spell list through the member menu (14) to member choice
		// (10).
		press(BACK);
		press(BACK);
		assertEquals(10, menu.currentState);
	}

	@Test
	public void bestEquipmentTakesTheStrongestItemsTheClassMayWear() {
		short[][] items = GameState.playerData.itemSlots;
		items[0][0] = 10; // weapon, weaponTable row 3
		items[0][1] = 1;
		items[1][0] = 12; // a stronger weapon for another class, row 5
		items[1][1] = 1;
		items[2][0] = 50; // slot 3 armour, armorTable row 2
		items[2][1] = 1;
		// Column 2 says which class may wear it (1 for class 0, 2 shuts hero 0 out) and column 3
		// is the attack.
		GameState.weaponTable[3][2] = 1; // class 0
		GameState.weaponTable[3][3] = 20;
		GameState.weaponTable[5][2] = 2;
		GameState.weaponTable[5][3] = 50;
		// Column 0 is the class and column 1 the defence, which getDefence reports as 5.
		GameState.armorTable[2][0] = 1;
		GameState.armorTable[2][1] = 5;
		press(DOWN);
		press(DOWN); // equipment
		press(OK);
		assertEquals(10, menu.currentState);
		press(OK); // member 0
		assertEquals(3, menu.currentState);
		press(RIGHT); // best
		press(OK);
		TileInfo hero = GameState.playerData.units[0];
		assertEquals(3, hero.weaponIndex);
		assertEquals(2, hero.armorIndex);
		// Equipped items leave the bag; the weapon hero 0 may not wear stays.
		assertEquals(0, items[0][1]);
		assertEquals(1, items[1][1]);
		assertEquals(0, items[2][1]);
		assertEquals(25, GameState.getAttack(0)); // 5 unarmed + 20
		assertEquals(5, GameState.getDefence(0));
		press(BACK);
		assertEquals(10, menu.currentState);
	}

	@Test
	public void sortOrdersItemsByIdWithEmptySlotsLast() {
		short[][] items = GameState.playerData.itemSlots;
		items[0][0] = 5;
		items[0][1] = 1;
		items[2][0] = 2;
		items[2][1] = 3;
		items[3][0] = 1;
		items[3][1] = 4;
		press(OK); // items
		press(RIGHT); // sort
		press(OK);
		assertEquals(12, menu.currentState);
		assertArrayEquals(new short[] {1, 4}, items[0]);
		assertArrayEquals(new short[] {2, 3}, items[1]);
		assertArrayEquals(new short[] {5, 1}, items[2]);
		assertArrayEquals(new short[] {0, 0}, items[3]);
		assertArrayEquals(new short[] {0, 0}, items[items.length - 1]);
	}

	@Test
	public void orderSwapsTwoMembersAfterTheSlide() {
		TileInfo first = GameState.playerData.units[0], second = GameState.playerData.units[1];
		for (int i = 0; i < 4; i++)
			press(DOWN); // order
		press(OK);
		assertEquals(10, menu.currentState);
		press(OK); // member 0
		assertEquals(5, menu.currentState);
		press(DOWN);
		press(OK); // member 1
		assertEquals(11, menu.currentState);
		// The slide runs in state 11; up to 30 frames for it to finish.
		for (int i = 0; i < 30 && menu.currentState == 11; i++)
			frame(0);
		assertEquals(10, menu.currentState);
		// The objects themselves change places, not copies.
		assertSame(second, GameState.playerData.units[0]);
		assertSame(first, GameState.playerData.units[1]);
	}

	@Test
	public void saveAndQuitWritesResumeRecordThree() {
		GameState.playerData.itemSlots[0][0] = 3;
		GameState.playerData.itemSlots[0][1] = 9;
		GameState.playerData.storyFlags[45] = true;
		GameState.playerData.units[2].experiencePoints = 321;
		for (int i = 0; i < 7; i++)
			press(DOWN); // save & quit
		press(OK);
		assertEquals(25, menu.currentState);
		assertEquals(1, GameState.dialogChoice); // No preselected
		press(BACK);
		assertEquals(0, menu.currentState);
		press(OK);
		assertEquals(25, menu.currentState);
		press(UP); // Yes
		assertEquals(0, GameState.dialogChoice);
		// Confirming the save makes update return 4 and starts the loading.
		assertEquals(4, press(OK));
		assertTrue(MainCanvas.loading);
		GameState.blobLoaded[3] = false; // read the record, not the cache
		PartyData saved = GameState.loadSaveData(3);
		assertEquals(1234, saved.gold);
		assertEquals(3600, saved.playSeconds);
		assertEquals(77, saved.stepCount);
		assertEquals(0, saved.mapId);
		assertEquals("Hero2", new String(saved.units[2].nameChars));
		assertEquals(321, saved.units[2].experiencePoints);
		// HP are saved as they stand, not refilled.
		assertEquals(10, saved.units[2].hitPoints);
		assertArrayEquals(new short[] {3, 9}, saved.itemSlots[0]);
		assertTrue(saved.storyFlags[45]);
	}

	@Test
	public void theOtherScreensOpenAndCloseAndBackClosesTheMenu() {
		TileInfo hero = GameState.playerData.units[0];
		hero.statusBits = 4; // poisoned: the status icon blinks
		hero.weaponIndex = 1;
		GameState.playerData.itemSlots[0][0] = 10;
		GameState.playerData.itemSlots[0][1] = 1;
		GameState.playerData.keyItemSlots[0] = 99;
		// status, keys 1 and 3 change the member
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(OK);
		press(OK);
		assertEquals(4, menu.currentState);
		press(KEY3);
		press(KEY1);
		press(BACK);
		assertEquals(10, menu.currentState);
		press(BACK);
		assertEquals(0, menu.currentState);
		// help: topics, a page, back
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(OK);
		assertEquals(27, menu.currentState);
		press(OK);
		assertEquals(28, menu.currentState);
		press(BACK);
		press(BACK);
		assertEquals(0, menu.currentState);
		// an item's details, then the key items
		for (int i = 0; i < 6; i++)
			press(UP);
		// Item 10 is a weapon: choosing the marked slot again opens its details (13).
		press(OK);
		press(OK);
		press(OK);
		press(OK);
		assertEquals(13, menu.currentState);
		press(BACK);
		assertEquals(1, menu.currentState);
		press(BACK);
		assertEquals(12, menu.currentState);
		// Two rights pass sort and reach the key items.
		press(RIGHT);
		press(RIGHT);
		press(OK);
		assertEquals(21, menu.currentState);
		press(OK);
		press(OK); // key item 99 only works on map 3
		// Flag 40 stays clear because the party is on map 0.
		assertFalse(GameState.playerData.storyFlags[40]);
		press(BACK); // unmark
		press(BACK);
		assertEquals(12, menu.currentState);
		press(BACK);
		assertEquals(0, menu.currentState);
		// BACK on the main list closes the menu, and update returns 1.
		assertEquals(1, press(BACK));
	}
}
