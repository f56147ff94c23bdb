import java.util.Vector;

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
    /**
     * This array may be the same array as playerData.shades, playerData.position or playerData.tints,
     * so writes through one show in the other.
     */
    public int cursorPos[];
    public static Animation hpBarSprite;
    public static Animation cursorSprite;
    public static Animation cursorSprite2;
    public static Animation bigSprite;
    public int moveProgress;
    public int cursorX = 37;
    public int cursorY = 53;
    public int borderSize;
    public Animation tileSprite;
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
    public Animation effectSprite;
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
    /**
     * Depending on the active state, this holds a packed colour or a sprite frame index.
     */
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
    public Animation bossSprite;
    public int multiplier;
    public int ownedCount;
    public int availableMembers[];
    public int hitBoxes[][] = {
        {
            75, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 25
        }, {
            110, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight)
        }, {
            110, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 25
        }, {
            110, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 50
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
    public boolean suppressBadges = false;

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
                    // previous tick, so the vibration follows frame changes.
                    if (cellRotations[i] == 0 && 0 < cellColors[i])
                    {
                        MainCanvas.vibrate(66);
                    }
                    break;

                case 27: // '\033'
                    // On map 18, once the frame index reaches the frame count, the next direction
                    // is picked and the frame restarts.
                    if (GameState.playerData.stageKind == 18)
                    {
                        int frameCount = GameState.statusPanels[closeDoor[i]].getFrameCount(0);
                        if (frameCount <= cellColors[i])
                        {
                            disableEffects[i] = readKeyDirection(disableEffects[i]);
                            GameState.statusPanels[closeDoor[i]].paletteIndex = disableEffects[i];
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
    private int readKeyDirection(int current)
    {
        if (current == 4)
        {
            for (int j = 0; j < 5; j++)
            {
                switch (cols)
                {
                    case 0: // '\0'
                        cols = 3;
                        if (GameState.playerData.unlocked[46])
                        {
                            return 0;
                        }
                        break;

                    case 1: // '\001'
                        cols = 0;
                        if (GameState.playerData.unlocked[45])
                        {
                            return 1;
                        }
                        break;

                    case 2: // '\002'
                        cols = 1;
                        if (GameState.playerData.unlocked[48])
                        {
                            return 2;
                        }
                        break;

                    case 3: // '\003'
                        cols = 2;
                        if (GameState.playerData.unlocked[47])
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
    private void activateEntity(int entityId)
    {
        for (int j = 0; j < entityTotal; j++)
        {
            if (entityIds[j] != entityId)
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
    private void removeEntity(int entityId)
    {
        for (int j = 0; j < entityTotal; j++)
        {
            if (entityIds[j] == entityId)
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
     * A scripted step that ignores canStep and wraps around the map edges. It only starts from the
     * idle state 110; an inactive entity refuses it, as it would never come back to 100 or 110. An
     * unknown direction keeps the previous cellPhases and cellSteps. The delay is at least 1 so the
     * step always finishes.
     */
    private boolean tryMove(int entity, int direction)
    {
        if (entityStates[entity] == 0)
        {
            return false;
        }
        if (entityStates[entity] != 110)
        {
            return false;
        }
        switch (direction)
        {
            case 0: // '\0'
                cellPhases[entity] = 0;
                cellSteps[entity] = 1;
                break;

            case 1: // '\001'
                cellPhases[entity] = -1;
                cellSteps[entity] = 0;
                break;

            case 2: // '\002'
                cellPhases[entity] = 0;
                cellSteps[entity] = -1;
                break;

            case 3: // '\003'
                cellPhases[entity] = 1;
                cellSteps[entity] = 0;
                break;
        }
        cellFlags[entity] = animOffsetX[entity];
        cellGroups[entity] = animOffsetY[entity];
        destX[entity] = animOffsetX[entity] + cellPhases[entity];
        cellStates[entity] = animOffsetY[entity] + cellSteps[entity];
        if (destX[entity] < 0)
        {
            destX[entity] = mapWidth - 1;
        }
        if (mapWidth <= destX[entity])
        {
            destX[entity] = 0;
        }
        if (cellStates[entity] < 0)
        {
            cellStates[entity] = mapHeight - 1;
        }
        if (mapHeight <= cellStates[entity])
        {
            cellStates[entity] = 0;
        }
        delays[entity] = cooldowns[entity] >= 1 ? cooldowns[entity] : 1;
        enemyTimer[entity] += delays[entity];
        entityStates[entity] = 200;
        return true;
    }

    private void updateEntities()
    {
        long now = System.currentTimeMillis();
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
                    if (cooldowns[i] != 0 && now >= bitmasks[i] && moveEntity(i, chooseDirection(i), cooldowns[i]))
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
                        bitmasks[i] = now + (long)randomDelay(i);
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
                        bitmasks[i] = now + (long)randomDelay(i);
                    }
                    break;
            }
        }

    }

    /**
     * Speed 1 waits up to randomInt(4000) ms between moves and speed 4 up to randomInt(500) ms.
     * Any other speed waits 0 ms, so the next move is tried on the next idle tick.
     */
    private int randomDelay(int entity)
    {
        int delay = 0;
        switch (cooldowns[entity])
        {
            case 1: // '\001'
                delay = randomInt(4000);
                break;

            case 4: // '\004'
                delay = randomInt(500);
                break;
        }
        return delay;
    }

    /**
     * True on the cursor cell or on any of its four orthogonal neighbours.
     */
    private boolean isAdjacentToTarget(int x, int y)
    {
        if (x == cursorPos[0] && y == cursorPos[1])
        {
            return true;
        }
        if (x + 1 == cursorPos[0] && y == cursorPos[1])
        {
            return true;
        }
        if (x - 1 == cursorPos[0] && y == cursorPos[1])
        {
            return true;
        }
        if (x == cursorPos[0] && y + 1 == cursorPos[1])
        {
            return true;
        }
        return x == cursorPos[0] && y - 1 == cursorPos[1];
    }

    /**
     * Up to 10 random tries for a free neighbour cell. If all of them fail, the last pick is
     * returned and moveEntity then refuses it. Directions: 0 is down (+y), 1 left (-x), 2 up (-y)
     * and 3 right (+x).
     */
    private int chooseDirection(int entity)
    {
        int direction = 2;
        for (int k = 0; k < 10; k++)
        {
            int x = animOffsetX[entity];
            int y = animOffsetY[entity];
            direction = randomInt(4);
            if (direction == 2)
            {
                y--;
            }
            if (direction == 0)
            {
                y++;
            }
            if (direction == 1)
            {
                x--;
            }
            if (direction == 3)
            {
                x++;
            }
            if (canStep(x, y, entity))
            {
                break;
            }
        }

        return direction;
    }

    private boolean moveEntity(int entity, int direction, int delay)
    {
        switch (direction)
        {
            case 0: // '\0'
                cellPhases[entity] = 0;
                cellSteps[entity] = 1;
                break;

            case 1: // '\001'
                cellPhases[entity] = -1;
                cellSteps[entity] = 0;
                break;

            case 2: // '\002'
                cellPhases[entity] = 0;
                cellSteps[entity] = -1;
                break;

            case 3: // '\003'
                cellPhases[entity] = 1;
                cellSteps[entity] = 0;
                break;
        }
        cellFlags[entity] = animOffsetX[entity];
        cellGroups[entity] = animOffsetY[entity];
        destX[entity] = animOffsetX[entity] + cellPhases[entity];
        cellStates[entity] = animOffsetY[entity] + cellSteps[entity];
        // canStep is checked before the edge tests, so it also receives off-map cells. At an edge
        // the move is refused and the entity goes back to 100, whereas tryMove wraps to the
        // opposite side.
        if (!canStep(destX[entity], cellStates[entity], entity))
        {
            entityStates[entity] = 100;
            return false;
        }
        if (destX[entity] < 0)
        {
            destX[entity] = mapWidth - 1;
            entityStates[entity] = 100;
            return false;
        }
        if (mapWidth <= destX[entity])
        {
            destX[entity] = 0;
            entityStates[entity] = 100;
            return false;
        }
        if (cellStates[entity] < 0)
        {
            cellStates[entity] = mapHeight - 1;
            entityStates[entity] = 100;
            return false;
        }
        if (mapHeight <= cellStates[entity])
        {
            cellStates[entity] = 0;
            entityStates[entity] = 100;
            return false;
        }
        delays[entity] = delay;
        enemyTimer[entity] += delays[entity];
        return true;
    }

    /**
     * Sets the facing from the step direction using the same codes as the movement directions: 0
     * down, 1 left, 2 up, 3 right.
     */
    private void updateFacing(int entity)
    {
        if (cellPhases[entity] == 1)
        {
            boundsW[entity] = 3;
        }
        if (cellPhases[entity] == -1)
        {
            boundsW[entity] = 1;
        }
        if (cellSteps[entity] == 1)
        {
            boundsW[entity] = 0;
        }
        if (cellSteps[entity] == -1)
        {
            boundsW[entity] = 2;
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
    private int findEntityAt(int x, int y)
    {
        for (int k = 0; k < entityTotal; k++)
        {
            if (x == animOffsetX[k] && y == animOffsetY[k] && entityStates[k] != 0)
            {
                return k;
            }
        }

        return -1;
    }

    private void markAction(int entity, int action)
    {
        if (entityStates[entity] == 0)
        {
            return;
        }
        switch (action)
        {
            // Selected only if the entity's sprite has sample data.
            case 1: // '\001'
                if (sampleData[entitySpriteIds[entity]] == null || sampleData[entitySpriteIds[entity]].length < 1)
                {
                    return;
                }
                activeSlot = entity;
                break;

            case 2: // '\002'
                // A forced move needs counts2 of at least 6 when maxMoveDelay is above 4, and at
                // least 8 otherwise.
                if (4 < maxMoveDelay)
                {
                    if (counts2[entity] < 6)
                    {
                        return;
                    }
                } else
                {
                    if (counts2[entity] < 8)
                    {
                        return;
                    }
                }
                // An idle entity starts a forced move. A moving one only speeds up, unless it is
                // heading next to the cursor.
                if (entityStates[entity] == 110 || entityStates[entity] == 100)
                {
                    entityStates[entity] = 300;
                    break;
                }
                if (entityStates[entity] == 200)
                {
                    if (isAdjacentToTarget(destX[entity], cellStates[entity]))
                    {
                        return;
                    }
                    // The faster step is taken only when the current offset is a multiple of it,
                    // so the offset keeps moving in whole steps of the new size. Example: with
                    // maxMoveDelay 8, an offset of 8 becomes 16 on the next tick.
                    if (enemyTimer[entity] % maxMoveDelay == 0)
                    {
                        delays[entity] = maxMoveDelay;
                        break;
                    }
                    if (enemyTimer[entity] % 4 == 0)
                    {
                        delays[entity] = 4;
                    }
                }
                break;
        }
    }

    private void drawEntity(Graphics g, int entity)
    {
        // Places the cursor cell at screen (112, 160). The `* 16 / 16` cancels out. Example:
        // cursorPos (10, 5) with moveProgress 0 gives originX = -48, so an entity at x 10 is drawn at
        // 112.
        int originX = 112 - (cursorPos[0] * 16 - moveProgress * cameraTileX * 16 / 16);
        int originY = 160 - (cursorPos[1] * 16 - moveProgress * cameraTileY * 16 / 16);
        int frameRow = 0;
        if (!isOnScreen(entity))
        {
            return;
        }
        switch (closeDoor[entity])
        {
            case 14: // '\016'
                // Type 14 uses its facing only when flag 36 is set, otherwise row 4. Type 19 maps
                // facing 0 and 1 to rows 0 and 2, and every other facing to row 0.
                frameRow = GameState.playerData.unlocked[36] ? boundsW[entity] : 4;
                break;

            case 19: // '\023'
                switch (boundsW[entity])
                {
                    case 0: // '\0'
                        frameRow = 0;
                        break;

                    case 1: // '\001'
                        frameRow = 2;
                        break;
                }
                break;

            default:
                switch (boundsW[entity])
                {
                    case 0: // '\0'
                        frameRow = 0;
                        break;

                    case 1: // '\001'
                        frameRow = 1;
                        break;

                    case 2: // '\002'
                        frameRow = 2;
                        break;

                    case 3: // '\003'
                        frameRow = 3;
                        break;
                }
                break;
        }
        int stepX = cellPhases[entity] * enemyTimer[entity] * 16 / 16;
        int stepY = cellSteps[entity] * enemyTimer[entity] * 16 / 16;
        // The panel is shared by every entity of this type, so the frame is set just for this draw
        // and then cleared to -1.
        GameState.statusPanels[closeDoor[entity]].paletteIndex = disableEffects[entity];
        // The sprite is drawn 6 px above its cell.
        GameState.statusPanels[closeDoor[entity]].drawAnimFrame(g, frameRow, cellColors[entity], originX + animOffsetX[entity] * 16 + stepX, originY + animOffsetY[entity] * 16 + stepY - 6);
        GameState.statusPanels[closeDoor[entity]].paletteIndex = -1;
    }

    private boolean isOnScreen(int entity)
    {
        if (entityStates[entity] == 0)
        {
            return false;
        }
        // The visible window spans columns cursor-8 to cursor+9 and rows cursor-11 to cursor+11.
        // The divisions are exact because every term is a multiple of 16. Example: cursor x 10
        // gives columns 2 to 19.
        int leftCol = (cursorPos[0] * 16 - 112) / 16 - 1;
        int rightCol = (cursorPos[0] * 16 + 128) / 16 + 1;
        int topRow = (cursorPos[1] * 16 - 160) / 16 - 1;
        int bottomRow = (cursorPos[1] * 16 + 160) / 16 + 1;
        if (closeDoor[entity] < 0)
        {
            return false;
        }
        if (animOffsetX[entity] < leftCol || animOffsetX[entity] > rightCol)
        {
            return false;
        }
        if (animOffsetY[entity] < topRow || animOffsetY[entity] > bottomRow)
        {
            return false;
        }
        // View mode 1 shows only entities with active set and mode 0 only those without it; any
        // other mode shows both.
        if (GameState.playerData.dayCount == 1 && !active[entity])
        {
            return false;
        }
        return GameState.playerData.dayCount != 0 || !active[entity];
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

    private void drawCursor(final Graphics g) {
        if (isBusy3()) {
            drawStatus2(g);
            return;
        }
        if (isState(6)) {
            g.setClip(112, 160, 16, 16);
            // The integer division picks frame 0 for moveProgress 0–7 and frame 1 for 8–15.
            final int frame = moveProgress * 2 / 16;
            panelCache[playerData.units[0].y].drawAnimFrame(g, cursorPos[2], frame, 112, 160 + ammoCount);
            g.setClip(0, 0, 240, 320);
            return;
        }
        if (!gameOver) {
            return;
        }
        if (playerData.lastEvent >= 2) {
            return;
        }
        // When both the player tile and the cursor tile fall in these ranges, the 12-pixel-high
        // clip cuts off the bottom 4 rows of the 16-pixel sprite.
        if (playerData.stageKind == 0 && getTileByte(playerData.position[0], playerData.position[1]) >= 15 && getTileByte(playerData.position[0], playerData.position[1]) <= 20
                && getTileByte(cursorX, cursorY) >= 15 && getTileByte(cursorX, cursorY) <= 23) {
            g.setClip(112, 154, 16, 12);
        }
        if (playerData.lastEvent == 1) {
            int direction = cursorPos[2];
            if (moveProgress != 0) {
                // Adding 4 while moveProgress is non-zero selects the second set of four direction
                // rows.
                direction += 4;
            }

            if (isBusy()) {
                cursorSprite.drawAnimFrame(g, direction, 1, 112, 154);
            } else {
                cursorSprite.drawAnimFrame(g, direction, MainCanvas.frameIndex, 112, 154);
            }
        } else {
            final int frame = moveProgress * 2 / 16;
            panelCache[playerData.units[0].y].drawAnimFrame(g, cursorPos[2], frame, 112, 154);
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
        for (int i = 0; i < playerData.units.length; i++) {
            // Members at 0 or below are skipped. Others lose amount but keep at least 1, so
            // draining never empties a member's HP (width). For example, 3 minus 5 gives 1.
            if (0 < playerData.units[i].width) {
                playerData.units[i].width -= amount;
                if (playerData.units[i].width < 1) {
                    playerData.units[i].width = 1;
                }
            }
        }
    }

    private static void drainHp(final int member, final int amount) {
        // Any result below 1 becomes 1, whatever the starting value was.
        playerData.units[member].width -= amount;
        if (playerData.units[member].width < 1) {
            playerData.units[member].width = 1;
        }
    }

    private void updateSlotStates(final int eventBit) {
        for (int i = 0; i < 4; i++) {
            // Bit 2 outranks bit 1. Frame 41 replaces only the plain frame 30, so a member with
            // either condition never shows 41.
            if (0 != (playerData.units[i].count & 2)) {
                characterFrames[i] = 42;
            } else if (0 != (playerData.units[i].count & 1)) {
                characterFrames[i] = 32;
            } else {
                characterFrames[i] = 30;
            }
            if (characterFrames[i] == 30 && 0 != (eventBit & playerData.units[i].getSize())) {
                characterFrames[i] = 41;
            }
        }
    }

    private void runStateMachine() {
        if (isBusy3()) {
            return;
        }
        // script commands that finish at once keep the loop running
        do {
            // Only the commands that set dirty3 run another step in the same frame. Everything
            // else waits for the next call.
            dirty3 = false;

            if (drawMarker) {
                processInput();
            }
            try {
                // drawMarker is set before dispatch so that commands which never assign it, and
                // commands that throw, leave it true. Then processInput runs on the next pass.
                drawMarker = true;
                switch (recordTag) {
                    case 0:
                        drawMarker = isTrue();
                        break;
                    case 1:
                        drawMarker = updateMove();
                        break;
                    case 2:
                        drawMarker = addDelay();
                        break;
                    case 4:
                        drawMarker = setDirection();
                        break;
                    case 6:
                        drawMarker = handleSyncState();
                        break;
                    case 7:
                        drawMarker = beginChoice();
                        break;
                    case 8:
                        drawMarker = tickShop();
                        break;
                    case 9:
                        drawMarker = tickIntro2();
                        break;
                    case 10:
                        drawMarker = typeDialog(false);
                        break;
                    case 11:
                        drawMarker = pushVariable();
                        dirty3 = true;
                        break;
                    case 12:
                        drawMarker = applyEdit();
                        dirty3 = true;
                        break;
                    case 13:
                        drawMarker = applyOperator();
                        dirty3 = true;
                        break;
                    case 14:
                        drawMarker = storeCounter();
                        dirty3 = true;
                        break;
                    case 15:
                        drawMarker = storeValue();
                        dirty3 = true;
                        break;
                    case 16:
                        drawMarker = storeSaveLength();
                        dirty3 = true;
                        break;
                    case 18:
                        // Cases 18 and 19 leave drawMarker at true.
                        activateEntity(readUnsignedByte());
                        dirty3 = true;
                        break;
                    case 19:
                        removeEntity(readUnsignedByte());
                        dirty3 = true;
                        break;
                    case 20:
                        drawMarker = applyMove();
                        dirty3 = true;
                        break;
                    case 21:
                        drawMarker = applyMoveTo();
                        dirty3 = true;
                        break;
                    case 22:
                        drawMarker = runStateMachine2();
                        break;
                    case 23:
                        drawMarker = handleRoll();
                        break;
                    case 24:
                        drawMarker = handleTurn();
                        break;
                    case 25:
                        loadMapPanel(14);
                        canSwim = true;
                        drawMarker = true;
                        break;
                    case 26:
                        drawMarker = updateTalk();
                        break;
                    case 27:
                        drawMarker = updateShout();
                        break;
                    case 28:
                        drawMarker = updateFlash();
                        break;
                    case 29:
                        drawMarker = updateItemGet();
                        break;
                    case 30:
                        drawMarker = updateBattleStart();
                        break;
                    case 31:
                        drawMarker = waitCounter();
                        break;
                    case 34:
                        drawMarker = typeDialog(true);
                        break;
                    default:
                        // Any state without a handler falls back to idle.
                        recordTag = 0;
                        drawMarker = true;
                        break;
                }
            } catch (Exception ex) {
            }
        } while (dirty3);
    }

    private void processInput() {
        if (hasData()) {
            if (advanceRecord()) {
                return;
            }
            // Badges are restored only when currentAnim is outside 0–3 and nothing is busy.
            // suppressBadges skips a single restore and then clears itself.
            if ((0 > currentAnim || currentAnim > 3) && active2 && !isBusy() && (!playerData.unlocked[27] || playerData.units[0].calls >= 6)) {
                if (suppressBadges) {
                    suppressBadges = false;
                } else {
                    setBars(-1, 136);
                }
            }
            // The finished script buffer is dropped here, which is why hasData is checked first.
            dataBuf = null;
        }
        if (!active2) {
            updateIntro();
            return;
        }
        if (playerData.unlocked[40] && !playerData.unlocked[25]) {
            loadData(sampleData[9]);
            return;
        }
        if (playerData.unlocked[42] && !playerData.unlocked[22]) {
            playerData.unlocked[22] = true;
            loadData(sampleData[5]);
            return;
        }
        if (playerData.unlocked[41] && !playerData.unlocked[39]) {
            switch (playerData.stageKind) {
                case 9:
                    if (35 < cursorPos[0] && cursorPos[0] < 51 && 3 < cursorPos[1] && cursorPos[1] < 19) {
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
            playerData.unlocked[39] = true;
            return;
        }
        if (playerData.unlocked[44] && !playerData.unlocked[26]) {
            MainCanvas.vibrate(66);
            loadData(sampleData[34]);
            return;
        }
        // The calls < 6 check combined with adding 6 makes this block run once. On the next pass
        // every member already has calls 6 or more.
        if (playerData.unlocked[27] && playerData.units[0].calls < 6) {
            for (int i = 0; i < 4; i++) {
                playerData.units[i].calls += 6;
            }
            TileInfo party[] = playerData.units;
            Resources.open("ch", 48, RANGE_ITEM);
            for (int member = 0; member < party.length; member++) {
                System.gc();
                short size = party[member].calls;
                party[member].x = 0 + member;
                party[member].y = 4 + member;
                // Each member uses four consecutive panel slots starting at size*4. For example,
                // size 6 loads panels 24 and 25 into slot member, and panels 26 and 27 into slot 4+member.
                loadPanel(party[member].x, 0 + size * 4, 1 + size * 4);
                loadPanel(party[member].y, 2 + size * 4, 3 + size * 4);
            }
            // This closes the text bracket opened by Resources.open before any later loads happen.
            Resources.close();
            setDataTable(6);
            return;
        }
        if (blocked) {
            // Values are popped in the reverse of the order they were pushed. lastAction comes off
            // first, so it must have been pushed last.
            lastAction = popHistory();
            animationData[4][4] = (byte) popHistory();
            animationData[4][3] = (byte) popHistory();
            animationData[4][2] = (byte) popHistory();
            setDataTable(4);
            return;
        }
        if (canSwim) {
            setDataTable(5);
            return;
        }
        if (0 <= activeSlot) {
            switch (selectedAction) {
                default:
                    return;

                case 0:
                    // The entity is turned to face the opposite way from the player: directions
                    // 0↔2 and 1↔3.
                    switch (cursorPos[2]) {
                        default:
                            break;

                        case 0:
                            boundsW[activeSlot] = 2;
                            break;

                        case 1:
                            boundsW[activeSlot] = 3;
                            break;

                        case 2:
                            boundsW[activeSlot] = 0;
                            break;

                        case 3:
                            boundsW[activeSlot] = 1;
                            break;
                    }
                    setBars(-1, -1);
                    // This is the first pass, which faces the entity and starts its script. On the
                    // next pass with selectedAction 1, the saved value from boundsH is restored only when
                    // cooldowns is below 1. Then the selection is cleared.
                    loadData(sampleData[entitySpriteIds[activeSlot]]);
                    selectedAction = 1;
                    break;

                case 1:
                    if (cooldowns[activeSlot] < 1) {
                        boundsW[activeSlot] = boundsH[activeSlot];
                    }
                    activeSlot = -1;
                    selectedAction = 0;
                    break;
            }
            return;
        }
        if (canMove) {
            if (canJump) {
                canJump = false;
                if (currentLevel == 3 && getTileByte(cursorPos[0], cursorPos[1]) == 21) {
                    handleKey(1, 12);
                    tryEnterState(6);
                    return;
                }
            }
            canMove = false;
            try {
                if (playerData.unlocked[34] && !playerData.unlocked[35] && playerData.stageKind == 0 && playerData.position[0] == 153 && playerData.position[1] == 147) {
                    frameTimer = -2;
                    targetScroll = 12;
                    recordTag = 0;
                    return;
                }
            } catch (Exception exception) { }
            for (int i = 0; i < blockedX.length; i++) {
                // Tile events do not fire while state is 3.
                if (cursorPos[0] == blockedX[i] && cursorPos[1] == blockedY[i] && playerData.lastEvent != 3) {
                    loadData(sampleData[entityNames[i]]);
                    return;
                }
            }
            boolean damaged = false;
            if (playerData.lastEvent == 0) {
                for (int k = 0; k < playerData.units.length; k++) {
                    if ((playerData.units[k].count & 4) != 0) {
                        // Members with condition bit 4 lose 1 each step while state is 0, but
                        // never drop below 1.
                        drainHp(k, 1);
                        goldAmount = 2;
                        damaged = true;
                    }
                }
            }
            if (checkFieldTile()) {
                drainAllHp(1);
                damaged = true;
            }
            if (damaged) {
                handleKey(1, 6);
                tryEnterState(8);
            }
            // The encounter roll happens even on a step that caused damage.
            if (rollEncounter()) {
                setBars(-1, -1);
                targetScroll = 3;
                recordTag = 0;
                return;
            }
        }

        if (playerData.stageKind == 0) {
            System.currentTimeMillis();
            if (MainCanvas.isKeyHeld(1L, 1L)) {
                targetScroll = 14;
                return;
            }
        }
        // Values of 5 and up mean an animation is stepping. Input is ignored until isDone
        // reports the end.
        if (columnCount >= 5) {
            setBars(-2, -2);
            if (bigSprite.isDone(columnCount, drawOrder2 + 1)) {
                drawOrder2 = 0;
                setBars(-1, 136);
                switch (columnCount) {
                    default:
                        break;
                    case 6:
                        handleKey(0, lastRoll);
                        playerData.lastEvent = 0;
                        columnCount = 4;
                        break;

                    // Animations 5 and 7 end in columnCount 0. From then on each frame copies
                    // cursorPos into playerData.position.
                    case 5:
                    case 7:
                        columnCount = 0;
                        break;
                }
            }
            return;
        }
        if (columnCount == 0) {
            playerData.position[0] = cursorPos[0];
            playerData.position[1] = cursorPos[1];
        }
        if (MainCanvas.isKeyPressed(16416L, 16416L)) {
            if (playerData.lastEvent == 3) {
                byte tile;
                // Only tile 0 or tiles 10–14 lead to animation 6. Animation 6 restores state 0
                // when it finishes. Any other tile plays 7, and the state stays 3.
                if ((tile = getTileByte(cursorPos[0], cursorPos[1])) == 0 || 10 <= tile && tile <= 14) {
                    playerData.position[0] = cursorPos[0];
                    playerData.position[1] = cursorPos[1];
                    playerData.position[2] = cursorPos[2];
                    // From here on, cursorPos and playerData.position are the same array, so
                    // moving one moves the other.
                    cursorPos = playerData.position;
                    columnCount = 6;
                } else {
                    columnCount = 7;
                }
                drawOrder2 = 0;
                return;
            }
            if (isAtStairs(playerData.position[0], playerData.position[1])) {
                // cursorPos now shares the tints array, so setting the direction below
                // also writes tints[2].
                cursorPos = playerData.tints;
                cursorPos[2] = 0;
                playerData.lastEvent = 3;
                columnCount = 5;
                drawOrder2 = 0;
                tickDelay();
                return;
            }
        }
        if (!chasing && MainCanvas.isKeyPressed(16416L, 16416L)) {
            chasing = true;
            dirty2 = true;
            animating = true;
            hasPath = true;
        }
        if (chasing) {
            // examine the tile in front of the player, wrapping around the map edges
            int frontX = cursorPos[0];
            int frontY = cursorPos[1];
            if (cursorPos[2] == 0)
                frontY++;
            if (cursorPos[2] == 2)
                frontY--;
            if (cursorPos[2] == 1)
                frontX--;
            if (cursorPos[2] == 3)
                frontX++;
            // Wrapping adds or subtracts one map width or height, which is enough because the step
            // is a single tile. For example, with a width of 64, x=64 becomes 0 and x=-1 becomes
            // 63.
            if (mapWidth - 1 < frontX)
                frontX -= mapWidth;
            else if (frontX < 0)
                frontX += mapWidth;
            if (mapHeight - 1 < frontY)
                frontY -= mapHeight;
            else if (frontY < 0)
                frontY += mapHeight;
            int found;
            // Only one check fires per frame, in the order entity, item, tile. Each flag keeps its
            // check from repeating while chasing stays set.
            if (dirty2 && (found = findEntityAt(frontX, frontY)) != -1) {
                markAction(found, 1);
                dirty2 = false;
                // Finding an entity also cancels the tile check but leaves the item check pending.
                hasPath = false;
                return;
            }
            if (animating && (found = findTile(frontX, frontY)) != -1) {
                useItem(found);
                animating = false;
                return;
            }
            if (hasPath && getTileByte(frontX, frontY) == 80 && currentLevel == 1) {
                setDataTable(9);
                hasPath = false;
                return;
            }
            // Once no check matches, the examine sequence ends until the button is pressed again.
            chasing = false;
        }
        if (MainCanvas.isKeyPressed(1024L, 1024L)) {
            return;
        }
        if (!isBusy()) {
            if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                targetScroll = 7;
                return;
            }
            if (MainCanvas.isKeyHeld(131076L, 131136L)) {
                setDataTable(0);
                return;
            }
            if (MainCanvas.isKeyHeld(262400L, 262160L)) {
                setDataTable(1);
                return;
            }
            if (MainCanvas.isKeyHeld(32784L, 32772L)) {
                setDataTable(3);
                return;
            }
            if (MainCanvas.isKeyHeld(65600L, 65792L)) {
                setDataTable(2);
                return;
            }
        }
        // Reaching here with no input leaves the state machine idle.
        recordTag = 0;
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
        bonus = dataBuf.length;
        return true;
    }

    // Pushes either a literal or a game variable chosen by the script
    private boolean pushVariable() {
        int row = 0;
        int col = 0;
        int index = 0;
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
                pushValue(playerData.itemSlots[row][col]);
                break;

            case 2:
                index = readUnsignedByte();
                pushValue(playerData.accessorySlots[index]);
                break;

            case 3:
                pushValue(playerData.locationId);
                break;

            case 4:
                pushValue(playerData.gold);
                break;

            case 5:
                pushValue(playerData.playSeconds);
                break;

            case 6:
                pushValue(playerData.wins);
                break;

            case 7:
                index = readUnsignedByte();
                pushValue(playerData.position[index]);
                break;

            case 8:
                pushValue(playerData.stageKind);
                break;

            case 9:
                index = readUnsignedByte();
                pushValue(playerData.shades[index]);
                break;

            case 10:
                pushValue(cursorPos[2]);
                break;

            case 11:
                index = readUnsignedByte();
                pushValue(playerData.palette[index]);
                break;

            case 12:
                index = readUnsignedByte();
                pushValue(playerData.tints[index]);
                break;

            case 13:
                pushValue(playerData.lastEvent);
                break;

            case 14:
                index = readUnsignedByte();
                // Flags are pushed as 1 or 0 so the comparison operators can test them against
                // literals.
                pushValue(playerData.unlocked[index] ? 1 : 0);
                break;

            case 15:
                index = readUnsignedByte();
                pushValue(playerData.cleared[index] ? 1 : 0);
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
                // swallows it, and because dirty3 was not yet set, the command loop stops for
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

    // Pops a value and writes it into the game-state slot chosen by the script.
    private boolean applyEdit() {
        int value = popValue();
        int index = 0;
        // An unknown slot code still consumes the popped value and returns true. Index bytes are 0
        // to 255 and are not range-checked here.
        switch (readUnsignedByte()) {
            case 1:
                index = readUnsignedByte();
                GameState.playerData.itemSlots[index][readUnsignedByte()] = (short) value;
                break;
            case 2:
                index = readUnsignedByte();
                GameState.playerData.accessorySlots[index] = (short) value;
                break;
            case 3:
                // Truncated to a signed byte first, so 200 is stored as -56.
                GameState.playerData.locationId = (short) ((byte) value);
                break;
            case 4:
                GameState.playerData.gold = value;
                break;
            case 5:
                GameState.playerData.playSeconds = value;
                break;
            case 6:
                GameState.playerData.wins = value;
                break;
            case 7:
                index = readUnsignedByte();
                GameState.playerData.position[index] = value;
                break;
            case 8:
                GameState.playerData.stageKind = (short) value;
                break;
            case 9:
                index = readUnsignedByte();
                GameState.playerData.shades[index] = value;
                break;
            case 10:
                cursorPos[2] = (short) value;
                break;
            case 11:
                index = readUnsignedByte();
                GameState.playerData.palette[index] = value;
                break;
            case 12:
                index = readUnsignedByte();
                GameState.playerData.tints[index] = value;
                break;
            case 13:
                GameState.playerData.lastEvent = (short) value;
                break;
            case 14:
                index = readUnsignedByte();
                GameState.playerData.unlocked[index] = value != 0;
                // Writing flags 45 to 48 also marks a door as opened.
                if (index >= 45 && index <= 48) {
                    this.doorOpened = true;
                }
                break;
            case 15:
                index = readUnsignedByte();
                GameState.playerData.cleared[index] = value != 0;
                break;
            case 16:
                index = readUnsignedByte();
                int y = readUnsignedByte();
                setTileByte(index, y, (byte) value);
                flashCell(index, y);
                break;
        }
        return true;
    }

    private boolean pushValue(int value) {
        // The stack holds 100 values in scoreHistory, and cursorIndex -1 means empty. A push onto
        // a full stack is dropped and returns false.
        if (99 <= this.cursorIndex) {
            return false;
        }
        this.cursorIndex++;
        this.scoreHistory[this.cursorIndex] = value;
        return true;
    }

    private int popValue() {
        // Popping an empty stack yields 0.
        if (this.cursorIndex < 0) {
            return 0;
        }
        int value = this.scoreHistory[this.cursorIndex];
        this.cursorIndex--;
        return value;
    }

    private static boolean isTrue() {
        return true;
    }

    // Moves the cursor one tile in the direction read from the script, animating over several frames.
    private boolean updateMove() {
        boolean done = false;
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
                confirmTarget(this.cursorX, this.cursorY);
                this.maxMoveDelay = 4;
                if (GameState.playerData.lastEvent == 3) {
                    this.maxMoveDelay = 16;
                }
                if (GameState.playerData.lastEvent == 2) {
                    this.maxMoveDelay = 8;
                }
                if (isOptionOn() && GameState.playerData.stageKind != 0) {
                    this.maxMoveDelay = 8;
                }
                // maxMoveDelay is both the pixels added per frame and the step time, since a step
                // is 16 pixels: 4 gives 4 frames, 8 gives 2, 16 gives 1. hudAlpha holds that
                // frame count.
                this.hudBlink = (this.maxMoveDelay * 16) / 16;
                this.hudAlpha = 16 / this.maxMoveDelay;
                this.lastX = cursorPos[0];
                this.lastY = cursorPos[1];
                // A blocked step ends at once and returns true with no movement. Target is reset
                // to the current tile so drawing and later checks see no pending step.
                if (!isPathClear(this.cursorX, this.cursorY)) {
                    this.cursorY = cursorPos[1];
                    this.cursorX = cursorPos[0];
                    this.moveProgress = 0;
                    this.hudAlpha = 0;
                    done = true;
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
                    GameState.playerData.wins++;
                    // The step counter is capped at 999999999 so it never overflows an int.
                    if (GameState.playerData.wins > 999999999) {
                        GameState.playerData.wins = 999999999;
                    }
                    cursorPos[0] = (short) this.cursorX;
                    cursorPos[1] = (short) this.cursorY;
                    this.moveProgress = 0;
                    this.canMove = true;
                    this.canJump = true;
                    done = true;
                    if (isDoor(cursorPos[0], cursorPos[1])) {
                        raiseLevel();
                    }
                    if (isOnTrapTile(cursorPos[0], cursorPos[1])) {
                        syncCursor();
                    }
                    GameState.playerData.locationId = (short) getTileByte(cursorPos[0], cursorPos[1]);
                    break;
                }
        }
        return done;
    }

    private void updateDoor2() {
        if (!cachedBg) {
            return;
        }
        // Stepping onto tile 13 or 14 moves to layer 1. A 13 or 14 tile directly above the target
        // moves back to layer 0, wrapping at the top row.
        if ((getTileByte(this.cursorX, this.cursorY) == 13 || getTileByte(this.cursorX, this.cursorY) == 14) && GameState.playerData.dayCount == 0) {
            GameState.playerData.dayCount = 1;
            setBusy();
            cursorPos[0] = this.cursorX;
            cursorPos[1] = this.cursorY;
        }
        int aboveY = this.cursorY - 1;
        if (aboveY < 0) {
            aboveY = this.mapHeight - 1;
        }
        if ((getTileByte(this.cursorX, aboveY) == 13 || getTileByte(this.cursorX, aboveY) == 14) && GameState.playerData.dayCount == 1) {
            GameState.playerData.dayCount = 0;
            setBusy();
        }
    }

    private void updateDoor() {
        if (GameState.playerData.stageKind == 0) {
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
        if (GameState.playerData.stageKind == 0) {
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
    private boolean isPathClear(int x, int y) {
        if (!isTileAllowed(x, y)) {
            return false;
        }
        for (int entity = 0; entity < this.entityTotal; entity++) {
            boolean counted = false;
            if (this.entityStates[entity] != 0) {
                if (x == this.cellFlags[entity] && y == this.cellGroups[entity]) {
                    // counts2 is raised by 2 at most once per entity per call; counted records whether
                    // this call already counted it.
                    int[] bumps = this.counts2;
                    bumps[entity] = bumps[entity] + 2;
                    counted = true;
                    if (this.delays[entity] != 0
                            && (16 - this.enemyTimer[entity]) / this.delays[entity] <= (16 - this.moveProgress) / this.maxMoveDelay) {
                        continue;
                    }
                }
                if (x == this.animOffsetX[entity] && y == this.animOffsetY[entity]) {
                    if (!counted) {
                        int[] bumps = this.counts2;
                        bumps[entity] = bumps[entity] + 2;
                        counted = true;
                    }
                    if (this.cooldowns[entity] < 1) {
                        return false;
                    }
                    // Movers with delay 0 or 1 are always marked. The player passes only when its
                    // own per-frame step is no larger than that delay.
                    if (this.delays[entity] == 0) {
                        markAction(entity, 2);
                        if (this.maxMoveDelay <= this.delays[entity]) {
                            return true;
                        }
                        return false;
                    } else if (15 < 16 / this.delays[entity]) {
                        markAction(entity, 2);
                        if (this.maxMoveDelay <= this.delays[entity]) {
                            return true;
                        }
                        return false;
                    }
                }
                // Standing on this entity's other position always blocks and marks it.
                if (x != this.destX[entity] || y != this.cellStates[entity]) {
                    continue;
                } else {
                    if (!counted) {
                        int[] bumps = this.counts2;
                        bumps[entity] = bumps[entity] + 2;
                    }
                    markAction(entity, 2);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canStep(int x, int y, int movingEntity) {
        if (!isTileAllowed(x, y)) {
            return false;
        }
        if (cursorPos[0] == x && cursorPos[1] == y) {
            return false;
        }
        if (this.cursorX == x && this.cursorY == y) {
            return false;
        }
        for (int other = 0; other < this.entityTotal; other++) {
            // movingEntity is the one being moved, so its own positions do not block it.
            if (!(this.entityStates[other] == 0 || other == movingEntity)) {
                if (x == this.animOffsetX[other] && y == this.animOffsetY[other]) {
                    return false;
                }
                if (x == this.destX[other] && y == this.cellStates[other]) {
                    return false;
                }
            }
        }
        // Tiles 13 and 14 and every listed blocked cell refuse the step. blockedY must be at least
        // as long as blockedX.
        if (!(getTileByte(x, y) == 13 || getTileByte(x, y) == 14)) {
            for (int cell = 0; cell < this.blockedX.length; cell++) {
                if (x == this.blockedX[cell] && y == this.blockedY[cell]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isTileAllowed(int x, int y) {
        // These maps each have one tile that is always walkable, whatever the travel mode.
        switch (GameState.playerData.stageKind) {
            case 0:
                if (getTileByte(x, y) == 103) {
                    return true;
                }
                break;
            case 10:
                if (getTileByte(x, y) == 60) {
                    return true;
                }
                break;
            case 18:
                if (getTileByte(x, y) == 42) {
                    return true;
                }
                break;
        }
        // Modes 0 and 1 share the same rule. Mode 2 allows tiles 61..65 and 5..9, plus 57 when
        // flag 43 is set. Any other mode allows everything.
        if (GameState.playerData.lastEvent <= 1) {
            if (getTileByte(x, y) < this.scrollLimit) {
                return true;
            }
            if (isOnTrapTile(x, y)) {
                return true;
            }
        } else if (GameState.playerData.lastEvent != 2) {
            return true;
        } else {
            if ((61 <= getTileByte(x, y) && getTileByte(x, y) <= 65) || ((5 <= getTileByte(x, y) && getTileByte(x, y) <= 9) || (GameState.playerData.unlocked[43] && getTileByte(x, y) == 57))) {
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
                super.targetScroll = 3;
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
        byte direction = readByte();
        cursorPos[2] = direction;
        this.lastDir = direction;
        return true;
    }

    private boolean addDelay() {
        byte count = readByte();
        // The count is a signed byte, so it ranges from 1 to 127, giving a pause of 66 to 8382.
        if (count < 1) {
            count = 1;
        }
        MainCanvas.vibrate(66 * count);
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
                GameState.setBars(-1, -1);
                this.dialogState = 1;
                return false;
            case 1:
                if (!isBusy()) {
                    this.dialogState = 2;
                }
                return false;
            case 2:
                int newX;
                int newYOrFacing;
                int mapId = readByte();
                int targetX = readUnsignedByte();
                int targetY = readUnsignedByte();
                int facing = readUnsignedByte();
                if (mapId == 0) {
                    resetHistory();
                } else if (!(this.blocked || GameState.playerData.stageKind == mapId)) {
                    pushHistory(GameState.playerData.stageKind);
                    pushHistory((short) cursorPos[0]);
                    pushHistory((short) cursorPos[1]);
                    pushHistory(GameState.playerData.dayCount);
                }
                // The new map must be loaded before the modulo below, because mapWidth and
                // mapHeight then belong to the destination.
                loadMap(mapId, false);
                // Only the triple (map 0, x 0, y 0) keeps the position that loadMap chose. Any
                // other coordinates are wrapped into the new map.
                if (!(mapId == 0 && targetX == 0 && targetY == 0)) {
                    newX = targetX % this.mapWidth;
                    newYOrFacing = targetY % this.mapHeight;
                    cursorPos[0] = (short) newX;
                    cursorPos[1] = (short) newYOrFacing;
                }
                newYOrFacing = (cursorPos[2] = facing);
                this.lastDir = newYOrFacing;
                placePlayer();
                boolean scrollX = GameState.playerData.stageKind == 0 || GameState.playerData.stageKind == 17 || GameState.playerData.stageKind == 62;
                resetView(scrollX, GameState.playerData.stageKind == 0 || GameState.playerData.stageKind == 62);
                flushSave();
                startIntro();
                // These flags apply to one warp only and are cleared once it completes.
                this.blocked = false;
                this.canSwim = false;
                this.active2 = false;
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

    private boolean typeDialog(boolean alternateBank) {
        switch (this.dialogState) {
            case 0:
                if (isBusy()) {
                    return false;
                }
                GameState.setBars(135, -1);
                this.dialogIndex = readUnsignedShort();
                if (alternateBank) {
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
                // The box height is 10 + 4 * lineHeight. With lineHeight 12 it is 58, grown 9
                // pixels per frame and clamped on the frame after passing it. When a new page
                // re-enters case 1 the box is already full, so it skips straight to typing.
                if (this.fadeStep2 < 10 + (4 * MainCanvas.lineHeight)) {
                    this.fadeStep2 += (10 + (4 * MainCanvas.lineHeight)) / 6;
                } else {
                    this.fadeStep2 = 10 + (4 * MainCanvas.lineHeight);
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
                if (GameState.optionValues[0] == 1 || MainCanvas.isKeyPressed(20512L, 20512L)) {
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
                if (MainCanvas.isKeyPressed(20512L, 20512L)) {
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
                    this.fadeStep2 -= (10 + (4 * MainCanvas.lineHeight)) / 6;
                    return false;
                }
                this.dialogState = 5;
                this.displayPhase = 5;
                GameState.setBars(-2, -2);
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
                drawFrame(graphics, 0, ((10 + (4 * MainCanvas.lineHeight)) / 2) - (this.fadeStep2 / 2), 240, this.fadeStep2);
            case 0:
                return;
            case 2:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * MainCanvas.lineHeight));
                int i = 0;
                while (i < this.segmentIndex) {
                    // Anchor 6 is LEFT|VCENTER, so each line is centred on 5 + i * lineHeight +
                    // lineHeight / 2.
                    drawTextLegacy(graphics, this.dialogTable[this.lineIndex][i], 5, (5 + (i * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
                    i++;
                }
                drawTextLegacy(graphics, this.dialogTable[this.lineIndex][this.segmentIndex].substring(0, this.charIndex2), 5, (5 + (this.segmentIndex * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
                return;
            case 3:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * MainCanvas.lineHeight));
                for (int line = 0; line < 4; line++) {
                    drawTextLegacy(graphics, this.dialogTable[this.lineIndex][line], 5, (5 + (line * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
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
        if (GameState.playerData.stageKind == 0 && GameState.playerData.unlocked[26]) {
            return true;
        }
        return false;
    }

    private boolean isAtStairs(int x, int y) {
        if (!hasFlag26() || x != GameState.playerData.tints[0] || y != GameState.playerData.tints[1]) {
            return false;
        }
        return true;
    }

    private void paintWorld(Graphics graphics) {
        updateScroll();
        drawMap(graphics);
    }

    private void setBusy() {
        this.busy = true;
    }

    // Redraws a single cell when it lies inside the visible tile window.
    private void flashCell(int x, int y) {
        if (this.busy) {
            return;
        }
        // The visible window is 16 columns from bonusTimer by 21 rows from enemyKills. Cells
        // outside it are not redrawn, and nothing is redrawn while busy is set.
        if (x < bonusTimer || x >= bonusTimer + 16) {
            return;
        }
        if (y >= enemyKills && y < enemyKills + 21) {
            redrawRegion(x, y, 1, 1);
        }
    }

    // Draws one map tile relative to the cursor, wrapping around the map edges.
    private void drawCell(Graphics graphics, int x, int y) {
        int wrappedX = x;
        int wrappedY = y;
        if (this.mapWidth <= wrappedX) {
            wrappedX -= this.mapWidth;
        }
        if (wrappedX < 0) {
            wrappedX += this.mapWidth;
        }
        if (this.mapHeight <= wrappedY) {
            wrappedY -= this.mapHeight;
        }
        if (wrappedY < 0) {
            wrappedY += this.mapHeight;
        }
        // The cursor tile is drawn at pixel (112, 160), shifted by moveProgress along the camera
        // direction. For example, cursor x 10 and tile x 11 give 112 - 160 + 176 = 128.
        int originX = 112 - ((cursorPos[0] * 16) - (this.moveProgress * this.cameraTileX * 16 / 16));
        int originY = 160 - ((cursorPos[1] * 16) - (this.moveProgress * this.cameraTileY * 16 / 16));
        int screenX = originX + x * 16;
        int screenY = originY + y * 16;
        // The pixel positions wrap by the map size in pixels so tiles across the map edge land on
        // screen.
        if (screenX < 0) {
            screenX += this.mapWidth * 16;
        }
        if (this.mapWidth * 16 <= screenX) {
            screenX -= this.mapWidth * 16;
        }
        if (screenY < 0) {
            screenY += this.mapHeight * 16;
        }
        if (this.mapHeight * 16 <= screenY) {
            screenY -= this.mapHeight * 16;
        }
        // The tile sheet holds 16 tiles per row, so tile 37 is read from (80, 32). dayCount
        // picks one of the two sheets.
        graphics.drawRegion(tileImages[GameState.playerData.dayCount], (getTileByte(wrappedX, wrappedY) % 16) * 16, (getTileByte(wrappedX, wrappedY) / 16) * 16, 16, 16, 0, screenX + 0, screenY + 0, 20);
    }

    private void drawMarker(Graphics graphics) {
        if (isAtMarker()) {
            drawCell(graphics, 153, 147);
        }
    }

    private boolean isAtMarker() {
        if (GameState.playerData.stageKind != 0) {
            return false;
        }
        if (!GameState.playerData.unlocked[34]) {
            return false;
        }
        // True only when the fixed cell (153, 147) on map 0 is within 8 tiles of the cursor on
        // both axes.
        if (153 < cursorPos[0] - 8 || 153 > cursorPos[0] + 8 || 147 < cursorPos[1] - 8 || 147 > cursorPos[1] + 8) {
            return false;
        }
        return true;
    }

    private boolean isDoor(int x, int y) {
        if (GameState.playerData.stageKind == 0 && 55 <= getTileByte(x, y) && getTileByte(x, y) <= 60) {
            return true;
        }
        return false;
    }

    private void clearLevelFlag(int x, int y) {
        // Travel mode 1 lasts only while standing on door tiles 55..60 of map 0. Leaving them
        // drops back to mode 0.
        if (GameState.playerData.lastEvent == 1 && !isDoor(x, y)) {
            GameState.playerData.lastEvent = 0;
        }
    }

    private static void raiseLevel() {
        if (GameState.playerData.lastEvent == 0) {
            GameState.playerData.lastEvent = 1;
        }
    }

    private void drawHero(Graphics g) {
        if (!isHeroVisible()) return;
        // The cursor tile is drawn at (112, 160), which centres a 16-pixel tile on the 240x320
        // screen. For example, with the cursor at x 10 and the hero at x 11, px is 112 - 160 + 176
        // = 128.
        int px = 112 - cursorPos[0] * 16;
        int py = 160 - cursorPos[1] * 16;
        int frame = MainCanvas.frameIndex;
        int pose = playerData.shades[2];
        // In travel mode 2 the cursor is the hero, so it gets no scroll offset. In any other state
        // it scrolls with the camera and uses frame 0.
        if (playerData.lastEvent != 2) {
            frame = 0;
            px += moveProgress * cameraTileX * 16 / 16;
            py += moveProgress * cameraTileY * 16 / 16;
        } else if (moveProgress != 0) {
            // While a step is in progress the pose index is moved four past the facing value.
            pose = pose + 4;
        }
        // wrap the screen position around the map edges
        int heroX = (px += playerData.shades[0] * 16);
        // Positions more than a screen away are shifted by one whole map width or height, so a map
        // that wraps round shows the hero on the near side.
        if (240 < heroX) {
            heroX = heroX - this.mapWidth * 16;
        } else if (heroX < -16) {
            heroX = heroX + this.mapWidth * 16;
        }
        int heroY = (py += playerData.shades[1] * 16);
        if (320 < heroY) {
            heroY = heroY - this.mapHeight * 16;
        } else if (heroY < -16) {
            heroY = heroY + this.mapHeight * 16;
        }
        // At rest on tile (153, 147) the hero is not drawn at all.
        final boolean resting = playerData.shades[0] == 153
                && playerData.shades[1] == 147
                && moveProgress == 0;
        if (!resting) {
            cursorSprite2.drawAnimFrame(g, pose, frame, heroX + 0, heroY + 0 - 6);
        }
        cameraOffsetX = frame;
    }

    private static boolean isHeroVisible() {
        if (playerData.stageKind != 0)      return false;
        if (!playerData.unlocked[16])     return false;
        return true;
    }

    private static boolean isOnTrapTile(int x, int y) {
        if (playerData.stageKind != 0)  return false;
        if (!playerData.unlocked[16]) return false;
        if (playerData.shades[0] != x || playerData.shades[1] != y) return false;

        if ((5 <= playerData.locationId && playerData.locationId <= 9)
                || (55 <= playerData.locationId && playerData.locationId <= 59)) {
            return true;
        }
        return false;
    }

    private void syncCursor() {
        if (playerData.lastEvent == 0) {
            // This stores the reference, not a copy, so the cursor and camera follow every later
            // change to playerData.shades until confirmTarget repoints it.
            cursorPos = playerData.shades;
            playerData.lastEvent = 2;
            tickDelay();
        } else {
            playerData.position[0] = cursorPos[0];
            playerData.position[1] = cursorPos[1];
            playerData.position[2] = cursorPos[2];
        }
    }

    private void confirmTarget(int x, int y) {
        if (playerData.stageKind != 0)     return;
        if (playerData.lastEvent != 2) return;

        if ((5 <= getTileByte(x, y) && getTileByte(x, y) <= 9)
              || (playerData.unlocked[43] && getTileByte(x, y) == 57)) {
            playerData.position[0] = playerData.shades[0];
            playerData.position[1] = playerData.shades[1];
            playerData.position[2] = playerData.shades[2];
            // The position is copied into position first and the cursor then points at position, so
            // the camera stays fixed while playerData.shades keeps changing.
            cursorPos = playerData.position;
            playerData.lastEvent = 0;
            tickDelay();
        }
    }

    private void drawCharacter(Graphics g) {
        if (!hasFlag26())
            return;
        int px = 112 - cursorPos[0] * 16;
        int py = 160 - cursorPos[1] * 16;
        if (playerData.lastEvent != 3) {
            px += moveProgress * cameraTileX * 16 / 16;
            py += moveProgress * cameraTileY * 16 / 16;
        }
        int charX = (px += playerData.tints[0] * 16);
        if (240 < charX) {
            charX = charX - this.mapWidth * 16;
        } else if (charX < -16) {
            charX = charX + this.mapWidth * 16;
        }
        int charY = (py += playerData.tints[1] * 16);
        if (320 < charY) {
            charY = charY - this.mapHeight * 16;
        } else if (charY < -16) {
            charY = charY + this.mapHeight * 16;
        }
        int drawX = 0 + charX;
        int drawY = 0 + charY;
        // a pose of 0 follows the stored facing direction
        if (this.columnCount == 0) {
            bigSprite.drawAnimFrame(g, playerData.tints[2], this.drawOrder2, drawX, drawY);
        } else {
            bigSprite.drawAnimFrame(g, this.columnCount, this.drawOrder2, drawX, drawY);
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
        if (28 <= playerData.stageKind && playerData.stageKind <= 33 && getTileByte(cursorPos[0], cursorPos[1]) == 4) {
            hoverState = 1;
            return true;
        }
        if (39 <= playerData.stageKind && playerData.stageKind <= 43 && 4 == getTileByte(cursorPos[0], cursorPos[1])) {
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
        int entity;
        if ((entity = findEntityAt(x, y)) != -1 && this.closeDoor[entity] == 27) {
            return true;
        }
        return false;
    }

    private boolean tickIntro() {
        switch (this.cellW) {
        case 0: {
            this.effectSprite = GameState.loadMapAnimation(26);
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
            Animation sprite;
            int palette;
            switch (playerData.stageKind) {
            case 5:
                sprite = this.effectSprite;
                palette = 2;
                break;
            case 10:
                sprite = this.effectSprite;
                palette = 3;
                break;
            case 33:
                sprite = this.effectSprite;
                palette = 1;
                break;
            case 63:
                sprite = this.effectSprite;
                palette = 0;
                break;
            default:
                sprite = this.effectSprite;
                palette = -1;
                break;
            }
            // A map with no entry gets paletteIndex -1. It is reset to -1 after drawing so that
            // no other draw of this sprite picks it up.
            sprite.paletteIndex = palette;
            final int originX = 112 - this.cursorPos[0] * 16 - this.moveProgress * this.cameraTileX * 16 / 16 + 8;
            final int originY = 160 - this.cursorPos[1] * 16 - this.moveProgress * this.cameraTileY * 16 / 16 + 8;
            final Animation effectSprite = this.effectSprite;
            Animation sprite2;
            int anim;
            int frame;
            // The animation frame follows cellH and stops at 4.
            if (this.cellH < 4) {
                sprite2 = effectSprite;
                anim = 3;
                frame = this.cellH;
            } else {
                sprite2 = effectSprite;
                anim = 3;
                frame = 4;
            }
            sprite2.drawAnimFrame(g, anim, frame, originX + this.animOffsetX[0] * 16, originY + this.animOffsetY[0] * 16);
            this.effectSprite.paletteIndex = -1;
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
                GameState.loadMapPanel(14);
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
                GameState.loadMapPanel(14);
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
            this.gravity = 120;
            this.panelY = 168;
        } else if (this.drawOffset == 255 && this.magic == 255) {
            this.gravity = 136;
            this.panelY = 136;
        } else {
            // The panel is placed relative to the cursor. For example, with magic 12 and cursor x
            // 10, gravity is 120 + 2 * 16 = 152. The pairs (0, 0) and (255, 255) select fixed
            // positions instead.
            this.gravity = 120 + (this.magic - cursorPos[0]) * 16;
            this.panelY = 168 + (this.drawOffset - cursorPos[1]) * 16;
        }
        if (playerData.lastEvent == 3) {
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
                GameState.loadMapPanel(this.gridBottom);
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
        final int flashState = 6;
        switch (this.dialogState) {
        case 0: {
            if (this.tryEnterState(flashState)) {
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
            // This step runs on every call until tryEnterState accepts, so the three bytes are read
            // only then. Java evaluates arguments left to right, so they go to packColor in stream
            // order.
            if (tryEnterState(1)) {
                hoverState = GameState.packColor(readUnsignedByte(), readUnsignedByte(), readUnsignedByte());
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
     * same state. Every accepted request restarts attackPower at 0.
     */
    private boolean tryEnterState(int state) {
        switch (eventCount) {
        case 0: {
            eventCount = state;
            attackPower = 0;
            return true;
        }
        case 1: {
            if (state != 1 && state != 3) {
                if (state != 2) break;
            }
            eventCount = state;
            attackPower = 0;
            return true;
        }
        case 8: {
            if (state != 8 && state != 3) {
                if (state != 2) break;
            }
            eventCount = state;
            attackPower = 0;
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
        boolean done = false;
        switch (eventCount) {
            case 0:
                return;
            case 1:
                done = updateDelay();
                break;
            case 2:
                done = updateCurtainUp();
                break;
            case 3:
                done = updateCurtainDown();
                break;
            case 4:
                done = updateSelectList();
                break;
            case 5:
                done = updateListB();
                break;
            case 6:
                done = updateLoadingPause();
                break;
            case 7:
                done = updateListC();
                break;
            case 8:
                done = updateColorCycle();
                break;
        }
        // The state goes back to idle here. attackPower is not cleared here, because tryEnterState
        // resets it on the next entry.
        if (done) {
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
        switch (this.attackPower) {
        case 0: {
            GameState.setBars(-1, -1);
            this.defense = 0;
            this.attackPower++;
            break;
        }
        case 1: {
            this.attackPower++;
            break;
        }
        case 2: {
            // gameOver is cleared once more than 10 frames have played. For list B the limit is
            // 23.
            if (10 < this.defense) {
                this.gameOver = false;
            }
            if (GameState.mapPanel.isDone(0, this.defense)) {
                return true;
            }
            this.defense++;
            break;
        }
        }
        return false;
    }

    private void drawSelectList(Graphics g) {
        switch (this.attackPower) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.mapPanel.drawAnimFrame(g, 0, this.defense, 120, 168);
            break;
        }
        }
    }

    private boolean updateListB() {
        switch (this.attackPower) {
        case 0: {
            GameState.setBars(-1, -1);
            this.defense = 0;
            this.attackPower++;
            break;
        }
        case 1: {
            this.attackPower++;
            break;
        }
        case 2: {
            if (23 < this.defense) {
                this.gameOver = false;
            }
            if (GameState.mapPanel.isDone(1, this.defense)) {
                return true;
            }
            this.defense++;
            break;
        }
        }
        return false;
    }

    private void drawListB(Graphics g) {
        switch (this.attackPower) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.mapPanel.drawAnimFrame(g, 1, this.defense, 120, 168);
            break;
        }
        }
    }

    private boolean updateListC() {
        switch (this.attackPower) {
        case 0: {
            this.defense = 0;
            this.attackPower++;
            break;
        }
        case 1: {
            this.attackPower++;
            break;
        }
        case 2: {
            // The counter is incremented before the check, so frame 0 is never tested or drawn in
            // this list.
            ++this.defense;
            if (GameState.mapPanel.isDone(this.encounterId, this.defense)) {
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawListC(Graphics g) {
        switch (this.attackPower) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.mapPanel.drawAnimFrame(g, this.encounterId, this.defense, this.gravity, this.panelY);
            break;
        }
        }
    }

    private boolean updateDelay() {
        switch (this.attackPower) {
        case 0: {
            this.attackPower++;
            break;
        }
        case 1: {
            ++this.attackPower;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private void drawSolidScreen(Graphics g) {
        switch (this.attackPower) {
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
        switch (this.attackPower) {
        case 0: {
            ++this.attackPower;
            if (this.hoverState == 1) {
                this.hoverState = 2;
            } else if (this.hoverState == 2) {
                this.hoverState = 1;
            } else if (this.hoverState == 4) {
                this.hoverState = 3;
            }
            final int spriteIndex = GameState.playerData.units[0].y;
            GameState.panelCache[spriteIndex].paletteIndex = this.hoverState;
            break;
        }
        case 1: {
            MainCanvas.refreshScreen();
            ++this.attackPower;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private boolean updateCurtainUp() {
        switch (this.attackPower) {
        case 0: {
            GameState.setBars(-1, -1);
            this.goldAmount = 160;
            ++this.attackPower;
            break;
        }
        case 1: {
            ++this.attackPower;
            break;
        }
        case 2: {
            // The bars start at 160 each, which covers the whole 320-pixel height. They close by 8
            // per tick: they reach 0 on the twentieth tick and the call is ended on the
            // twenty-first, which clamps the height to 0.
            this.goldAmount -= 8;
            if (this.goldAmount < 0) {
                this.goldAmount = 0;
                if (!this.hasData()) {
                    GameState.setBars(-1, 136);
                }
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainUp(Graphics g) {
        switch (this.attackPower) {
        case 0:
        case 1:
        case 2: {
            g.setColor(GameState.packColor(0, 0, 0));
            g.fillRect(0, 0, 240, this.goldAmount);
            g.fillRect(0, 320 - this.goldAmount, 240, this.goldAmount);
            break;
        }
        }
    }

    private boolean updateCurtainDown() {
        switch (this.attackPower) {
        case 0: {
            this.goldAmount = 160;
            this.letterboxHeight = 0;
            ++this.attackPower;
            break;
        }
        case 1: {
            ++this.attackPower;
            break;
        }
        case 2: {
            // From 0, 7 per tick goes past 160 on the twenty-third tick (161), when the screen is
            // fully covered.
            this.letterboxHeight += 7;
            if (160 < this.letterboxHeight) {
                this.phase = 2;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainDown(Graphics g) {
        switch (this.attackPower) {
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
        switch (this.attackPower) {
        case 0: {
            this.ammoCount = 4;
            ++this.attackPower;
            break;
        }
        case 1: {
            this.ammoCount += 4;
            // ammoCount goes 4, 8, 12, 16, 20, so this phase lasts four ticks.
            if (16 < this.ammoCount) {
                ++this.attackPower;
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
        Resources.open("c", 28, GameState.RANGE_BATTLE);
        BattleMenu.cursorSprite = GameState.loadPanel(65, 22, 23, 0);
        BattleMenu.cursorSprite2 = GameState.loadPanel(66, 24, 25, 0);
        BattleMenu.bigSprite = GameState.loadPanel(67, 26, 27, 0);
        GameState.smallFont = GameState.loadPanel(29, 16, 17, 0);
        GameState.titlePanel = GameState.loadPanel(28, 2, 3);
        // Each set is cleared before the next set is loaded, so all panels from the "c" set have
        // to be loaded above this line.
        Resources.close();
        Resources.open("ch", 48, GameState.RANGE_ITEM);
        for (int i = 0; i < 4; ++i) {
            System.gc();
            final short appearance = GameState.playerData.units[i].calls;
            // Party member i uses panel slot i for the menu and fight sprite and 4 + i on the field.
            // The appearance picks the entries, for example appearance 1 loads 4/5 and 6/7.
            GameState.playerData.units[i].x = 0 + i;
            GameState.loadPanel(GameState.playerData.units[i].x, 0 + appearance * 4, 1 + appearance * 4);
            GameState.playerData.units[i].y = 4 + i;
            GameState.loadPanel(GameState.playerData.units[i].y, 2 + appearance * 4, 3 + appearance * 4);
        }
        BattleMenu.hpBarSprite = GameState.panelCache[GameState.playerData.units[0].y];
        GameState.logoPanelRef = BattleMenu.hpBarSprite;
        Resources.close();
    }

    private static void unloadSceneGraphics() {
        BattleMenu.cursorSprite = null;
        BattleMenu.cursorSprite2 = null;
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
        GameState.logoPanelRef = null;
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
        boolean done = false;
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
            this.initialize();
            break;
        }
        case 9: {
            loadMap(playerData.stageKind, true);
            break;
        }
        case 12: {
            enter();
            break;
        }
        case 15: {
            done = true;
            GameState.logoPanelRef = null;
            break;
        }
        }
        ++GameState.cursorOffset;
        return done;
    }

    /*
     * Map screen state. It loads the world map or a local map with its tiles, triggers, NPCs, scripts
     * and tileset, and runs the short entry sequence.
     */
    private void enter() {
        Resources.loadBlock(10);
        Resources.loadBlock(13);
        Resources.loadBlock(12);
        placePlayer();
        resetView(GameState.playerData.stageKind == 0 || GameState.playerData.stageKind == 17 || GameState.playerData.stageKind == 62, GameState.playerData.stageKind == 0 || GameState.playerData.stageKind == 62);
        GameState.setKeyBank(0);
        active2 = false;
        introShown = false;
        // This must follow the introShown reset so the entry run skips the effect.
        startIntro();
        startTimer(true);
        autoRepeat = true;
    }

    private void initialize() {
        effectSprite = null;
        cellW = 0;
        activeSlot = -1;
        selectedAction = 0;
        chasing = false;
        dirty2 = false;
        animating = false;
        hasPath = false;
        busy2 = false;
        blocked = false;
        canSwim = false;
        columnCount = 0;
        // Travel mode 3 leaves columnCount at 0; every other mode uses 4.
        if (GameState.playerData.lastEvent != 3) {
            columnCount = 4;
        }
        Resources.clearCache();
        cellH = 0;
        eventCount = 0;
        drawMarker = true;
        dirty3 = false;
        dataBuf = null;
        bonus = 0;
        sampleData = (byte[][]) null;
        Resources.open("cp", 30, GameState.RANGE_QUEST);
        byte[] frameBytes = Resources.readEntry(26);
        // Each table starts with a two-byte row count followed by rows of unsigned bytes: two per
        // frameTable row (entry 26) and four per ruleTable row (entry 27).
        int frameCount = Resources.getShort(frameBytes, 0);
        int framePos = 2;
        frameTable = new short[frameCount][2];
        for (int row = 0; row < frameCount; row++) {
            for (int col = 0; col < 2; col++) {
                frameTable[row][col] = (short) (frameBytes[framePos] & 0xff);
                framePos++;
            }
        }
        byte[] ruleBytes = Resources.readEntry(27);
        int ruleCount = Resources.getShort(ruleBytes, 0);
        int rulePos = 2;
        ruleTable = new short[ruleCount][4];
        for (int row = 0; row < ruleCount; row++) {
            for (int col = 0; col < 4; col++) {
                ruleTable[row][col] = (short) (ruleBytes[rulePos] & 0xff);
                rulePos++;
            }
        }
        byte[] linkBytes = Resources.readEntry(28);
        int linkCount = Resources.getShort(linkBytes, 0);
        int linkPos = 2;
        soundTable = new byte[linkCount];
        musicTable = new byte[linkCount];
        effectTable = new byte[linkCount];
        tileTypes = new short[linkCount];
        gridData = new short[linkCount];
        // Each link record is 7 bytes: map, x and y as signed bytes, then two shorts.
        for (int link = 0; link < linkCount; link++) {
            soundTable[link] = linkBytes[linkPos++];
            musicTable[link] = linkBytes[linkPos++];
            effectTable[link] = linkBytes[linkPos++];
            tileTypes[link] = (short) Resources.getShort(linkBytes, linkPos);
            gridData[link] = (short) Resources.getShort(linkBytes, linkPos + 2);
            linkPos += 4;
        }
        byte[] tileBytes = Resources.readEntry(29);
        int tileCount = Resources.getShort(tileBytes, 0);
        int tilePos = 2;
        bitmapBytes = new byte[tileCount];
        for (int map = 0; map < tileCount; map++) {
            bitmapBytes[map] = tileBytes[tilePos];
            tilePos++;
        }
        Resources.close();
        Resources.open("m", 69, GameState.RANGE_SAVE);
        Resources.seek(68);
        animationData = readScripts();
        Resources.close();
        GameState.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Entry sequence: step 1 runs sampleData[0], step 2 waits one update, and step 3 either ends or
     * starts effect 2 and waits for it in step 4.
     */
    private void updateIntro() {
        switch (cursorSide) {
            case 0:
                return;
            case 1:
                phase = 2;
                loadData(sampleData[0]);
                cursorSide = 2;
                return;
            case 2:
                cursorSide = 3;
                return;
            case 3:
                {
                    phase = 0;
                    // After enter() the intro ends here without the effect, since enter resets
                    // introShown. Only a later startIntro plays effect 2 and sound 58.
                    if (!introShown) {
                        cursorSide = 0;
                        introShown = true;
                        break;
                    }
                    tryEnterState(2);
                    cursorSide = 4;
                    GameState.handleKey(1, 58);
                    return;
                }
            case 4:
                if (!isBusy()) {
                    cursorSide = 0;
                    break;
                }
                return;
            default:
                return;
        }
        // Only the paths that finish the sequence through break turn field control back on
        // (active2); the return paths leave it unchanged.
        active2 = true;
    }

    private boolean isIntroRunning() {
        if (cursorSide != 0) {
            return true;
        }
        return false;
    }

    private void startIntro() {
        cursorSide = 1;
    }

    private void placePlayer() {
        int region;
        if (blocked) {
            region = lastAction;
        } else {
            region = isBlocked(cursorPos[0], cursorPos[1]);
        }
        GameState.playerData.dayCount = (short) region;
        cursorX = lastX = cursorPos[0];
        cursorY = lastY = cursorPos[1];
        if (GameState.playerData.stageKind != 0 && getTileByte(cursorPos[0], cursorPos[1]) == 13) {
            setTileByte(cursorPos[0], cursorPos[1], 14);
        }
        // Arriving on a local map always resets travel mode to 0. Only the world map checks the
        // special tile.
        if (GameState.playerData.stageKind != 0) {
            GameState.playerData.lastEvent = 0;
        } else if (isOnTrapTile(cursorPos[0], cursorPos[1])) {
            syncCursor();
        }
        initMoveOrder();
        menuOffset = -2 - randomInt(4);
        gameOver = true;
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
        GameState.playerData.stageKind = (short) mapId;
        GameState.statusPanels = null;
        GameState.collectGarbage();
        if (mapId == 0) {
            if (GameState.playerData.lastEvent == 2) {
                // cursorPos becomes the saved position array itself, not a copy, so moving the
                // cursor also updates the saved boat, ship or walking position.
                cursorPos = GameState.playerData.shades;
            } else if (GameState.playerData.lastEvent == 3) {
                cursorPos = GameState.playerData.tints;
            } else {
                cursorPos = GameState.playerData.position;
            }
            // World scroll limit is 55, or 61 once flag 43 is set; local maps use 32.
            scrollLimit = 55;
            if (GameState.playerData.unlocked[43]) {
                scrollLimit += 6;
            }
            loadWorldMap();
        } else {
            cursorPos = GameState.playerData.palette;
            scrollLimit = 32;
            loadLocalMap(mapId);
            // cachedBg still describes the previously loaded tileset at this point,
            // because loadTileset runs only after this block.
            if (cachedBg && openDoor && getTileByte(cursorPos[0], cursorPos[1]) == 13) {
                setTileByte(cursorPos[0], cursorPos[1], 14);
            }
        }
        loadTileset();
    }

    private void loadWorldMap() {
        currentLevel = 0;
        mapIdC = 0;
        lastInput = 0;
        killCount = 0;
        // Zero-length NPC arrays make every per-NPC loop a no-op on the world map.
        entityTotal = 0;
        entityStates = new int[0];
        entityIds = new int[0];
        entitySpriteIds = new int[0];
        animOffsetX = new int[0];
        animOffsetY = new int[0];
        counts = new int[0];
        entityFlags = new int[0];
        boundsW = new int[0];
        boundsH = new int[0];
        closeDoor = new int[0];
        choices = new int[0];
        slotFlags = new int[0];
        cellRotations = new int[0];
        cellColors = new int[0];
        disableEffects = new int[0];
        cooldowns = new int[0];
        delays = new int[0];
        enemyTimer = new int[0];
        bitmasks = new long[0];
        cellPhases = new int[0];
        cellSteps = new int[0];
        cellFlags = new int[0];
        cellGroups = new int[0];
        destX = new int[0];
        cellStates = new int[0];
        counts2 = new int[0];
        active = new boolean[0];
        Resources.open("m", 69, GameState.RANGE_SAVE);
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
                        setTileByte(col, row, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        row++;
                    }
                } else {
                    setTileByte(col, row, value);
                }
            }
        }
        int triggerCount = Resources.readLength();
        blockedX = new int[triggerCount];
        blockedY = new int[triggerCount];
        entityNames = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            blockedX[trigger] = Resources.readUnsignedByte();
            blockedY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value; sampleData[0] is the script updateIntro runs on entry.
            entityNames[trigger] = (byte) (Resources.readUnsignedByte() + 1);
        }
        // Local maps keep their NPC count in this slot. The world map's value is read only to
        // advance past it.
        Resources.readLength();
        int scriptCount = Resources.readLength();
        sampleData = new byte[scriptCount][0];
        for (int script = 0; script < scriptCount; script++) {
            int length = Resources.readLength();
            sampleData[script] = Resources.readBytes(length);
        }
        Resources.close();
        // This runs after decoding so the override is not overwritten by map data.
        if (GameState.playerData.unlocked[34]) {
            setTileByte(153, 147, 103);
        }
    }

    private void loadLocalMap(int mapId) {
        Resources.open("m", 69, GameState.RANGE_SAVE);
        Resources.seek(0 + mapId);
        currentLevel = Resources.readUnsignedByte();
        lastInput = Resources.readUnsignedByte();
        mapIdC = Resources.readUnsignedByte();
        killCount = Resources.readUnsignedByte();
        coinCount = Resources.readByte();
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
                        setTileByte(x, y, 0);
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
                        setTileByte(col, row, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        row++;
                    }
                } else {
                    setTileByte(col, row, value);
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
                if (getTileByte(x, y) == 0) {
                    setTileByte(x, y, bitmapBytes[mapId]);
                }
            }
        }
        int triggerCount = Resources.readLength();
        // Tracks the highest trigger script number. NPC event numbers start just above it, so with
        // a highest trigger of 3, an NPC whose file value is 0 gets event 4.
        byte maxTrigger = 0;
        blockedX = new int[triggerCount];
        blockedY = new int[triggerCount];
        entityNames = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            blockedX[trigger] = Resources.readUnsignedByte();
            blockedY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value, so trigger scripts are numbered from 1. The byte
            // cast wraps a file value of 255 to 0 and 127 to -128, and the maximum check above
            // compares these signed values.
            entityNames[trigger] = (byte) (Resources.readUnsignedByte() + 1);
            if (maxTrigger < entityNames[trigger]) {
                maxTrigger = entityNames[trigger];
            }
        }
        int count = Resources.readLength();
        entityTotal = count;
        entityIds = new int[count];
        entityStates = new int[count];
        animOffsetX = new int[count];
        animOffsetY = new int[count];
        counts = new int[count];
        entityFlags = new int[count];
        entitySpriteIds = new int[count];
        boundsW = new int[count];
        boundsH = new int[count];
        closeDoor = new int[count];
        disableEffects = new int[count];
        cooldowns = new int[count];
        delays = new int[count];
        cellRotations = new int[count];
        active = new boolean[count];
        boundsW = new int[count];
        boundsH = new int[count];
        choices = new int[count];
        slotFlags = new int[count];
        cellRotations = new int[count];
        cellColors = new int[count];
        cellPhases = new int[count];
        cellSteps = new int[count];
        cellFlags = new int[count];
        cellGroups = new int[count];
        destX = new int[count];
        cellStates = new int[count];
        counts2 = new int[count];
        enemyTimer = new int[count];
        bitmasks = new long[count];
        for (int npc = 0; npc < count; npc++) {
            entityIds[npc] = npc;
            entityStates[npc] = 100;
            cellFlags[npc] = animOffsetX[npc] = Resources.readUnsignedByte();
            cellGroups[npc] = animOffsetY[npc] = Resources.readUnsignedByte();
            counts[npc] = animOffsetX[npc];
            entityFlags[npc] = animOffsetY[npc];
            // event ids follow the trigger scripts
            entitySpriteIds[npc] = Resources.readUnsignedByte() + maxTrigger + 1;
            boundsH[npc] = boundsW[npc] = Resources.readUnsignedByte();
            closeDoor[npc] = Resources.readByte();
            disableEffects[npc] = Resources.readUnsignedByte();
            cooldowns[npc] = Resources.readUnsignedByte();
            active[npc] = Resources.readUnsignedByte() != 0;
            switch (closeDoor[npc]) {
                // Type 9 always uses move mode 2 and speed 5, whatever the file holds.
                case 9:
                    cooldowns[npc] = 2;
                    break;
                default:
                    break;
            }
            choices[npc] = 3;
            switch (closeDoor[npc]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (cooldowns[npc] == 0) {
                        choices[npc] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (cooldowns[npc] == 0) {
                        choices[npc] = 2;
                    }
                    break;
                case 9:
                case 28:
                    choices[npc] = 5;
                    break;
                case 20:
                    choices[npc] = 2;
                    break;
                case 21:
                case 23:
                case 25:
                    choices[npc] = 1;
                    break;
                case 24:
                    choices[npc] = 3;
                    break;
                case 27:
                    if (mapId == 18) {
                        choices[npc] = 5;
                    }
                    break;
                default:
                    break;
            }
            slotFlags[npc] = 0;
            switch (closeDoor[npc]) {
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
                    if (cooldowns[npc] == 0) {
                        slotFlags[npc] = 1;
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
                    slotFlags[npc] = 1;
                    break;
                default:
                    break;
            }
            // The first move delay is randomized, with a wider range for speed 1 than speed 2, and
            // narrowest for the rest.
            cellColors[npc] = randomInt(1);
            switch (choices[npc]) {
                case 1:
                    cellRotations[npc] = randomInt(20);
                    break;
                case 2:
                    cellRotations[npc] = randomInt(10);
                    break;
                default:
                    cellRotations[npc] = randomInt(5);
                    break;
            }
        }
        switch (mapId) {
            case 6:
                // Map 6 needs at least two NPCs here and map 53 at least three. The copies start
                // those NPCs on a shared frame or move timer.
                cellColors[0] = cellColors[1];
                cellRotations[0] = cellRotations[1];
                break;
            case 53:
                cellColors[0] = cellColors[1];
                cellRotations[1] = cellRotations[2];
                break;
            default:
                break;
        }
        sampleData = readScripts();
        Resources.close();
        markTiles();
        // The previous map's NPC sprites are dropped and collected before the new set is read.
        GameState.statusPanels = null;
        GameState.collectGarbage();
        Resources.open("np", 58, GameState.RANGE_SKILL);
        GameState.statusPanels = new Animation[29];
        for (int npc = 0; npc < closeDoor.length; npc++) {
            int type;
            // Type -1 means no sprite. Any other type must be below 29, the size of the sprite
            // array. Each type is loaded once and shared by all NPCs of that type.
            if ((type = closeDoor[npc]) != -1 && GameState.statusPanels[type] == null) {
                GameState.statusPanels[type] = GameState.loadPanel(30 + type, 0 + 2 * type, 1 + 2 * type);
            }
        }
        Resources.close();
    }

    private static byte[][] readScripts() {
        short count = 0;
        try {
            byte[][] result = new byte[count = Resources.readLength()][];
            for (int script = 0; script < count; script++) {
                result[script] = Resources.readBytes(Resources.readLength());
            }
            return result;
        } catch (Exception e) {
            return new byte[count][0];
        }
    }

    private static void loadTileset() {
        // the cached images already hold this tileset
        if (currentLevel == imageIndex && lastInput == bombCount && mapIdC == lastMapIdC) {
            return;
        }
        cachedBg = false;
        Resources.open("ts", 20, GameState.RANGE_ICON);
        // A tileset's header is at entry 2*id and its pixels at entry 2*id+1.
        Resources.seek(0 + 2 * currentLevel);
        Animation tiles;
        (tiles = new Animation()).loadFrames();
        Resources.seek(1 + 2 * currentLevel);
        tiles.loadImage(false);
        Resources.close();
        System.gc();
        tiles.paletteIndex = lastInput;
        // Each image is created once, sized from the first tileset painted into it. Later tilesets
        // are painted over the same image.
        if (tileImages[0] == null) {
            tileImages[0] = Image.createImage(tiles.frameWidth(0), tiles.frameHeight(0));
        }
        tiles.drawAligned(tileImages[0].getGraphics(), 0, 0, 0, 0);
        // Only tilesets above 1 get a second image, painted from the same tiles with
        // the second palette (mapIdC).
        if (currentLevel > 1) {
            tiles.paletteIndex = mapIdC;
            if (tileImages[1] == null) {
                tileImages[1] = Image.createImage(tiles.frameWidth(0), tiles.frameHeight(0));
            }
            tiles.drawAligned(tileImages[1].getGraphics(), 0, 0, 0, 0);
            cachedBg = true;
        }
        imageIndex = currentLevel;
        bombCount = lastInput;
        lastMapIdC = mapIdC;
        System.gc();
    }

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
				drawBackdrop(g);
				return;
			}
			break;
		case 4:
			g.setColor(0);
			paintGridLines(g);
			return;
		case 5:
			hud.drawContent(g);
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
				battleView.drawContent(g);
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
			drawPositions(g);
			return;
		case 18:
		case 19:
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			GameState.transitionSprite.draw(g, 0, 120, 160);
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
				g.fillRect(0, 0, 240, letterboxHeight);
				g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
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
			drawDialog(g);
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
			drawContent(g, lastAction2);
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
		tileSprite.draw(g, 0, offsetX + panelWidth - tileSprite.frameWidth(0),
				offsetY + panelHeight - tileSprite.frameHeight(0));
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
			drawn = (offsetY + 10 - row) / GameState.lineSpacing();
			row = row + drawn * GameState.lineSpacing();
		}

		MainCanvas.drawTextBox(g, scrollFirst, offsetX, row, panelWidth, panelHeight - 20 + 2 * GameState.lineSpacing(),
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
		activeState = 0;
		cursorPos[2] = 0;
		lastDir = 0;
		phase = 0;
		clearEffects();
		// targetScroll is set before tryEnterState(2), so the requested state matches the target.
		super.targetScroll = 2;
		tryEnterState(2);
		GameState.setBars(-1, 136);
		System.gc();
	}

	private boolean tickShop() {
		boolean exitRequested = false;
		int actionResult = 0;

		// frameCounter2 cycles through 0..99.
		frameCounter2++;
		if (frameCounter2 >= 100) {
			frameCounter2 = 0;
		}

		if (dialog == null) {
			initPanels();
		}

		// activeState is the requested state and takes effect on the next tick. The change
		// triggers a redraw and updateMenuState before any input is read.
		if (activeState != dialogState) {
			needsRedraw = true;
			dialogState = activeState;
			updateMenuState();
		}

		// Every tenth frame, a state other than 0 resends key 7 unless it is already pressed.
		if (autoRepeat && (MainCanvas.frameCounter % 10 == 0) && dialogState != 0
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
				MainCanvas.vibrate(5);
				GameState.setKeyBank(0);
				GameState.setBars(131, 72);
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
					activeState = 6;
				} else {
					activeState = 1;
					if (costCol == 5 && GameState.playerData.unlocked[10]) {
						brightness = 1;
					}
				}
				openPageMenu();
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
									GameState.tableA[GameState.mapTiles[costCol][brightness][cursor.selected] - 48][0]);
						} else if (costCol == 0) {
							updateSlotStates(
									GameState.statTable[GameState.mapTiles[costCol][brightness][cursor.selected] - 7][2]);
						}
						activeState = 2;
						bossHp = 2;
					} else if (actionResult == 1) {
						activeState = 4;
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
					ownedCount = GameState.playerData.itemSlots[slot][1];
				}

				actionResult = cursor.pollInput();

				switch (actionResult) {
				case -2:
					GameState.setBars(131, 132);
					GameState.handleKey(1, 8);
					bossPhase = 1;
					updateSlotStates(0);
					activeState = 1;
					break;

				case -1:
					if (cursor.selectionChanged) {
						needsRedraw = true;
						if (costCol == 1) {
							updateSlotStates(
									GameState.tableA[GameState.mapTiles[costCol][brightness][cursor.selected] - 48][0]);
						} else if (costCol == 0) {
							updateSlotStates(
									GameState.statTable[GameState.mapTiles[costCol][brightness][cursor.selected] - 7][2]);
						}

						int newSlot = GameState.findSlotIndex(GameState.mapTiles[costCol][brightness][cursor.selected]);
						if (newSlot == -1) {
							ownedCount = 0;
						} else {
							ownedCount = GameState.playerData.itemSlots[newSlot][1];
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
					} else if (GameState.nameTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][0] > GameState.playerData.gold) {
						GameState.handleKey(1, 2);
						bossStance = 20;
						bossPhase = 4;
						bossHp = 2;
						bossTimer = 20;
					} else {
						GameState.handleKey(1, 1);
						multiplier = 1;
						bossHp = 5;
						activeState = 3;
					}
					break;
				}
				break;

			case 3:
				bossPhase = 5;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					activeState = 2;
					bossHp = 2;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					GameState.handleKey(1, 10);
					// For ids below 89 the item is added before gold is taken. The other branch
					// takes gold first and then sets flag 10, which makes a kind 5 shop open on
					// row 1 (see case 0) and lets its quantity be changed (see below).
					if (GameState.mapTiles[costCol][brightness][cursor.selected] < 89) {
						addItem(GameState.mapTiles[costCol][brightness][cursor.selected],
								multiplier);

						actionAmount = multiplier * GameState.nameTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][0];
						GameState.playerData.gold -= actionAmount;
					} else {
						actionAmount = multiplier * GameState.nameTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][0];

						GameState.playerData.gold -= actionAmount;

						addItem(GameState.mapTiles[costCol][brightness][cursor.selected],
								multiplier);
						GameState.playerData.unlocked[10] = true;
						brightness = 1;
					}
					bossStance = 20;
					bossPhase = 8;
					bossHp = 1;
					GameState.setBars(-2, -2);

					bossTimer = 20;
					activeState = 2;
				} else {
					int previousQuantity = multiplier;
					// A kind 5 shop keeps the quantity at 1 until flag 10 is set.
					if (costCol != 5 || GameState.playerData.unlocked[10]) {
						if (MainCanvas.isKeyPressed(262400L, 262160L)) {
							multiplier -= 10;
						} else if (MainCanvas.isKeyPressed(131076L, 131136L)) {
							multiplier += 10;
						} else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
							multiplier += 1;
						} else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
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
							* GameState.nameTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][0] > GameState.playerData.gold) {
						multiplier = GameState.playerData.gold
								/ GameState.nameTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][0];
					}

					if (previousQuantity != multiplier) {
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
					activeState = 1;
					break;

				case -1:
					break;

				default:
					int sellSlot = detailCursor.selected;
					if (GameState.playerData.itemSlots[sellSlot][1] == 0) {
						GameState.handleKey(1, 2);
					} else {
						GameState.handleKey(1, 1);
						multiplier = 1;
						bossHp = 7;
						activeState = 5;
					}
					break;
				}
				break;

			case 5:
				int previousSellQuantity = multiplier;
				bossPhase = 7;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					bossHp = 6;
					activeState = 4;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					GameState.handleKey(1, 10);
					bossStance = 20;
					bossPhase = 8;
					bossHp = 6;
					bossTimer = 20;
					// Sale price is half the list price, rounded down before multiplying. For
					// example, price 15 and quantity 3 gives 7 * 3 = 21.
					actionAmount = (GameState.nameTexts[GameState.playerData.itemSlots[detailCursor.selected][0]][0] / 2)
							* multiplier;
					GameState.playerData.gold += actionAmount;
					removeItem(GameState.playerData.itemSlots[detailCursor.selected][0],
							multiplier);
					// Gold never exceeds 999999 after a sale.
					if (GameState.playerData.gold > 999999) {
						GameState.playerData.gold = 999999;
					}
					activeState = 4;
				} else {
					if (MainCanvas.isKeyPressed(262400L, 262160L)) {
						multiplier -= 10;
					} else if (MainCanvas.isKeyPressed(131076L, 131136L)) {
						multiplier += 10;
					} else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
						multiplier += 1;
					} else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
						multiplier -= 1;
					}

					if (multiplier < 1) {
						multiplier = 1;
					}
					if (multiplier > GameState.playerData.itemSlots[detailCursor.selected][1]) {
						multiplier = GameState.playerData.itemSlots[detailCursor.selected][1];
					}

					if (previousSellQuantity != multiplier) {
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
						updateSlotStates(GameState.infoTexts[GameState.mapTiles[costCol][brightness][0]][9]);
						activeState = 7;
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
					activeState = 6;
					break;

				case -1:
					if (cursor.selectionChanged) {
						needsRedraw = true;
						updateSlotStates(GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9]);
					}
					break;

				default:
					if (GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][10] > GameState.playerData.gold) {
						bossStance = 10;
						bossPhase = 10;
						bossHp = 9;
						bossTimer = 10;
						GameState.handleKey(1, 2);
					} else {
						GameState.handleKey(1, 1);
						bossHp = 11;
						GameState.fadeTarget = 0;
						activeState = 8;
					}
					break;
				}
				break;

			case 8:
				bossPhase = 11;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.handleKey(1, 8);
					updateSlotStates(GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9]);
					bossHp = 9;
					activeState = 7;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					if (equipItem(GameState.mapTiles[costCol][brightness][cursor.selected],
							GameState.fadeTarget)) {
						GameState.handleKey(1, 10);
					} else {
						GameState.handleKey(1, 2);
					}
					activeState = 7;
				} else {
					// the target unit index wraps around within 0..3
					if (MainCanvas.isKeyPressed(131076L, 131136L)
							|| MainCanvas.isKeyPressed(32784L, 32772L)) {
						GameState.handleKey(1, 0);
						// Left/up moves to the previous unit and right/down to the next.
						GameState.fadeTarget -= 1;
						if (GameState.fadeTarget < 0) {
							GameState.fadeTarget = 3;
						}
					} else if (MainCanvas.isKeyPressed(262400L, 262160L)
							|| MainCanvas.isKeyPressed(65600L, 65792L)) {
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
			GameState.setBars(-2, -2);
		} else if (dialogState == 0 || dialogState == 1 || dialogState == 6) {
			GameState.setBars(131, 72);
		} else {
			GameState.setBars(131, 132);
		}

		return exitRequested;
	}

	private boolean tickIntro2() {
		switch (dialogState) {
		case 0:
			MainCanvas.vibrate(5);
			lastAction2 = 0;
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
			lastAction2 = updateState(lastAction2, costCol, brightness);
			// Action 12 ends this sequence. The icon panel (bossSprite) is dropped before returning true.
			if (lastAction2 == 12) {
				bossSprite = null;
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
		if ((GameState.infoTexts[itemId][9]
				& GameState.playerData.units[unitIndex].getSize()) == 0) {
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
			if (GameState.playerData.units[unitIndex].data[equipSlot][i] == itemId) {
				bossStance = 10;
				bossPhase = 15;
				bossHp = 9;
				bossTimer = 10;
				return false;
			}
		}

		// Check for remaining slots
		for (int i = 0; i < 3; i++) {
			if (GameState.playerData.units[unitIndex].data[equipSlot][i] == 0) {
				// Equip the item
				GameState.playerData.units[unitIndex].data[equipSlot][i] = (byte) itemId;
				// Gold is charged only when a free entry is found, so every failure path leaves
				// gold unchanged.
				GameState.playerData.gold -= GameState.infoTexts[itemId][10];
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

    /*
     * Battle menu screen. paintCurrentState draws the part of the screen owned by the current page
     * (dialogState 0 to 8), then draws the header strip over everything.
     */
    /**
     * Paints one frame for the current page. With L = MainCanvas.lineHeight, the shared geometry is:
     * the bottom bar starts at B = 290 - 2L, is 10 + 2L high and reaches row 299. The portrait box
     * is at x 59, y P = 19 + 2L, size 86 by 75. The right-hand panel is at x 160 and is 80 wide.
     * For L = 16, B = 258 and P = 51. A page draws only when activeState equals dialogState; otherwise
     * only the header is painted.
     */
    private void paintCurrentState(Graphics g) {
        // Row counter for the icon list on pages 6 and 8. Only one case runs per call, so starting
        // it at 0 here is enough.
        int lineCount = 0;
        // A pending full repaint runs first so the page drawing lands on top of it. Page 0
        // repaints the whole screen on every call anyway.
        if(GameState.dirty)
        {
            paintScreen(g);
            GameState.dirty = false;
        }
        switch(dialogState)
        {
        case 0:
            paintScreen(g);
            break;

        case 1:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    g.setColor(0);
                    int topBase;
                    int topExtra;
                    // The band top is the smaller of 281 - 4L and P + 75, so it sits just below
                    // the portrait box unless L is 32 or more. For L = 16 that is min(217, 126) =
                    // 126.
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        heightExtra = 75;
                    }
                    // The height repeats the same choice so the band ends on row B inclusive. For
                    // L = 16 that gives 258 - 126 + 1 = 133 rows.
                    g.fillRect(0, top, 240, bottom - (heightBase + heightExtra) + 1);
                    // The right panel top is min(281 - 4L, 27 + 5L), and the panel runs down to
                    // row B. For L = 16 the top is y 107 and the height is 258 - 107 + 1 = 152.
                    // Pages 2 to 5 place their value rows from this same top.
                    GameState.drawFrame(g, 160,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 1);
                    GameState.drawFillRect(costCol == 3 || costCol == 4 ? g : g, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    // The portrait box is blacked out before the four sprites are painted, so each
                    // pose is drawn on a cleared background.
                    g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);
                    // party, characterFrames and hitBoxes must each hold at least four entries.
                    // Each sprite is looked up in panelCache by the member's panel slot x.
                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                    needsRedraw = false;
                }
                // Panels are painted outside the redraw block, so they are drawn every frame even
                // when the fixed parts are skipped.
                paintPanels(g, false);
            }
            break;

        case 2:
            if(activeState == dialogState)
            {
                GameState.drawFillRect(g, 160,
                        299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1, 80,
                        299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 1);
                paintTitle(g);
                // This starts four rows down the right panel at offsets +5, +18, +31 and +44 from
                // its top (y 112, 125, 138 and 151 for L = 16). The rows are label box 69,
                // ownedCount, label box 70, then the matching-slot count for the selected id. The
                // trailing 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, and the numbers are
                // placed at x 235.
                GameState.drawTinyIcon(g, 69, 165,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0, 20);
                GameState.drawTinyIcon(g, 70, 165,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 26, 20);
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                // Comparisons are drawn only when costCol is 0 or 1.
                if(costCol < 2)
                {
                    drawComparisons(g, GameState.mapTiles[costCol][brightness][cursor.selected]);
                }

                GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(ownedCount).toString(), 235,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 13, 24);
                GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.mapTiles[costCol][brightness][cursor.selected])).toString(), 235,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 39, 24);
                // Each id uses two slots starting at 1035, so id 3 uses 1041. Pages 6 to 8 use
                // base 847 with the same stride.
                paintFrame(g, 1035 + 2 * GameState.mapTiles[costCol][brightness][cursor.selected]);
            }
            break;

        case 3:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    int topBase;
                    int topExtra;
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        heightExtra = 75;
                    }
                    // This clears x 0 to 160 inclusive, so it also covers the first column of the
                    // right panel, which starts at x 160.
                    GameState.drawFillRect(g, 0, top, 161, bottom - (heightBase + heightExtra) + 1);
                    GameState.drawTinyIcon(g, 69, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0, 20);
                    GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(ownedCount).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 13, 24);
                    GameState.drawTinyIcon(g, 70, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 26, 20);
                    GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.mapTiles[costCol][brightness][cursor.selected])).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 39, 24);
                    paintFrame(g, 1035 + 2 * GameState.mapTiles[costCol][brightness][cursor.selected]);
                    needsRedraw = false;
                }

                // drawValues and the portraits run on every call, while the rows above are drawn
                // once per redraw.
                drawValues(g, true, GameState.mapTiles[costCol][brightness][cursor.selected]);
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                if(costCol < 2)
                {
                    drawComparisons(g, GameState.mapTiles[costCol][brightness][cursor.selected]);
                }
            }
            break;

        case 4:
            if(activeState == dialogState)
            {
                g.setColor(0);
                // The right panel area is blacked out on every call, not only on redraw, before
                // paintPanels(g, true) draws.
                g.fillRect(160,
                        299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1, 80,
                        299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 1);
                if(needsRedraw)
                {
                    paintTitle(g);
                    needsRedraw = false;
                }
                paintPanels(g, true);
                // Here the id comes from column 0 of the item under detailCursor, not from
                // mapTiles.
                paintFrame(g, 1035 + 2 * GameState.playerData.itemSlots[detailCursor.selected][0]);
            }
            break;

        case 5:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    g.setColor(0);
                    int topBase;
                    int topExtra;
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                        heightExtra = 75;
                    }
                    g.fillRect(0, top, 240, bottom - (heightBase + heightExtra) + 1);
                    drawLayout(g);
                    // Four rows are spaced one line apart, each placed at its row middle (+ L/2).
                    // The trailing 6 and 10 equal Graphics VCENTER|LEFT and VCENTER|RIGHT. For L =
                    // 16 and panel top 107, the centres are 120, 136, 152 and 168. The second row
                    // shows column 1 of the selected item instead of ownedCount.
                    GameState.drawTinyIcon(g, 69, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 6);
                    GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(GameState.playerData.itemSlots[detailCursor.selected][1]).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 1 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 10);
                    GameState.drawTinyIcon(g, 70, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 2 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 6);
                    GameState.drawTextLegacy(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.playerData.itemSlots[detailCursor.selected][0])).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 3 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 10);
                    paintFrame(g, 1035 + 2 * GameState.playerData.itemSlots[detailCursor.selected][0]);
                    needsRedraw = false;
                }
                paintPanels(g, true);
                drawValues(g, false, GameState.playerData.itemSlots[detailCursor.selected][0]);
            }
            break;

        case 6:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    // Pages 6 to 8 use a taller right panel starting at R = 27 + 4L. For L = 16, R
                    // is 91 and the height is 258 - 91 + 1 = 168.
                    GameState.drawFrame(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1
                            - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
                    GameState.drawFillRect(costCol == 3 || costCol == 4 ? g : g, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0, 86, 75);

                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                    needsRedraw = false;
                }
                paintPanels(g, false);
            }
            break;

        case 7:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    GameState.drawFrame(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1
                            - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
                    needsRedraw = false;
                }
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0, 86, 75);
                paintTitle(g);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                }

                // Page 7 repaints this panel and its icon list on every call; page 8 does so only
                // on redraw.
                GameState.drawFillRect(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                        299 - (10 + 2 * MainCanvas.lineHeight) + 1
                        - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
                // each set bit in the low and the high byte adds one more icon line
                for(int bit = 0; bit < 6; bit++)
                {
                    // Row n of the icon list sits at R + 3 + n * L. The value is the same on every
                    // pass.
                    int top = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1 + 3;

                    // Bits 0 to 5 of column 9 select icons 7 to 12, and bits 8 to 13 select icons
                    // 13 to 18; bits 6, 7 and those above 13 are ignored. Low and high bits are
                    // interleaved per bit, and only set bits take a row. For example, 0x205 gives
                    // icon 7 on row 0, icon 14 on row 1 and icon 9 on row 2.
                    if((GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9] & 1 << bit) != 0)
                    {
                        GameState.drawTinyIcon(g, 7 + bit, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }

                    if((GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9] & 0x100 << bit) != 0)
                    {
                        GameState.drawTinyIcon(g, 7 + bit + 6, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }
                }

                paintFrame(g, 847 + 2 * GameState.mapTiles[costCol][brightness][cursor.selected]);
            }
            break;

        case 8:
            if(activeState == dialogState)
            {
                if(needsRedraw)
                {
                    GameState.drawFillRect(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1
                            - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);

                    for(int bit = 0; bit < 6; bit++)
                    {
                        int top = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1 + 3;

                        // Same bit layout and row order as page 7.
                        if((GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9] & 1 << bit) != 0)
                        {
                            GameState.drawTinyIcon(g, 7 + bit, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }

                        if((GameState.infoTexts[GameState.mapTiles[costCol][brightness][cursor.selected]][9] & 256 << bit) != 0)
                        {
                            GameState.drawTinyIcon(g, 7 + bit + 6, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }
                    }
                    // The title and the frame for the selected id belong to the fixed part here,
                    // so they are painted only while needsRedraw is set.
                    paintTitle(g);
                    paintFrame(g, 847 + 2 * GameState.mapTiles[costCol][brightness][cursor.selected]);
                    needsRedraw = false;
                }
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0, 86, 75);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.units[member].x].drawFrame(g, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                }

                // The marker is drawn 12 pixels left of and 5 pixels below the hitBox of party
                // member fadeTarget, which must be in 0 to 3.
                GameState.cursorPanel.draw(g, 0, hitBoxes[GameState.fadeTarget][0] - 12, hitBoxes[GameState.fadeTarget][1] + 0 + 5);
            }
            break;

        default:
            break;
        }
        // The header strip (240 wide, 10 + L high) and its box are drawn last on every call, so no
        // page can cover them. The box id is 41 plus bossPhase, placed at y 5 + L/2.
        GameState.drawFrame(g, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
        GameState.drawTinyIcon(g, 41 + bossPhase, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
    }

    // Repaints the screen for the given mode.
    private void drawContent(Graphics graphics, int mode) {
        if (GameState.dirty) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (costCol == 0) {
                // Modes 3 and 5 only clear the screen here. Mode 7 gets the header, and any other
                // mode gets the menu layout.
                switch (mode) {
                    case 3:
                    case 5:
                        break;
                    case 7:
                        drawHeaderScreen(graphics);
                        break;
                    default:
                        drawInnMenu(graphics);
                        break;
                }
            } else {
                drawBattleContent(graphics);
            }
            // GameState.dirty triggers a single full repaint and is then cleared. After that, each mode
            // below repaints only its own parts every frame.
            GameState.dirty = false;
        }
        frameCounter2++;
        // frameCounter2 cycles 0..99 and is passed to drawFrame as the animation frame.
        if (frameCounter2 >= 100) {
            frameCounter2 = 0;
        }
        switch (mode) {
            case 0:
                return;
            case 1:
                // needsRedraw is static and one-shot. Whichever mode consumes it clears it for
                // every BattleMenu.
                if (costCol == 0 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawInnMenu(graphics);
                    needsRedraw = false;
                }
                if (costCol != 0) {
                    graphics.setColor(0);
                    // Blanks the 86x75 box under the party poses, starting at the panel top, so
                    // the previous animation frame does not show through.
                    graphics.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        panelCache[playerData.units[i].x].drawFrame(graphics, characterFrames[i], frameCounter2, hitBoxes[i][0], hitBoxes[i][1] + 0, true);
                    }
                    if (frameCounter2 % 2 == 0) {
                        // Drawing the marker on even frames only makes it blink. It flips each
                        // frame because frameCounter2 steps by one.
                        cursorPanel.draw(graphics, 0, hitBoxes[availableMembers[fadeStep]][0] - 16, hitBoxes[availableMembers[fadeStep]][1] + 0 + 5);
                    }
                }
                dialog.paint(graphics);
                if (costCol == 0) {
                    drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                    drawTinyIcon(graphics, 41 + bossPhase, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                    return;
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                MainCanvas.drawTextBox(graphics, 41 + bossPhase, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
                return;
            case 2:
                dialog.paint(graphics);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                drawTinyIcon(graphics, 41 + bossPhase, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                return;
            case 4:
                drawHeaderScreen(graphics);
                drawActive(graphics);
                return;
            case 6:
            case 20:
                drawHeaderScreen(graphics);
                drawActive(graphics);
                return;
            case 7:
                if (needsRedraw) {
                    drawHeaderScreen(graphics);
                    needsRedraw = false;
                }
                drawFrame(graphics, 0, 0, 160, panelBottom);
                // The selected index is shown 1-based, so selectedIndex 0 prints as 1.
                String prompt = getText(66) + " " + (1 + super.selectedIndex) + "\n" + getText(73);
                MainCanvas.drawText(graphics, prompt.toCharArray(), 0, 0, 160, panelBottom, 0, 3);
                drawFrame(graphics, 160, 0 + (MainCanvas.lineHeight + 8), 80, 0 + panelBottom - (0 + (MainCanvas.lineHeight + 8)));
                return;
            case 8:
            case 9:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                paintWorld(graphics);
                drawHero(graphics);
                drawMarker(graphics);
                drawCharacter(graphics);
                // Mask the border that closes in step by step
                graphics.fillRect(0, 0, 240, borderSize * 4);
                graphics.fillRect(0, 320 - borderSize * 4, 240, borderSize * 4);
                // The side bars fill only the gap between the top and bottom bars, so the corners
                // are not painted twice. With borderSize 5 each bar is 20 px thick and the sides
                // are 280 tall.
                graphics.fillRect(0, borderSize * 4, borderSize * 4, 320 - borderSize * 8);
                graphics.fillRect(240 - borderSize * 4, borderSize * 4, borderSize * 4, 320 - borderSize * 8);
                // When busy, the status overlay replaces the title and the clip is left at full
                // screen.
                if (isBusy3()) {
                    drawStatus2(graphics);
                    graphics.setColor(packColor(255, 255, 255));
                    return;
                }
                // The title is drawn clipped to the area left open by the masking bars. The full
                // clip is restored right after, so later painting is not cut.
                graphics.setClip(borderSize * 4, borderSize * 4, 240 - borderSize * 8, 320 - borderSize * 4);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                drawTinyIcon(graphics, 41 + bossPhase, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                graphics.setClip(0, 0, 240, 320);
                return;
            case 10:
                if (costCol == 1 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawBattleContent(graphics);
                    needsRedraw = false;
                }
                paintTitle(graphics);
                graphics.setColor(0);
                graphics.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0, 86, 75);
                for (int member = 0; member < 4; member++) {
                    panelCache[playerData.units[member].x].drawFrame(graphics, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                }
                // Only this mode checks availableMembers for null before drawing the marker. Mode
                // 1 with costCol != 0, and mode 11, read it unchecked.
                if (availableMembers != null) {
                    cursorPanel.draw(graphics, 0, hitBoxes[availableMembers[fadeStep]][0] - 12, hitBoxes[availableMembers[fadeStep]][1] + 0 + 5);
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                MainCanvas.drawTextBox(graphics, 41 + bossPhase, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
                return;
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Requires availableMembers to be non-null and fadeStep to be a valid index into
                // it. The chosen value must also index hitBoxes.
                int chosen = availableMembers[fadeStep];
                // Centres the pose horizontally: a 48 px wide frame gives x = (240 - 48) / 2 = 96.
                int poseX = (240 - panelCache[playerData.units[chosen].x].getFrameWidth(characterFrames[chosen], 0)) / 2;
                panelCache[playerData.units[chosen].x].drawFrame(graphics, characterFrames[chosen], frameCounter2, poseX, 80, true);
                mapPanel.drawAnimFrame(graphics, 1, BattleCanvas.actionFrame, 120, 104);
                break;
            default:
                break;
        }
    }

    private void drawBattleBackground(Graphics graphics) {
        drawFrameTinted(graphics, 0, 10 + 1 * MainCanvas.lineHeight - 1, 80, 10 + 1 * MainCanvas.lineHeight, 150, 10, 150);
        // The footer is filled with the single colour 658100 instead of the framed style used by
        // the other views.
        drawFrame(costCol != 3 && costCol != 4 ? graphics : graphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        paintTitle(graphics);
        bossSprite.draw(graphics, costCol, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10 + 0);
        for (int i = 0; i < 4; i++) {
            panelCache[playerData.units[i].x].drawFrame(graphics, characterFrames[i], frameCounter2, hitBoxes[i][0], hitBoxes[i][1] + 0, true);
        }
    }

    private void drawPageDetails(Graphics graphics) {
        drawBattleBackground(graphics);
        int top = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 8;
        int style;
        switch (costCol) {
            case 0:
                // The label text id is 79 plus costCol, so costCol 0..5 uses texts 79..84.
                drawTinyIcon(graphics, 79, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top + 0, 200, 200, 200);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 1:
                drawTinyIcon(graphics, 80, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top + 0, 220, 220, 100);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 2:
                drawTinyIcon(graphics, 81, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top + 0, 200, 100, 10);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 3:
                drawTinyIcon(graphics, 82, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top + 0, 200, 150, 250);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 4:
                drawTinyIcon(graphics, 83, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                // Pages 4 and 5 fall through to one shared drawSlot call with the same tint; only
                // the slot index differs.
                style = 1;
                break;
            case 5:
                drawTinyIcon(graphics, 84, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                style = 3;
                break;
            // A costCol outside 0..5 gets only the background, with no label or slot.
            default:
                graphics.setColor(packColor(255, 255, 255));
                return;
        }
        drawSlot(graphics, style, 43, top + 0, 220, 220, 250);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void openPageMenu() {
        char[][] entries;
        int lastEntry;
        // costCol 3, 4 and any costCol above 5 get two entries; costCol 0 to 2 and 5 get three. Text
        // 72 always fills the last slot.
        if (costCol > 2 && costCol != 5) {
            entries = new char[2][];
            entries[0] = MainCanvas.getTextChars(77);
            lastEntry = 1;
        } else {
            entries = new char[3][];
            entries[0] = MainCanvas.getTextChars(77);
            entries[1] = MainCanvas.getTextChars(78);
            lastEntry = 2;
        }
        entries[lastEntry] = MainCanvas.getTextChars(72);
        // layoutPanels runs before the dialog receives its texts. relayout then sees the new list
        // with the selection and scroll reset to the top.
        layoutPanels();
        dialog.cells = entries;
        dialog.selected = 0;
        dialog.visibleRows = 0;
        dialog.relayout();
    }

    private void drawInnMenu(Graphics graphics) {
        // While busy, the backdrop and status view replace the whole menu layout.
        if (!isBusy3()) {
            drawFrameTinted(graphics, 0, 10 + 1 * MainCanvas.lineHeight - 1, 80, 10 + 1 * MainCanvas.lineHeight, 150, 10, 150);
            int topBase;
            int topExtra;
            // The frame's top edge is the smaller of (footer top minus footer height plus one) and
            // (panel top plus 75). If lineHeight were 12, the header is 22 tall, the panel top is
            // 43, the footer top is 266 and its height is 34. That gives min(233, 118) = 118, so
            // this else branch applies.
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                topBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                topExtra = 1;
            } else {
                topBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                topExtra = 75;
            }
            int top = topBase + topExtra;
            int bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
            int heightBase;
            int heightExtra;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                heightExtra = 1;
            } else {
                heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                heightExtra = 75;
            }
            // The frame runs from top down to the footer top inclusive. With lineHeight 12 it
            // starts at y 118 and is 266 - 118 + 1 = 149 tall.
            drawFrame(graphics, 0, top, 161, bottom - (heightBase + heightExtra) + 1);
            drawTinyIcon(graphics, 74, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
            paintTitle(graphics);
            drawFrame(graphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight);
            // The right column starts one pixel above the panel top plus the footer height and
            // ends on the footer top. With lineHeight 12 that is y 75 with height 192, so it
            // overlaps the 161-wide left frame by one pixel at x 160.
            drawFrame(graphics, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                    299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
            drawTinyIcon(graphics, 75, 5, 299 - (10 + 2 * MainCanvas.lineHeight) + 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
            String priceText = GameState.equipSlots[brightness][costCol] + " " + getText(25);
            int labelBase;
            int labelExtra;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                labelBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                labelExtra = 1;
            } else {
                labelBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                labelExtra = 75;
            }
            drawTextLegacy(graphics, priceText, 156, labelBase + labelExtra + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
            drawSlot(graphics, 1, 43, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 0 + 8, 250, 150, 100);
            for (int member = 0; member < 4; member++) {
                panelCache[playerData.units[member].x].drawFrame(graphics, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
            }
            // The icon frame is costCol + 6 here, while the battle background uses frame costCol.
            bossSprite.draw(graphics, costCol + 6, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10 + 0);
            graphics.setColor(packColor(255, 255, 255));
            return;
        }
        // Anchor 20 is TOP|LEFT, so the backdrop's corner sits at the screen origin.
        graphics.drawImage(MainCanvas.backImage, 0, 0, 20);
        graphics.setClip(0, 0, 240, 320);
        drawStatus2(graphics);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void drawBattleContent(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
        MainCanvas.drawTextBox(graphics, 41 + bossPhase, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
        drawFrameTinted(graphics, 0, 10 + 1 * MainCanvas.lineHeight - 1, 80, 10 + 1 * MainCanvas.lineHeight, 150, 10, 150);
        drawTinyIcon(graphics, 76, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
        paintTitle(graphics);
        drawFrame(graphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight);
        int topBase;
        int topExtra;
        if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
            topBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
            topExtra = 1;
        } else {
            topBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
            topExtra = 75;
        }
        int top = topBase + topExtra;
        int bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
        int heightBase;
        int heightExtra;
        if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
            heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
            heightExtra = 1;
        } else {
            heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
            heightExtra = 75;
        }
        drawFrame(graphics, 0, top, 161, bottom - (heightBase + heightExtra) + 1);
        drawFrame(graphics, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
        String priceText = GameState.equipSlots[brightness][costCol] + " " + getText(25);
        int labelBase;
        int labelExtra;
        if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
            labelBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
            labelExtra = 1;
        } else {
            labelBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
            labelExtra = 75;
        }
        // This label sits one text row lower than the matching label in drawInnMenu.
        drawTextLegacy(graphics, priceText, 156, labelBase + labelExtra + 5 + 1 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
        bossSprite.draw(graphics, costCol + 6, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10 + 0);
        for (int member = 0; member < 4; member++) {
            panelCache[playerData.units[member].x].drawFrame(graphics, characterFrames[member], frameCounter2, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
        }
    }

    /*
     * Menu drawing on a 299-pixel-tall layout whose rows grow with MainCanvas.lineHeight ("scale" in the
     * comments below): slot graphics, the two frames, per-member comparison markers and the count and
     * total panel.
     */
   /**
    * Styles 0 and 1 get the shaded strips and the base plate, and only style 0 adds the zig-zag.
    * Style 3 paints its own striped slot, and any other style draws nothing.
    */
   private void drawSlot(Graphics g, int style, int x, int y, int red, int green, int blue) {
      if (style < 2) {
         for(int col = 0; col < 16; ++col) {
            // Each channel is divided before it is multiplied, so the remainder is lost. With red
            // 200 and step 9 this gives 20 * 9 = 180. Since no step is above 9, a channel of 255
            // gives at most 225.
            g.setColor(GameState.packColor(this.dropTable[col] * (red / 10), this.dropTable[col] * (green / 10), this.dropTable[col] * (blue / 10)));
            g.drawLine(x + col, y, x + col, y + 55);
            // The 2-pixel lip under each strip is one step darker on a /15 scale. Red 200 with
            // step 9 gives 8 * 13 = 104, and a step of 1 gives black.
            g.setColor(GameState.packColor((this.dropTable[col] - 1) * (red / 15), (this.dropTable[col] - 1) * (green / 15), (this.dropTable[col] - 1) * (blue / 15)));
            g.drawLine(x + col, y + 55, x + col, y + 55 + 2);
         }
      }

      // Dark zig-zag pattern over the slot
      if (style == 0) {
         g.setColor(GameState.packColor(0, 0, 0));
         // The pattern starts 2 pixels lower. Seven rows 8 pixels apart fill the 55-pixel strip,
         // and four 4-pixel dashes alternate between offsets 0 and 4 across the 16 columns.
         y += 2;

         for(int row = 0; row < 7; ++row) {
            g.setColor(GameState.packColor(0, 0, 0));
            g.drawLine(x, y + row * 8, x + 3, y + row * 8);
            g.drawLine(x + 4, y + 4 + row * 8, x + 4 + 3, y + 4 + row * 8);
            g.drawLine(x + 8, y + row * 8, x + 8 + 3, y + row * 8);
            g.drawLine(x + 12, y + 4 + row * 8, x + 12 + 3, y + 4 + row * 8);
         }

         // Restores y, because the base plate below is placed from the unshifted top.
         y -= 2;
      }

      // Base plate below the slot
      if (style < 2) {
         g.setColor(GameState.packColor(7 * (red / 10), 7 * (green / 10), 7 * (blue / 10)));
         g.drawRect(x + 1, y + 55 + 4, 13, 4);
         g.setColor(GameState.packColor(4 * (red / 10), 4 * (green / 10), 4 * (blue / 10)));
         g.drawRect(x + 2, y + 55 + 5, 11, 2);
         g.setColor(GameState.packColor(8 * (red / 10), 8 * (green / 10), 8 * (blue / 10)));
         g.drawLine(x + 3, y + 55 + 6, x + 3 + 9, y + 55 + 6);
         g.setColor(GameState.packColor(5 * (red / 10), 5 * (green / 10), 5 * (blue / 10)));
         g.drawLine(x + 1, y + 55 + 4, x + 1 + 13, y + 55 + 4);

         g.fillRect(x + 2, y + 55 + 6, 1, 1);
         g.fillRect(x + 13, y + 55 + 6, 1, 1);
         g.fillRect(x + 1, y + 55 + 8, 1, 1);
         g.fillRect(x + 14, y + 55 + 8, 1, 1);
         g.setColor(GameState.packColor(3 * (red / 15), 3 * (green / 15), 3 * (blue / 15)));
         g.drawLine(x, y + 55 + 3, x + 15, y + 55 + 3);
         g.drawLine(x + 1, y + 55 + 9, x + 1 + 13, y + 55 + 9);
         g.drawLine(x, y + 55 + 5, x, y + 55 + 5 + 2);
         g.drawLine(x + 15, y + 55 + 5, x + 15, y + 55 + 5 + 2);
      }

      if (style == 3) {
         g.setColor(GameState.packColor(250, 100, 75));
         g.fillRect(x, y, 17, 55);
         g.setColor(GameState.packColor(220, 220, 75));

         // 27 steps of 2 pixels cover 54 rows. Using step % 2 shifts every other step one pixel
         // right, which makes the stripes wobble.
         for(int step = 0; step < 27; ++step) {
            g.drawLine(x + 1 + step % 2, y + step * 2, x + 1 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 6 + step % 2, y + step * 2, x + 6 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 9 + step % 2, y + step * 2, x + 9 + step % 2, y + step * 2 + 2);
            g.drawLine(x + 15 + step % 2, y + step * 2, x + 15 + step % 2, y + step * 2 + 2);
         }

         g.setColor(GameState.packColor(175, 175, 35));
         g.drawLine(x, y + 55, x + 16, y + 55);

         for(int col = 0; col < 9; ++col) {
            g.setColor(GameState.packColor(175, 175, 35));
            g.drawLine(x + col * 2 + 0, y + 55 + 2, x + col * 2 + 0, y + 55 + 7);
            // The odd-column tick is skipped on the last pass, so it stays within the 17-pixel
            // width (x .. x+16).
            if (col < 8) {
               g.drawLine(x + col * 2 + 1, y + 55 + 2, x + col * 2 + 1, y + 55 + 3);
            }

            g.setColor(GameState.packColor(200, 100, 75));
            g.drawLine(x + col * 2 + 0, y + 55 + 2, x + col * 2 + 0, y + 55 + 3);
         }
      }

   }

   /**
    * The left panel always starts at the smaller of 281 - 4*scale and 94 + 2*scale, and ends at
    * 290 - 2*scale. With scale 4 it starts at 102, ends at 282 and is 181 high. The right frame
    * starts at x = 160, so it shares one pixel column with the 161-wide panel.
    */
   private void drawLayout(Graphics g) {
      Graphics target;
      int frameX;
      int frameY;
      int frameW;
      int bottom;
      int base;
      int margin;
      int rows;
      int frameH;
      int top;
      switch(this.costCol) {
      case 3:
      case 4:
         {
            int headerY;
            int headerPad;
            // Both sides simplify to 281 - 4*scale <= 94 + 2*scale, which holds only once scale
            // reaches 32. Below that the panel sits 75 pixels under the two header rows.
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
               headerY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
               headerPad = 1;
            } else {
               headerY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
               headerPad = 75;
            }
            int panelY = headerY + headerPad;
            int panelBottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
            int heightBase;
            int heightExtra;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
               heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
               heightExtra = 1;
            } else {
               heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
               heightExtra = 75;
            }
            GameState.drawFrame(g, 0, panelY, 161, panelBottom - (heightBase + heightExtra) + 1);
            target = g;
            frameX = 160;
            // The frame top is 27 + 4*scale, and top below works out to the same value, so the
            // height is 263 - 6*scale. Scale 4 gives y 43 with height 239, drawn at 240.
            frameY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1;
            frameW = 80;
            bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
            base = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1;
            margin = 10;
            rows = 2;
            top = base + (margin + rows * MainCanvas.lineHeight) - 1;
            frameH = bottom - top;
            break;
         }
      default:
         {
            if (this.dialogState != 3 && this.dialogState != 5) {
               int headerY;
               int headerPad;
               if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                     <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                  headerY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                  headerPad = 1;
               } else {
                  headerY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                  headerPad = 75;
               }
               int panelY = headerY + headerPad;
               int panelBottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
               int heightBase;
               int heightExtra;
               if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                     <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                  heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                  heightExtra = 1;
               } else {
                  heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                  heightExtra = 75;
               }
               GameState.drawFrame(g, 0, panelY, 161, panelBottom - (heightBase + heightExtra) + 1);
               target = g;
               frameX = 160;
               // The frame top is the smaller of 281 - 4*scale and 27 + 5*scale. The second value
               // is used until scale reaches 29.
               frameY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                     <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                     ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                     : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1;
               frameW = 80;
               bottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
               if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                     <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) {
                  // Past that point the frame starts one row above the bottom edge instead of
                  // below the three header rows.
                  top = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                  frameH = bottom - top;
                  break;
               }
               base = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1;
               margin = 10;
               rows = 3;
               top = base + (margin + rows * MainCanvas.lineHeight) - 1;
               frameH = bottom - top;
               break;
            }
            int headerY;
            int headerPad;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
               headerY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
               headerPad = 1;
            } else {
               headerY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
               headerPad = 75;
            }
            int panelY = headerY + headerPad;
            int panelBottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
            int heightBase;
            int heightExtra;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
               heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
               heightExtra = 1;
            } else {
               heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
               heightExtra = 75;
            }
            GameState.drawFrame(g, 0, panelY, 161, panelBottom - (heightBase + heightExtra) + 1);
            target = g;
            frameX = 160;
            // Computes the same top and height as the branch above, written as single expressions.
            frameY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                  <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                  ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                  : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1;
            frameW = 80;
            frameH = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                  <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                  ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                  : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1);
            break;
         }
      }

      // The +1 makes the frame include its bottom line.
      GameState.drawFrame(target, frameX, frameY, frameW, frameH + 1);
   }

   // Shows for each party member whether the selected item is worse, better or equal
   private void drawComparisons(Graphics g, int item) {
      int[] values = new int[2];
      if (item > 7 && item < 48) {
         for(int member = 0; member < 4; ++member) {
            // A marker is drawn only for members whose mask bit is set in the item's statTable entry.
            // Items 8 to 47 map to statTable rows 1 to 40.
            if ((GameState.statTable[0 + item - 7][2] & GameState.playerData.units[member].getSize()) != 0) {
               values[0] = getAdjustedValue(member, (byte) (0 + item - 7));
               values[1] = getScaledValue(member, (byte) (0 + item - 7));
               if (values[0] < getHeroBonus(member)) {
                  // Tile 25 is drawn when the value is below the member's current one, tile 24
                  // when it is above, and "=" when they are equal. Each marker sits 8 pixels left
                  // of the member's hit box and 12 pixels below it.
                  GameState.iconPanel.draw(g, 25, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else if (values[0] > getHeroBonus(member)) {
                  GameState.iconPanel.draw(g, 24, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else {
                  drawTextLegacy(g, "=", this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 6);
               }
            }
         }
      } else {
         for (int member = 0; member < 4; ++member) {
            // Items from 48 upward index tableA at item - 48.
            if ((GameState.tableA[0 + item - 48][0] & GameState.playerData.units[member].getSize()) != 0) {
               // The character literals are plain ints. Items 49 to 64 use stat kind 3, 65 to 73
               // kind 1, 74 to 80 kind 2, and 81 to 88 kind 4.
               if (item >= (int)'1' && item <= 64) {
                  values[0] = computeElementBonus(member, 3, (byte) (0 + item - 48));
                  values[1] = computeStat(member, 3, (byte) (0 + item - 48));
               } else if (item >= (int)'A' && item <= 73) {
                  values[0] = computeElementBonus(member, 1, (byte) (0 + item - 48));
                  values[1] = computeStat(member, 1, (byte) (0 + item - 48));
               } else if (item >= (int)'J' && item <= 80) {
                  values[0] = computeElementBonus(member, 2, (byte) (0 + item - 48));
                  values[1] = computeStat(member, 2, (byte) (0 + item - 48));
               } else if (item >= (int)'Q' && item <= 88) {
                  values[0] = computeElementBonus(member, 4, (byte) (0 + item - 48));
                  values[1] = computeStat(member, 4, (byte) (0 + item - 48));
               }

               if (values[0] < getMaxStat(member)) {
                  GameState.iconPanel.draw(g, 25, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else if (values[0] > getMaxStat(member)) {
                  GameState.iconPanel.draw(g, 24, this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 0, false);
               } else {
                  drawTextLegacy(g, "=", this.hitBoxes[member][0] - 8, this.hitBoxes[member][1] + 12, 6);
               }
            }
         }
      }

      // Leaves the colour white for whatever is drawn next.
      g.setColor(GameState.packColor(255, 255, 255));
   }

   /**
    * Uses the same panel geometry as drawLayout. The label and count share the first text line,
    * and the total sits 2*scale lower.
    */
   private void drawValues(Graphics g, boolean full, int index) {
      int headerY;
      int headerPad;
      if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
         headerY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
         headerPad = 1;
      } else {
         headerY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
         headerPad = 75;
      }
      int panelY = headerY + headerPad;
      int panelBottom = 299 - (10 + 2 * MainCanvas.lineHeight) + 1;
      int heightBase;
      int heightExtra;
      if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
         heightBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
         heightExtra = 1;
      } else {
         heightBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
         heightExtra = 75;
      }
      GameState.drawFrame(g, 0, panelY, 161, panelBottom - (heightBase + heightExtra) + 1);
      // Labels are spaced two ids apart, so index 3 gives 1040.
      int labelId = 1034 + 2 * index;
      int labelY;
      int labelPad;
      if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
         labelY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
         labelPad = 1;
      } else {
         labelY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
         labelPad = 75;
      }
      GameState.drawTinyIcon(g, labelId, 5, labelY + labelPad + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
      String countText = "" + this.multiplier;
      int countY;
      int countPad;
      if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
         countY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
         countPad = 1;
      } else {
         countY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
         countPad = 75;
      }
      // The count is drawn at x = 156, the same x as the total below it.
      drawTextLegacy(g, countText, 156, countY + countPad + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
      Graphics target;
      String totalText;
      int textX;
      int rowY;
      int rowPad;
      if (full) {
         target = g;
         totalText = "" + this.multiplier * GameState.nameTexts[index][0] + " " + GameState.getText(25);
         textX = 156;
         int lineY;
         int linePad;
         if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
            lineY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
            linePad = 1;
         } else {
            lineY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
            linePad = 75;
         }
         rowY = lineY + linePad;
         rowPad = 5;
      } else {
         target = g;
         // The base value is halved before it is multiplied. A base of 7 with multiplier 3 gives
         // 21 when full, but 3 * 3 = 9 here.
         totalText = "" + this.multiplier * (GameState.nameTexts[index][0] / 2) + " " + GameState.getText(25);
         textX = 156;
         int lineY;
         int linePad;
         if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
            lineY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
            linePad = 1;
         } else {
            lineY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
            linePad = 75;
         }
         rowY = lineY + linePad;
         rowPad = 5;
      }
      drawTextLegacy(target, totalText, textX, rowY + rowPad + 2 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
   }

    /*
     * Battle menu screen on a 240x320 canvas. A right-aligned dialog sits under the title band, and
     * one of two lists sits in the lower area. activeState selects which panel has focus and what the
     * lists hold. The panels are static, so all instances share them.
     */
    private void initPanels() {
        dialog = new PagedGrid();
        dialog.columns = 1;
        dialog.active = true;
        if (this.costCol == 1) {
            // The dialog is right-aligned: its width is two glyphs plus 28, and its x is 240 minus
            // that width. Its top is the title band's bottom row. It is two rows tall for costCol
            // 1 and three rows otherwise.
            dialog.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight, true, (char[][]) null, (char[][]) null);
        } else {
            dialog.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight, true, (char[][]) null, (char[][]) null);
        }
        // The cursor gets no bounds here. States 1, 2, 6 and 7 of updateMenuState set them to a
        // 161-wide area.
        cursor = new PagedGrid();
        cursor.columns = 1;
        cursor.hasBorder = true;
        cursor.rowHeight = MainCanvas.lineHeight;
        detailCursor = new PagedGrid();
        PagedGrid itemList = detailCursor;
        // top of the list area: the higher of the two candidate positions
        int listTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75 ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
        // The height makes the list end on the first row of the bottom bar. With scale 12 that is
        // 266 - 118 + 1 = 149 pixels.
        itemList.setContent(0, listTop, 240, (299 - (10 + 2 * MainCanvas.lineHeight) + 1) - listTop + 1, true, (char[][]) null, (char[][]) null);
        // The item list starts hidden and is only activated by state 4.
        detailCursor.active = false;
        detailCursor.columns = 2;
        detailCursor.rowHeight = MainCanvas.lineHeight;
    }

    /**
     * The dialog is always drawn. Only one of the two lists is drawn, chosen by the flag.
     */
    private static void paintPanels(Graphics g, boolean paintStatusCursor) {
        dialog.paint(g);
        if (paintStatusCursor) {
            detailCursor.paint(g);
        } else {
            cursor.paint(g);
        }
    }

    private void updateMenuState() {
        int leftSoftKey;
        int rightSoftKey;
        int listTop;
        int heightTop = 0;
        int stockTop;
        // States 0, 1 and 6 always get badges 131/72. Otherwise, bossHp equal to 1 sets both
        // badges to -2.
        if (this.activeState == 1 || this.activeState == 6 || this.activeState == 0) {
            leftSoftKey = 131;
            rightSoftKey = 72;
        } else if (this.bossHp == 1) {
            leftSoftKey = -2;
            rightSoftKey = -2;
        } else {
            leftSoftKey = 131;
            rightSoftKey = 132;
        }
        GameState.setBars(leftSoftKey, rightSoftKey);
        switch (this.activeState) {
            // State 0 changes only the badges and leaves all panel state as it was.
            case 0:
                return;
            case 1:
                dialog.hoverIndex = -1;
                dialog.focused = true;
                PagedGrid listOnMenu = cursor;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    listTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    listTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                int menuY = listTop;
                int menuBottom = (299 - (10 + 2 * MainCanvas.lineHeight)) + 1;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                listOnMenu.setContent(0, menuY, 161, menuBottom - heightTop + 1, true, (char[][]) null, (char[][]) null);
                detailCursor.active = false;
                // State 1 puts both lists back on row 0. State 6 sets the same bounds but keeps
                // the previous selections.
                detailCursor.selected = 0;
                cursor.selected = 0;
                return;
            case 2:
                cursor.active = true;
                dialog.focused = false;
                // Copying selected into hoverIndex keeps the chosen dialog row marked while focus
                // moves to the list. States 1 and 6 clear it with -1 when focus returns.
                dialog.hoverIndex = dialog.selected;
                // Index 5 holds the row count and indices before it hold the ids, so a row never
                // has more than five ids. A count of 0 gives an empty list.
                short stockCount = GameState.mapTiles[this.costCol][this.brightness][5];
                char[][] stockNames = new char[stockCount][];
                char[][] stockPrices = new char[stockCount][];
                for (int row = 0; row < stockNames.length; row++) {
                    // Names are read from entry 1034 + id * 2, so id 3 reads entry 1040. The item
                    // list in state 4 uses the same base, while state 7 uses base 846.
                    stockNames[row] = MainCanvas.getTextChars(1034 + (GameState.mapTiles[this.costCol][this.brightness][row] * 2));
                    stockPrices[row] = MainCanvas.toChars(String.valueOf((int) GameState.nameTexts[GameState.mapTiles[this.costCol][this.brightness][row]][0]));
                }
                cursor.rightCells = stockPrices;
                // visibleRows starts at 0 for each new list. The overflow check below then reads
                // the value after layout.
                cursor.visibleRows = 0;
                PagedGrid listOnBuy = cursor;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    stockTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    stockTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                int stockY = stockTop;
                int stockBottom = (299 - (10 + 2 * MainCanvas.lineHeight)) + 1;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                listOnBuy.setBounds(0, stockY, 161, stockBottom - heightTop + 1);
                cursor.hasBorder = true;
                cursor.cells = stockNames;
                cursor.layout(false);
                // Centering runs only when layout leaves more rows than fit. Shorter lists stay at
                // their laid-out position.
                if (cursor.visibleRows < cursor.getRowCount()) {
                    cursor.centerContent(true, false);
                }
                cursor.focused = true;
                return;
            case 3:
                cursor.active = false;
                return;
            case 4:
                detailCursor.active = true;
                char[][] itemNames = new char[GameState.playerData.itemSlots.length][];
                char[][] itemCounts = new char[itemNames.length][];
                int[] itemIcons = new int[itemNames.length];
                for (int slot = 0; slot < itemNames.length; slot++) {
                    itemIcons[slot] = -1;
                    // An entry with quantity 0 still gets a row with empty text and no icon, so
                    // row indices stay equal to entry indices.
                    if (GameState.playerData.itemSlots[slot][1] != 0) {
                        char mark = GameState.nameTexts[GameState.playerData.itemSlots[slot][0]][2];
                        if (mark != '\u00ff') {
                            itemIcons[slot] = mark;
                        }
                        itemNames[slot] = MainCanvas.getTextChars(1034 + (GameState.playerData.itemSlots[slot][0] * 2));
                        itemCounts[slot] = MainCanvas.toChars(String.valueOf(GameState.playerData.itemSlots[slot][1]));
                    } else {
                        itemNames[slot] = MainCanvas.toChars("");
                        itemCounts[slot] = MainCanvas.toChars("");
                    }
                }
                detailCursor.cells = itemNames;
                detailCursor.rightCells = itemCounts;
                detailCursor.icons = itemIcons;
                detailCursor.visibleRows = 0;
                PagedGrid listOnSell = cursor;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                int itemsY = heightTop;
                int itemsBottom = (299 - (10 + 2 * MainCanvas.lineHeight)) + 1;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                listOnSell.setContent(0, itemsY, 161, itemsBottom - heightTop + 1, true, (char[][]) null, (char[][]) null);
                detailCursor.layout(false);
                if (detailCursor.visibleRows < detailCursor.getRowCount()) {
                    detailCursor.centerContent(true, false);
                }
                dialog.focused = false;
                dialog.hoverIndex = dialog.selected;
                detailCursor.focused = true;
                return;
            case 5:
                detailCursor.active = false;
                return;
            case 6:
                dialog.hoverIndex = -1;
                dialog.focused = true;
                PagedGrid listOnReturn = cursor;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    listTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    listTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                int returnY = listTop;
                int returnBottom = (299 - (10 + 2 * MainCanvas.lineHeight)) + 1;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                listOnReturn.setContent(0, returnY, 161, returnBottom - heightTop + 1, true, (char[][]) null, (char[][]) null);
                detailCursor.active = false;
                return;
            case 7:
                dialog.focused = false;
                dialog.hoverIndex = dialog.selected;
                cursor.focused = true;
                cursor.hoverIndex = -1;
                short spellCount = GameState.mapTiles[this.costCol][this.brightness][5];
                char[][] spellNames = new char[spellCount][];
                char[][] spellDetails = new char[spellCount][];
                for (int row = 0; row < spellCount; row++) {
                    spellNames[row] = MainCanvas.getTextChars(846 + (GameState.mapTiles[this.costCol][this.brightness][row] * 2));
                    // The number after text 22 groups ids into blocks of 32, four per step, giving
                    // 1 to 8. For example, id 45 gives (44 % 32) / 4 + 1 = 4, and id 33 starts
                    // again at 1.
                    spellDetails[row] = MainCanvas.toChars(new StringBuffer().append(GameState.getText(22)).append((((GameState.mapTiles[this.costCol][this.brightness][row] - 1) % 32) / 4) + 1).append("   ").append(Integer.toString(GameState.infoTexts[GameState.mapTiles[this.costCol][this.brightness][row]][10])).toString());
                }
                cursor.cells = spellNames;
                cursor.rightCells = spellDetails;
                cursor.visibleRows = 0;
                PagedGrid listOnSpells = cursor;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                int spellsY = heightTop;
                int spellsBottom = (299 - (10 + 2 * MainCanvas.lineHeight)) + 1;
                if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                    heightTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1;
                } else {
                    heightTop = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
                }
                listOnSpells.setBounds(0, spellsY, 161, spellsBottom - heightTop + 1);
                cursor.hasBorder = true;
                cursor.cells = spellNames;
                cursor.layout(false);
                if (cursor.visibleRows < cursor.getRowCount()) {
                    cursor.centerContent(true, false);
                    return;
                }
                return;
            default:
                return;
            case 8:
                // The list loses focus, but its selected row stays marked through hoverIndex.
                cursor.focused = false;
                cursor.hoverIndex = cursor.selected;
                return;
        }
    }

    private void paintTitle(Graphics g) {
        if (this.recordTag == 9 && this.costCol == 1) {
            GameState.drawFrameTinted(g, 160, 10 + 1 * MainCanvas.lineHeight - 1, 240 / 3, 10 + 1 * MainCanvas.lineHeight, 10, 120, 40);
            // Text is drawn 5 pixels inside the right edge of the 160..240 frame. Its y is the
            // band top plus half the band height of 10 + scale.
            GameState.drawTextLegacy(g, new StringBuffer().append(GameState.playerData.gold).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + (0 * MainCanvas.lineHeight) + (MainCanvas.lineHeight / 2), 10);
            return;
        }
        GameState.drawFrameTinted(g, 160, 10 + 1 * MainCanvas.lineHeight - 1, 240 / 3, 10 + 1 * MainCanvas.lineHeight, 10, 120, 40);
        GameState.drawTextLegacy(g, new StringBuffer().append(GameState.playerData.gold).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + (0 * MainCanvas.lineHeight) + (MainCanvas.lineHeight / 2), 10);
    }

    private void paintFrame(Graphics g, int textId) {
        if (this.costCol == 3 || this.costCol == 4) {
            // The bottom bar is 10 + 2*scale tall and ends at y 299. With scale 12 it starts at
            // 266.
            GameState.drawFrame(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        } else {
            GameState.drawFrame(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        }
        switch (this.costCol) {
            case 0:
            case 1:
            case 2:
            case 5:
                GameState.drawFillRect(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
                // The bar text is inset 5 pixels on the left and drawn 230 wide.
                MainCanvas.drawTextBox(g, textId, 5, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240 - 10, 10 + 2 * MainCanvas.lineHeight, 0, 6);
                return;
            case 3:
            case 4:
                GameState.drawFillRect(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
                MainCanvas.drawTextBox(g, textId, 5, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240 - 10, 10 + 2 * MainCanvas.lineHeight, 0, 6);
                return;
            default:
                return;
        }
    }

    private void paintScreen(Graphics g) {
        g.setColor(0);
        // The whole canvas is cleared to black before the frame and layout are drawn in white.
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        drawPageDetails(g);
        drawLayout(g);
    }

    private void layoutPanels() {
        // This returns early if initPanels has not created the dialog yet.
        if (dialog == null) {
            return;
        }
        // Only recordTag 9 and 8 resize the dialog. Under 9, costCol 0 and 1 give two rows. Under
        // 8, costCol 3 and 4 give two rows. Every other case gives three rows.
        if (this.recordTag == 9) {
            if (this.costCol == 1) {
                dialog.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else if (this.costCol == 0) {
                dialog.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else {
                dialog.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight);
                return;
            }
        } else if (this.recordTag == 8) {
            if (this.costCol == 3 || this.costCol == 4) {
                dialog.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else {
                dialog.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight);
                return;
            }
        }
    }

    public final int getSelection() {
        // Sound and music can be toggled only in these states. In state 2 they are also blocked
        // while recordTag is 6, or 9 with lastAction2 9, or while isState(3) or isState(2) holds.
        if (super.scrollOffset == 8 || super.scrollOffset == 11 || super.scrollOffset == 16 ||
                super.scrollOffset == 5 && this.hud.isReady() || super.scrollOffset == 2 && this.active2
                        && this.dropChance == 0 && this.recordTag != 6 && (this.recordTag != 9 || this.lastAction2 != 9)
                        && !isState(3) && !isState(2)) {
            if (MainCanvas.isKeyPressed(2048L, 2048L)) {
                GameState.toggleAudio();
            }
            if (MainCanvas.isKeyPressed(1024L, 1024L)) {
                GameState.toggleVibration();
            }
        }
        switch (super.scrollOffset) {
            case 0:
                MainCanvas.startLoading();
                GameState.setBars(-1, -1);
                GameState.cursorOffset = 0;
                lastRoll = -1;
                super.targetScroll = 25;
                break;
            case 1:
                GameState.setBars(-1, 136);
                clearEffects();
                if (this.battleView != null) {
                    this.battleView.clearMenus();
                }
                // Dropping the canvas makes state 21 build a new one next time.
                this.battleView = null;
                this.phase = this.active2 ? 0 : 2;
                System.gc();
                MainCanvas.refreshScreen();
                super.targetScroll = 2;
                break;
            case 2:
                if (GameState.musicToggle && this.dropChance == 0 && this.recordTag != 6 && this.recordTag != 8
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
                this.elapsed = 200;
                GameState.clearSlots();
                if (canPushBlock()) {
                    this.cellW = 0;
                    this.elapsed = 100;
                }
                super.targetScroll = 50;
            // State 3 falls through, so the intro phase it just set is handled in the same call.
            case 50:
                switch (this.elapsed) {
                    case 100:
                        if (tickIntro()) {
                            this.elapsed = 200;
                            this.effectSprite = null;
                        }
                        break;
                    case 200:
                        // Starting at -2 makes state 4 wait seven calls before it sets the entry
                        // at frameTimer 5.
                        this.frameTimer = -2;
                        GameMap.startMode = this.hitCount == 123 ? 21 : 15;
                        super.targetScroll = 4;
                        GameState.setBars(-1, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (this.frameTimer >= 5) {
                    if (this.needsRedraw2) {
                        this.hud.setEntry(this.menuIndex, this.hitCount);
                    } else {
                        this.hud.setEntry(terrainType(), randomTileGroup());
                    }
                    this.needsRedraw2 = false;
                    super.targetScroll = 51;
                    MainCanvas.startLoading();
                }
                ++this.frameTimer;
                break;
            case 5:
                int choice = this.hud.getSelection();
                // A result of 1 starts the step-by-step load in state 24, and 2 exits through
                // state 17. Any other value keeps polling.
                if (choice == 1) {
                    GameState.setKeyBank(0);
                    super.targetScroll = 24;
                    GameState.cursorOffset = 0;
                    MainCanvas.startLoading();
                    break;
                }
                if (choice != 2) break;
                super.targetScroll = 17;
                break;
            case 6:
                MainCanvas.refreshScreen();
                super.targetScroll = 2;
                GameState.clearSlots();
                this.busy2 = false;
                clearEffects();
                System.gc();
                break;
            case 7:
                GameState.setBars(-2, -2);
                super.targetScroll = 21;
                break;
            case 8:
                switch (this.battleView.getSelection()) {
                    case 1: {
                        vMenuElap();
                        super.targetScroll = 1;
                        // Badges are cleared only when one of these flag pairs has its first flag
                        // set and its second unset.
                        if (GameState.playerData.unlocked[40] && !GameState.playerData.unlocked[25] ||
                                GameState.playerData.unlocked[42] && !GameState.playerData.unlocked[22] ||
                                GameState.playerData.unlocked[41] && !GameState.playerData.unlocked[39] ||
                                GameState.playerData.unlocked[44] && !GameState.playerData.unlocked[26]) {
                            GameState.setBars(-1, -1);
                        }
                        accumulatePlayTime();
                        // This return ends the call here, after accumulatePlayTime.
                        return -1;
                    }
                    case 2: {
                        vMenuElap();
                        this.blocked = true;
                        super.targetScroll = 1;
                        break;
                    }
                    case 3: {
                        vMenuElap();
                        this.canSwim = true;
                        super.targetScroll = 1;
                        break;
                    }
                    case 4: {
                        super.targetScroll = 17;
                        break;
                    }
                    case 5: {
                        restoreParty(1);
                        beginState(0);
                        super.targetScroll = 1;
                        break;
                    }
                    case 6: {
                        restoreParty(2);
                        beginState(1);
                        super.targetScroll = 1;
                        break;
                    }
                    case 7: {
                        restoreParty(3);
                        beginState(2);
                        super.targetScroll = 1;
                        break;
                    }
                    default: {
                        accumulatePlayTime();
                        return -1;
                    }
                }
                break;
            case 11:
                if (this.hitCount == 123) {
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
                long sinceLast = now - this.lastTickMillis2;
                // The absolute difference means a clock that jumps backwards also advances the
                // scroll.
                if ((sinceLast > 0L ? sinceLast : -sinceLast) > 80L) {
                    ++this.counter;
                    this.lastTickMillis2 = now;
                }
                // The scroll ends once the text height plus the image height, less 20, has passed.
                // For example, 300 + 200 - 20 = 480 steps.
                int scrollEnd = this.scrollY + this.panelHeight - 20;
                // Uses the same key mask as state 16 to skip ahead to state 13.
                if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                    super.targetScroll = 13;
                }
                if (this.counter >= scrollEnd) {
                    this.frameTimer = 0;
                    this.counter = 0;
                    GameState.setBars(-1, -1);
                    super.targetScroll = 31;
                }
                if (this.frameTimer > 0) {
                    --this.frameTimer;
                    GameState.dirty = true;
                }
                break;
            case 12:
                Resources.open("c", 28, GameState.RANGE_BATTLE);
                this.tileSprite = GameState.loadPanel(68, 10, 11);
                Resources.close();
                layoutSprite();
                GameState.clearSlots();
                GameState.setKeyBank(0);
                super.targetScroll = 30;
            // State 12 falls through into 30 after loading the panel.
            case 30:
                if (this.frameTimer >= 5) {
                    GameState.playerData.unlocked[35] = true;
                    this.counter = 0;
                    Resources.loadBlock(2);
                    if (this.hitCount == 123) {
                        this.scrollFirst = 383;
                        this.tileSprite.flipMode = 1;
                    } else {
                        this.scrollFirst = 382;
                        this.tileSprite.flipMode = 0;
                    }
                    this.tileSprite.setFrame(0, 0, 0, 0);
                    this.scrollY = GameState.lineSpacing() * MainCanvas.wrapCountId(this.scrollFirst, 240);
                    GameState.setBars(-1, 134);
                    backColor = 0;
                    super.targetScroll = 11;
                }
                ++this.frameTimer;
                break;
            case 13:
                Resources.unloadBlock(2);
                this.tileSprite = null;
                GameState.setBars(-1, -1);
                GameState.setKeyBank(0);
                if (this.hitCount == 123) {
                    // Counts down from 26 in state 18 until it drops below 0.
                    this.counter = 26;
                    super.targetScroll = 22;
                    break;
                }
                GameState.handleKey(0, 3);
                super.targetScroll = 1;
                break;
            case 14:
                GameState.clearSlots();
                GameState.setKeyBank(0);
                GameState.setBars(-1, -1);
                super.targetScroll = 15;
                GameState.cursorOffset = 0;
                MainCanvas.startLoading();
                resetView();
                System.gc();
                break;
            case 15:
                renderAllSlices();
                GameState.setBars(205, 132);
                super.targetScroll = 16;
                MainCanvas.finishLoading();
                GameState.cursorOffset++;
                break;
            case 16:
                if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                    lastRoll = 3;
                    vMenuElap();
                    super.targetScroll = 1;
                    GameState.setBars(-1, -1);
                    break;
                }
                handleInput();
                break;
            case 17:
                GameState.screenFader.setPixel(0, 10, -1);
                // Both state fields go back to 0. The early return of 1 skips accumulatePlayTime, unlike
                // every other path, which returns -1.
                super.targetScroll = 0;
                super.scrollOffset = 0;
                GameState.setBars(-1, -1);
                Resources.unloadBlock(10);
                Resources.unloadBlock(13);
                Resources.unloadBlock(12);
                return 1;
            case 18:
                --this.counter;
                GameState.transitionSprite.setFrame(this.counter, 10, -1, 0);
                if (this.counter >= 0) break;
                super.targetScroll = 19;
                GameState.setBars(135, -1);
                break;
            case 19:
                if (!MainCanvas.isKeyPressed(4096L, 4096L)) break;
                this.counter = 0;
                super.targetScroll = 20;
                GameState.setBars(-1, -1);
                break;
            case 20:
                ++this.counter;
                GameState.transitionSprite.setFrame(this.counter, 10, -1, 0);
                // After counting up to 27 in state 20, the game saves and the exit state 17
                // follows.
                if (26 >= this.counter) break;
                GameState.saveSaveData((PartyData) null, 3);
                System.gc();
                this.hitCount = 0;
                super.targetScroll = 17;
                GameState.transitionSprite = null;
                GameState.releasePanel(26);
                break;
            case 21:
                GameState.clearSlots();
                GameState.setKeyBank(0);
                this.battleView = new BattleCanvas();
                this.battleView.initGame();
                this.battleView.getSelection();
                System.gc();
                super.targetScroll = 8;
                GameState.refreshMemberInfo(GameState.playerData);
                GameState.setBars(131, 132);
                break;
            case 22:
                unloadSceneGraphics();
                Resources.open("c", 28, GameState.RANGE_BATTLE);
                GameState.transitionSprite = GameState.loadPanel(26, 8, 9);
                Resources.close();
                // The frame starts at 255 before state 18 steps it.
                GameState.transitionSprite.setFrame(255, 1, -1, 0);
                super.targetScroll = 18;
                break;
            case 23:
                if (!updateLoadStep()) break;
                super.targetScroll = 1;
                MainCanvas.finishLoading();
                break;
            case 24:
                // One load step runs per call, since cursorOffset rises after each one. Group 123
                // leaves at step 1 for the scroll, so step 2 is skipped.
                switch (GameState.cursorOffset) {
                    case 0: {
                        this.hud.clearMenus();
                        break;
                    }
                    case 1: {
                        if (this.hitCount == 123) {
                            GameState.setKeyBank(0);
                            // State 30 likewise waits from -2 until frameTimer reaches 5.
                            this.frameTimer = -2;
                            super.targetScroll = 12;
                            MainCanvas.finishLoading();
                            break;
                        }
                        vMenuElap();
                        break;
                    }
                    case 2: {
                        clearEffects();
                        tryEnterState(2);
                        updateMenu();
                        super.targetScroll = 6;
                        MainCanvas.finishLoading();
                        break;
                    }
                    default:
                        break;
                }
                ++GameState.cursorOffset;
                break;
            case 25:
                releaseSceneRes();
                super.targetScroll = 23;
                break;
            case 31:
                ++this.counter;
                // The fade runs for 40 calls. Group 123 uses the mirrored direction -7.
                if (this.counter <= 40) {
                    int dir = this.hitCount == 123 ? -7 : 7;
                    this.tileSprite.setFrame(this.counter, dir, 1, 0);
                    backColor = SpriteSheet.clampChannel(0, this.counter, dir, 1) & 0xFF;
                    // The channel byte is copied into R, G and B to make a gray, so 0x80 becomes
                    // 0x808080.
                    backColor = backColor | backColor << 8 | backColor << 16;
                    break;
                }
                super.targetScroll = 13;
                break;
            case 51:
                if (this.hud.canAct()) {
                    GameState.setBars(-2, -2);
                    this.phase = 0;
                    MainCanvas.finishLoading();
                    System.gc();
                    super.targetScroll = 5;
                }
                break;
            default:
                break;
        }
        accumulatePlayTime();
        return -1;
    }

    private void layoutSprite() {
        if (this.tileSprite == null) {
            return;
        }
        this.panelWidth = this.tileSprite.frameWidth(0);
        this.panelHeight = this.tileSprite.frameHeight(0);
        if (this.panelWidth > 240) {
            this.panelWidth = 240;
        }
        if (this.panelHeight > 299) {
            this.panelHeight = 299;
        }
        // The image is clamped to a 240x299 area and centred. A width of 200 gives offsetX 20, and
        // a height of 320 gives offsetY 0.
        this.offsetX = (240 - this.panelWidth) / 2;
        this.offsetY = (299 - this.panelHeight) / 2;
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
        for (int i = 0; i < soundTable.length; ++i) {
            // Tiles already unlocked on the current map are drawn as tile 46.
            if (soundTable[i] != GameState.playerData.stageKind || !GameState.playerData.cleared[i]) continue;
            setTileByte(musicTable[i], effectTable[i], 46);
        }
    }

    private static int findTile(int x, int y) {
        // Returns -1 when no item sits at (x, y) on the current map.
        for (int i = 0; i < soundTable.length; ++i) {
            if (GameState.playerData.stageKind != soundTable[i] || x != musicTable[i] || y != effectTable[i]) continue;
            return i;
        }
        return -1;
    }

    private boolean useItem(int idx) {
        int msg;
        // An item already taken plays animationData[8] and reports false without changing anything.
        if (GameState.playerData.cleared[idx]) {
            setDataTable(8);
            return false;
        }
        boolean allowed = this.addItem(tileTypes[idx], gridData[idx]);
        if (allowed) {
            // groupTable holds item indices, not item ids, so the index itself is looked up here.
            int group = findGroup(idx);
            if (group != -1) {
                // items in one group are taken together
                for (int i = 0; i < groupTable[group].length; ++i) {
                    int groupItem = groupTable[group][i];
                    GameState.playerData.cleared[groupItem] = true;
                    // Every member of the group is unlocked, but only members on the current map
                    // get their tile redrawn.
                    if (GameState.playerData.stageKind != soundTable[groupItem]) continue;
                    setTileByte(musicTable[groupItem], effectTable[groupItem], 46);
                    flashCell(musicTable[groupItem], effectTable[groupItem]);
                }
            } else {
                GameState.playerData.cleared[idx] = true;
                setTileByte(musicTable[idx], effectTable[idx], 46);
                flashCell(musicTable[idx], effectTable[idx]);
            }
        }
        if (allowed) {
            if (GameState.isConsumable(tileTypes[idx])) {
                MainCanvas.setTextParam(6, 1034 + tileTypes[idx] * 2);
                msg = 35;
            } else if (GameState.isKeyItem(tileTypes[idx])) {
                GameState.nextTrack = 0;
                GameState.handleKey(0, GameState.nextTrack);
                // Equipment messages are numbered from 1246 upward starting at id 89, so id 100
                // gives message 1257.
                msg = 1246 + tileTypes[idx] - 89;
                if (tileTypes[idx] == 100) {
                    GameState.playerData.unlocked[8] = true;
                }
            } else if (gridData[idx] == -1) {
                msg = 37;
            } else if (gridData[idx] == -2) {
                msg = 38;
            } else {
                MainCanvas.setTextParam(3, "" + gridData[idx]);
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
        if (this.dataBuf != null) {
            return true;
        }
        return false;
    }

    private boolean advanceRecord() {
        if (this.dataBuf.length - 1 < this.bonus) {
            this.recordTag = 0;
            return false;
        }
        // A zero byte marks the end of the records. bonus is not advanced, so later calls keep
        // stopping here.
        if (this.dataBuf[this.bonus] == 0) {
            this.recordTag = 0;
            return false;
        }
        this.recordTag = this.dataBuf[this.bonus++];
        this.dialogState = 0;
        return true;
    }

    private byte readByte() {
        if (this.dataBuf.length - 1 < this.bonus) {
            return 0;
        }
        return this.dataBuf[this.bonus++];
    }

    private int readUnsignedByte() {
        if (this.dataBuf.length - 1 < this.bonus) {
            return 0;
        }
        return this.dataBuf[this.bonus++] & 0xFF;
    }

    private short readShort() {
        // Two bytes must remain. Otherwise 0 is returned and nothing is consumed.
        if (this.dataBuf.length - 1 < this.bonus + 1) {
            return 0;
        }
        int high = this.dataBuf[this.bonus++] & 0xFF;
        int low = this.dataBuf[this.bonus++] & 0xFF;
        // The value is big-endian and signed: 0x01, 0x2C gives 300, and 0xFF, 0xFE gives -2.
        return (short) ((high << 8) + low);
    }

    private int readUnsignedShort() {
        if (this.dataBuf.length - 1 < this.bonus + 1) {
            return 0;
        }
        int high = this.dataBuf[this.bonus++] & 0xFF;
        int low = this.dataBuf[this.bonus++] & 0xFF;
        // The unsigned form of the same read: 0xFF, 0xFE gives 65534.
        return (high << 8) + low;
    }

    private void setData(byte[] dataBuf) {
        this.dataBuf = dataBuf;
        this.bonus = 0;
        // This reads the first tag at once. An empty buffer or a leading zero byte leaves
        // recordTag at 0.
        this.advanceRecord();
        this.drawMarker = false;
        this.currentAnim = -1;
    }

    private void loadData(byte[] dataBuf) {
        this.setData(dataBuf);
    }

    private void setDataTable(int index) {
        this.setData(this.animationData[index]);
        // This must follow setData, because setData resets currentAnim to -1.
        this.currentAnim = index;
        if (this.currentAnim == 4 || this.currentAnim == 5) {
            GameState.setBars(-1, -1);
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
            int[] keys = -1 < entry ? this.animOffsetY : this.cursorPos;
            byte keyIndex = -1 < entry ? entry : (byte) 1;
            int key = keys[keyIndex];
            int pos = i;
            while (0 < pos) {
                byte prev = this.drawOrder[pos - 1];
                int[] prevKeys = -1 < prev ? this.animOffsetY : this.cursorPos;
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
    private static boolean pushHistory(short value) {
        // mode (the stack top) never passes 35, so the stack needs at least 36 slots. The shift runs
        // over the whole array, not just up to mode.
        if (34 < GameState.playerData.mode) {
            for (int i = 0; i < GameState.playerData.stats.length - 1; ++i) {
                GameState.playerData.stats[i] = GameState.playerData.stats[i + 1];
            }
            --GameState.playerData.mode;
        }
        ++GameState.playerData.mode;
        GameState.playerData.stats[GameState.playerData.mode] = value;
        return true;
    }

    private static int popHistory() {
        // An empty stack returns 0, which cannot be told apart from a stored 0.
        if (GameState.playerData.mode < 0) {
            return 0;
        }
        short value = GameState.playerData.stats[GameState.playerData.mode--];
        return value;
    }

    private static void resetHistory() {
        GameState.playerData.mode = -1;
    }

    private int randomTileGroup() {
        int group = 0;
        // On map type 0, tiles 55–60 pick group 64 or 65 at random and tiles 61–65 pick group 66.
        // Any other tile picks an 8-wide grid of 32-cell regions, so cursor (33, 70) gives 1 + 2*8
        // = 17. Other maps use coinCount.
        group = GameState.playerData.stageKind == 0 ? (this.getTileByte(this.cursorPos[0], this.cursorPos[1]) < 55 || this.getTileByte(this.cursorPos[0], this.cursorPos[1]) > 60 ? (this.getTileByte(this.cursorPos[0], this.cursorPos[1]) < 61 || this.getTileByte(this.cursorPos[0], this.cursorPos[1]) > 65 ? (this.cursorPos[0] - 1) / 32 + this.cursorPos[1] / 32 * 8 : 66) : (GameState.random.nextInt() >>> 1) % 2 + 64) : coinCount;
        if (group == -1) {
            return -1;
        }
        // Each group owns 8 consecutive bytes in dataBytes, and one is picked at random. The mask
        // keeps values 128–255 positive.
        return GameState.dataBytes[group * 8 + (GameState.random.nextInt() >>> 1) % 8] & 0xFF;
    }

    private int terrainType() {
        int tile = this.getTileByte(this.cursorPos[0], this.cursorPos[1]);
        if (GameState.playerData.stageKind == 0) {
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
        return killCount;
    }

    public final void syncScroll() {
        // This check reads scrollOffset and targetScroll before super.syncScroll runs.
        if (super.scrollOffset != super.targetScroll && super.targetScroll == 12) {
            GameState.setBars(-1, -1);
        }
        super.syncScroll();
        if (super.scrollOffset == 5) {
            this.hud.syncScroll();
        } else if (super.scrollOffset == 8) {
            this.battleView.syncScroll();
        }
    }

    private static void vMenuElap() {
        // While delayCounter is positive, the music is left alone and the counter only runs down.
        if (delayCounter > 0) {
            --delayCounter;
            return;
        }
        // The music is checked only on every tenth frame.
        if (MainCanvas.frameCounter % 10 != 0) {
            return;
        }
        int idle = 0;
        int track = -1;
        // On map type 0, travel mode (lastEvent) 3 forces track 12 and 2 forces track 8. A track of -1 means no
        // music is set.
        track = GameState.playerData.stageKind == 0 ? (GameState.playerData.lastEvent == 3 ? 12 : (GameState.playerData.lastEvent == 2 ? 8 : lastRoll)) : lastRoll;
        if (track == -1) {
            return;
        }
        // The track is restarted only when neither it nor track 0 is playing.
        if (!GameState.isKeyPressed(0, track) && !GameState.isKeyPressed(0, 0)) {
            GameState.setKeyBank(0);
            GameState.handleKey(0, track);
        }
    }

    /**
     * Rolls for a random encounter on each step. menuOffset is the percent threshold: it rises by
     * one per step without an encounter, up to 15, and is reset to -2 minus a random amount after
     * one.
     */
    private boolean rollEncounter() {
        if (GameState.playerData.stageKind == 0) {
            // tileData is indexed here with cursorPos[0] as the row and cursorPos[1] as the
            // column.
            final int tile = this.getTileByte(this.cursorPos[0], this.cursorPos[1]);
            if (38 == tile) {
                return false;
            }
            if (this.cursorPos[0] == 153 && this.cursorPos[1] == 147) {
                return false;
            }
            if (GameState.playerData.lastEvent == 3) {
                return false;
            }
            // In travel mode 2 (lastEvent) the threshold is held at 1 before the roll, so a miss can only raise
            // it to 2 until the next call caps it again.
            if (GameState.playerData.lastEvent == 2 && 1 < this.menuOffset) {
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
    private String[][] splitLines(final String text) {
        final char[] chars = MainCanvas.toChars(text);
        final Vector<String[]> vector = new Vector<>();
        int line = 0;
        int start = 0;
        int breakPos = 0;
        int width = 0;
        final int length = text.length();
        // The loop runs one past the end so that i == length flushes the last line like a %n.
        for (int i = 0; i <= length; ++i) {
            boolean pageBreak = false;
            boolean lineBreak = false;
            if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
                lineBreak = true;
            }
            else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
                pageBreak = true;
            }
            // Width grows one character at a time (the one before i). A line therefore breaks
            // before the character that would pass 230, even inside a word, and trim removes
            // spaces left at the split.
            final int partWidth = MainCanvas.textWidth(chars, breakPos, i - 1);
            if (width + partWidth > 230) {
                line = addCell(vector, line, text.substring(start, breakPos));
                start = breakPos;
                breakPos = i;
                width = partWidth;
            }
            else {
                breakPos = i;
                width += partWidth;
            }
            if (lineBreak || pageBreak) {
                line = addCell(vector, line, text.substring(start, i));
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
        final String[][] pages = new String[vector.size()][];
        for (int j = 0; j < pages.length; ++j) {
            pages[j] = vector.elementAt(j);
        }
        return pages;
    }

    /**
     * Stores text as the given line of the current page, opening a new page when line is 0. Returns the next
     * line index, which wraps from 4 to 0.
     */
    private static int addCell(final Vector<String[]> vector, int line, final String text) {
        String[] page;
        if (line == 0) {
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
        page[line++] = text.trim();
        if (line == 4) {
            line = 0;
        }
        return line;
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
        // travel mode 0 (lastEvent).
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
                GameState.setBars(-1, -1);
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
        switch (GameState.playerData.lastEvent) {
            case 0: {
                // dropAmount values 0 to 2 pick frames 17 to 19; any other value draws nothing.
                switch (this.dropAmount) {
                    case 0: {
                        GameState.iconPanel.draw(graphics, 17, 120, 160);
                        break;
                    }
                    case 1: {
                        GameState.iconPanel.draw(graphics, 18, 120, 160);
                        break;
                    }
                    case 2: {
                        GameState.iconPanel.draw(graphics, 19, 120, 160);
                        break;
                    }
                }
                break;
            }
            case 1: {
                BattleMenu.cursorSprite.drawAnimFrame(graphics, this.cursorPos[2], 0, 112, 154);
                break;
            }
            case 2: {
                // Not drawn at cell (153, 147) while moveProgress is 0. rollEncounter also skips
                // that cell.
                if (!(GameState.playerData.shades[0] == 153 && GameState.playerData.shades[1] == 147 && this.moveProgress == 0)) {
                    BattleMenu.cursorSprite2.drawAnimFrame(graphics, this.cursorPos[2], this.cameraOffsetX, 112, 154);
                }
                break;
            }
            case 3: {
                BattleMenu.bigSprite.drawAnimFrame(graphics, GameState.playerData.tints[2], 0, 112, 106);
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
        int index;
        int kind;
        // Byte 60 is passed as kind 0 with index 0 and also zeroes GameState.lastIndex. Any other
        // byte is passed as kind 1 with the byte itself.
        if ((index = this.readUnsignedByte()) == 60) {
            GameState.lastIndex = 0;
            kind = 0;
            index = GameState.lastIndex;
        }
        else {
            kind = 1;
        }
        GameState.handleKey(kind, index);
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
        boolean finished = false;
        int slice = 0;
        while (!finished) {
            finished = this.renderSlice(slice);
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
        switch (GameState.playerData.lastEvent) {
            case 2: {
                targetX = GameState.playerData.shades[0];
                position = GameState.playerData.shades;
                break;
            }
            default: {
                targetX = GameState.playerData.position[0];
                position = GameState.playerData.position;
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
        this.imageWidth = MainCanvas.backImage.getWidth();
        this.imageHeight = MainCanvas.backImage.getHeight();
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
            if (MainCanvas.isKeyPressed(4096L, 4096L)) {
                // Only a wrap back to level 0 recentres the view. Clearing autoMoving forces a
                // full rebuild on the next call.
                if (++this.comboBonus >= BattleMenu.costTable.length) {
                    this.comboBonus = 0;
                    this.updateZoom();
                }
                this.autoMoving = false;
            }
            else if (MainCanvas.isKeyHeld(262400L, 262160L)) {
                if ((this.edgeFlags & 0x8) != 0x0) {
                    // The step is dataStep * 6 tiles, e.g. 12 tiles (6 pixels) at spawnLimit 2 or
                    // 6 tiles (12 pixels) at spawnLimit 8.
                    this.comboTimer += this.dataStep * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(131076L, 131136L)) {
                if ((this.edgeFlags & 0x4) != 0x0) {
                    this.comboTimer -= this.dataStep * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(32784L, 32772L)) {
                if ((this.edgeFlags & 0x1) != 0x0) {
                    this.comboCount -= this.dataStep * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(65600L, 65792L)) {
                if ((this.edgeFlags & 0x2) != 0x0) {
                    this.comboCount += this.dataStep * 6;
                }
            }
            else {
                this.isSoundMuted = false;
            }
            if (!this.autoMoving) {
                GameState.setBars(-1, -1);
            }
        }
        else {
            // refreshView must run first, so pixelX and pixelY2 reflect the new centre before the
            // buffer scrolls.
            this.refreshView();
            this.scrollIntoView();
            this.autoMoving = true;
            this.isSoundMuted = false;
            GameState.setBars(205, 132);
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
        if (MainCanvas.frameCounter % 6 < 3) {
            graphics.setColor(0);
        }
        int playerX;
        int[] position;
        switch (GameState.playerData.lastEvent) {
            case 2: {
                playerX = GameState.playerData.shades[0];
                position = GameState.playerData.shades;
                break;
            }
            default: {
                playerX = GameState.playerData.position[0];
                position = GameState.playerData.position;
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
        final int vehicleX = GameState.playerData.shades[0];
        final int vehicleY = GameState.playerData.shades[1];
        final int vehicleScreenX = ((vehicleX - this.shopStock) * this.spawnLimit >> 2) * 1;
        final int vehicleScreenY = ((vehicleY - this.shopCursor) * this.spawnLimit >> 2) * 1;
        // Each vehicle marker is drawn only while its event flag is set.
        if (GameState.playerData.unlocked[16]) {
            graphics.setColor(16777215);
            if (MainCanvas.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(vehicleScreenX - 1, vehicleScreenY - 1, 3, 3);
        }
        final int secondX = GameState.playerData.tints[0];
        final int secondY = GameState.playerData.tints[1];
        final int secondScreenX = ((secondX - this.shopStock) * this.spawnLimit >> 2) * 1;
        final int secondScreenY = ((secondY - this.shopCursor) * this.spawnLimit >> 2) * 1;
        if (GameState.playerData.unlocked[26]) {
            graphics.setColor(16777215);
            if (MainCanvas.frameCounter % 6 < 3) {
                graphics.setColor(255);
            }
            graphics.fillRect(secondScreenX - 1, secondScreenY - 1, 3, 3);
        }
        // A triangle wave 0,1,2,3,4,4,3,2,1,0 over 10 frames moves the edge arrows in and out.
        int bounce = MainCanvas.frameCounter % 10;
        if (bounce > 4) {
            bounce = 9 - bounce;
        }
        if (this.edgeFlags != 0) {
            if ((this.edgeFlags & 0x2) != 0x0) {
                GameState.iconPanel.draw(graphics, 23, 0 - bounce + 240 - 5 - GameState.iconPanel.frameWidth(16), 149, 0, false);
            }
            if ((this.edgeFlags & 0x1) != 0x0) {
                GameState.iconPanel.draw(graphics, 22, 5 + bounce, 149, 0, false);
            }
            if ((this.edgeFlags & 0x4) != 0x0) {
                GameState.iconPanel.draw(graphics, 16, 120, 5 + bounce, 0, false);
            }
            if ((this.edgeFlags & 0x8) != 0x0) {
                GameState.iconPanel.draw(graphics, 15, 120, 0 - bounce + 299 - 5 - GameState.iconPanel.frameHeight(15), 0, false);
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

    // Field notes for the map drawing below (the fields are declared at the top of the class):
    // mapWidth/mapHeight: map size in tiles. cursorPos: cursor tile position.
    // busy: while true, the next scroll redraws the whole back buffer.
    // cameraTileX/cameraTileY: scroll direction while the view slides from one tile to the next.
    // bitmapBytes: tile drawn outside the map bounds. hudAlpha: remaining slide steps.
    // hudBlink: pixels moved per slide step. lastX/lastY: tile position the slide starts from.
    // lastDir: slide direction 0 up, 1 right, 2 down, 3 left. blockSize: pixel size of one tile on
    // the overview map. imageWidth/imageHeight: size of the overview buffer.
    // bonusTimer/enemyKills: first tile held in the back buffer; itemUses/deathCount: ring buffer
    // offset of that tile. hiScore/lastScore: map size used for wrapping the view.
    // isFullscreen: whether the back buffer holds valid content. screenWidth/screenHeight: map size
    // used for wrapping tile lookups. battleStarted/cutsceneActive: whether the map wraps around on
    // the X and Y axis. loadProgress/pixelY: top left pixel of the view.

	/**
	 * Same wrapped copy as drawViewport, but from the overview map front buffer of imageWidth by
	 * imageHeight into a 240 x 299 view.
	 */
	private void drawScreenTiles(Graphics g)
	{		
		int sceneL = playerTileX * blockSize;
		int sceneT = charmCount * blockSize;
		
		int backW = imageWidth;
		int backH = imageHeight;
		
		int viewX = (playerTileX - bufferX) * blockSize + pixelX;
		int viewY = (charmCount - bufferY) * blockSize + pixelY2;
		
		if(viewX > backW)
			viewX -= backW;
		
		if(viewY > backH)
			viewY -= backH;
			
		int top, left, bot, right;
			
		int offsetY;
		int offsetX;				
		
		// A flag of 0 means the view runs past the buffer edge and is drawn in parts
		if(viewX >= sceneL && viewX > backW - 240)
			left = 0;
		else			
			left = 1;
		
		if(viewY >= sceneT && viewY > backH - 299)
			top = 0;
		else			
			top = 1;
			
		if(left != 0)
		{
			if(top != 0)
			{
				offsetX = 0 - viewX;
				offsetY = 0 - viewY;
				
				bot = 299;
				right = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = backH - viewY;				
				drawClipped(0, 0, 240, cutTop, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 - viewX;
				offsetY = 0 + cutTop;
				
				bot = 299 - cutTop;
				right = 240;
				
				left = 0;
				top = cutTop;
			}
		}
		else
		{
			if(top != 0)
			{
				int cutLeft = backW - viewX;				
				drawClipped(0, 0, cutLeft, 299, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 - viewY;
				
				bot = 299;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = backW - viewX;
				int cutTop = backH - viewY;
				
				drawClipped(0, 0, cutLeft, cutTop, 0 - viewX, 0 - viewY, g);
				
				drawClipped(0 + cutLeft, 0, 240 - cutLeft, cutTop, 0 + cutLeft, 0 - viewY, g);
				
				drawClipped(0, 0 + cutTop, cutLeft, 299 - cutTop, 0 - viewX, 0 + cutTop, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 + cutTop;
				
				bot = 299 - cutTop;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
				
		// Draws the remaining piece, which is the whole view when nothing wraps.
		drawClipped(left, top, right, bot, offsetX, offsetY, g);
		
		g.setClip(0, 0, 240, 320);
	}
	
	private static void drawClipped(int left, int top, int right, int bot, 
			int x, int y, Graphics g)
	{
		if(bot <= 0)
			return;
		
		g.setClip(left, top, right, bot);
		g.drawImage(MainCanvas.backImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// Fills a rectangle in pieces of at most 240 x 320
	private static void fillBackground(Graphics g, int x, int y, int width, int height)
	{
		// Only one split per axis is made, and the last fillRect takes whatever is left past 240
		// or 320.
		if(width <= 240)
		{
			if(height > 320)
			{
				g.fillRect(x, y, width, 320);
				
				y += 320;
				height -= 320;
			}
		}
		else
		{
			if(height <= 320)
			{
				g.fillRect(x, y, 240, height);
				
				x += 240;
				width -= 240;
			}
			else
			{
				g.fillRect(x, y, 240, 320);
				g.fillRect(x + 240, y, width - 240, 320);
				g.fillRect(x, y + 320, 240, height - 320);
				
				x += 240;
				y += 320;
				width -= 240;
				height -= 320;
			}
		}		
		
		g.fillRect(x, y, width, height);
	}
    
    // Redraws a block of tiles on the overview map buffer
    private void drawTileRegion(int topCol, int topRow, int colCount, int rowCount)
    {
    	Graphics g = MainCanvas.backBuffer;
    	
    	int endCol = topCol + colCount;
		int endRow = topRow + rowCount;
		
		if(topCol >= endCol || topRow >= endRow)
			return;    	    		
    	
		// Buffer pixel of the block's first tile, wrapped by the buffer size in tiles. colCount
		// and rowCount are counts, not end positions.
		int startX = (topCol + (playerTileX - bufferX)) % bagSlots * blockSize;
		int startY = (topRow + (charmCount - bufferY)) % cellCountY * blockSize;
		
		g.setClip(0, 0, imageWidth, imageHeight);
		
		int endX = startX + colCount * blockSize;
		int endY = startY + rowCount * blockSize;
				
		g.setColor(255);
		
		// Clear the block, split where it wraps past the buffer edges
		if(endX <= imageWidth)
			if(endY <= imageHeight)
				fillBackground(g, startX, startY, endX - startX, endY - startY);
			else
			{
				fillBackground(g, startX, startY, endX - startX, imageHeight - startY);							
				fillBackground(g, startX, 0, endX - startX, endY - imageHeight);				
			}	
		else
			if(endY <= imageHeight)
			{
				fillBackground(g, startX, startY, imageWidth - startX, endY - startY);
				fillBackground(g, 0, startY, endX - imageWidth, endY - startY);
			}
			else
			{
				fillBackground(g, startX, startY, imageWidth - startX, imageHeight - startY);				
				fillBackground(g, 0, startY, endX - imageWidth, imageHeight - startY);				
				fillBackground(g, startX, 0, imageWidth - startX, endY - imageHeight);
				fillBackground(g, 0, 0, endX - imageWidth, endY - imageHeight);
			}
		
		int drawY = startY;
		
		// One column, one row and a full block take separate loops. drawY and drawX wrap at the
		// buffer size.
		if(colCount == 1)
		{    		
    		for(int row = topRow; row < endRow; row++)
    		{
    			if(drawY >= imageHeight)
    				drawY -= imageHeight;
    			
    			drawTileColor(g, topCol * dataStep, row * dataStep, startX, drawY);
    			
    			drawY += blockSize;
    		}
		}
		else
			if(rowCount == 1)
			{
				int drawX = startX;
				
				for(int col = topCol; col < endCol; col++)
				{
	    			if(drawX >= imageWidth)
	    				drawX -= imageWidth;
	    			
	    			drawTileColor(g, col * dataStep, topRow * dataStep, drawX, startY);
	    			
	    			drawX += blockSize;
	    		}
			}
			else
			{
				int drawX = startX;    		
				
				for(int col = topCol; col < endCol; col++)
				{
	    			if(drawX >= imageWidth)
	    				drawX -= imageWidth;
	    			
	    			drawY = startY;
	        		for(int row = topRow; row < endRow; row++)
	        		{
	        			if(drawY >= imageHeight)
	        				drawY -= imageHeight;
	        			
	        			drawTileColor(g, col * dataStep, row * dataStep, drawX, drawY);
	        			
	        			drawY += blockSize;
	        		}
	    			
	    			drawX += blockSize;
	    		}    		
			}
    }
    
    // Draws one tile of the overview map in a color chosen by its type
    private void drawTileColor(Graphics g, int col, int row, int x, int y)
    {
    	// Cells off the map keep the cleared background.
    	if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight)
    		return;
    	
    	int tile = 0;
    	
    	if((tile = getTileByte(col, row)) <= 14)
    		g.setColor(4172095);
    	else
    		if(15 <= tile && tile <= 23)
    			g.setColor(2125360);
    		else
    			if(24 <= tile && tile <= 28)
    				g.setColor(10469311);
    			else
    				if(29 <= tile && tile <= 33)
    					g.setColor(16762722);
    				else
    					if(34 <= tile && tile <= 54)
    						g.setColor(15790320);
    					else
    						if(55 <= tile && tile <= 60)
    							g.setColor(4376575);
    						else
    							if (66 <= tile && tile <= 74)
    								g.setColor(13074239);    		    	
    							else    							
    								if(75 <= tile)
    									g.setColor(15790320);
    								else
    								{
    									// Tiles 61-65 are drawn only next to a tile outside that range
    									boolean rightOK = false;
    									boolean leftOK = false;
    									boolean bottomOK = false;
    									boolean topOK = false;
    						    		
    									int chkX = 0;
    									int chkY = 0;
    									
    									// Neighbours are checked dataStep cells away in the order
    									// right, left, below, above, stopping at the first one
    									// outside 61-65. Neighbours off the map do not count.
    									if((chkX = col + dataStep) < mapWidth)
    										if(getTileByte(chkX, row) < 61
    												|| 65 < getTileByte(chkX, row))
    										rightOK = true;
    							    	if(!rightOK)
    							    		if(0 <= (chkX = col - dataStep))
    							    			if(getTileByte(chkX, row) < 61
    							    					|| 65 < getTileByte(chkX, row))
    							    			leftOK = true;    					    	
    								    	if(!leftOK)
    								    		if((chkY = row + dataStep) < mapHeight)
    								    			if(getTileByte(col, chkY) < 61
    								    					|| 65 < getTileByte(col, chkY))
    								    			bottomOK = true;
    								    	if(!bottomOK)    						    	
    								    		if(0 <= (chkY = row - dataStep))
    								    			if(getTileByte(col, chkY) < 61
    								    					|| 65 < getTileByte(col, chkY))
    								    			topOK = true;
    								    	// A cell surrounded only by 61-65 tiles or the map
    								    	// edge keeps the background.
    								    	if(!rightOK && !leftOK && !bottomOK && !topOK)
    	    									return;
    								    	
    								    	g.setColor(5939455);
    								}
    	
    	g.fillRect(x, y, blockSize, blockSize);    	
    }
    
    // Creates the tile back buffer on first use
    public static void initBuffer()
    {
    	if(backBuffer == null)
    	{
	    	// 336 x 336 px, of which the ring uses 256 x 336 (16 x 21 tiles). Later calls reuse
	    	// the same buffer.
	    	backBuffer = Image.createImage(1344 / 4, 1344 / 4);
	    	backGraphics = backBuffer.getGraphics();
	    	backGraphics.setFont(Fonts.font);
    	}
    }
    
    private void resetView(boolean scrollX, boolean scrollY)
    {
    	screenWidth = hiScore = mapWidth;
    	screenHeight = lastScore = mapHeight;
    	
    	// Forces a full back buffer redraw on the next scroll.
    	isFullscreen = false;
    	battleStarted = scrollX;
    	cutsceneActive = scrollY;
    }
 
    // Moves the view to the cursor, following a running slide
    private void updateScroll()
	{
    	int scrollX;
    	int scrollY;
    	int mapPixels;
		scrollX = cursorPos[0];
		scrollY = cursorPos[1];
		
		cameraTileX = 0;
		cameraTileY = 0;
		
		int slideOffset = 0;
		
		if(0 < hudAlpha)
		{
			hudAlpha--;
			
			switch(lastDir)
			{
				case 0:
					cameraTileY = -1;
					break;
				case 1:
					cameraTileX = 1;
					break;
				case 2:
					cameraTileY = 1;
					break;
				case 3:
					cameraTileX = -1;
					break;
			}
			
			// hudBlink must be nonzero while a slide runs. 16 / hudBlink steps of hudBlink px
			// add up to one 16 px tile only when hudBlink divides 16. With 4 px per step there
			// are 4 steps, and after the first decrement hudAlpha is 3, so the view has moved (4 -
			// 3) * 4 = 4 px.
			int stepCount = 16 / hudBlink;					
			slideOffset = (stepCount - hudAlpha) * hudBlink;
			scrollX = lastX;
			scrollY = lastY;
		}		
		
		loadProgress = scrollX * 16 - slideOffset * cameraTileX;
		pixelY = scrollY * 16 - slideOffset * cameraTileY;
		
		// Center the view on the screen
		loadProgress -= 112;
		// 160 is half the 320 px height. The 112 above puts the 16 px cursor tile at the middle of
		// the 240 px width.
		pixelY -= 160;
		
		if(battleStarted)
		{
			mapPixels = hiScore * 16;
			
			// Keeps the view x in 0 to mapWidth * 16 - 1 when the map wraps horizontally.
			while(loadProgress < 0)
				loadProgress += mapPixels;
			
			while(loadProgress >= mapPixels)
				loadProgress -= mapPixels;
		}
		
		if(cutsceneActive)
		{
			mapPixels = lastScore * 16;
			
			while(pixelY < 0)
				pixelY += mapPixels;
			
			while(pixelY >= mapPixels)
				pixelY -= mapPixels;
		}
		
		scrollView();
		
		// Marks the buffer valid so the next update redraws only the tiles that came into view.
		busy = false;
		isFullscreen = true;
	}    
    
    private static void drawMap(Graphics g)
    {    	
    	drawViewport(g);    	
    }
    
	// Brings the back buffer up to the view, redrawing only the tiles that came in
	// when possible and the whole buffer otherwise
	private void scrollView()
	{
		int shiftX = 0;
		int shiftY = 0;
		
		boolean fullRedraw = !(isFullscreen && !busy);
		
		if(!fullRedraw)
		{			
			// Pixel offset of the view from the first buffered column. A negative value means the
			// view moved left of it, and the count of new columns is rounded up, so -20 px brings
			// in (20 + 15) / 16 = 2 columns.
			if((shiftX = loadProgress - bonusTimer * 16) < 0)
			{
				shiftX = (-shiftX + 15) / 16;
				
				// A shift of a whole buffer width or more leaves nothing to reuse, so the whole
				// buffer is redrawn.
				if(shiftX >= 16)
					fullRedraw = true;
				else
				{
					bonusTimer -= shiftX;
					itemUses -= shiftX;
					
					if(itemUses < 0)
						itemUses += 16;
					
					if(battleStarted && bonusTimer < 0)
						bonusTimer += hiScore;
							
					redrawRegion(bonusTimer, enemyKills, shiftX, 21);
				}					
			}					
			else
			{
				// The buffer holds 16 columns (256 px) for a 240 px screen, so the view may sit up
				// to 16 px into it before columns are dropped. 33 px drops (33 - 1) / 16 = 2
				// columns.
				if(shiftX > 16)
				{
					shiftX = (shiftX - 1) / 16;
					
					if(shiftX >= 16)
						fullRedraw = true;
					else
					{
						bonusTimer += shiftX;
						itemUses += shiftX;						
										
						if(itemUses >= 16)
							itemUses -= 16;
						
						if(battleStarted && bonusTimer >= hiScore)
							bonusTimer -= hiScore;
						
						// Columns leaving on the left are reused for the new ones on the right,
						// which begin 16 - n columns after the new first column.
						redrawRegion(bonusTimer + 16 - shiftX, enemyKills, shiftX, 21);
					}
				}					
			}
		}
		
		if(!fullRedraw)
		{			
			if((shiftY = pixelY- enemyKills * 16) < 0)
			{
				shiftY = (-shiftY + 15) / 16;
				
				if(shiftY >= 21)
					fullRedraw = true;
				else
				{
					enemyKills -= shiftY;
					deathCount -= shiftY;
					
					if(deathCount < 0)
						deathCount += 21;
					
					if(cutsceneActive && enemyKills < 0)
						enemyKills += lastScore;
					
					redrawRegion(bonusTimer, enemyKills, 16, shiftY);
				}						
			}						
			else
			{
				if(shiftY > 16)
				{
					shiftY = (shiftY - 1) / 16;
					
					// Vertical shifts redraw all 21 rows once they reach the buffer height.
					if(shiftY >= 21)
						fullRedraw = true;
					else
					{
						enemyKills += shiftY;
						deathCount += shiftY;						
										
						if(deathCount >= 21)
							deathCount -= 21;
						
						if(cutsceneActive && enemyKills >= lastScore)
							enemyKills -= lastScore;
						
						redrawRegion(bonusTimer, enemyKills + 21 - shiftY, 16, shiftY);
					}
				}
			}
		}
				
		if(fullRedraw)
		{
			// Java division truncates toward zero, so a negative pixel position takes one less. -5
			// / 16 gives 0, which becomes -1.
			bonusTimer = loadProgress / 16;
			
			if(loadProgress < 0)
				bonusTimer--;
			
			if(battleStarted)
			{
				while(bonusTimer < 0)
					bonusTimer += hiScore;
				
				while(bonusTimer >= hiScore)
					bonusTimer -= hiScore;
			}
			
			enemyKills = pixelY / 16;
			
			if(pixelY < 0)
				enemyKills--;
			
			if(cutsceneActive && enemyKills < 0)
			{
				while(enemyKills < 0)
					enemyKills += lastScore;
				
				while(enemyKills >= lastScore)
					enemyKills -= lastScore;
			}
			
			// A full redraw restarts the ring at offset zero on both axes.
			itemUses = 0;
			deathCount = 0;
			
			redrawRegion(bonusTimer, enemyKills, 16, 21);
		}			
	}
	
	// Draws a block of tiles into the 16 x 21 tile ring back buffer
	private void redrawRegion(int topCol, int topRow, int colCount, int rowCount)
	{
		int endCol = topCol + colCount;
		int endRow = topRow + rowCount;
		
		if(topCol >= endCol || topRow >= endRow)
			return;
		
		clipBuffer(0, 0, 256, 336);
		
		// Buffer pixel of map column topCol. If the first column 10 sits at ring slot 3, column 12
		// lands at slot 5, x 80.
		int startX = (topCol + (itemUses - bonusTimer)) % 16 * 16;
		int startY = (topRow + (deathCount - enemyKills)) % 21 * 16;
		
		// With wrapping on, the first column is reduced into 0 to screenWidth - 1 while the span
		// length is kept. With screenWidth 40, topCol 38 and 4 columns, the loop runs from 38 to
		// 42.
		int fromCol = battleStarted ? topCol - topCol % screenWidth : 0;
		int toCol = endCol - fromCol;
		fromCol = topCol - fromCol;
		
		int fromRow = cutsceneActive ? topRow - topRow % screenHeight : 0;
		int toRow = endRow - fromRow;
		
		int rowLimit = toRow;	
		fromRow = topRow - fromRow;
		
		if(colCount == 1)
		{
			int drawY = startY;
			
			for(int row = fromRow; row < rowLimit; row++)
			{
				if(cutsceneActive && row == screenHeight)
				{
					row = 0;
					rowLimit -= screenHeight;
				}
				
				// Ring rows wrap at 336 px (21 rows) and columns at 256 px (16 columns).
				if(drawY >= 336)
					drawY -= 336;
				
				drawTile(backGraphics, fromCol, row, startX, drawY);
				
				drawY += 16;
			}
		}
		else
		{
			int drawX = startX;
			
			if(rowCount == 1)
			{
				for(int col = fromCol; col < toCol; col++)
				{
					// At the map edge the loop restarts at column 0 and shortens its end by the
					// map width, so the example draws 38, 39, 0, 1.
					if(battleStarted && col == screenWidth)
					{
						col = 0;
						toCol -= screenWidth;
					}
					
					if(drawX >= 256)
						drawX -= 256;
					
					drawTile(backGraphics, col, fromRow, drawX, startY);
					
					drawX += 16;
				}
			}
			else
			{
				int drawY = startY;
				
				for(int col = fromCol; col < toCol; col++)
				{
					if(battleStarted && col == screenWidth)
					{
						col = 0;
						toCol -= screenWidth;
					}
	    			
	    			if(drawX >= 256)
	    				drawX -= 256;
	    			
	    			drawY = startY;
	    			// Copied for each column because the inner loop shortens its bound when rows
	    			// wrap.
	    			int columnRowLimit = rowLimit;
	    			for(int row = fromRow; row < columnRowLimit; row++)
	    			{
	    				if(cutsceneActive && row == screenHeight)
	    				{
	    					row = 0;
	    					columnRowLimit -= screenHeight;
	    				}
	    				
	    				if(drawY >= 336)
	    					drawY -= 336;
	    				
	    				drawTile(backGraphics, col, row, drawX, drawY);
	    				
	    				drawY += 16;
	    			}
	    			
	    			drawX += 16;
	    		}				
			}
		}
	}
	
	// Copies the visible part of the ring back buffer to the screen
	private static void drawViewport(Graphics g)
	{
		int sceneL = itemUses * 16;
		int sceneT = deathCount * 16;
		
		int viewX = (itemUses - bonusTimer) * 16 + loadProgress;
		int viewY = (deathCount - enemyKills) * 16 + pixelY;
		
		if(viewX > 256)
			viewX -= 256;
		
		if(viewY > 336)
			viewY -= 336;
		
		int top, left, bot, right;
		
		int offsetY;
		int offsetX;
		
		// A flag of 0 means the view runs past the buffer edge and is drawn in parts
		if(viewX >= sceneL && viewX > 16)
			left = 0;
		else
			left = 1;
		
		if(viewY >= sceneT && viewY > 16)
			top = 0;
		else
			top = 1;
		
		if(left != 0)
		{
			if(top != 0)
			{
				offsetX = 0 - viewX;
				offsetY = 0 - viewY;
				
				bot = 320;
				right = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = 336 - viewY;
				drawCachedPart(0, 0, 240, cutTop, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 - viewX;
				offsetY = 0 + cutTop;
				
				bot = 320 - cutTop;
				right = 240;
				
				left = 0;
				top = cutTop;
			}
		}
		else
		{
			if(top != 0)
			{
				// Width from the view to the right edge of the buffer. The rest of the screen
				// comes from the start of the buffer, drawn at screen x cutLeft.
				int cutLeft = 256 - viewX;
				drawCachedPart(0, 0, cutLeft, 320, 0 - viewX, 0 - viewY, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 - viewY;
				
				bot = 320;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = 256 - viewX;
				int cutTop = 336 - viewY;
				
				// When both axes wrap, the screen is pieced together from four parts of the
				// buffer, and the last part is drawn after the branch.
				drawCachedPart(0, 0, cutLeft, cutTop, 0 - viewX, 0 - viewY, g);
				
				drawCachedPart(0 + cutLeft, 0, 240 - cutLeft, cutTop, 0 + cutLeft, 0 - viewY, g);
				
				drawCachedPart(0, 0 + cutTop, cutLeft, 320 - cutTop, 0 - viewX, 0 + cutTop, g);
				
				offsetX = 0 + cutLeft;
				offsetY = 0 + cutTop;
				
				bot = 320 - cutTop;
				right = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
		
		drawCachedPart(left, top, right, bot, offsetX, offsetY, g);
		
		// The full screen clip is restored so later drawing is not cut to the last piece.
		setClipRect(0, 0, 240, 320, g);
	}
	
	/**
	 * right and bot are a width and a height, as setClip takes them, not edge coordinates.
	 */
	private static void drawCachedPart(int left, int top, int right, int bot,
		int x, int y, Graphics g)
	{
		// A piece with no height is skipped. A cutTop of 320 leaves 0 for the lower part.
		if(bot <= 0)
			return;		
		
		setClipRect(left, top, right, bot, g);
		g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);		
	}
	
	private static void setClipRect(int left, int top, int right, int bot, Graphics g)
	{
		g.setClip(left, top, right, bot);
	}
	
	private static void clipBuffer(int left, int top, int right, int bot)
	{
		backGraphics.setClip(left, top, right, bot);
	}
    
	// Draws one 16 x 16 tile from the tile sheet
	private void drawTile(Graphics g, int col, int row, int x, int y)
    {
		int tile;
		
		// Cells outside the map show the tile picked from bitmapBytes.
		if(col < 0 || row < 0 || col >= screenWidth || row >= screenHeight)
	    	tile = bitmapBytes[GameState.playerData.stageKind];
	    else
	    	tile = getTileByte(col, row);		
		
		// The tile sheet holds 16 tiles of 16 px per row, so tile 37 is row 2, column 5, at (80,
		// 32). The sheet is drawn shifted so only that cell falls inside the clip.
		int tileRow = tile / 16;
		int anchorY = tileRow * 16;
		
		int tileCol = tile % 16;
		int anchorX = tileCol * 16;    			
		
		int leftX = x;
		int topY = y;	
		
		g.setClip(leftX, topY, 16, 16);
		g.drawImage(tileImages[GameState.playerData.dayCount], leftX - anchorX, topY - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    private void loadMenuPanel() {
        // The sprite must be loaded between Resources.open and Resources.close.
        Resources.open("c", 28, GameState.RANGE_BATTLE);
        bossSprite = GameState.loadPanel(70, 14, 15, 0);
        Resources.close();
    }

    // Advances the menu state machine by one frame and returns the next state; 12 closes the menu.
    private int updateState(int result, int service, int priceRow) {
        // Only in states 1, 2, 10 and 11, and only on every tenth frame, this issues handleKey(0,
        // 7), and only while neither key 7 nor key 19 of bank 0 is pressed.
        if (autoRepeat && (result == 1 || result == 2 || result == 10 || result == 11) && MainCanvas.frameCounter % 10 == 0 && !GameState.isKeyPressed(0, 7) && !GameState.isKeyPressed(0, 19))
            GameState.handleKey(0, 7);
        // A "break done" skips the shared setBars(leftSoftKey, rightSoftKey) call below. A plain "break" or "break
        // states" reaches it instead, so every such path must assign both leftSoftKey and rightSoftKey first.
        done: {
            // While bossStance is nonzero, each call only counts it down and the state machine is
            // skipped. The tail of the method still runs.
            if (bossStance == 0) {
                int leftSoftKey;
                int rightSoftKey;
                states: switch (result) {
                case 0:
                    GameState.setKeyBank(0);
                    phase = 1;
                    updateSlotStates(0);
                    lastDir = 0;
                    // dialog is static, so the panels are built once and shared by every
                    // BattleMenu.
                    if (dialog == null)
                        initPanels();
                    // A zero service takes the restore path. Any other value takes the recruit list. service
                    // and priceRow also index the price in equipSlots[priceRow][service].
                    if (service == 0) {
                        GameState.setBars(131, 72);
                        result = 1;
                        bossTimer = 0;
                        bossHp = 16;
                        dialog.cells = new char[][] {
                            MainCanvas.getTextChars(71), MainCanvas.getTextChars(72)
                        };
                    } else {
                        GameState.loadMapPanel(10);
                        availableMembers = getAvailableMembers();
                        GameState.fadeStep = 0;
                        result = 10;
                        if (availableMembers != null) {
                            GameState.setBars(131, 72);
                            bossHp = 21;
                        } else {
                            GameState.setBars(-1, 72);
                            bossHp = 20;
                        }
                        dialog.cells = new char[][] {
                            MainCanvas.getTextChars(19), MainCanvas.getTextChars(20)
                        };
                    }
                    layoutPanels();
                    dialog.selected = 0;
                    dialog.visibleRows = 0;
                    dialog.relayout();
                    dialog.active = true;
                    break done;

                case 1:
                    dialog.pollInput();
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.handleKey(1, 8);
                        result = 12;
                        resetGame();
                        break done;
                    }
                    if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                        if (dialog.selected == 0) {
                            if (GameState.playerData.gold >= GameState.equipSlots[priceRow][service]) {
                                borderSize = 0;
                                if (service == 0) {
                                    GameState.handleKey(1, 1);
                                    bossHp = 17;
                                    dialog.cells[0] = MainCanvas.getTextChars(19);
                                    dialog.cells[1] = MainCanvas.getTextChars(20);
                                    GameState.setBars(131, 132);
                                    // This returns straight away, so the bossTimer/bossPhase
                                    // update at the end of the method does not run on this frame.
                                    return 2;
                                }
                                GameState.setBars(-2, -2);
                                bossHp = 22;
                                BattleCanvas.actionFrame = 0;
                                result = 11;
                            } else {
                                GameState.handleKey(1, 2);
                                bossPhase = 10;
                                bossTimer = 10;
                                if (service == 0)
                                    bossHp = 16;
                                else
                                    bossHp = 17;
                            }
                        } else {
                            GameState.handleKey(1, 1);
                            result = 12;
                            resetGame();
                        }
                    }
                    break done;

                case 2:
                    dialog.pollInput();
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.handleKey(1, 8);
                        bossHp = 16;
                        result = 1;
                        GameState.setBars(131, 72);
                        dialog.cells[0] = MainCanvas.getTextChars(71);
                        dialog.cells[1] = MainCanvas.getTextChars(72);
                        break done;
                    }
                    if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                        GameState.handleKey(1, 1);
                        if (dialog.selected == 0) {
                            // Gold is checked again right before it is deducted. Case 1 only
                            // checked it before offering the confirmation.
                            if (GameState.playerData.gold >= GameState.equipSlots[priceRow][service]) {
                                needsRedraw = true;
                                bossHp = 18;
                                GameState.playerData.gold -= GameState.equipSlots[priceRow][service];
                                restoreParty(0);
                                GameState.setBars(-1, -1);
                                result = 8;
                            } else {
                                bossPhase = 10;
                                bossTimer = 10;
                                bossHp = 16;
                            }
                        } else {
                            GameState.setBars(131, 72);
                            bossHp = 16;
                            dialog.cells[0] = MainCanvas.getTextChars(71);
                            dialog.cells[1] = MainCanvas.getTextChars(72);
                            result = 1;
                        }
                    }
                    break done;

                case 3:
                    GameState.setBars(131, 132);
                    GameState.dialogChoice = super.selectedIndex;
                    GameState.initSaveScreen();
                    GameState.inBattle = false;
                    GameState.compactView = false;
                    // Party slots are passed 1-based. Only slot 0 gets false as the last argument.
                    for (int slot = 0; slot < 3; slot++)
                        GameState.setSlotMember(GameState.partyMembers[slot], slot + 1, slot != 0);

                    GameState.setTitle(MainCanvas.getTextChars(64));
                    GameState.pushMessage(MainCanvas.getTextChars(65), false);
                    GameState.layoutPanel();
                    GameState.setSaveSlot(GameState.dialogChoice);
                    result = 4;
                    break done;

                case 4:
                    // A value of -2 closes the menu and drops partyMembers. A value of -1 keeps
                    // state 4 and tracks the highlighted slot. Any other value moves on to state
                    // 5.
                    switch (GameState.getSaveAvailableId()) {
                    case -2:
                        GameState.handleKey(1, 8);
                        // partyMembers is rebuilt only in state 8, so the later states must not be
                        // reached with it null.
                        GameState.partyMembers = null;
                        result = 12;
                        resetGame();
                        break;

                    case -1:
                        GameState.dialogChoice = GameState.getSaveSlot();
                        break;

                    default:
                        super.selectedIndex = GameState.dialogChoice;
                        GameState.handleKey(1, 1);
                        result = 5;
                        break;
                    }
                    break done;

                case 5:
                    GameState.refreshMemberInfo(GameState.playerData);
                    GameState.initSaveScreen();
                    GameState.inBattle = true;
                    GameState.compactView = false;
                    GameState.setSlotMember(GameState.playerData, -1, false);
                    GameState.setTitle(MainCanvas.getTextChars(64));
                    // The slot number is shown 1-based, so selectedIndex 0 is shown as 1.
                    GameState.pushMessage((new StringBuffer()).append(GameState.getText(66)).append(" ").append(1 + super.selectedIndex).toString().toCharArray(), false);
                    GameState.pushMessage(MainCanvas.getTextChars(67), true);
                    // This reads the cached copy of the chosen slot. That copy must be non-null,
                    // which state 8 or state 20 ensures.
                    if (GameState.partyMembers[super.selectedIndex].units[0].height != 0)
                        GameState.pushMessage(MainCanvas.getTextChars(68), true);
                    GameState.layoutPanel();
                    GameState.setSaveSlot(0);
                    // The preselected option is 1, which returns to state 3. Only option 0 leads
                    // to saving in state 20.
                    GameState.configScreen.selected = GameState.dialogChoice = 1;
                    result = 6;
                    break done;

                case 6:
                    // -2 goes back to state 3, and -1 means nothing was chosen yet this frame.
                    switch (GameState.configScreen.pollInput()) {
                    case -2:
                        GameState.handleKey(1, 8);
                        result = 3;
                        break;

                    case -1:
                        break;

                    default:
                        GameState.dialogChoice = GameState.configScreen.selected;
                        if (GameState.dialogChoice == 0) {
                            GameState.handleKey(1, 1);
                            result = 20;
                            leftSoftKey = -2;
                            rightSoftKey = -2;
                            break states;
                        }
                        GameState.handleKey(1, 8);
                        result = 3;
                        break;
                    }
                    break done;

                case 7:
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.handleKey(1, 1);
                        result = 3;
                    }
                    break done;

                case 8:
                    GameState.setBars(-1, -1);
                    borderSize = 0;
                    super.selectedIndex = GameState.lastSaveSlot;
                    GameState.partyMembers = new PartyData[3];
                    for (int slot = 0; slot < GameState.partyMembers.length; slot++)
                        GameState.partyMembers[slot] = GameState.loadSaveData(slot);

                    GameState.handleKey(0, 19);
                    result = 9;
                // fall through

                case 9:
                    borderSize++;
                    if (borderSize > 41)
                        result = 3;
                    break done;

                case 10:
                    if (availableMembers != null) {
                        bossHp = 21;
                        if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                            GameState.handleKey(1, 8);
                            result = 12;
                            resetGame();
                        } else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                            GameState.handleKey(1, 1);
                            bossHp = 17;
                            result = 1;
                        } else if (MainCanvas.isKeyPressed(131076L, 131136L) || MainCanvas.isKeyPressed(32784L, 32772L)) {
                            GameState.handleKey(1, 0);
                            if (GameState.fadeStep > 0)
                                GameState.fadeStep--;
                            else
                                GameState.fadeStep = availableMembers.length - 1;
                        } else if (MainCanvas.isKeyPressed(262400L, 262160L) || MainCanvas.isKeyPressed(65600L, 65792L)) {
                            GameState.handleKey(1, 0);
                            if (GameState.fadeStep < availableMembers.length - 1)
                                GameState.fadeStep++;
                            else
                                GameState.fadeStep = 0;
                        } else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
                            GameState.handleKey(1, 0);
                            GameState.fadeStep = 0;
                        } else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
                            GameState.handleKey(1, 0);
                            GameState.fadeStep = availableMembers.length - 1;
                        }
                        break done;
                    }
                    bossHp = 20;
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.handleKey(1, 1);
                        result = 12;
                        resetGame();
                    }
                    break done;

                case 11:
                    needsRedraw = true;
                    BattleCanvas.actionFrame++;
                    // The && short-circuits, so recruitMember runs, and gold is taken, only once
                    // the animation reports true. If recruitMember returns false, the state stays
                    // 11 and BattleCanvas.actionFrame keeps counting up.
                    if (GameState.mapPanel.isDone(1, BattleCanvas.actionFrame) && recruitMember(availableMembers[GameState.fadeStep])) {
                        availableMembers = getAvailableMembers();
                        // This clamps the cursor after the list shrinks. For example, with three
                        // entries and fadeStep 2, one recruit leaves two entries and sets fadeStep
                        // to 1. When the list becomes null, fadeStep is left as it is and state 10
                        // takes its null branch.
                        if (availableMembers != null && GameState.fadeStep >= availableMembers.length)
                            GameState.fadeStep = availableMembers.length - 1;
                        updateSlotStates(0);
                        needsRedraw = true;
                        result = 10;
                        leftSoftKey = availableMembers == null ? -1 : 131;
                        rightSoftKey = 72;
                        break;
                    }
                    break done;

                case 20:
                    GameState.saveSaveData(GameState.playerData, super.selectedIndex);
                    // The cache is updated along with the save so that state 3 shows the new data
                    // without reloading it.
                    GameState.partyMembers[super.selectedIndex] = GameState.playerData;
                    result = 7;
                    leftSoftKey = -1;
                    rightSoftKey = 132;
                    break;

                default:
                    break done;
                }
                GameState.setBars(leftSoftKey, rightSoftKey);
            } else {
                bossStance--;
            }
        }
        // Closing always resets the key bank and drops bossSprite. loadMenuPanel reloads the
        // sprite.
        if (result == 12) {
            GameState.setKeyBank(0);
            bossSprite = null;
        }
        // A failed purchase sets bossPhase and bossTimer to 10. bossPhase then holds 10 for ten
        // more frames before it follows bossHp again.
        if (bossTimer <= 0)
            bossPhase = bossHp;
        else
            bossTimer--;
        return result;
    }

    /**
     * Mode 0 adds 1000 HP and 10 to each of 8 skill points. Mode 1 adds 30 HP and mode 2 adds 60
     * HP, neither restoring skill points. Mode 3 adds 999 HP and 10 skill points. Each value is
     * capped at its max; for example, 250/300 HP in mode 1 becomes 280.
     */
    private static void restoreParty(int mode) {
        int hpRestore = 1000;
        int mpRestore = 10;

        if (mode == 1) {
            hpRestore = 30;
            mpRestore = 0;
        } else
        if (mode == 2) {
            hpRestore = 60;
            mpRestore = 0;
        } else
        if (mode == 3)
            hpRestore = 999;
        for (int i = 0; i < 4; i++)
            if ((GameState.playerData.units[i].count & 1) == 0) {
                for (int j = 0; j < 8; j++) {
                    GameState.playerData.units[i].bufferA[j] += mpRestore;
                    if (GameState.playerData.units[i].bufferA[j] > GameState.playerData.units[i].bufferB[j])
                        GameState.playerData.units[i].bufferA[j] = GameState.playerData.units[i].bufferB[j];
                }

                GameState.playerData.units[i].width += hpRestore;
                if (GameState.playerData.units[i].width > GameState.playerData.units[i].height)
                    GameState.playerData.units[i].width = GameState.playerData.units[i].height;
            }
    }

    /**
     * This returns null, never an empty array, when no member has bit 0 set. Indices are ascending
     * in the range 0..3, and callers test for null.
     */
    private static int[] getAvailableMembers() {
        int count = 0;
        for (int i = 0; i < 4; i++)
            if ((GameState.playerData.units[i].count & 1) != 0)
                count++;
        if (count == 0)
            return null;
        int members[] = new int[count];
        int idx = 0;
        for (int i = 0; i < 4; i++)
            if ((GameState.playerData.units[i].count & 1) != 0)
                members[idx++] = i;
        return members;
    }

    private boolean recruitMember(int characterId) {
        // Recruiting clears every status bit and leaves the member at 1 HP.
        if ((GameState.playerData.units[characterId].count & 1) != 0) {
            GameState.playerData.units[characterId].count = 0;
            GameState.playerData.units[characterId].width = 1;

            // Gold is not checked here. The cost is read from brightness and costCol, not from the
            // i and j used in updateState.
            GameState.playerData.gold -= GameState.equipSlots[brightness][costCol];
            return true;
        }
        return false;
    }

    // Methods the code above calls that had no body yet.
    // Ends a solid colour or a colour cycle left running, so that tryEnterState accepts the next
    // effect. A blocking one runs on: state 6 comes right after state 24 has started the curtain
    // that opens on the map after a fight, and its end brings back the soft key.
    private void clearEffects() {
        if (!isBusy()) {
            eventCount = 0;
            attackPower = 0;
        }
    }

    // The travel mode just changed: vMenuElap leaves the music alone for the next 10 frames.
    private static void tickDelay() {
        delayCounter = 10;
    }

    // Gate of script op 23 (set the map music). pressKey already checks the music toggle.
    private boolean isBusy2() {
        return true;
    }

    // Script op 20: moves the player by (dx, dy) tiles, each a signed byte, wrapping at the map edges.
    private void moveBy(int dx, int dy) {
        moveTo(cursorPos[0] + (byte) dx + mapWidth, cursorPos[1] + (byte) dy + mapHeight);
    }

    // Script op 21: puts the player on tile (x, y) of the current map; the view is redrawn in full.
    private void moveTo(int x, int y) {
        cursorPos[0] = x % mapWidth;
        cursorPos[1] = y % mapHeight;
        cursorX = lastX = cursorPos[0];
        cursorY = lastY = cursorPos[1];
        setBusy();
    }

    // State 25, before the load steps: makes the tile images and the ring buffer. createTileImages
    // also sets imageIndex to -1, so loadTileset paints the first tileset.
    private static void releaseSceneRes() {
        createTileImages();
        initBuffer();
        System.gc();
    }

    // Rest-item step 2: readies the inn/save menu that updateState(8, 0, 0) runs without its state 0.
    private void setupBattle() {
        loadMenuPanel();
        if (dialog == null)
            initPanels();
    }

    // Drawn instead of the field while a warp (op 6) has the curtain closed.
    private static void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }
}
