import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The town's inn, temple and shops (script ops 9 and 8), talked to from the square in front of each. */
public class InnShopTest {
	private static final int BACK = -7; // the right soft key
	private int lastSaveSlot;
	private char spellMask;

	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		// Tests here change the last save slot and spell 2's mask; tearDown puts both back.
		lastSaveSlot = GameState.lastSaveSlot;
		spellMask = GameState.spellTable[2][9];
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	@After
	public void tearDown() {
		GameState.spellTable[2][9] = spellMask;
		GameState.lastSaveSlot = lastSaveSlot;
		// The inn test saves to slot 2, which is record 1.
		GameState.saveSaveData(null, 1);
		GameState.saveSaveData(null, 3);
		MainCanvas.showTitle();
	}

	/** Continue with the new party standing on tile (x, y) of the town, facing up. */
	private static BattleMenu inTown(int x, int y) {
		GameState.pendingSaveId = 0;
		PartyData p = GameState.loadSaveData(0);
		p.mapId = 1;
		p.localPosition[0] = x; // local maps keep the position here
		p.localPosition[1] = y;
		p.localPosition[2] = 2;
		GameState.saveSaveData(p, 3);
		MainCanvas.showTitle();
		TestHarness.pressAction(Canvas.DOWN);
		TestHarness.pressAction(Canvas.FIRE); // Continue
		FieldTest.untilWalking();
		return (BattleMenu) MainCanvas.screen;
	}

	/** The examine key on the person in front; their script opens its screen over the next frames. */
	private static void talk() {
		TestHarness.pressAction(Canvas.FIRE);
		// Three frames let the person's script open its screen.
		TestHarness.frames(3);
	}

	private static TileInfo member(int i) {
		return GameState.playerData.units[i];
	}

	@Test
	public void theInnRestsThePartyAndTheSlotItSavesLoadsFromTheTitle() {
		BattleMenu field = inTown(5, 4); // the inn keeper stands at (5,3)
		// These are set after Continue, because Continue reloads the party from record 3.
		member(0).hitPoints = 1;
		member(2).spellCharges[0] = 0;
		member(1).statusBits = 1; // fallen
		member(1).hitPoints = 0;
		talk();
		assertEquals(9, field.scriptCommand);
		TestHarness.pressAction(Canvas.FIRE); // Stay
		TestHarness.pressAction(Canvas.FIRE); // Yes
		// The new party's 500 gold, less one night at 30.
		assertEquals(470, GameState.playerData.gold);
		assertEquals(member(0).maxHitPoints, member(0).hitPoints);
		assertEquals(member(2).maxSpellCharges[0], member(2).spellCharges[0]);
		assertEquals(0, member(1).hitPoints); // a fallen member is not rested
		TestHarness.frames(45); // the closing border, then the slots
		assertEquals(4, field.innState);
		TestHarness.pressAction(Canvas.RIGHT); // slot 2
		TestHarness.pressAction(Canvas.FIRE);
		TestHarness.pressAction(Canvas.UP); // Yes
		TestHarness.pressAction(Canvas.FIRE);
		// Two BACKs: out of the slot screen, then out of the inn.
		TestHarness.press(BACK);
		TestHarness.press(BACK);
		assertEquals(12, field.innState);
		assertEquals(0, field.screenMode); // the field again

		GameState.blobLoaded[1] = false; // read the record, not the cache
		MainCanvas.showTitle();
		// DOWN once for each entry past the first reaches Load, the last entry, whether or not
		// Continue is listed.
		for (int i = 1; i < MainCanvas.titleEntries.length; i++)
			TestHarness.pressAction(Canvas.DOWN); // Load
		TestHarness.pressAction(Canvas.FIRE);
		// Slot 2, where the inn saved.
		TestHarness.pressAction(Canvas.RIGHT);
		TestHarness.pressAction(Canvas.FIRE);
		FieldTest.untilWalking();
		assertEquals(1, GameState.playerData.mapId);
		assertEquals(5, GameState.playerData.localPosition[0]);
		assertEquals(4, GameState.playerData.localPosition[1]);
		assertEquals(470, GameState.playerData.gold);
		assertEquals(member(0).maxHitPoints, member(0).hitPoints);
	}

