import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameState {

	public final void drawContent(Graphics g) {
		switch (super.scrollOffset) {
		case 0:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 1:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 2:
			// Once dialogState reaches 2, recordTag 6 draws the backdrop, using dialogState - 2 as
			// the patrol direction. Otherwise the frame falls through to paintPhase.
			if (recordTag == 6 && dialogState >= 2) {
				GameState.patrolDirIdx = dialogState - 2;
				GameState.drawBackdrop(g);
				return;
			}
			break;
		case 4:
			g.setColor(0);
			paintGridLines(g);
			return;
		case 5:
			screenLayer.paint(g);
			return;
		case 6:
			paintPhase(g);
			return;
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 8:
			// The overlay is painted only once the scroll has reached its target.
			if (super.targetScroll == super.scrollOffset) {
				overlayLayer.paint(g);
				return;
			}
			return;
		case 11:
			paintHeader(g);
			paintList(g);
			g.setClip(0, 0, 240, 320);
			if (frameTimer > 0) {
				paintGridFill(g);
				return;
			}
			return;
		case 12:
		case 30:
			g.setColor(0xffffff);
			paintGridLines(g);
			return;
		case 13:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 14:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 15:
			return;
		case 16:
			if (!autoMoving)
				return;
			// Slices are rebuilt only when flagged, and the flag is cleared after every frame of
			// this state.
			if (GameState.needsRedraw3) {
				renderAllSlices();
			}
			GameState.needsRedraw3 = false;
			paintMap(g);
			paintOverlay(g);
			return;
		case 18:
		case 19:
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			GameState.borderPanel.drawBoxDefault(g, 0, 120, 160);
			return;
		case 21:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 22:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 23:
		case 24:
			return;
		case 31:
			paintHeader(g);
			return;
		case 50:
			break;
		case 51:
			return;
		default:
			return;
		}
		paintPhase(g);
	}

	private void paintPhase(Graphics g) {
		// During a scroll transition only the letterbox bars are drawn, and only when the target
		// is 10.
		if (super.scrollOffset != super.targetScroll) {
			if (super.targetScroll == 10) {
				g.setColor(0);
				g.fillRect(0, 0, 240, barHeight);
				g.fillRect(0, 320 - barHeight, 240, barHeight);
			}
			return;
		}

		switch (phase) {
		case 0:
			paintWorld(g);
			g.setClip(0, 0, 240, 320);
			drawMenuBackground(g);
			drawHero(g);
			drawMarker(g);
			drawCharacter(g);
			drawEntities(g);
			drawOverlay(g);
			drawMenuContent(g);
			drawEffect(g);
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			return;
		case 1:
			if (recordTag == 8) {
				paintCurrentState(g);
				return;
			}
			paintState(g, lastAction);
			return;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			break;
		default:
			break;
		}
	}

	private void paintHeader(Graphics g) {
		g.setColor(backColor);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		tileSprite.draw(g, 0, offsetX + panelWidth - tileSprite.getWidth(0),
				offsetY + panelHeight - tileSprite.getHeight(0));
		g.fillRect(offsetX, offsetY, panelWidth, 10);
		g.fillRect(offsetX, offsetY + panelHeight - 10, panelWidth, 10);
	}

	private void paintList(Graphics g) {
		g.setClip(offsetX, offsetY + 10, panelWidth, panelHeight - 20);
		int row = offsetY + panelHeight - 10 - counter - 1;

		// skip the lines that have already scrolled above the panel
		int drawn = 0;
		if (row < offsetY + 10) {
			// Whole rows above the panel top are skipped. For example, top edge 30, row 5 and bar
			// height 12 give (30 - 5) / 12 = 2 rows, and drawing starts at row 29.
			drawn = (offsetY + 10 - row) / GameState.getBarHeight();
			row = row + drawn * GameState.getBarHeight();
		}

		Buffers.drawScroll(g, scrollFirst, offsetX, row, panelWidth, panelHeight - 20 + 2 * GameState.getBarHeight(),
				drawn, 1);
	}

	private void paintGridLines(Graphics g) {
		// 65 lines spaced 5 px apart (0..320) cover the full 320-pixel height, shifted down by
		// frameTimer.
		for (int i = 0; i <= 64; i++) {
			g.drawLine(0, i * 5 + frameTimer, 240, i * 5 + frameTimer);
		}
	}

	private void paintGridFill(Graphics g) {
		for (int i = 0; i < 64; i++) {
			// Fills the first frameTimer rows of each 5-pixel band, so a frameTimer of 5 or more
			// fills the whole area.
			for (int j = 0; j < frameTimer; j++) {
				g.drawLine(0, i * 5 + j, 240, i * 5 + j);
			}
		}
	}

	private void resetGame() {
		GameState.setKeyBank(0);
		menuSelected = 0;
		cursorPos[2] = 0;
		lastDir = 0;
		phase = 0;
		clearEffects();
		// targetScroll is set before tryEnterState(2), so the requested state matches the target.
		super.targetScroll = 2;
		tryEnterState(2);
		GameState.setBadges(-1, 136);
		System.gc();
	}

	private boolean tickShop() {
		boolean exitRequested = false;
		int actionResult = 0;

		// frameCounter cycles through 0..99.
		frameCounter++;
		if (frameCounter >= 100) {
			frameCounter = 0;
		}

		if (dialog == null) {
			initPanels();
		}

		// menuSelected is the requested state and takes effect on the next tick. The change
		// triggers a redraw and updateMenu2 before any input is read.
		if (menuSelected != dialogState) {
			needsRedraw = true;
			dialogState = menuSelected;
			updateMenu2();
		}

		// Every tenth frame, a state other than 0 resends key 7 unless it is already pressed.
		if (autoRepeat && (Buffers.frameTick % 10 == 0) && dialogState != 0
				&& !GameState.isKeyPressed(0, 7)) {
			GameState.handleKey(0, 7);
		}

		// While bossStance counts down, no dialog input is handled, which holds a result message
		// on screen.
		if (bossStance != 0) {
			bossStance--;
		} else {
			switch (dialogState) {
			case 0:
				Buffers.playSound(5);
				GameState.setKeyBank(0);
				GameState.setBadges(131, 72);
				costCol = readByte();
				brightness = readByte();
				bossTimer = 0;
				bossPhase = 0;
				bossHp = 0;

				loadMenuPanel();

				phase = 1;
				updateSlotStates(0);
				lastDir = 0;
				// shop kinds above 2, except 5, open straight into state 6
				if (costCol > 2 && costCol != 5) {
					bossHp = 16;
					menuSelected = 6;
				} else {
					menuSelected = 1;
					if (costCol == 5 && GameState.playerData.flags[10]) {
						brightness = 1;
					}
				}
				showMessage();
				break;

			case 1:
				actionResult = dialog.pollInput();

				switch (actionResult) {
				case -2:
					GameState.handleKey(1, 8);
					exitRequested = true;
					resetGame();
					break;

				case -1:
					if (dialog.selectionChanged) {
						needsRedraw = true;
					}
					break;

				default:
					GameState.handleKey(1, 1);
					if (actionResult == 0) {
						if (costCol == 1) {
							// Table row is the item id minus 48 for shop kind 1 and minus 7 for
							// kind 0, so those shops must only list ids at or above these offsets.
							updateSlotStates(
									GameState.statTable[GameState.mapTiles[costCol][brightness][cursor.selected] - 48][0]);
						} else if (costCol == 0) {
							updateSlotStates(
									GameState.tableA[GameState.mapTiles[costCol][brightness][cursor.selected] - 7][2]);
						}
						menuSelected = 2;
						bossHp = 2;
					} else if (actionResult == 1) {
						menuSelected = 4;
						bossHp = 6;
					} else {
						exitRequested = true;
						resetGame();
					}
					break;
				}
				break;

			case 2:
				if (bossTimer > 0) {
					break;
				}

				int actionAmount = 0;
				int slot = GameState.findSlotIndex(GameState.mapTiles[costCol][brightness][cursor.selected]);
				if (slot == -1) {
					ownedCount = 0;
				} else {
					ownedCount = GameState.playerData.items[slot][1];
				}

				actionResult = cursor.pollInput();

				switch (actionResult) {
				case -2:
					GameState.setBadges(131, 132);
					GameState.handleKey(1, 8);
					bossPhase = 1;
					updateSlotStates(0);
					menuSelected = 1;
					break;

				case -1:
					if (cursor.selectionChanged) {
						needsRedraw = true;
						if (costCol == 1) {
							updateSlotStates(
									GameState.statTable[GameState.mapTiles[costCol][brightness][cursor.selected] - 48][0]);
						} else if (costCol == 0) {
							updateSlotStates(
									GameState.tableA[GameState.mapTiles[costCol][brightness][cursor.selected] - 7][2]);
						}

						int slotx = GameState.findSlotIndex(GameState.mapTiles[costCol][brightness][cursor.selected]);
						if (slotx == -1) {
							ownedCount = 0;
						} else {
							ownedCount = GameState.playerData.items[slotx][1];
						}
					}
					break;

				default:
					GameState.dirty = true;
					// A stack already at exactly 99 is refused before the price check, so the
					// full-stack message wins over the gold message.
					if (ownedCount
							+ GameState.countMatchingSlots(GameState.mapTiles[costCol][brightness][cursor.selected]) == 99) {
						GameState.handleKey(1, 2);
						bossStance = 20;
						bossPhase = 3;
						bossHp = 2;
						bossTimer = 20;
					} else if (GameState.labelLines[GameState.mapTiles[costCol][brightness][cursor.selected]][0] > GameState.playerData.gold) {
						GameState.handleKey(1, 2);
						bossStance = 20;
						bossPhase = 4;
						bossHp = 2;
						bossTimer = 20;
					} else {
						GameState.handleKey(1, 1);
						multiplier = 1;
						bossHp = 5;
						menuSelected = 3;
					}
					break;
				}
				break;

			case 3:
				bossPhase = 5;

				if (Buffers.isPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					menuSelected = 2;
					bossHp = 2;
				} else if (Buffers.isPressed(20512L, 20512L)) {
					GameState.handleKey(1, 10);
					// For ids below 89 the item is added before gold is taken. The other branch
					// takes gold first and then sets flag 10, which makes a kind 5 shop open on
					// row 1 (see case 0) and lets its quantity be changed (see below).
					if (GameState.mapTiles[costCol][brightness][cursor.selected] < 89) {
						buyItem(GameState.mapTiles[costCol][brightness][cursor.selected],
								multiplier);

						actionAmount = multiplier * GameState.labelLines[GameState.mapTiles[costCol][brightness][cursor.selected]][0];
						GameState.playerData.gold -= actionAmount;
					} else {
						actionAmount = multiplier * GameState.labelLines[GameState.mapTiles[costCol][brightness][cursor.selected]][0];

						GameState.playerData.gold -= actionAmount;

						buyItem(GameState.mapTiles[costCol][brightness][cursor.selected],
								multiplier);
						GameState.playerData.flags[10] = true;
						brightness = 1;
					}
					bossStance = 20;
					bossPhase = 8;
					bossHp = 1;
					GameState.setBadges(-2, -2);

					bossTimer = 20;
					menuSelected = 2;
				} else {
					int cmu = multiplier;
					// A kind 5 shop keeps the quantity at 1 until flag 10 is set.
					if (costCol != 5 || GameState.playerData.flags[10]) {
						if (Buffers.isPressed(262400L, 262160L)) {
							multiplier -= 10;
						} else if (Buffers.isPressed(131076L, 131136L)) {
							multiplier += 10;
						} else if (Buffers.isPressed(65600L, 65792L)) {
							multiplier += 1;
						} else if (Buffers.isPressed(32784L, 32772L)) {
							multiplier -= 1;
						}
					}

					if (multiplier < 1) {
						multiplier = 1;
					}
					// Owned items plus those counted by countMatchingSlots plus this purchase may
					// not exceed 99.
					if (multiplier
							+ ownedCount
							+ GameState.countMatchingSlots(GameState.mapTiles[costCol][brightness][cursor.selected]) > 99) {
						multiplier = 99
								- (ownedCount + GameState.countMatchingSlots(GameState.mapTiles[costCol][brightness][cursor.selected]));
					}
					// Caps the quantity at what the gold covers. For example, price 60 and gold
					// 250: at multiplier 4, 5 * 60 = 300 > 250, so multiplier becomes 250 / 60 =
					// 4.
					if ((multiplier + 1)
							* GameState.labelLines[GameState.mapTiles[costCol][brightness][cursor.selected]][0] > GameState.playerData.gold) {
						multiplier = GameState.playerData.gold
								/ GameState.labelLines[GameState.mapTiles[costCol][brightness][cursor.selected]][0];
					}

					if (cmu != multiplier) {
						GameState.handleKey(1, 0);
						needsRedraw = true;
					}
				}
				break;

			case 4:
				if (bossTimer > 0) {
					break;
				}
				actionResult = detailCursor.pollInput();

				switch (actionResult) {
				case -2:
					GameState.handleKey(1, 8);
					bossHp = 1;
					menuSelected = 1;
					break;

				case -1:
					break;

				default:
					int msid = detailCursor.selected;
					if (GameState.playerData.items[msid][1] == 0) {
						GameState.handleKey(1, 2);
					} else {
						GameState.handleKey(1, 1);
						multiplier = 1;
						bossHp = 7;
						menuSelected = 5;
					}
					break;
				}
				break;

			case 5:
				int cmu1 = multiplier;
				bossPhase = 7;

				if (Buffers.isPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					bossHp = 6;
					menuSelected = 4;
				} else if (Buffers.isPressed(20512L, 20512L)) {
					GameState.handleKey(1, 10);
					bossStance = 20;
					bossPhase = 8;
					bossHp = 6;
					bossTimer = 20;
					// Sale price is half the list price, rounded down before multiplying. For
					// example, price 15 and quantity 3 gives 7 * 3 = 21.
					actionAmount = (GameState.labelLines[GameState.playerData.items[detailCursor.selected][0]][0] / 2)
							* multiplier;
					GameState.playerData.gold += actionAmount;
					sellItem(GameState.playerData.items[detailCursor.selected][0],
							multiplier);
					// Gold never exceeds 999999 after a sale.
					if (GameState.playerData.gold > 999999) {
						GameState.playerData.gold = 999999;
					}
					menuSelected = 4;
				} else {
					if (Buffers.isPressed(262400L, 262160L)) {
						multiplier -= 10;
					} else if (Buffers.isPressed(131076L, 131136L)) {
						multiplier += 10;
					} else if (Buffers.isPressed(65600L, 65792L)) {
						multiplier += 1;
					} else if (Buffers.isPressed(32784L, 32772L)) {
						multiplier -= 1;
					}

					if (multiplier < 1) {
						multiplier = 1;
					}
					if (multiplier > GameState.playerData.items[detailCursor.selected][1]) {
						multiplier = GameState.playerData.items[detailCursor.selected][1];
					}

					if (cmu1 != multiplier) {
						GameState.handleKey(1, 0);
					}
				}
				break;

			case 6:
				updateSlotStates(0);

				actionResult = dialog.pollInput();

				switch (actionResult) {
				case -2:
					GameState.handleKey(1, 8);
					exitRequested = true;
					resetGame();
					break;

				case -1:
					if (dialog.selectionChanged) {
						needsRedraw = true;
					}
					break;

				default:
					GameState.handleKey(1, 1);
					if (dialog.selected == 0) {
						bossHp = 19;
						updateSlotStates(GameState.textLines[GameState.mapTiles[costCol][brightness][0]][9]);
						menuSelected = 7;
					} else if (dialog.selected == 1) {
						exitRequested = true;
						resetGame();
					}
					break;
				}
				break;

			case 7:
				actionResult = cursor.pollInput();

				switch (actionResult) {
				case -2:
					GameState.handleKey(1, 8);
					bossHp = 9;
					menuSelected = 6;
					break;

				case -1:
					if (cursor.selectionChanged) {
						needsRedraw = true;
						updateSlotStates(GameState.textLines[GameState.mapTiles[costCol][brightness][cursor.selected]][9]);
					}
					break;

				default:
					if (GameState.textLines[GameState.mapTiles[costCol][brightness][cursor.selected]][10] > GameState.playerData.gold) {
						bossStance = 10;
						bossPhase = 10;
						bossHp = 9;
						bossTimer = 10;
						GameState.handleKey(1, 2);
					} else {
						GameState.handleKey(1, 1);
						bossHp = 11;
						GameState.fadeTarget = 0;
						menuSelected = 8;
					}
					break;
				}
				break;

			case 8:
				bossPhase = 11;

				if (Buffers.isPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					updateSlotStates(GameState.textLines[GameState.mapTiles[costCol][brightness][cursor.selected]][9]);
					bossHp = 9;
					menuSelected = 7;
				} else if (Buffers.isPressed(20512L, 20512L)) {
					if (equipItem(GameState.mapTiles[costCol][brightness][cursor.selected],
							GameState.fadeTarget)) {
						GameState.handleKey(1, 10);
					} else {
						GameState.handleKey(1, 2);
					}
					menuSelected = 7;
				} else {
					// the target unit index wraps around within 0..3
					if (Buffers.isPressed(131076L, 131136L)
							|| Buffers.isPressed(32784L, 32772L)) {
						GameState.handleKey(1, 0);
						// Left/up moves to the previous unit and right/down to the next.
						GameState.fadeTarget -= 1;
						if (GameState.fadeTarget < 0) {
							GameState.fadeTarget = 3;
						}
					} else if (Buffers.isPressed(262400L, 262160L)
							|| Buffers.isPressed(65600L, 65792L)) {
						GameState.handleKey(1, 0);
						GameState.fadeTarget += 1;
						if (GameState.fadeTarget > 3) {
							GameState.fadeTarget = 0;
						}
					}
				}
				break;

			default:
				break;
			}
		}
		// The exit key is sent after resetGame, once the shop state has been cleared.
		if (exitRequested) {
			GameState.handleKey(0, lastRoll);
		}

		// bossPhase shows a temporary message for bossTimer ticks, then falls back to bossHp.
		if (bossTimer <= 0) {
			bossPhase = bossHp;
		} else {
			bossTimer--;
		}

		// Button hints: blank while a message is held, one set for the list states 0, 1 and 6, and
		// another set for all other states.
		if (bossStance > 0) {
			GameState.setBadges(-2, -2);
		} else if (dialogState == 0 || dialogState == 1 || dialogState == 6) {
			GameState.setBadges(131, 72);
		} else {
			GameState.setBadges(131, 132);
		}

		return exitRequested;
	}

	private boolean tickIntro2() {
		switch (dialogState) {
		case 0:
			Buffers.playSound(5);
			lastAction = 0;
			costCol = readByte();
			brightness = readByte();
			needsRedraw = true;
			dialogState = 1;
			bossTimer = 0;
			bossPhase = 0;
			bossHp = 0;
			loadMenuPanel();
			break;
		case 1:
			lastAction = updateState(lastAction, costCol, brightness);
			// Action 12 ends this sequence. The cursor sprite is dropped before returning true.
			if (lastAction == 12) {
				cursorSprite = null;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private boolean equipItem(int itemId, int unitIndex) {
		// Equipment group from the item id: ids 1-32 repeat every 32, and each run of four ids
		// maps to one group 0..7. For example, id 37 gives (36 % 32) / 4 = 1.
		int equipSlot = (itemId - 1) % 32 / 4;

		// The item's class mask must overlap the unit's class mask.
		if ((GameState.textLines[itemId][9]
				& GameState.playerData.units[unitIndex].getClassMask()) == 0) {
			bossStance = 10;
			bossPhase = 14;
			bossHp = 9;
			bossTimer = 10;
			return false;
		}

		// Check whether the item is already equipped
		for (int i = 0; i < 3; i++) {
			// An id already in any of the group's three entries is rejected before a free entry is
			// looked for, so a unit never holds the same item twice in one group.
			if (GameState.playerData.units[unitIndex].party[equipSlot][i] == itemId) {
				bossStance = 10;
				bossPhase = 15;
				bossHp = 9;
				bossTimer = 10;
				return false;
			}
		}

		// Check for remaining slots
		for (int i = 0; i < 3; i++) {
			if (GameState.playerData.units[unitIndex].party[equipSlot][i] == 0) {
				// Equip the item
				GameState.playerData.units[unitIndex].party[equipSlot][i] = (byte) itemId;
				// Gold is charged only when a free entry is found, so every failure path leaves
				// gold unchanged.
				GameState.playerData.gold -= GameState.textLines[itemId][10];
				bossStance = 10;
				bossPhase = 12;
				bossHp = 9;
				bossTimer = 10;
				return true;
			}
		}

		// No remaining slots
		bossStance = 10;
		bossPhase = 13;
		bossHp = 9;
		bossTimer = 10;
		return false;
	}

	public ScreenLayer screenLayer;
	public OverlayLayer overlayLayer;
	public int mapWidth;
	public int[] cursorPos;
	public static Sprite sharedSprite;
	public Sprite tileSprite;
	public int counter;

	private int scrollFirst;
	private int offsetX;
	private int offsetY;
	private int panelWidth;
	private int panelHeight;

	public boolean needsRedraw2 = false;
	public int frameTimer;
	public int barHeight;

	public int phase;

	public int columnCount = 4;

	public int drawOrder;

	public int[] entityStates;
	public int[] animOffsetY;
	public int[] animOffsetX;
	public int[] counts;
	public int[] entityFlags;
	public int[] boundsW;
	public int[] disableEffects;
	public int[] cellFlags;
	public int[] stateMap;
	public long[] bitmasks;
	public int cols = 4;
	public int itemIndex;

	public int pendingAction;

	public int cursorSide;

	public static int currentLevel;

	public int eventCount;
	public int recordTag;

	public int dialogState;
	public boolean marked;
	public boolean dirty3;
	public boolean active;
	public boolean canMove;
	public boolean canJump;
	public boolean blocked;
	public int lastDir = 0;
	public int lastAction;
	public int costCol;
	public int brightness;

	public int menuSelected;
	public boolean autoRepeat;

	public int bossPhase;
	public int bossHp;
	public int bossTimer;
	public int bossStance = 0;
	public Sprite cursorSprite;
	public int multiplier;
	public int ownedCount;
	public int frameCounter = 0;

	public static boolean needsRedraw;

	public static int lastRoll;
	public static PagedGrid dialog;
	public static PagedGrid cursor;
	public static PagedGrid detailCursor;
	public static int backColor;

	public boolean autoMoving = false;

}
