import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fights through startFight / update with OK pressed every frame, on the shipped pack "e":
 * group 0 is two weak enemies (HP 8, attack 4, defence 1, 6 gold, 6 experience each), group 123 the
 * boss (HP 1500, attack 60).
 */
public class GameMapTest {
	private static final long OK = 1L << 14; // fire
	private static final long DOWN = 1L << 18;

	private PartyData party;
	private short[][] savedWeapons, savedArmors;
	private int[] savedExp;
	private char[][] savedSpells;

	@Before
	public void setUp() throws Exception {
		TestHarness.start();
		party = GameState.playerData;
		// The pack's tables are kept here and put back in tearDown, because the tests below
		// replace them with known ones.
		savedWeapons = GameState.weaponTable;
		savedArmors = GameState.armorTable;
		savedExp = GameState.expTable;
		savedSpells = GameState.spellTable;
		GameState.playerData = new PartyData();
		GameState.weaponTable = new short[41][5];
		GameState.armorTable = new short[41][5];
		GameState.expTable = new int[49];
		// Level 3 needs 2000 experience, so one small fight raises each member at most once.
		for (int i = 0; i < 49; i++)
			GameState.expTable[i] = 1000 * (i + 1);
		GameState.expTable[0] = 3; // level 2 at 3 experience
		GameState.spellTable = new char[65][11];
		for (int i = 0; i < 4; i++) {
			TileInfo u = GameState.playerData.units[i];
			u.nameChars = ("Hero" + i).toCharArray();
			u.hitPoints = u.maxHitPoints = 30;
			u.memberLevel = 1; // level
			u.strengthStat = 20; // attack 10 unarmed
			u.baseAccuracy = 100; // accuracy 100 %
			u.baseEvasion = 0; // evasion 0 %
			u.menuSpriteSlot = i;
		}
	}

	@After
	public void tearDown() {
		GameState.playerData = party;
		GameState.weaponTable = savedWeapons;
		GameState.armorTable = savedArmors;
		GameState.expTable = savedExp;
		GameState.spellTable = savedSpells;
	}

	/** Runs and paints frames with OK pressed until the fight reports 1 or 2. */
	private static int fight(GameMap map) {
		for (int frame = 0; frame < 3000; frame++) {
			// It is set before update and cleared after, so every frame sees a fresh OK press.
			MainCanvas.pressedKeys = OK;
			int r = map.update();
			map.commitState();
			// Each frame is painted too, so a paint fault fails the test.
			map.drawContent(MainCanvas.backBuffer);
			MainCanvas.pressedKeys = 0;
			if (r == 1 || r == 2)
				return r;
		}
		fail("the fight did not end");
		return -1;
	}

	private static GameMap start(int group) {
		GameMap map = new GameMap();
		GameMap.fightMusic = group == 123 ? 21 : 15;
		assertFalse(map.isLoaded());
		map.startFight(0, group);
		assertTrue(map.isLoaded());
		return map;
	}

	@Test
	public void attackingWinsGoldAndExperience() throws Exception {
		GameState.playerData.gold = 100;
		GameMap map = start(0);
		// OK until Attack opens the target menu: it lists the enemies by their names in text.txt
		for (int frame = 0; frame < 200 && map.currentState != 2; frame++) {
			MainCanvas.pressedKeys = OK;
			map.update();
			map.commitState();
		}
		// targetMenu is private, hence reflection. The loop above stops at state 2 so that the
		// menu is still open.
		java.lang.reflect.Field menu = GameMap.class.getDeclaredField("targetMenu");
		menu.setAccessible(true);
		assertEquals("Imp", new String(((PagedGrid) menu.get(map)).cells[0]));
		assertEquals(1, fight(map));
		// 100 plus 6 gold from each of the two enemies.
		assertEquals(112, GameState.playerData.gold);
		for (int i = 0; i < 4; i++) {
			TileInfo u = GameState.playerData.units[i];
			assertEquals(3, u.experiencePoints); // 12 experience shared by 4
			assertEquals(2, u.memberLevel);
			assertTrue(u.maxHitPoints > 30);
			assertEquals(0, u.statusBits & 3);
		}
		map.clearMenus();
		assertFalse(map.isLoaded());
	}

	@Test
	public void theBossWipesThePartyAndTheFightReturnsTwo() {
		GameMap map = start(123);
		assertEquals(2, fight(map));
		for (int i = 0; i < 4; i++) {
			assertEquals(0, GameState.playerData.units[i].hitPoints);
			assertEquals(1, GameState.playerData.units[i].statusBits & 1);
		}
		assertEquals(0, GameState.playerData.gold);
	}

	@Test
	public void aSpellOnAllEnemiesUsesACharge() throws Exception {
		// spell 5: kind 3 (damage), target 8 (all), amount 20
		GameState.spellTable[5][1] = 8;
		GameState.spellTable[5][2] = 20;
		GameState.spellTable[5][4] = 3;
		TileInfo u = GameState.playerData.units[0];
		u.knownSpells[0][0] = 5;
		u.spellCharges[0] = 1;
		u.maxSpellCharges[0] = 1;
		GameMap map = start(0);
		for (int frame = 0; frame < 200 && !map.isReady(); frame++) {
			MainCanvas.pressedKeys = OK;
			map.update();
			map.commitState();
		}
		assertTrue(map.isReady());
		// the menu takes a held key once it has been open 300 ms
		Thread.sleep(310);
		MainCanvas.pressedKeys = 0;
		// Held, not pressed: after the open delay the menu reads held keys, and one update with
		// DOWN moves the command choice before fight() confirms it.
		MainCanvas.heldKeys = DOWN;
		map.update();
		MainCanvas.heldKeys = 0;
		assertEquals(1, fight(map));
		// The only charge was spent, so the spell was cast.
		assertEquals(0, u.spellCharges[0]);
		assertEquals(3, u.experiencePoints); // the spell alone won: 12 experience shared by 4
	}
}
