import javax.microedition.lcdui.Image;

/**
 * Map screen state. It loads the world map or a local map with its tiles, triggers, NPCs, scripts
 * and tileset, and runs the short entry sequence.
 */
public final class BattleMenu extends GameState {
    public GameMap hud;
    private static short[][] ruleTable;
    public int scrollLimit;
    public int mapWidth;
    public int mapHeight;
    public byte[][] scripts;
    public int[] cursorPos;
    public static Sprite markerSprite;
    public int cursorX = 37;
    public int cursorY = 53;
    public Sprite tileSprite;
    public int frameCounter;
    public boolean introShown = false;
    public int phase;
    public int moveStep = 4;
    public int cameraX;
    public static short[][] frameTable;
    public int cameraOffsetX = 0;
    public int cameraOffsetY = 0;
    public int cameraY;
    public boolean positionChanged;
    public int npcCount;
    public int[] npcIds;
    public int[] npcHealth;
    public int[] npcX;
    public int[] npcY;
    public int[] npcStartX;
    public int[] npcStartY;
    public int[] npcFacing;
    public int[] npcStartFacing;
    public int[] npcEvent;
    public int[] npcType;
    public int[] npcParam;
    public int[] npcSpeed;
    public int[] npcAnimMode;
    public int[] npcMoveTimer;
    public int[] npcFrame;
    public int[] npcPrevX;
    public int[] npcPrevY;
    public int[] npcStepX;
    public int[] npcStepY;
    public int[] npcOffsetX;
    public int[] npcOffsetY;
    public int[] npcState;
    public boolean[] npcActive;
    public int[] npcCounter;
    public int[] npcMoveMode;
    public int[] npcDelay;
    public long[] npcTimes;
    public static byte[] linkMap;
    public static byte[] linkX;
    public static byte[] linkY;
    public static short[] linkParam1;
    public static short[] linkParam2;
    public int[] triggerX;
    public int[] triggerY;
    public byte[] triggerScript;
    public int introStep;
    public static int tilesetId;
    public static int tilesetPalette;
    public static int secondPalette;
    public static int mapSetting;
    public static int mapStyle;
    public static int loadedTilesetId;
    public static int loadedPalette;
    public static int loadedSecondPalette;
    public static byte[] defaultTiles;
    public Sprite effectSprite;
    public boolean effectActive;
    public int effectTimer;
    public int walkTimer;
    public int encounterTimer;
    public boolean inputEnabled;
    public boolean menuOpen;
    public boolean needsRefresh;
    public boolean regionOverride;
    public boolean dialogOpen;
    public int selectedNpc = -1;
    public int selectedOption = 0;
    public int overrideRegion;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public int encounterSteps = -4;
    public int lastX;
    public int lastY;
    public static boolean hasSecondTileset;
    public boolean initialized;
    public byte[] currentScript;
    public int scriptPos;
    public byte[][] globalScripts;
    public static Image[] tileImages = new Image[2];
    public int speedFactor = 1;
    public boolean pendingRefresh = false;

    private void enter() {
        Resources.loadBlock(10);
        Resources.loadBlock(13);
        Resources.loadBlock(12);
        placePlayer();
        applyMapState(GameState.data.mapId == 0 || GameState.data.mapId == 17 || GameState.data.mapId == 62, GameState.data.mapId == 0 || GameState.data.mapId == 62);
        GameState.selectMode(0);
        needsRefresh = false;
        introShown = false;
        // This must follow the introShown reset so the entry run skips the effect.
        startIntro();
        setActive(true);
        initialized = true;
    }

    private static void clearPartyLinks() {
        // Each member's slotIndex and pairedIndex must both be valid slot indexes here; a
        // pairedIndex of -1 throws. Links are cleared from both ends.
        GameState.slots[GameState.data.members[0].slotIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[1].slotIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[2].slotIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[3].slotIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[0].pairedIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[1].pairedIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[2].pairedIndex].pairedIndex = -1;
        GameState.slots[GameState.data.members[3].pairedIndex].pairedIndex = -1;
    }