	@Test
	public void withoutTheGoldTheInnKeeperRefuses() {
		BattleMenu field = inTown(5, 4);
		GameState.playerData.gold = 29; // one night is 30
		talk();
		TestHarness.pressAction(Canvas.FIRE); // Stay
		assertEquals(1, field.innState);
		assertEquals(10, field.messageId); // not enough gold
		// The refusal charges nothing.
		assertEquals(29, GameState.playerData.gold);
	}

	@Test
	public void theTempleRaisesTheChosenMemberAndOpensOnTheFirstFallenOneNextTime() {
		BattleMenu field = inTown(25, 13); // the priest stands at (25,12)
		member(1).statusBits = 1;
		member(1).hitPoints = 0;
		member(2).statusBits = 1;
		member(2).hitPoints = 0;
		talk();
		assertEquals(10, field.innState);
		TestHarness.pressAction(Canvas.RIGHT); // the second fallen member
		TestHarness.press(BACK);
		TestHarness.frames(30); // the curtain opens
		member(2).statusBits = 0; // raised some other way meanwhile
		FieldTest.walk(Canvas.UP, 4); // face the priest again
		talk();
		// With member 2 already raised, the list opens on member 1, the first fallen one.
		TestHarness.pressAction(Canvas.FIRE); // this member
		TestHarness.pressAction(Canvas.FIRE); // Yes
		TestHarness.frames(10); // the raise animation
		assertEquals(0, member(1).statusBits);
		assertEquals(1, member(1).hitPoints);
		// 500 less 100 for the raise.
		assertEquals(400, GameState.playerData.gold);
		assertEquals(10, field.innState); // back at the (now empty) list
	}

	@Test
	public void theItemShopBuysAndSellsInQuantities() {
		BattleMenu field = inTown(14, 4); // the item seller stands at (14,3)
		talk();
		assertEquals(8, field.scriptCommand);
		TestHarness.pressAction(Canvas.FIRE); // Buy
		TestHarness.pressAction(Canvas.FIRE); // Herb, 50
		TestHarness.pressAction(Canvas.RIGHT); // 2
		TestHarness.pressAction(Canvas.FIRE);
		// The new party holds 5 Herbs in slot 0, so 5 + 2 = 7, paid as 2 × 50.
		assertEquals(7, GameState.playerData.itemSlots[0][1]);
		assertEquals(400, GameState.playerData.gold);
		TestHarness.frames(20); // the message holds the list
		TestHarness.press(BACK);
		TestHarness.pressAction(Canvas.DOWN);
		TestHarness.pressAction(Canvas.FIRE); // Sell
		TestHarness.pressAction(Canvas.FIRE); // the Herbs
		TestHarness.pressAction(Canvas.UP); // +10, at most the 7 held
		TestHarness.pressAction(Canvas.FIRE);
		assertEquals(0, GameState.playerData.itemSlots[0][1]);
		// They sell at 25 each, half the buying price.
		assertEquals(400 + 7 * 25, GameState.playerData.gold);
		TestHarness.frames(20);
		TestHarness.press(BACK);
		TestHarness.press(BACK);
		TestHarness.frames(30); // the curtain opens
		FieldTest.walk(Canvas.DOWN, 4); // the party walks again
		// One step down from row 4 shows the shop has let the party go.
		assertEquals(5, GameState.playerData.localPosition[1]);
	}

