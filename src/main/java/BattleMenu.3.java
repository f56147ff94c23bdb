import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends GameState {
    public static Image[] tileImages = new Image[2];
    public static short[][] frameTable;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    public static boolean cachedBg;
    public static int enemyKills;
    public static int bonusTimer;
    public static int bombCount;
    public int mapWidth;
    public int mapHeight;
    public int scrollLimit;
    public GameMap hud;
    public int[] characterFrames = new int[4];
    public int[] cursorPos;
    public int moveProgress;
    public int menuIndex = 0;
    public int hitCount = 0;
    public int entityTotal;
    public int[] entityStates;
    public int[] animOffsetX;
    public int[] animOffsetY;
    public int[] boundsH;
    public int[] entitySpriteIds;
    public int[] closeDoor;
    public int[] disableEffects;
    public int[] choices;
    public int[] slotFlags;
    public int[] cellFlags;
    public int[] cellGroups;
    public int[] otherX;
    public int[] otherY;
    public int[] cellStates;
    public int[] counts2;
    public int[] enemyTimer;
    public int[] cooldowns;
    public int[] delays;
    public int[] blockedX;
    public int[] blockedY;
    public long[] bitmasks;
    public static short[] tileTypes;
    public static byte[] bitmapBytes;
    public int phase;
    public int cursorX = 37;
    public int cursorY = 53;
    public int counter;
    public int hudAlpha;
    public int hudBlink;
    public int speedLevel = 4;
    public int viewMode;
    public boolean doorOpened = false;
    public boolean autoMoving;
    public int frameTimer;
    public int dialogState;
    public int cameraTileX = 0;
    public int cameraTileY = 0;
    public boolean inputLocked;
    public boolean menuOpen;
    public boolean warpPending;
    public boolean stepFinished;
    public boolean tileChanged;
    public boolean skipHistory;
    public boolean returnPending;
    public boolean needsRedraw2 = false;
    public int[] scoreHistory = new int[100];
    public int cursorIndex = -1;
    public int stepCount = 0;
    public int moveDelay = 0;
    public int maxMoveDelay = 4;
    public int lastX;
    public int lastY;
    public int lastDir = 0;
    public boolean gameOver = false;
    public int drawOrder2;
    public int elapsed;
    public boolean busy = false;
    public int dialogIndex;
    public String title;
    public String[][] dialogTable;
    public int fadeStep2;
    public int charIndex2;
    public int charStep;
    public int lineIndex;
    public int segmentIndex;

    // Pops a value and writes it into the game-state slot chosen by the script.
    private boolean applyEdit() {
        int i = popValue();
        int i2 = 0;
        // An unknown slot code still consumes the popped value and returns true. Index bytes are 0
        // to 255 and are not range-checked here.
        switch (readUnsignedByte()) {
            case 1:
                i2 = readUnsignedByte();
                GameState.playerData.gridValues[i2][readUnsignedByte()] = (short) i;
                break;
            case 2:
                i2 = readUnsignedByte();
                GameState.playerData.shortValues[i2] = (short) i;
                break;
            case 3:
                // Truncated to a signed byte first, so 200 is stored as -56.
                GameState.playerData.currentTile = (short) ((byte) i);
                break;
            case 4:
                GameState.playerData.gold = i;
                break;
            case 5:
                GameState.playerData.playTime = i;
                break;
            case 6:
                GameState.playerData.totalSteps = i;
                break;
            case 7:
                i2 = readUnsignedByte();
                GameState.playerData.variables[i2] = i;
                break;
            case 8:
                GameState.playerData.mapId = (short) i;
                break;
            case 9:
                i2 = readUnsignedByte();
                GameState.playerData.counters[i2] = i;
                break;
            case 10:
                cursorPos[2] = (short) i;
                break;
            case 11:
                i2 = readUnsignedByte();
                GameState.playerData.timers[i2] = i;
                break;
            case 12:
                i2 = readUnsignedByte();
                GameState.playerData.stairsPos[i2] = i;
                break;
            case 13:
                GameState.playerData.travelMode = (short) i;
                break;
            case 14:
                i2 = readUnsignedByte();
                GameState.playerData.flags[i2] = i != 0;
                // Writing flags 45 to 48 also marks a door as opened.
                if (i2 >= 45 && i2 <= 48) {
                    this.doorOpened = true;
                }
                break;
            case 15:
                i2 = readUnsignedByte();
                GameState.playerData.switches[i2] = i != 0;
                break;
            case 16:
                i2 = readUnsignedByte();
                int i3 = readUnsignedByte();
                setTileByte(i2, i3, (byte) i);
                flashCell(i2, i3);
                break;
        }
        return true;
    }

    private boolean pushValue(int i) {
        // The stack holds 100 values in scoreHistory, and cursorIndex -1 means empty. A push onto
        // a full stack is dropped and returns false.
        if (99 <= this.cursorIndex) {
            return false;
        }
        this.cursorIndex++;
        this.scoreHistory[this.cursorIndex] = i;
        return true;
    }

    private int popValue() {
        // Popping an empty stack yields 0.
        if (this.cursorIndex < 0) {
            return 0;
        }
        int i = this.scoreHistory[this.cursorIndex];
        this.cursorIndex--;
        return i;
    }

    private static boolean isTrue() {
        return true;
    }

    // Moves the cursor one tile in the direction read from the script, animating over several frames.
    private boolean updateMove() {
        boolean z = false;
        switch (this.dialogState) {
            case 0:
                switch (readByte()) {
                    case 0:
                        this.cursorY = cursorPos[1] + 1;
                        if (this.mapHeight <= this.cursorY) {
                            this.cursorY = 0;
                        }
                        cursorPos[2] = 0;
                        this.lastDir = 0;
                        break;
                    case 1:
                        this.cursorX = cursorPos[0] - 1;
                        if (this.cursorX < 0) {
                            this.cursorX = this.mapWidth - 1;
                        }
                        cursorPos[2] = 1;
                        this.lastDir = 1;
                        break;
                    case 2:
                        this.cursorY = cursorPos[1] - 1;
                        if (this.cursorY < 0) {
                            this.cursorY = this.mapHeight - 1;
                        }
                        cursorPos[2] = 2;
                        this.lastDir = 2;
                        break;
                    case 3:
                        this.cursorX = cursorPos[0] + 1;
                        if (this.mapWidth <= this.cursorX) {
                            this.cursorX = 0;
                        }
                        cursorPos[2] = 3;
                        this.lastDir = 3;
                        break;
                }
                clearLevelFlag(this.cursorX, this.cursorY);
                reopenCheck(this.cursorX, this.cursorY);
                this.maxMoveDelay = 4;
                if (GameState.playerData.travelMode == 3) {
                    this.maxMoveDelay = 16;
                }
                if (GameState.playerData.travelMode == 2) {
                    this.maxMoveDelay = 8;
                }
                if (isOptionOn() && GameState.playerData.mapId != 0) {
                    this.maxMoveDelay = 8;
                }
                // maxMoveDelay is both the pixels added per frame and the step time, since a step
                // is 16 pixels: 4 gives 4 frames, 8 gives 2, 16 gives 1. stepCount holds that
                // frame count.
                this.moveDelay = (this.maxMoveDelay * 16) / 16;
                this.stepCount = 16 / this.maxMoveDelay;
                this.lastX = cursorPos[0];
                this.lastY = cursorPos[1];
                // A blocked step ends at once and returns true with no movement. Target is reset
                // to the current tile so drawing and later checks see no pending step.
                if (!isPathClear(this.cursorX, this.cursorY)) {
                    this.cursorY = cursorPos[1];
                    this.cursorX = cursorPos[0];
                    this.moveProgress = 0;
                    this.stepCount = 0;
                    z = true;
                    if (isDoor(cursorPos[0], cursorPos[1])) {
                        raiseLevel();
                    }
                    break;
                }
                updateDoor();
                this.dialogState = 1;
            // Case 0 falls through here, so the first 'maxMoveDelay' of progress is applied in the
            // same frame the direction is read.
            case 1:
                // Movement speed can be overridden by travel mode and by the option. The option
                // check comes last, so it wins except on map 0.
                this.moveProgress += this.maxMoveDelay;
                // The step is committed only after the full 16 pixels. Until then the method
                // returns false, so the script waits on this command.
                if (16 <= this.moveProgress) {
                    updateDoor2();
                    // The tile just left is turned back from 14 to 13 only when the step was not
                    // upward (direction 2).
                    if (this.lastDir != 2) {
                        reopenDoor();
                    }
                    GameState.playerData.totalSteps++;
                    // The step counter is capped at 999999999 so it never overflows an int.
                    if (GameState.playerData.totalSteps > 999999999) {
                        GameState.playerData.totalSteps = 999999999;
                    }
                    cursorPos[0] = (short) this.cursorX;
                    cursorPos[1] = (short) this.cursorY;
                    this.moveProgress = 0;
                    this.stepFinished = true;
                    this.tileChanged = true;
                    z = true;
                    if (isDoor(cursorPos[0], cursorPos[1])) {
                        raiseLevel();
                    }
                    if (isOnTrapTile(cursorPos[0], cursorPos[1])) {
                        syncCursor();
                    }
                    GameState.playerData.currentTile = (short) getTileByte(cursorPos[0], cursorPos[1]);
                    break;
                }
        }
        return z;
    }

    private void updateDoor2() {
        if (!cachedBg) {
            return;
        }
        // Stepping onto tile 13 or 14 moves to layer 1. A 13 or 14 tile directly above the target
        // moves back to layer 0, wrapping at the top row.
        if ((getTileByte(this.cursorX, this.cursorY) == 13 || getTileByte(this.cursorX, this.cursorY) == 14) && GameState.playerData.floorLayer == 0) {
            GameState.playerData.floorLayer = 1;
            setBusy();
            cursorPos[0] = this.cursorX;
            cursorPos[1] = this.cursorY;
        }
        int i = this.cursorY - 1;
        if (i < 0) {
            i = this.mapHeight - 1;
        }
        if ((getTileByte(this.cursorX, i) == 13 || getTileByte(this.cursorX, i) == 14) && GameState.playerData.floorLayer == 1) {
            GameState.playerData.floorLayer = 0;
            setBusy();
        }
    }

    private void updateDoor() {
        if (GameState.playerData.mapId == 0) {
            return;
        }
        // Entering tile 13 turns it into 14 on every map except map 0. reopenDoor reverses this on
        // the tile left behind.
        if (getTileByte(this.cursorX, this.cursorY) == 13) {
            setTileByte(this.cursorX, this.cursorY, 14);
            flashCell(this.cursorX, this.cursorY);
            if (cachedBg) {
                GameState.handleKey(1, 3);
            }
        }
    }

    private void reopenDoor() {
        if (GameState.playerData.mapId == 0) {
            return;
        }
        if (getTileByte(this.lastX, this.lastY) == 14) {
            setTileByte(this.lastX, this.lastY, 13);
            flashCell(this.lastX, this.lastY);
            if (cachedBg) {
                GameState.handleKey(1, 3);
            }
        }
    }

    // Checks whether the target tile can be entered, resolving contact with active entities.
    private boolean isPathClear(int i, int i2) {
        if (!isTileAllowed(i, i2)) {
            return false;
        }
        for (int i3 = 0; i3 < this.entityTotal; i3++) {
            boolean z = false;
            if (this.entityStates[i3] != 0) {
                if (i == this.cellFlags[i3] && i2 == this.cellGroups[i3]) {
                    // counts2 is raised by 2 at most once per entity per call; z records whether
                    // this call already counted it.
                    int[] iArr = this.counts2;
                    iArr[i3] = iArr[i3] + 2;
                    z = true;
                    if (this.delays[i3] != 0
                            && (16 - this.enemyTimer[i3]) / this.delays[i3] <= (16 - this.moveProgress) / this.maxMoveDelay) {
                        continue;
                    }
                }
                if (i == this.animOffsetX[i3] && i2 == this.animOffsetY[i3]) {
                    if (!z) {
                        int[] iArr2 = this.counts2;
                        iArr2[i3] = iArr2[i3] + 2;
                        z = true;
                    }
                    if (this.cooldowns[i3] < 1) {
                        return false;
                    }
                    // Movers with delay 0 or 1 are always marked. The player passes only when its
                    // own per-frame step is no larger than that delay.
                    if (this.delays[i3] == 0) {
                        markAction(i3, 2);
                        if (this.maxMoveDelay <= this.delays[i3]) {
                            return true;
                        }
                        return false;
                    } else if (15 < 16 / this.delays[i3]) {
                        markAction(i3, 2);
                        if (this.maxMoveDelay <= this.delays[i3]) {
                            return true;
                        }
                        return false;
                    }
                }
                // Standing on this entity's other position always blocks and marks it.
                if (i != this.otherX[i3] || i2 != this.otherY[i3]) {
                    continue;
                } else {
                    if (!z) {
                        int[] iArr3 = this.counts2;
                        iArr3[i3] = iArr3[i3] + 2;
                    }
                    markAction(i3, 2);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canStep(int i, int i2, int i3) {
        if (!isTileAllowed(i, i2)) {
            return false;
        }
        if (cursorPos[0] == i && cursorPos[1] == i2) {
            return false;
        }
        if (this.cursorX == i && this.cursorY == i2) {
            return false;
        }
        for (int i4 = 0; i4 < this.entityTotal; i4++) {
            // Entity i3 is the one being moved, so its own positions do not block it.
            if (!(this.entityStates[i4] == 0 || i4 == i3)) {
                if (i == this.animOffsetX[i4] && i2 == this.animOffsetY[i4]) {
                    return false;
                }
                if (i == this.otherX[i4] && i2 == this.otherY[i4]) {
                    return false;
                }
            }
        }
        // Tiles 13 and 14 and every listed blocked cell refuse the step. blockedY must be at least
        // as long as blockedX.
        if (!(getTileByte(i, i2) == 13 || getTileByte(i, i2) == 14)) {
            for (int i5 = 0; i5 < this.blockedX.length; i5++) {
                if (i == this.blockedX[i5] && i2 == this.blockedY[i5]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isTileAllowed(int i, int i2) {
        // These maps each have one tile that is always walkable, whatever the travel mode.
        switch (GameState.playerData.mapId) {
            case 0:
                if (getTileByte(i, i2) == 103) {
                    return true;
                }
                break;
            case 10:
                if (getTileByte(i, i2) == 60) {
                    return true;
                }
                break;
            case 18:
                if (getTileByte(i, i2) == 42) {
                    return true;
                }
                break;
        }
        // Modes 0 and 1 share the same rule. Mode 2 allows tiles 61..65 and 5..9, plus 57 when
        // flag 43 is set. Any other mode allows everything.
        if (GameState.playerData.travelMode <= 1) {
            if (getTileByte(i, i2) < this.scrollLimit) {
                return true;
            }
            if (isOnTrapTile(i, i2)) {
                return true;
            }
        } else if (GameState.playerData.travelMode != 2) {
            return true;
        } else {
            if ((61 <= getTileByte(i, i2) && getTileByte(i, i2) <= 65) || ((5 <= getTileByte(i, i2) && getTileByte(i, i2) <= 9) || (GameState.playerData.flags[43] && getTileByte(i, i2) == 57))) {
                return true;
            }
        }
        return false;
    }

    private boolean beginChoice() {
        switch (this.dialogState) {
            case 0:
                // This finishes on the next call, because dialogState is already 1 by then.
                this.menuIndex = readUnsignedByte();
                this.hitCount = readUnsignedByte();
                this.needsRedraw2 = true;
                this.elapsed = 0;
                super.mode = 3;
                this.dialogState = 1;
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }

    private boolean waitCounter() {
        switch (this.dialogState) {
            case 0:
                // A count of N returns false for N calls and true on the next one. Zero is treated
                // as 1, and case 0 falls through so the first call already counts down.
                this.frameTimer = readUnsignedShort();
                if (this.frameTimer < 1) {
                    this.frameTimer = 1;
                }
                this.dialogState = 1;
            case 1:
                if (this.frameTimer <= 0) {
                    return true;
                }
                this.frameTimer--;
                return false;
            default:
                return false;
        }
    }

    private boolean setDirection() {
        byte readByte = readByte();
        cursorPos[2] = readByte;
        this.lastDir = readByte;
        return true;
    }

    private boolean addDelay() {
        byte readByte = readByte();
        // The count is a signed byte, so it ranges from 1 to 127, giving a pause of 66 to 8382.
        if (readByte < 1) {
            readByte = 1;
        }
        Buffers.pause(66 * readByte);
        return true;
    }

    /**
     * Runs over several frames. It waits for idle, starts the transition, then waits for busy to
     * clear. Only then does it read map, x, y and facing and change maps.
     */
    private boolean handleSyncState() {
        switch (this.dialogState) {
            case 0:
                if (isBusy()) {
                    return false;
                }
                GameState.setKeyBank(1);
                GameState.setKeyBank(0);
                GameState.handleKey(1, 59);
                tryEnterState(3);
                GameState.setBadges(-1, -1);
                this.dialogState = 1;
                return false;
            case 1:
                if (!isBusy()) {
                    this.dialogState = 2;
                }
                return false;
            case 2:
                int i;
                int i2;
                int readByte = readByte();
                int readUnsignedByte = readUnsignedByte();
                int readUnsignedByte2 = readUnsignedByte();
                int readUnsignedByte3 = readUnsignedByte();
                if (readByte == 0) {
                    resetHistory();
                } else if (!(this.skipHistory || GameState.playerData.mapId == readByte)) {
                    pushHistory(GameState.playerData.mapId);
                    pushHistory((short) cursorPos[0]);
                    pushHistory((short) cursorPos[1]);
                    pushHistory(GameState.playerData.floorLayer);
                }
                // The new map must be loaded before the modulo below, because mapWidth and
                // mapHeight then belong to the destination.
                enterMap(readByte, false);
                // Only the triple (map 0, x 0, y 0) keeps the position that enterMap chose. Any
                // other coordinates are wrapped into the new map.
                if (!(readByte == 0 && readUnsignedByte == 0 && readUnsignedByte2 == 0)) {
                    i = readUnsignedByte % this.mapWidth;
                    i2 = readUnsignedByte2 % this.mapHeight;
                    cursorPos[0] = (short) i;
                    cursorPos[1] = (short) i2;
                }
                i2 = (cursorPos[2] = readUnsignedByte3);
                this.lastDir = i2;
                placeCursor();
                boolean z = GameState.playerData.mapId == 0 || GameState.playerData.mapId == 17 || GameState.playerData.mapId == 62;
                resetView(z, GameState.playerData.mapId == 0 || GameState.playerData.mapId == 62);
                flushSave();
                markLoading();
                // These flags apply to one warp only and are cleared once it completes.
                this.skipHistory = false;
                this.returnPending = false;
                this.warpPending = false;
                return true;
            default:
                return false;
        }
    }

    private static boolean flushSave() {
        try {
            // Auto-save runs only when option 5 is 1. Any exception is swallowed and reported as
            // false.
            if (GameState.optionValues[5] == 1) {
                GameState.saveSaveData(GameState.playerData, 3);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int displayPhase = 5;

    private boolean typeDialog(boolean z) {
        switch (this.dialogState) {
            case 0:
                if (isBusy()) {
                    return false;
                }
                GameState.setBadges(135, -1);
                this.dialogIndex = readUnsignedShort();
                if (z) {
                    // The alternate text bank starts 384 entries further on.
                    this.dialogIndex += 384;
                }
                this.title = getText(this.dialogIndex);
                this.dialogTable = splitLines(this.title);
                this.dialogState = 1;
                this.displayPhase = 1;
                this.lineIndex = 0;
                if (GameState.lastIndex == -1) {
                    GameState.handleKey(1, 7);
                }
                return false;
            case 1:
                // The box height is 10 + 4 * fontHeight. With fontHeight 12 it is 58, grown 9
                // pixels per frame and clamped on the frame after passing it. When a new page
                // re-enters case 1 the box is already full, so it skips straight to typing.
                if (this.fadeStep2 < 10 + (4 * Buffers.fontHeight)) {
                    this.fadeStep2 += (10 + (4 * Buffers.fontHeight)) / 6;
                } else {
                    this.fadeStep2 = 10 + (4 * Buffers.fontHeight);
                    this.charIndex2 = 0;
                    this.charStep = GameState.optionValues[0] == 1 ? 20 : 2;
                    this.segmentIndex = 0;
                    this.dialogState = 2;
                    this.displayPhase = 2;
                }
                return false;
            case 2:
                this.charIndex2 += this.charStep;
                // Option 0, or the key mask, jumps to the last segment at full length. The check
                // below then moves segmentIndex to 4 and shows the whole page.
                if (GameState.optionValues[0] == 1 || Buffers.isKeyPressed(20512L, 20512L)) {
                    this.segmentIndex = 3;
                    this.charIndex2 = this.dialogTable[this.lineIndex][this.segmentIndex].length();
                }
                // The reset keeps charIndex2 below the segment length, so drawDialog's substring
                // stays in range. Each page must hold four segments.
                if (this.charIndex2 >= this.dialogTable[this.lineIndex][this.segmentIndex].length()) {
                    this.charIndex2 = 0;
                    this.segmentIndex++;
                    if (this.segmentIndex >= 4) {
                        this.dialogState = 3;
                        this.displayPhase = 3;
                    }
                }
                return false;
            case 3:
                if (Buffers.isKeyPressed(20512L, 20512L)) {
                    this.lineIndex++;
                    if (this.lineIndex >= this.dialogTable.length) {
                        this.dialogState = 4;
                        this.displayPhase = 4;
                        if (GameState.lastIndex == -1) {
                            GameState.handleKey(1, 9);
                        }
                    } else {
                        this.dialogState = 1;
                        this.displayPhase = 1;
                    }
                }
                return false;
            case 4:
                // The box shrinks to 16 pixels or less rather than to 0. That value stays in
                // fadeStep2 and is the starting height for the next dialog.
                if (this.fadeStep2 > 16) {
                    this.fadeStep2 -= (10 + (4 * Buffers.fontHeight)) / 6;
                    return false;
                }
                this.dialogState = 5;
                this.displayPhase = 5;
                GameState.setBadges(-2, -2);
                return true;
            default:
                return false;
        }
    }

    private void drawDialog(Graphics graphics) {
        switch (this.displayPhase) {
            case 1:
            case 4:
                // The frame is centred vertically in the full box height while it grows or
                // shrinks. It then falls through to return.
                drawFrame(graphics, 0, ((10 + (4 * Buffers.fontHeight)) / 2) - (this.fadeStep2 / 2), 240, this.fadeStep2);
            case 0:
                return;
            case 2:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * Buffers.fontHeight));
                int i = 0;
                while (i < this.segmentIndex) {
                    // Anchor 6 is LEFT|VCENTER, so each line is centred on 5 + i * fontHeight +
                    // fontHeight / 2.
                    drawText(graphics, this.dialogTable[this.lineIndex][i], 5, (5 + (i * Buffers.fontHeight)) + (Buffers.fontHeight / 2), 6);
                    i++;
                }
                drawText(graphics, this.dialogTable[this.lineIndex][this.segmentIndex].substring(0, this.charIndex2), 5, (5 + (this.segmentIndex * Buffers.fontHeight)) + (Buffers.fontHeight / 2), 6);
                return;
            case 3:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * Buffers.fontHeight));
                for (int i2 = 0; i2 < 4; i2++) {
                    drawText(graphics, this.dialogTable[this.lineIndex][i2], 5, (5 + (i2 * Buffers.fontHeight)) + (Buffers.fontHeight / 2), 6);
                }
            default:
        }
    }

    private boolean applyMove() {
        moveBy(readUnsignedByte(), readUnsignedByte());
        return true;
    }

    private boolean applyMoveTo() {
        moveTo(readUnsignedByte(), readUnsignedByte());
        return true;
    }

    private static boolean hasFlag26() {
        if (GameState.playerData.mapId == 0 && GameState.playerData.flags[26]) {
            return true;
        }
        return false;
    }

    private boolean isAtStairs(int i, int i2) {
        if (!hasFlag26() || i != GameState.playerData.stairsPos[0] || i2 != GameState.playerData.stairsPos[1]) {
            return false;
        }
        return true;
    }

    private void paintWorld(Graphics graphics) {
        updateView();
        drawMap(graphics);
    }

    private void setBusy() {
        this.busy = true;
    }

    // Redraws a single cell when it lies inside the visible tile window.
    private void flashCell(int i, int i2) {
        if (this.busy) {
            return;
        }
        // The visible window is 16 columns from bonusTimer by 21 rows from enemyKills. Cells
        // outside it are not redrawn, and nothing is redrawn while busy is set.
        if (i < bonusTimer || i >= bonusTimer + 16) {
            return;
        }
        if (i2 >= enemyKills && i2 < enemyKills + 21) {
            redrawRegion(i, i2, 1, 1);
        }
    }

    // Draws one map tile relative to the cursor, wrapping around the map edges.
    private void drawCell(Graphics graphics, int i, int i2) {
        int i3 = i;
        int i4 = i2;
        if (this.mapWidth <= i3) {
            i3 -= this.mapWidth;
        }
        if (i3 < 0) {
            i3 += this.mapWidth;
        }
        if (this.mapHeight <= i4) {
            i4 -= this.mapHeight;
        }
        if (i4 < 0) {
            i4 += this.mapHeight;
        }
        // The cursor tile is drawn at pixel (112, 160), shifted by moveProgress along the camera
        // direction. For example, cursor x 10 and tile x 11 give 112 - 160 + 176 = 128.
        int i5 = 112 - ((cursorPos[0] * 16) - (this.moveProgress * this.cameraTileX * 16 / 16));
        int i6 = 160 - ((cursorPos[1] * 16) - (this.moveProgress * this.cameraTileY * 16 / 16));
        int i7 = i5 + i * 16;
        int i8 = i6 + i2 * 16;
        // The pixel positions wrap by the map size in pixels so tiles across the map edge land on
        // screen.
        if (i7 < 0) {
            i7 += this.mapWidth * 16;
        }
        if (this.mapWidth * 16 <= i7) {
            i7 -= this.mapWidth * 16;
        }
        if (i8 < 0) {
            i8 += this.mapHeight * 16;
        }
        if (this.mapHeight * 16 <= i8) {
            i8 -= this.mapHeight * 16;
        }
        // The tile sheet holds 16 tiles per row, so tile 37 is read from (80, 32). floorLayer
        // picks one of the two sheets.
        graphics.drawRegion(tileImages[GameState.playerData.floorLayer], (getTileByte(i3, i4) % 16) * 16, (getTileByte(i3, i4) / 16) * 16, 16, 16, 0, i7 + 0, i8 + 0, 20);
    }

    private void drawMarker(Graphics graphics) {
        if (isAtMarker()) {
            drawCell(graphics, 153, 147);
        }
    }

    private boolean isAtMarker() {
        if (GameState.playerData.mapId != 0) {
            return false;
        }
        if (!GameState.playerData.flags[34]) {
            return false;
        }
        // True only when the fixed cell (153, 147) on map 0 is within 8 tiles of the cursor on
        // both axes.
        if (153 < cursorPos[0] - 8 || 153 > cursorPos[0] + 8 || 147 < cursorPos[1] - 8 || 147 > cursorPos[1] + 8) {
            return false;
        }
        return true;
    }

    private boolean isDoor(int i, int i2) {
        if (GameState.playerData.mapId == 0 && 55 <= getTileByte(i, i2) && getTileByte(i, i2) <= 60) {
            return true;
        }
        return false;
    }

    private void clearLevelFlag(int i, int i2) {
        // Travel mode 1 lasts only while standing on door tiles 55..60 of map 0. Leaving them
        // drops back to mode 0.
        if (GameState.playerData.travelMode == 1 && !isDoor(i, i2)) {
            GameState.playerData.travelMode = 0;
        }
    }

    private static void raiseLevel() {
        if (GameState.playerData.travelMode == 0) {
            GameState.playerData.travelMode = 1;
        }
    }
}