    private void initialize() {
        effectSprite = null;
        effectTimer = 0;
        selectedNpc = -1;
        selectedOption = 0;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        effectActive = false;
        regionOverride = false;
        dialogOpen = false;
        moveStep = 0;
        // Travel mode 3 leaves moveStep at 0; every other mode uses 4.
        if (GameState.data.travelMode != 3) {
            moveStep = 4;
        }
        Resources.clearCache();
        walkTimer = 0;
        encounterTimer = 0;
        inputEnabled = true;
        menuOpen = false;
        currentScript = null;
        scriptPos = 0;
        scripts = (byte[][]) null;
        Resources.open("cp", 30, GameState.cpIndex);
        byte[] ruleBytes = Resources.readEntry(26);
        // Each table starts with a two-byte row count followed by rows of unsigned bytes: two per
        // rule row and four per frame row.
        int ruleCount = Resources.getShort(ruleBytes, 0);
        int pos = 2;
        ruleTable = new short[ruleCount][2];
        for (int row = 0; row < ruleCount; row++) {
            for (int col = 0; col < 2; col++) {
                ruleTable[row][col] = (short) (ruleBytes[pos] & 0xff);
                pos++;
            }
        }
        byte[] frameBytes = Resources.readEntry(27);
        int frameCount = Resources.getShort(frameBytes, 0);
        int framePos = 2;
        frameTable = new short[frameCount][4];
        for (int row = 0; row < frameCount; row++) {
            for (int col = 0; col < 4; col++) {
                frameTable[row][col] = (short) (frameBytes[framePos] & 0xff);
                framePos++;
            }
        }
        byte[] linkBytes = Resources.readEntry(28);
        int linkCount = Resources.getShort(linkBytes, 0);
        int linkPos = 2;
        linkMap = new byte[linkCount];
        linkX = new byte[linkCount];
        linkY = new byte[linkCount];
        linkParam1 = new short[linkCount];
        linkParam2 = new short[linkCount];
        // Each link record is 7 bytes: map, x and y as signed bytes, then two shorts.
        for (int link = 0; link < linkCount; link++) {
            linkMap[link] = linkBytes[linkPos++];
            linkX[link] = linkBytes[linkPos++];
            linkY[link] = linkBytes[linkPos++];
            linkParam1[link] = (short) Resources.getShort(linkBytes, linkPos);
            linkParam2[link] = (short) Resources.getShort(linkBytes, linkPos + 2);
            linkPos += 4;
        }
        byte[] tileBytes = Resources.readEntry(29);
        int tileCount = Resources.getShort(tileBytes, 0);
        int tilePos = 2;
        defaultTiles = new byte[tileCount];
        for (int map = 0; map < tileCount; map++) {
            defaultTiles[map] = tileBytes[tilePos];
            tilePos++;
        }
        Resources.close();
        Resources.open("m", 69, GameState.mapIndex);
        Resources.seek(68);
        globalScripts = readScripts();
        Resources.close();
        GameState.rng.setSeed(System.currentTimeMillis());
    }

    /**
     * Entry sequence: step 1 runs scripts[0], step 2 waits one update, and step 3 either ends or
     * starts effect 2 and waits for it in step 4.
     */
    private void updateIntro() {
        switch (introStep) {
            case 0:
                return;
            case 1:
                phase = 2;
                runScript(scripts[0]);
                introStep = 2;
                return;
            case 2:
                introStep = 3;
                return;
            case 3:
                {
                    phase = 0;
                    // After enter() the intro ends here without the effect, since enter resets
                    // introShown. Only a later startIntro plays effect 2 and sound 58.
                    if (!introShown) {
                        introStep = 0;
                        introShown = true;
                        break;
                    }
                    startEffect(2);
                    introStep = 4;
                    GameState.playSound(1, 58);
                    return;
                }
            case 4:
                if (!isBusy()) {
                    introStep = 0;
                    break;
                }
                return;
            default:
                return;
        }
        // Only the paths that finish the sequence through break request a refresh; the return
        // paths leave it unchanged.
        needsRefresh = true;
    }

