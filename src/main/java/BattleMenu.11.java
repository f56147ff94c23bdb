public final class BattleMenu
        extends GameState {
    public GameMap md;
    public BattleCanvas battleCanvas;
    public int[] bounds = new int[4];
    public int offsetX;
    public int offsetY;
    public int[] cursorPos;
    public static Sprite panelSpr;
    public static Sprite cursorSpr;
    public static Sprite clockSpr;
    public int anchorX = 37;
    public int anchorY = 53;
    public int frameIndex;
    public Sprite scrollSprite;
    public int progress;
    private int textId;
    private int scrollLength;
    private long lastTick;
    private int imageX;
    private int imageY;
    private int imageWidth;
    private int imageHeight;
    public boolean presetEncounter = false;
    public int presetTerrain = 0;
    public int presetGroup = 0;
    public int elapsed;
    public int menuMode;
    public int introPhase;
    public static short[][] ruleTable;
    public boolean pending = false;
    public byte[] drawOrder;
    public int[] entityStates;
    public int[] entityX;
    public int[] entityY;
    public int[] entityDir;
    public int[] entityFrame;
    public int[] entityType;
    public int[] entityFlags;
    public int[] entityTimer;
    public int[] entityData;
    public long[] entityTimes;
    public static byte[] itemMap;
    public static byte[] itemX;
    public static byte[] itemY;
    public static short[] itemIds;
    public static short[] itemAmounts;
    public static final short[][] groupTable = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    public static int areaIndex;
    public static int areaWidth;
    public static int areaTerrain;
    public static int areaGroup;
    public static int areaHeight;
    public static int areaStartX;
    public static int areaStartY;
    public Sprite introSprite;
    public boolean busy;
    public int introTick;
    public int viewX;
    public int viewY;
    public int viewStep;
    public int recordTag;
    public int dialogState;
    public boolean ready;
    public boolean active;
    public boolean shown;
    public boolean canSwim;
    public boolean canMove;
    public static boolean badge;
    public int lastQState;
    public final byte[] frameTimes = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
    public int lockTimer;
    public static int bgmTrack;
    public static int delayCounter;
    public static byte[] msgBuf = new byte[3];
    public byte[] demoBuffer;
    public int bonus;
    public byte[][] aiBuffers;
    public int curBuffer = -1;
    public int stepSize = 1;
    public static int fadeColor;

    public final int criticalHP() {
        // Sound and music can be toggled only in these states. In state 2 they are also blocked
        // while recordTag is 6, or 9 with lastQState 9, or while isState(3) or isState(2) holds.
        if (super.state == 8 || super.state == 11 || super.state == 16 ||
                super.state == 5 && this.md.isReady() || super.state == 2 && this.active
                        && this.lockTimer == 0 && this.recordTag != 6 && (this.recordTag != 9 || this.lastQState != 9)
                        && !isState(3) && !isState(2)) {
            if (Engine.isKeyDown(2048L, 2048L)) {
                GameState.cycleSoundOption();
            }
            if (Engine.isKeyDown(1024L, 1024L)) {
                GameState.cycleMusicOption();
            }
        }
        switch (super.state) {
            case 0:
                Engine.startLoading();
                GameState.setBadges(-1, -1);
                GameState.loadStep = 0;
                bgmTrack = -1;
                super.oldState = 25;
                break;
            case 1:
                GameState.setBadges(-1, 136);
                clearEffects();
                if (this.battleCanvas != null) {
                    this.battleCanvas.clearMenus();
                }
                // Dropping the canvas makes state 21 build a new one next time.
                this.battleCanvas = null;
                this.menuMode = this.active ? 0 : 2;
                System.gc();
                Engine.refreshScreen();
                super.oldState = 2;
                break;
            case 2:
                if (GameState.autoMusic && this.lockTimer == 0 && this.recordTag != 6 && this.recordTag != 8
                        && this.recordTag != 9 && !isState(3) && !isState(2)) {
                    vMenuElap();
                }
                tick();
                runStateMachine();
                stepState();
                updateMenu();
                break;
            case 3:
                GameState.setKeyBank(0);
                this.introPhase = 200;
                resetSlots();
                if (hasIntro()) {
                    this.introTick = 0;
                    this.introPhase = 100;
                }
                super.oldState = 50;
            // State 3 falls through, so the intro phase it just set is handled in the same call.
            case 50:
                switch (this.introPhase) {
                    case 100:
                        if (tickIntro()) {
                            this.introPhase = 200;
                            this.introSprite = null;
                        }
                        break;
                    case 200:
                        // Starting at -2 makes state 4 wait seven calls before it sets the entry
                        // at elapsed 5.
                        this.elapsed = -2;
                        GameMap.startMode = this.presetGroup == 123 ? 21 : 15;
                        super.oldState = 4;
                        GameState.setBadges(-1, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (this.elapsed >= 5) {
                    if (this.presetEncounter) {
                        this.md.setEntry(this.presetTerrain, this.presetGroup);
                    } else {
                        this.md.setEntry(terrainType(), randomTileGroup());
                    }
                    this.presetEncounter = false;
                    super.oldState = 51;
                    Engine.startLoading();
                }
                ++this.elapsed;
                break;
            case 5:
                int ret = this.md.pollState();
                // A result of 1 starts the step-by-step load in state 24, and 2 exits through
                // state 17. Any other value keeps polling.
                if (ret == 1) {
                    GameState.setKeyBank(0);
                    super.oldState = 24;
                    GameState.loadStep = 0;
                    Engine.startLoading();
                    break;
                }
                if (ret != 2) break;
                super.oldState = 17;
                break;
            case 6:
                Engine.refreshScreen();
                super.oldState = 2;
                resetSlots();
                this.busy = false;
                clearEffects();
                System.gc();
                break;
            case 7:
                GameState.setBadges(-2, -2);
                super.oldState = 21;
                break;
            case 8:
                switch (this.battleCanvas.getSelection()) {
                    case 1: {
                        vMenuElap();
                        super.oldState = 1;
                        // Badges are cleared only when one of these flag pairs has its first flag
                        // set and its second unset.
                        if (GameState.playerData.eventFlags[40] && !GameState.playerData.eventFlags[25] ||
                                GameState.playerData.eventFlags[42] && !GameState.playerData.eventFlags[22] ||
                                GameState.playerData.eventFlags[41] && !GameState.playerData.eventFlags[39] ||
                                GameState.playerData.eventFlags[44] && !GameState.playerData.eventFlags[26]) {
                            GameState.setBadges(-1, -1);
                        }
                        updateBase();
                        // This return ends the call here, after updateBase.
                        return -1;
                    }
                    case 2: {
                        vMenuElap();
                        this.canSwim = true;
                        super.oldState = 1;
                        break;
                    }
                    case 3: {
                        vMenuElap();
                        this.canMove = true;
                        super.oldState = 1;
                        break;
                    }
                    case 4: {
                        super.oldState = 17;
                        break;
                    }
                    case 5: {
                        restoreParty(1);
                        beginState(0);
                        super.oldState = 1;
                        break;
                    }
                    case 6: {
                        restoreParty(2);
                        beginState(1);
                        super.oldState = 1;
                        break;
                    }
                    case 7: {
                        restoreParty(3);
                        beginState(2);
                        super.oldState = 1;
                        break;
                    }
                    default: {
                        updateBase();
                        return -1;
                    }
                }
                break;
            case 11:
                if (this.presetGroup == 123) {
                    if (!GameState.isKeyPressed(0, 17)) {
                        GameState.setKeyBank(0);
                        GameState.handleKey(0, 17);
                    }
                } else if (!GameState.isKeyPressed(0, 1)) {
                    GameState.setKeyBank(0);
                    GameState.handleKey(0, 1);
                }
                // advance the scroll once every 80 ms
                long now = System.currentTimeMillis();
                long sinceLast = now - this.lastTick;
                // The absolute difference means a clock that jumps backwards also advances the
                // scroll.
                if ((sinceLast > 0L ? sinceLast : -sinceLast) > 80L) {
                    ++this.progress;
                    this.lastTick = now;
                }
                // The scroll ends once the text height plus the image height, less 20, has passed.
                // For example, 300 + 200 - 20 = 480 steps.
                int scrollEnd = this.scrollLength + this.imageHeight - 20;
                // Uses the same key mask as state 16 to skip ahead to state 13.
                if (Engine.isKeyDown(532480L, 532480L)) {
                    super.oldState = 13;
                }
                if (this.progress >= scrollEnd) {
                    this.elapsed = 0;
                    this.progress = 0;
                    GameState.setBadges(-1, -1);
                    super.oldState = 31;
                }
                if (this.elapsed > 0) {
                    --this.elapsed;
                    GameState.repaintNeeded = true;
                }
                break;
            case 12:
                Engine.openArchive("c", 28, GameState.rangeBattle);
                this.scrollSprite = GameState.loadPanel(68, 10, 11);
                Engine.closeArchive();
                layoutSprite();
                resetSlots();
                GameState.setKeyBank(0);
                super.oldState = 30;
            // State 12 falls through into 30 after loading the panel.
            case 30:
                if (this.elapsed >= 5) {
                    GameState.playerData.eventFlags[35] = true;
                    this.progress = 0;
                    Engine.loadGroup(2);
                    if (this.presetGroup == 123) {
                        this.textId = 383;
                        this.scrollSprite.flipMode = 1;
                    } else {
                        this.textId = 382;
                        this.scrollSprite.flipMode = 0;
                    }
                    this.scrollSprite.setFrame(0, 0, 0, 0);
                    this.scrollLength = GameState.getBarHeight() * Engine.lineCount(this.textId, 240);
                    GameState.setBadges(-1, 134);
                    fadeColor = 0;
                    super.oldState = 11;
                }
                ++this.elapsed;
                break;
            case 13:
                Engine.unloadGroup(2);
                this.scrollSprite = null;
                GameState.setBadges(-1, -1);
                GameState.setKeyBank(0);
                if (this.presetGroup == 123) {
                    // Counts down from 26 in state 18 until it drops below 0.
                    this.progress = 26;
                    super.oldState = 22;
                    break;
                }
                GameState.handleKey(0, 3);
                super.oldState = 1;
                break;
            case 14:
                resetSlots();
                GameState.setKeyBank(0);
                GameState.setBadges(-1, -1);
                super.oldState = 15;
                GameState.loadStep = 0;
                Engine.startLoading();
                resetView();
                System.gc();
                break;
            case 15:
                renderAllSlices();
                GameState.setBadges(205, 132);
                super.oldState = 16;
                Engine.finishLoading();
                GameState.loadStep++;
                break;
            case 16:
                if (Engine.isKeyDown(532480L, 532480L)) {
                    bgmTrack = 3;
                    vMenuElap();
                    super.oldState = 1;
                    GameState.setBadges(-1, -1);
                    break;
                }
                handleInput();
                break;
            case 17:
                GameState.screenFader.setPixel(0, 10, -1);
                // Both state fields go back to 0. The early return of 1 skips updateBase, unlike
                // every other path, which returns -1.
                super.oldState = 0;
                super.state = 0;
                GameState.setBadges(-1, -1);
                Engine.unloadGroup(10);
                Engine.unloadGroup(13);
                Engine.unloadGroup(12);
                return 1;
            case 18:
                --this.progress;
                GameState.transitionSprite.setFrame(this.progress, 10, -1, 0);
                if (this.progress >= 0) break;
                super.oldState = 19;
                GameState.setBadges(135, -1);
                break;
            case 19:
                if (!Engine.isKeyDown(4096L, 4096L)) break;
                this.progress = 0;
                super.oldState = 20;
                GameState.setBadges(-1, -1);
                break;
            case 20:
                ++this.progress;
                GameState.transitionSprite.setFrame(this.progress, 10, -1, 0);
                // After counting up to 27 in state 20, the game saves and the exit state 17
                // follows.
                if (26 >= this.progress) break;
                GameState.saveSaveData((SaveRecord) null, 3);
                System.gc();
                this.presetGroup = 0;
                super.oldState = 17;
                GameState.transitionSprite = null;
                GameState.releasePanel(26);
                break;
            case 21:
                resetSlots();
                GameState.setKeyBank(0);
                this.battleCanvas = new BattleCanvas();
                this.battleCanvas.initGame();
                this.battleCanvas.getSelection();
                System.gc();
                super.oldState = 8;
                GameState.refreshMemberInfo(GameState.playerData);
                GameState.setBadges(131, 132);
                break;
            case 22:
                unloadSceneGraphics();
                Engine.openArchive("c", 28, GameState.rangeBattle);
                GameState.transitionSprite = GameState.loadPanel(26, 8, 9);
                Engine.closeArchive();
                // The frame starts at 255 before state 18 steps it.
                GameState.transitionSprite.setFrame(255, 1, -1, 0);
                super.oldState = 18;
                break;
            case 23:
                if (!updateLoadStep()) break;
                super.oldState = 1;
                Engine.finishLoading();
                break;
            case 24:
                // One load step runs per call, since loadStep rises after each one. Group 123
                // leaves at step 1 for the scroll, so step 2 is skipped.
                switch (GameState.loadStep) {
                    case 0: {
                        this.md.clearMenus();
                        break;
                    }
                    case 1: {
                        if (this.presetGroup == 123) {
                            GameState.setKeyBank(0);
                            // State 30 likewise waits from -2 until elapsed reaches 5.
                            this.elapsed = -2;
                            super.oldState = 12;
                            Engine.finishLoading();
                            break;
                        }
                        vMenuElap();
                        break;
                    }
                    case 2: {
                        clearEffects();
                        tryEnterState(2);
                        updateMenu();
                        super.oldState = 6;
                        Engine.finishLoading();
                        break;
                    }
                    default:
                        break;
                }
                ++GameState.loadStep;
                break;
            case 25:
                releaseSceneRes();
                super.oldState = 23;
                break;
            case 31:
                ++this.progress;
                // The fade runs for 40 calls. Group 123 uses the mirrored direction -7.
                if (this.progress <= 40) {
                    int dir = this.presetGroup == 123 ? -7 : 7;
                    this.scrollSprite.setFrame(this.progress, dir, 1, 0);
                    fadeColor = ColorUtil.clampChannel(0, this.progress, dir, 1) & 0xFF;
                    // The channel byte is copied into R, G and B to make a gray, so 0x80 becomes
                    // 0x808080.
                    fadeColor = fadeColor | fadeColor << 8 | fadeColor << 16;
                    break;
                }
                super.oldState = 13;
                break;
            case 51:
                if (this.md.canAct()) {
                    GameState.setBadges(-2, -2);
                    this.menuMode = 0;
                    Engine.finishLoading();
                    System.gc();
                    super.oldState = 5;
                }
                break;
            default:
                break;
        }
        updateBase();
        return -1;
    }

    private void layoutSprite() {
        if (this.scrollSprite == null) {
            return;
        }
        this.imageWidth = this.scrollSprite.frameWidth(0);
        this.imageHeight = this.scrollSprite.frameHeight(0);
        if (this.imageWidth > 240) {
            this.imageWidth = 240;
        }
        if (this.imageHeight > 299) {
            this.imageHeight = 299;
        }
        // The image is clamped to a 240x299 area and centred. A width of 200 gives imageX 20, and
        // a height of 320 gives imageY 0.
        this.imageX = (240 - this.imageWidth) / 2;
        this.imageY = (299 - this.imageHeight) / 2;
    }

    private static int findGroup(int item) {
        for (int i = 0; i < groupTable.length; ++i) {
            for (int j = 0; j < groupTable[i].length; ++j) {
                if (groupTable[i][j] != item) continue;
                return i;
            }
        }
        return -1;
    }

    private void markTiles() {
        for (int i = 0; i < itemMap.length; ++i) {
            // Tiles already unlocked on the current map are drawn as tile 46.
            if (itemMap[i] != GameState.playerData.mapType || !GameState.playerData.unlocked[i]) continue;
            setTileByte(itemX[i], itemY[i], 46);
        }
    }

    private static int findTile(int x, int y) {
        // Returns -1 when no item sits at (x, y) on the current map.
        for (int i = 0; i < itemMap.length; ++i) {
            if (GameState.playerData.mapType != itemMap[i] || x != itemX[i] || y != itemY[i]) continue;
            return i;
        }
        return -1;
    }

    private boolean useItem(int idx) {
        int msg;
        // An item already taken plays aiBuffers[8] and reports false without changing anything.
        if (GameState.playerData.unlocked[idx]) {
            setDataTable(8);
            return false;
        }
        boolean allowed = this.isAllowed(itemIds[idx], itemAmounts[idx]);
        if (allowed) {
            // groupTable holds item indices, not item ids, so the index itself is looked up here.
            int group = findGroup(idx);
            if (group != -1) {
                // items in one group are taken together
                for (int i = 0; i < groupTable[group].length; ++i) {
                    int tile = groupTable[group][i];
                    GameState.playerData.unlocked[tile] = true;
                    // Every member of the group is unlocked, but only members on the current map
                    // get their tile redrawn.
                    if (GameState.playerData.mapType != itemMap[tile]) continue;
                    setTileByte(itemX[tile], itemY[tile], 46);
                    flashCell(itemX[tile], itemY[tile]);
                }
            } else {
                GameState.playerData.unlocked[idx] = true;
                setTileByte(itemX[idx], itemY[idx], 46);
                flashCell(itemX[idx], itemY[idx]);
            }
        }
        if (allowed) {
            if (GameState.isItemId(itemIds[idx])) {
                Engine.setTextParam(6, 1034 + itemIds[idx] * 2);
                msg = 35;
            } else if (GameState.isEquipId(itemIds[idx])) {
                GameState.nextTrack = 0;
                GameState.handleKey(0, GameState.nextTrack);
                // Equipment messages are numbered from 1246 upward starting at id 89, so id 100
                // gives message 1257.
                msg = 1246 + itemIds[idx] - 89;
                if (itemIds[idx] == 100) {
                    GameState.playerData.eventFlags[8] = true;
                }
            } else if (itemAmounts[idx] == -1) {
                msg = 37;
            } else if (itemAmounts[idx] == -2) {
                msg = 38;
            } else {
                Engine.setTextParam(3, "" + itemAmounts[idx]);
                msg = 39;
            }
        } else {
            msg = 40;
        }
        msgBuf[0] = 10;
        msgBuf[1] = (byte) (msg >> 8 & 0xFF);
        // The message id goes big-endian after tag 10, so msg 1257 is stored as 0x04, 0xE9. msgBuf
        // is one shared static array and setData keeps a reference to it, so the next call here
        // rewrites the record being read.
        msgBuf[2] = (byte) (msg & 0xFF);
        loadData(msgBuf);
        return allowed;
    }

    private boolean hasData() {
        if (this.demoBuffer != null) {
            return true;
        }
        return false;
    }

    private boolean advanceRecord() {
        if (this.demoBuffer.length - 1 < this.bonus) {
            this.recordTag = 0;
            return false;
        }
        // A zero byte marks the end of the records. bonus is not advanced, so later calls keep
        // stopping here.
        if (this.demoBuffer[this.bonus] == 0) {
            this.recordTag = 0;
            return false;
        }
        this.recordTag = this.demoBuffer[this.bonus++];
        this.dialogState = 0;
        return true;
    }

    private byte readByte() {
        if (this.demoBuffer.length - 1 < this.bonus) {
            return 0;
        }
        return this.demoBuffer[this.bonus++];
    }

    private int readUnsignedByte() {
        if (this.demoBuffer.length - 1 < this.bonus) {
            return 0;
        }
        return this.demoBuffer[this.bonus++] & 0xFF;
    }

    private short readShort() {
        // Two bytes must remain. Otherwise 0 is returned and nothing is consumed.
        if (this.demoBuffer.length - 1 < this.bonus + 1) {
            return 0;
        }
        int a = this.demoBuffer[this.bonus++] & 0xFF;
        int b = this.demoBuffer[this.bonus++] & 0xFF;
        // The value is big-endian and signed: 0x01, 0x2C gives 300, and 0xFF, 0xFE gives -2.
        return (short) ((a << 8) + b);
    }

    private int readUnsignedShort() {
        if (this.demoBuffer.length - 1 < this.bonus + 1) {
            return 0;
        }
        int a = this.demoBuffer[this.bonus++] & 0xFF;
        int b = this.demoBuffer[this.bonus++] & 0xFF;
        // The unsigned form of the same read: 0xFF, 0xFE gives 65534.
        return (a << 8) + b;
    }

    private void setData(byte[] demoBuffer) {
        this.demoBuffer = demoBuffer;
        this.bonus = 0;
        // This reads the first tag at once. An empty buffer or a leading zero byte leaves
        // recordTag at 0.
        this.advanceRecord();
        this.ready = false;
        this.curBuffer = -1;
    }

    private void loadData(byte[] demoBuffer) {
        this.setData(demoBuffer);
    }

    private void setDataTable(int index) {
        this.setData(this.aiBuffers[index]);
        // This must follow setData, because setData resets curBuffer to -1.
        this.curBuffer = index;
        if (this.curBuffer == 4 || this.curBuffer == 5) {
            GameState.setBadges(-1, -1);
        }
    }

    private static int randomInt(int bound) {
        // The shift clears the sign bit, so the result lies in 0..bound-1. A bound of 0 throws
        // ArithmeticException.
        return (GameState.random.nextInt() >>> 1) % bound;
    }

    private void initMoveOrder() {
        // There is one slot more than there are entities, holding -1..n-1, where -1 is the cursor.
        // Entity indices must fit in a byte.
        this.drawOrder = new byte[this.entityStates.length + 1];
        for (int i = 0; i < this.drawOrder.length; ++i) {
            this.drawOrder[i] = (byte) (i - 1);
        }
        this.sortMoveOrder();
    }

    // insertion sort of the draw order by y; entry -1 stands for the cursor position
    private void sortMoveOrder() {
        for (int i = 1; i < this.drawOrder.length; ++i) {
            byte entry = this.drawOrder[i];
            int[] keys = -1 < entry ? this.entityY : this.cursorPos;
            byte keyIndex = -1 < entry ? entry : (byte) 1;
            int key = keys[keyIndex];
            int pos = i;
            while (0 < pos) {
                byte prev = this.drawOrder[pos - 1];
                int[] prevKeys = -1 < prev ? this.entityY : this.cursorPos;
                byte prevIndex = -1 < prev ? prev : (byte) 1;
                // Ties move the later entry ahead of earlier ones with the same y. The cursor is
                // ordered by cursorPos[1].
                if (key > prevKeys[prevIndex]) break;
                this.drawOrder[pos] = prev;
                --pos;
            }
            this.drawOrder[pos] = entry;
        }
    }

    // drops the oldest entry once the stack holds more than 35
    private static boolean pushHistory(short s) {
        // stackTop never passes 35, so the stack needs at least 36 slots. The shift runs over the
        // whole array, not just up to stackTop.
        if (34 < GameState.playerData.stackTop) {
            for (int i = 0; i < GameState.playerData.stack.length - 1; ++i) {
                GameState.playerData.stack[i] = GameState.playerData.stack[i + 1];
            }
            --GameState.playerData.stackTop;
        }
        ++GameState.playerData.stackTop;
        GameState.playerData.stack[GameState.playerData.stackTop] = s;
        return true;
    }

    private static int popHistory() {
        // An empty stack returns 0, which cannot be told apart from a stored 0.
        if (GameState.playerData.stackTop < 0) {
            return 0;
        }
        short s = GameState.playerData.stack[GameState.playerData.stackTop--];
        return s;
    }

    private static void resetHistory() {
        GameState.playerData.stackTop = -1;
    }

    private int randomTileGroup() {
        int group = 0;
        // On map type 0, tiles 55–60 pick group 64 or 65 at random and tiles 61–65 pick group 66.
        // Any other tile picks an 8-wide grid of 32-cell regions, so cursor (33, 70) gives 1 + 2*8
        // = 17. Other maps use areaGroup.
        group = GameState.playerData.mapType == 0 ? (this.getTileByte(this.cursorPos[0], this.cursorPos[1]) < 55 || this.getTileByte(this.cursorPos[0], this.cursorPos[1]) > 60 ? (this.getTileByte(this.cursorPos[0], this.cursorPos[1]) < 61 || this.getTileByte(this.cursorPos[0], this.cursorPos[1]) > 65 ? (this.cursorPos[0] - 1) / 32 + this.cursorPos[1] / 32 * 8 : 66) : (GameState.random.nextInt() >>> 1) % 2 + 64) : areaGroup;
        if (group == -1) {
            return -1;
        }
        // Each group owns 8 consecutive bytes in tempBuffer, and one is picked at random. The mask
        // keeps values 128–255 positive.
        return GameState.tempBuffer[group * 8 + (GameState.random.nextInt() >>> 1) % 8] & 0xFF;
    }

    private int terrainType() {
        int tile = this.getTileByte(this.cursorPos[0], this.cursorPos[1]);
        if (GameState.playerData.mapType == 0) {
            if (tile >= 15 && tile <= 23) {
                return 1;
            }
            if (tile >= 24 && tile <= 28) {
                return 4;
            }
            if (tile >= 29 && tile <= 33) {
                return 5;
            }
            if (tile == 49) {
                return 5;
            }
            if (tile >= 55 && tile <= 60) {
                for (int i = 0; i < ruleTable.length; ++i) {
                    // Each ruleTable row is an inclusive rectangle {minX, minY, maxX, maxY}. A
                    // cursor inside any row gives terrain 3 instead of 2.
                    if (ruleTable[i][0] > this.cursorPos[0] || ruleTable[i][2] < this.cursorPos[0]
                            || ruleTable[i][1] > this.cursorPos[1] || ruleTable[i][3] < this.cursorPos[1]) continue;
                    return 3;
                }
                return 2;
            }
            if (tile >= 61 && tile <= 65) {
                return 6;
            }
            return 0;
        }
        return areaTerrain;
    }

    public final void syncScroll() {
        // This check reads state and oldState before super.syncScroll runs.
        if (super.state != super.oldState && super.oldState == 12) {
            GameState.setBadges(-1, -1);
        }
        super.syncScroll();
        if (super.state == 5) {
            this.md.syncScroll();
        } else if (super.state == 8) {
            this.battleCanvas.syncScroll();
        }
    }

    private static void vMenuElap() {
        // While delayCounter is positive, the music is left alone and the counter only runs down.
        if (delayCounter > 0) {
            --delayCounter;
            return;
        }
        // The music is checked only on every tenth frame.
        if (Engine.frameCount % 10 != 0) {
            return;
        }
        int idle = 0;
        int track = -1;
        // On map type 0, rank 3 forces track 12 and rank 2 forces track 8. A track of -1 means no
        // music is set.
        track = GameState.playerData.mapType == 0 ? (GameState.playerData.rank == 3 ? 12 : (GameState.playerData.rank == 2 ? 8 : bgmTrack)) : bgmTrack;
        if (track == -1) {
            return;
        }
        // The track is restarted only when neither it nor track 0 is playing.
        if (!GameState.isKeyPressed(0, track) && !GameState.isKeyPressed(0, 0)) {
            GameState.setKeyBank(0);
            GameState.handleKey(0, track);
        }
    }
}
