import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends GameState {

    public GameMap hud;

    public int mapWidth;

    public int mapHeight;

    /**
     * This array may be the same array as playerData.pos or playerData.lastPos, so writes through
     * one show in the other.
     */
    public int[] cursorPos;

    public static Sprite hpBarSprite;

    public static Sprite objectSprite;

    public static Sprite heroSprite;

    public static Sprite bigSprite;

    public int moveProgress;

    public int cursorX = 37;

    public int cursorY = 53;

    public int tickCount;

    public int hitCount = 0;

    public int letterboxHeight;

    public int messageCount;

    public int characterPose = 4;

    public int drawOrder2;

    public int cameraTileX = 0;

    public int cameraTileY = 0;

    public int cameraOffsetX;

    public boolean gameOver;

    public int[] entityIds;

    public int[] entityStates;

    public int[] cellRotations;

    public int[] cellColors;

    public int[] closeDoor;

    public int[] animOffsetX;

    public int[] animOffsetY;

    public int[] slotFlags;

    public int[] cellFlags;

    public int[] cellGroups;

    public int[] cellExtra;

    public int[] cellStates;

    public int[] cellPhases;

    public int[] cellSteps;

    public long[] bitmasks;

    public static short[] tileTypes;

    public static int currentLevel;

    public static int imageIndex;

    public static int lastMapIdC;

    public static byte[] bitmapBytes;

    public Sprite effectSprite;

    public boolean busy2;

    public int cellW;

    public int cellH;

    public int eventCount;

    public int phase;

    public int defense;

    public int gridBottom;

    public int encounterId;

    public int attackPower;

    public int panelY;

    public int magic;

    public int drawOffset;

    /**
     * Depending on the active state, this holds a packed colour or a sprite frame index.
     */
    public int hoverState;

    public int curtainHeight;

    public int pauseStep;

    public int recordTag;

    public int dialogState;

    public boolean canMove;

    public boolean canJump;

    public boolean hasPath;

    public boolean canSwim;

    public boolean dirty2;

    public boolean animating;

    public boolean active2;

    public boolean chasing;

    public boolean blocked;

    public boolean dirty3;

    public static boolean cachedBg;

    public boolean autoRepeat;

    public static boolean needsRedraw;

    public static Image[] tileImages = new Image[2];

    public static boolean isFullscreen;

    public static boolean battleStarted = false;

    public static boolean cutsceneActive = false;

    public boolean isSoundMuted = false;

    public boolean autoMoving = false;

    private void drawHero(Graphics g) {
        if (!isHeroVisible()) return;
        // The cursor tile is drawn at (112, 160), which centres a 16-pixel tile on the 240x320
        // screen. For example, with the cursor at x 10 and the hero at x 11, px is 112 - 160 + 176
        // = 128.
        int px = 112 - cursorPos[0] * 16;
        int py = 160 - cursorPos[1] * 16;
        int n = Buffers.drawOrder;
        int n2 = playerData.pos[2];
        // In moveState 2 the cursor is the hero, so it gets no scroll offset. In any other state
        // it scrolls with the camera and uses frame 0.
        if (playerData.moveState != 2) {
            n = 0;
            px += moveProgress * cameraTileX * 16 / 16;
            py += moveProgress * cameraTileY * 16 / 16;
        } else if (moveProgress != 0) {
            // While a step is in progress the pose index is moved four past the facing value.
            n2 = n2 + 4;
        }
        // wrap the screen position around the map edges
        int n5 = (px += playerData.pos[0] * 16);
        // Positions more than a screen away are shifted by one whole map width or height, so a map
        // that wraps round shows the hero on the near side.
        if (240 < n5) {
            n5 = n5 - this.mapWidth * 16;
        } else if (n5 < -16) {
            n5 = n5 + this.mapWidth * 16;
        }
        int n4 = (py += playerData.pos[1] * 16);
        if (320 < n4) {
            n4 = n4 - this.mapHeight * 16;
        } else if (n4 < -16) {
            n4 = n4 + this.mapHeight * 16;
        }
        // At rest on tile (153, 147) the hero is not drawn at all.
        final boolean b = playerData.pos[0] == 153
                && playerData.pos[1] == 147
                && moveProgress == 0;
        if (!b) {
            heroSprite.draw(g, n2, n, n5 + 0, n4 + 0 - 6);
        }
        cameraOffsetX = n;
    }

    private static boolean isHeroVisible() {
        if (playerData.mode != 0)      return false;
        if (!playerData.flags[16])     return false;
        return true;
    }

    private static boolean isOnTrapTile(int x, int y) {
        if (playerData.mode != 0)  return false;
        if (!playerData.flags[16]) return false;
        if (playerData.pos[0] != x || playerData.pos[1] != y) return false;

        if ((5 <= playerData.eventId && playerData.eventId <= 9)
                || (55 <= playerData.eventId && playerData.eventId <= 59)) {
            return true;
        }
        return false;
    }

    private void syncCursor() {
        if (playerData.moveState == 0) {
            // This stores the reference, not a copy, so the cursor and camera follow every later
            // change to playerData.pos until confirmTarget repoints it.
            cursorPos = playerData.pos;
            playerData.moveState = 2;
            tickDelay();
        } else {
            playerData.lastPos[0] = cursorPos[0];
            playerData.lastPos[1] = cursorPos[1];
            playerData.lastPos[2] = cursorPos[2];
        }
    }

    private void confirmTarget(int x, int y) {
        if (playerData.mode != 0)     return;
        if (playerData.moveState != 2) return;

        if ((5 <= getTileByte(x, y) && getTileByte(x, y) <= 9)
              || (playerData.flags[43] && getTileByte(x, y) == 57)) {
            playerData.lastPos[0] = playerData.pos[0];
            playerData.lastPos[1] = playerData.pos[1];
            playerData.lastPos[2] = playerData.pos[2];
            // The position is copied into lastPos first and the cursor then points at lastPos, so
            // the camera stays fixed while playerData.pos keeps changing.
            cursorPos = playerData.lastPos;
            playerData.moveState = 0;
            tickDelay();
        }
    }

    private void drawCharacter(Graphics g) {
        if (!hasFlag26())
            return;
        int n = 112 - cursorPos[0] * 16;
        int n2 = 160 - cursorPos[1] * 16;
        if (playerData.moveState != 3) {
            n += moveProgress * cameraTileX * 16 / 16;
            n2 += moveProgress * cameraTileY * 16 / 16;
        }
        int n3 = (n += playerData.drawPos[0] * 16);
        if (240 < n3) {
            n3 = n3 - this.mapWidth * 16;
        } else if (n3 < -16) {
            n3 = n3 + this.mapWidth * 16;
        }
        int n4 = (n2 += playerData.drawPos[1] * 16);
        if (320 < n4) {
            n4 = n4 - this.mapHeight * 16;
        } else if (n4 < -16) {
            n4 = n4 + this.mapHeight * 16;
        }
        int n2p = 0 + n3;
        int n4p = 0 + n4;
        // a pose of 0 follows the stored facing direction
        if (this.characterPose == 0) {
            bigSprite.draw(g, playerData.drawPos[2], this.drawOrder2, n2p, n4p);
        } else {
            bigSprite.draw(g, this.characterPose, this.drawOrder2, n2p, n4p);
        }
        // drawOrder2 advances on every draw and serves as the animation frame.
        this.drawOrder2++;
    }

    private int isBlocked(int x, int y) {
        // 1 means blocked. A cursor on tile 13 or 14 with cachedBg set blocks every move, and this
        // is checked before the level exemptions.
        if (cachedBg && (getTileByte(cursorPos[0], cursorPos[1]) == 13 || getTileByte(cursorPos[0], cursorPos[1]) == 14)) return 1;
        if (currentLevel == 0) return 0;
        if (currentLevel == 1) return 0;
        if (currentLevel == 6 && getTileByte(x, y) == 31) return 0;
        if (currentLevel == 4 && getTileByte(x, y) == 63) return 0;
        // On other levels, tile bytes below 14 can be entered. Levels 6 and 4 each also allow one
        // extra tile.
        if (getTileByte(x, y) < 14) {
            return 0;
        }
        return 1;
    }

    private boolean checkFieldTile() {
        // The hoverState values 1 and 4 set here are the ones updateColorCycle toggles between 1
        // and 2, or moves from 4 to 3.
        if (28 <= playerData.mode && playerData.mode <= 33 && getTileByte(cursorPos[0], cursorPos[1]) == 4) {
            hoverState = 1;
            return true;
        }
        if (39 <= playerData.mode && playerData.mode <= 43 && 4 == getTileByte(cursorPos[0], cursorPos[1])) {
            hoverState = 4;
            return true;
        }
        return false;
    }

    private boolean canPushBlock() {
        if (this.recordTag == 7 && (this.hitCount == 122 || this.hitCount == 121 || this.hitCount == 120 || this.hitCount == 119)) {
            int x = cursorPos[0];
            int y = cursorPos[1];
            // Facing 0 looks at the next row down, 2 up, 1 left and 3 right.
            if (cursorPos[2] == 0) {
                y++;
            }
            if (cursorPos[2] == 2) {
                y--;
            }
            if (cursorPos[2] == 1) {
                x--;
            }
            if (cursorPos[2] == 3) {
                x++;
            }
            if (isPushTile(x, y)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPushTile(int x, int y) {
        int n2;
        if ((n2 = findEntityAt(x, y)) != -1 && this.closeDoor[n2] == 27) {
            return true;
        }
        return false;
    }

    private boolean tickIntro() {
        switch (this.cellW) {
        case 0: {
            this.effectSprite = GameState.loadHeroPanel(26);
            this.cellH = 0;
            this.busy2 = true;
            this.cellW = 1;
            break;
        }
        case 1: {
            // This returns true on the seventh call after setup, when cellH reaches 7.
            this.cellH++;
            if (6 < this.cellH) {
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawEffect(Graphics g) {
        // Index 0 is read below, so an empty entity list has to return first.
        if (this.entityStates.length == 0) {
            return;
        }
        if (!this.busy2) {
            return;
        }
        if (this.effectSprite != null && this.entityStates[0] != 0 && this.closeDoor[0] == 27) {
            Sprite sprite;
            int n2;
            switch (playerData.mode) {
            case 5:
                sprite = this.effectSprite;
                n2 = 2;
                break;
            case 10:
                sprite = this.effectSprite;
                n2 = 3;
                break;
            case 33:
                sprite = this.effectSprite;
                n2 = 1;
                break;
            case 63:
                sprite = this.effectSprite;
                n2 = 0;
                break;
            default:
                sprite = this.effectSprite;
                n2 = -1;
                break;
            }
            // A mode with no entry gets frame -1. The frame is reset to -1 after drawing so that
            // no other draw of this sprite picks it up.
            sprite.frame = n2;
            final int n4 = 112 - this.cursorPos[0] * 16 - this.moveProgress * this.cameraTileX * 16 / 16 + 8;
            final int n5 = 160 - this.cursorPos[1] * 16 - this.moveProgress * this.cameraTileY * 16 / 16 + 8;
            final Sprite effectSprite = this.effectSprite;
            Sprite sprite2;
            int n7;
            int n8;
            // The animation frame follows cellH and stops at 4.
            if (this.cellH < 4) {
                sprite2 = effectSprite;
                n7 = 3;
                n8 = this.cellH;
            } else {
                sprite2 = effectSprite;
                n7 = 3;
                n8 = 4;
            }
            sprite2.draw(g, n7, n8, n4 + this.cellRotations[0] * 16, n5 + this.cellColors[0] * 16);
            this.effectSprite.frame = -1;
        }
    }

    /**
     * Step 0 retries until the state is accepted. Step 1 returns true once, when the state has
     * finished. After that dialogState is 2 and the method always returns false.
     */
    private boolean updateTalk() {
        switch (this.dialogState) {
        case 0: {
            if (tryEnterState(4)) {
                GameState.setHero(14);
                this.dialogState++;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                this.dialogState++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean updateShout() {
        switch (this.dialogState) {
        case 0: {
            if (tryEnterState(5)) {
                GameState.setHero(14);
                this.dialogState++;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                this.dialogState++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void updatePanelPos() {
        if (this.drawOffset == 0 && this.magic == 0) {
            this.attackPower = 120;
            this.panelY = 168;
        } else if (this.drawOffset == 255 && this.magic == 255) {
            this.attackPower = 136;
            this.panelY = 136;
        } else {
            // The panel is placed relative to the cursor. For example, with magic 12 and cursor x
            // 10, attackPower is 120 + 2 * 16 = 152. The pairs (0, 0) and (255, 255) select fixed
            // positions instead.
            this.attackPower = 120 + (this.magic - cursorPos[0]) * 16;
            this.panelY = 168 + (this.drawOffset - cursorPos[1]) * 16;
        }
        if (playerData.moveState == 3) {
            this.panelY -= 40;
        }
    }

    private boolean updateBattleStart() {
        switch (this.dialogState) {
        case 0: {
            if (tryEnterState(7)) {
                // These four bytes must be read in this order, because each read moves the script
                // stream on. magic and drawOffset are the panel tile x and y used by
                // updatePanelPos.
                this.gridBottom = this.readUnsignedByte();
                this.encounterId = this.readUnsignedByte();
                this.magic = this.readUnsignedByte();
                this.drawOffset = this.readUnsignedByte();
                this.updatePanelPos();
                GameState.setHero(this.gridBottom);
                this.dialogState++;
            }
            break;
        }
        case 1: {
            if (!this.isBusy()) {
                this.dialogState++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean updateFlash() {
        final int n = 6;
        switch (this.dialogState) {
        case 0: {
            if (this.tryEnterState(n)) {
                this.dialogState++;
            }
            break;
        }
        case 1: {
            if (!this.isBusy()) {
                this.dialogState++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean updateItemGet() {
        switch (dialogState) {
        case 0: {
            // Java evaluates arguments left to right, so the three bytes go to packColor in stream
            // order. This step runs on every call until tryEnterState accepts.
            hoverState = GameState.packColor(readUnsignedByte(), readUnsignedByte(), readUnsignedByte());
            if (tryEnterState(1)) {
                dialogState = 1;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                dialogState = 2;
                return true;
            }
            break;
        }
        }
        return false;
    }

    /**
     * Scripted states can start only from idle (0), or from 1 or 8 when the request is 2, 3 or the
     * same state. Every accepted request restarts phase at 0.
     */
    private boolean tryEnterState(int state) {
        switch (eventCount) {
        case 0: {
            eventCount = state;
            phase = 0;
            return true;
        }
        case 1: {
            if (state != 1 && state != 3) {
                if (state != 2) break;
            }
            eventCount = state;
            phase = 0;
            return true;
        }
        case 8: {
            if (state != 8 && state != 3) {
                if (state != 2) break;
            }
            eventCount = state;
            phase = 0;
            return true;
        }
        }
        return false;
    }

    /**
     * States 0, 1 and 8 do not hold back a script, so a solid-colour delay or a colour cycle can
     * run alongside the next command.
     */
    private boolean isBusy() {
        if (eventCount == 0 || eventCount == 1) return false;
        if (eventCount == 8) return false;
        return true;
    }

    private boolean isState(int state) {
        if (eventCount == state) return true;
        return false;
    }

    private void updateMenu() {
        boolean update = false;
        switch (eventCount) {
            case 0:
                return;
            case 1:
                update = updateDelay();
                break;
            case 2:
                update = updateCurtainUp();
                break;
            case 3:
                update = updateCurtainDown();
                break;
            case 4:
                update = updateSelectList();
                break;
            case 5:
                update = updateListB();
                break;
            case 6:
                update = updateLoadingPause();
                break;
            case 7:
                update = updateListC();
                break;
            case 8:
                update = updateColorCycle();
                break;
        }
        // The state goes back to idle here. phase is not cleared here, because tryEnterState
        // resets it on the next entry.
        if (update) {
            eventCount = 0;
        }
    }

    private void drawMenuBackground(Graphics g) {
        switch (eventCount) {
            case 1:
                drawSolidScreen(g);
                break;
        }
    }

    private void drawMenuContent(Graphics g) {
        switch (eventCount) {
            case 2:
                drawCurtainUp(g);
                break;
            case 3:
                drawCurtainDown(g);
                break;
            case 4:
                drawSelectList(g);
                break;
            case 5:
                drawListB(g);
                break;
            case 7:
                drawListC(g);
                break;
        }
    }

    private boolean updateSelectList() {
        switch (this.phase) {
        case 0: {
            GameState.setBadges(-1, -1);
            this.defense = 0;
            this.phase++;
            break;
        }
        case 1: {
            this.phase++;
            break;
        }
        case 2: {
            // gameOver is cleared once more than 10 frames have played. For list B the limit is
            // 23.
            if (10 < this.defense) {
                this.gameOver = false;
            }
            if (GameState.helpPanel.checkFrame(0, this.defense)) {
                return true;
            }
            this.defense++;
            break;
        }
        }
        return false;
    }

    private void drawSelectList(Graphics g) {
        switch (this.phase) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.helpPanel.draw(g, 0, this.defense, 120, 168);
            break;
        }
        }
    }

    private boolean updateListB() {
        switch (this.phase) {
        case 0: {
            GameState.setBadges(-1, -1);
            this.defense = 0;
            this.phase++;
            break;
        }
        case 1: {
            this.phase++;
            break;
        }
        case 2: {
            if (23 < this.defense) {
                this.gameOver = false;
            }
            if (GameState.helpPanel.checkFrame(1, this.defense)) {
                return true;
            }
            this.defense++;
            break;
        }
        }
        return false;
    }

    private void drawListB(Graphics g) {
        switch (this.phase) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.helpPanel.draw(g, 1, this.defense, 120, 168);
            break;
        }
        }
    }

    private boolean updateListC() {
        switch (this.phase) {
        case 0: {
            this.defense = 0;
            this.phase++;
            break;
        }
        case 1: {
            this.phase++;
            break;
        }
        case 2: {
            // The counter is incremented before the check, so frame 0 is never tested or drawn in
            // this list.
            ++this.defense;
            if (GameState.helpPanel.checkFrame(this.encounterId, this.defense)) {
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawListC(Graphics g) {
        switch (this.phase) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.helpPanel.draw(g, this.encounterId, this.defense, this.attackPower, this.panelY);
            break;
        }
        }
    }

    private boolean updateDelay() {
        switch (this.phase) {
        case 0: {
            this.phase++;
            break;
        }
        case 1: {
            ++this.phase;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private void drawSolidScreen(Graphics g) {
        switch (this.phase) {
        case 0: {
            break;
        }
        case 1: {
            // hoverState holds a packed colour here. It was set by updateItemGet.
            g.setColor(this.hoverState);
            g.fillRect(0, 0, 240, 320);
            break;
        }
        }
    }

    private boolean updateColorCycle() {
        switch (this.phase) {
        case 0: {
            ++this.phase;
            if (this.hoverState == 1) {
                this.hoverState = 2;
            } else if (this.hoverState == 2) {
                this.hoverState = 1;
            } else if (this.hoverState == 4) {
                this.hoverState = 3;
            }
            final int spriteIndex = GameState.playerData.members[0].spriteIndex;
            GameState.panelCache[spriteIndex].frame = this.hoverState;
            break;
        }
        case 1: {
            refreshScreen();
            ++this.phase;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private boolean updateCurtainUp() {
        switch (this.phase) {
        case 0: {
            GameState.setBadges(-1, -1);
            this.curtainHeight = 160;
            ++this.phase;
            break;
        }
        case 1: {
            ++this.phase;
            break;
        }
        case 2: {
            // The bars start at 160 each, which covers the whole 320-pixel height. They close by 8
            // per tick: they reach 0 on the twentieth tick and the call is ended on the
            // twenty-first, which clamps the height to 0.
            this.curtainHeight -= 8;
            if (this.curtainHeight < 0) {
                this.curtainHeight = 0;
                if (!this.hasData()) {
                    GameState.setBadges(-1, 136);
                }
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainUp(Graphics g) {
        switch (this.phase) {
        case 0:
        case 1:
        case 2: {
            g.setColor(GameState.packColor(0, 0, 0));
            g.fillRect(0, 0, 240, this.curtainHeight);
            g.fillRect(0, 320 - this.curtainHeight, 240, this.curtainHeight);
            break;
        }
        }
    }

    private boolean updateCurtainDown() {
        switch (this.phase) {
        case 0: {
            this.curtainHeight = 160;
            this.letterboxHeight = 0;
            ++this.phase;
            break;
        }
        case 1: {
            ++this.phase;
            break;
        }
        case 2: {
            // From 0, 7 per tick goes past 160 on the twenty-third tick (161), when the screen is
            // fully covered.
            this.letterboxHeight += 7;
            if (160 < this.letterboxHeight) {
                this.messageCount = 2;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainDown(Graphics g) {
        switch (this.phase) {
        case 0:
        case 1:
        case 2: {
            g.setColor(0);
            g.fillRect(0, 0, 240, this.letterboxHeight);
            g.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
            break;
        }
        }
    }

    private boolean updateLoadingPause() {
        switch (this.phase) {
        case 0: {
            this.pauseStep = 4;
            ++this.phase;
            break;
        }
        case 1: {
            this.pauseStep += 4;
            // pauseStep goes 4, 8, 12, 16, 20, so this phase lasts four ticks.
            if (16 < this.pauseStep) {
                ++this.phase;
                this.gameOver = false;
            }
            break;
        }
        case 2: {
            try {
                // This blocks the calling thread for one second. An interrupt only shortens the
                // wait.
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            return true;
        }
        }
        return false;
    }

    private static void loadSceneGraphics() {
        Buffers.loadSet("c", 28, GameState.rangeBattle);
        BattleMenu.objectSprite = GameState.loadPanelKeyed(65, 22, 23, 0);
        BattleMenu.heroSprite = GameState.loadPanelKeyed(66, 24, 25, 0);
        BattleMenu.bigSprite = GameState.loadPanelKeyed(67, 26, 27, 0);
        GameState.smallFont = GameState.loadPanelKeyed(29, 16, 17, 0);
        GameState.titlePanel = GameState.loadPanel(28, 2, 3);
        // Each set is cleared before the next set is loaded, so all panels from the "c" set have
        // to be loaded above this line.
        Buffers.clear();
        Buffers.loadSet("ch", 48, GameState.rangeItem);
        for (int i = 0; i < 4; ++i) {
            System.gc();
            final short appearance = GameState.playerData.members[i].appearance;
            // Party member i always uses panel slot 4 + i. The appearance picks a pair of entries,
            // for example appearance 1 loads 6 and 7.
            GameState.playerData.members[i].spriteIndex = 4 + i;
            GameState.loadPanel(GameState.playerData.members[i].spriteIndex, 2 + appearance * 4, 3 + appearance * 4);
        }
        BattleMenu.hpBarSprite = GameState.panelCache[GameState.playerData.members[0].spriteIndex];
        GameState.logoPanel = BattleMenu.hpBarSprite;
        Buffers.clear();
    }

    private static void unloadSceneGraphics() {
        BattleMenu.objectSprite = null;
        BattleMenu.heroSprite = null;
        BattleMenu.bigSprite = null;
        GameState.smallFont = null;
        GameState.titlePanel = null;
        // These slots must match the ones loadSceneGraphics fills, or panels stay loaded.
        GameState.releasePanel(65);
        GameState.releasePanel(66);
        GameState.releasePanel(67);
        GameState.releasePanel(29);
        GameState.releasePanel(28);
        BattleMenu.hpBarSprite = null;
        GameState.logoPanel = null;
        for (int i = 0; i < 4; ++i) {
            GameState.releasePanel(4 + i);
        }
    }

    private static void createTileImages() {
        // These are two off-screen buffers. imageIndex -1 means neither one holds a drawn area
        // yet.
        tileImages[0] = Image.createImage(256, 112);
        tileImages[1] = Image.createImage(256, 96);
        imageIndex = -1;
    }

    private boolean updateLoadStep() {
        boolean b = false;
        // Work happens only on every third value of cursorOffset, from 0 to 15, which spreads
        // loading over several frames. Each step relies on the one before: graphics, then map,
        // level data, map entry and start.
        switch (cursorOffset) {
        case 0: {
            hitCount = 0;
            loadSceneGraphics();
            for (int i = 0; i < rangeCounts.length; ++i) {
                rangeCounts[i] = 0;
            }
            break;
        }
        case 3: {
            hud = new GameMap();
            break;
        }
        case 6: {
            this.loadLevelData();
            break;
        }
        case 9: {
            enterMap(playerData.mode, true);
            break;
        }
        case 12: {
            begin();
            break;
        }
        case 15: {
            b = true;
            GameState.logoPanel = null;
            break;
        }
        }
        ++GameState.cursorOffset;
        return b;
    }

}
