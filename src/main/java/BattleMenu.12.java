import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameState {
    public GameMap hud;
    private static short[][] frameTable;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileData = new byte[65536];
    public int[] cursorPos;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    public static Sprite bigSprite;
    public int moveProgress;
    public int cursorX = 37;
    public int cursorY = 53;
    public int borderSize;
    public int phase;
    public int cameraOffsetX;
    public int[] disableEffects;
    public int[] cellColors;
    public int[] cellFlags;
    public int[] cellGroups;
    public int[] cellAngles;
    public int[] cellStates;
    public int[] counts2;
    public int[] enemyTimer;
    public int[] cooldowns;
    public int[] delays;
    public long[] bitmasks;
    public static short[] tileTypes;
    public byte[] entityNames;
    public Sprite effectSprite;
    public int cellW;
    public int cellH;
    public int eventCount;
    public int attackPower;
    public int defense;
    public int gridBottom;
    public int encounterId;
    public int gravity;
    public int panelY;
    public int magic;
    public boolean dirtyFlag;
    public int menuOffset = -4;
    public String title;
    public int lastAction2;
    public int costCol;
    public int brightness;
    public boolean autoRepeat;
    public int bossPhase;
    public int dropChance;
    public int dropAmount;
    public static int lastRoll;
    public static final int[] costTable = {2, 4, 8, 12, 16};
    public int comboCount = 0;
    public int comboTimer = 0;
    public int comboBonus = 0;
    public int spawnLimit = 4;
    public int dataStep = 1;
    public int blockSize = 1;
    public int pixelX;
    public int pixelY2;
    public int shopStock;
    public int shopCursor;
    public int shopPage;
    public int shopScroll;
    public byte edgeFlags;
    public int bagSlots;
    public int cellCountY;
    public int marginX;
    public int armorId;
    public int imageWidth;
    public int imageHeight;
    public int bufferX;
    public int bufferY;
    public int playerTileX;
    public int charmCount;
    public boolean autoMoving = false;
    public boolean isSoundMuted = false;

    /**
     * Rolls for a random encounter on each step. menuOffset is the percent threshold: it rises by
     * one per step without an encounter, up to 15, and is reset to -2 minus a random amount after
     * one.
     */
    private boolean rollEncounter() {
        if (GameState.playerData.areaType == 0) {
            // tileData is indexed here with cursorPos[0] as the row and cursorPos[1] as the
            // column.
            final int tile = this.getTileByte(this.cursorPos[0], this.cursorPos[1]);
            if (38 == tile) {
                return false;
            }
            if (this.cursorPos[0] == 153 && this.cursorPos[1] == 147) {
                return false;
            }
            if (GameState.playerData.moveMode == 3) {
                return false;
            }
            // In moveMode 2 the threshold is held at 1 before the roll, so a miss can only raise
            // it to 2 until the next call caps it again.
            if (GameState.playerData.moveMode == 2 && 1 < this.menuOffset) {
                this.menuOffset = 1;
            }
        }
        if (this.checkFieldTile()) {
            return false;
        }
        if (this.randomTileGroup() == -1) {
            return false;
        }
        if (randomInt(100) < this.menuOffset) {
            this.menuOffset = -2 - randomInt(4);
            return true;
        }
        if (15 < ++this.menuOffset) {
            this.menuOffset = 15;
        }
        return false;
    }

    // Breaks text into pages of four lines: %n ends a line, %c ends the page, long lines wrap.
    private String[][] splitLines(final String s) {
        final char[] chars = Buffers.toChars(s);
        final Vector<String[]> vector = new Vector<>();
        int line = 0;
        int start = 0;
        int breakPos = 0;
        int width = 0;
        final int length = s.length();
        // The loop runs one past the end so that i == length flushes the last line like a %n.
        for (int i = 0; i <= length; ++i) {
            boolean pageBreak = false;
            boolean lineBreak = false;
            if (i == length || s.startsWith("%n", i) || s.startsWith("%N", i)) {
                lineBreak = true;
            }
            else if (s.startsWith("%c", i) || s.startsWith("%C", i)) {
                pageBreak = true;
            }
            // Width grows one character at a time (the one before i). A line therefore breaks
            // before the character that would pass 230, even inside a word, and trim removes
            // spaces left at the split.
            final int partWidth = Buffers.charsWidth(chars, breakPos, i - 1);
            if (width + partWidth > 230) {
                line = addCell(vector, line, s.substring(start, breakPos));
                start = breakPos;
                breakPos = i;
                width = partWidth;
            }
            else {
                breakPos = i;
                width += partWidth;
            }
            if (lineBreak || pageBreak) {
                line = addCell(vector, line, s.substring(start, i));
                // Skips the second marker character, and the loop increment moves past it, so the
                // marker is never measured or copied.
                ++i;
                start = i + 1;
                breakPos = i + 1;
                width = 0;
                // The next line opens a new page. If the page had just filled, addCell already
                // wrapped to 0, so no blank page appears.
                if (pageBreak) {
                    line = 0;
                }
            }
        }
        final String[][] array = new String[vector.size()][];
        for (int j = 0; j < array.length; ++j) {
            array[j] = vector.elementAt(j);
        }
        return array;
    }

    /**
     * Stores s as line i of the current page, opening a new page when i is 0. Returns the next
     * line index, which wraps from 4 to 0.
     */
    private static int addCell(final Vector<String[]> vector, int i, final String s) {
        String[] page;
        if (i == 0) {
            // Unused lines stay empty strings rather than null.
            page = new String[4];
            for (int k = 0; k < page.length; ++k) {
                page[k] = "";
            }
            vector.addElement(page);
        }
        else {
            page = vector.elementAt(vector.size() - 1);
        }
        page[i++] = s.trim();
        if (i == 4) {
            i = 0;
        }
        return i;
    }

    private boolean isBusy3() {
        // A non-zero dropChance means the stepState transition is still running.
        if (this.dropChance != 0) {
            return true;
        }
        return false;
    }

    private void beginState(final int dropAmount) {
        // Starts the transition at step 1. dropAmount picks the icon that drawStatus2 shows in
        // moveMode 0.
        this.dropChance = 1;
        this.dropAmount = dropAmount;
    }

    // Runs the transition one step per call.
    private void stepState() {
        // Steps 1 to 3 run once each, one per call. Step 4 repeats until updateState returns 12.
        switch (this.dropChance) {
            case 0: {
                return;
            }
            case 1: {
                GameState.setBadges(-1, -1);
                this.dropChance = 2;
                break;
            }
            case 2: {
                this.setupBattle();
                this.dropChance = 3;
                break;
            }
            case 3: {
                this.lastAction2 = 8;
                this.autoRepeat = false;
                this.costCol = 0;
                this.brightness = 0;
                this.phase = 1;
                this.bossPhase = 16;
                this.borderSize = 0;
                this.dropChance = 4;
                break;
            }
            case 4: {
                // lastAction2 feeds back into updateState on each call. Reaching 12 clears
                // dropChance, so isBusy3 turns false.
                this.lastAction2 = this.updateState(this.lastAction2, this.costCol, this.brightness);
                if (this.lastAction2 == 12) {
                    this.autoRepeat = true;
                    this.phase = 0;
                    this.dropChance = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawStatus2(final Graphics graphics) {
        switch (GameState.playerData.moveMode) {
            case 0: {
                // dropAmount values 0 to 2 pick frames 17 to 19; any other value draws nothing.
                switch (this.dropAmount) {
                    case 0: {
                        GameState.iconSheet.drawFrame(graphics, 17, 120, 160);
                        break;
                    }
                    case 1: {
                        GameState.iconSheet.drawFrame(graphics, 18, 120, 160);
                        break;
                    }
                    case 2: {
                        GameState.iconSheet.drawFrame(graphics, 19, 120, 160);
                        break;
                    }
                }
                break;
            }
            case 1: {
                BattleMenu.cursorSprite.drawDirectional(graphics, this.cursorPos[2], 0, 112, 154);
                break;
            }
            case 2: {
                // Not drawn at cell (153, 147) while moveProgress is 0. rollEncounter also skips
                // that cell.
                if (!(GameState.playerData.vehiclePos[0] == 153 && GameState.playerData.vehiclePos[1] == 147 && this.moveProgress == 0)) {
                    BattleMenu.cursorSprite2.drawDirectional(graphics, this.cursorPos[2], this.cameraOffsetX, 112, 154);
                }
                break;
            }
            case 3: {
                BattleMenu.bigSprite.drawDirectional(graphics, GameState.playerData.secondVehiclePos[2], 0, 112, 106);
                break;
            }
            default: {
                return;
            }
        }
    }

    private boolean handleRoll() {
        if (this.isBusy()) {
            return false;
        }
        // The byte is read before the isBusy2 test, so it is consumed even when no key is pressed.
        // Both paths return true.
        final int roll = this.readUnsignedByte();
        if (this.isBusy2()) {
            BattleMenu.lastRoll = roll;
            GameState.pressKey(0, roll);
            return true;
        }
        return true;
    }

    private boolean handleTurn() {
        if (this.isBusy()) {
            return false;
        }
        int lastIndex;
        int kind;
        // Byte 60 is passed as kind 0 with index 0 and also zeroes GameState.lastIndex. Any other
        // byte is passed as kind 1 with the byte itself.
        if ((lastIndex = this.readUnsignedByte()) == 60) {
            GameState.lastIndex = 0;
            kind = 0;
            lastIndex = GameState.lastIndex;
        }
        else {
            kind = 1;
        }
        GameState.handleKey(kind, lastIndex);
        return true;
    }

    /**
     * Row-major 256 by 256 grid: cell (2, 5) is at 517. A row or column outside 0 to 255 lands in
     * another row or outside the 65536-byte array.
     */
    private void setTileByte(final int row, final int col, final int value) {
        this.tileData[(row << 8) + col] = (byte)value;
    }

    private byte getTileByte(final int row, final int col) {
        return this.tileData[(row << 8) + col];
    }

    private void resetView() {
        // comboBonus must be zeroed before updateZoom, which reads it through computeLayout.
        // Clearing autoMoving makes the next handleInput rebuild the whole buffer.
        this.edgeFlags = (byte)(this.comboBonus = 0);
        this.updateZoom();
        this.autoMoving = false;
    }

    private void renderAllSlices() {
        boolean renderSlice = false;
        int slice = 0;
        while (!renderSlice) {
            renderSlice = this.renderSlice(slice);
            ++slice;
        }
    }

    // Step 0 prepares the view, steps 1 to 4 draw a quarter of the buffer each.
    private boolean renderSlice(final int slice) {
        final int sliceWidth = this.bagSlots / 4;
        // This is computed before slice 0 resets bufferX, but it is used only by later slices,
        // which see the new value.
        final int sliceX = this.bufferX + (slice - 1) * sliceWidth;
        if (slice == 0) {
            this.refreshView();
            this.bufferX = this.pixelX / this.blockSize;
            this.bufferY = this.pixelY2 / this.blockSize;
            this.playerTileX = (this.charmCount = 0);
        }
        else if (slice < 4) {
            this.drawTileRegion(sliceX, this.bufferY, sliceWidth, this.cellCountY);
        }
        else {
            if (slice != 4) {
                this.autoMoving = true;
                return true;
            }
            // The last quarter takes the remainder, e.g. 121 columns split as 30, 30, 30, 31.
            this.drawTileRegion(sliceX, this.bufferY, this.bagSlots - 3 * sliceWidth, this.cellCountY);
        }
        return false;
    }

    // Centres the view on the player, kept within the map edges.
    private void updateZoom() {
        this.computeLayout();
        int targetX;
        int[] position;
        switch (GameState.playerData.moveMode) {
            case 2: {
                targetX = GameState.playerData.vehiclePos[0];
                position = GameState.playerData.vehiclePos;
                break;
            }
            default: {
                targetX = GameState.playerData.walkPos[0];
                position = GameState.playerData.walkPos;
                break;
            }
        }
        final int targetY = position[1];
        // spawnLimit is four times the pixels per tile, so 960 and 1196 are the 240 by 299 view
        // times 4. Each is rounded up, plus one. With spawnLimit 16: shopPage 61, shopScroll 76.
        this.shopPage = 1 + (960 + this.spawnLimit - 1) / this.spawnLimit;
        this.shopScroll = 1 + (1196 + this.spawnLimit - 1) / this.spawnLimit;
        // A map smaller than the view is centred. Otherwise the view follows the player but stops
        // at most 3 tiles past either edge.
        if (this.shopPage >= this.mapWidth + 6) {
            this.comboCount = this.mapWidth / 2;
        }
        else {
            this.comboCount = targetX;
            // shopStock must be recomputed for this centre before the margins are tested.
            this.computeOffsets();
            int shiftX = 0;
            if (this.shopStock < -3) {
                shiftX = -3 - this.shopStock;
            }
            else if (this.shopStock + this.shopPage > this.mapWidth + 3) {
                shiftX = this.mapWidth + 3 - (this.shopStock + this.shopPage);
            }
            this.comboCount += shiftX;
        }
        if (this.shopScroll >= this.mapHeight + 6) {
            this.comboTimer = this.mapHeight / 2;
        }
        else {
            this.comboTimer = targetY;
            this.computeOffsets();
            int shiftY = 0;
            if (this.shopCursor < -3) {
                shiftY = -3 - this.shopCursor;
            }
            else if (this.shopCursor + this.shopScroll > this.mapHeight + 3) {
                shiftY = this.mapHeight + 3 - (this.shopCursor + this.shopScroll);
            }
            this.comboTimer += shiftY;
        }
        // A final recompute so the pixel and tile offsets match the clamped centre.
        this.computeOffsets();
        this.computeEdges();
    }

    private void refreshView() {
        this.computeLayout();
        this.computeOffsets();
        this.computeEdges();
    }

    private void computeLayout() {
        // comboBonus must stay in 0 to 4. spawnLimit 2 and 4 give dataStep 2 and 1. 8, 12 and 16
        // give blockSize 2, 3 and 4.
        this.spawnLimit = BattleMenu.costTable[this.comboBonus];
        this.dataStep = 1;
        this.blockSize = 1;
        if (this.spawnLimit <= 4) {
            this.dataStep = 4 / this.spawnLimit;
        }
        else {
            this.blockSize = this.spawnLimit >> 2;
        }
        this.shopPage = 1 + (960 + this.spawnLimit - 1) / this.spawnLimit;
        this.shopScroll = 1 + (1196 + this.spawnLimit - 1) / this.spawnLimit;
        this.imageWidth = Buffers.mapBuffer.getWidth();
        this.imageHeight = Buffers.mapBuffer.getHeight();
        // Buffer size in cells, rounded down; the image size is then reset to a whole multiple of
        // blockSize.
        this.bagSlots = this.imageWidth / this.blockSize;
        this.cellCountY = this.imageHeight / this.blockSize;
        // Spare cells beyond those covering the view. E.g. width 256 with blockSize 3 gives 85
        // columns; 80 are needed, so marginX is 5.
        this.marginX = this.bagSlots - (240 + this.blockSize - 1) / this.blockSize;
        this.armorId = this.cellCountY - (299 + this.blockSize - 1) / this.blockSize;
        this.imageWidth = this.bagSlots * this.blockSize;
        this.imageHeight = this.cellCountY * this.blockSize;
    }

    private void computeOffsets() {
        // Places the centre cell at screen pixel (120, 149). E.g. spawnLimit 8 and comboCount 100
        // give pixelX 80 and shopStock 40. Division truncates toward zero, so a negative pixelX
        // rounds up.
        this.pixelX = (this.comboCount * this.spawnLimit >> 2) - 120;
        this.pixelY2 = (this.comboTimer * this.spawnLimit >> 2) - 149;
        this.shopStock = (this.pixelX << 2) / this.spawnLimit;
        this.shopCursor = (this.pixelY2 << 2) / this.spawnLimit;
    }

    // Marks the edges toward which the view can still scroll.
    private void computeEdges() {
        // Bits: 1 left, 2 right, 4 up, 8 down. Each is set while that edge is less than 3 tiles
        // past the map.
        this.edgeFlags = 0;
        if (this.shopStock > -3) {
            this.edgeFlags |= 0x1;
        }
        if (this.shopStock + this.shopPage < this.mapWidth + 3) {
            this.edgeFlags |= 0x2;
        }
        if (this.shopCursor > -3) {
            this.edgeFlags |= 0x4;
        }
        if (this.shopCursor + this.shopScroll < this.mapHeight + 3) {
            this.edgeFlags |= 0x8;
        }
    }

    // Zoom and scroll keys of the map view.
    private void handleInput() {
        // Works over two calls. A call that handles a key leaves isSoundMuted set, so the next
        // call takes the else branch and redraws.
        if (!this.isSoundMuted && this.autoMoving) {
            this.isSoundMuted = true;
            if (Buffers.isKeyPressed(4096L, 4096L)) {
                // Only a wrap back to level 0 recentres the view. Clearing autoMoving forces a
                // full rebuild on the next call.
                if (++this.comboBonus >= BattleMenu.costTable.length) {
                    this.comboBonus = 0;
                    this.updateZoom();
                }
                this.autoMoving = false;
            }
            else if (Buffers.isKeyDown(262400L, 262160L)) {
                if ((this.edgeFlags & 0x8) != 0x0) {
                    // The step is dataStep * 6 tiles, e.g. 12 tiles (6 pixels) at spawnLimit 2 or
                    // 6 tiles (12 pixels) at spawnLimit 8.
                    this.comboTimer += this.dataStep * 6;
                }
            }
            else if (Buffers.isKeyDown(131076L, 131136L)) {
                if ((this.edgeFlags & 0x4) != 0x0) {
                    this.comboTimer -= this.dataStep * 6;
                }
            }
            else if (Buffers.isKeyDown(32784L, 32772L)) {
                if ((this.edgeFlags & 0x1) != 0x0) {
                    this.comboCount -= this.dataStep * 6;
                }
            }
            else if (Buffers.isKeyDown(65600L, 65792L)) {
                if ((this.edgeFlags & 0x2) != 0x0) {
                    this.comboCount += this.dataStep * 6;
                }
            }
            else {
                this.isSoundMuted = false;
            }
            if (!this.autoMoving) {
                GameState.setBadges(-1, -1);
            }
        }
        else {
            // refreshView must run first, so pixelX and pixelY2 reflect the new centre before the
            // buffer scrolls.
            this.refreshView();
            this.scrollIntoView();
            this.autoMoving = true;
            this.isSoundMuted = false;
            GameState.setBadges(205, 132);
        }
    }

    private void paintMap(final Graphics graphics) {
        this.drawScreenTiles(graphics);
    }

    private void drawMarkers(final Graphics graphics) {
        // Restricts drawing to the 240 by 299 map area; the full 240 by 320 clip is restored
        // afterwards.
        graphics.setClip(0, 0, 240, 299);
        // Each marker is a blockSize square inside a 1-pixel border.
        final int size = this.blockSize + 2;
        for (int i = 0; i < BattleMenu.frameTable.length; ++i) {
            final int x = (BattleMenu.frameTable[i][0] * this.spawnLimit >> 2) - this.pixelX + 0;
            final int y = (BattleMenu.frameTable[i][1] * this.spawnLimit >> 2) - this.pixelY2 + 0;
            int border;
            int fill;
            // Entries below 9 use one colour pair and the rest another.
            if (i < 9) {
                border = 16777215;
                fill = 16711935;
            }
            else {
                border = 0;
                fill = 16776960;
            }
            final int fillColor = fill;
            graphics.setColor(border);
            graphics.fillRect(x - 1, y - 1, size, size);
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, size - 2, size - 2);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawPositions(final Graphics graphics) {
        this.drawMarkers(graphics);
        graphics.setClip(0, 0, 240, 299);
        graphics.setColor(16777215);
        // The colour switches every 3 frames.
        if (Buffers.frameCounter % 6 < 3) {
            graphics.setColor(0);
        }
        int playerX;
        int[] position;
        switch (GameState.playerData.moveMode) {
            case 2: {
                playerX = GameState.playerData.vehiclePos[0];
                position = GameState.playerData.vehiclePos;
                break;
            }
            default: {
                playerX = GameState.playerData.walkPos[0];
                position = GameState.playerData.walkPos;
                break;
            }
        }
        final int playerY = position[1];
        // Screen position is (cell - left cell) * spawnLimit / 4.
        final int screenX = ((playerX - this.shopStock) * this.spawnLimit >> 2) * 1;
        final int screenY = ((playerY - this.shopCursor) * this.spawnLimit >> 2) * 1;
        // Eight bars outline a hollow cross, leaving the centre pixel clear.
        graphics.fillRect(screenX - 1, screenY - 3, 1, 3);
        graphics.fillRect(screenX - 1, screenY + 1, 1, 3);
        graphics.fillRect(screenX + 1, screenY - 3, 1, 3);
        graphics.fillRect(screenX + 1, screenY + 1, 1, 3);
        graphics.fillRect(screenX - 3, screenY - 1, 3, 1);
        graphics.fillRect(screenX + 1, screenY - 1, 3, 1);
        graphics.fillRect(screenX - 3, screenY + 1, 3, 1);
        graphics.fillRect(screenX + 1, screenY + 1, 3, 1);
        final int vehicleX = GameState.playerData.vehiclePos[0];
        final int vehicleY = GameState.playerData.vehiclePos[1];
        final int vehicleScreenX = ((vehicleX - this.shopStock) * this.spawnLimit >> 2) * 1;
        final int vehicleScreenY = ((vehicleY - this.shopCursor) * this.spawnLimit >> 2) * 1;
        // Each vehicle marker is drawn only while its event flag is set.
        if (GameState.playerData.eventFlags[16]) {
            graphics.setColor(16777215);
            if (Buffers.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(vehicleScreenX - 1, vehicleScreenY - 1, 3, 3);
        }
        final int secondX = GameState.playerData.secondVehiclePos[0];
        final int secondY = GameState.playerData.secondVehiclePos[1];
        final int secondScreenX = ((secondX - this.shopStock) * this.spawnLimit >> 2) * 1;
        final int secondScreenY = ((secondY - this.shopCursor) * this.spawnLimit >> 2) * 1;
        if (GameState.playerData.eventFlags[26]) {
            graphics.setColor(16777215);
            if (Buffers.frameCounter % 6 < 3) {
                graphics.setColor(255);
            }
            graphics.fillRect(secondScreenX - 1, secondScreenY - 1, 3, 3);
        }
        // A triangle wave 0,1,2,3,4,4,3,2,1,0 over 10 frames moves the edge arrows in and out.
        int bounce = Buffers.frameCounter % 10;
        if (bounce > 4) {
            bounce = 9 - bounce;
        }
        if (this.edgeFlags != 0) {
            if ((this.edgeFlags & 0x2) != 0x0) {
                GameState.iconSheet.drawTransformed(graphics, 23, 0 - bounce + 240 - 5 - GameState.iconSheet.frameSize(16), 149, 0, false);
            }
            if ((this.edgeFlags & 0x1) != 0x0) {
                GameState.iconSheet.drawTransformed(graphics, 22, 5 + bounce, 149, 0, false);
            }
            if ((this.edgeFlags & 0x4) != 0x0) {
                GameState.iconSheet.drawTransformed(graphics, 16, 120, 5 + bounce, 0, false);
            }
            if ((this.edgeFlags & 0x8) != 0x0) {
                GameState.iconSheet.drawTransformed(graphics, 15, 120, 0 - bounce + 299 - 5 - GameState.iconSheet.frameSize(15), 0, false);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    // Redraws only the strips of the buffer that scrolled into view, or all of it if the jump is too large.
    private void scrollIntoView() {
        boolean rebuild;
        // The buffer is a ring. playerTileX and charmCount are its wrap origins, kept in 0 to
        // bagSlots-1 and 0 to cellCountY-1. A cleared autoMoving forces a rebuild.
        if (!(rebuild = !this.autoMoving)) {
            final int offsetX = this.pixelX - this.bufferX * this.blockSize;
            if (offsetX < 0) {
                // Rounds up to whole cells, e.g. offsetX -5 with blockSize 2 needs 3 columns.
                final int columns = (-offsetX + this.blockSize - 1) / this.blockSize;
                // A shift as wide as the buffer leaves nothing reusable.
                if (columns >= this.bagSlots) {
                    rebuild = true;
                }
                else {
                    this.bufferX -= columns;
                    if ((this.playerTileX -= columns) < 0) {
                        this.playerTileX += this.bagSlots;
                    }
                    this.drawTileRegion(this.bufferX, this.bufferY, columns, this.cellCountY);
                }
            }
            else if (offsetX > this.bagSlots * this.blockSize - 240) {
                // E.g. blockSize 2, 128 columns and marginX 8: offsetX 21 needs (21 - 16 + 1) / 2
                // = 3 columns.
                final int columns = (offsetX - this.marginX * this.blockSize + (this.blockSize - 1)) / this.blockSize;
                if (columns >= this.bagSlots) {
                    rebuild = true;
                }
                else {
                    this.bufferX += columns;
                    if ((this.playerTileX += columns) >= this.bagSlots) {
                        this.playerTileX -= this.bagSlots;
                    }
                    this.drawTileRegion(this.bufferX + this.bagSlots - columns, this.bufferY, columns, this.cellCountY);
                }
            }
        }
        // Skipped when a rebuild is due, since the rebuild redraws every row.
        if (!rebuild) {
            final int offsetY = this.pixelY2 - this.bufferY * this.blockSize;
            if (offsetY < 0) {
                final int rows = (-offsetY + this.blockSize - 1) / this.blockSize;
                if (rows >= this.cellCountY) {
                    rebuild = true;
                }
                else {
                    this.bufferY -= rows;
                    if ((this.charmCount -= rows) < 0) {
                        this.charmCount += this.cellCountY;
                    }
                    // New rows span all columns at the bufferX already updated above.
                    this.drawTileRegion(this.bufferX, this.bufferY, this.bagSlots, rows);
                }
            }
            else if (offsetY > this.cellCountY * this.blockSize - 299) {
                final int rows = (offsetY - this.armorId * this.blockSize + (this.blockSize - 1)) / this.blockSize;
                if (rows >= this.cellCountY) {
                    rebuild = true;
                }
                else {
                    this.bufferY += rows;
                    if ((this.charmCount += rows) >= this.cellCountY) {
                        this.charmCount -= this.cellCountY;
                    }
                    this.drawTileRegion(this.bufferX, this.bufferY + this.cellCountY - rows, this.bagSlots, rows);
                }
            }
        }
        if (rebuild) {
            this.bufferX = this.pixelX / this.blockSize;
            this.bufferY = this.pixelY2 / this.blockSize;
            this.charmCount = (this.playerTileX = 0);
            this.drawTileRegion(this.bufferX, this.bufferY, this.bagSlots, this.cellCountY);
        }
    }
}