    private boolean isIntroRunning() {
        if (introStep != 0) {
            return true;
        }
        return false;
    }

    private void startIntro() {
        introStep = 1;
    }

    private void placePlayer() {
        int region;
        if (regionOverride) {
            region = overrideRegion;
        } else {
            region = regionAt(cursorPos[0], cursorPos[1]);
        }
        GameState.data.region = (short) region;
        cursorX = lastX = cursorPos[0];
        cursorY = lastY = cursorPos[1];
        if (GameState.data.mapId != 0 && getTile(cursorPos[0], cursorPos[1]) == 13) {
            setTile(cursorPos[0], cursorPos[1], 14);
        }
        // Arriving on a local map always resets travel mode to 0. Only the world map checks the
        // special tile.
        if (GameState.data.mapId != 0) {
            GameState.data.travelMode = 0;
        } else if (isSpecialTile(cursorPos[0], cursorPos[1])) {
            handleSpecialTile();
        }
        updateCamera();
        encounterSteps = -2 - randomInt(4);
        positionChanged = true;
    }

    private void loadMap(int mapId, boolean openDoor) {
        // keep only the resource block of the current map group
        for (int block = 0; block <= 6; block++) {
            // For example, map 53 keeps only block 8 loaded. Map ids of 70 and above leave all of
            // blocks 3 to 9 unloaded.
            if (mapId / 10 == block) {
                Resources.loadBlock(3 + block);
            } else {
                Resources.unloadBlock(3 + block);
            }
        }
        GameState.data.mapId = (short) mapId;
        GameState.npcSprites = null;
        GameState.collectGarbage();
        if (mapId == 0) {
            if (GameState.data.travelMode == 2) {
                // cursorPos becomes the saved position array itself, not a copy, so moving the
                // cursor also updates the saved boat, ship or walking position.
                cursorPos = GameState.data.boatPosition;
            } else if (GameState.data.travelMode == 3) {
                cursorPos = GameState.data.shipPosition;
            } else {
                cursorPos = GameState.data.walkPosition;
            }
            // World scroll limit is 55, or 61 once flag 43 is set; local maps use 32.
            scrollLimit = 55;
            if (GameState.data.flags[43]) {
                scrollLimit += 6;
            }
            loadWorldMap();
        } else {
            cursorPos = GameState.data.localPosition;
            scrollLimit = 32;
            loadLocalMap(mapId);
            // hasSecondTileset still describes the previously loaded tileset at this point,
            // because loadTileset runs only after this block.
            if (hasSecondTileset && openDoor && getTile(cursorPos[0], cursorPos[1]) == 13) {
                setTile(cursorPos[0], cursorPos[1], 14);
            }
        }
        loadTileset();
    }

