import javax.microedition.lcdui.Graphics;

/**
 * The fight. The field builds one per scene, sets fightMusic, starts a fight with startFight, waits
 * for isLoaded and then polls update each frame: 1 = the fight is won and the party lives,
 * 2 = the party is down, -1 = go on. States are currentState / targetState, committed by the
 * inherited commitState.
 *
 * Each round every member who can act (status bits 1|2 clear) picks a command on a PagedGrid:
 * attack a chosen enemy, or cast a spell of a level it has charges for. Then the members act in
 * party order and the enemies after them; every action is told through the timed text reveal.
 * Victory adds the enemies' gold and shares their experience among the members still standing,
 * with levels by expTable (the experience a level needs for the next one, at [level - 1]).
 *
 * Fight data, pack "e" (26 entries, RANGE_FIGHTS), little-endian:
 *   entry 0      the groups, one record per group id from 0 on: u8 enemy count n (1..4), then
 *                n x u8 enemy kind (1..25)
 *   entry 1..25  one enemy kind each: s16 name text id, s16 HP, s16 attack, s16 defence,
 *                s16 gold, s16 experience, s16 picture (animation p of pack "mg": entries 2p/2p+1)
 * Enemy k of a group is drawn from panel slot 61 + k (the slots releaseEffectPanels frees).
 *
 * Spells (spellTable row = spell id): [1] target (16 = one), [2] amount, [4] kind. Kinds 7 (restore
 * [2] to 2*[2]-1 HP), 8 (clear status bits [2]; spell 18 then sets HP 1, 29 full HP) and 15 (full HP)
 * act on members, as in the party menu; kind 0 has no fight use and is not offered; any other kind
 * deals [2] to 2*[2]-1 damage to one chosen enemy (target 16) or to every enemy.
 */
public final class GameMap extends GameState {
	public static int fightMusic; // the fight's music (bank 0): 15, or 21 for group 123

	private static final int EXECUTE = 0, COMMAND = 1, TARGET_ENEMY = 2, TARGET_MEMBER = 3, MESSAGE = 4, WON = 5, LOST = 6;

	// Message texts. Parameter slots: 0 actor, 1 target, 2 amount or level, 4 spell name or experience.
	private static final int TEXT_APPEAR = 1300; // "Monsters appear!"
	private static final int TEXT_HIT = 1301; // "{0} attacks {1}: {2} damage."
	private static final int TEXT_MISS = 1302; // "{0} attacks {1} and misses."
	private static final int TEXT_CAST = 1303; // "{0} casts {4}."
	private static final int TEXT_TAKES = 1304; // "{1} takes {2} damage."
	private static final int TEXT_RECOVER = 1305; // "{1} recovers."
	private static final int TEXT_DOWN = 1306; // "{1} falls."
	private static final int TEXT_VICTORY = 1307; // "Victory! {2} gold, {4} experience."
	private static final int TEXT_LEVEL = 1308; // "{0} reaches level {2}."
	private static final int TEXT_LOST = 1309; // "The party has fallen."
	private static final int TEXT_ATTACK = 1310; // "Attack"

	// Backdrop colour per terrain 0..6; the packs hold no terrain pictures.
	private static final int[] TERRAIN_COLORS = {0x306020, 0x204818, 0x203868, 0x605030, 0x685828, 0x404040, 0x502838};

	private boolean loaded;
	private int terrain;
	private int enemyCount;
	private int[] enemyName, enemyHp, enemyAttack, enemyDefence, enemyGold, enemyExp;
	private Animation[] enemyPanels;

	private int choosingMember; // the member choosing a command
	private int actor; // the next to act: 0..3 members, 4 + k enemy k
	private int[] commandSpell = new int[4]; // 0 = attack
	private int[] commandLevel = new int[4]; // the spell's level (its charges)
	private int[] commandTarget = new int[4]; // enemy or member, -1 = all
	private int[] menuSpells, menuLevels, targetIds;
	private PagedGrid commandMenu, targetMenu;

