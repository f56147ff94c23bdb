import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends GameState
{
    public GameMap hud;
    public BattleCanvas battleView;
    public int characterFrames[] = new int[4];
    private static short frameTable[][];
    public int scrollLimit;
    public int mapWidth;
    public int mapHeight;
    public byte tileData[] = new byte[65536];
    public byte sampleData[][];
    public int cursorPos[];
    public static Sprite hpBarSprite;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    public static Sprite bigSprite;
    public int moveProgress;
    public int cursorX = 37;
    public int cursorY = 53;
    public int borderSize;
    public Sprite tileSprite;
    public int counter;
    private int scrollFirst;
    private int scrollY;
    private long lastTickMillis2;
    private int offsetX;
    private int offsetY;
    private int panelWidth;
    private int panelHeight;
    public boolean needsRedraw2 = false;
    public int menuIndex = 0;
    public int hitCount = 0;
    public int frameTimer;
    public int letterboxHeight;
    public boolean introShown = false;
    public boolean doorOpened = false;
    public int phase;
    public int columnCount = 4;
    public int drawOrder2;
    public int elapsed;
    public static short ruleTable[][];
    public boolean busy = false;
    public int cameraTileX = 0;
    public int cameraTileY = 0;
    public int cameraOffsetX;
    public byte drawOrder[];
    public boolean gameOver;
    public int entityTotal;
    public int entityIds[];
    /**
     * These parallel arrays are indexed by entity slot, from 0 to entityTotal - 1. The
     * entityStates values are 0 inactive, 100 woken, 110 idle, 200 moving, 300 forced move
     * requested and 310 forced moving.
     */
    public int entityStates[];
    public int animOffsetX[];
    public int animOffsetY[];
    public int counts[];
    public int entityFlags[];
    public int boundsW[];
    public int boundsH[];
    public int entitySpriteIds[];
    public int closeDoor[];
    public int disableEffects[];
    public int choices[];
    public int slotFlags[];
    public int cellRotations[];
    public int cellColors[];
    public int cellFlags[];
    public int cellGroups[];
    public int destX[];
    public int cellStates[];
    public int cellPhases[];
    public int cellSteps[];
    public int counts2[];
    public int enemyTimer[];
    public int cooldowns[];
    public int delays[];
    public boolean active[];
    public long bitmasks[];
    public int cols = 4;
    public int itemIndex;
    public int pendingAction;
    public static byte soundTable[];
    public static byte musicTable[];
    public static byte effectTable[];
    public static short tileTypes[];
    public static short gridData[];
    public static final short groupTable[][] = {
        {
            100, 107
        }, {
            96, 110, 111, 112
        }, {
            136, 141
        }, {
            198, 201, 202
        }, {
            200, 196
        }, {
            203, 207, 210
        }
    };
    public int blockedX[];
    public int blockedY[];
    public byte entityNames[];
    public int cursorSide;
    public static int currentLevel;
    public static int lastInput;
    public static int mapIdC;
    public static int killCount;
    public static int coinCount;
    public static int imageIndex;
    public static int bombCount;
    public static int lastMapIdC;
    public static byte bitmapBytes[];
    public Sprite effectSprite;
    public boolean busy2;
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
    public int drawOffset;
    public int hoverState;
    public int goldAmount;
    public int ammoCount;
    public int recordTag;
    public int dialogState;
    public boolean drawMarker;
    public boolean dirty3;
    public int pickedEntity;
    public int pickedTarget;
    public boolean active2;
    public boolean canMove;
    public boolean canJump;
    public boolean blocked;
    public boolean canSwim;
    public int activeSlot = -1;
    public int selectedAction = 0;
    public int lastAction;
    public boolean chasing;
    public boolean dirty2;
    public boolean animating;
    public boolean hasPath;
    public int menuOffset = -4;
    public int cursorIndex = -1;
    public int scoreHistory[] = new int[100];
    public int hudAlpha = 0;
    public int hudBlink = 0;
    public int lastX;
    public int lastY;
    public int maxMoveDelay = 4;
    public int lastDir = 0;
    public static boolean cachedBg;
    public int stepCount;
    public int displayPhase = 5;
    public String title;
    public int dialogIndex;
    public String dialogTable[][];
    public int fadeStep2;
    public int charIndex2;
    public int charStep;
    public int lineIndex;
    public int segmentIndex;
    public int lastAction2;
    public int costCol;
    public int brightness;
    public int activeState;
    public boolean autoRepeat;
    public int bossPhase;
    public int bossHp;
    public int bossTimer;
    public int bossStance = 0;
    public Sprite bossSprite;
    public int multiplier;
    public int ownedCount;
    public int availableMembers[];
    public int hitBoxes[][] = {
        {
            75, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 25
        }, {
            110, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight)
        }, {
            110, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 25
        }, {
            110, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 50
        }
    };
    public int frameCounter2 = 0;
    public static boolean needsRedraw;
    public final byte dropTable[] = {
        5, 9, 6, 1, 9, 7, 5, 1, 9, 6,
        5, 1, 7, 8, 6, 4
    };
    public int dropChance;
    public int dropAmount;
    public static int lastRoll;
    public static int delayCounter;
    public static byte msgBuf[] = new byte[3];
    public byte dataBuf[];
    public int bonus;
    public byte animationData[][];
    public int currentAnim = -1;
    public static Image tileImages[] = new Image[2];
    public static PagedGrid dialog;
    public static PagedGrid cursor;
    public static PagedGrid detailCursor;
    public static final int costTable[] = {
        2, 4, 8, 12, 16
    };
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
    public static int backColor;
    public static int bonusTimer;
    public static int enemyKills;
    public static int itemUses;
    public static int deathCount;
    public static int hiScore;
    public static int lastScore;
    public static boolean isFullscreen;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean battleStarted = false;
    public static boolean cutsceneActive = false;
    public static int loadProgress;
    public static int pixelY;
    public boolean autoMoving = false;
    public boolean isSoundMuted = false;

    /**
     * Entities are moved before the frames advance, so a step started this tick animates at once.
     */
    private void tick()
    {
        if (canAct())
        {
            updateEntities();
            advanceFrames();
        }
    }

    /**
     * Advances each animated entity's frame (cellColors). Only active entities are advanced, and
     * only if slotFlags is set or a step is in progress.
     */
    private void advanceFrames()
    {
        for (int i = 0; i < entityTotal; i++)
        {
            if (entityStates[i] == 0)
            {
                continue;
            }
            if (slotFlags[i] == 0 && enemyTimer[i] == 0)
            {
                continue;
            }
            switch (closeDoor[i])
            {
                case 19: // '\023'
                    // A zero tick counter with a nonzero frame means the frame advanced on the
                    // previous tick, so the sound follows frame changes.
                    if (cellRotations[i] == 0 && 0 < cellColors[i])
                    {
                        Buffers.playSound(66);
                    }
                    break;

                case 27: // '\033'
                    // On map 18, once the frame index reaches the frame count, the next direction
                    // is picked and the frame restarts.
                    if (GameState.playerData.mapId == 18)
                    {
                        int j = GameState.statusPanels[closeDoor[i]].getFrameCount(0);
                        if (j <= cellColors[i])
                        {
                            disableEffects[i] = readKeyDirection(disableEffects[i]);
                            GameState.statusPanels[closeDoor[i]].frame = disableEffects[i];
                            cellColors[i] = 0;
                        }
                    }
                    break;
            }
            // Forced moves (300 and 310) advance the frame every tick, ignoring choices.
            if (entityStates[i] == 300 || entityStates[i] == 310)
            {
                cellColors[i]++;
                continue;
            }
            // choices sets the pace: 1 advances the frame every 20 ticks, 2 every 10, 3 every 3, 4
            // every 2 and 5 every tick. cellRotations counts the ticks.
            switch (choices[i])
            {
                case 1:
                    cellRotations[i]++;
                    if (cellRotations[i] < 20)
                    {
                        break;
                    }
                    cellRotations[i] = 0;
                    cellColors[i]++;
                    break;

                case 2:
                    cellRotations[i]++;
                    if (cellRotations[i] < 10)
                    {
                        break;
                    }
                    cellRotations[i] = 0;
                    cellColors[i]++;
                    break;

                case 3:
                    cellRotations[i]++;
                    if (cellRotations[i] < 3)
                    {
                        break;
                    }
                    cellRotations[i] = 0;
                    cellColors[i]++;
                    break;

                case 4:
                    cellRotations[i]++;
                    if (cellRotations[i] < 2)
                    {
                        break;
                    }
                    cellRotations[i] = 0;
                    cellColors[i]++;
                    break;

                case 5:
                    cellColors[i]++;
                    break;
            }
        }

    }

    /**
     * Only a value of 4 starts a search; any other input returns 4, so repeated calls alternate
     * between a pick and 4. cols holds the last pick and walks the cycle 1, 0, 3, 2, 1 (4 enters
     * at 1), returning the first value whose flag is set (45, 46, 47 and 48 for 1, 0, 3 and 2).
     * Five passes cover the entry step plus all four candidates. Example: with cols at 4, flag 45
     * clear and flag 46 set, the passes go 4 to 1, check 1, then check 0 and return 0. If no flag
     * is set, cols resets to 4.
     */
    private int readKeyDirection(int i)
    {
        if (i == 4)
        {
            for (int j = 0; j < 5; j++)
            {
                switch (cols)
                {
                    case 0: // '\0'
                        cols = 3;
                        if (GameState.playerData.flags[46])
                        {
                            return 0;
                        }
                        break;

                    case 1: // '\001'
                        cols = 0;
                        if (GameState.playerData.flags[45])
                        {
                            return 1;
                        }
                        break;

                    case 2: // '\002'
                        cols = 1;
                        if (GameState.playerData.flags[48])
                        {
                            return 2;
                        }
                        break;

                    case 3: // '\003'
                        cols = 2;
                        if (GameState.playerData.flags[47])
                        {
                            return 3;
                        }
                        break;

                    case 4: // '\004'
                        cols = 1;
                        break;
                }
            }

            cols = 4;
        }
        return 4;
    }

    /**
     * Wakes the first entity with this id, and only if it is inactive. Later slots with the same
     * id are left untouched.
     */
    private void activateEntity(int i)
    {
        for (int j = 0; j < entityTotal; j++)
        {
            if (entityIds[j] != i)
            {
                continue;
            }
            if (entityStates[j] == 0)
            {
                entityStates[j] = 100;
            }
            break;
        }

    }

    /**
     * Clears the first entity with this id. Because sprites are drawn 6 px high, the cell above is
     * refreshed as well.
     */
    private void removeEntity(int i)
    {
        for (int j = 0; j < entityTotal; j++)
        {
            if (entityIds[j] == i)
            {
                entityStates[j] = 0;
                flashCell(animOffsetX[j], animOffsetY[j]);
                flashCell(animOffsetX[j], animOffsetY[j] - 1);
                break;
            }
        }

    }

    /**
     * A scripted move that takes two script bytes, the entity slot and the direction. Returns
     * false while the move is still running and true once it has finished or been refused. Speed
     * (cooldowns) and pacing (choices) are forced for the move and restored afterwards from
     * itemIndex and pendingAction. dialogState is left as it is when the move finishes.
     */
    private boolean runStateMachine2()
    {
        switch (dialogState)
        {
            case 0: // '\0'
                pickedEntity = readUnsignedByte();
                pickedTarget = readUnsignedByte();
                // Saved before being overwritten, so cases 1 and 2 can restore them.
                itemIndex = cooldowns[pickedEntity];
                pendingAction = choices[pickedEntity];
                cooldowns[pickedEntity] = 4;
                choices[pickedEntity] = 3;
                if (closeDoor[pickedEntity] == 19)
                {
                    cooldowns[pickedEntity] = 2;
                }
                dialogState = 1;
                // fall through: the move is started in the same call

            case 1: // '\001'
                if (tryMove(pickedEntity, pickedTarget))
                {
                    dialogState = 2;
                    break;
                }
                cooldowns[pickedEntity] = itemIndex;
                choices[pickedEntity] = pendingAction;
                return true;

            // The move has finished once the entity has dropped back to 100 or 110.
            case 2: // '\002'
                if (entityStates[pickedEntity] == 100 || entityStates[pickedEntity] == 110)
                {
                    cooldowns[pickedEntity] = itemIndex;
                    choices[pickedEntity] = pendingAction;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A scripted step that ignores isFree and wraps around the map edges. It only starts from the
     * idle state 110; an inactive entity counts as already done. An unknown direction keeps the
     * previous cellPhases and cellSteps. The delay is at least 1 so the step always finishes.
     */
    private boolean tryMove(int i, int j)
    {
        if (entityStates[i] == 0)
        {
            return true;
        }
        if (entityStates[i] != 110)
        {
            return false;
        }
        switch (j)
        {
            case 0: // '\0'
                cellPhases[i] = 0;
                cellSteps[i] = 1;
                break;

            case 1: // '\001'
                cellPhases[i] = -1;
                cellSteps[i] = 0;
                break;

            case 2: // '\002'
                cellPhases[i] = 0;
                cellSteps[i] = -1;
                break;

            case 3: // '\003'
                cellPhases[i] = 1;
                cellSteps[i] = 0;
                break;
        }
        cellFlags[i] = animOffsetX[i];
        cellGroups[i] = animOffsetY[i];
        destX[i] = animOffsetX[i] + cellPhases[i];
        cellStates[i] = animOffsetY[i] + cellSteps[i];
        if (destX[i] < 0)
        {
            destX[i] = mapWidth - 1;
        }
        if (mapWidth <= destX[i])
        {
            destX[i] = 0;
        }
        if (cellStates[i] < 0)
        {
            cellStates[i] = mapHeight - 1;
        }
        if (mapHeight <= cellStates[i])
        {
            cellStates[i] = 0;
        }
        delays[i] = cooldowns[i] >= 1 ? cooldowns[i] : 1;
        enemyTimer[i] += delays[i];
        entityStates[i] = 200;
        return true;
    }

    private void updateEntities()
    {
        long l = System.currentTimeMillis();
        for (int i = 0; i < entityTotal; i++)
        {
            switch (entityStates[i])
            {
                // This state lasts one tick, which lets scripted moves (state 2) see the arrival.
                case 100: // 'd'
                    entityStates[i] = 110;
                    break;

                case 110: // 'n'
                    if (0 < counts2[i])
                    {
                        counts2[i]--;
                    }
                    // A zero cooldown never moves on its own. bitmasks holds the millisecond time
                    // of the next allowed move.
                    if (cooldowns[i] != 0 && l >= bitmasks[i] && moveEntity(i, chooseDirection(i), cooldowns[i]))
                    {
                        entityStates[i] = 200;
                    }
                    break;

                // enemyTimer is the pixel progress into a 16 px cell, since drawEntity offsets by
                // direction times enemyTimer. It grows by delays[i] each tick and the step ends
                // once it passes 15. moveEntity already added one delay, so a delay of 4 runs 4,
                // 8, 12, 16 and ends after three more ticks. On arrival the position snaps to the
                // destination and the next idle move is due at now plus randomDelay.
                case 200: // 'È'
                    if (0 < counts2[i])
                    {
                        counts2[i]--;
                    }
                    updateFacing(i);
                    enemyTimer[i] += delays[i];
                    if (15 < enemyTimer[i])
                    {
                        enemyTimer[i] = 0;
                        delays[i] = 0;
                        animOffsetX[i] = destX[i];
                        animOffsetY[i] = cellStates[i];
                        bitmasks[i] = l + (long)randomDelay(i);
                        entityStates[i] = 100;
                    }
                    break;

                case 300:
                    if (moveEntity(i, chooseDirection(i), maxMoveDelay))
                    {
                        entityStates[i] = 310;
                    }
                    break;

                case 310:
                    updateFacing(i);
                    enemyTimer[i] += delays[i];
                    if (15 < enemyTimer[i])
                    {
                        enemyTimer[i] = 0;
                        delays[i] = 0;
                        animOffsetX[i] = destX[i];
                        animOffsetY[i] = cellStates[i];
                        entityStates[i] = 100;
                        bitmasks[i] = l + (long)randomDelay(i);
                    }
                    break;
            }
        }

    }

    /**
     * Speed 1 waits up to randomInt(4000) ms between moves and speed 4 up to randomInt(500) ms.
     * Any other speed waits 0 ms, so the next move is tried on the next idle tick.
     */
    private int randomDelay(int i)
    {
        int j = 0;
        switch (cooldowns[i])
        {
            case 1: // '\001'
                j = randomInt(4000);
                break;

            case 4: // '\004'
                j = randomInt(500);
                break;
        }
        return j;
    }

    /**
     * True on the cursor cell or on any of its four orthogonal neighbours.
     */
    private boolean isAdjacentToTarget(int i, int j)
    {
        if (i == cursorPos[0] && j == cursorPos[1])
        {
            return true;
        }
        if (i + 1 == cursorPos[0] && j == cursorPos[1])
        {
            return true;
        }
        if (i - 1 == cursorPos[0] && j == cursorPos[1])
        {
            return true;
        }
        if (i == cursorPos[0] && j + 1 == cursorPos[1])
        {
            return true;
        }
        return i == cursorPos[0] && j - 1 == cursorPos[1];
    }

    /**
     * Up to 10 random tries for a free neighbour cell. If all of them fail, the last pick is
     * returned and moveEntity then refuses it. Directions: 0 is down (+y), 1 left (-x), 2 up (-y)
     * and 3 right (+x).
     */
    private int chooseDirection(int i)
    {
        int j = 2;
        for (int k = 0; k < 10; k++)
        {
            int l = animOffsetX[i];
            int i1 = animOffsetY[i];
            j = randomInt(4);
            if (j == 2)
            {
                i1--;
            }
            if (j == 0)
            {
                i1++;
            }
            if (j == 1)
            {
                l--;
            }
            if (j == 3)
            {
                l++;
            }
            if (isFree(l, i1, i))
            {
                break;
            }
        }

        return j;
    }

    private boolean moveEntity(int i, int j, int k)
    {
        switch (j)
        {
            case 0: // '\0'
                cellPhases[i] = 0;
                cellSteps[i] = 1;
                break;

            case 1: // '\001'
                cellPhases[i] = -1;
                cellSteps[i] = 0;
                break;

            case 2: // '\002'
                cellPhases[i] = 0;
                cellSteps[i] = -1;
                break;

            case 3: // '\003'
                cellPhases[i] = 1;
                cellSteps[i] = 0;
                break;
        }
        cellFlags[i] = animOffsetX[i];
        cellGroups[i] = animOffsetY[i];
        destX[i] = animOffsetX[i] + cellPhases[i];
        cellStates[i] = animOffsetY[i] + cellSteps[i];
        // isFree is checked before the edge tests, so it also receives off-map cells. At an edge
        // the move is refused and the entity goes back to 100, whereas tryMove wraps to the
        // opposite side.
        if (!isFree(destX[i], cellStates[i], i))
        {
            entityStates[i] = 100;
            return false;
        }
        if (destX[i] < 0)
        {
            destX[i] = mapWidth - 1;
            entityStates[i] = 100;
            return false;
        }
        if (mapWidth <= destX[i])
        {
            destX[i] = 0;
            entityStates[i] = 100;
            return false;
        }
        if (cellStates[i] < 0)
        {
            cellStates[i] = mapHeight - 1;
            entityStates[i] = 100;
            return false;
        }
        if (mapWidth <= cellStates[i])
        {
            cellStates[i] = 0;
            entityStates[i] = 100;
            return false;
        }
        delays[i] = k;
        enemyTimer[i] += delays[i];
        return true;
    }

    /**
     * Sets the facing from the step direction using the same codes as the movement directions: 0
     * down, 1 left, 2 up, 3 right.
     */
    private void updateFacing(int i)
    {
        if (cellPhases[i] == 1)
        {
            boundsW[i] = 3;
        }
        if (cellPhases[i] == -1)
        {
            boundsW[i] = 1;
        }
        if (cellSteps[i] == 1)
        {
            boundsW[i] = 0;
        }
        if (cellSteps[i] == -1)
        {
            boundsW[i] = 2;
        }
    }

    /**
     * Entities are frozen on records 8, 9, 10 and 34, and while any busy, blocked or canSwim
     * condition holds.
     */
    private boolean canAct()
    {
        if (recordTag == 8 || recordTag == 9 || recordTag == 10 || recordTag == 34)
        {
            return false;
        }
        if (isBusy3())
        {
            return false;
        }
        if (blocked || canSwim)
        {
            return false;
        }
        return !isBusy();
    }

    /**
     * Returns the first active entity at the cell, or -1 if there is none.
     */
    private int findEntityAt(int i, int j)
    {
        for (int k = 0; k < entityTotal; k++)
        {
            if (i == animOffsetX[k] && j == animOffsetY[k] && entityStates[k] != 0)
            {
                return k;
            }
        }

        return -1;
    }

    private void markAction(int i, int j)
    {
        if (entityStates[i] == 0)
        {
            return;
        }
        switch (j)
        {
            // Selected only if the entity's sprite has sample data.
            case 1: // '\001'
                if (sampleData[entitySpriteIds[i]] == null || sampleData[entitySpriteIds[i]].length < 1)
                {
                    return;
                }
                activeSlot = i;
                break;

            case 2: // '\002'
                // A forced move needs counts2 of at least 6 when maxMoveDelay is above 4, and at
                // least 8 otherwise.
                if (4 < maxMoveDelay)
                {
                    if (counts2[i] < 6)
                    {
                        return;
                    }
                } else
                {
                    if (counts2[i] < 8)
                    {
                        return;
                    }
                }
                // An idle entity starts a forced move. A moving one only speeds up, unless it is
                // heading next to the cursor.
                if (entityStates[i] == 110 || entityStates[i] == 100)
                {
                    entityStates[i] = 300;
                    break;
                }
                if (entityStates[i] == 200)
                {
                    if (isAdjacentToTarget(destX[i], cellStates[i]))
                    {
                        return;
                    }
                    // The faster step is taken only when the current offset is a multiple of it,
                    // so the offset keeps moving in whole steps of the new size. Example: with
                    // maxMoveDelay 8, an offset of 8 becomes 16 on the next tick.
                    if (enemyTimer[i] % maxMoveDelay == 0)
                    {
                        delays[i] = maxMoveDelay;
                        break;
                    }
                    if (enemyTimer[i] % 4 == 0)
                    {
                        delays[i] = 4;
                    }
                }
                break;
        }
    }

    private void drawEntity(Graphics g, int i)
    {
        // Places the cursor cell at screen (112, 160). The `* 16 / 16` cancels out. Example:
        // cursorPos (10, 5) with moveProgress 0 gives j = -48, so an entity at x 10 is drawn at
        // 112.
        int j = 112 - (cursorPos[0] * 16 - moveProgress * cameraTileX * 16 / 16);
        int k = 160 - (cursorPos[1] * 16 - moveProgress * cameraTileY * 16 / 16);
        int l = 0;
        if (!isOnScreen(i))
        {
            return;
        }
        switch (closeDoor[i])
        {
            case 14: // '\016'
                // Type 14 uses its facing only when flag 36 is set, otherwise row 4. Type 19 maps
                // facing 0 and 1 to rows 0 and 2, and every other facing to row 0.
                l = GameState.playerData.flags[36] ? boundsW[i] : 4;
                break;

            case 19: // '\023'
                switch (boundsW[i])
                {
                    case 0: // '\0'
                        l = 0;
                        break;

                    case 1: // '\001'
                        l = 2;
                        break;
                }
                break;

            default:
                switch (boundsW[i])
                {
                    case 0: // '\0'
                        l = 0;
                        break;

                    case 1: // '\001'
                        l = 1;
                        break;

                    case 2: // '\002'
                        l = 2;
                        break;

                    case 3: // '\003'
                        l = 3;
                        break;
                }
                break;
        }
        int i1 = cellPhases[i] * enemyTimer[i] * 16 / 16;
        int j1 = cellSteps[i] * enemyTimer[i] * 16 / 16;
        // The panel is shared by every entity of this type, so the frame is set just for this draw
        // and then cleared to -1.
        GameState.statusPanels[closeDoor[i]].frame = disableEffects[i];
        // The sprite is drawn 6 px above its cell.
        GameState.statusPanels[closeDoor[i]].drawFrame(g, l, cellColors[i], j + animOffsetX[i] * 16 + i1, k + animOffsetY[i] * 16 + j1 - 6);
        GameState.statusPanels[closeDoor[i]].frame = -1;
    }

    private boolean isOnScreen(int i)
    {
        if (entityStates[i] == 0)
        {
            return false;
        }
        // The visible window spans columns cursor-8 to cursor+9 and rows cursor-11 to cursor+11.
        // The divisions are exact because every term is a multiple of 16. Example: cursor x 10
        // gives columns 2 to 19.
        int j = (cursorPos[0] * 16 - 112) / 16 - 1;
        int k = (cursorPos[0] * 16 + 128) / 16 + 1;
        int l = (cursorPos[1] * 16 - 160) / 16 - 1;
        int i1 = (cursorPos[1] * 16 + 160) / 16 + 1;
        if (closeDoor[i] < 0)
        {
            return false;
        }
        if (animOffsetX[i] < j || animOffsetX[i] > k)
        {
            return false;
        }
        if (animOffsetY[i] < l || animOffsetY[i] > i1)
        {
            return false;
        }
        // View mode 1 shows only entities with active set and mode 0 only those without it; any
        // other mode shows both.
        if (GameState.playerData.viewMode == 1 && !active[i])
        {
            return false;
        }
        return GameState.playerData.viewMode != 0 || !active[i];
    }

    /**
     * True only when option 1 equals 1.
     */
    private static boolean isOptionOn()
    {
        if (GameState.optionValues[1] == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