    private void loadWorldMap() {
        tilesetId = 0;
        secondPalette = 0;
        tilesetPalette = 0;
        mapSetting = 0;
        // Zero-length NPC arrays make every per-NPC loop a no-op on the world map.
        npcCount = 0;
        npcHealth = new int[0];
        npcIds = new int[0];
        npcEvent = new int[0];
        npcX = new int[0];
        npcY = new int[0];
        npcStartX = new int[0];
        npcStartY = new int[0];
        npcFacing = new int[0];
        npcStartFacing = new int[0];
        npcType = new int[0];
        npcSpeed = new int[0];
        npcAnimMode = new int[0];
        npcMoveTimer = new int[0];
        npcFrame = new int[0];
        npcParam = new int[0];
        npcMoveMode = new int[0];
        npcDelay = new int[0];
        npcCounter = new int[0];
        npcTimes = new long[0];
        npcOffsetX = new int[0];
        npcOffsetY = new int[0];
        npcPrevX = new int[0];
        npcPrevY = new int[0];
        npcStepX = new int[0];
        npcStepY = new int[0];
        npcState = new int[0];
        npcActive = new boolean[0];
        Resources.open("m", 69, GameState.mapIndex);
        Resources.seek(0);
        // These five header bytes are skipped. Local maps read them as tileset, two palettes,
        // setting and style, and the world map always uses 0 for the first four.
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        int columns = Resources.readLength();
        mapWidth = columns;
        for (int col = 0; col < columns; col++) {
            int rows = Resources.readLength();
            mapHeight = rows;
            for (int row = 0; row < rows; row++) {
                short value;
                if ((value = Resources.readUnsignedByte()) >= 128) {
                    // a run: the low seven bits hold the tile, the next byte the run length
                    int tile = value & 0x7f;
                    // A run of n writes n tiles, with row advancing inside the loop; a length of 0
                    // or 1 writes one tile. For example, bytes 0x85 then 3 at row 4 put tile 5 at
                    // rows 4, 5 and 6, and the for loop resumes at row 7.
                    int run = Resources.readUnsignedByte();
                    while (true) {
                        setTile(col, row, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        row++;
                    }
                } else {
                    setTile(col, row, value);
                }
            }
        }
        int triggerCount = Resources.readShort();
        triggerX = new int[triggerCount];
        triggerY = new int[triggerCount];
        triggerScript = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            triggerX[trigger] = Resources.readUnsignedByte();
            triggerY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value; scripts[0] is the script updateIntro runs on entry.
            triggerScript[trigger] = (byte) (Resources.readUnsignedByte() + 1);
        }
        // Local maps keep their NPC count in this slot. The world map's value is read only to
        // advance past it.
        Resources.readShort();
        int scriptCount = Resources.readLength();
        scripts = new byte[scriptCount][0];
        for (int script = 0; script < scriptCount; script++) {
            int length = Resources.readLength();
            scripts[script] = Resources.readBytes(length);
        }
        Resources.close();
        // This runs after decoding so the override is not overwritten by map data.
        if (GameState.data.flags[34]) {
            setTile(153, 147, 103);
        }
    }