	private char[][] messages = new char[16][];
	private int messageCount, messageShown, messageWait, afterMessage;

	public GameMap() {
		// -1 means no fight. update returns -1 in this state.
		currentState = targetState = -1;
	}

	/** Loads group `group` and starts the fight on backdrop `terrain` (0..6). */
	public final void startFight(int terrain, int group) {
		this.terrain = terrain;
		Resources.open("e", 26, RANGE_FIGHTS);
		Resources.seek(0);
		// Each group record is a count byte followed by that many kind bytes, so reading `count`
		// bytes skips it. For example, group 2 skips records 0 and 1.
		for (int i = 0; i < group; i++)
			Resources.readBytes(Resources.readUnsignedByte());
		// n must stay within 1..4. Enemy k takes panel slot 61 + k, and the drawing spreads n
		// columns.
		int[] kinds = new int[Resources.readUnsignedByte()];
		for (int k = 0; k < kinds.length; k++)
			kinds[k] = Resources.readUnsignedByte();
		enemyCount = kinds.length;
		enemyName = new int[enemyCount];
		enemyHp = new int[enemyCount];
		enemyAttack = new int[enemyCount];
		enemyDefence = new int[enemyCount];
		enemyGold = new int[enemyCount];
		enemyExp = new int[enemyCount];
		int[] pictures = new int[enemyCount];
		for (int k = 0; k < enemyCount; k++) {
			// The kind is itself the entry number, 1..25.
			Resources.seek(kinds[k]);
			enemyName[k] = Resources.readSignedShort();
			enemyHp[k] = Resources.readSignedShort();
			enemyAttack[k] = Resources.readSignedShort();
			enemyDefence[k] = Resources.readSignedShort();
			enemyGold[k] = Resources.readSignedShort();
			enemyExp[k] = Resources.readSignedShort();
			pictures[k] = Resources.readSignedShort();
		}
		Resources.close();
		enemyPanels = new Animation[enemyCount];
		Resources.open("mg", 80, RANGE_EFFECTS);
		for (int k = 0; k < enemyCount; k++)
			enemyPanels[k] = loadPanel(61 + k, 2 * pictures[k], 2 * pictures[k] + 1);
		Resources.close();
		System.gc();
		actor = 4 + enemyCount; // past the last actor, so the first EXECUTE starts a round
		messageCount = 0;
		say(TEXT_APPEAR);
		showMessages(EXECUTE);
		// The field forwards commitState only once it polls the fight, so the first state is set here.
		currentState = targetState;
		playSound(0, fightMusic);
		loaded = true;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/** True while a menu waits for the player. */
	public final boolean isReady() {
		return currentState == COMMAND || currentState == TARGET_ENEMY || currentState == TARGET_MEMBER;
	}

	public final void clearMenus() {
		commandMenu = null;
		targetMenu = null;
		menuSpells = null;
		menuLevels = null;
		targetIds = null;
		enemyPanels = null;
		releaseEffectPanels();
		resetText();
		loaded = false;
		currentState = targetState = -1;
	}

	public final int update() {
		int i;
		switch (currentState) {
		case EXECUTE:
			// Victory is checked before defeat, and both are checked again before every single
			// action.
			if (enemiesLeft() == 0) {
				win();
			} else if (partyDown()) {
				say(TEXT_LOST);
				playSound(0, 18);
				showMessages(LOST);
			} else if (actor >= 4 + enemyCount) {
				// choosingMember starts at -1 so nextMember begins its search at member 0.
				actor = 0;
				choosingMember = -1;
				nextMember();
			} else {
				// One actor per frame. An actor that says nothing (fallen) passes straight to the
				// next actor in the next frame, without a MESSAGE state.
				if (actor < 4)
					memberActs(actor);
				else
					enemyActs(actor - 4);
				actor++;
				// messageCount is reset only after a batch is shown, so a positive count means
				// this action queued text.
				if (messageCount > 0)
					showMessages(EXECUTE);
			}
			break;
		case COMMAND:
			i = commandMenu.pollInput();
			if (i == -2) {
				// BACK returns to the previous member who can act.
				int prev = choosingMember;
				do
					prev--;
				while (prev >= 0 && (playerData.units[prev].statusBits & 3) != 0);
				if (prev >= 0) {
					playSound(1, 8);
					choosingMember = prev;
					openCommands();
				}
			} else if (i >= 0) {
				playSound(1, 1);
				int spell = menuSpells[i];
				commandSpell[choosingMember] = spell;
				commandLevel[choosingMember] = menuLevels[i];
				commandTarget[choosingMember] = -1;
				// Attacks and one-target enemy spells ask for an enemy, and one-target member
				// spells ask for a member. Spells for all keep target -1 and need no menu.
				if (spell == 0 || spellTable[spell][1] == 16 && !onMembers(spell))
					openTargets(true);
				else if (spellTable[spell][1] == 16)
					openTargets(false);
				else
					nextMember();
			}
			break;
		case TARGET_ENEMY:
		case TARGET_MEMBER:
			i = targetMenu.pollInput();
			if (i == -2) {
				playSound(1, 8);
				openCommands();
			} else if (i >= 0) {
				playSound(1, 1);
				// targetIds maps the menu row to the enemy or member index, with fallen enemies
				// left out of the rows.
				commandTarget[choosingMember] = targetIds[i];
				nextMember();
			}
			break;
		case MESSAGE:
			advanceReveal();
			if (isAllRevealed())
				messageWait++;
			// OK shows the rest of the page, then the next page or message; a shown message also
			// moves on by itself after 20 frames.
			if (MainCanvas.isKeyPressed(20512L, 20512L) || messageWait > 20) {
				// messageWait counts frames after the full reveal. At 66 ms a frame, the 21 frames
				// needed make about 1.4 s.
				if (!isAllRevealed()) {
					nextPage();
				} else if (++messageShown < messageCount) {
					loadMessage();
				} else {
					messageCount = 0;
					// Only the target is set; commitState makes it current after update returns.
					targetState = afterMessage;
				}
			}
			break;
		case WON:
			// WON and LOST keep returning their result every frame until the field clears the
			// fight.
			return 1;
		case LOST:
			return 2;
		}
		return -1;
	}

	public final void drawContent(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(TERRAIN_COLORS[terrain]);
		g.fillRect(0, 0, 240, 150);
		g.setColor(0);
		g.fillRect(0, 150, 240, 170);
		for (int k = 0; k < enemyCount; k++) {
			if (enemyHp[k] <= 0)
				continue;
			// Centres of n equal columns across 0..170. For n = 3 they are 28, 85 and 141.
			int x = 170 * (2 * k + 1) / (2 * enemyCount);
			enemyPanels[k].drawAligned(g, 0, x, 100, Graphics.HCENTER | Graphics.BOTTOM);
			// The enemy under the target cursor is highlighted.
			MainCanvas.setTextColor(currentState == TARGET_ENEMY && targetIds[targetMenu.selected] == k ? 2 : 0);
			MainCanvas.drawTextBox(g, enemyName[k], x, 104, Graphics.HCENTER | Graphics.TOP);
		}
		int lh = MainCanvas.lineHeight;
		drawFrame(g, 0, 150, 240, 10 + 4 * lh);
		for (int i = 0; i < 4; i++) {
			TileInfo u = playerData.units[i];
			Animation sprite = panelCache[u.menuSpriteSlot];
			if (sprite != null)
				sprite.drawFrame(g, (u.statusBits & 1) != 0 ? 32 : (u.statusBits & 2) != 0 ? 42 : 30, 0, 205, 20 + i * 30, true);
			// Fallen members are shown disabled, and the member now choosing is highlighted.
			MainCanvas.setTextColor((u.statusBits & 3) != 0 ? 1 : isReady() && i == choosingMember ? 2 : 0);
			MainCanvas.drawText(g, u.nameChars, 10, 155 + i * lh, 20);
			MainCanvas.drawString(g, u.hitPoints + "/" + u.maxHitPoints, 230, 155 + i * lh, 24);
		}
		MainCanvas.setTextColor(0);
		int top = 160 + 4 * lh;
		if (currentState == COMMAND) {
			commandMenu.paint(g);
		} else if (currentState == TARGET_ENEMY || currentState == TARGET_MEMBER) {
			targetMenu.paint(g);
		} else {
			drawFrame(g, 0, top, 240, 299 - top);
			if (textSource != null)
				drawRevealText(g, true, 5, top + 5);
		}
	}

	/** A random number 0..n-1, 0 when n is not positive. */
	private static int roll(int n) {
		// >>> 1 clears the sign bit, so the remainder is never negative.
		return n > 0 ? (random.nextInt() >>> 1) % n : 0;
	}

	private int enemiesLeft() {
		int n = 0;
		for (int k = 0; k < enemyCount; k++)
			if (enemyHp[k] > 0)
				n++;
		return n;
	}

	private static boolean partyDown() {
		for (int i = 0; i < 4; i++)
			if ((playerData.units[i].statusBits & 3) == 0)
				return false;
		return true;
	}

	private static boolean onMembers(int spell) {
		int kind = spellTable[spell][4];
		return kind == 7 || kind == 8 || kind == 15;
	}

	/** The next member who can act takes a command; after the last one the round is fought. */
	private void nextMember() {
		do
			choosingMember++;
		while (choosingMember < 4 && (playerData.units[choosingMember].statusBits & 3) != 0);
		if (choosingMember < 4)
			openCommands();
		else
			targetState = EXECUTE;
	}

	/** Attack, then every spell the member knows at a level with charges left (kind 0 excepted). */
	private void openCommands() {
		TileInfo u = playerData.units[choosingMember];
		// 25 rows: the attack row plus at most 8 levels times 3 spells.
		int[] spells = new int[25];
		int[] levels = new int[25];
		int n = 1;
		for (int m = 0; m < 8; m++)
			for (int c = 0; c < 3; c++)
				if (u.spellCharges[m] > 0 && u.knownSpells[m][c] != 0 && spellTable[u.knownSpells[m][c]][4] != 0) {
					spells[n] = u.knownSpells[m][c];
					// The level is kept so the cast spends that level's charges. A spell known at
					// two levels gets two rows.
					levels[n++] = m;
				}
		menuSpells = new int[n];
		menuLevels = new int[n];
		char[][] cells = new char[n][];
		char[][] charges = new char[n][];
		cells[0] = MainCanvas.getTextChars(TEXT_ATTACK);
		for (int i = 0; i < n; i++) {
			menuSpells[i] = spells[i];
			menuLevels[i] = levels[i];
			if (i > 0) {
				// Spell names are text 846 + 2 * spell id.
				cells[i] = MainCanvas.getTextChars(846 + 2 * spells[i]);
				charges[i] = String.valueOf(u.spellCharges[levels[i]]).toCharArray();
			}
		}
		commandMenu = openMenu(cells, charges, COMMAND);
	}

	/** Living enemies, or all four members. */
	private void openTargets(boolean enemies) {
		int n = enemies ? enemiesLeft() : 4;
		targetIds = new int[n];
		char[][] cells = new char[n][];
		// k walks the enemies and i the rows; the loop ends when all n rows are filled. Member
		// targets include fallen members, so kind 8 can reach them.
		for (int k = 0, i = 0; i < n; k++) {
			if (enemies && enemyHp[k] <= 0)
				continue;
			targetIds[i] = k;
			cells[i++] = enemies ? MainCanvas.getTextChars(enemyName[k]) : playerData.units[k].nameChars;
		}
		targetMenu = openMenu(cells, null, enemies ? TARGET_ENEMY : TARGET_MEMBER);
	}

	private PagedGrid openMenu(char[][] cells, char[][] right, int state) {
		int top = 160 + 4 * MainCanvas.lineHeight;
		PagedGrid menu = new PagedGrid();
		menu.setContent(0, top, 240, 299 - top, true, cells, null);
		menu.rightCells = right;
		menu.columns = 1;
		menu.focused = true;
		menu.relayout();
		setKeyLabels(131, 132);
		targetState = state;
		return menu;
	}

	/** A living enemy: k itself, or the first one left when k has fallen meanwhile. */
	private int aim(int k) {
		if (enemyHp[k] > 0)
			return k;
		for (k = 0; enemyHp[k] <= 0; k++)
			;
		return k;
	}

	private void memberActs(int i) {
		TileInfo u = playerData.units[i];
		// Members skipped when commands were chosen keep the entries from an earlier round; this
		// check keeps those entries from being used.
		if ((u.statusBits & 3) != 0)
			return; // fell earlier in the round
		MainCanvas.setTextParam(0, MainCanvas.joinChars(u.nameChars));
		int spell = commandSpell[i];
		if (spell == 0) {
			int k = aim(commandTarget[i]);
			MainCanvas.setTextParam(1, enemyName[k]);
			// getAccuracy is the accuracy in percent, getAttack the attack.
			if (roll(100) >= getAccuracy(i)) {
				say(TEXT_MISS);
				return;
			}
			int power = getAttack(i);
			// power to 2 * power - 1, less defence, at least 1. For example, power 10 against
			// defence 6 deals 4..13.
			hitEnemy(k, power + roll(power) - enemyDefence[k], TEXT_HIT);
			return;
		}
		// The charge is spent before the effect, even when the effect then finds no one to change.
		u.spellCharges[commandLevel[i]]--;
		MainCanvas.setTextParam(4, 846 + 2 * spell);
		say(TEXT_CAST);
		int amount = spellTable[spell][2];
		int target = commandTarget[i];
		if (onMembers(spell)) {
			for (int m = 0; m < 4; m++)
				if (target == -1 || target == m)
					healMember(spell, m, amount);
			return;
		}
		// A chosen enemy that fell meanwhile is replaced by the first one left.
		if (target != -1)
			target = aim(target);
		for (int k = 0; k < enemyCount; k++)
			if (enemyHp[k] > 0 && (target == -1 || target == k)) {
				MainCanvas.setTextParam(1, enemyName[k]);
				// amount to 2 * amount - 1 damage. Defence does not apply.
				hitEnemy(k, amount + roll(amount), TEXT_TAKES);
			}
	}

	/** The party menu's spell effects, kinds 7, 8 and 15. */
	private void healMember(int spell, int m, int amount) {
		TileInfo t = playerData.units[m];
		int kind = spellTable[spell][4];
		if (kind == 8) {
			// For kind 8, amount is a status mask. A member without those bits gets no effect and
			// no message.
			if ((t.statusBits & amount) == 0)
				return;
			// Keeps only the low eight bits, less those of amount; amount 3 gives mask 252.
			t.statusBits &= 255 - amount;
			if (spell == 18)
				t.hitPoints = 1;
			if (spell == 29)
				t.hitPoints = t.maxHitPoints;
		} else {
			// Kinds 7 and 15 skip members with status bit 1 or 2.
			if ((t.statusBits & 3) != 0)
				return;
			if (kind == 15) {
				t.hitPoints = t.maxHitPoints;
				// Bits 1|2 are clear here, so this clears every status bit.
				t.statusBits &= 3;
			} else {
				t.hitPoints = (short) Math.min(t.maxHitPoints, t.hitPoints + amount + roll(amount));
			}
		}
		MainCanvas.setTextParam(1, MainCanvas.joinChars(t.nameChars));
		say(TEXT_RECOVER);
	}

	private void hitEnemy(int k, int damage, int textId) {
		if (damage < 1)
			damage = 1;
		enemyHp[k] -= damage;
		MainCanvas.setTextParam(2, String.valueOf(damage));
		say(textId);
		playSound(1, 6);
		if (enemyHp[k] <= 0) {
			// Clamped at 0; everything else treats an HP of 0 or less as fallen.
			enemyHp[k] = 0;
			say(TEXT_DOWN);
		}
	}

	/** Enemy k attacks a random member who still stands; getEvasion is the evasion in percent. */
	private void enemyActs(int k) {
		if (enemyHp[k] <= 0)
			return;
		int m;
		// At least one member stands: defeat is checked before each action.
		do
			m = roll(4);
		while ((playerData.units[m].statusBits & 3) != 0);
		TileInfo t = playerData.units[m];
		MainCanvas.setTextParam(0, enemyName[k]);
		MainCanvas.setTextParam(1, MainCanvas.joinChars(t.nameChars));
		if (roll(100) < getEvasion(m)) {
			say(TEXT_MISS);
			return;
		}
		int damage = enemyAttack[k] + roll(enemyAttack[k]) - getDefence(m);
		if (damage < 1)
			damage = 1;
		// HP stops at 0, which also sets status bit 1 below.
		t.hitPoints = (short) (t.hitPoints > damage ? t.hitPoints - damage : 0);
		MainCanvas.setTextParam(2, String.valueOf(damage));
		say(TEXT_HIT);
		playSound(1, 6);
		if (t.hitPoints == 0) {
			t.statusBits |= 1;
			say(TEXT_DOWN);
		}
	}

	/** Gold to the party, experience shared by the members still standing, then the levels. */
	private void win() {
		int gold = 0, exp = 0, standing = 0;
		for (int k = 0; k < enemyCount; k++) {
			gold += enemyGold[k];
			exp += enemyExp[k];
		}
		for (int i = 0; i < 4; i++)
			if ((playerData.units[i].statusBits & 3) == 0)
				standing++;
		// With 1..4 enemies the last one falls to a member's action, so standing is at least 1.
		// The share rounds down, so 100 over 3 members gives 33 each.
		exp /= standing;
		addItem(106, gold); // ids from 106 on are gold
		MainCanvas.setTextParam(2, String.valueOf(gold));
		MainCanvas.setTextParam(4, String.valueOf(exp));
		say(TEXT_VICTORY);
		for (int i = 0; i < 4; i++) {
			TileInfo u = playerData.units[i];
			if ((u.statusBits & 3) != 0)
				continue;
			u.experiencePoints += exp;
			int level = u.memberLevel;
			// expTable[level - 1] is what level needs for the next, so one win can raise several
			// levels, up to 50. Each level adds 5..14 to both max and current HP.
			while (u.memberLevel < 50 && u.experiencePoints >= expTable[u.memberLevel - 1]) {
				u.memberLevel++;
				int gain = 5 + roll(10);
				u.maxHitPoints += gain;
				u.hitPoints += gain;
			}
			if (u.memberLevel != level) {
				MainCanvas.setTextParam(0, MainCanvas.joinChars(u.nameChars));
				MainCanvas.setTextParam(2, String.valueOf(u.memberLevel));
				say(TEXT_LEVEL);
			}
		}
		playSound(0, 16);
		showMessages(WON);
	}

	/** Queues a message; the parameters are filled in now. */
	private void say(int textId) {
		// At most 16 messages per batch; any beyond that are dropped.
		if (messageCount < messages.length)
			messages[messageCount++] = MainCanvas.getTextChars(textId);
	}

	/** Shows the queued messages, then goes to state `then`. */
	private void showMessages(int then) {
		afterMessage = then;
		messageShown = 0;
		loadMessage();
		setKeyLabels(-2, -2);
		targetState = MESSAGE;
	}

	private void loadMessage() {
		// resetText drops the old line layout, which loadTextPages keeps while the box size stays.
		resetText();
		textSource = messages[messageShown];
		// 230 wide and three lines tall, matching the message box drawn below the party list.
		loadTextPages(230, 3 * MainCanvas.lineHeight);
		messageWait = 0;
	}
}