	@Test
	public void theQuantityStopsAtTheGoldAndAtNinetyNine() {
		BattleMenu field = inTown(14, 4);
		GameState.playerData.gold = 120;
		talk();
		TestHarness.pressAction(Canvas.FIRE);
		TestHarness.pressAction(Canvas.FIRE);
		TestHarness.pressAction(Canvas.UP); // 11 wanted, 2 paid for
		assertEquals(2, field.tradeCount);
		TestHarness.press(BACK);
		GameState.playerData.gold = 5000;
		// With 95 held, 4 more reach the cap of 99.
		GameState.playerData.itemSlots[0][1] = 95;
		TestHarness.pressAction(Canvas.FIRE);
		TestHarness.pressAction(Canvas.UP);
		assertEquals(4, field.tradeCount);
		TestHarness.pressAction(Canvas.FIRE);
		assertEquals(99, GameState.playerData.itemSlots[0][1]);
		TestHarness.frames(21);
		TestHarness.pressAction(Canvas.FIRE); // a full stack is refused
		assertEquals(2, field.commandStep);
		assertEquals(3, field.messageId);
		// 5000 less 4 × 50. The refused buy took nothing.
		assertEquals(4800, GameState.playerData.gold);
	}

	@Test
	public void aSaleStopsTheGoldAt999999() {
		inTown(14, 4);
		GameState.playerData.gold = 999990;
		talk();
		TestHarness.pressAction(Canvas.DOWN);
		TestHarness.pressAction(Canvas.FIRE); // Sell
		TestHarness.pressAction(Canvas.FIRE);
		TestHarness.pressAction(Canvas.FIRE); // one Herb, 25
		// 999990 + 25 stops at 999999.
		assertEquals(999999, GameState.playerData.gold);
	}

	@Test
	public void theSpellShopTeachesOnlyAMemberWhoCanLearnTheSpell() {
		BattleMenu field = inTown(19, 13); // the black magic seller stands at (19,12)
		GameState.spellTable[2][9] = (char) ~member(0).getClassMask(); // not for Ash's class
		member(1).knownSpells[0][0] = 1; // Bex's first spell level is full
		member(1).knownSpells[0][1] = 3;
		member(1).knownSpells[0][2] = 4;
		talk();
		assertEquals(6, field.commandStep);
		TestHarness.pressAction(Canvas.FIRE); // Learn
		int[] message = {14, 13, 12, 15}; // per member: class, level full, learned, already known
		for (int i = 0; i < 4; i++) {
			TestHarness.pressAction(Canvas.FIRE); // Spark, 100
			for (int k = 0; k < i; k++)
				TestHarness.pressAction(Canvas.RIGHT);
			TestHarness.pressAction(Canvas.FIRE);
			assertEquals(message[i], field.messageId);
			TestHarness.frames(11);
		}
		// Only member 2 learned spell 2, at index 1 of the first spell level.
		assertEquals(2, member(2).knownSpells[0][1]);
		assertEquals(0, member(0).knownSpells[0][0]);
		assertEquals(400, GameState.playerData.gold); // paid once
	}

	@Test
	public void theKeyItemSellerSellsOneThenOpensOnItsSecondList() {
		BattleMenu field = inTown(21, 13); // the key-item seller stands at (21,12)
		talk();
		TestHarness.pressAction(Canvas.FIRE); // Buy
		TestHarness.pressAction(Canvas.FIRE); // item 104, 500
		TestHarness.pressAction(Canvas.RIGHT);
		assertEquals(1, field.tradeCount); // one only before flag 10
		TestHarness.pressAction(Canvas.FIRE);
		// 500 - 500 spends the whole purse.
		assertEquals(0, GameState.playerData.gold);
		assertTrue(GameState.playerData.storyFlags[10]);
		assertEquals(0, GameState.findKeyItemSlot(104));
		TestHarness.frames(20);
		TestHarness.press(BACK);
		TestHarness.press(BACK);
		TestHarness.frames(30);
		FieldTest.walk(Canvas.UP, 4);
		talk();
		assertEquals(8, field.scriptCommand);
		// With flag 10 set, the seller opens on list 1.
		assertEquals(1, field.menuListIndex);
	}
}
