import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameState {

    public GameMap hud;
    public int[] characterFrames = new int[4];
    public int mapWidth;
    public int mapHeight;
    public byte[][] sampleData;
    public int[] playerPos;
    public static Sprite cursorSprite;
    public static Sprite airSprite;
    public static Sprite bigSprite;
    public int moveProgress;
    public int cursorX = 37; //横座標
    public int cursorY = 53; //縦座標
    public int counter;
    public Sprite tileSprite;
    public int hitCount;
    public int menuIndex = 0;
    public int menuOffset = 0;
    public int frameTimer;
    public boolean suppressBadges = false;
    public int selectedAction;
    public int accentColor = 4;
    public int patternPos;
    public int phase;
    public static short[][] tileTables;
    public boolean doorOpened = false;
    public byte[] drawOrder;
    public boolean dirty; //マップを再描画するか
    public int[] delays;
    public int[] boundsW;
    public int[] boundsH;
    public int[] entitySpriteIds;
    public int[] bitmasks;
    public int[] entityX;
    public int[] entityY;
    public int[] entity;
    public int[] entityFlags;
    public long[] timestamps;
    public static short[] terrainTable;
    public int[] tileEventX;
    public int[] tileEventY;
    public byte[] tileEventScripts;
    public static int nextHero;
    public static int historyIndex;
    public static int historySize;
    public int damageTimer;
    public int roomType;
    public int callbackState;
    public boolean proceed;
    public boolean repeatStep;
    public boolean autoRepeat;
    public boolean canMove;
    public boolean canJump;
    public boolean triggerB;
    public boolean moved;
    public int selectedHeroIdx = -1;
    public int retPos = 0;
    public int lastRecord;
    public boolean autoMoving;
    public boolean checkEntity;
    public boolean checkItem;
    public boolean checkTile;
    public boolean gameOver;
    public static boolean cutsceneActive;
    public static int patternData;
    public byte[] savedata;
    public int bonus;
    public byte[][] animationData;
    public int nextValue = -1;
    public static boolean battleStarted;
    public static boolean teleported = false;
    public static boolean eventLocked = false;
    public boolean locked = false;

    private void drawCursor(final Graphics g) {
        if (isEffectPlaying()) {
            drawSpecialEffect(g);
            return;
        }
        if (isInState(6)) {
            g.setClip(112, 160, 16, 16);
            // The integer division picks frame 0 for moveProgress 0–7 and frame 1 for 8–15.
            final int frame = moveProgress * 2 / 16;
            heroSprites[playerData.party[0].dataLength].drawRegion(g, playerPos[2], frame, 112, 160 + roomType);
            g.setClip(0, 0, 240, 320);
            return;
        }
        if (!dirty) {
            return;
        }
        if (playerData.state >= 2) {
            return;
        }
        // When both the player tile and the cursor tile fall in these ranges, the 12-pixel-high
        // clip cuts off the bottom 4 rows of the 16-pixel sprite.
        if (playerData.mapType == 0 && getTileByte(playerData.position[0], playerData.position[1]) >= 15 && getTileByte(playerData.position[0], playerData.position[1]) <= 20
                && getTileByte(cursorX, cursorY) >= 15 && getTileByte(cursorX, cursorY) <= 23) {
            g.setClip(112, 154, 16, 12);
        }
        if (playerData.state == 1) {
            int direction = playerPos[2];
            if (moveProgress != 0) {
                // Adding 4 while moveProgress is non-zero selects the second set of four direction
                // rows.
                direction += 4;
            }

            if (isBusy()) {
                cursorSprite.drawRegion(g, direction, 1, 112, 154);
            } else {
                cursorSprite.drawRegion(g, direction, Buffers.frameIndex, 112, 154);
            }
        } else {
            final int frame = moveProgress * 2 / 16;
            heroSprites[playerData.party[0].dataLength].drawRegion(g, playerPos[2], frame, 112, 154);
        }
        // The clip goes back to the full 240×320 screen so that later drawing is not cut.
        g.setClip(0, 0, 240, 320);
    }

    private void drawEntities(final Graphics g) {
        // The order is re-sorted every frame before drawing, so entities drawn later overlap
        // earlier ones.
        sortMoveOrder();
        for (int i = 0; i < drawOrder.length; i++) {
            if (-1 < drawOrder[i]) {
                drawEntity(g, drawOrder[i]);
                continue;
            }

            // a negative entry marks where the player is drawn
            drawCursor(g);
            // drawCursor can leave a narrowed clip, so the full screen is restored before the next
            // entity.
            g.setClip(0, 0, 240, 320);
        }

    }

    private static void drainAllHp(final int amount) {
        for (int i = 0; i < playerData.party.length; i++) {
            // Members at 0 or below are skipped. Others lose amount but keep at least 1, so
            // draining never empties a member's displayHp. For example, 3 minus 5 gives 1.
            if (0 < playerData.party[i].displayHp) {
                playerData.party[i].displayHp -= amount;
                if (playerData.party[i].displayHp < 1) {
                    playerData.party[i].displayHp = 1;
                }
            }
        }
    }

    private static void drainHp(final int member, final int amount) {
        // Any result below 1 becomes 1, whatever the starting value was.
        playerData.party[member].displayHp -= amount;
        if (playerData.party[member].displayHp < 1) {
            playerData.party[member].displayHp = 1;
        }
    }

    private void updateSlotStates(final int eventBit) {
        for (int i = 0; i < 4; i++) {
            // Bit 2 outranks bit 1. Frame 41 replaces only the plain frame 30, so a member with
            // either condition never shows 41.
            if (0 != (playerData.party[i].conditions & 2)) {
                characterFrames[i] = 42;
            } else if (0 != (playerData.party[i].conditions & 1)) {
                characterFrames[i] = 32;
            } else {
                characterFrames[i] = 30;
            }
            if (characterFrames[i] == 30 && 0 != (eventBit & playerData.party[i].getSize())) {
                characterFrames[i] = 41;
            }
        }
    }

    private void runStateMachine() {
        if (isEffectPlaying()) {
            return;
        }
        // script commands that finish at once keep the loop running
        do {
            // Only the commands that set repeatStep run another step in the same frame. Everything
            // else waits for the next call.
            repeatStep = false;

            if (proceed) {
                processInput();
            }
            try {
                // proceed is set before dispatch so that commands which never assign it, and
                // commands that throw, leave it true. Then processInput runs on the next pass.
                proceed = true;
                switch (callbackState) {
                    case 0:
                        proceed = runIdle();
                        break;
                    case 1:
                        proceed = updateDrawOrder();
                        break;
                    case 2:
                        proceed = advancePhase();
                        break;
                    case 4:
                        proceed = readDirection();
                        break;
                    case 6:
                        proceed = handleSyncState();
                        break;
                    case 7:
                        proceed = checkGameOver();
                        break;
                    case 8:
                        proceed = tickShop();
                        break;
                    case 9:
                        proceed = tickIntro2();
                        break;
                    case 10:
                        proceed = updateCharacter(false);
                        break;
                    case 11:
                        proceed = pushVariable();
                        repeatStep = true;
                        break;
                    case 12:
                        proceed = applyEdit();
                        repeatStep = true;
                        break;
                    case 13:
                        proceed = applyOperator();
                        repeatStep = true;
                        break;
                    case 14:
                        proceed = storeCounter();
                        repeatStep = true;
                        break;
                    case 15:
                        proceed = storeValue();
                        repeatStep = true;
                        break;
                    case 16:
                        proceed = storeSaveLength();
                        repeatStep = true;
                        break;
                    case 18:
                        // Cases 18 and 19 leave proceed at true.
                        activateEntity(readUnsignedByte());
                        repeatStep = true;
                        break;
                    case 19:
                        removeEntity(readUnsignedByte());
                        repeatStep = true;
                        break;
                    case 20:
                        proceed = applyMove();
                        repeatStep = true;
                        break;
                    case 21:
                        proceed = applyMoveTo();
                        repeatStep = true;
                        break;
                    case 22:
                        proceed = runStateMachine2();
                        break;
                    case 23:
                        proceed = handleRoll();
                        break;
                    case 24:
                        proceed = handleTurn();
                        break;
                    case 25:
                        setHero(14);
                        moved = true;
                        proceed = true;
                        break;
                    case 26:
                        proceed = updateTalk();
                        break;
                    case 27:
                        proceed = updateShout();
                        break;
                    case 28:
                        proceed = updateFlash();
                        break;
                    case 29:
                        proceed = updateItemGet();
                        break;
                    case 30:
                        proceed = updateBattleStart();
                        break;
                    case 31:
                        proceed = isWaitDone();
                        break;
                    case 34:
                        proceed = updateCharacter(true);
                        break;
                    default:
                        // Any state without a handler falls back to idle.
                        callbackState = 0;
                        proceed = true;
                        break;
                }
            } catch (Exception ex) {
            }
        } while (repeatStep);
    }

    private void processInput() {
        if (hasData()) {
            if (advanceRecord()) {
                return;
            }
            // Badges are restored only when nextValue is outside 0–3 and nothing is busy.
            // suppressBadges skips a single restore and then clears itself.
            if ((0 > nextValue || nextValue > 3) && autoRepeat && !isBusy() && (!playerData.events[27] || playerData.party[0].size >= 6)) {
                if (suppressBadges) {
                    suppressBadges = false;
                } else {
                    setBadges(-1, 136);
                }
            }
            // The finished script buffer is dropped here, which is why hasData is checked first.
            savedata = null;
        }
        if (!autoRepeat) {
            updateState();
            return;
        }
        if (playerData.events[40] && !playerData.events[25]) {
            loadData(sampleData[9]);
            return;
        }
        if (playerData.events[42] && !playerData.events[22]) {
            playerData.events[22] = true;
            loadData(sampleData[5]);
            return;
        }
        if (playerData.events[41] && !playerData.events[39]) {
            switch (playerData.mapType) {
                case 9:
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        loadData(sampleData[26]);
                        break;
                    }
                    setDataTable(7);
                    activateEntity(13);
                    break;
                default:
                    setDataTable(7);
                    break;
            }
            playerData.events[39] = true;
            return;
        }
        if (playerData.events[44] && !playerData.events[26]) {
            Buffers.flagEvent(66);
            loadData(sampleData[34]);
            return;
        }
        // The size < 6 check combined with adding 6 makes this block run once. On the next pass
        // every member already has size 6 or more.
        if (playerData.events[27] && playerData.party[0].size < 6) {
            for (int i = 0; i < 4; i++) {
                playerData.party[i].size += 6;
            }
            TileInfo party[] = playerData.party;
            Buffers.loadText("ch", 48, resourceCache);
            for (int k1 = 0; k1 < party.length; k1++) {
                System.gc();
                short size = party[k1].size;
                party[k1].tileCount = 0 + k1;
                party[k1].dataLength = 4 + k1;
                // Each member uses four consecutive panel slots starting at size*4. For example,
                // size 6 loads panels 24 and 25 into slot k1, and panels 26 and 27 into slot 4+k1.
                loadPanel(party[k1].tileCount, 0 + size * 4, 1 + size * 4);
                loadPanel(party[k1].dataLength, 2 + size * 4, 3 + size * 4);
            }
            // This closes the text bracket opened by loadText before any later loads happen.
            Buffers.endText();
            setDataTable(6);
            return;
        }
        if (triggerB) {
            // Values are popped in the reverse of the order they were pushed. lastRecord comes off
            // first, so it must have been pushed last.
            lastRecord = popHistory();
            animationData[4][4] = (byte) popHistory();
            animationData[4][3] = (byte) popHistory();
            animationData[4][2] = (byte) popHistory();
            setDataTable(4);
            return;
        }
        if (moved) {
            setDataTable(5);
            return;
        }
        if (0 <= selectedHeroIdx) {
            switch (retPos) {
                default:
                    return;

                case 0:
                    // The entity is turned to face the opposite way from the player: directions
                    // 0↔2 and 1↔3.
                    switch (playerPos[2]) {
                        default:
                            break;

                        case 0:
                            boundsW[selectedHeroIdx] = 2;
                            break;

                        case 1:
                            boundsW[selectedHeroIdx] = 3;
                            break;

                        case 2:
                            boundsW[selectedHeroIdx] = 0;
                            break;

                        case 3:
                            boundsW[selectedHeroIdx] = 1;
                            break;
                    }
                    setBadges(-1, -1);
                    // This is the first pass, which faces the entity and starts its script. On the
                    // next pass with retPos 1, the saved value from boundsH is restored only when
                    // entity is below 1. Then the selection is cleared.
                    loadData(sampleData[entitySpriteIds[selectedHeroIdx]]);
                    retPos = 1;
                    break;

                case 1:
                    if (entity[selectedHeroIdx] < 1) {
                        boundsW[selectedHeroIdx] = boundsH[selectedHeroIdx];
                    }
                    selectedHeroIdx = -1;
                    retPos = 0;
                    break;
            }
            return;
        }
        if (canMove) {
            if (canJump) {
                canJump = false;
                if (nextHero == 3 && getTileByte(playerPos[0], playerPos[1]) == 21) {
                    handleEvent(1, 12);
                    tryEnterState(6);
                    return;
                }
            }
            canMove = false;
            try {
                if (playerData.events[34] && !playerData.events[35] && playerData.mapType == 0 && playerData.position[0] == 153 && playerData.position[1] == 147) {
                    frameTimer = -2;
                    pendingScreen = 12;
                    callbackState = 0;
                    return;
                }
            } catch (Exception exception) { }
            for (int i = 0; i < tileEventX.length; i++) {
                // Tile events do not fire while state is 3.
                if (playerPos[0] == tileEventX[i] && playerPos[1] == tileEventY[i] && playerData.state != 3) {
                    loadData(sampleData[tileEventScripts[i]]);
                    return;
                }
            }
            boolean damaged = false;
            if (playerData.state == 0) {
                for (int k = 0; k < playerData.party.length; k++) {
                    if ((playerData.party[k].conditions & 4) != 0) {
                        // Members with condition bit 4 lose 1 each step while state is 0, but
                        // never drop below 1.
                        drainHp(k, 1);
                        damageTimer = 2;
                        damaged = true;
                    }
                }
            }
            if (checkFieldTile()) {
                drainAllHp(1);
                damaged = true;
            }
            if (damaged) {
                handleEvent(1, 6);
                tryEnterState(8);
            }
            // The encounter roll happens even on a step that caused damage.
            if (rollEncounter()) {
                setBadges(-1, -1);
                pendingScreen = 3;
                callbackState = 0;
                return;
            }
        }

        if (playerData.mapType == 0) {
            System.currentTimeMillis();
            if (Buffers.isPressed(1L, 1L)) {
                pendingScreen = 14;
                return;
            }
        }
        // Values of 5 and up mean an animation is stepping. Input is ignored until stepSprite
        // reports the end.
        if (accentColor >= 5) {
            setBadges(-2, -2);
            if (bigSprite.stepSprite(accentColor, patternPos + 1)) {
                patternPos = 0;
                setBadges(-1, 136);
                switch (accentColor) {
                    default:
                        break;
                    case 6:
                        handleEvent(0, patternData);
                        playerData.state = 0;
                        accentColor = 4;
                        break;

                    // Animations 5 and 7 end in accentColor 0. From then on each frame copies
                    // playerPos into playerData.position.
                    case 5:
                    case 7:
                        accentColor = 0;
                        break;
                }
            }
            return;
        }
        if (accentColor == 0) {
            playerData.position[0] = playerPos[0];
            playerData.position[1] = playerPos[1];
        }
        if (Buffers.isHeld(16416L, 16416L)) {
            if (playerData.state == 3) {
                byte tile;
                // Only tile 0 or tiles 10–14 lead to animation 6. Animation 6 restores state 0
                // when it finishes. Any other tile plays 7, and the state stays 3.
                if ((tile = getTileByte(playerPos[0], playerPos[1])) == 0 || 10 <= tile && tile <= 14) {
                    playerData.position[0] = playerPos[0];
                    playerData.position[1] = playerPos[1];
                    playerData.position[2] = playerPos[2];
                    // From here on, playerPos and playerData.position are the same array, so
                    // moving one moves the other.
                    playerPos = playerData.position;
                    accentColor = 6;
                } else {
                    accentColor = 7;
                }
                patternPos = 0;
                return;
            }
            if (isAtStairs(playerData.position[0], playerData.position[1])) {
                // playerPos now shares vehiclePosition's array, so setting the direction below
                // also writes vehiclePosition[2].
                playerPos = playerData.vehiclePosition;
                playerPos[2] = 0;
                playerData.state = 3;
                accentColor = 5;
                patternPos = 0;
                tickDelay();
                return;
            }
        }
        if (!autoMoving && Buffers.isHeld(16416L, 16416L)) {
            autoMoving = true;
            checkEntity = true;
            checkItem = true;
            checkTile = true;
        }
        if (autoMoving) {
            // examine the tile in front of the player, wrapping around the map edges
            int k2 = playerPos[0];
            int l2 = playerPos[1];
            if (playerPos[2] == 0)
                l2++;
            if (playerPos[2] == 2)
                l2--;
            if (playerPos[2] == 1)
                k2--;
            if (playerPos[2] == 3)
                k2++;
            // Wrapping adds or subtracts one map width or height, which is enough because the step
            // is a single tile. For example, with a width of 64, x=64 becomes 0 and x=-1 becomes
            // 63.
            if (mapWidth - 1 < k2)
                k2 -= mapWidth;
            else if (k2 < 0)
                k2 += mapWidth;
            if (mapHeight - 1 < l2)
                l2 -= mapHeight;
            else if (l2 < 0)
                l2 += mapHeight;
            int j1;
            // Only one check fires per frame, in the order entity, item, tile. Each flag keeps its
            // check from repeating while autoMoving stays set.
            if (checkEntity && (j1 = findEntityAt(k2, l2)) != -1) {
                markAction(j1, 1);
                checkEntity = false;
                // Finding an entity also cancels the tile check but leaves the item check pending.
                checkTile = false;
                return;
            }
            if (checkItem && (j1 = findTile(k2, l2)) != -1) {
                useItem(j1);
                checkItem = false;
                return;
            }
            if (checkTile && getTileByte(k2, l2) == 80 && nextHero == 1) {
                setDataTable(9);
                checkTile = false;
                return;
            }
            // Once no check matches, the examine sequence ends until the button is pressed again.
            autoMoving = false;
        }
        if (Buffers.isHeld(1024L, 1024L)) {
            return;
        }
        if (!isBusy()) {
            if (Buffers.isHeld(532480L, 532480L)) {
                pendingScreen = 7;
                return;
            }
            if (Buffers.isPressed(131076L, 131136L)) {
                setDataTable(0);
                return;
            }
            if (Buffers.isPressed(262400L, 262160L)) {
                setDataTable(1);
                return;
            }
            if (Buffers.isPressed(32784L, 32772L)) {
                setDataTable(3);
                return;
            }
            if (Buffers.isPressed(65600L, 65792L)) {
                setDataTable(2);
                return;
            }
        }
        // Reaching here with no input leaves the state machine idle.
        callbackState = 0;
    }

    private boolean storeValue() {
        bonus = readUnsignedShort();
        return true;
    }

    private boolean storeCounter() {
        // The target is always read, even when it goes unused, so the script position stays
        // aligned with the next command.
        int target = readUnsignedShort();
        if (0 != popValue()) {
            bonus = target;
        }
        return true;
    }

    private boolean storeSaveLength() {
        bonus = savedata.length;
        return true;
    }

    // Pushes either a literal or a game variable chosen by the script
    private boolean pushVariable() {
        int row = 0;
        int col = 0;
        int eventId = 0;
        // The first byte is always consumed. Only the value 1 means a literal short follows; any
        // other value leads to a selector byte.
        if (readUnsignedByte() == 1) {
            pushValue(readShort());
            return true;
        }

        switch (readUnsignedByte()) {
            case 1:
                row = readUnsignedByte();
                col = readUnsignedByte();
                pushValue(playerData.counters[row][col]);
                break;

            case 2:
                eventId = readUnsignedByte();
                pushValue(playerData.variables[eventId]);
                break;

            case 3:
                pushValue(playerData.gold);
                break;

            case 4:
                pushValue(playerData.steps);
                break;

            case 5:
                pushValue(playerData.rank);
                break;

            case 6:
                pushValue(playerData.partyCount);
                break;

            case 7:
                eventId = readUnsignedByte();
                pushValue(playerData.position[eventId]);
                break;

            case 8:
                pushValue(playerData.mapType);
                break;

            case 9:
                eventId = readUnsignedByte();
                pushValue(playerData.items[eventId]);
                break;

            case 10:
                pushValue(playerPos[2]);
                break;

            case 11:
                eventId = readUnsignedByte();
                pushValue(playerData.heroBytes[eventId]);
                break;

            case 12:
                eventId = readUnsignedByte();
                pushValue(playerData.vehiclePosition[eventId]);
                break;

            case 13:
                pushValue(playerData.state);
                break;

            case 14:
                eventId = readUnsignedByte();
                // Flags are pushed as 1 or 0 so the comparison operators can test them against
                // literals.
                pushValue(playerData.events[eventId] ? 1 : 0);
                break;

            case 15:
                eventId = readUnsignedByte();
                pushValue(playerData.switches[eventId] ? 1 : 0);
                break;

            case 16:
                row = readUnsignedByte();
                col = readUnsignedByte();
                pushValue(getTileByte(row, col));
                break;

            // An unknown selector pushes nothing, so a following operator will pop whatever was
            // already on the stack.
            default:
                break;
        }
        return true;
    }

    // Pops two operands and pushes the result of the script's operator
    private boolean applyOperator() {
        // Operands come off the stack in reverse push order: a is the value pushed last and b the
        // one pushed before it. So subtraction and division take b as the left side. For example,
        // push 10 then 3: op 1 gives 7 and op 3 gives 3.
        int op = readUnsignedByte();
        int a = popValue();
        int b = popValue();
        switch (op) {
            case 0: 
                pushValue(a + b);
                break;

            case 1: 
                pushValue(b - a);
                break;

            case 2: 
                pushValue(a * b);
                break;

            case 3: 
                // A zero on top of the stack throws ArithmeticException here. runStateMachine
                // swallows it, and because repeatStep was not yet set, the command loop stops for
                // this frame.
                pushValue(b / a);
                break;

            case 4: 
                if (a == b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            case 5: 
                if (a != b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            case 6: 
                // The comparisons also test the later-pushed value against the earlier one. With 3
                // pushed before 10, op 6 yields 1 because 10 >= 3.
                if (a >= b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            case 7: 
                if (a <= b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            case 8: 
                if (a > b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            case 9: 
                if (a < b) {
                    pushValue(1);
                } else {
                    pushValue(0);
                }
                break;

            // An unknown operator still consumes both operands and pushes nothing, so the stack
            // shrinks by two.
            default:
                break;
        }
        return true;
    }

}