    private void loadLocalMap(int mapId) {
        Resources.open("m", 69, GameState.mapIndex);
        Resources.seek(0 + mapId);
        tilesetId = Resources.readUnsignedByte();
        tilesetPalette = Resources.readUnsignedByte();
        secondPalette = Resources.readUnsignedByte();
        mapSetting = Resources.readUnsignedByte();
        mapStyle = Resources.readByte();
        int rowLength = 0;
        int columns = Resources.readLength();
        // Maps 62 and 17 keep their stored width; every other local map gets 24 extra columns.
        // Height gets 24 extra rows for every map except 62, so map 17 is padded in height only.
        if (mapId != 62 && mapId != 17) {
            mapWidth = columns + 24;
        } else {
            mapWidth = columns;
        }
        for (int col = 0; col < columns; col++) {
            rowLength = Resources.readLength();
            if (mapId == 62) {
                mapHeight = rowLength;
            } else {
                mapHeight = rowLength + 24;
            }
            // mapHeight is first known once the first column's length has been read, so the whole
            // padded area is zeroed here, once, before any column is decoded. The pass below then
            // turns every remaining 0 into the map's default tile, including tiles stored as 0.
            if (col == 0) {
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        setTile(x, y, 0);
                    }
                }
            }
            for (int row = 0; row < rowLength; row++) {
                short value;
                if ((value = Resources.readUnsignedByte()) >= 128) {
                    // a run: the low seven bits hold the tile, the next byte the run length
                    int tile = value & 0x7f;
                    // Same run rule as the world map: the length counts tiles written, and 0
                    // behaves like 1.
                    int run = Resources.readUnsignedByte();
                    while (true) {
                        setTile(col, row, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        row++;
                    }
                } else {
                    setTile(col, row, value);
                }
            }
        }
        if (mapId != 62 && mapId != 17) {
            for (int col = columns; col < columns + 24; col++) {
                mapHeight = rowLength + 24;
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (getTile(x, y) == 0) {
                    setTile(x, y, defaultTiles[mapId]);
                }
            }
        }
        int triggerCount = Resources.readShort();
        // Tracks the highest trigger script number. NPC event numbers start just above it, so with
        // a highest trigger of 3, an NPC whose file value is 0 gets event 4.
        byte maxTrigger = 0;
        triggerX = new int[triggerCount];
        triggerY = new int[triggerCount];
        triggerScript = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            triggerX[trigger] = Resources.readUnsignedByte();
            triggerY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value, so trigger scripts are numbered from 1. The byte
            // cast wraps a file value of 255 to 0 and 127 to -128, and the maximum check above
            // compares these signed values.
            triggerScript[trigger] = (byte) (Resources.readUnsignedByte() + 1);
            if (maxTrigger < triggerScript[trigger]) {
                maxTrigger = triggerScript[trigger];
            }
        }
        int count = Resources.readShort();
        npcCount = count;
        npcIds = new int[count];
        npcHealth = new int[count];
        npcX = new int[count];
        npcY = new int[count];
        npcStartX = new int[count];
        npcStartY = new int[count];
        npcEvent = new int[count];
        npcFacing = new int[count];
        npcStartFacing = new int[count];
        npcType = new int[count];
        npcParam = new int[count];
        npcMoveMode = new int[count];
        npcDelay = new int[count];
        npcMoveTimer = new int[count];
        npcActive = new boolean[count];
        npcFacing = new int[count];
        npcStartFacing = new int[count];
        npcSpeed = new int[count];
        npcAnimMode = new int[count];
        npcMoveTimer = new int[count];
        npcFrame = new int[count];
        npcOffsetX = new int[count];
        npcOffsetY = new int[count];
        npcPrevX = new int[count];
        npcPrevY = new int[count];
        npcStepX = new int[count];
        npcStepY = new int[count];
        npcState = new int[count];
        npcCounter = new int[count];
        npcTimes = new long[count];
        for (int npc = 0; npc < count; npc++) {
            npcIds[npc] = npc;
            npcHealth[npc] = 100;
            npcPrevX[npc] = npcX[npc] = Resources.readUnsignedByte();
            npcPrevY[npc] = npcY[npc] = Resources.readUnsignedByte();
            npcStartX[npc] = npcX[npc];
            npcStartY[npc] = npcY[npc];
            // event ids follow the trigger scripts
            npcEvent[npc] = Resources.readUnsignedByte() + maxTrigger + 1;
            npcStartFacing[npc] = npcFacing[npc] = Resources.readUnsignedByte();
            npcType[npc] = Resources.readByte();
            npcParam[npc] = Resources.readUnsignedByte();
            npcMoveMode[npc] = Resources.readUnsignedByte();
            npcActive[npc] = Resources.readUnsignedByte() != 0;
            switch (npcType[npc]) {
                // Type 9 always uses move mode 2 and speed 5, whatever the file holds.
                case 9:
                    npcMoveMode[npc] = 2;
                    break;
                default:
                    break;
            }
            npcSpeed[npc] = 3;
            switch (npcType[npc]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (npcMoveMode[npc] == 0) {
                        npcSpeed[npc] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (npcMoveMode[npc] == 0) {
                        npcSpeed[npc] = 2;
                    }
                    break;
                case 9:
                case 28:
                    npcSpeed[npc] = 5;
                    break;
                case 20:
                    npcSpeed[npc] = 2;
                    break;
                case 21:
                case 23:
                case 25:
                    npcSpeed[npc] = 1;
                    break;
                case 24:
                    npcSpeed[npc] = 3;
                    break;
                case 27:
                    if (mapId == 18) {
                        npcSpeed[npc] = 5;
                    }
                    break;
                default:
                    break;
            }
            npcAnimMode[npc] = 0;
            switch (npcType[npc]) {
                case 1:
                case 4:
                case 6:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                case 21:
                case 23:
                case 26:
                    if (npcMoveMode[npc] == 0) {
                        npcAnimMode[npc] = 1;
                    }
                    break;
                case 9:
                case 10:
                case 15:
                case 18:
                case 20:
                case 24:
                case 25:
                case 27:
                case 28:
                    npcAnimMode[npc] = 1;
                    break;
                default:
                    break;
            }
            // The first move delay is randomized, with a wider range for speed 1 than speed 2, and
            // narrowest for the rest.
            npcFrame[npc] = randomInt(1);
            switch (npcSpeed[npc]) {
                case 1:
                    npcMoveTimer[npc] = randomInt(20);
                    break;
                case 2:
                    npcMoveTimer[npc] = randomInt(10);
                    break;
                default:
                    npcMoveTimer[npc] = randomInt(5);
                    break;
            }
        }
        switch (mapId) {
            case 6:
                // Map 6 needs at least two NPCs here and map 53 at least three. The copies start
                // those NPCs on a shared frame or move timer.
                npcFrame[0] = npcFrame[1];
                npcMoveTimer[0] = npcMoveTimer[1];
                break;
            case 53:
                npcFrame[0] = npcFrame[1];
                npcMoveTimer[1] = npcMoveTimer[2];
                break;
            default:
                break;
        }
        scripts = readScripts();
        Resources.close();
        prepareNpcs();
        // The previous map's NPC sprites are dropped and collected before the new set is read.
        GameState.npcSprites = null;
        GameState.collectGarbage();
        Resources.open("np", 58, GameState.npIndex);
        GameState.npcSprites = new Sprite[29];
        for (int npc = 0; npc < npcType.length; npc++) {
            int type;
            // Type -1 means no sprite. Any other type must be below 29, the size of the sprite
            // array. Each type is loaded once and shared by all NPCs of that type.
            if ((type = npcType[npc]) != -1 && GameState.npcSprites[type] == null) {
                GameState.npcSprites[type] = GameState.loadSprite(30 + type, 0 + 2 * type, 1 + 2 * type);
            }
        }
        Resources.close();
    }

    private static byte[][] readScripts() {
        short count = 0;
        try {
            byte[][] result = new byte[count = Resources.readWord()][];
            for (int script = 0; script < count; script++) {
                result[script] = Resources.readBytes(Resources.readWord());
            }
            return result;
        } catch (Exception e) {
            return new byte[count][0];
        }
    }

    private static void loadTileset() {
        // the cached images already hold this tileset
        if (tilesetId == loadedTilesetId && tilesetPalette == loadedPalette && secondPalette == loadedSecondPalette) {
            return;
        }
        hasSecondTileset = false;
        Resources.open("ts", 20, GameState.tsIndex);
        // A tileset's header is at entry 2*id and its pixels at entry 2*id+1.
        Resources.seek(0 + 2 * tilesetId);
        Sprite tiles;
        (tiles = new Sprite()).readHeader();
        Resources.seek(1 + 2 * tilesetId);
        tiles.readImage(false);
        Resources.close();
        System.gc();
        tiles.palette = tilesetPalette;
        // Each image is created once, sized from the first tileset painted into it. Later tilesets
        // are painted over the same image.
        if (tileImages[0] == null) {
            tileImages[0] = Image.createImage(tiles.getWidth(0), tiles.getHeight(0));
        }
        tiles.paint(tileImages[0].getGraphics(), 0, 0, 0, 0);
        // Only tilesets above 1 get a second image, painted from the same tiles with
        // secondPalette.
        if (tilesetId > 1) {
            tiles.palette = secondPalette;
            if (tileImages[1] == null) {
                tileImages[1] = Image.createImage(tiles.getWidth(0), tiles.getHeight(0));
            }
            tiles.paint(tileImages[1].getGraphics(), 0, 0, 0, 0);
            hasSecondTileset = true;
        }
        loadedTilesetId = tilesetId;
        loadedPalette = tilesetPalette;
        loadedSecondPalette = secondPalette;
        System.gc();
    }
}
