import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends GameState
{
    public GameMap battleScreen;
    public BattleCanvas partyMenu;
    public int memberPoses[] = new int[4];
    private static short overviewMarkers[][];
    public int walkableTileLimit;
    public int mapWidth;
    public int mapHeight;
    public byte tileData[] = new byte[65536];
    public byte mapScripts[][];
    /**
     * This array may be the same array as playerData.shipPosition, playerData.position,
     * playerData.flyingShipPosition or playerData.localPosition, so writes through one show in the other.
     */
    public int playerPos[];
    public static Animation leaderSprite;
    public static Animation canoeSprite;
    public static Animation shipSprite;
    public static Animation flyingShipSprite;
    public int moveProgress;
    public int stepTargetX = 37;
    public int stepTargetY = 53;
    public int borderSize;
    public Animation crawlPicture;
    public int crawlStep;
    private int crawlTextId;
    private int crawlTextHeight;
    private long lastCrawlStepMillis;
    private int crawlAreaX;
    private int crawlAreaY;
    private int crawlAreaWidth;
    private int crawlAreaHeight;
    public boolean presetFight = false;
    public int presetTerrain = 0;
    public int presetGroup = 0;
    public int frameTimer;
    public int letterboxHeight;
    public boolean firstEntryDone = false;
    public boolean badgeFlagWritten = false;
    public int screenMode;
    public int flyingShipPose = 4;
    public int flyingShipFrame;
    public int fightIntroPhase;
    public static short terrain3Rects[][];
    public boolean fullRedrawPending = false;
    public int slideDirX = 0;
    public int slideDirY = 0;
    public int shipFrame;
    public byte drawOrder[];
    public boolean playerVisible;
    public int entityTotal;
    public int entityIds[];
    /**
     * These parallel arrays are indexed by entity slot, from 0 to entityTotal - 1. The
     * entityStates values are 0 inactive, 100 woken, 110 idle, 200 moving, 300 forced move
     * requested and 310 forced moving.
     */
    public int entityStates[];
    public int entityX[];
    public int entityY[];
    public int entityStartX[];
    public int entityStartY[];
    public int entityFacing[];
    public int entityStartFacing[];
    public int entityScriptIds[];
    public int entityTypes[];
    public int entityPalettes[];
    public int entityAnimPaces[];
    public int entityAnimatesIdle[];
    public int entityAnimTicks[];
    public int entityFrames[];
    public int entityPrevX[];
    public int entityPrevY[];
    public int destX[];
    public int destY[];
    public int entityStepDx[];
    public int entityStepDy[];
    public int entityBumps[];
    public int entityStepProgress[];
    public int entitySpeeds[];
    public int entityStepPixels[];
    public boolean entityOnLayer1[];
    public long entityNextMoveTimes[];
    public int badgeCycle = 4;
    public int savedEntitySpeed;
    public int savedPace;
    public static byte chestMaps[];
    public static byte chestX[];
    public static byte chestY[];
    public static short chestItems[];
    public static short chestAmounts[];
    public static final short chestGroups[][] = {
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
    public int triggerX[];
    public int triggerY[];
    public byte triggerScripts[];
    public int introStep;
    public static int tilesetId;
    public static int tilesetPalette;
    public static int secondPalette;
    public static int mapTerrain;
    public static int mapEncounterGroup;
    public static int loadedTilesetId;
    public static int loadedPalette;
    public static int loadedSecondPalette;
    public static byte defaultTiles[];
    public Animation effectSprite;
    public boolean effectVisible;
    public int effectStep;
    public int effectFrame;
    public int screenEffect;
    public int screenEffectStep;
    public int panelFrame;
    public int panelId;
    public int panelAnim;
    public int panelX;
    public int panelY;
    public int panelTileX;
    public int panelTileY;
    /**
     * Depending on the active state, this holds a packed colour or a sprite frame index.
     */
    public int effectColor;
    public int curtainHeight;
    public int sinkOffset;
    public int scriptCommand;
    public int commandStep;
    public boolean commandDone;
    public boolean runNextCommand;
    public int pickedEntity;
    public int pickedDirection;
    public boolean controlEnabled;
    public boolean stepFinished;
    public boolean tileCheckPending;
    public boolean historyWarpPending;
    public boolean exitWarpPending;
    public int talkingEntity = -1;
    public int talkStep = 0;
    public int returnLayer;
    public boolean examining;
    public boolean examineEntity;
    public boolean examineChest;
    public boolean examineSign;
    public int encounterChance = -4;
    public int stackTop = -1;
    public int valueStack[] = new int[100];
    public int slideStepsLeft = 0;
    public int slideStepPixels = 0;
    public int lastX;
    public int lastY;
    public int moveSpeed = 4;
    public int lastDir = 0;
    public static boolean hasSecondLayer;
    public int displayPhase = 5;
    public String dialogText;
    public int dialogIndex;
    public String dialogPages[][];
    public int dialogBoxHeight;
    public int typedChars;
    public int charStep;
    public int dialogPage;
    public int dialogLine;
    public int innState;
    public int shopKind;
    public int menuListIndex;
    public int requestedState;
    public boolean keepMenuMusic;
    public int messageId;
    public int baseMessageId;
    public int messageTimer;
    public int inputLockTimer = 0;
    public Animation menuIcons;
    public int tradeCount;
    public int ownedCount;
    public int revivableMembers[];
    public int portraitPositions[][] = {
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
    public int portraitFrame = 0;
    public static boolean needsRedraw;
    public final byte stripShades[] = {
        5, 9, 6, 1, 9, 7, 5, 1, 9, 6,
        5, 1, 7, 8, 6, 4
    };
    public int restStep;
    public int restIcon;
    public static int fieldMusic;
    public static int musicDelay;
    public static byte msgBuf[] = new byte[3];
    public byte scriptBytes[];
    public int scriptPos;
    public byte globalScripts[][];
    public int globalScriptId = -1;
    public static Image tileImages[] = new Image[2];
    public static PagedGrid choiceMenu;
    public static PagedGrid buyList;
    public static PagedGrid sellList;
    public static final int zoomScales[] = {
        2, 4, 8, 12, 16
    };
    public int overviewCenterX = 0;
    public int overviewCenterY = 0;
    public int zoomLevel = 0;
    public int zoomScale = 4;
    public int tilesPerCell = 1;
    public int blockSize = 1;
    public int overviewPixelX;
    public int overviewPixelY;
    public int overviewLeft;
    public int overviewTop;
    public int overviewCols;
    public int overviewRows;
    public byte edgeFlags;
    public int bufferCols;
    public int bufferRows;
    public int spareCols;
    public int spareRows;
    public int imageWidth;
    public int imageHeight;
    public int bufferX;
    public int bufferY;
    public int overviewRingX;
    public int overviewRingY;
    public static int backColor;
    public static int backTileX;
    public static int backTileY;
    public static int backRingX;
    public static int backRingY;
    public static int wrapWidth;
    public static int wrapHeight;
    public static boolean backBufferValid;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static int tileMapWidth;
    public static int tileMapHeight;
    public static boolean wrapsX = false;
    public static boolean wrapsY = false;
    public static int viewPixelX;
    public static int viewPixelY;
    public boolean overviewReady = false;
    public boolean overviewKeyHandled = false;
    public boolean skipKeyLabelRestore = false;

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
     * Advances each animated entity's frame (entityFrames). Only active entities are advanced, and
     * only if entityAnimatesIdle is set or a step is in progress.
     */
    private void advanceFrames()
    {
        for (int i = 0; i < entityTotal; i++)
        {
            if (entityStates[i] == 0)
            {
                continue;
            }
            if (entityAnimatesIdle[i] == 0 && entityStepProgress[i] == 0)
            {
                continue;
            }
            switch (entityTypes[i])
            {
                case 19: // '\023'
                    // A zero tick counter with a nonzero frame means the frame advanced on the
                    // previous tick, so the vibration follows frame changes.
                    if (entityAnimTicks[i] == 0 && 0 < entityFrames[i])
                    {
                        MainCanvas.vibrate(66);
                    }
                    break;

                case 27: // '\033'
                    // On map 18, once the frame index reaches the frame count, the next direction
                    // is picked and the frame restarts.
                    if (GameState.playerData.mapId == 18)
                    {
                        int frameCount = GameState.npcPanels[entityTypes[i]].getFrameCount(0);
                        if (frameCount <= entityFrames[i])
                        {
                            entityPalettes[i] = nextFlaggedPalette(entityPalettes[i]);
                            GameState.npcPanels[entityTypes[i]].paletteIndex = entityPalettes[i];
                            entityFrames[i] = 0;
                        }
                    }
                    break;
            }
            // Forced moves (300 and 310) advance the frame every tick, ignoring entityAnimPaces.
            if (entityStates[i] == 300 || entityStates[i] == 310)
            {
                entityFrames[i]++;
                continue;
            }
            // entityAnimPaces sets the pace: 1 advances the frame every 20 ticks, 2 every 10, 3 every 3, 4
            // every 2 and 5 every tick. entityAnimTicks counts the ticks.
            switch (entityAnimPaces[i])
            {
                case 1:
                    entityAnimTicks[i]++;
                    if (entityAnimTicks[i] < 20)
                    {
                        break;
                    }
                    entityAnimTicks[i] = 0;
                    entityFrames[i]++;
                    break;

                case 2:
                    entityAnimTicks[i]++;
                    if (entityAnimTicks[i] < 10)
                    {
                        break;
                    }
                    entityAnimTicks[i] = 0;
                    entityFrames[i]++;
                    break;

                case 3:
                    entityAnimTicks[i]++;
                    if (entityAnimTicks[i] < 3)
                    {
                        break;
                    }
                    entityAnimTicks[i] = 0;
                    entityFrames[i]++;
                    break;

                case 4:
                    entityAnimTicks[i]++;
                    if (entityAnimTicks[i] < 2)
                    {
                        break;
                    }
                    entityAnimTicks[i] = 0;
                    entityFrames[i]++;
                    break;

                case 5:
                    entityFrames[i]++;
                    break;
            }
        }

    }

    /**
     * Only a value of 4 starts a search; any other input returns 4, so repeated calls alternate
     * between a pick and 4. badgeCycle holds the last pick and walks the cycle 1, 0, 3, 2, 1 (4 enters
     * at 1), returning the first value whose flag is set (45, 46, 47 and 48 for 1, 0, 3 and 2).
     * Five passes cover the entry step plus all four candidates. Example: with badgeCycle at 4, flag 45
     * clear and flag 46 set, the passes go 4 to 1, check 1, then check 0 and return 0. If no flag
     * is set, badgeCycle resets to 4.
     */
    private int nextFlaggedPalette(int current)
    {
        if (current == 4)
        {
            for (int j = 0; j < 5; j++)
            {
                switch (badgeCycle)
                {
                    case 0: // '\0'
                        badgeCycle = 3;
                        if (GameState.playerData.storyFlags[46])
                        {
                            return 0;
                        }
                        break;

                    case 1: // '\001'
                        badgeCycle = 0;
                        if (GameState.playerData.storyFlags[45])
                        {
                            return 1;
                        }
                        break;

                    case 2: // '\002'
                        badgeCycle = 1;
                        if (GameState.playerData.storyFlags[48])
                        {
                            return 2;
                        }
                        break;

                    case 3: // '\003'
                        badgeCycle = 2;
                        if (GameState.playerData.storyFlags[47])
                        {
                            return 3;
                        }
                        break;

                    case 4: // '\004'
                        badgeCycle = 1;
                        break;
                }
            }

            badgeCycle = 4;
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
                redrawCell(entityX[j], entityY[j]);
                redrawCell(entityX[j], entityY[j] - 1);
                break;
            }
        }

    }

    /**
     * A scripted move that takes two script bytes, the entity slot and the direction. Returns
     * false while the move is still running and true once it has finished or been refused. Speed
     * (entitySpeeds) and pacing (entityAnimPaces) are forced for the move and restored afterwards from
     * savedEntitySpeed and savedPace. commandStep is left as it is when the move finishes.
     */
    private boolean runEntityMove()
    {
        switch (commandStep)
        {
            case 0: // '\0'
                pickedEntity = readUnsignedByte();
                pickedDirection = readUnsignedByte();
                // Saved before being overwritten, so cases 1 and 2 can restore them.
                savedEntitySpeed = entitySpeeds[pickedEntity];
                savedPace = entityAnimPaces[pickedEntity];
                entitySpeeds[pickedEntity] = 4;
                entityAnimPaces[pickedEntity] = 3;
                if (entityTypes[pickedEntity] == 19)
                {
                    entitySpeeds[pickedEntity] = 2;
                }
                commandStep = 1;
                // fall through: the move is started in the same call

            case 1: // '\001'
                if (tryMove(pickedEntity, pickedDirection))
                {
                    commandStep = 2;
                    break;
                }
                entitySpeeds[pickedEntity] = savedEntitySpeed;
                entityAnimPaces[pickedEntity] = savedPace;
                return true;

            // The move has finished once the entity has dropped back to 100 or 110.
            case 2: // '\002'
                if (entityStates[pickedEntity] == 100 || entityStates[pickedEntity] == 110)
                {
                    entitySpeeds[pickedEntity] = savedEntitySpeed;
                    entityAnimPaces[pickedEntity] = savedPace;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A scripted step that ignores canStep and wraps around the map edges. It only starts from the
     * idle state 110; an inactive entity refuses it, as it would never come back to 100 or 110. An
     * unknown direction keeps the previous entityStepDx and entityStepDy. The delay is at least 1 so the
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
                entityStepDx[entity] = 0;
                entityStepDy[entity] = 1;
                break;

            case 1: // '\001'
                entityStepDx[entity] = -1;
                entityStepDy[entity] = 0;
                break;

            case 2: // '\002'
                entityStepDx[entity] = 0;
                entityStepDy[entity] = -1;
                break;

            case 3: // '\003'
                entityStepDx[entity] = 1;
                entityStepDy[entity] = 0;
                break;
        }
        entityPrevX[entity] = entityX[entity];
        entityPrevY[entity] = entityY[entity];
        destX[entity] = entityX[entity] + entityStepDx[entity];
        destY[entity] = entityY[entity] + entityStepDy[entity];
        if (destX[entity] < 0)
        {
            destX[entity] = mapWidth - 1;
        }
        if (mapWidth <= destX[entity])
        {
            destX[entity] = 0;
        }
        if (destY[entity] < 0)
        {
            destY[entity] = mapHeight - 1;
        }
        if (mapHeight <= destY[entity])
        {
            destY[entity] = 0;
        }
        entityStepPixels[entity] = entitySpeeds[entity] >= 1 ? entitySpeeds[entity] : 1;
        entityStepProgress[entity] += entityStepPixels[entity];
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
                    if (0 < entityBumps[i])
                    {
                        entityBumps[i]--;
                    }
                    // A zero speed never moves on its own. entityNextMoveTimes holds the millisecond time
                    // of the next allowed move.
                    if (entitySpeeds[i] != 0 && now >= entityNextMoveTimes[i] && moveEntity(i, chooseDirection(i), entitySpeeds[i]))
                    {
                        entityStates[i] = 200;
                    }
                    break;

                // entityStepProgress is the pixel progress into a 16 px cell, since drawEntity offsets
                // by direction times entityStepProgress. It grows by entityStepPixels[i] each tick and
                // the step ends once it passes 15. moveEntity already added one increment, so an
                // increment of 4 runs 4, 8, 12, 16 and ends after three more ticks. On arrival the
                // position snaps to the destination and the next idle move is due at now plus randomDelay.
                case 200: // 'È'
                    if (0 < entityBumps[i])
                    {
                        entityBumps[i]--;
                    }
                    updateFacing(i);
                    entityStepProgress[i] += entityStepPixels[i];
                    if (15 < entityStepProgress[i])
                    {
                        entityStepProgress[i] = 0;
                        entityStepPixels[i] = 0;
                        entityX[i] = destX[i];
                        entityY[i] = destY[i];
                        entityNextMoveTimes[i] = now + randomDelay(i);
                        entityStates[i] = 100;
                    }
                    break;

                case 300:
                    if (moveEntity(i, chooseDirection(i), moveSpeed))
                    {
                        entityStates[i] = 310;
                    }
                    break;

                case 310:
                    updateFacing(i);
                    entityStepProgress[i] += entityStepPixels[i];
                    if (15 < entityStepProgress[i])
                    {
                        entityStepProgress[i] = 0;
                        entityStepPixels[i] = 0;
                        entityX[i] = destX[i];
                        entityY[i] = destY[i];
                        entityStates[i] = 100;
                        entityNextMoveTimes[i] = now + randomDelay(i);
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
        switch (entitySpeeds[entity])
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
     * True on the player's cell or on any of its four orthogonal neighbours.
     */
    private boolean isNextToPlayer(int x, int y)
    {
        if (x == playerPos[0] && y == playerPos[1])
        {
            return true;
        }
        if (x + 1 == playerPos[0] && y == playerPos[1])
        {
            return true;
        }
        if (x - 1 == playerPos[0] && y == playerPos[1])
        {
            return true;
        }
        if (x == playerPos[0] && y + 1 == playerPos[1])
        {
            return true;
        }
        return x == playerPos[0] && y - 1 == playerPos[1];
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
            int x = entityX[entity];
            int y = entityY[entity];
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

    private boolean moveEntity(int entity, int direction, int speed)
    {
        switch (direction)
        {
            case 0: // '\0'
                entityStepDx[entity] = 0;
                entityStepDy[entity] = 1;
                break;

            case 1: // '\001'
                entityStepDx[entity] = -1;
                entityStepDy[entity] = 0;
                break;

            case 2: // '\002'
                entityStepDx[entity] = 0;
                entityStepDy[entity] = -1;
                break;

            case 3: // '\003'
                entityStepDx[entity] = 1;
                entityStepDy[entity] = 0;
                break;
        }
        entityPrevX[entity] = entityX[entity];
        entityPrevY[entity] = entityY[entity];
        destX[entity] = entityX[entity] + entityStepDx[entity];
        destY[entity] = entityY[entity] + entityStepDy[entity];
        // canStep is checked before the edge tests, so it also receives off-map cells. At an edge
        // the move is refused and the entity goes back to 100, whereas tryMove wraps to the
        // opposite side.
        if (!canStep(destX[entity], destY[entity], entity))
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
        if (destY[entity] < 0)
        {
            destY[entity] = mapHeight - 1;
            entityStates[entity] = 100;
            return false;
        }
        if (mapHeight <= destY[entity])
        {
            destY[entity] = 0;
            entityStates[entity] = 100;
            return false;
        }
        entityStepPixels[entity] = speed;
        entityStepProgress[entity] += entityStepPixels[entity];
        return true;
    }

    /**
     * Sets the facing from the step direction using the same codes as the movement directions: 0
     * down, 1 left, 2 up, 3 right.
     */
    private void updateFacing(int entity)
    {
        if (entityStepDx[entity] == 1)
        {
            entityFacing[entity] = 3;
        }
        if (entityStepDx[entity] == -1)
        {
            entityFacing[entity] = 1;
        }
        if (entityStepDy[entity] == 1)
        {
            entityFacing[entity] = 0;
        }
        if (entityStepDy[entity] == -1)
        {
            entityFacing[entity] = 2;
        }
    }

    /**
     * Entities are frozen on records 8, 9, 10 and 34, while resting or busy, and while
     * historyWarpPending or exitWarpPending is set.
     */
    private boolean canAct()
    {
        if (scriptCommand == 8 || scriptCommand == 9 || scriptCommand == 10 || scriptCommand == 34)
        {
            return false;
        }
        if (isResting())
        {
            return false;
        }
        if (historyWarpPending || exitWarpPending)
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
            if (x == entityX[k] && y == entityY[k] && entityStates[k] != 0)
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
            // Selected only if the entity has a script in mapScripts.
            case 1: // '\001'
                if (mapScripts[entityScriptIds[entity]] == null || mapScripts[entityScriptIds[entity]].length < 1)
                {
                    return;
                }
                talkingEntity = entity;
                break;

            case 2: // '\002'
                // A forced move needs entityBumps of at least 6 when moveSpeed is above 4, and at
                // least 8 otherwise.
                if (4 < moveSpeed)
                {
                    if (entityBumps[entity] < 6)
                    {
                        return;
                    }
                } else
                {
                    if (entityBumps[entity] < 8)
                    {
                        return;
                    }
                }
                // An idle entity starts a forced move. A moving one only speeds up, unless it is
                // heading next to the player.
                if (entityStates[entity] == 110 || entityStates[entity] == 100)
                {
                    entityStates[entity] = 300;
                    break;
                }
                if (entityStates[entity] == 200)
                {
                    if (isNextToPlayer(destX[entity], destY[entity]))
                    {
                        return;
                    }
                    // The faster step is taken only when the current offset is a multiple of it,
                    // so the offset keeps moving in whole steps of the new size. Example: with
                    // moveSpeed 8, an offset of 8 becomes 16 on the next tick.
                    if (entityStepProgress[entity] % moveSpeed == 0)
                    {
                        entityStepPixels[entity] = moveSpeed;
                        break;
                    }
                    if (entityStepProgress[entity] % 4 == 0)
                    {
                        entityStepPixels[entity] = 4;
                    }
                }
                break;
        }
    }

    private void drawEntity(Graphics g, int entity)
    {
        // Places the player's cell at screen (112, 160). The `* 16 / 16` cancels out. Example:
        // playerPos (10, 5) with moveProgress 0 gives originX = -48, so an entity at x 10 is drawn at
        // 112.
        int originX = 112 - (playerPos[0] * 16 - moveProgress * slideDirX * 16 / 16);
        int originY = 160 - (playerPos[1] * 16 - moveProgress * slideDirY * 16 / 16);
        int frameRow = 0;
        if (!isOnScreen(entity))
        {
            return;
        }
        switch (entityTypes[entity])
        {
            case 14: // '\016'
                // Type 14 uses its facing only when flag 36 is set, otherwise row 4. Type 19 maps
                // facing 0 and 1 to rows 0 and 2, and every other facing to row 0.
                frameRow = GameState.playerData.storyFlags[36] ? entityFacing[entity] : 4;
                break;

            case 19: // '\023'
                switch (entityFacing[entity])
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
                switch (entityFacing[entity])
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
        int stepX = entityStepDx[entity] * entityStepProgress[entity] * 16 / 16;
        int stepY = entityStepDy[entity] * entityStepProgress[entity] * 16 / 16;
        // The panel is shared by every entity of this type, so the frame is set just for this draw
        // and then cleared to -1.
        GameState.npcPanels[entityTypes[entity]].paletteIndex = entityPalettes[entity];
        // The sprite is drawn 6 px above its cell.
        GameState.npcPanels[entityTypes[entity]].drawAnimFrame(g, frameRow, entityFrames[entity], originX + entityX[entity] * 16 + stepX, originY + entityY[entity] * 16 + stepY - 6);
        GameState.npcPanels[entityTypes[entity]].paletteIndex = -1;
    }

    private boolean isOnScreen(int entity)
    {
        if (entityStates[entity] == 0)
        {
            return false;
        }
        // The visible window spans columns player-8 to player+9 and rows player-11 to player+11.
        // The divisions are exact because every term is a multiple of 16. Example: player x 10
        // gives columns 2 to 19.
        int leftCol = (playerPos[0] * 16 - 112) / 16 - 1;
        int rightCol = (playerPos[0] * 16 + 128) / 16 + 1;
        int topRow = (playerPos[1] * 16 - 160) / 16 - 1;
        int bottomRow = (playerPos[1] * 16 + 160) / 16 + 1;
        if (entityTypes[entity] < 0)
        {
            return false;
        }
        if (entityX[entity] < leftCol || entityX[entity] > rightCol)
        {
            return false;
        }
        if (entityY[entity] < topRow || entityY[entity] > bottomRow)
        {
            return false;
        }
        // Floor layer 1 shows only entities with entityOnLayer1 set and layer 0 only those without it; any
        // other layer shows both.
        if (GameState.playerData.floorLayer == 1 && !entityOnLayer1[entity])
        {
            return false;
        }
        return GameState.playerData.floorLayer != 0 || !entityOnLayer1[entity];
    }

    /**
     * True only when option 1 equals 1.
     */
    private static boolean isFastWalkOn()
    {
        if (GameState.optionValues[1] == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void drawPlayer(final Graphics g) {
        if (isResting()) {
            drawRestingPlayer(g);
            return;
        }
        if (isState(6)) {
            g.setClip(112, 160, 16, 16);
            // The integer division picks frame 0 for moveProgress 0–7 and frame 1 for 8–15.
            final int frame = moveProgress * 2 / 16;
            panelCache[playerData.units[0].fieldSpriteSlot].drawAnimFrame(g, playerPos[2], frame, 112, 160 + sinkOffset);
            g.setClip(0, 0, 240, 320);
            return;
        }
        if (!playerVisible) {
            return;
        }
        if (playerData.travelMode >= 2) {
            return;
        }
        // When both the player tile and the step target tile fall in these ranges, the 12-pixel-high
        // clip cuts off the bottom 4 rows of the 16-pixel sprite.
        if (playerData.mapId == 0 && getTileByte(playerData.position[0], playerData.position[1]) >= 15 && getTileByte(playerData.position[0], playerData.position[1]) <= 20
                && getTileByte(stepTargetX, stepTargetY) >= 15 && getTileByte(stepTargetX, stepTargetY) <= 23) {
            g.setClip(112, 154, 16, 12);
        }
        if (playerData.travelMode == 1) {
            int direction = playerPos[2];
            if (moveProgress != 0) {
                // Adding 4 while moveProgress is non-zero selects the second set of four direction
                // rows.
                direction += 4;
            }

            if (isBusy()) {
                canoeSprite.drawAnimFrame(g, direction, 1, 112, 154);
            } else {
                canoeSprite.drawAnimFrame(g, direction, MainCanvas.frameIndex, 112, 154);
            }
        } else {
            final int frame = moveProgress * 2 / 16;
            panelCache[playerData.units[0].fieldSpriteSlot].drawAnimFrame(g, playerPos[2], frame, 112, 154);
        }
        // The clip goes back to the full 240×320 screen so that later drawing is not cut.
        g.setClip(0, 0, 240, 320);
    }

    private void drawEntities(final Graphics g) {
        // The order is re-sorted every frame before drawing, so entities drawn later overlap
        // earlier ones.
        sortDrawOrder();
        for (int i = 0; i < drawOrder.length; i++) {
            if (-1 < drawOrder[i]) {
                drawEntity(g, drawOrder[i]);
                continue;
            }

            // a negative entry marks where the player is drawn
            drawPlayer(g);
            // drawPlayer can leave a narrowed clip, so the full screen is restored before the next
            // entity.
            g.setClip(0, 0, 240, 320);
        }

    }

    private static void drainAllHp(final int amount) {
        for (int i = 0; i < playerData.units.length; i++) {
            // Members at 0 or below are skipped. Others lose amount but keep at least 1, so
            // draining never empties a member's HP (hitPoints). For example, 3 minus 5 gives 1.
            if (0 < playerData.units[i].hitPoints) {
                playerData.units[i].hitPoints -= amount;
                if (playerData.units[i].hitPoints < 1) {
                    playerData.units[i].hitPoints = 1;
                }
            }
        }
    }

    private static void drainHp(final int member, final int amount) {
        // Any result below 1 becomes 1, whatever the starting value was.
        playerData.units[member].hitPoints -= amount;
        if (playerData.units[member].hitPoints < 1) {
            playerData.units[member].hitPoints = 1;
        }
    }

    private void updateMemberPoses(final int classMask) {
        for (int i = 0; i < 4; i++) {
            // Bit 2 outranks bit 1. Frame 41 replaces only the plain frame 30, so a member with
            // either condition never shows 41.
            if (0 != (playerData.units[i].statusBits & 2)) {
                memberPoses[i] = 42;
            } else if (0 != (playerData.units[i].statusBits & 1)) {
                memberPoses[i] = 32;
            } else {
                memberPoses[i] = 30;
            }
            if (memberPoses[i] == 30 && 0 != (classMask & playerData.units[i].getClassMask())) {
                memberPoses[i] = 41;
            }
        }
    }

    private void runCommands() {
        if (isResting()) {
            return;
        }
        // script commands that finish at once keep the loop running
        do {
            // Only the commands that set runNextCommand run another step in the same frame. Everything
            // else waits for the next call.
            runNextCommand = false;

            if (commandDone) {
                processInput();
            }
            try {
                // commandDone is set before dispatch so that commands which never assign it, and
                // commands that throw, leave it true. Then processInput runs on the next pass.
                commandDone = true;
                switch (scriptCommand) {
                    case 0:
                        commandDone = stayIdle();
                        break;
                    case 1:
                        commandDone = updateMove();
                        break;
                    case 2:
                        commandDone = runVibrate();
                        break;
                    case 4:
                        commandDone = setDirection();
                        break;
                    case 6:
                        commandDone = warpToMap();
                        break;
                    case 7:
                        commandDone = startPresetBattle();
                        break;
                    case 8:
                        commandDone = tickShop();
                        break;
                    case 9:
                        commandDone = tickInn();
                        break;
                    case 10:
                        commandDone = typeDialog(false);
                        break;
                    case 11:
                        commandDone = pushVariable();
                        runNextCommand = true;
                        break;
                    case 12:
                        commandDone = popVariable();
                        runNextCommand = true;
                        break;
                    case 13:
                        commandDone = applyOperator();
                        runNextCommand = true;
                        break;
                    case 14:
                        commandDone = jumpIfNonZero();
                        runNextCommand = true;
                        break;
                    case 15:
                        commandDone = jumpAlways();
                        runNextCommand = true;
                        break;
                    case 16:
                        commandDone = jumpToEnd();
                        runNextCommand = true;
                        break;
                    case 18:
                        // Cases 18 and 19 leave commandDone at true.
                        activateEntity(readUnsignedByte());
                        runNextCommand = true;
                        break;
                    case 19:
                        removeEntity(readUnsignedByte());
                        runNextCommand = true;
                        break;
                    case 20:
                        commandDone = applyMove();
                        runNextCommand = true;
                        break;
                    case 21:
                        commandDone = applyMoveTo();
                        runNextCommand = true;
                        break;
                    case 22:
                        commandDone = runEntityMove();
                        break;
                    case 23:
                        commandDone = setFieldMusic();
                        break;
                    case 24:
                        commandDone = playScriptSound();
                        break;
                    case 25:
                        loadEffectPanel(14);
                        exitWarpPending = true;
                        commandDone = true;
                        break;
                    case 26:
                        commandDone = runPanelAnim0();
                        break;
                    case 27:
                        commandDone = runPanelAnim1();
                        break;
                    case 28:
                        commandDone = runSinkEffect();
                        break;
                    case 29:
                        commandDone = runColorFlash();
                        break;
                    case 30:
                        commandDone = runTileAnim();
                        break;
                    case 31:
                        commandDone = waitCounter();
                        break;
                    case 34:
                        commandDone = typeDialog(true);
                        break;
                    default:
                        // Any state without a handler falls back to idle.
                        scriptCommand = 0;
                        commandDone = true;
                        break;
                }
            } catch (Exception ex) {
            }
        } while (runNextCommand);
    }

    private void processInput() {
        if (hasScript()) {
            if (fetchCommand()) {
                return;
            }
            // Key labels are restored only when globalScriptId is outside 0–3 and nothing is busy.
            // skipKeyLabelRestore skips a single restore and then clears itself.
            if ((0 > globalScriptId || globalScriptId > 3) && controlEnabled && !isBusy() && (!playerData.storyFlags[27] || playerData.units[0].classId >= 6)) {
                if (skipKeyLabelRestore) {
                    skipKeyLabelRestore = false;
                } else {
                    setKeyLabels(-1, 136);
                }
            }
            // The finished script buffer is dropped here, which is why hasScript is checked first.
            scriptBytes = null;
        }
        if (!controlEnabled) {
            updateIntro();
            return;
        }
        if (playerData.storyFlags[40] && !playerData.storyFlags[25]) {
            runScript(mapScripts[9]);
            return;
        }
        if (playerData.storyFlags[42] && !playerData.storyFlags[22]) {
            playerData.storyFlags[22] = true;
            runScript(mapScripts[5]);
            return;
        }
        if (playerData.storyFlags[41] && !playerData.storyFlags[39]) {
            switch (playerData.mapId) {
                case 9:
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        runScript(mapScripts[26]);
                        break;
                    }
                    startGlobalScript(7);
                    activateEntity(13);
                    break;
                default:
                    startGlobalScript(7);
                    break;
            }
            playerData.storyFlags[39] = true;
            return;
        }
        if (playerData.storyFlags[44] && !playerData.storyFlags[26]) {
            MainCanvas.vibrate(66);
            runScript(mapScripts[34]);
            return;
        }
        // The classId < 6 check combined with adding 6 makes this block run once. On the next pass
        // every member already has classId 6 or more.
        if (playerData.storyFlags[27] && playerData.units[0].classId < 6) {
            for (int i = 0; i < 4; i++) {
                playerData.units[i].classId += 6;
            }
            TileInfo party[] = playerData.units;
            Resources.open("ch", 48, RANGE_CLASSES);
            for (int member = 0; member < party.length; member++) {
                System.gc();
                short appearance = party[member].classId;
                party[member].menuSpriteSlot = member;
                party[member].fieldSpriteSlot = 4 + member;
                // Each member uses four consecutive "ch" entries starting at appearance*4. For example,
                // appearance 6 loads entries 24 and 25 into slot member, and 26 and 27 into slot 4+member.
                loadPanel(party[member].menuSpriteSlot, appearance * 4, appearance * 4 + 1);
                loadPanel(party[member].fieldSpriteSlot, 2 + appearance * 4, 3 + appearance * 4);
            }
            // This closes the text bracket opened by Resources.open before any later loads happen.
            Resources.close();
            startGlobalScript(6);
            return;
        }
        if (historyWarpPending) {
            // Values are popped in the reverse of the order they were pushed. returnLayer comes off
            // first, so it must have been pushed last.
            returnLayer = popHistory();
            globalScripts[4][4] = (byte) popHistory();
            globalScripts[4][3] = (byte) popHistory();
            globalScripts[4][2] = (byte) popHistory();
            startGlobalScript(4);
            return;
        }
        if (exitWarpPending) {
            startGlobalScript(5);
            return;
        }
        if (0 <= talkingEntity) {
            switch (talkStep) {
                default:
                    return;

                case 0:
                    // The entity is turned to face the opposite way from the player: directions
                    // 0↔2 and 1↔3.
                    switch (playerPos[2]) {
                        default:
                            break;

                        case 0:
                            entityFacing[talkingEntity] = 2;
                            break;

                        case 1:
                            entityFacing[talkingEntity] = 3;
                            break;

                        case 2:
                            entityFacing[talkingEntity] = 0;
                            break;

                        case 3:
                            entityFacing[talkingEntity] = 1;
                            break;
                    }
                    setKeyLabels(-1, -1);
                    // This is the first pass, which faces the entity and starts its script. On the
                    // next pass with talkStep 1, the facing is restored from entityStartFacing only
                    // when entitySpeeds is below 1. Then the selection is cleared.
                    runScript(mapScripts[entityScriptIds[talkingEntity]]);
                    talkStep = 1;
                    break;

                case 1:
                    if (entitySpeeds[talkingEntity] < 1) {
                        entityFacing[talkingEntity] = entityStartFacing[talkingEntity];
                    }
                    talkingEntity = -1;
                    talkStep = 0;
                    break;
            }
            return;
        }
        if (stepFinished) {
            if (tileCheckPending) {
                tileCheckPending = false;
                if (tilesetId == 3 && getTileByte(playerPos[0], playerPos[1]) == 21) {
                    playSound(1, 12);
                    tryEnterState(6);
                    return;
                }
            }
            stepFinished = false;
            try {
                if (playerData.storyFlags[34] && !playerData.storyFlags[35] && playerData.mapId == 0 && playerData.position[0] == 153 && playerData.position[1] == 147) {
                    frameTimer = -2;
                    targetState = 12;
                    scriptCommand = 0;
                    return;
                }
            } catch (Exception exception) { }
            for (int i = 0; i < triggerX.length; i++) {
                // Tile events do not fire while state is 3.
                if (playerPos[0] == triggerX[i] && playerPos[1] == triggerY[i] && playerData.travelMode != 3) {
                    runScript(mapScripts[triggerScripts[i]]);
                    return;
                }
            }
            boolean damaged = false;
            if (playerData.travelMode == 0) {
                for (int k = 0; k < playerData.units.length; k++) {
                    if ((playerData.units[k].statusBits & 4) != 0) {
                        // Members with condition bit 4 lose 1 each step while state is 0, but
                        // never drop below 1.
                        drainHp(k, 1);
                        curtainHeight = 2;
                        damaged = true;
                    }
                }
            }
            if (isOnDamageFloor()) {
                drainAllHp(1);
                damaged = true;
            }
            if (damaged) {
                playSound(1, 6);
                tryEnterState(8);
            }
            // The encounter roll happens even on a step that caused damage.
            if (rollEncounter()) {
                setKeyLabels(-1, -1);
                targetState = 3;
                scriptCommand = 0;
                return;
            }
        }

        if (playerData.mapId == 0) {
            if (MainCanvas.isKeyHeld(1L, 1L)) {
                targetState = 14;
                return;
            }
        }
        // Values of 5 and up mean an animation is stepping. Input is ignored until isDone
        // reports the end.
        if (flyingShipPose >= 5) {
            setKeyLabels(-2, -2);
            if (flyingShipSprite.isDone(flyingShipPose, flyingShipFrame + 1)) {
                flyingShipFrame = 0;
                setKeyLabels(-1, 136);
                switch (flyingShipPose) {
                    default:
                        break;
                    case 6:
                        playSound(0, fieldMusic);
                        playerData.travelMode = 0;
                        flyingShipPose = 4;
                        break;

                    // Animations 5 and 7 end in flyingShipPose 0. From then on each frame copies
                    // playerPos into playerData.position.
                    case 5:
                    case 7:
                        flyingShipPose = 0;
                        break;
                }
            }
            return;
        }
        if (flyingShipPose == 0) {
            playerData.position[0] = playerPos[0];
            playerData.position[1] = playerPos[1];
        }
        if (MainCanvas.isKeyPressed(16416L, 16416L)) {
            if (playerData.travelMode == 3) {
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
                    flyingShipPose = 6;
                } else {
                    flyingShipPose = 7;
                }
                flyingShipFrame = 0;
                return;
            }
            if (isAtFlyingShip(playerData.position[0], playerData.position[1])) {
                // playerPos now shares the flyingShipPosition array, so setting the direction below
                // also writes flyingShipPosition[2].
                playerPos = playerData.flyingShipPosition;
                playerPos[2] = 0;
                playerData.travelMode = 3;
                flyingShipPose = 5;
                flyingShipFrame = 0;
                delayMusicCheck();
                return;
            }
        }
        if (!examining && MainCanvas.isKeyPressed(16416L, 16416L)) {
            examining = true;
            examineEntity = true;
            examineChest = true;
            examineSign = true;
        }
        if (examining) {
            // examine the tile in front of the player, wrapping around the map edges
            int frontX = playerPos[0];
            int frontY = playerPos[1];
            if (playerPos[2] == 0)
                frontY++;
            if (playerPos[2] == 2)
                frontY--;
            if (playerPos[2] == 1)
                frontX--;
            if (playerPos[2] == 3)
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
            // check from repeating while examining stays set.
            if (examineEntity && (found = findEntityAt(frontX, frontY)) != -1) {
                markAction(found, 1);
                examineEntity = false;
                // Finding an entity also cancels the tile check but leaves the item check pending.
                examineSign = false;
                return;
            }
            if (examineChest && (found = findChestAt(frontX, frontY)) != -1) {
                openChest(found);
                examineChest = false;
                return;
            }
            if (examineSign && getTileByte(frontX, frontY) == 80 && tilesetId == 1) {
                startGlobalScript(9);
                examineSign = false;
                return;
            }
            // Once no check matches, the examine sequence ends until the button is pressed again.
            examining = false;
        }
        if (MainCanvas.isKeyPressed(1024L, 1024L)) {
            return;
        }
        if (!isBusy()) {
            if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                targetState = 7;
                return;
            }
            if (MainCanvas.isKeyHeld(131076L, 131136L)) {
                startGlobalScript(0);
                return;
            }
            if (MainCanvas.isKeyHeld(262400L, 262160L)) {
                startGlobalScript(1);
                return;
            }
            if (MainCanvas.isKeyHeld(32784L, 32772L)) {
                startGlobalScript(3);
                return;
            }
            if (MainCanvas.isKeyHeld(65600L, 65792L)) {
                startGlobalScript(2);
                return;
            }
        }
        // Reaching here with no input leaves the state machine idle.
        scriptCommand = 0;
    }

    private boolean jumpAlways() {
        scriptPos = readUnsignedShort();
        return true;
    }

    private boolean jumpIfNonZero() {
        // The target is always read, even when it goes unused, so the script position stays
        // aligned with the next command.
        int target = readUnsignedShort();
        if (0 != popValue()) {
            scriptPos = target;
        }
        return true;
    }

    private boolean jumpToEnd() {
        scriptPos = scriptBytes.length;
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
                pushValue(playerData.keyItemSlots[index]);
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
                pushValue(playerData.stepCount);
                break;

            case 7:
                index = readUnsignedByte();
                pushValue(playerData.position[index]);
                break;

            case 8:
                pushValue(playerData.mapId);
                break;

            case 9:
                index = readUnsignedByte();
                pushValue(playerData.shipPosition[index]);
                break;

            case 10:
                pushValue(playerPos[2]);
                break;

            case 11:
                index = readUnsignedByte();
                pushValue(playerData.localPosition[index]);
                break;

            case 12:
                index = readUnsignedByte();
                pushValue(playerData.flyingShipPosition[index]);
                break;

            case 13:
                pushValue(playerData.travelMode);
                break;

            case 14:
                index = readUnsignedByte();
                // Flags are pushed as 1 or 0 so the comparison operators can test them against
                // literals.
                pushValue(playerData.storyFlags[index] ? 1 : 0);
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
                // A zero on top of the stack throws ArithmeticException here. runCommands
                // swallows it, and because runNextCommand was not yet set, the command loop stops for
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
    private boolean popVariable() {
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
                GameState.playerData.keyItemSlots[index] = (short) value;
                break;
            case 3:
                // Truncated to a signed byte first, so 200 is stored as -56.
                GameState.playerData.locationId = (byte) value;
                break;
            case 4:
                GameState.playerData.gold = value;
                break;
            case 5:
                GameState.playerData.playSeconds = value;
                break;
            case 6:
                GameState.playerData.stepCount = value;
                break;
            case 7:
                index = readUnsignedByte();
                GameState.playerData.position[index] = value;
                break;
            case 8:
                GameState.playerData.mapId = (short) value;
                break;
            case 9:
                index = readUnsignedByte();
                GameState.playerData.shipPosition[index] = value;
                break;
            case 10:
                playerPos[2] = (short) value;
                break;
            case 11:
                index = readUnsignedByte();
                GameState.playerData.localPosition[index] = value;
                break;
            case 12:
                index = readUnsignedByte();
                GameState.playerData.flyingShipPosition[index] = value;
                break;
            case 13:
                GameState.playerData.travelMode = (short) value;
                break;
            case 14:
                index = readUnsignedByte();
                GameState.playerData.storyFlags[index] = value != 0;
                // Writing flags 45 to 48 also sets badgeFlagWritten.
                if (index >= 45 && index <= 48) {
                    this.badgeFlagWritten = true;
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
                redrawCell(index, y);
                break;
        }
        return true;
    }

    private boolean pushValue(int value) {
        // The stack holds 100 values in valueStack, and stackTop -1 means empty. A push onto
        // a full stack is dropped and returns false.
        if (99 <= this.stackTop) {
            return false;
        }
        this.stackTop++;
        this.valueStack[this.stackTop] = value;
        return true;
    }

    private int popValue() {
        // Popping an empty stack yields 0.
        if (this.stackTop < 0) {
            return 0;
        }
        return this.valueStack[this.stackTop--];
    }

    private static boolean stayIdle() {
        return true;
    }

    // Moves the player one tile in the direction read from the script, animating over several frames.
    private boolean updateMove() {
        boolean done = false;
        switch (this.commandStep) {
            case 0:
                switch (readByte()) {
                    case 0:
                        this.stepTargetY = playerPos[1] + 1;
                        if (this.mapHeight <= this.stepTargetY) {
                            this.stepTargetY = 0;
                        }
                        playerPos[2] = 0;
                        this.lastDir = 0;
                        break;
                    case 1:
                        this.stepTargetX = playerPos[0] - 1;
                        if (this.stepTargetX < 0) {
                            this.stepTargetX = this.mapWidth - 1;
                        }
                        playerPos[2] = 1;
                        this.lastDir = 1;
                        break;
                    case 2:
                        this.stepTargetY = playerPos[1] - 1;
                        if (this.stepTargetY < 0) {
                            this.stepTargetY = this.mapHeight - 1;
                        }
                        playerPos[2] = 2;
                        this.lastDir = 2;
                        break;
                    case 3:
                        this.stepTargetX = playerPos[0] + 1;
                        if (this.mapWidth <= this.stepTargetX) {
                            this.stepTargetX = 0;
                        }
                        playerPos[2] = 3;
                        this.lastDir = 3;
                        break;
                }
                leaveCanoe(this.stepTargetX, this.stepTargetY);
                leaveShip(this.stepTargetX, this.stepTargetY);
                this.moveSpeed = 4;
                if (GameState.playerData.travelMode == 3) {
                    this.moveSpeed = 16;
                }
                if (GameState.playerData.travelMode == 2) {
                    this.moveSpeed = 8;
                }
                if (isFastWalkOn() && GameState.playerData.mapId != 0) {
                    this.moveSpeed = 8;
                }
                // moveSpeed is both the pixels added per frame and the step time, since a step
                // is 16 pixels: 4 gives 4 frames, 8 gives 2, 16 gives 1. slideStepsLeft holds that
                // frame count.
                this.slideStepPixels = (this.moveSpeed * 16) / 16;
                this.slideStepsLeft = 16 / this.moveSpeed;
                this.lastX = playerPos[0];
                this.lastY = playerPos[1];
                // A blocked step ends at once and returns true with no movement. Target is reset
                // to the current tile so drawing and later checks see no pending step.
                if (!isPathClear(this.stepTargetX, this.stepTargetY)) {
                    this.stepTargetY = playerPos[1];
                    this.stepTargetX = playerPos[0];
                    this.moveProgress = 0;
                    this.slideStepsLeft = 0;
                    done = true;
                    if (isRiverTile(playerPos[0], playerPos[1])) {
                        boardCanoe();
                    }
                    break;
                }
                updateDoor();
                this.commandStep = 1;
            // Case 0 falls through here, so the first 'moveSpeed' of progress is applied in the
            // same frame the direction is read.
            case 1:
                // Movement speed can be overridden by travel mode and by the option. The option
                // check comes last, so it wins except on map 0.
                this.moveProgress += this.moveSpeed;
                // The step is committed only after the full 16 pixels. Until then the method
                // returns false, so the script waits on this command.
                if (16 <= this.moveProgress) {
                    updateFloorLayer();
                    // The tile just left is turned back from 14 to 13 only when the step was not
                    // upward (direction 2).
                    if (this.lastDir != 2) {
                        closeDoorBehind();
                    }
                    GameState.playerData.stepCount++;
                    // The step counter is capped at 999999999 so it never overflows an int.
                    if (GameState.playerData.stepCount > 999999999) {
                        GameState.playerData.stepCount = 999999999;
                    }
                    playerPos[0] = (short) this.stepTargetX;
                    playerPos[1] = (short) this.stepTargetY;
                    this.moveProgress = 0;
                    this.stepFinished = true;
                    this.tileCheckPending = true;
                    done = true;
                    if (isRiverTile(playerPos[0], playerPos[1])) {
                        boardCanoe();
                    }
                    if (isAtShip(playerPos[0], playerPos[1])) {
                        boardShip();
                    }
                    GameState.playerData.locationId = getTileByte(playerPos[0], playerPos[1]);
                    break;
                }
        }
        return done;
    }

    private void updateFloorLayer() {
        if (!hasSecondLayer) {
            return;
        }
        // Stepping onto tile 13 or 14 moves to layer 1. A 13 or 14 tile directly above the target
        // moves back to layer 0, wrapping at the top row.
        if ((getTileByte(this.stepTargetX, this.stepTargetY) == 13 || getTileByte(this.stepTargetX, this.stepTargetY) == 14) && GameState.playerData.floorLayer == 0) {
            GameState.playerData.floorLayer = 1;
            requestFullRedraw();
            playerPos[0] = this.stepTargetX;
            playerPos[1] = this.stepTargetY;
        }
        int aboveY = this.stepTargetY - 1;
        if (aboveY < 0) {
            aboveY = this.mapHeight - 1;
        }
        if ((getTileByte(this.stepTargetX, aboveY) == 13 || getTileByte(this.stepTargetX, aboveY) == 14) && GameState.playerData.floorLayer == 1) {
            GameState.playerData.floorLayer = 0;
            requestFullRedraw();
        }
    }

    private void updateDoor() {
        if (GameState.playerData.mapId == 0) {
            return;
        }
        // Entering tile 13 turns it into 14 on every map except map 0. closeDoorBehind reverses this on
        // the tile left behind.
        if (getTileByte(this.stepTargetX, this.stepTargetY) == 13) {
            setTileByte(this.stepTargetX, this.stepTargetY, 14);
            redrawCell(this.stepTargetX, this.stepTargetY);
            if (hasSecondLayer) {
                GameState.playSound(1, 3);
            }
        }
    }

    private void closeDoorBehind() {
        if (GameState.playerData.mapId == 0) {
            return;
        }
        if (getTileByte(this.lastX, this.lastY) == 14) {
            setTileByte(this.lastX, this.lastY, 13);
            redrawCell(this.lastX, this.lastY);
            if (hasSecondLayer) {
                GameState.playSound(1, 3);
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
                if (x == this.entityPrevX[entity] && y == this.entityPrevY[entity]) {
                    // entityBumps is raised by 2 at most once per entity per call; counted records whether
                    // this call already counted it.
                    int[] bumps = this.entityBumps;
                    bumps[entity] = bumps[entity] + 2;
                    counted = true;
                    if (this.entityStepPixels[entity] != 0
                            && (16 - this.entityStepProgress[entity]) / this.entityStepPixels[entity] <= (16 - this.moveProgress) / this.moveSpeed) {
                        continue;
                    }
                }
                if (x == this.entityX[entity] && y == this.entityY[entity]) {
                    if (!counted) {
                        int[] bumps = this.entityBumps;
                        bumps[entity] = bumps[entity] + 2;
                        counted = true;
                    }
                    if (this.entitySpeeds[entity] < 1) {
                        return false;
                    }
                    // Movers with delay 0 or 1 are always marked. The player passes only when its
                    // own per-frame step is no larger than that delay.
                    if (this.entityStepPixels[entity] == 0) {
                        markAction(entity, 2);
                        if (this.moveSpeed <= this.entityStepPixels[entity]) {
                            return true;
                        }
                        return false;
                    } else if (15 < 16 / this.entityStepPixels[entity]) {
                        markAction(entity, 2);
                        if (this.moveSpeed <= this.entityStepPixels[entity]) {
                            return true;
                        }
                        return false;
                    }
                }
                // Standing on this entity's other position always blocks and marks it.
                if (x != this.destX[entity] || y != this.destY[entity]) {
                    continue;
                } else {
                    if (!counted) {
                        int[] bumps = this.entityBumps;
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
        if (playerPos[0] == x && playerPos[1] == y) {
            return false;
        }
        if (this.stepTargetX == x && this.stepTargetY == y) {
            return false;
        }
        for (int other = 0; other < this.entityTotal; other++) {
            // movingEntity is the one being moved, so its own positions do not block it.
            if (!(this.entityStates[other] == 0 || other == movingEntity)) {
                if (x == this.entityX[other] && y == this.entityY[other]) {
                    return false;
                }
                if (x == this.destX[other] && y == this.destY[other]) {
                    return false;
                }
            }
        }
        // Tiles 13 and 14 and every trigger tile refuse the step. triggerY must be at least
        // as long as triggerX.
        if (!(getTileByte(x, y) == 13 || getTileByte(x, y) == 14)) {
            for (int cell = 0; cell < this.triggerX.length; cell++) {
                if (x == this.triggerX[cell] && y == this.triggerY[cell]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isTileAllowed(int x, int y) {
        // These maps each have one tile that is always walkable, whatever the travel mode.
        switch (GameState.playerData.mapId) {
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
        if (GameState.playerData.travelMode <= 1) {
            if (getTileByte(x, y) < this.walkableTileLimit) {
                return true;
            }
            if (isAtShip(x, y)) {
                return true;
            }
        } else if (GameState.playerData.travelMode != 2) {
            return true;
        } else {
            if ((61 <= getTileByte(x, y) && getTileByte(x, y) <= 65) || ((5 <= getTileByte(x, y) && getTileByte(x, y) <= 9) || (GameState.playerData.storyFlags[43] && getTileByte(x, y) == 57))) {
                return true;
            }
        }
        return false;
    }

    private boolean startPresetBattle() {
        switch (this.commandStep) {
            case 0:
                // This finishes on the next call, because commandStep is already 1 by then.
                this.presetTerrain = readUnsignedByte();
                this.presetGroup = readUnsignedByte();
                this.presetFight = true;
                this.fightIntroPhase = 0;
                super.targetState = 3;
                this.commandStep = 1;
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }

    private boolean waitCounter() {
        switch (this.commandStep) {
            case 0:
                // A count of N returns false for N calls and true on the next one. Zero is treated
                // as 1, and case 0 falls through so the first call already counts down.
                this.frameTimer = readUnsignedShort();
                if (this.frameTimer < 1) {
                    this.frameTimer = 1;
                }
                this.commandStep = 1;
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
        playerPos[2] = direction;
        this.lastDir = direction;
        return true;
    }

    private boolean runVibrate() {
        byte count = readByte();
        // The count is a signed byte, so it ranges from 1 to 127, giving a vibration of 66 to 8382 ms.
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
    private boolean warpToMap() {
        switch (this.commandStep) {
            case 0:
                if (isBusy()) {
                    return false;
                }
                GameState.stopSoundBank(1);
                GameState.stopSoundBank(0);
                GameState.playSound(1, 59);
                tryEnterState(3);
                GameState.setKeyLabels(-1, -1);
                this.commandStep = 1;
                return false;
            case 1:
                if (!isBusy()) {
                    this.commandStep = 2;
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
                } else if (!(this.historyWarpPending || GameState.playerData.mapId == mapId)) {
                    pushHistory(GameState.playerData.mapId);
                    pushHistory((short) playerPos[0]);
                    pushHistory((short) playerPos[1]);
                    pushHistory(GameState.playerData.floorLayer);
                }
                // The new map must be loaded before the modulo below, because mapWidth and
                // mapHeight then belong to the destination.
                loadMap(mapId, false);
                // Only the triple (map 0, x 0, y 0) keeps the position that loadMap chose. Any
                // other coordinates are wrapped into the new map.
                if (!(mapId == 0 && targetX == 0 && targetY == 0)) {
                    newX = targetX % this.mapWidth;
                    newYOrFacing = targetY % this.mapHeight;
                    playerPos[0] = (short) newX;
                    playerPos[1] = (short) newYOrFacing;
                }
                newYOrFacing = (playerPos[2] = facing);
                this.lastDir = newYOrFacing;
                placePlayer();
                boolean wrapX = GameState.playerData.mapId == 0 || GameState.playerData.mapId == 17 || GameState.playerData.mapId == 62;
                resetView(wrapX, GameState.playerData.mapId == 0 || GameState.playerData.mapId == 62);
                flushSave();
                startIntro();
                // These flags apply to one warp only and are cleared once it completes.
                this.historyWarpPending = false;
                this.exitWarpPending = false;
                this.controlEnabled = false;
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
        switch (this.commandStep) {
            case 0:
                if (isBusy()) {
                    return false;
                }
                GameState.setKeyLabels(135, -1);
                this.dialogIndex = readUnsignedShort();
                if (alternateBank) {
                    // The alternate text bank starts 384 entries further on.
                    this.dialogIndex += 384;
                }
                this.dialogText = getText(this.dialogIndex);
                this.dialogPages = splitLines(this.dialogText);
                this.commandStep = 1;
                this.displayPhase = 1;
                this.dialogPage = 0;
                if (GameState.lastIndex == -1) {
                    GameState.playSound(1, 7);
                }
                return false;
            case 1:
                // The box height is 10 + 4 * lineHeight. With lineHeight 12 it is 58, grown 9
                // pixels per frame and clamped on the frame after passing it. When a new page
                // re-enters case 1 the box is already full, so it skips straight to typing.
                if (this.dialogBoxHeight < 10 + (4 * MainCanvas.lineHeight)) {
                    this.dialogBoxHeight += (10 + (4 * MainCanvas.lineHeight)) / 6;
                } else {
                    this.dialogBoxHeight = 10 + (4 * MainCanvas.lineHeight);
                    this.typedChars = 0;
                    this.charStep = GameState.optionValues[0] == 1 ? 20 : 2;
                    this.dialogLine = 0;
                    this.commandStep = 2;
                    this.displayPhase = 2;
                }
                return false;
            case 2:
                this.typedChars += this.charStep;
                // Option 0, or the key mask, jumps to the last segment at full length. The check
                // below then moves dialogLine to 4 and shows the whole page.
                if (GameState.optionValues[0] == 1 || MainCanvas.isKeyPressed(20512L, 20512L)) {
                    this.dialogLine = 3;
                    this.typedChars = this.dialogPages[this.dialogPage][this.dialogLine].length();
                }
                // The reset keeps typedChars below the segment length, so drawDialog's substring
                // stays in range. Each page must hold four segments.
                if (this.typedChars >= this.dialogPages[this.dialogPage][this.dialogLine].length()) {
                    this.typedChars = 0;
                    this.dialogLine++;
                    if (this.dialogLine >= 4) {
                        this.commandStep = 3;
                        this.displayPhase = 3;
                    }
                }
                return false;
            case 3:
                if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                    this.dialogPage++;
                    if (this.dialogPage >= this.dialogPages.length) {
                        this.commandStep = 4;
                        this.displayPhase = 4;
                        if (GameState.lastIndex == -1) {
                            GameState.playSound(1, 9);
                        }
                    } else {
                        this.commandStep = 1;
                        this.displayPhase = 1;
                    }
                }
                return false;
            case 4:
                // The box shrinks to 16 pixels or less rather than to 0. That value stays in
                // dialogBoxHeight and is the starting height for the next dialog.
                if (this.dialogBoxHeight > 16) {
                    this.dialogBoxHeight -= (10 + (4 * MainCanvas.lineHeight)) / 6;
                    return false;
                }
                this.commandStep = 5;
                this.displayPhase = 5;
                GameState.setKeyLabels(-2, -2);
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
                drawFrame(graphics, 0, ((10 + (4 * MainCanvas.lineHeight)) / 2) - (this.dialogBoxHeight / 2), 240, this.dialogBoxHeight);
            case 0:
                return;
            case 2:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * MainCanvas.lineHeight));
                int i = 0;
                while (i < this.dialogLine) {
                    // Anchor 6 is LEFT|VCENTER, so each line is centred on 5 + i * lineHeight +
                    // lineHeight / 2.
                    drawTextString(graphics, this.dialogPages[this.dialogPage][i], 5, (5 + (i * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
                    i++;
                }
                drawTextString(graphics, this.dialogPages[this.dialogPage][this.dialogLine].substring(0, this.typedChars), 5, (5 + (this.dialogLine * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
                return;
            case 3:
                drawFrame(graphics, 0, 0, 240, 10 + (4 * MainCanvas.lineHeight));
                for (int line = 0; line < 4; line++) {
                    drawTextString(graphics, this.dialogPages[this.dialogPage][line], 5, (5 + (line * MainCanvas.lineHeight)) + (MainCanvas.lineHeight / 2), 6);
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

    private static boolean isFlyingShipShown() {
        if (GameState.playerData.mapId == 0 && GameState.playerData.storyFlags[26]) {
            return true;
        }
        return false;
    }

    private boolean isAtFlyingShip(int x, int y) {
        if (!isFlyingShipShown() || x != GameState.playerData.flyingShipPosition[0] || y != GameState.playerData.flyingShipPosition[1]) {
            return false;
        }
        return true;
    }

    private void paintWorld(Graphics graphics) {
        updateScroll();
        drawMap(graphics);
    }

    private void requestFullRedraw() {
        this.fullRedrawPending = true;
    }

    // Redraws a single cell when it lies inside the visible tile window.
    private void redrawCell(int x, int y) {
        if (this.fullRedrawPending) {
            return;
        }
        // The visible window is 16 columns from backTileX by 21 rows from backTileY. Cells
        // outside it are not redrawn, and nothing is redrawn while fullRedrawPending is set.
        if (x < backTileX || x >= backTileX + 16) {
            return;
        }
        if (y >= backTileY && y < backTileY + 21) {
            redrawRegion(x, y, 1, 1);
        }
    }

    // Draws one map tile relative to the player, wrapping around the map edges.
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
        // The player's tile is drawn at pixel (112, 160), shifted by moveProgress along the camera
        // direction. For example, player x 10 and tile x 11 give 112 - 160 + 176 = 128.
        int originX = 112 - ((playerPos[0] * 16) - (this.moveProgress * this.slideDirX * 16 / 16));
        int originY = 160 - ((playerPos[1] * 16) - (this.moveProgress * this.slideDirY * 16 / 16));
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
        // The tile sheet holds 16 tiles per row, so tile 37 is read from (80, 32). floorLayer
        // picks one of the two sheets.
        graphics.drawRegion(tileImages[GameState.playerData.floorLayer], (getTileByte(wrappedX, wrappedY) % 16) * 16, (getTileByte(wrappedX, wrappedY) / 16) * 16, 16, 16, 0, screenX, screenY, 20);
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
        if (!GameState.playerData.storyFlags[34]) {
            return false;
        }
        // True only when the fixed cell (153, 147) on map 0 is within 8 tiles of the player on
        // both axes.
        if (153 < playerPos[0] - 8 || 153 > playerPos[0] + 8 || 147 < playerPos[1] - 8 || 147 > playerPos[1] + 8) {
            return false;
        }
        return true;
    }

    private boolean isRiverTile(int x, int y) {
        if (GameState.playerData.mapId == 0 && 55 <= getTileByte(x, y) && getTileByte(x, y) <= 60) {
            return true;
        }
        return false;
    }

    private void leaveCanoe(int x, int y) {
        // Travel mode 1 lasts only while standing on river tiles 55..60 of map 0. Leaving them
        // drops back to mode 0.
        if (GameState.playerData.travelMode == 1 && !isRiverTile(x, y)) {
            GameState.playerData.travelMode = 0;
        }
    }

    private static void boardCanoe() {
        if (GameState.playerData.travelMode == 0) {
            GameState.playerData.travelMode = 1;
        }
    }

    private void drawShip(Graphics g) {
        if (!isShipShown()) return;
        // The player's tile is drawn at (112, 160), which centres a 16-pixel tile on the 240x320
        // screen. For example, with the player at x 10 and the ship at x 11, px is 112 - 160 + 176
        // = 128.
        int px = 112 - playerPos[0] * 16;
        int py = 160 - playerPos[1] * 16;
        int frame = MainCanvas.frameIndex;
        int pose = playerData.shipPosition[2];
        // In travel mode 2 the player is on the ship, so it gets no scroll offset. In any other state
        // it scrolls with the camera and uses frame 0.
        if (playerData.travelMode != 2) {
            frame = 0;
            px += moveProgress * slideDirX * 16 / 16;
            py += moveProgress * slideDirY * 16 / 16;
        } else if (moveProgress != 0) {
            // While a step is in progress the pose index is moved four past the facing value.
            pose = pose + 4;
        }
        // wrap the screen position around the map edges
        int shipX = (px += playerData.shipPosition[0] * 16);
        // Positions more than a screen away are shifted by one whole map width or height, so a map
        // that wraps round shows the ship on the near side.
        if (240 < shipX) {
            shipX = shipX - this.mapWidth * 16;
        } else if (shipX < -16) {
            shipX = shipX + this.mapWidth * 16;
        }
        int shipY = (py += playerData.shipPosition[1] * 16);
        if (320 < shipY) {
            shipY = shipY - this.mapHeight * 16;
        } else if (shipY < -16) {
            shipY = shipY + this.mapHeight * 16;
        }
        // At rest on tile (153, 147) the ship is not drawn at all.
        final boolean resting = playerData.shipPosition[0] == 153
                && playerData.shipPosition[1] == 147
                && moveProgress == 0;
        if (!resting) {
            shipSprite.drawAnimFrame(g, pose, frame, shipX, shipY - 6);
        }
        shipFrame = frame;
    }

    private static boolean isShipShown() {
        if (playerData.mapId != 0)      return false;
        if (!playerData.storyFlags[16])     return false;
        return true;
    }

    private static boolean isAtShip(int x, int y) {
        if (playerData.mapId != 0)  return false;
        if (!playerData.storyFlags[16]) return false;
        if (playerData.shipPosition[0] != x || playerData.shipPosition[1] != y) return false;

        if ((5 <= playerData.locationId && playerData.locationId <= 9)
                || (55 <= playerData.locationId && playerData.locationId <= 59)) {
            return true;
        }
        return false;
    }

    private void boardShip() {
        if (playerData.travelMode == 0) {
            // This stores the reference, not a copy, so the player and camera follow every later
            // change to playerData.shipPosition until leaveShip repoints it.
            playerPos = playerData.shipPosition;
            playerData.travelMode = 2;
            delayMusicCheck();
        } else {
            playerData.position[0] = playerPos[0];
            playerData.position[1] = playerPos[1];
            playerData.position[2] = playerPos[2];
        }
    }

    private void leaveShip(int x, int y) {
        if (playerData.mapId != 0)     return;
        if (playerData.travelMode != 2) return;

        if ((5 <= getTileByte(x, y) && getTileByte(x, y) <= 9)
              || (playerData.storyFlags[43] && getTileByte(x, y) == 57)) {
            playerData.position[0] = playerData.shipPosition[0];
            playerData.position[1] = playerData.shipPosition[1];
            playerData.position[2] = playerData.shipPosition[2];
            // The position is copied into position first and playerPos then points at position, so
            // the ship stays where it was left while the player walks on.
            playerPos = playerData.position;
            playerData.travelMode = 0;
            delayMusicCheck();
        }
    }

    private void drawFlyingShip(Graphics g) {
        if (!isFlyingShipShown())
            return;
        int px = 112 - playerPos[0] * 16;
        int py = 160 - playerPos[1] * 16;
        if (playerData.travelMode != 3) {
            px += moveProgress * slideDirX * 16 / 16;
            py += moveProgress * slideDirY * 16 / 16;
        }
        int shipX = (px += playerData.flyingShipPosition[0] * 16);
        if (240 < shipX) {
            shipX = shipX - this.mapWidth * 16;
        } else if (shipX < -16) {
            shipX = shipX + this.mapWidth * 16;
        }
        int shipY = (py += playerData.flyingShipPosition[1] * 16);
        if (320 < shipY) {
            shipY = shipY - this.mapHeight * 16;
        } else if (shipY < -16) {
            shipY = shipY + this.mapHeight * 16;
        }
        int drawX = shipX;
        int drawY = shipY;
        // a pose of 0 follows the stored facing direction
        if (this.flyingShipPose == 0) {
            flyingShipSprite.drawAnimFrame(g, playerData.flyingShipPosition[2], this.flyingShipFrame, drawX, drawY);
        } else {
            flyingShipSprite.drawAnimFrame(g, this.flyingShipPose, this.flyingShipFrame, drawX, drawY);
        }
        // flyingShipFrame advances on every draw and serves as the animation frame.
        this.flyingShipFrame++;
    }

    private int floorLayerAt(int x, int y) {
        // 1 = start on floor layer 1. A player on tile 13 or 14 with hasSecondLayer set gives 1, and this
        // is checked before the tileset exemptions.
        if (hasSecondLayer && (getTileByte(playerPos[0], playerPos[1]) == 13 || getTileByte(playerPos[0], playerPos[1]) == 14)) return 1;
        if (tilesetId == 0) return 0;
        if (tilesetId == 1) return 0;
        if (tilesetId == 6 && getTileByte(x, y) == 31) return 0;
        if (tilesetId == 4 && getTileByte(x, y) == 63) return 0;
        // On other tilesets, tile bytes below 14 give layer 0. Tilesets 6 and 4 each also give 0 for one
        // extra tile.
        if (getTileByte(x, y) < 14) {
            return 0;
        }
        return 1;
    }

    private boolean isOnDamageFloor() {
        // The effectColor values 1 and 4 set here are the ones updateColorCycle toggles between 1
        // and 2, or moves from 4 to 3.
        if (28 <= playerData.mapId && playerData.mapId <= 33 && getTileByte(playerPos[0], playerPos[1]) == 4) {
            effectColor = 1;
            return true;
        }
        if (39 <= playerData.mapId && playerData.mapId <= 43 && 4 == getTileByte(playerPos[0], playerPos[1])) {
            effectColor = 4;
            return true;
        }
        return false;
    }

    private boolean hasBattleIntro() {
        if (this.scriptCommand == 7 && (this.presetGroup == 122 || this.presetGroup == 121 || this.presetGroup == 120 || this.presetGroup == 119)) {
            int x = playerPos[0];
            int y = playerPos[1];
            // Facing 0 looks at the next row down, 2 up, 1 left and 3 right.
            if (playerPos[2] == 0) {
                y++;
            }
            if (playerPos[2] == 2) {
                y--;
            }
            if (playerPos[2] == 1) {
                x--;
            }
            if (playerPos[2] == 3) {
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
        if ((entity = findEntityAt(x, y)) != -1 && this.entityTypes[entity] == 27) {
            return true;
        }
        return false;
    }

    private boolean tickBattleIntro() {
        switch (this.effectStep) {
        case 0: {
            this.effectSprite = GameState.loadEffectAnimation(26);
            this.effectFrame = 0;
            this.effectVisible = true;
            this.effectStep = 1;
            break;
        }
        case 1: {
            // This returns true on the seventh call after setup, when effectFrame reaches 7.
            this.effectFrame++;
            if (6 < this.effectFrame) {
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
        if (!this.effectVisible) {
            return;
        }
        if (this.effectSprite != null && this.entityStates[0] != 0 && this.entityTypes[0] == 27) {
            Animation sprite;
            int palette;
            switch (playerData.mapId) {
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
            final int originX = 112 - this.playerPos[0] * 16 - this.moveProgress * this.slideDirX * 16 / 16 + 8;
            final int originY = 160 - this.playerPos[1] * 16 - this.moveProgress * this.slideDirY * 16 / 16 + 8;
            final Animation effectSprite = this.effectSprite;
            Animation sprite2;
            int anim;
            int frame;
            // The animation frame follows effectFrame and stops at 4.
            if (this.effectFrame < 4) {
                sprite2 = effectSprite;
                anim = 3;
                frame = this.effectFrame;
            } else {
                sprite2 = effectSprite;
                anim = 3;
                frame = 4;
            }
            sprite2.drawAnimFrame(g, anim, frame, originX + this.entityX[0] * 16, originY + this.entityY[0] * 16);
            this.effectSprite.paletteIndex = -1;
        }
    }

    /**
     * Step 0 retries until the state is accepted. Step 1 returns true once, when the state has
     * finished. After that commandStep is 2 and the method always returns false.
     */
    private boolean runPanelAnim0() {
        switch (this.commandStep) {
        case 0: {
            if (tryEnterState(4)) {
                GameState.loadEffectPanel(14);
                this.commandStep++;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                this.commandStep++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean runPanelAnim1() {
        switch (this.commandStep) {
        case 0: {
            if (tryEnterState(5)) {
                GameState.loadEffectPanel(14);
                this.commandStep++;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                this.commandStep++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void updatePanelPos() {
        if (this.panelTileY == 0 && this.panelTileX == 0) {
            this.panelX = 120;
            this.panelY = 168;
        } else if (this.panelTileY == 255 && this.panelTileX == 255) {
            this.panelX = 136;
            this.panelY = 136;
        } else {
            // The panel is placed relative to the player. For example, with panelTileX 12 and player x
            // 10, panelX is 120 + 2 * 16 = 152. The pairs (0, 0) and (255, 255) select fixed
            // positions instead.
            this.panelX = 120 + (this.panelTileX - playerPos[0]) * 16;
            this.panelY = 168 + (this.panelTileY - playerPos[1]) * 16;
        }
        if (playerData.travelMode == 3) {
            this.panelY -= 40;
        }
    }

    private boolean runTileAnim() {
        switch (this.commandStep) {
        case 0: {
            if (tryEnterState(7)) {
                // These four bytes must be read in this order, because each read moves the script
                // stream on. panelTileX and panelTileY are the tile position used by
                // updatePanelPos.
                this.panelId = this.readUnsignedByte();
                this.panelAnim = this.readUnsignedByte();
                this.panelTileX = this.readUnsignedByte();
                this.panelTileY = this.readUnsignedByte();
                this.updatePanelPos();
                GameState.loadEffectPanel(this.panelId);
                this.commandStep++;
            }
            break;
        }
        case 1: {
            if (!this.isBusy()) {
                this.commandStep++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean runSinkEffect() {
        final int flashState = 6;
        switch (this.commandStep) {
        case 0: {
            if (this.tryEnterState(flashState)) {
                this.commandStep++;
            }
            break;
        }
        case 1: {
            if (!this.isBusy()) {
                this.commandStep++;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private boolean runColorFlash() {
        switch (commandStep) {
        case 0: {
            // This step runs on every call until tryEnterState accepts, so the three bytes are read
            // only then. Java evaluates arguments left to right, so they go to packColor in stream
            // order.
            if (tryEnterState(1)) {
                effectColor = GameState.packColor(readUnsignedByte(), readUnsignedByte(), readUnsignedByte());
                commandStep = 1;
            }
            break;
        }
        case 1: {
            if (!isBusy()) {
                commandStep = 2;
                return true;
            }
            break;
        }
        }
        return false;
    }

    /**
     * Scripted states can start only from idle (0), or from 1 or 8 when the request is 2, 3 or the
     * same state. Every accepted request restarts screenEffectStep at 0.
     */
    private boolean tryEnterState(int state) {
        switch (screenEffect) {
        case 0: {
            screenEffect = state;
            screenEffectStep = 0;
            return true;
        }
        case 1: {
            if (state != 1 && state != 3) {
                if (state != 2) break;
            }
            screenEffect = state;
            screenEffectStep = 0;
            return true;
        }
        case 8: {
            if (state != 8 && state != 3) {
                if (state != 2) break;
            }
            screenEffect = state;
            screenEffectStep = 0;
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
        if (screenEffect == 0 || screenEffect == 1) return false;
        if (screenEffect == 8) return false;
        return true;
    }

    private boolean isState(int state) {
        if (screenEffect == state) return true;
        return false;
    }

    private void updateEffect() {
        boolean done = false;
        switch (screenEffect) {
            case 0:
                return;
            case 1:
                done = updateSolidScreen();
                break;
            case 2:
                done = updateCurtainUp();
                break;
            case 3:
                done = updateCurtainDown();
                break;
            case 4:
                done = updatePanelAnim0();
                break;
            case 5:
                done = updatePanelAnim1();
                break;
            case 6:
                done = updateSinkEffect();
                break;
            case 7:
                done = updateTileAnim();
                break;
            case 8:
                done = updateColorCycle();
                break;
        }
        // The state goes back to idle here. screenEffectStep is not cleared here, because tryEnterState
        // resets it on the next entry.
        if (done) {
            screenEffect = 0;
        }
    }

    private void drawEffectBelow(Graphics g) {
        switch (screenEffect) {
            case 1:
                drawSolidScreen(g);
                break;
        }
    }

    private void drawEffectAbove(Graphics g) {
        switch (screenEffect) {
            case 2:
                drawCurtainUp(g);
                break;
            case 3:
                drawCurtainDown(g);
                break;
            case 4:
                drawPanelAnim0(g);
                break;
            case 5:
                drawPanelAnim1(g);
                break;
            case 7:
                drawTileAnim(g);
                break;
        }
    }

    private boolean updatePanelAnim0() {
        switch (this.screenEffectStep) {
        case 0: {
            GameState.setKeyLabels(-1, -1);
            this.panelFrame = 0;
            this.screenEffectStep++;
            break;
        }
        case 1: {
            this.screenEffectStep++;
            break;
        }
        case 2: {
            // playerVisible is cleared once more than 10 frames have played. For animation 1 the limit is
            // 23.
            if (10 < this.panelFrame) {
                this.playerVisible = false;
            }
            if (GameState.effectPanel.isDone(0, this.panelFrame)) {
                return true;
            }
            this.panelFrame++;
            break;
        }
        }
        return false;
    }

    private void drawPanelAnim0(Graphics g) {
        switch (this.screenEffectStep) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.effectPanel.drawAnimFrame(g, 0, this.panelFrame, 120, 168);
            break;
        }
        }
    }

    private boolean updatePanelAnim1() {
        switch (this.screenEffectStep) {
        case 0: {
            GameState.setKeyLabels(-1, -1);
            this.panelFrame = 0;
            this.screenEffectStep++;
            break;
        }
        case 1: {
            this.screenEffectStep++;
            break;
        }
        case 2: {
            if (23 < this.panelFrame) {
                this.playerVisible = false;
            }
            if (GameState.effectPanel.isDone(1, this.panelFrame)) {
                return true;
            }
            this.panelFrame++;
            break;
        }
        }
        return false;
    }

    private void drawPanelAnim1(Graphics g) {
        switch (this.screenEffectStep) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.effectPanel.drawAnimFrame(g, 1, this.panelFrame, 120, 168);
            break;
        }
        }
    }

    private boolean updateTileAnim() {
        switch (this.screenEffectStep) {
        case 0: {
            this.panelFrame = 0;
            this.screenEffectStep++;
            break;
        }
        case 1: {
            this.screenEffectStep++;
            break;
        }
        case 2: {
            // panelFrame is incremented before the check, so frame 0 is never tested or drawn in
            // this animation.
            ++this.panelFrame;
            if (GameState.effectPanel.isDone(this.panelAnim, this.panelFrame)) {
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawTileAnim(Graphics g) {
        switch (this.screenEffectStep) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            GameState.effectPanel.drawAnimFrame(g, this.panelAnim, this.panelFrame, this.panelX, this.panelY);
            break;
        }
        }
    }

    private boolean updateSolidScreen() {
        switch (this.screenEffectStep) {
        case 0: {
            this.screenEffectStep++;
            break;
        }
        case 1: {
            ++this.screenEffectStep;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private void drawSolidScreen(Graphics g) {
        switch (this.screenEffectStep) {
        case 0: {
            break;
        }
        case 1: {
            // effectColor holds a packed colour here. It was set by runColorFlash.
            g.setColor(this.effectColor);
            g.fillRect(0, 0, 240, 320);
            break;
        }
        }
    }

    private boolean updateColorCycle() {
        switch (this.screenEffectStep) {
        case 0: {
            ++this.screenEffectStep;
            if (this.effectColor == 1) {
                this.effectColor = 2;
            } else if (this.effectColor == 2) {
                this.effectColor = 1;
            } else if (this.effectColor == 4) {
                this.effectColor = 3;
            }
            GameState.panelCache[GameState.playerData.units[0].fieldSpriteSlot].paletteIndex = this.effectColor;
            break;
        }
        case 1: {
            MainCanvas.refreshScreen();
            ++this.screenEffectStep;
            break;
        }
        case 2: {
            return true;
        }
        }
        return false;
    }

    private boolean updateCurtainUp() {
        switch (this.screenEffectStep) {
        case 0: {
            GameState.setKeyLabels(-1, -1);
            this.curtainHeight = 160;
            ++this.screenEffectStep;
            break;
        }
        case 1: {
            ++this.screenEffectStep;
            break;
        }
        case 2: {
            // The bars start at 160 each, which covers the whole 320-pixel height. They close by 8
            // per tick: they reach 0 on the twentieth tick and the call is ended on the
            // twenty-first, which clamps the height to 0.
            this.curtainHeight -= 8;
            if (this.curtainHeight < 0) {
                this.curtainHeight = 0;
                if (!this.hasScript()) {
                    GameState.setKeyLabels(-1, 136);
                }
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainUp(Graphics g) {
        switch (this.screenEffectStep) {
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
        switch (this.screenEffectStep) {
        case 0: {
            this.curtainHeight = 160;
            this.letterboxHeight = 0;
            ++this.screenEffectStep;
            break;
        }
        case 1: {
            ++this.screenEffectStep;
            break;
        }
        case 2: {
            // From 0, 7 per tick goes past 160 on the twenty-third tick (161), when the screen is
            // fully covered.
            this.letterboxHeight += 7;
            if (160 < this.letterboxHeight) {
                this.screenMode = 2;
                return true;
            }
            break;
        }
        }
        return false;
    }

    private void drawCurtainDown(Graphics g) {
        switch (this.screenEffectStep) {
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

    private boolean updateSinkEffect() {
        switch (this.screenEffectStep) {
        case 0: {
            this.sinkOffset = 4;
            ++this.screenEffectStep;
            break;
        }
        case 1: {
            this.sinkOffset += 4;
            // sinkOffset goes 4, 8, 12, 16, 20, so this phase lasts four ticks.
            if (16 < this.sinkOffset) {
                ++this.screenEffectStep;
                this.playerVisible = false;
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
        Resources.open("c", 28, GameState.RANGE_UI);
        BattleMenu.canoeSprite = GameState.loadPanel(65, 22, 23, 0);
        BattleMenu.shipSprite = GameState.loadPanel(66, 24, 25, 0);
        BattleMenu.flyingShipSprite = GameState.loadPanel(67, 26, 27, 0);
        GameState.smallFont = GameState.loadPanel(29, 16, 17, 0);
        GameState.titlePanel = GameState.loadPanel(28, 2, 3);
        // Each set is cleared before the next set is loaded, so all panels from the "c" set have
        // to be loaded above this line.
        Resources.close();
        Resources.open("ch", 48, GameState.RANGE_CLASSES);
        for (int i = 0; i < 4; ++i) {
            System.gc();
            final short appearance = GameState.playerData.units[i].classId;
            // Party member i uses panel slot i for the menu and fight sprite and 4 + i on the field.
            // The appearance picks the entries, for example appearance 1 loads 4/5 and 6/7.
            GameState.playerData.units[i].menuSpriteSlot = i;
            GameState.loadPanel(GameState.playerData.units[i].menuSpriteSlot, appearance * 4, appearance * 4 + 1);
            GameState.playerData.units[i].fieldSpriteSlot = 4 + i;
            GameState.loadPanel(GameState.playerData.units[i].fieldSpriteSlot, 2 + appearance * 4, 3 + appearance * 4);
        }
        BattleMenu.leaderSprite = GameState.panelCache[GameState.playerData.units[0].fieldSpriteSlot];
        GameState.loadingSprite = BattleMenu.leaderSprite;
        Resources.close();
    }

    private static void unloadSceneGraphics() {
        BattleMenu.canoeSprite = null;
        BattleMenu.shipSprite = null;
        BattleMenu.flyingShipSprite = null;
        GameState.smallFont = null;
        GameState.titlePanel = null;
        // These slots must match the ones loadSceneGraphics fills, or panels stay loaded.
        GameState.releasePanel(65);
        GameState.releasePanel(66);
        GameState.releasePanel(67);
        GameState.releasePanel(29);
        GameState.releasePanel(28);
        BattleMenu.leaderSprite = null;
        GameState.loadingSprite = null;
        for (int i = 0; i < 4; ++i) {
            GameState.releasePanel(4 + i);
        }
    }

    private static void createTileImages() {
        // These are two off-screen buffers. loadedTilesetId -1 means neither one holds a painted tileset
        // yet.
        tileImages[0] = Image.createImage(256, 112);
        tileImages[1] = Image.createImage(256, 96);
        loadedTilesetId = -1;
    }

    private boolean updateLoadStep() {
        boolean done = false;
        // Work happens only on every third value of loadingStep, from 0 to 15, which spreads
        // loading over several frames. Each step relies on the one before: graphics, then map,
        // level data, map entry and start.
        switch (loadingStep) {
        case 0: {
            presetGroup = 0;
            loadSceneGraphics();
            for (int i = 0; i < savedSelections.length; ++i) {
                savedSelections[i] = 0;
            }
            break;
        }
        case 3: {
            battleScreen = new GameMap();
            break;
        }
        case 6: {
            this.initialize();
            break;
        }
        case 9: {
            loadMap(playerData.mapId, true);
            break;
        }
        case 12: {
            enter();
            break;
        }
        case 15: {
            done = true;
            GameState.loadingSprite = null;
            break;
        }
        }
        ++GameState.loadingStep;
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
        resetView(GameState.playerData.mapId == 0 || GameState.playerData.mapId == 17 || GameState.playerData.mapId == 62, GameState.playerData.mapId == 0 || GameState.playerData.mapId == 62);
        GameState.stopSoundBank(0);
        controlEnabled = false;
        firstEntryDone = false;
        // This must follow the firstEntryDone reset so the entry run skips the effect.
        startIntro();
        startTimer(true);
        keepMenuMusic = true;
    }

    private void initialize() {
        effectSprite = null;
        effectStep = 0;
        talkingEntity = -1;
        talkStep = 0;
        examining = false;
        examineEntity = false;
        examineChest = false;
        examineSign = false;
        effectVisible = false;
        historyWarpPending = false;
        exitWarpPending = false;
        flyingShipPose = 0;
        // Travel mode 3 leaves flyingShipPose at 0; every other mode uses 4.
        if (GameState.playerData.travelMode != 3) {
            flyingShipPose = 4;
        }
        Resources.clearCache();
        effectFrame = 0;
        screenEffect = 0;
        commandDone = true;
        runNextCommand = false;
        scriptBytes = null;
        scriptPos = 0;
        mapScripts = null;
        Resources.open("cp", 30, GameState.RANGE_TABLES);
        byte[] markerBytes = Resources.readEntry(26);
        // Each table starts with a two-byte row count followed by rows of unsigned bytes: two per
        // overviewMarkers row (entry 26) and four per terrain3Rects row (entry 27).
        int markerCount = Resources.getShort(markerBytes, 0);
        int markerPos = 2;
        overviewMarkers = new short[markerCount][2];
        for (int row = 0; row < markerCount; row++) {
            for (int col = 0; col < 2; col++) {
                overviewMarkers[row][col] = (short) (markerBytes[markerPos] & 0xff);
                markerPos++;
            }
        }
        byte[] rectBytes = Resources.readEntry(27);
        int rectCount = Resources.getShort(rectBytes, 0);
        int rectPos = 2;
        terrain3Rects = new short[rectCount][4];
        for (int row = 0; row < rectCount; row++) {
            for (int col = 0; col < 4; col++) {
                terrain3Rects[row][col] = (short) (rectBytes[rectPos] & 0xff);
                rectPos++;
            }
        }
        byte[] chestBytes = Resources.readEntry(28);
        int chestCount = Resources.getShort(chestBytes, 0);
        int chestPos = 2;
        chestMaps = new byte[chestCount];
        chestX = new byte[chestCount];
        chestY = new byte[chestCount];
        chestItems = new short[chestCount];
        chestAmounts = new short[chestCount];
        // Each chest record is 7 bytes: map, x and y as signed bytes, then two shorts.
        for (int chest = 0; chest < chestCount; chest++) {
            chestMaps[chest] = chestBytes[chestPos++];
            chestX[chest] = chestBytes[chestPos++];
            chestY[chest] = chestBytes[chestPos++];
            chestItems[chest] = (short) Resources.getShort(chestBytes, chestPos);
            chestAmounts[chest] = (short) Resources.getShort(chestBytes, chestPos + 2);
            chestPos += 4;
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
        Resources.open("m", 69, GameState.RANGE_MAPS);
        Resources.seek(68);
        globalScripts = readScripts();
        Resources.close();
        GameState.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Entry sequence: step 1 runs mapScripts[0], step 2 waits one update, and step 3 either ends or
     * starts effect 2 and waits for it in step 4.
     */
    private void updateIntro() {
        switch (introStep) {
            case 0:
                return;
            case 1:
                screenMode = 2;
                runScript(mapScripts[0]);
                introStep = 2;
                return;
            case 2:
                introStep = 3;
                return;
            case 3:
                {
                    screenMode = 0;
                    // After enter() the intro ends here without the effect, since enter resets
                    // firstEntryDone. Only a later startIntro plays effect 2 and sound 58.
                    if (!firstEntryDone) {
                        introStep = 0;
                        firstEntryDone = true;
                        break;
                    }
                    tryEnterState(2);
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
        // Only the paths that finish the sequence through break turn field control back on
        // (controlEnabled); the return paths leave it unchanged.
        controlEnabled = true;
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
        int layer;
        if (historyWarpPending) {
            layer = returnLayer;
        } else {
            layer = floorLayerAt(playerPos[0], playerPos[1]);
        }
        GameState.playerData.floorLayer = (short) layer;
        stepTargetX = lastX = playerPos[0];
        stepTargetY = lastY = playerPos[1];
        if (GameState.playerData.mapId != 0 && getTileByte(playerPos[0], playerPos[1]) == 13) {
            setTileByte(playerPos[0], playerPos[1], 14);
        }
        // Arriving on a local map always resets travel mode to 0. Only the world map checks for the
        // ship's tile.
        if (GameState.playerData.mapId != 0) {
            GameState.playerData.travelMode = 0;
        } else if (isAtShip(playerPos[0], playerPos[1])) {
            boardShip();
        }
        initDrawOrder();
        encounterChance = -2 - randomInt(4);
        playerVisible = true;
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
        GameState.playerData.mapId = (short) mapId;
        GameState.npcPanels = null;
        GameState.collectGarbage();
        if (mapId == 0) {
            if (GameState.playerData.travelMode == 2) {
                // playerPos becomes the saved position array itself, not a copy, so moving the
                // player also updates the saved ship, flying ship or walking position.
                playerPos = GameState.playerData.shipPosition;
            } else if (GameState.playerData.travelMode == 3) {
                playerPos = GameState.playerData.flyingShipPosition;
            } else {
                playerPos = GameState.playerData.position;
            }
            // World walkable tile limit is 55, or 61 once flag 43 is set; local maps use 32.
            walkableTileLimit = 55;
            if (GameState.playerData.storyFlags[43]) {
                walkableTileLimit += 6;
            }
            loadWorldMap();
        } else {
            playerPos = GameState.playerData.localPosition;
            walkableTileLimit = 32;
            loadLocalMap(mapId);
            // hasSecondLayer still describes the previously loaded tileset at this point,
            // because loadTileset runs only after this block.
            if (hasSecondLayer && openDoor && getTileByte(playerPos[0], playerPos[1]) == 13) {
                setTileByte(playerPos[0], playerPos[1], 14);
            }
        }
        loadTileset();
    }

    private void loadWorldMap() {
        tilesetId = 0;
        secondPalette = 0;
        tilesetPalette = 0;
        mapTerrain = 0;
        // Zero-length NPC arrays make every per-NPC loop a no-op on the world map.
        entityTotal = 0;
        entityStates = new int[0];
        entityIds = new int[0];
        entityScriptIds = new int[0];
        entityX = new int[0];
        entityY = new int[0];
        entityStartX = new int[0];
        entityStartY = new int[0];
        entityFacing = new int[0];
        entityStartFacing = new int[0];
        entityTypes = new int[0];
        entityAnimPaces = new int[0];
        entityAnimatesIdle = new int[0];
        entityAnimTicks = new int[0];
        entityFrames = new int[0];
        entityPalettes = new int[0];
        entitySpeeds = new int[0];
        entityStepPixels = new int[0];
        entityStepProgress = new int[0];
        entityNextMoveTimes = new long[0];
        entityStepDx = new int[0];
        entityStepDy = new int[0];
        entityPrevX = new int[0];
        entityPrevY = new int[0];
        destX = new int[0];
        destY = new int[0];
        entityBumps = new int[0];
        entityOnLayer1 = new boolean[0];
        Resources.open("m", 69, GameState.RANGE_MAPS);
        Resources.seek(0);
        // These five header bytes are skipped. Local maps read them as tileset, two palettes,
        // setting and style, and the world map always uses 0 for the first four.
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        Resources.readUnsignedByte();
        int columns = Resources.readSignedShort();
        mapWidth = columns;
        for (int col = 0; col < columns; col++) {
            int rows = Resources.readSignedShort();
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
        int triggerCount = Resources.readSignedShort();
        triggerX = new int[triggerCount];
        triggerY = new int[triggerCount];
        triggerScripts = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            triggerX[trigger] = Resources.readUnsignedByte();
            triggerY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value; mapScripts[0] is the script updateIntro runs on entry.
            triggerScripts[trigger] = (byte) (Resources.readUnsignedByte() + 1);
        }
        // Local maps keep their NPC count in this slot. The world map's value is read only to
        // advance past it.
        Resources.readSignedShort();
        int scriptCount = Resources.readSignedShort();
        mapScripts = new byte[scriptCount][0];
        for (int script = 0; script < scriptCount; script++) {
            mapScripts[script] = Resources.readBytes(Resources.readSignedShort());
        }
        Resources.close();
        // This runs after decoding so the override is not overwritten by map data.
        if (GameState.playerData.storyFlags[34]) {
            setTileByte(153, 147, 103);
        }
    }

    private void loadLocalMap(int mapId) {
        Resources.open("m", 69, GameState.RANGE_MAPS);
        Resources.seek(mapId);
        tilesetId = Resources.readUnsignedByte();
        tilesetPalette = Resources.readUnsignedByte();
        secondPalette = Resources.readUnsignedByte();
        mapTerrain = Resources.readUnsignedByte();
        mapEncounterGroup = Resources.readByte();
        int rowLength = 0;
        int columns = Resources.readSignedShort();
        // Maps 62 and 17 keep their stored width; every other local map gets 24 extra columns.
        // Height gets 24 extra rows for every map except 62, so map 17 is padded in height only.
        if (mapId != 62 && mapId != 17) {
            mapWidth = columns + 24;
        } else {
            mapWidth = columns;
        }
        for (int col = 0; col < columns; col++) {
            rowLength = Resources.readSignedShort();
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
                    setTileByte(x, y, defaultTiles[mapId]);
                }
            }
        }
        int triggerCount = Resources.readSignedShort();
        // Tracks the highest trigger script number. NPC event numbers start just above it, so with
        // a highest trigger of 3, an NPC whose file value is 0 gets event 4.
        byte maxTrigger = 0;
        triggerX = new int[triggerCount];
        triggerY = new int[triggerCount];
        triggerScripts = new byte[triggerCount];
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            triggerX[trigger] = Resources.readUnsignedByte();
            triggerY[trigger] = Resources.readUnsignedByte();
            // Stored one above the file value, so trigger scripts are numbered from 1. The byte
            // cast wraps a file value of 255 to 0 and 127 to -128, and the maximum check above
            // compares these signed values.
            triggerScripts[trigger] = (byte) (Resources.readUnsignedByte() + 1);
            if (maxTrigger < triggerScripts[trigger]) {
                maxTrigger = triggerScripts[trigger];
            }
        }
        int count = Resources.readSignedShort();
        entityTotal = count;
        entityIds = new int[count];
        entityStates = new int[count];
        entityX = new int[count];
        entityY = new int[count];
        entityStartX = new int[count];
        entityStartY = new int[count];
        entityScriptIds = new int[count];
        entityFacing = new int[count];
        entityStartFacing = new int[count];
        entityTypes = new int[count];
        entityPalettes = new int[count];
        entitySpeeds = new int[count];
        entityStepPixels = new int[count];
        entityAnimTicks = new int[count];
        entityOnLayer1 = new boolean[count];
        entityFacing = new int[count];
        entityStartFacing = new int[count];
        entityAnimPaces = new int[count];
        entityAnimatesIdle = new int[count];
        entityAnimTicks = new int[count];
        entityFrames = new int[count];
        entityStepDx = new int[count];
        entityStepDy = new int[count];
        entityPrevX = new int[count];
        entityPrevY = new int[count];
        destX = new int[count];
        destY = new int[count];
        entityBumps = new int[count];
        entityStepProgress = new int[count];
        entityNextMoveTimes = new long[count];
        for (int npc = 0; npc < count; npc++) {
            entityIds[npc] = npc;
            entityStates[npc] = 100;
            entityPrevX[npc] = entityX[npc] = Resources.readUnsignedByte();
            entityPrevY[npc] = entityY[npc] = Resources.readUnsignedByte();
            entityStartX[npc] = entityX[npc];
            entityStartY[npc] = entityY[npc];
            // event ids follow the trigger scripts
            entityScriptIds[npc] = Resources.readUnsignedByte() + maxTrigger + 1;
            entityStartFacing[npc] = entityFacing[npc] = Resources.readUnsignedByte();
            entityTypes[npc] = Resources.readByte();
            entityPalettes[npc] = Resources.readUnsignedByte();
            entitySpeeds[npc] = Resources.readUnsignedByte();
            entityOnLayer1[npc] = Resources.readUnsignedByte() != 0;
            switch (entityTypes[npc]) {
                // Type 9 always uses move mode 2 and speed 5, whatever the file holds.
                case 9:
                    entitySpeeds[npc] = 2;
                    break;
                default:
                    break;
            }
            entityAnimPaces[npc] = 3;
            switch (entityTypes[npc]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (entitySpeeds[npc] == 0) {
                        entityAnimPaces[npc] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (entitySpeeds[npc] == 0) {
                        entityAnimPaces[npc] = 2;
                    }
                    break;
                case 9:
                case 28:
                    entityAnimPaces[npc] = 5;
                    break;
                case 20:
                    entityAnimPaces[npc] = 2;
                    break;
                case 21:
                case 23:
                case 25:
                    entityAnimPaces[npc] = 1;
                    break;
                case 24:
                    entityAnimPaces[npc] = 3;
                    break;
                case 27:
                    if (mapId == 18) {
                        entityAnimPaces[npc] = 5;
                    }
                    break;
                default:
                    break;
            }
            entityAnimatesIdle[npc] = 0;
            switch (entityTypes[npc]) {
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
                    if (entitySpeeds[npc] == 0) {
                        entityAnimatesIdle[npc] = 1;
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
                    entityAnimatesIdle[npc] = 1;
                    break;
                default:
                    break;
            }
            // The first move delay is randomized, with a wider range for speed 1 than speed 2, and
            // narrowest for the rest.
            entityFrames[npc] = randomInt(1);
            switch (entityAnimPaces[npc]) {
                case 1:
                    entityAnimTicks[npc] = randomInt(20);
                    break;
                case 2:
                    entityAnimTicks[npc] = randomInt(10);
                    break;
                default:
                    entityAnimTicks[npc] = randomInt(5);
                    break;
            }
        }
        switch (mapId) {
            case 6:
                // Map 6 needs at least two NPCs here and map 53 at least three. The copies start
                // those NPCs on a shared frame or move timer.
                entityFrames[0] = entityFrames[1];
                entityAnimTicks[0] = entityAnimTicks[1];
                break;
            case 53:
                entityFrames[0] = entityFrames[1];
                entityAnimTicks[1] = entityAnimTicks[2];
                break;
            default:
                break;
        }
        mapScripts = readScripts();
        Resources.close();
        markOpenedChests();
        // The previous map's NPC sprites are dropped and collected before the new set is read.
        GameState.npcPanels = null;
        GameState.collectGarbage();
        Resources.open("np", 58, GameState.RANGE_NPCS);
        GameState.npcPanels = new Animation[29];
        for (int npc = 0; npc < entityTypes.length; npc++) {
            int type;
            // Type -1 means no sprite. Any other type must be below 29, the size of the sprite
            // array. Each type is loaded once and shared by all NPCs of that type.
            if ((type = entityTypes[npc]) != -1 && GameState.npcPanels[type] == null) {
                GameState.npcPanels[type] = GameState.loadPanel(30 + type, 2 * type, 2 * type + 1);
            }
        }
        Resources.close();
    }

    private static byte[][] readScripts() {
        short count = 0;
        try {
            byte[][] result = new byte[count = Resources.readSignedShort()][];
            for (int script = 0; script < count; script++) {
                result[script] = Resources.readBytes(Resources.readSignedShort());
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
        hasSecondLayer = false;
        Resources.open("ts", 20, GameState.RANGE_TILESETS);
        // A tileset's header is at entry 2*id and its pixels at entry 2*id+1.
        Resources.seek(2 * tilesetId);
        Animation tiles;
        (tiles = new Animation()).loadFrames();
        Resources.seek(1 + 2 * tilesetId);
        tiles.loadImage(false);
        Resources.close();
        System.gc();
        tiles.paletteIndex = tilesetPalette;
        // Each image is created once, sized from the first tileset painted into it. Later tilesets
        // are painted over the same image.
        if (tileImages[0] == null) {
            tileImages[0] = Image.createImage(tiles.frameWidth(0), tiles.frameHeight(0));
        }
        tiles.drawAligned(tileImages[0].getGraphics(), 0, 0, 0, 0);
        // Only tilesets above 1 get a second image, painted from the same tiles with
        // the second palette.
        if (tilesetId > 1) {
            tiles.paletteIndex = secondPalette;
            if (tileImages[1] == null) {
                tileImages[1] = Image.createImage(tiles.frameWidth(0), tiles.frameHeight(0));
            }
            tiles.drawAligned(tileImages[1].getGraphics(), 0, 0, 0, 0);
            hasSecondLayer = true;
        }
        loadedTilesetId = tilesetId;
        loadedPalette = tilesetPalette;
        loadedSecondPalette = secondPalette;
        System.gc();
    }

	public final void drawContent(Graphics g) {
		switch (super.currentState) {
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
			// Once commandStep reaches 2, scriptCommand 6 draws the backdrop, using commandStep - 2 as
			// the patrol direction. Otherwise the frame falls through to paintPhase.
			if (scriptCommand == 6 && commandStep >= 2) {
				GameState.patrolDirIdx = commandStep - 2;
				drawBackdrop(g);
				return;
			}
			break;
		case 4:
			g.setColor(0);
			paintGridLines(g);
			return;
		case 5:
			battleScreen.drawContent(g);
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
			if (super.targetState == super.currentState) {
				partyMenu.drawContent(g);
				return;
			}
			return;
		case 11:
			paintCrawlFrame(g);
			paintCrawlText(g);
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
			if (!overviewReady)
				return;
			// Slices are rebuilt only when flagged, and the flag is cleared after every frame of
			// this state.
			if (GameState.slicesStale) {
				renderAllSlices();
			}
			GameState.slicesStale = false;
			paintOverview(g);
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
			paintCrawlFrame(g);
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
		// While a state change is pending only the letterbox bars are drawn, and only when the target
		// is 10.
		if (super.currentState != super.targetState) {
			if (super.targetState == 10) {
				g.setColor(0);
				g.fillRect(0, 0, 240, letterboxHeight);
				g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
			}
			return;
		}

		switch (screenMode) {
		case 0:
			paintWorld(g);
			g.setClip(0, 0, 240, 320);
			drawEffectBelow(g);
			drawShip(g);
			drawMarker(g);
			drawFlyingShip(g);
			drawEntities(g);
			drawDialog(g);
			drawEffectAbove(g);
			drawEffect(g);
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			return;
		case 1:
			if (scriptCommand == 8) {
				paintShop(g);
				return;
			}
			drawInnScreen(g, innState);
			return;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			break;
		default:
			break;
		}
	}

	private void paintCrawlFrame(Graphics g) {
		g.setColor(backColor);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		crawlPicture.draw(g, 0, crawlAreaX + crawlAreaWidth - crawlPicture.frameWidth(0),
				crawlAreaY + crawlAreaHeight - crawlPicture.frameHeight(0));
		g.fillRect(crawlAreaX, crawlAreaY, crawlAreaWidth, 10);
		g.fillRect(crawlAreaX, crawlAreaY + crawlAreaHeight - 10, crawlAreaWidth, 10);
	}

	private void paintCrawlText(Graphics g) {
		g.setClip(crawlAreaX, crawlAreaY + 10, crawlAreaWidth, crawlAreaHeight - 20);
		int row = crawlAreaY + crawlAreaHeight - 10 - crawlStep - 1;

		// skip the lines that have already scrolled above the panel
		int drawn = 0;
		if (row < crawlAreaY + 10) {
			// Whole rows above the panel top are skipped. For example, top edge 30, row 5 and bar
			// height 12 give (30 - 5) / 12 = 2 rows, and drawing starts at row 29.
			drawn = (crawlAreaY + 10 - row) / GameState.lineSpacing();
			row = row + drawn * GameState.lineSpacing();
		}

		MainCanvas.drawTextBox(g, crawlTextId, crawlAreaX, row, crawlAreaWidth, crawlAreaHeight - 20 + 2 * GameState.lineSpacing(),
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

	private void returnToField() {
		GameState.stopSoundBank(0);
		requestedState = 0;
		playerPos[2] = 0;
		lastDir = 0;
		screenMode = 0;
		clearEffects();
		// targetState is set before tryEnterState(2), so the requested state matches the target.
		super.targetState = 2;
		tryEnterState(2);
		GameState.setKeyLabels(-1, 136);
		System.gc();
	}

	private boolean tickShop() {
		boolean exitRequested = false;
		int actionResult = 0;

		// portraitFrame cycles through 0..99.
		portraitFrame++;
		if (portraitFrame >= 100) {
			portraitFrame = 0;
		}

		if (choiceMenu == null) {
			initShopMenus();
		}

		// requestedState takes effect on the next tick. The change
		// triggers a redraw and updateMenuState before any input is read.
		if (requestedState != commandStep) {
			needsRedraw = true;
			commandStep = requestedState;
			updateMenuState();
		}

		// Every tenth frame, a state other than 0 resends key 7 unless it is already pressed.
		if (keepMenuMusic && (MainCanvas.frameCounter % 10 == 0) && commandStep != 0
				&& !GameState.isSoundPlaying(0, 7)) {
			GameState.playSound(0, 7);
		}

		// While inputLockTimer counts down, no menu input is handled, which holds a result message
		// on screen.
		if (inputLockTimer != 0) {
			inputLockTimer--;
		} else {
			switch (commandStep) {
			case 0:
				MainCanvas.vibrate(5);
				GameState.stopSoundBank(0);
				GameState.setKeyLabels(131, 72);
				shopKind = readByte();
				menuListIndex = readByte();
				messageTimer = 0;
				messageId = 0;
				baseMessageId = 0;

				loadMenuPanel();

				screenMode = 1;
				updateMemberPoses(0);
				lastDir = 0;
				// shop kinds above 2, except 5, open straight into state 6
				if (shopKind > 2 && shopKind != 5) {
					baseMessageId = 16;
					requestedState = 6;
				} else {
					requestedState = 1;
					if (shopKind == 5 && GameState.playerData.storyFlags[10]) {
						menuListIndex = 1;
					}
				}
				openShopMenu();
				break;

			case 1:
				actionResult = choiceMenu.pollInput();

				switch (actionResult) {
				case -2:
					GameState.playSound(1, 8);
					exitRequested = true;
					returnToField();
					break;

				case -1:
					if (choiceMenu.selectionChanged) {
						needsRedraw = true;
					}
					break;

				default:
					GameState.playSound(1, 1);
					if (actionResult == 0) {
						if (shopKind == 1) {
							// Table row is the item id minus 48 for shop kind 1 and minus 7 for
							// kind 0, so those shops must only list ids at or above these offsets.
							updateMemberPoses(
									GameState.armorTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected] - 48][0]);
						} else if (shopKind == 0) {
							updateMemberPoses(
									GameState.weaponTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected] - 7][2]);
						}
						requestedState = 2;
						baseMessageId = 2;
					} else if (actionResult == 1) {
						requestedState = 4;
						baseMessageId = 6;
					} else {
						exitRequested = true;
						returnToField();
					}
					break;
				}
				break;

			case 2:
				if (messageTimer > 0) {
					break;
				}

				int totalPrice = 0;
				int slot = GameState.findSlotIndex(GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
				if (slot == GameState.INVALID_INDEX) {
					ownedCount = 0;
				} else {
					ownedCount = GameState.playerData.itemSlots[slot][1];
				}

				actionResult = buyList.pollInput();

				switch (actionResult) {
				case -2:
					GameState.setKeyLabels(131, 132);
					GameState.playSound(1, 8);
					messageId = 1;
					updateMemberPoses(0);
					requestedState = 1;
					break;

				case -1:
					if (buyList.selectionChanged) {
						needsRedraw = true;
						if (shopKind == 1) {
							updateMemberPoses(
									GameState.armorTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected] - 48][0]);
						} else if (shopKind == 0) {
							updateMemberPoses(
									GameState.weaponTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected] - 7][2]);
						}

						int newSlot = GameState.findSlotIndex(GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
						if (newSlot == GameState.INVALID_INDEX) {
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
							+ GameState.countEquipped(GameState.shopLists[shopKind][menuListIndex][buyList.selected]) == 99) {
						GameState.playSound(1, 2);
						inputLockTimer = 20;
						messageId = 3;
						baseMessageId = 2;
						messageTimer = 20;
					} else if (GameState.itemTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][0] > GameState.playerData.gold) {
						GameState.playSound(1, 2);
						inputLockTimer = 20;
						messageId = 4;
						baseMessageId = 2;
						messageTimer = 20;
					} else {
						GameState.playSound(1, 1);
						tradeCount = 1;
						baseMessageId = 5;
						requestedState = 3;
					}
					break;
				}
				break;

			case 3:
				messageId = 5;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.playSound(1, 8);
					requestedState = 2;
					baseMessageId = 2;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					GameState.playSound(1, 10);
					// For ids below 89 the item is added before gold is taken. The other branch
					// takes gold first and then sets flag 10, which makes a kind 5 shop open on
					// row 1 (see case 0) and lets its quantity be changed (see below).
					if (GameState.shopLists[shopKind][menuListIndex][buyList.selected] < 89) {
						addItem(GameState.shopLists[shopKind][menuListIndex][buyList.selected],
								tradeCount);

						totalPrice = tradeCount * GameState.itemTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][0];
						GameState.playerData.gold -= totalPrice;
					} else {
						totalPrice = tradeCount * GameState.itemTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][0];

						GameState.playerData.gold -= totalPrice;

						addItem(GameState.shopLists[shopKind][menuListIndex][buyList.selected],
								tradeCount);
						GameState.playerData.storyFlags[10] = true;
						menuListIndex = 1;
					}
					inputLockTimer = 20;
					messageId = 8;
					baseMessageId = 1;
					GameState.setKeyLabels(-2, -2);

					messageTimer = 20;
					requestedState = 2;
				} else {
					int previousQuantity = tradeCount;
					// A kind 5 shop keeps the quantity at 1 until flag 10 is set.
					if (shopKind != 5 || GameState.playerData.storyFlags[10]) {
						if (MainCanvas.isKeyPressed(262400L, 262160L)) {
							tradeCount -= 10;
						} else if (MainCanvas.isKeyPressed(131076L, 131136L)) {
							tradeCount += 10;
						} else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
							tradeCount += 1;
						} else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
							tradeCount -= 1;
						}
					}

					if (tradeCount < 1) {
						tradeCount = 1;
					}
					// Owned items plus those counted by countEquipped plus this purchase may
					// not exceed 99.
					if (tradeCount
							+ ownedCount
							+ GameState.countEquipped(GameState.shopLists[shopKind][menuListIndex][buyList.selected]) > 99) {
						tradeCount = 99
								- (ownedCount + GameState.countEquipped(GameState.shopLists[shopKind][menuListIndex][buyList.selected]));
					}
					// Caps the quantity at what the gold covers. For example, price 60 and gold
					// 250: at tradeCount 4, 5 * 60 = 300 > 250, so tradeCount becomes 250 / 60 =
					// 4.
					if ((tradeCount + 1)
							* GameState.itemTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][0] > GameState.playerData.gold) {
						tradeCount = GameState.playerData.gold
								/ GameState.itemTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][0];
					}

					if (previousQuantity != tradeCount) {
						GameState.playSound(1, 0);
						needsRedraw = true;
					}
				}
				break;

			case 4:
				if (messageTimer > 0) {
					break;
				}
				actionResult = sellList.pollInput();

				switch (actionResult) {
				case -2:
					GameState.playSound(1, 8);
					baseMessageId = 1;
					requestedState = 1;
					break;

				case -1:
					break;

				default:
					int sellSlot = sellList.selected;
					if (GameState.playerData.itemSlots[sellSlot][1] == 0) {
						GameState.playSound(1, 2);
					} else {
						GameState.playSound(1, 1);
						tradeCount = 1;
						baseMessageId = 7;
						requestedState = 5;
					}
					break;
				}
				break;

			case 5:
				int previousSellQuantity = tradeCount;
				messageId = 7;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.playSound(1, 8);
					baseMessageId = 6;
					requestedState = 4;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					GameState.playSound(1, 10);
					inputLockTimer = 20;
					messageId = 8;
					baseMessageId = 6;
					messageTimer = 20;
					// Sale price is half the list price, rounded down before multiplying. For
					// example, price 15 and quantity 3 gives 7 * 3 = 21.
					totalPrice = (GameState.itemTable[GameState.playerData.itemSlots[sellList.selected][0]][0] / 2)
							* tradeCount;
					GameState.playerData.gold += totalPrice;
					removeItem(GameState.playerData.itemSlots[sellList.selected][0],
							tradeCount);
					// Gold never exceeds 999999 after a sale.
					if (GameState.playerData.gold > 999999) {
						GameState.playerData.gold = 999999;
					}
					requestedState = 4;
				} else {
					if (MainCanvas.isKeyPressed(262400L, 262160L)) {
						tradeCount -= 10;
					} else if (MainCanvas.isKeyPressed(131076L, 131136L)) {
						tradeCount += 10;
					} else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
						tradeCount += 1;
					} else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
						tradeCount -= 1;
					}

					if (tradeCount < 1) {
						tradeCount = 1;
					}
					if (tradeCount > GameState.playerData.itemSlots[sellList.selected][1]) {
						tradeCount = GameState.playerData.itemSlots[sellList.selected][1];
					}

					if (previousSellQuantity != tradeCount) {
						GameState.playSound(1, 0);
					}
				}
				break;

			case 6:
				updateMemberPoses(0);

				actionResult = choiceMenu.pollInput();

				switch (actionResult) {
				case -2:
					GameState.playSound(1, 8);
					exitRequested = true;
					returnToField();
					break;

				case -1:
					if (choiceMenu.selectionChanged) {
						needsRedraw = true;
					}
					break;

				default:
					GameState.playSound(1, 1);
					if (choiceMenu.selected == 0) {
						baseMessageId = 19;
						updateMemberPoses(GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][0]][9]);
						requestedState = 7;
					} else if (choiceMenu.selected == 1) {
						exitRequested = true;
						returnToField();
					}
					break;
				}
				break;

			case 7:
				actionResult = buyList.pollInput();

				switch (actionResult) {
				case -2:
					GameState.playSound(1, 8);
					baseMessageId = 9;
					requestedState = 6;
					break;

				case -1:
					if (buyList.selectionChanged) {
						needsRedraw = true;
						updateMemberPoses(GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9]);
					}
					break;

				default:
					if (GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][10] > GameState.playerData.gold) {
						inputLockTimer = 10;
						messageId = 10;
						baseMessageId = 9;
						messageTimer = 10;
						GameState.playSound(1, 2);
					} else {
						GameState.playSound(1, 1);
						baseMessageId = 11;
						GameState.shopMember = 0;
						requestedState = 8;
					}
					break;
				}
				break;

			case 8:
				messageId = 11;

				if (MainCanvas.isKeyPressed(532480L, 532480L)) {
					GameState.playSound(1, 8);
					updateMemberPoses(GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9]);
					baseMessageId = 9;
					requestedState = 7;
				} else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
					if (learnSpell(GameState.shopLists[shopKind][menuListIndex][buyList.selected],
							GameState.shopMember)) {
						GameState.playSound(1, 10);
					} else {
						GameState.playSound(1, 2);
					}
					requestedState = 7;
				} else {
					// the target unit index wraps around within 0..3
					if (MainCanvas.isKeyPressed(131076L, 131136L)
							|| MainCanvas.isKeyPressed(32784L, 32772L)) {
						GameState.playSound(1, 0);
						// Left/up moves to the previous unit and right/down to the next.
						GameState.shopMember -= 1;
						if (GameState.shopMember < 0) {
							GameState.shopMember = 3;
						}
					} else if (MainCanvas.isKeyPressed(262400L, 262160L)
							|| MainCanvas.isKeyPressed(65600L, 65792L)) {
						GameState.playSound(1, 0);
						GameState.shopMember += 1;
						if (GameState.shopMember > 3) {
							GameState.shopMember = 0;
						}
					}
				}
				break;

			default:
				break;
			}
		}
		// The exit key is sent after returnToField, once the shop state has been cleared.
		if (exitRequested) {
			GameState.playSound(0, fieldMusic);
		}

		// messageId shows a temporary message for messageTimer ticks, then falls back to baseMessageId.
		if (messageTimer <= 0) {
			messageId = baseMessageId;
		} else {
			messageTimer--;
		}

		// Button hints: blank while a message is held, one set for the list states 0, 1 and 6, and
		// another set for all other states.
		if (inputLockTimer > 0) {
			GameState.setKeyLabels(-2, -2);
		} else if (commandStep == 0 || commandStep == 1 || commandStep == 6) {
			GameState.setKeyLabels(131, 72);
		} else {
			GameState.setKeyLabels(131, 132);
		}

		return exitRequested;
	}

	private boolean tickInn() {
		switch (commandStep) {
		case 0:
			MainCanvas.vibrate(5);
			innState = 0;
			shopKind = readByte();
			menuListIndex = readByte();
			needsRedraw = true;
			commandStep = 1;
			messageTimer = 0;
			messageId = 0;
			baseMessageId = 0;
			loadMenuPanel();
			break;
		case 1:
			innState = updateInn(innState, shopKind, menuListIndex);
			// Action 12 ends this sequence. The icon panel (menuIcons) is dropped before returning true.
			if (innState == 12) {
				menuIcons = null;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private boolean learnSpell(int spellId, int unitIndex) {
		// Spell level from the spell id: ids 1-32 repeat every 32, and each run of four ids
		// maps to one level 0..7. For example, id 37 gives (36 % 32) / 4 = 1.
		int spellLevel = (spellId - 1) % 32 / 4;

		// The spell's class mask must overlap the unit's class mask.
		if ((GameState.spellTable[spellId][9]
				& GameState.playerData.units[unitIndex].getClassMask()) == 0) {
			inputLockTimer = 10;
			messageId = 14;
			baseMessageId = 9;
			messageTimer = 10;
			return false;
		}

		// Check whether the spell is already known
		for (int i = 0; i < 3; i++) {
			// An id already in any of the level's three entries is rejected before a free entry is
			// looked for, so a unit never knows the same spell twice in one level.
			if (GameState.playerData.units[unitIndex].knownSpells[spellLevel][i] == spellId) {
				inputLockTimer = 10;
				messageId = 15;
				baseMessageId = 9;
				messageTimer = 10;
				return false;
			}
		}

		// Check for remaining slots
		for (int i = 0; i < 3; i++) {
			if (GameState.playerData.units[unitIndex].knownSpells[spellLevel][i] == 0) {
				// Learn the spell
				GameState.playerData.units[unitIndex].knownSpells[spellLevel][i] = (byte) spellId;
				// Gold is charged only when a free entry is found, so every failure path leaves
				// gold unchanged.
				GameState.playerData.gold -= GameState.spellTable[spellId][10];
				inputLockTimer = 10;
				messageId = 12;
				baseMessageId = 9;
				messageTimer = 10;
				return true;
			}
		}

		// No remaining slots
		inputLockTimer = 10;
		messageId = 13;
		baseMessageId = 9;
		messageTimer = 10;
		return false;
	}

    /*
     * Shop screen. paintShop draws the part of the screen owned by the current page
     * (commandStep 0 to 8), then draws the header strip over everything.
     */
    /**
     * Paints one frame for the current page. With L = MainCanvas.lineHeight, the shared geometry is:
     * the bottom bar starts at B = 290 - 2L, is 10 + 2L high and reaches row 299. The portrait box
     * is at x 59, y P = 19 + 2L, size 86 by 75. The right-hand panel is at x 160 and is 80 wide.
     * For L = 16, B = 258 and P = 51. A page draws only when requestedState equals commandStep; otherwise
     * only the header is painted.
     */
    private void paintShop(Graphics g) {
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
        switch(commandStep)
        {
        case 0:
            paintScreen(g);
            break;

        case 1:
            if(requestedState == commandStep)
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
                    GameState.drawFillRect(shopKind == 3 || shopKind == 4 ? g : g, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    // The portrait box is blacked out before the four sprites are painted, so each
                    // pose is drawn on a cleared background.
                    g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);
                    // party, memberPoses and portraitPositions must each hold at least four entries.
                    // Each sprite is looked up in panelCache by the member's menuSpriteSlot.
                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
                    needsRedraw = false;
                }
                // Panels are painted outside the redraw block, so they are drawn every frame even
                // when the fixed parts are skipped.
                paintShopMenus(g, false);
            }
            break;

        case 2:
            if(requestedState == commandStep)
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
                paintGold(g);
                // This starts four rows down the right panel at offsets +5, +18, +31 and +44 from
                // its top (y 112, 125, 138 and 151 for L = 16). The rows are label box 69,
                // ownedCount, label box 70, then the matching-slot count for the selected id. The
                // trailing 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, and the numbers are
                // placed at x 235.
                GameState.drawTextId(g, 69, 165,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0, 20);
                GameState.drawTextId(g, 70, 165,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 26, 20);
                paintShopMenus(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);

                // Comparisons are drawn only when shopKind is 0 or 1.
                if(shopKind < 2)
                {
                    drawComparisons(g, GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
                }

                GameState.drawTextString(g, (new StringBuffer()).append("").append(ownedCount).toString(), 235,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 13, 24);
                GameState.drawTextString(g, (new StringBuffer()).append("").append(GameState.countEquipped(GameState.shopLists[shopKind][menuListIndex][buyList.selected])).toString(), 235,
                        (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                        ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                        : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 39, 24);
                // Each id uses two slots starting at 1035, so id 3 uses 1041. Pages 6 to 8 use
                // base 847 with the same stride.
                paintFooter(g, 1035 + 2 * GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
            }
            break;

        case 3:
            if(requestedState == commandStep)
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
                    GameState.drawTextId(g, 69, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0, 20);
                    GameState.drawTextString(g, (new StringBuffer()).append("").append(ownedCount).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 13, 24);
                    GameState.drawTextId(g, 70, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 26, 20);
                    GameState.drawTextString(g, (new StringBuffer()).append("").append(GameState.countEquipped(GameState.shopLists[shopKind][menuListIndex][buyList.selected])).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 39, 24);
                    paintFooter(g, 1035 + 2 * GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
                    needsRedraw = false;
                }

                // drawTradePanel and the portraits run on every call, while the rows above are drawn
                // once per redraw.
                drawTradePanel(g, true, GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
                paintShopMenus(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);

                if(shopKind < 2)
                {
                    drawComparisons(g, GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
                }
            }
            break;

        case 4:
            if(requestedState == commandStep)
            {
                g.setColor(0);
                // The right panel area is blacked out on every call, not only on redraw, before
                // paintShopMenus(g, true) draws.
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
                    paintGold(g);
                    needsRedraw = false;
                }
                paintShopMenus(g, true);
                // Here the id comes from column 0 of the item under sellList, not from
                // shopLists.
                paintFooter(g, 1035 + 2 * GameState.playerData.itemSlots[sellList.selected][0]);
            }
            break;

        case 5:
            if(requestedState == commandStep)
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
                    GameState.drawTextId(g, 69, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 0 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 6);
                    GameState.drawTextString(g, (new StringBuffer()).append("").append(GameState.playerData.itemSlots[sellList.selected][1]).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 1 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 10);
                    GameState.drawTextId(g, 70, 165,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 2 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 6);
                    GameState.drawTextString(g, (new StringBuffer()).append("").append(GameState.countEquipped(GameState.playerData.itemSlots[sellList.selected][0])).toString(), 235,
                            (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1
                            ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1
                            : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 3 * MainCanvas.lineHeight) - 1) + 5 + 3 * MainCanvas.lineHeight
                            + MainCanvas.lineHeight / 2, 10);
                    paintFooter(g, 1035 + 2 * GameState.playerData.itemSlots[sellList.selected][0]);
                    needsRedraw = false;
                }
                paintShopMenus(g, true);
                drawTradePanel(g, false, GameState.playerData.itemSlots[sellList.selected][0]);
            }
            break;

        case 6:
            if(requestedState == commandStep)
            {
                if(needsRedraw)
                {
                    // Pages 6 to 8 use a taller right panel starting at R = 27 + 4L. For L = 16, R
                    // is 91 and the height is 258 - 91 + 1 = 168.
                    GameState.drawFrame(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1
                            - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
                    GameState.drawFillRect(shopKind == 3 || shopKind == 4 ? g : g, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);

                    needsRedraw = false;
                }
                paintShopMenus(g, false);
            }
            break;

        case 7:
            if(requestedState == commandStep)
            {
                if(needsRedraw)
                {
                    GameState.drawFrame(g, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                            299 - (10 + 2 * MainCanvas.lineHeight) + 1
                            - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
                    needsRedraw = false;
                }
                paintShopMenus(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);
                paintGold(g);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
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
                    if((GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9] & 1 << bit) != 0)
                    {
                        GameState.drawTextId(g, 7 + bit, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }

                    if((GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9] & 0x100 << bit) != 0)
                    {
                        GameState.drawTextId(g, 7 + bit + 6, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }
                }

                paintFooter(g, 847 + 2 * GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
            }
            break;

        case 8:
            if(requestedState == commandStep)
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
                        if((GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9] & 1 << bit) != 0)
                        {
                            GameState.drawTextId(g, 7 + bit, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }

                        if((GameState.spellTable[GameState.shopLists[shopKind][menuListIndex][buyList.selected]][9] & 256 << bit) != 0)
                        {
                            GameState.drawTextId(g, 7 + bit + 6, 200, top + MainCanvas.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }
                    }
                    // The title and the frame for the selected id belong to the fixed part here,
                    // so they are painted only while needsRedraw is set.
                    paintGold(g);
                    paintFooter(g, 847 + 2 * GameState.shopLists[shopKind][menuListIndex][buyList.selected]);
                    needsRedraw = false;
                }
                paintShopMenus(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.units[member].menuSpriteSlot].drawFrame(g, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
                }

                // The marker is drawn 12 pixels left of and 5 pixels below the portrait position of party
                // member shopMember, which must be in 0 to 3.
                GameState.cursorPanel.draw(g, 0, portraitPositions[GameState.shopMember][0] - 12, portraitPositions[GameState.shopMember][1] + 5);
            }
            break;

        default:
            break;
        }
        // The header strip (240 wide, 10 + L high) and its box are drawn last on every call, so no
        // page can cover them. The box id is 41 plus messageId, placed at y 5 + L/2.
        GameState.drawFrame(g, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
        GameState.drawTextId(g, 41 + messageId, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
    }

    // Repaints the screen for the given mode.
    private void drawInnScreen(Graphics graphics, int mode) {
        if (GameState.dirty) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (shopKind == 0) {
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
                drawReviveScreen(graphics);
            }
            // GameState.dirty triggers a single full repaint and is then cleared. After that, each mode
            // below repaints only its own parts every frame.
            GameState.dirty = false;
        }
        portraitFrame++;
        // portraitFrame cycles 0..99 and is passed to drawFrame as the animation frame.
        if (portraitFrame >= 100) {
            portraitFrame = 0;
        }
        switch (mode) {
            case 0:
                return;
            case 1:
                // needsRedraw is static and one-shot. Whichever mode consumes it clears it for
                // every BattleMenu.
                if (shopKind == 0 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawInnMenu(graphics);
                    needsRedraw = false;
                }
                if (shopKind != 0) {
                    graphics.setColor(0);
                    // Blanks the 86x75 box under the party poses, starting at the panel top, so
                    // the previous animation frame does not show through.
                    graphics.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);
                    for (int i = 0; i < 4; i++) {
                        panelCache[playerData.units[i].menuSpriteSlot].drawFrame(graphics, memberPoses[i], portraitFrame, portraitPositions[i][0], portraitPositions[i][1], true);
                    }
                    if (portraitFrame % 2 == 0) {
                        // Drawing the marker on even frames only makes it blink. It flips each
                        // frame because portraitFrame steps by one.
                        cursorPanel.draw(graphics, 0, portraitPositions[revivableMembers[reviveCursor]][0] - 16, portraitPositions[revivableMembers[reviveCursor]][1] + 5);
                    }
                }
                choiceMenu.paint(graphics);
                if (shopKind == 0) {
                    drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                    drawTextId(graphics, 41 + messageId, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                    return;
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                MainCanvas.drawTextBox(graphics, 41 + messageId, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
                return;
            case 2:
                choiceMenu.paint(graphics);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                drawTextId(graphics, 41 + messageId, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                return;
            case 4:
                drawHeaderScreen(graphics);
                drawSaveMenu(graphics);
                return;
            case 6:
            case 20:
                drawHeaderScreen(graphics);
                drawSaveMenu(graphics);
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
                drawFrame(graphics, 160, MainCanvas.lineHeight + 8, 80, panelBottom - (MainCanvas.lineHeight + 8));
                return;
            case 8:
            case 9:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                paintWorld(graphics);
                drawShip(graphics);
                drawMarker(graphics);
                drawFlyingShip(graphics);
                // Mask the border that closes in step by step
                graphics.fillRect(0, 0, 240, borderSize * 4);
                graphics.fillRect(0, 320 - borderSize * 4, 240, borderSize * 4);
                // The side bars fill only the gap between the top and bottom bars, so the corners
                // are not painted twice. With borderSize 5 each bar is 20 px thick and the sides
                // are 280 tall.
                graphics.fillRect(0, borderSize * 4, borderSize * 4, 320 - borderSize * 8);
                graphics.fillRect(240 - borderSize * 4, borderSize * 4, borderSize * 4, 320 - borderSize * 8);
                // When resting, the status overlay replaces the title and the clip is left at full
                // screen.
                if (isResting()) {
                    drawRestingPlayer(graphics);
                    graphics.setColor(packColor(255, 255, 255));
                    return;
                }
                // The title is drawn clipped to the area left open by the masking bars. The full
                // clip is restored right after, so later painting is not cut.
                graphics.setClip(borderSize * 4, borderSize * 4, 240 - borderSize * 8, 320 - borderSize * 4);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                drawTextId(graphics, 41 + messageId, 5, 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
                graphics.setClip(0, 0, 240, 320);
                return;
            case 10:
                if (shopKind == 1 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawReviveScreen(graphics);
                    needsRedraw = false;
                }
                paintGold(graphics);
                graphics.setColor(0);
                graphics.fillRect(59, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight), 86, 75);
                for (int member = 0; member < 4; member++) {
                    panelCache[playerData.units[member].menuSpriteSlot].drawFrame(graphics, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
                }
                // Only this mode checks revivableMembers for null before drawing the marker. Mode
                // 1 with shopKind != 0, and mode 11, read it unchecked.
                if (revivableMembers != null) {
                    cursorPanel.draw(graphics, 0, portraitPositions[revivableMembers[reviveCursor]][0] - 12, portraitPositions[revivableMembers[reviveCursor]][1] + 5);
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
                MainCanvas.drawTextBox(graphics, 41 + messageId, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
                return;
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Requires revivableMembers to be non-null and reviveCursor to be a valid index into
                // it. The chosen value must also index portraitPositions.
                int chosen = revivableMembers[reviveCursor];
                // Centres the pose horizontally: a 48 px wide frame gives x = (240 - 48) / 2 = 96.
                int poseX = (240 - panelCache[playerData.units[chosen].menuSpriteSlot].getFrameWidth(memberPoses[chosen], 0)) / 2;
                panelCache[playerData.units[chosen].menuSpriteSlot].drawFrame(graphics, memberPoses[chosen], portraitFrame, poseX, 80, true);
                effectPanel.drawAnimFrame(graphics, 1, BattleCanvas.actionFrame, 120, 104);
                break;
            default:
                break;
        }
    }

    private void drawShopBackground(Graphics graphics) {
        drawFrameTinted(graphics, 0, 10 + 1 * MainCanvas.lineHeight - 1, 80, 10 + 1 * MainCanvas.lineHeight, 150, 10, 150);
        // The footer is filled with the single colour 658100 instead of the framed style used by
        // the other views.
        drawFrame(shopKind != 3 && shopKind != 4 ? graphics : graphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        paintGold(graphics);
        menuIcons.draw(graphics, shopKind, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10);
        for (int i = 0; i < 4; i++) {
            panelCache[playerData.units[i].menuSpriteSlot].drawFrame(graphics, memberPoses[i], portraitFrame, portraitPositions[i][0], portraitPositions[i][1], true);
        }
    }

    private void drawPageDetails(Graphics graphics) {
        drawShopBackground(graphics);
        int top = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 8;
        int style;
        switch (shopKind) {
            case 0:
                // The label text id is 79 plus shopKind, so shopKind 0..5 uses texts 79..84.
                drawTextId(graphics, 79, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top, 200, 200, 200);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 1:
                drawTextId(graphics, 80, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top, 220, 220, 100);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 2:
                drawTextId(graphics, 81, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top, 200, 100, 10);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 3:
                drawTextId(graphics, 82, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top, 200, 150, 250);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 4:
                drawTextId(graphics, 83, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                // Pages 4 and 5 fall through to one shared drawSlot call with the same tint; only
                // the slot index differs.
                style = 1;
                break;
            case 5:
                drawTextId(graphics, 84, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
                style = 3;
                break;
            // A shopKind outside 0..5 gets only the background, with no label or slot.
            default:
                graphics.setColor(packColor(255, 255, 255));
                return;
        }
        drawSlot(graphics, style, 43, top, 220, 220, 250);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void openShopMenu() {
        char[][] entries;
        int lastEntry;
        // shopKind 3, 4 and any shopKind above 5 get two entries; shopKind 0 to 2 and 5 get three. Text
        // 72 always fills the last slot.
        if (shopKind > 2 && shopKind != 5) {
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
        // layoutChoiceMenu runs before choiceMenu receives its texts. relayout then sees the new list
        // with the selection and scroll reset to the top.
        layoutChoiceMenu();
        choiceMenu.cells = entries;
        choiceMenu.selected = 0;
        choiceMenu.visibleRows = 0;
        choiceMenu.relayout();
    }

    private void drawInnMenu(Graphics graphics) {
        // While resting, the backdrop and status view replace the whole menu layout.
        if (!isResting()) {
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
            drawTextId(graphics, 74, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
            paintGold(graphics);
            drawFrame(graphics, 0, 299 - (10 + 2 * MainCanvas.lineHeight) + 1, 240, 10 + 2 * MainCanvas.lineHeight);
            // The right column starts one pixel above the panel top plus the footer height and
            // ends on the footer top. With lineHeight 12 that is y 75 with height 192, so it
            // overlaps the 161-wide left frame by one pixel at x 160.
            drawFrame(graphics, 160, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1, 80,
                    299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1 + (10 + 2 * MainCanvas.lineHeight) - 1) + 1);
            drawTextId(graphics, 75, 5, 299 - (10 + 2 * MainCanvas.lineHeight) + 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
            String priceText = GameState.innPrices[menuListIndex][shopKind] + " " + getText(25);
            int labelBase;
            int labelExtra;
            if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
                labelBase = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
                labelExtra = 1;
            } else {
                labelBase = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
                labelExtra = 75;
            }
            drawTextString(graphics, priceText, 156, labelBase + labelExtra + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
            drawSlot(graphics, 1, 43, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 8, 250, 150, 100);
            for (int member = 0; member < 4; member++) {
                panelCache[playerData.units[member].menuSpriteSlot].drawFrame(graphics, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
            }
            // The icon frame is shopKind + 6 here, while the shop background uses frame shopKind.
            menuIcons.draw(graphics, shopKind + 6, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10);
            graphics.setColor(packColor(255, 255, 255));
            return;
        }
        // Anchor 20 is TOP|LEFT, so the backdrop's corner sits at the screen origin.
        graphics.drawImage(MainCanvas.backImage, 0, 0, 20);
        graphics.setClip(0, 0, 240, 320);
        drawRestingPlayer(graphics);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void drawReviveScreen(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 10 + 1 * MainCanvas.lineHeight);
        MainCanvas.drawTextBox(graphics, 41 + messageId, 5, 0, 230, 10 + 1 * MainCanvas.lineHeight, 0, 6);
        drawFrameTinted(graphics, 0, 10 + 1 * MainCanvas.lineHeight - 1, 80, 10 + 1 * MainCanvas.lineHeight, 150, 10, 150);
        drawTextId(graphics, 76, 40, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 3);
        paintGold(graphics);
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
        String priceText = GameState.innPrices[menuListIndex][shopKind] + " " + getText(25);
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
        drawTextString(graphics, priceText, 156, labelBase + labelExtra + 5 + 1 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
        menuIcons.draw(graphics, shopKind + 6, 10, 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 10);
        for (int member = 0; member < 4; member++) {
            panelCache[playerData.units[member].menuSpriteSlot].drawFrame(graphics, memberPoses[member], portraitFrame, portraitPositions[member][0], portraitPositions[member][1], true);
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
            g.setColor(GameState.packColor(this.stripShades[col] * (red / 10), this.stripShades[col] * (green / 10), this.stripShades[col] * (blue / 10)));
            g.drawLine(x + col, y, x + col, y + 55);
            // The 2-pixel lip under each strip is one step darker on a /15 scale. Red 200 with
            // step 9 gives 8 * 13 = 104, and a step of 1 gives black.
            g.setColor(GameState.packColor((this.stripShades[col] - 1) * (red / 15), (this.stripShades[col] - 1) * (green / 15), (this.stripShades[col] - 1) * (blue / 15)));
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
      switch(this.shopKind) {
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
            if (this.commandStep != 3 && this.commandStep != 5) {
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
            // A marker is drawn only for members whose class bit is set in the item's weaponTable
            // entry. Items 8 to 47 map to weaponTable rows 1 to 40.
            if ((GameState.weaponTable[item - 7][2] & GameState.playerData.units[member].getClassMask()) != 0) {
               values[0] = computeAttack(member, (byte) (item - 7));
               values[1] = computeAccuracy(member, (byte) (item - 7));
               if (values[0] < getAttack(member)) {
                  // Tile 25 is drawn when the value is below the member's current one, tile 24
                  // when it is above, and "=" when they are equal. Each marker sits 8 pixels left
                  // of the member's hit box and 12 pixels below it.
                  GameState.iconPanel.draw(g, 25, this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 0, false);
               } else if (values[0] > getAttack(member)) {
                  GameState.iconPanel.draw(g, 24, this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 0, false);
               } else {
                  drawTextString(g, "=", this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 6);
               }
            }
         }
      } else {
         for (int member = 0; member < 4; ++member) {
            // Items from 48 upward index armorTable at item - 48.
            if ((GameState.armorTable[item - 48][0] & GameState.playerData.units[member].getClassMask()) != 0) {
               // Items 49 to 64 use stat kind 3, 65 to 73
               // kind 1, 74 to 80 kind 2, and 81 to 88 kind 4.
               if (item >= 49 && item <= 64) {
                  values[0] = computeDefence(member, 3, (byte) (item - 48));
                  values[1] = computeEvasion(member, 3, (byte) (item - 48));
               } else if (item >= 65 && item <= 73) {
                  values[0] = computeDefence(member, 1, (byte) (item - 48));
                  values[1] = computeEvasion(member, 1, (byte) (item - 48));
               } else if (item >= 74 && item <= 80) {
                  values[0] = computeDefence(member, 2, (byte) (item - 48));
                  values[1] = computeEvasion(member, 2, (byte) (item - 48));
               } else if (item >= 81 && item <= 88) {
                  values[0] = computeDefence(member, 4, (byte) (item - 48));
                  values[1] = computeEvasion(member, 4, (byte) (item - 48));
               }

               if (values[0] < getDefence(member)) {
                  GameState.iconPanel.draw(g, 25, this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 0, false);
               } else if (values[0] > getDefence(member)) {
                  GameState.iconPanel.draw(g, 24, this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 0, false);
               } else {
                  drawTextString(g, "=", this.portraitPositions[member][0] - 8, this.portraitPositions[member][1] + 12, 6);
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
   private void drawTradePanel(Graphics g, boolean buying, int itemId) {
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
      // Labels are spaced two ids apart, so itemId 3 gives 1040.
      int labelId = 1034 + 2 * itemId;
      int labelY;
      int labelPad;
      if (299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75) {
         labelY = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight);
         labelPad = 1;
      } else {
         labelY = 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight);
         labelPad = 75;
      }
      GameState.drawTextId(g, labelId, 5, labelY + labelPad + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 6);
      String countText = "" + this.tradeCount;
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
      drawTextString(g, countText, 156, countY + countPad + 5 + 0 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
      Graphics target;
      String totalText;
      int textX;
      int rowY;
      int rowPad;
      if (buying) {
         target = g;
         totalText = "" + this.tradeCount * GameState.itemTable[itemId][0] + " " + GameState.getText(25);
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
         // The base value is halved before it is multiplied. A base of 7 with tradeCount 3 gives
         // 21 when buying, but 3 * 3 = 9 here.
         totalText = "" + this.tradeCount * (GameState.itemTable[itemId][0] / 2) + " " + GameState.getText(25);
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
      drawTextString(target, totalText, textX, rowY + rowPad + 2 * MainCanvas.lineHeight + MainCanvas.lineHeight / 2, 10);
   }

    /*
     * Shop screen on a 240x320 canvas. A right-aligned choiceMenu sits under the title band, and
     * one of two lists sits in the lower area. requestedState selects which panel has focus and what the
     * lists hold. The panels are static, so all instances share them.
     */
    private void initShopMenus() {
        choiceMenu = new PagedGrid();
        choiceMenu.columns = 1;
        choiceMenu.active = true;
        if (this.shopKind == 1) {
            // choiceMenu is right-aligned: its width is two glyphs plus 28, and its x is 240 minus
            // that width. Its top is the title band's bottom row. It is two rows tall for shopKind
            // 1 and three rows otherwise.
            choiceMenu.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight, true, null, null);
        } else {
            choiceMenu.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight, true, null, null);
        }
        // buyList gets no bounds here. States 1, 2, 6 and 7 of updateMenuState set them to a
        // 161-wide area.
        buyList = new PagedGrid();
        buyList.columns = 1;
        buyList.hasBorder = true;
        buyList.rowHeight = MainCanvas.lineHeight;
        sellList = new PagedGrid();
        PagedGrid itemList = sellList;
        // top of the list area: the higher of the two candidate positions
        int listTop = 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 <= 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75 ? 299 - (10 + 2 * MainCanvas.lineHeight) + 1 - (10 + 2 * MainCanvas.lineHeight) + 1 : 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) + 75;
        // The height makes the list end on the first row of the bottom bar. With scale 12 that is
        // 266 - 118 + 1 = 149 pixels.
        itemList.setContent(0, listTop, 240, (299 - (10 + 2 * MainCanvas.lineHeight) + 1) - listTop + 1, true, null, null);
        // The item list starts hidden and is only activated by state 4.
        sellList.active = false;
        sellList.columns = 2;
        sellList.rowHeight = MainCanvas.lineHeight;
    }

    /**
     * choiceMenu is always drawn. Only one of the two lists is drawn, chosen by the flag.
     */
    private static void paintShopMenus(Graphics g, boolean showSellList) {
        choiceMenu.paint(g);
        if (showSellList) {
            sellList.paint(g);
        } else {
            buyList.paint(g);
        }
    }

    private void updateMenuState() {
        int leftLabel;
        int rightLabel;
        int listTop;
        int heightTop = 0;
        int stockTop;
        // States 0, 1 and 6 always get key labels 131/72. Otherwise, baseMessageId equal to 1 sets both
        // key labels to -2.
        if (this.requestedState == 1 || this.requestedState == 6 || this.requestedState == 0) {
            leftLabel = 131;
            rightLabel = 72;
        } else if (this.baseMessageId == 1) {
            leftLabel = -2;
            rightLabel = -2;
        } else {
            leftLabel = 131;
            rightLabel = 132;
        }
        GameState.setKeyLabels(leftLabel, rightLabel);
        switch (this.requestedState) {
            // State 0 changes only the key labels and leaves all panel state as it was.
            case 0:
                return;
            case 1:
                choiceMenu.markedIndex = -1;
                choiceMenu.focused = true;
                PagedGrid listOnMenu = buyList;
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
                listOnMenu.setContent(0, menuY, 161, menuBottom - heightTop + 1, true, null, null);
                sellList.active = false;
                // State 1 puts both lists back on row 0. State 6 sets the same bounds but keeps
                // the previous selections.
                sellList.selected = 0;
                buyList.selected = 0;
                return;
            case 2:
                buyList.active = true;
                choiceMenu.focused = false;
                // Copying selected into markedIndex keeps the chosen choiceMenu row marked while focus
                // moves to the list. States 1 and 6 clear it with -1 when focus returns.
                choiceMenu.markedIndex = choiceMenu.selected;
                // Index 5 holds the row count and indices before it hold the ids, so a row never
                // has more than five ids. A count of 0 gives an empty list.
                short stockCount = GameState.shopLists[this.shopKind][this.menuListIndex][5];
                char[][] stockNames = new char[stockCount][];
                char[][] stockPrices = new char[stockCount][];
                for (int row = 0; row < stockNames.length; row++) {
                    // Names are read from entry 1034 + id * 2, so id 3 reads entry 1040. The item
                    // list in state 4 uses the same base, while state 7 uses base 846.
                    stockNames[row] = MainCanvas.getTextChars(1034 + (GameState.shopLists[this.shopKind][this.menuListIndex][row] * 2));
                    stockPrices[row] = MainCanvas.toChars(String.valueOf((int) GameState.itemTable[GameState.shopLists[this.shopKind][this.menuListIndex][row]][0]));
                }
                buyList.rightCells = stockPrices;
                // visibleRows starts at 0 for each new list. The overflow check below then reads
                // the value after layout.
                buyList.visibleRows = 0;
                PagedGrid listOnBuy = buyList;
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
                buyList.hasBorder = true;
                buyList.cells = stockNames;
                buyList.layout(false);
                // Centering runs only when layout leaves more rows than fit. Shorter lists stay at
                // their laid-out position.
                if (buyList.visibleRows < buyList.getRowCount()) {
                    buyList.centerContent(true, false);
                }
                buyList.focused = true;
                return;
            case 3:
                buyList.active = false;
                return;
            case 4:
                sellList.active = true;
                char[][] itemNames = new char[GameState.playerData.itemSlots.length][];
                char[][] itemCounts = new char[itemNames.length][];
                int[] itemIcons = new int[itemNames.length];
                for (int slot = 0; slot < itemNames.length; slot++) {
                    itemIcons[slot] = -1;
                    // An entry with quantity 0 still gets a row with empty text and no icon, so
                    // row indices stay equal to entry indices.
                    if (GameState.playerData.itemSlots[slot][1] != 0) {
                        char mark = GameState.itemTable[GameState.playerData.itemSlots[slot][0]][2];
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
                sellList.cells = itemNames;
                sellList.rightCells = itemCounts;
                sellList.icons = itemIcons;
                sellList.visibleRows = 0;
                PagedGrid listOnSell = buyList;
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
                listOnSell.setContent(0, itemsY, 161, itemsBottom - heightTop + 1, true, null, null);
                sellList.layout(false);
                if (sellList.visibleRows < sellList.getRowCount()) {
                    sellList.centerContent(true, false);
                }
                choiceMenu.focused = false;
                choiceMenu.markedIndex = choiceMenu.selected;
                sellList.focused = true;
                return;
            case 5:
                sellList.active = false;
                return;
            case 6:
                choiceMenu.markedIndex = -1;
                choiceMenu.focused = true;
                PagedGrid listOnReturn = buyList;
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
                listOnReturn.setContent(0, returnY, 161, returnBottom - heightTop + 1, true, null, null);
                sellList.active = false;
                return;
            case 7:
                choiceMenu.focused = false;
                choiceMenu.markedIndex = choiceMenu.selected;
                buyList.focused = true;
                buyList.markedIndex = -1;
                short spellCount = GameState.shopLists[this.shopKind][this.menuListIndex][5];
                char[][] spellNames = new char[spellCount][];
                char[][] spellDetails = new char[spellCount][];
                for (int row = 0; row < spellCount; row++) {
                    spellNames[row] = MainCanvas.getTextChars(846 + (GameState.shopLists[this.shopKind][this.menuListIndex][row] * 2));
                    // The number after text 22 groups ids into blocks of 32, four per step, giving
                    // 1 to 8. For example, id 45 gives (44 % 32) / 4 + 1 = 4, and id 33 starts
                    // again at 1.
                    spellDetails[row] = MainCanvas.toChars(new StringBuffer().append(GameState.getText(22)).append((((GameState.shopLists[this.shopKind][this.menuListIndex][row] - 1) % 32) / 4) + 1).append("   ").append(Integer.toString(GameState.spellTable[GameState.shopLists[this.shopKind][this.menuListIndex][row]][10])).toString());
                }
                buyList.cells = spellNames;
                buyList.rightCells = spellDetails;
                buyList.visibleRows = 0;
                PagedGrid listOnSpells = buyList;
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
                buyList.hasBorder = true;
                buyList.cells = spellNames;
                buyList.layout(false);
                if (buyList.visibleRows < buyList.getRowCount()) {
                    buyList.centerContent(true, false);
                    return;
                }
                return;
            default:
                return;
            case 8:
                // The list loses focus, but its selected row stays marked through markedIndex.
                buyList.focused = false;
                buyList.markedIndex = buyList.selected;
                return;
        }
    }

    private void paintGold(Graphics g) {
        if (this.scriptCommand == 9 && this.shopKind == 1) {
            GameState.drawFrameTinted(g, 160, 10 + 1 * MainCanvas.lineHeight - 1, 240 / 3, 10 + 1 * MainCanvas.lineHeight, 10, 120, 40);
            // Text is drawn 5 pixels inside the right edge of the 160..240 frame. Its y is the
            // band top plus half the band height of 10 + scale.
            GameState.drawTextString(g, new StringBuffer().append(GameState.playerData.gold).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + (0 * MainCanvas.lineHeight) + (MainCanvas.lineHeight / 2), 10);
            return;
        }
        GameState.drawFrameTinted(g, 160, 10 + 1 * MainCanvas.lineHeight - 1, 240 / 3, 10 + 1 * MainCanvas.lineHeight, 10, 120, 40);
        GameState.drawTextString(g, new StringBuffer().append(GameState.playerData.gold).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * MainCanvas.lineHeight - 1 + 5 + (0 * MainCanvas.lineHeight) + (MainCanvas.lineHeight / 2), 10);
    }

    private void paintFooter(Graphics g, int textId) {
        if (this.shopKind == 3 || this.shopKind == 4) {
            // The bottom bar is 10 + 2*scale tall and ends at y 299. With scale 12 it starts at
            // 266.
            GameState.drawFrame(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        } else {
            GameState.drawFrame(g, 0, (299 - (10 + 2 * MainCanvas.lineHeight)) + 1, 240, 10 + 2 * MainCanvas.lineHeight, 658100);
        }
        switch (this.shopKind) {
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

    private void layoutChoiceMenu() {
        // This returns early if initShopMenus has not created choiceMenu yet.
        if (choiceMenu == null) {
            return;
        }
        // Only scriptCommand 9 and 8 resize choiceMenu. Under 9, shopKind 0 and 1 give two rows. Under
        // 8, shopKind 3 and 4 give two rows. Every other case gives three rows.
        if (this.scriptCommand == 9) {
            if (this.shopKind == 1) {
                choiceMenu.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else if (this.shopKind == 0) {
                choiceMenu.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else {
                choiceMenu.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight);
                return;
            }
        } else if (this.scriptCommand == 8) {
            if (this.shopKind == 3 || this.shopKind == 4) {
                choiceMenu.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * MainCanvas.lineHeight);
                return;
            } else {
                choiceMenu.setBoundsAndLayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * MainCanvas.lineHeight - 1 + (10 + 1 * MainCanvas.lineHeight) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * MainCanvas.lineHeight);
                return;
            }
        }
    }

    public final int update() {
        // Sound and music can be toggled only in these states. In state 2 they are also blocked
        // while scriptCommand is 6, or 9 with innState 9, or while isState(3) or isState(2) holds.
        if (super.currentState == 8 || super.currentState == 11 || super.currentState == 16 ||
                super.currentState == 5 && this.battleScreen.isReady() || super.currentState == 2 && this.controlEnabled
                        && this.restStep == 0 && this.scriptCommand != 6 && (this.scriptCommand != 9 || this.innState != 9)
                        && !isState(3) && !isState(2)) {
            if (MainCanvas.isKeyPressed(2048L, 2048L)) {
                GameState.toggleAudio();
            }
            if (MainCanvas.isKeyPressed(1024L, 1024L)) {
                GameState.toggleVibration();
            }
        }
        switch (super.currentState) {
            case 0:
                MainCanvas.startLoading();
                GameState.setKeyLabels(-1, -1);
                GameState.loadingStep = 0;
                fieldMusic = -1;
                super.targetState = 25;
                break;
            case 1:
                GameState.setKeyLabels(-1, 136);
                clearEffects();
                if (this.partyMenu != null) {
                    this.partyMenu.clearMenus();
                }
                // Dropping the canvas makes state 21 build a new one next time.
                this.partyMenu = null;
                this.screenMode = this.controlEnabled ? 0 : 2;
                System.gc();
                MainCanvas.refreshScreen();
                super.targetState = 2;
                break;
            case 2:
                if (GameState.musicToggle && this.restStep == 0 && this.scriptCommand != 6 && this.scriptCommand != 8
                        && this.scriptCommand != 9 && !isState(3) && !isState(2)) {
                    updateFieldMusic();
                }
                tick();
                runCommands();
                stepRest();
                updateEffect();
                break;
            case 3:
                GameState.stopSoundBank(0);
                this.fightIntroPhase = 200;
                GameState.clearSlots();
                if (hasBattleIntro()) {
                    this.effectStep = 0;
                    this.fightIntroPhase = 100;
                }
                super.targetState = 50;
            // State 3 falls through, so the intro phase it just set is handled in the same call.
            case 50:
                switch (this.fightIntroPhase) {
                    case 100:
                        if (tickBattleIntro()) {
                            this.fightIntroPhase = 200;
                            this.effectSprite = null;
                        }
                        break;
                    case 200:
                        // Starting at -2 makes state 4 wait seven calls before it sets the entry
                        // at frameTimer 5.
                        this.frameTimer = -2;
                        GameMap.fightMusic = this.presetGroup == 123 ? 21 : 15;
                        super.targetState = 4;
                        GameState.setKeyLabels(-1, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (this.frameTimer >= 5) {
                    if (this.presetFight) {
                        this.battleScreen.startFight(this.presetTerrain, this.presetGroup);
                    } else {
                        this.battleScreen.startFight(terrainType(), randomEncounterGroup());
                    }
                    this.presetFight = false;
                    super.targetState = 51;
                    MainCanvas.startLoading();
                }
                ++this.frameTimer;
                break;
            case 5:
                int choice = this.battleScreen.update();
                // A result of 1 starts the step-by-step load in state 24, and 2 exits through
                // state 17. Any other value keeps polling.
                if (choice == 1) {
                    GameState.stopSoundBank(0);
                    super.targetState = 24;
                    GameState.loadingStep = 0;
                    MainCanvas.startLoading();
                    break;
                }
                if (choice != 2) break;
                super.targetState = 17;
                break;
            case 6:
                MainCanvas.refreshScreen();
                super.targetState = 2;
                GameState.clearSlots();
                this.effectVisible = false;
                clearEffects();
                System.gc();
                break;
            case 7:
                GameState.setKeyLabels(-2, -2);
                super.targetState = 21;
                break;
            case 8:
                switch (this.partyMenu.update()) {
                    case 1: {
                        updateFieldMusic();
                        super.targetState = 1;
                        // Key labels are cleared only when one of these flag pairs has its first flag
                        // set and its second unset.
                        if (GameState.playerData.storyFlags[40] && !GameState.playerData.storyFlags[25] ||
                                GameState.playerData.storyFlags[42] && !GameState.playerData.storyFlags[22] ||
                                GameState.playerData.storyFlags[41] && !GameState.playerData.storyFlags[39] ||
                                GameState.playerData.storyFlags[44] && !GameState.playerData.storyFlags[26]) {
                            GameState.setKeyLabels(-1, -1);
                        }
                        accumulatePlayTime();
                        // This return ends the call here, after accumulatePlayTime.
                        return -1;
                    }
                    case 2: {
                        updateFieldMusic();
                        this.historyWarpPending = true;
                        super.targetState = 1;
                        break;
                    }
                    case 3: {
                        updateFieldMusic();
                        this.exitWarpPending = true;
                        super.targetState = 1;
                        break;
                    }
                    case 4: {
                        super.targetState = 17;
                        break;
                    }
                    case 5: {
                        restoreParty(1);
                        beginRest(0);
                        super.targetState = 1;
                        break;
                    }
                    case 6: {
                        restoreParty(2);
                        beginRest(1);
                        super.targetState = 1;
                        break;
                    }
                    case 7: {
                        restoreParty(3);
                        beginRest(2);
                        super.targetState = 1;
                        break;
                    }
                    default: {
                        accumulatePlayTime();
                        return -1;
                    }
                }
                break;
            case 11:
                if (this.presetGroup == 123) {
                    if (!GameState.isSoundPlaying(0, 17)) {
                        GameState.stopSoundBank(0);
                        GameState.playSound(0, 17);
                    }
                } else if (!GameState.isSoundPlaying(0, 1)) {
                    GameState.stopSoundBank(0);
                    GameState.playSound(0, 1);
                }
                // advance the scroll once every 80 ms
                long now = System.currentTimeMillis();
                long sinceLast = now - this.lastCrawlStepMillis;
                // The absolute difference means a clock that jumps backwards also advances the
                // scroll.
                if ((sinceLast > 0L ? sinceLast : -sinceLast) > 80L) {
                    ++this.crawlStep;
                    this.lastCrawlStepMillis = now;
                }
                // The scroll ends once the text height plus the image height, less 20, has passed.
                // For example, 300 + 200 - 20 = 480 steps.
                int scrollEnd = this.crawlTextHeight + this.crawlAreaHeight - 20;
                // Uses the same key mask as state 16 to skip ahead to state 13.
                if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                    super.targetState = 13;
                }
                if (this.crawlStep >= scrollEnd) {
                    this.frameTimer = 0;
                    this.crawlStep = 0;
                    GameState.setKeyLabels(-1, -1);
                    super.targetState = 31;
                }
                if (this.frameTimer > 0) {
                    --this.frameTimer;
                    GameState.dirty = true;
                }
                break;
            case 12:
                Resources.open("c", 28, GameState.RANGE_UI);
                this.crawlPicture = GameState.loadPanel(68, 10, 11);
                Resources.close();
                layoutCrawlPicture();
                GameState.clearSlots();
                GameState.stopSoundBank(0);
                super.targetState = 30;
            // State 12 falls through into 30 after loading the panel.
            case 30:
                if (this.frameTimer >= 5) {
                    GameState.playerData.storyFlags[35] = true;
                    this.crawlStep = 0;
                    Resources.loadBlock(2);
                    if (this.presetGroup == 123) {
                        this.crawlTextId = 383;
                        this.crawlPicture.flipMode = 1;
                    } else {
                        this.crawlTextId = 382;
                        this.crawlPicture.flipMode = 0;
                    }
                    this.crawlPicture.tint(0, 0, 0, 0);
                    this.crawlTextHeight = GameState.lineSpacing() * MainCanvas.wrapCountId(this.crawlTextId, 240);
                    GameState.setKeyLabels(-1, 134);
                    backColor = 0;
                    super.targetState = 11;
                }
                ++this.frameTimer;
                break;
            case 13:
                Resources.unloadBlock(2);
                this.crawlPicture = null;
                GameState.setKeyLabels(-1, -1);
                GameState.stopSoundBank(0);
                if (this.presetGroup == 123) {
                    // Counts down from 26 in state 18 until it drops below 0.
                    this.crawlStep = 26;
                    super.targetState = 22;
                    break;
                }
                GameState.playSound(0, 3);
                super.targetState = 1;
                break;
            case 14:
                GameState.clearSlots();
                GameState.stopSoundBank(0);
                GameState.setKeyLabels(-1, -1);
                super.targetState = 15;
                GameState.loadingStep = 0;
                MainCanvas.startLoading();
                resetOverview();
                System.gc();
                break;
            case 15:
                renderAllSlices();
                GameState.setKeyLabels(205, 132);
                super.targetState = 16;
                MainCanvas.finishLoading();
                GameState.loadingStep++;
                break;
            case 16:
                if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                    fieldMusic = 3;
                    updateFieldMusic();
                    super.targetState = 1;
                    GameState.setKeyLabels(-1, -1);
                    break;
                }
                handleOverviewInput();
                break;
            case 17:
                GameState.screenFader.setPaletteColor(0, 10, -1);
                // Both state fields go back to 0. The early return of 1 skips accumulatePlayTime, unlike
                // every other path, which returns -1.
                super.targetState = 0;
                super.currentState = 0;
                GameState.setKeyLabels(-1, -1);
                Resources.unloadBlock(10);
                Resources.unloadBlock(13);
                Resources.unloadBlock(12);
                return 1;
            case 18:
                --this.crawlStep;
                GameState.transitionSprite.tint(this.crawlStep, 10, -1, 0);
                if (this.crawlStep >= 0) break;
                super.targetState = 19;
                GameState.setKeyLabels(135, -1);
                break;
            case 19:
                if (!MainCanvas.isKeyPressed(4096L, 4096L)) break;
                this.crawlStep = 0;
                super.targetState = 20;
                GameState.setKeyLabels(-1, -1);
                break;
            case 20:
                ++this.crawlStep;
                GameState.transitionSprite.tint(this.crawlStep, 10, -1, 0);
                // After counting up to 27 in state 20, the game saves and the exit state 17
                // follows.
                if (26 >= this.crawlStep) break;
                GameState.saveSaveData(null, 3);
                System.gc();
                this.presetGroup = 0;
                super.targetState = 17;
                GameState.transitionSprite = null;
                GameState.releasePanel(26);
                break;
            case 21:
                GameState.clearSlots();
                GameState.stopSoundBank(0);
                this.partyMenu = new BattleCanvas();
                this.partyMenu.openPartyMenu();
                this.partyMenu.update();
                System.gc();
                super.targetState = 8;
                GameState.refreshLocationCaption(GameState.playerData);
                GameState.setKeyLabels(131, 132);
                break;
            case 22:
                unloadSceneGraphics();
                Resources.open("c", 28, GameState.RANGE_UI);
                GameState.transitionSprite = GameState.loadPanel(26, 8, 9);
                Resources.close();
                // The frame starts at 255 before state 18 steps it.
                GameState.transitionSprite.tint(255, 1, -1, 0);
                super.targetState = 18;
                break;
            case 23:
                if (!updateLoadStep()) break;
                super.targetState = 1;
                MainCanvas.finishLoading();
                break;
            case 24:
                // One load step runs per call, since loadingStep rises after each one. Group 123
                // leaves at step 1 for the scroll, so step 2 is skipped.
                switch (GameState.loadingStep) {
                    case 0: {
                        this.battleScreen.clearMenus();
                        break;
                    }
                    case 1: {
                        if (this.presetGroup == 123) {
                            GameState.stopSoundBank(0);
                            // State 30 likewise waits from -2 until frameTimer reaches 5.
                            this.frameTimer = -2;
                            super.targetState = 12;
                            MainCanvas.finishLoading();
                            break;
                        }
                        updateFieldMusic();
                        break;
                    }
                    case 2: {
                        clearEffects();
                        tryEnterState(2);
                        updateEffect();
                        super.targetState = 6;
                        MainCanvas.finishLoading();
                        break;
                    }
                    default:
                        break;
                }
                ++GameState.loadingStep;
                break;
            case 25:
                prepareSceneBuffers();
                super.targetState = 23;
                break;
            case 31:
                ++this.crawlStep;
                // The fade runs for 40 calls. Group 123 uses the mirrored direction -7.
                if (this.crawlStep <= 40) {
                    int dir = this.presetGroup == 123 ? -7 : 7;
                    this.crawlPicture.tint(this.crawlStep, dir, 1, 0);
                    backColor = SpriteSheet.clampChannel(0, this.crawlStep, dir, 1) & 0xFF;
                    // The channel byte is copied into R, G and B to make a gray, so 0x80 becomes
                    // 0x808080.
                    backColor = backColor | backColor << 8 | backColor << 16;
                    break;
                }
                super.targetState = 13;
                break;
            case 51:
                if (this.battleScreen.isLoaded()) {
                    GameState.setKeyLabels(-2, -2);
                    this.screenMode = 0;
                    MainCanvas.finishLoading();
                    System.gc();
                    super.targetState = 5;
                }
                break;
            default:
                break;
        }
        accumulatePlayTime();
        return -1;
    }

    private void layoutCrawlPicture() {
        if (this.crawlPicture == null) {
            return;
        }
        this.crawlAreaWidth = this.crawlPicture.frameWidth(0);
        this.crawlAreaHeight = this.crawlPicture.frameHeight(0);
        if (this.crawlAreaWidth > 240) {
            this.crawlAreaWidth = 240;
        }
        if (this.crawlAreaHeight > 299) {
            this.crawlAreaHeight = 299;
        }
        // The image is clamped to a 240x299 area and centred. A width of 200 gives crawlAreaX 20, and
        // a height of 320 gives crawlAreaY 0.
        this.crawlAreaX = (240 - this.crawlAreaWidth) / 2;
        this.crawlAreaY = (299 - this.crawlAreaHeight) / 2;
    }

    private static int findChestGroup(int chestIndex) {
        for (int i = 0; i < chestGroups.length; ++i) {
            for (int j = 0; j < chestGroups[i].length; ++j) {
                if (chestGroups[i][j] != chestIndex) continue;
                return i;
            }
        }
        return -1;
    }

    private void markOpenedChests() {
        for (int i = 0; i < chestMaps.length; ++i) {
            // Chests already opened on the current map are drawn as tile 46.
            if (chestMaps[i] != GameState.playerData.mapId || !GameState.playerData.cleared[i]) continue;
            setTileByte(chestX[i], chestY[i], 46);
        }
    }

    private static int findChestAt(int x, int y) {
        // Returns -1 when no chest sits at (x, y) on the current map.
        for (int i = 0; i < chestMaps.length; ++i) {
            if (GameState.playerData.mapId != chestMaps[i] || x != chestX[i] || y != chestY[i]) continue;
            return i;
        }
        return -1;
    }

    private boolean openChest(int chestIndex) {
        int msg;
        // A chest already opened plays globalScripts[8] and reports false without changing anything.
        if (GameState.playerData.cleared[chestIndex]) {
            startGlobalScript(8);
            return false;
        }
        boolean allowed = this.addItem(chestItems[chestIndex], chestAmounts[chestIndex]);
        if (allowed) {
            // chestGroups holds chest indices, not item ids, so the index itself is looked up here.
            int group = findChestGroup(chestIndex);
            if (group != -1) {
                // items in one group are taken together
                for (int i = 0; i < chestGroups[group].length; ++i) {
                    int groupChest = chestGroups[group][i];
                    GameState.playerData.cleared[groupChest] = true;
                    // Every member of the group is marked opened (cleared), but only members on the current map
                    // get their tile redrawn.
                    if (GameState.playerData.mapId != chestMaps[groupChest]) continue;
                    setTileByte(chestX[groupChest], chestY[groupChest], 46);
                    redrawCell(chestX[groupChest], chestY[groupChest]);
                }
            } else {
                GameState.playerData.cleared[chestIndex] = true;
                setTileByte(chestX[chestIndex], chestY[chestIndex], 46);
                redrawCell(chestX[chestIndex], chestY[chestIndex]);
            }
        }
        if (allowed) {
            if (GameState.isConsumable(chestItems[chestIndex])) {
                MainCanvas.setTextParam(6, 1034 + chestItems[chestIndex] * 2);
                msg = 35;
            } else if (GameState.isKeyItem(chestItems[chestIndex])) {
                GameState.nextTrack = 0;
                GameState.playSound(0, GameState.nextTrack);
                // Equipment messages are numbered from 1246 upward starting at id 89, so id 100
                // gives message 1257.
                msg = 1246 + chestItems[chestIndex] - 89;
                if (chestItems[chestIndex] == 100) {
                    GameState.playerData.storyFlags[8] = true;
                }
            } else if (chestAmounts[chestIndex] == -1) {
                msg = 37;
            } else if (chestAmounts[chestIndex] == -2) {
                msg = 38;
            } else {
                MainCanvas.setTextParam(3, "" + chestAmounts[chestIndex]);
                msg = 39;
            }
        } else {
            msg = 40;
        }
        msgBuf[0] = 10;
        msgBuf[1] = (byte) (msg >> 8 & 0xFF);
        // The message id goes big-endian after tag 10, so msg 1257 is stored as 0x04, 0xE9. msgBuf
        // is one shared static array and startScript keeps a reference to it, so the next call here
        // rewrites the record being read.
        msgBuf[2] = (byte) (msg & 0xFF);
        runScript(msgBuf);
        return allowed;
    }

    private boolean hasScript() {
        if (this.scriptBytes != null) {
            return true;
        }
        return false;
    }

    private boolean fetchCommand() {
        if (this.scriptBytes.length - 1 < this.scriptPos) {
            this.scriptCommand = 0;
            return false;
        }
        // A zero byte marks the end of the records. scriptPos is not advanced, so later calls keep
        // stopping here.
        if (this.scriptBytes[this.scriptPos] == 0) {
            this.scriptCommand = 0;
            return false;
        }
        this.scriptCommand = this.scriptBytes[this.scriptPos++];
        this.commandStep = 0;
        return true;
    }

    private byte readByte() {
        if (this.scriptBytes.length - 1 < this.scriptPos) {
            return 0;
        }
        return this.scriptBytes[this.scriptPos++];
    }

    private int readUnsignedByte() {
        if (this.scriptBytes.length - 1 < this.scriptPos) {
            return 0;
        }
        return this.scriptBytes[this.scriptPos++] & 0xFF;
    }

    private short readShort() {
        // Two bytes must remain. Otherwise 0 is returned and nothing is consumed.
        if (this.scriptBytes.length - 1 < this.scriptPos + 1) {
            return 0;
        }
        int high = this.scriptBytes[this.scriptPos++] & 0xFF;
        int low = this.scriptBytes[this.scriptPos++] & 0xFF;
        // The value is big-endian and signed: 0x01, 0x2C gives 300, and 0xFF, 0xFE gives -2.
        return (short) ((high << 8) + low);
    }

    private int readUnsignedShort() {
        if (this.scriptBytes.length - 1 < this.scriptPos + 1) {
            return 0;
        }
        int high = this.scriptBytes[this.scriptPos++] & 0xFF;
        int low = this.scriptBytes[this.scriptPos++] & 0xFF;
        // The unsigned form of the same read: 0xFF, 0xFE gives 65534.
        return (high << 8) + low;
    }

    private void startScript(byte[] script) {
        this.scriptBytes = script;
        this.scriptPos = 0;
        // This reads the first tag at once. An empty buffer or a leading zero byte leaves
        // scriptCommand at 0.
        this.fetchCommand();
        this.commandDone = false;
        this.globalScriptId = -1;
    }

    private void runScript(byte[] script) {
        this.startScript(script);
    }

    private void startGlobalScript(int index) {
        this.startScript(this.globalScripts[index]);
        // This must follow startScript, because startScript resets globalScriptId to -1.
        this.globalScriptId = index;
        if (this.globalScriptId == 4 || this.globalScriptId == 5) {
            GameState.setKeyLabels(-1, -1);
        }
    }

    private static int randomInt(int bound) {
        // The shift clears the sign bit, so the result lies in 0..bound-1. A bound of 0 throws
        // ArithmeticException.
        return (GameState.random.nextInt() >>> 1) % bound;
    }

    private void initDrawOrder() {
        // There is one slot more than there are entities, holding -1..n-1, where -1 is the player.
        // Entity indices must fit in a byte.
        this.drawOrder = new byte[this.entityStates.length + 1];
        for (int i = 0; i < this.drawOrder.length; ++i) {
            this.drawOrder[i] = (byte) (i - 1);
        }
        this.sortDrawOrder();
    }

    // insertion sort of the draw order by y; entry -1 stands for the player position
    private void sortDrawOrder() {
        for (int i = 1; i < this.drawOrder.length; ++i) {
            byte entry = this.drawOrder[i];
            int[] keys = -1 < entry ? this.entityY : this.playerPos;
            byte keyIndex = -1 < entry ? entry : 1;
            int key = keys[keyIndex];
            int pos = i;
            while (0 < pos) {
                byte prev = this.drawOrder[pos - 1];
                int[] prevKeys = -1 < prev ? this.entityY : this.playerPos;
                byte prevIndex = -1 < prev ? prev : 1;
                // Ties move the later entry ahead of earlier ones with the same y. The player is
                // ordered by playerPos[1].
                if (key > prevKeys[prevIndex]) break;
                this.drawOrder[pos] = prev;
                --pos;
            }
            this.drawOrder[pos] = entry;
        }
    }

    // drops the oldest entry once the stack holds more than 35
    private static boolean pushHistory(short value) {
        // warpHistoryTop never passes 35, so the stack needs at least 36 slots. The shift runs
        // over the whole array, not just up to warpHistoryTop.
        if (34 < GameState.playerData.warpHistoryTop) {
            for (int i = 0; i < GameState.playerData.warpHistory.length - 1; ++i) {
                GameState.playerData.warpHistory[i] = GameState.playerData.warpHistory[i + 1];
            }
            --GameState.playerData.warpHistoryTop;
        }
        ++GameState.playerData.warpHistoryTop;
        GameState.playerData.warpHistory[GameState.playerData.warpHistoryTop] = value;
        return true;
    }

    private static int popHistory() {
        // An empty stack returns 0, which cannot be told apart from a stored 0.
        if (GameState.playerData.warpHistoryTop < 0) {
            return 0;
        }
        return GameState.playerData.warpHistory[GameState.playerData.warpHistoryTop--];
    }

    private static void resetHistory() {
        GameState.playerData.warpHistoryTop = -1;
    }

    private int randomEncounterGroup() {
        int group = 0;
        // On map 0 (the world map), tiles 55–60 pick group 64 or 65 at random and tiles 61–65 pick group 66.
        // Any other tile picks an 8-wide grid of 32-cell regions, so player (33, 70) gives 1 + 2*8
        // = 17. Other maps use mapEncounterGroup.
        group = GameState.playerData.mapId == 0 ? (this.getTileByte(this.playerPos[0], this.playerPos[1]) < 55 || this.getTileByte(this.playerPos[0], this.playerPos[1]) > 60 ? (this.getTileByte(this.playerPos[0], this.playerPos[1]) < 61 || this.getTileByte(this.playerPos[0], this.playerPos[1]) > 65 ? (this.playerPos[0] - 1) / 32 + this.playerPos[1] / 32 * 8 : 66) : (GameState.random.nextInt() >>> 1) % 2 + 64) : mapEncounterGroup;
        if (group == -1) {
            return -1;
        }
        // Each group owns 8 consecutive bytes in encounterTable, and one is picked at random. The mask
        // keeps values 128–255 positive.
        return GameState.encounterTable[group * 8 + (GameState.random.nextInt() >>> 1) % 8] & 0xFF;
    }

    private int terrainType() {
        int tile = this.getTileByte(this.playerPos[0], this.playerPos[1]);
        if (GameState.playerData.mapId == 0) {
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
                for (int i = 0; i < terrain3Rects.length; ++i) {
                    // Each terrain3Rects row is an inclusive rectangle {minX, minY, maxX, maxY}. A
                    // player inside any row gives terrain 3 instead of 2.
                    if (terrain3Rects[i][0] > this.playerPos[0] || terrain3Rects[i][2] < this.playerPos[0]
                            || terrain3Rects[i][1] > this.playerPos[1] || terrain3Rects[i][3] < this.playerPos[1]) continue;
                    return 3;
                }
                return 2;
            }
            if (tile >= 61 && tile <= 65) {
                return 6;
            }
            return 0;
        }
        return mapTerrain;
    }

    public final void commitState() {
        // This check reads currentState and targetState before super.commitState runs.
        if (super.currentState != super.targetState && super.targetState == 12) {
            GameState.setKeyLabels(-1, -1);
        }
        super.commitState();
        if (super.currentState == 5) {
            this.battleScreen.commitState();
        } else if (super.currentState == 8) {
            this.partyMenu.commitState();
        }
    }

    private static void updateFieldMusic() {
        // While musicDelay is positive, the music is left alone and the counter only runs down.
        if (musicDelay > 0) {
            --musicDelay;
            return;
        }
        // The music is checked only on every tenth frame.
        if (MainCanvas.frameCounter % 10 != 0) {
            return;
        }
        int idle = 0;
        int track = -1;
        // On map 0 (the world map), travelMode 3 forces track 12 and 2 forces track 8. A track of -1 means no
        // music is set.
        track = GameState.playerData.mapId == 0 ? (GameState.playerData.travelMode == 3 ? 12 : (GameState.playerData.travelMode == 2 ? 8 : fieldMusic)) : fieldMusic;
        if (track == -1) {
            return;
        }
        // The track is restarted only when neither it nor track 0 is playing.
        if (!GameState.isSoundPlaying(0, track) && !GameState.isSoundPlaying(0, 0)) {
            GameState.stopSoundBank(0);
            GameState.playSound(0, track);
        }
    }

    /**
     * Rolls for a random encounter on each step. encounterChance is the percent threshold: it rises by
     * one per step without an encounter, up to 15, and is reset to -2 minus a random amount after
     * one.
     */
    private boolean rollEncounter() {
        if (GameState.playerData.mapId == 0) {
            final int tile = this.getTileByte(this.playerPos[0], this.playerPos[1]);
            if (38 == tile) {
                return false;
            }
            if (this.playerPos[0] == 153 && this.playerPos[1] == 147) {
                return false;
            }
            if (GameState.playerData.travelMode == 3) {
                return false;
            }
            // In travel mode 2 the threshold is held at 1 before the roll, so a miss can only raise
            // it to 2 until the next call caps it again.
            if (GameState.playerData.travelMode == 2 && 1 < this.encounterChance) {
                this.encounterChance = 1;
            }
        }
        if (this.isOnDamageFloor()) {
            return false;
        }
        if (this.randomEncounterGroup() == -1) {
            return false;
        }
        if (randomInt(100) < this.encounterChance) {
            this.encounterChance = -2 - randomInt(4);
            return true;
        }
        if (15 < ++this.encounterChance) {
            this.encounterChance = 15;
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
                line = addLine(vector, line, text.substring(start, breakPos));
                start = breakPos;
                breakPos = i;
                width = partWidth;
            }
            else {
                breakPos = i;
                width += partWidth;
            }
            if (lineBreak || pageBreak) {
                line = addLine(vector, line, text.substring(start, i));
                // Skips the second marker character, and the loop increment moves past it, so the
                // marker is never measured or copied.
                ++i;
                start = i + 1;
                breakPos = i + 1;
                width = 0;
                // The next line opens a new page. If the page had just filled, addLine already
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
    private static int addLine(final Vector<String[]> vector, int line, final String text) {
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

    private boolean isResting() {
        // A non-zero restStep means the stepRest transition is still running.
        if (this.restStep != 0) {
            return true;
        }
        return false;
    }

    private void beginRest(final int icon) {
        // Starts the transition at step 1. icon picks the icon that drawRestingPlayer shows in
        // travel mode 0.
        this.restStep = 1;
        this.restIcon = icon;
    }

    // Runs the transition one step per call.
    private void stepRest() {
        // Steps 1 to 3 run once each, one per call. Step 4 repeats until updateInn returns 12.
        switch (this.restStep) {
            case 0: {
                return;
            }
            case 1: {
                GameState.setKeyLabels(-1, -1);
                this.restStep = 2;
                break;
            }
            case 2: {
                this.prepareRestMenu();
                this.restStep = 3;
                break;
            }
            case 3: {
                this.innState = 8;
                this.keepMenuMusic = false;
                this.shopKind = 0;
                this.menuListIndex = 0;
                this.screenMode = 1;
                this.messageId = 16;
                this.borderSize = 0;
                this.restStep = 4;
                break;
            }
            case 4: {
                // innState feeds back into updateInn on each call. Reaching 12 clears
                // restStep, so isResting turns false.
                this.innState = this.updateInn(this.innState, this.shopKind, this.menuListIndex);
                if (this.innState == 12) {
                    this.keepMenuMusic = true;
                    this.screenMode = 0;
                    this.restStep = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawRestingPlayer(final Graphics graphics) {
        switch (GameState.playerData.travelMode) {
            case 0: {
                // restIcon values 0 to 2 pick frames 17 to 19; any other value draws nothing.
                switch (this.restIcon) {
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
                BattleMenu.canoeSprite.drawAnimFrame(graphics, this.playerPos[2], 0, 112, 154);
                break;
            }
            case 2: {
                // Not drawn at cell (153, 147) while moveProgress is 0. rollEncounter also skips
                // that cell.
                if (!(GameState.playerData.shipPosition[0] == 153 && GameState.playerData.shipPosition[1] == 147 && this.moveProgress == 0)) {
                    BattleMenu.shipSprite.drawAnimFrame(graphics, this.playerPos[2], this.shipFrame, 112, 154);
                }
                break;
            }
            case 3: {
                BattleMenu.flyingShipSprite.drawAnimFrame(graphics, GameState.playerData.flyingShipPosition[2], 0, 112, 106);
                break;
            }
            default: {
                return;
            }
        }
    }

    private boolean setFieldMusic() {
        if (this.isBusy()) {
            return false;
        }
        // The byte is read before the canSetMusic test, so it is consumed even when canSetMusic refuses.
        // Both paths return true.
        final int track = this.readUnsignedByte();
        if (this.canSetMusic()) {
            BattleMenu.fieldMusic = track;
            GameState.preloadSound(0, track);
            return true;
        }
        return true;
    }

    private boolean playScriptSound() {
        if (this.isBusy()) {
            return false;
        }
        int sound;
        int bank;
        // Byte 60 is passed as bank 0 with sound 0 and also zeroes GameState.lastIndex. Any other
        // byte is passed as bank 1 with the byte itself.
        if ((sound = this.readUnsignedByte()) == 60) {
            GameState.lastIndex = 0;
            bank = 0;
            sound = GameState.lastIndex;
        }
        else {
            bank = 1;
        }
        GameState.playSound(bank, sound);
        return true;
    }

    /**
     * A 256 by 256 grid indexed by x * 256 + y: cell (2, 5) is at 517. An x or y outside 0 to 255
     * lands in another column or outside the 65536-byte array.
     */
    private void setTileByte(final int x, final int y, final int value) {
        this.tileData[(x << 8) + y] = (byte)value;
    }

    private byte getTileByte(final int x, final int y) {
        return this.tileData[(x << 8) + y];
    }

    private void resetOverview() {
        // zoomLevel must be zeroed before centerOverview, which reads it through computeLayout.
        // Clearing overviewReady makes the next handleOverviewInput rebuild the whole buffer.
        this.zoomLevel = 0;
        this.edgeFlags = 0;
        this.centerOverview();
        this.overviewReady = false;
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
        final int sliceWidth = this.bufferCols / 4;
        // This is computed before slice 0 resets bufferX, but it is used only by later slices,
        // which see the new value.
        final int sliceX = this.bufferX + (slice - 1) * sliceWidth;
        if (slice == 0) {
            this.refreshView();
            this.bufferX = this.overviewPixelX / this.blockSize;
            this.bufferY = this.overviewPixelY / this.blockSize;
            this.overviewRingX = (this.overviewRingY = 0);
        }
        else if (slice < 4) {
            this.drawTileRegion(sliceX, this.bufferY, sliceWidth, this.bufferRows);
        }
        else {
            if (slice != 4) {
                this.overviewReady = true;
                return true;
            }
            // The last quarter takes the remainder, e.g. 121 columns split as 30, 30, 30, 31.
            this.drawTileRegion(sliceX, this.bufferY, this.bufferCols - 3 * sliceWidth, this.bufferRows);
        }
        return false;
    }

    // Centres the view on the player, kept within the map edges.
    private void centerOverview() {
        this.computeLayout();
        int targetX;
        int[] position;
        switch (GameState.playerData.travelMode) {
            case 2: {
                targetX = GameState.playerData.shipPosition[0];
                position = GameState.playerData.shipPosition;
                break;
            }
            default: {
                targetX = GameState.playerData.position[0];
                position = GameState.playerData.position;
                break;
            }
        }
        final int targetY = position[1];
        // zoomScale is four times the pixels per tile, so 960 and 1196 are the 240 by 299 view
        // times 4. Each is rounded up, plus one. With zoomScale 16: overviewCols 61, overviewRows 76.
        this.overviewCols = 1 + (960 + this.zoomScale - 1) / this.zoomScale;
        this.overviewRows = 1 + (1196 + this.zoomScale - 1) / this.zoomScale;
        // A map smaller than the view is centred. Otherwise the view follows the player but stops
        // at most 3 tiles past either edge.
        if (this.overviewCols >= this.mapWidth + 6) {
            this.overviewCenterX = this.mapWidth / 2;
        }
        else {
            this.overviewCenterX = targetX;
            // overviewLeft must be recomputed for this centre before the margins are tested.
            this.computeOffsets();
            int shiftX = 0;
            if (this.overviewLeft < -3) {
                shiftX = -3 - this.overviewLeft;
            }
            else if (this.overviewLeft + this.overviewCols > this.mapWidth + 3) {
                shiftX = this.mapWidth + 3 - (this.overviewLeft + this.overviewCols);
            }
            this.overviewCenterX += shiftX;
        }
        if (this.overviewRows >= this.mapHeight + 6) {
            this.overviewCenterY = this.mapHeight / 2;
        }
        else {
            this.overviewCenterY = targetY;
            this.computeOffsets();
            int shiftY = 0;
            if (this.overviewTop < -3) {
                shiftY = -3 - this.overviewTop;
            }
            else if (this.overviewTop + this.overviewRows > this.mapHeight + 3) {
                shiftY = this.mapHeight + 3 - (this.overviewTop + this.overviewRows);
            }
            this.overviewCenterY += shiftY;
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
        // zoomLevel must stay in 0 to 4. zoomScale 2 and 4 give tilesPerCell 2 and 1. 8, 12 and 16
        // give blockSize 2, 3 and 4.
        this.zoomScale = BattleMenu.zoomScales[this.zoomLevel];
        this.tilesPerCell = 1;
        this.blockSize = 1;
        if (this.zoomScale <= 4) {
            this.tilesPerCell = 4 / this.zoomScale;
        }
        else {
            this.blockSize = this.zoomScale >> 2;
        }
        this.overviewCols = 1 + (960 + this.zoomScale - 1) / this.zoomScale;
        this.overviewRows = 1 + (1196 + this.zoomScale - 1) / this.zoomScale;
        this.imageWidth = MainCanvas.backImage.getWidth();
        this.imageHeight = MainCanvas.backImage.getHeight();
        // Buffer size in cells, rounded down; the image size is then reset to a whole multiple of
        // blockSize.
        this.bufferCols = this.imageWidth / this.blockSize;
        this.bufferRows = this.imageHeight / this.blockSize;
        // Spare cells beyond those covering the view. E.g. width 256 with blockSize 3 gives 85
        // columns; 80 are needed, so spareCols is 5.
        this.spareCols = this.bufferCols - (240 + this.blockSize - 1) / this.blockSize;
        this.spareRows = this.bufferRows - (299 + this.blockSize - 1) / this.blockSize;
        this.imageWidth = this.bufferCols * this.blockSize;
        this.imageHeight = this.bufferRows * this.blockSize;
    }

    private void computeOffsets() {
        // Places the centre cell at screen pixel (120, 149). E.g. zoomScale 8 and overviewCenterX
        // 100 give overviewPixelX 80 and overviewLeft 40. Division truncates toward zero, so a
        // negative overviewPixelX rounds up.
        this.overviewPixelX = (this.overviewCenterX * this.zoomScale >> 2) - 120;
        this.overviewPixelY = (this.overviewCenterY * this.zoomScale >> 2) - 149;
        this.overviewLeft = (this.overviewPixelX << 2) / this.zoomScale;
        this.overviewTop = (this.overviewPixelY << 2) / this.zoomScale;
    }

    // Marks the edges toward which the view can still scroll.
    private void computeEdges() {
        // Bits: 1 left, 2 right, 4 up, 8 down. Each is set while that edge is less than 3 tiles
        // past the map.
        this.edgeFlags = 0;
        if (this.overviewLeft > -3) {
            this.edgeFlags |= 0x1;
        }
        if (this.overviewLeft + this.overviewCols < this.mapWidth + 3) {
            this.edgeFlags |= 0x2;
        }
        if (this.overviewTop > -3) {
            this.edgeFlags |= 0x4;
        }
        if (this.overviewTop + this.overviewRows < this.mapHeight + 3) {
            this.edgeFlags |= 0x8;
        }
    }

    // Zoom and scroll keys of the overview.
    private void handleOverviewInput() {
        // Works over two calls. A call that handles a key leaves overviewKeyHandled set, so the next
        // call takes the else branch and redraws.
        if (!this.overviewKeyHandled && this.overviewReady) {
            this.overviewKeyHandled = true;
            if (MainCanvas.isKeyPressed(4096L, 4096L)) {
                // Only a wrap back to level 0 recentres the view. Clearing overviewReady forces a
                // full rebuild on the next call.
                if (++this.zoomLevel >= BattleMenu.zoomScales.length) {
                    this.zoomLevel = 0;
                    this.centerOverview();
                }
                this.overviewReady = false;
            }
            else if (MainCanvas.isKeyHeld(262400L, 262160L)) {
                if ((this.edgeFlags & 0x8) != 0x0) {
                    // The step is tilesPerCell * 6 tiles, e.g. 12 tiles (6 pixels) at zoomScale 2 or
                    // 6 tiles (12 pixels) at zoomScale 8.
                    this.overviewCenterY += this.tilesPerCell * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(131076L, 131136L)) {
                if ((this.edgeFlags & 0x4) != 0x0) {
                    this.overviewCenterY -= this.tilesPerCell * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(32784L, 32772L)) {
                if ((this.edgeFlags & 0x1) != 0x0) {
                    this.overviewCenterX -= this.tilesPerCell * 6;
                }
            }
            else if (MainCanvas.isKeyHeld(65600L, 65792L)) {
                if ((this.edgeFlags & 0x2) != 0x0) {
                    this.overviewCenterX += this.tilesPerCell * 6;
                }
            }
            else {
                this.overviewKeyHandled = false;
            }
            if (!this.overviewReady) {
                GameState.setKeyLabels(-1, -1);
            }
        }
        else {
            // refreshView must run first, so overviewPixelX and overviewPixelY reflect the new
            // centre before the buffer scrolls.
            this.refreshView();
            this.scrollIntoView();
            this.overviewReady = true;
            this.overviewKeyHandled = false;
            GameState.setKeyLabels(205, 132);
        }
    }

    private void paintOverview(final Graphics graphics) {
        this.drawScreenTiles(graphics);
    }

    private void drawMarkers(final Graphics graphics) {
        // Restricts drawing to the 240 by 299 map area; the full 240 by 320 clip is restored
        // afterwards.
        graphics.setClip(0, 0, 240, 299);
        // Each marker is a blockSize square inside a 1-pixel border.
        final int size = this.blockSize + 2;
        for (int i = 0; i < BattleMenu.overviewMarkers.length; ++i) {
            final int x = (BattleMenu.overviewMarkers[i][0] * this.zoomScale >> 2) - this.overviewPixelX;
            final int y = (BattleMenu.overviewMarkers[i][1] * this.zoomScale >> 2) - this.overviewPixelY;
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
        switch (GameState.playerData.travelMode) {
            case 2: {
                playerX = GameState.playerData.shipPosition[0];
                position = GameState.playerData.shipPosition;
                break;
            }
            default: {
                playerX = GameState.playerData.position[0];
                position = GameState.playerData.position;
                break;
            }
        }
        final int playerY = position[1];
        // Screen position is (cell - left cell) * zoomScale / 4.
        final int screenX = (playerX - this.overviewLeft) * this.zoomScale >> 2;
        final int screenY = (playerY - this.overviewTop) * this.zoomScale >> 2;
        // Eight bars outline a hollow cross, leaving the centre pixel clear.
        graphics.fillRect(screenX - 1, screenY - 3, 1, 3);
        graphics.fillRect(screenX - 1, screenY + 1, 1, 3);
        graphics.fillRect(screenX + 1, screenY - 3, 1, 3);
        graphics.fillRect(screenX + 1, screenY + 1, 1, 3);
        graphics.fillRect(screenX - 3, screenY - 1, 3, 1);
        graphics.fillRect(screenX + 1, screenY - 1, 3, 1);
        graphics.fillRect(screenX - 3, screenY + 1, 3, 1);
        graphics.fillRect(screenX + 1, screenY + 1, 3, 1);
        final int shipX = GameState.playerData.shipPosition[0];
        final int shipY = GameState.playerData.shipPosition[1];
        final int shipScreenX = (shipX - this.overviewLeft) * this.zoomScale >> 2;
        final int shipScreenY = (shipY - this.overviewTop) * this.zoomScale >> 2;
        // Each vehicle marker is drawn only while its event flag is set.
        if (GameState.playerData.storyFlags[16]) {
            graphics.setColor(16777215);
            if (MainCanvas.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(shipScreenX - 1, shipScreenY - 1, 3, 3);
        }
        final int flyingShipX = GameState.playerData.flyingShipPosition[0];
        final int flyingShipY = GameState.playerData.flyingShipPosition[1];
        final int flyingShipScreenX = (flyingShipX - this.overviewLeft) * this.zoomScale >> 2;
        final int flyingShipScreenY = (flyingShipY - this.overviewTop) * this.zoomScale >> 2;
        if (GameState.playerData.storyFlags[26]) {
            graphics.setColor(16777215);
            if (MainCanvas.frameCounter % 6 < 3) {
                graphics.setColor(255);
            }
            graphics.fillRect(flyingShipScreenX - 1, flyingShipScreenY - 1, 3, 3);
        }
        // A triangle wave 0,1,2,3,4,4,3,2,1,0 over 10 frames moves the edge arrows in and out.
        int bounce = MainCanvas.frameCounter % 10;
        if (bounce > 4) {
            bounce = 9 - bounce;
        }
        if (this.edgeFlags != 0) {
            if ((this.edgeFlags & 0x2) != 0x0) {
                GameState.iconPanel.draw(graphics, 23, 240 - 5 - bounce - GameState.iconPanel.frameWidth(16), 149, 0, false);
            }
            if ((this.edgeFlags & 0x1) != 0x0) {
                GameState.iconPanel.draw(graphics, 22, 5 + bounce, 149, 0, false);
            }
            if ((this.edgeFlags & 0x4) != 0x0) {
                GameState.iconPanel.draw(graphics, 16, 120, 5 + bounce, 0, false);
            }
            if ((this.edgeFlags & 0x8) != 0x0) {
                GameState.iconPanel.draw(graphics, 15, 120, 299 - 5 - bounce - GameState.iconPanel.frameHeight(15), 0, false);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    // Redraws only the strips of the buffer that scrolled into view, or all of it if the jump is too large.
    private void scrollIntoView() {
        boolean rebuild;
        // The buffer is a ring. overviewRingX and overviewRingY are its wrap origins, kept in 0 to
        // bufferCols-1 and 0 to bufferRows-1. A cleared overviewReady forces a rebuild.
        if (!(rebuild = !this.overviewReady)) {
            final int offsetX = this.overviewPixelX - this.bufferX * this.blockSize;
            if (offsetX < 0) {
                // Rounds up to whole cells, e.g. offsetX -5 with blockSize 2 needs 3 columns.
                final int columns = (-offsetX + this.blockSize - 1) / this.blockSize;
                // A shift as wide as the buffer leaves nothing reusable.
                if (columns >= this.bufferCols) {
                    rebuild = true;
                }
                else {
                    this.bufferX -= columns;
                    if ((this.overviewRingX -= columns) < 0) {
                        this.overviewRingX += this.bufferCols;
                    }
                    this.drawTileRegion(this.bufferX, this.bufferY, columns, this.bufferRows);
                }
            }
            else if (offsetX > this.bufferCols * this.blockSize - 240) {
                // E.g. blockSize 2, 128 columns and spareCols 8: offsetX 21 needs (21 - 16 + 1) / 2
                // = 3 columns.
                final int columns = (offsetX - this.spareCols * this.blockSize + (this.blockSize - 1)) / this.blockSize;
                if (columns >= this.bufferCols) {
                    rebuild = true;
                }
                else {
                    this.bufferX += columns;
                    if ((this.overviewRingX += columns) >= this.bufferCols) {
                        this.overviewRingX -= this.bufferCols;
                    }
                    this.drawTileRegion(this.bufferX + this.bufferCols - columns, this.bufferY, columns, this.bufferRows);
                }
            }
        }
        // Skipped when a rebuild is due, since the rebuild redraws every row.
        if (!rebuild) {
            final int offsetY = this.overviewPixelY - this.bufferY * this.blockSize;
            if (offsetY < 0) {
                final int rows = (-offsetY + this.blockSize - 1) / this.blockSize;
                if (rows >= this.bufferRows) {
                    rebuild = true;
                }
                else {
                    this.bufferY -= rows;
                    if ((this.overviewRingY -= rows) < 0) {
                        this.overviewRingY += this.bufferRows;
                    }
                    // New rows span all columns at the bufferX already updated above.
                    this.drawTileRegion(this.bufferX, this.bufferY, this.bufferCols, rows);
                }
            }
            else if (offsetY > this.bufferRows * this.blockSize - 299) {
                final int rows = (offsetY - this.spareRows * this.blockSize + (this.blockSize - 1)) / this.blockSize;
                if (rows >= this.bufferRows) {
                    rebuild = true;
                }
                else {
                    this.bufferY += rows;
                    if ((this.overviewRingY += rows) >= this.bufferRows) {
                        this.overviewRingY -= this.bufferRows;
                    }
                    this.drawTileRegion(this.bufferX, this.bufferY + this.bufferRows - rows, this.bufferCols, rows);
                }
            }
        }
        if (rebuild) {
            this.bufferX = this.overviewPixelX / this.blockSize;
            this.bufferY = this.overviewPixelY / this.blockSize;
            this.overviewRingY = (this.overviewRingX = 0);
            this.drawTileRegion(this.bufferX, this.bufferY, this.bufferCols, this.bufferRows);
        }
    }

    // Field notes for the map drawing below (the fields are declared at the top of the class):
    // mapWidth/mapHeight: map size in tiles. lastX/lastY: tile position the slide starts from.
    // lastDir: slide direction 0 down, 1 left, 2 up, 3 right (the step directions of updateMove).
    // fullRedrawPending: while true, the next scroll redraws the whole back buffer.
    // slideDirX/slideDirY: -1, 0 or 1 against the step direction while the view slides from one
    // tile to the next. defaultTiles: tile drawn outside the map bounds. blockSize: pixel size of
    // one cell on the overview map. imageWidth/imageHeight: size of the overview buffer.
    // backTileX/backTileY: first tile held in the back buffer; backRingX/backRingY: ring buffer
    // offset of that tile. wrapsX/wrapsY: whether the map wraps around on the X and Y axis.

	/**
	 * Same wrapped copy as drawViewport, but from the overview map front buffer of imageWidth by
	 * imageHeight into a 240 x 299 view.
	 */
	private void drawScreenTiles(Graphics g)
	{		
		int sceneL = overviewRingX * blockSize;
		int sceneT = overviewRingY * blockSize;
		
		int backW = imageWidth;
		int backH = imageHeight;
		
		int viewX = (overviewRingX - bufferX) * blockSize + overviewPixelX;
		int viewY = (overviewRingY - bufferY) * blockSize + overviewPixelY;
		
		if(viewX > backW)
			viewX -= backW;
		
		if(viewY > backH)
			viewY -= backH;
			
		int top, left, clipHeight, clipWidth;
			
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
				offsetX = -viewX;
				offsetY = -viewY;
				
				clipHeight = 299;
				clipWidth = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = backH - viewY;				
				drawClipped(0, 0, 240, cutTop, -viewX, -viewY, g);
				
				offsetX = -viewX;
				offsetY = cutTop;
				
				clipHeight = 299 - cutTop;
				clipWidth = 240;
				
				left = 0;
				top = cutTop;
			}
		}
		else
		{
			if(top != 0)
			{
				int cutLeft = backW - viewX;				
				drawClipped(0, 0, cutLeft, 299, -viewX, -viewY, g);
				
				offsetX = cutLeft;
				offsetY = -viewY;
				
				clipHeight = 299;
				clipWidth = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = backW - viewX;
				int cutTop = backH - viewY;
				
				drawClipped(0, 0, cutLeft, cutTop, -viewX, -viewY, g);
				
				drawClipped(cutLeft, 0, 240 - cutLeft, cutTop, cutLeft, -viewY, g);
				
				drawClipped(0, cutTop, cutLeft, 299 - cutTop, -viewX, cutTop, g);
				
				offsetX = cutLeft;
				offsetY = cutTop;
				
				clipHeight = 299 - cutTop;
				clipWidth = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
				
		// Draws the remaining piece, which is the whole view when nothing wraps.
		drawClipped(left, top, clipWidth, clipHeight, offsetX, offsetY, g);
		
		g.setClip(0, 0, 240, 320);
	}
	
	private static void drawClipped(int left, int top, int clipWidth, int clipHeight, 
			int x, int y, Graphics g)
	{
		if(clipHeight <= 0)
			return;
		
		g.setClip(left, top, clipWidth, clipHeight);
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
		int startX = (topCol + (overviewRingX - bufferX)) % bufferCols * blockSize;
		int startY = (topRow + (overviewRingY - bufferY)) % bufferRows * blockSize;
		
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
    			
    			drawTileColor(g, topCol * tilesPerCell, row * tilesPerCell, startX, drawY);
    			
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
	    			
	    			drawTileColor(g, col * tilesPerCell, topRow * tilesPerCell, drawX, startY);
	    			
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
	        			
	        			drawTileColor(g, col * tilesPerCell, row * tilesPerCell, drawX, drawY);
	        			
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
    									
    									// Neighbours are checked tilesPerCell cells away in the order
    									// right, left, below, above, stopping at the first one
    									// outside 61-65. Neighbours off the map do not count.
    									if((chkX = col + tilesPerCell) < mapWidth)
    										if(getTileByte(chkX, row) < 61
    												|| 65 < getTileByte(chkX, row))
    										rightOK = true;
    							    	if(!rightOK)
    							    		if(0 <= (chkX = col - tilesPerCell))
    							    			if(getTileByte(chkX, row) < 61
    							    					|| 65 < getTileByte(chkX, row))
    							    			leftOK = true;    					    	
    								    	if(!leftOK)
    								    		if((chkY = row + tilesPerCell) < mapHeight)
    								    			if(getTileByte(col, chkY) < 61
    								    					|| 65 < getTileByte(col, chkY))
    								    			bottomOK = true;
    								    	if(!bottomOK)    						    	
    								    		if(0 <= (chkY = row - tilesPerCell))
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
    
    private void resetView(boolean wrapX, boolean wrapY)
    {
    	tileMapWidth = wrapWidth = mapWidth;
    	tileMapHeight = wrapHeight = mapHeight;
    	
    	// Forces a full back buffer redraw on the next scroll.
    	backBufferValid = false;
    	wrapsX = wrapX;
    	wrapsY = wrapY;
    }
 
    // Moves the view to the player, following a running slide
    private void updateScroll()
	{
    	int scrollX;
    	int scrollY;
    	int mapPixels;
		scrollX = playerPos[0];
		scrollY = playerPos[1];
		
		slideDirX = 0;
		slideDirY = 0;
		
		int slideOffset = 0;
		
		if(0 < slideStepsLeft)
		{
			slideStepsLeft--;
			
			switch(lastDir)
			{
				case 0:
					slideDirY = -1;
					break;
				case 1:
					slideDirX = 1;
					break;
				case 2:
					slideDirY = 1;
					break;
				case 3:
					slideDirX = -1;
					break;
			}
			
			// slideStepPixels must be nonzero while a slide runs. 16 / slideStepPixels steps of slideStepPixels px
			// add up to one 16 px tile only when slideStepPixels divides 16. With 4 px per step there
			// are 4 steps, and after the first decrement slideStepsLeft is 3, so the view has moved (4 -
			// 3) * 4 = 4 px.
			int stepCount = 16 / slideStepPixels;					
			slideOffset = (stepCount - slideStepsLeft) * slideStepPixels;
			scrollX = lastX;
			scrollY = lastY;
		}		
		
		viewPixelX = scrollX * 16 - slideOffset * slideDirX;
		viewPixelY = scrollY * 16 - slideOffset * slideDirY;
		
		// Center the view on the screen
		viewPixelX -= 112;
		// 160 is half the 320 px height. The 112 above puts the 16 px player tile at the middle of
		// the 240 px width.
		viewPixelY -= 160;
		
		if(wrapsX)
		{
			mapPixels = wrapWidth * 16;
			
			// Keeps the view x in 0 to mapWidth * 16 - 1 when the map wraps horizontally.
			while(viewPixelX < 0)
				viewPixelX += mapPixels;
			
			while(viewPixelX >= mapPixels)
				viewPixelX -= mapPixels;
		}
		
		if(wrapsY)
		{
			mapPixels = wrapHeight * 16;
			
			while(viewPixelY < 0)
				viewPixelY += mapPixels;
			
			while(viewPixelY >= mapPixels)
				viewPixelY -= mapPixels;
		}
		
		scrollView();
		
		// Marks the buffer valid so the next update redraws only the tiles that came into view.
		fullRedrawPending = false;
		backBufferValid = true;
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
		
		boolean fullRedraw = !(backBufferValid && !fullRedrawPending);
		
		if(!fullRedraw)
		{			
			// Pixel offset of the view from the first buffered column. A negative value means the
			// view moved left of it, and the count of new columns is rounded up, so -20 px brings
			// in (20 + 15) / 16 = 2 columns.
			if((shiftX = viewPixelX - backTileX * 16) < 0)
			{
				shiftX = (-shiftX + 15) / 16;
				
				// A shift of a whole buffer width or more leaves nothing to reuse, so the whole
				// buffer is redrawn.
				if(shiftX >= 16)
					fullRedraw = true;
				else
				{
					backTileX -= shiftX;
					backRingX -= shiftX;
					
					if(backRingX < 0)
						backRingX += 16;
					
					if(wrapsX && backTileX < 0)
						backTileX += wrapWidth;
							
					redrawRegion(backTileX, backTileY, shiftX, 21);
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
						backTileX += shiftX;
						backRingX += shiftX;						
										
						if(backRingX >= 16)
							backRingX -= 16;
						
						if(wrapsX && backTileX >= wrapWidth)
							backTileX -= wrapWidth;
						
						// Columns leaving on the left are reused for the new ones on the right,
						// which begin 16 - n columns after the new first column.
						redrawRegion(backTileX + 16 - shiftX, backTileY, shiftX, 21);
					}
				}					
			}
		}
		
		if(!fullRedraw)
		{			
			if((shiftY = viewPixelY- backTileY * 16) < 0)
			{
				shiftY = (-shiftY + 15) / 16;
				
				if(shiftY >= 21)
					fullRedraw = true;
				else
				{
					backTileY -= shiftY;
					backRingY -= shiftY;
					
					if(backRingY < 0)
						backRingY += 21;
					
					if(wrapsY && backTileY < 0)
						backTileY += wrapHeight;
					
					redrawRegion(backTileX, backTileY, 16, shiftY);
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
						backTileY += shiftY;
						backRingY += shiftY;						
										
						if(backRingY >= 21)
							backRingY -= 21;
						
						if(wrapsY && backTileY >= wrapHeight)
							backTileY -= wrapHeight;
						
						redrawRegion(backTileX, backTileY + 21 - shiftY, 16, shiftY);
					}
				}
			}
		}
				
		if(fullRedraw)
		{
			// Java division truncates toward zero, so a negative pixel position takes one less. -5
			// / 16 gives 0, which becomes -1.
			backTileX = viewPixelX / 16;
			
			if(viewPixelX < 0)
				backTileX--;
			
			if(wrapsX)
			{
				while(backTileX < 0)
					backTileX += wrapWidth;
				
				while(backTileX >= wrapWidth)
					backTileX -= wrapWidth;
			}
			
			backTileY = viewPixelY / 16;
			
			if(viewPixelY < 0)
				backTileY--;
			
			if(wrapsY && backTileY < 0)
			{
				while(backTileY < 0)
					backTileY += wrapHeight;
				
				while(backTileY >= wrapHeight)
					backTileY -= wrapHeight;
			}
			
			// A full redraw restarts the ring at offset zero on both axes.
			backRingX = 0;
			backRingY = 0;
			
			redrawRegion(backTileX, backTileY, 16, 21);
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
		int startX = (topCol + (backRingX - backTileX)) % 16 * 16;
		int startY = (topRow + (backRingY - backTileY)) % 21 * 16;
		
		// With wrapping on, the first column is reduced into 0 to tileMapWidth - 1 while the span
		// length is kept. With tileMapWidth 40, topCol 38 and 4 columns, the loop runs from 38 to
		// 42.
		int fromCol = wrapsX ? topCol - topCol % tileMapWidth : 0;
		int toCol = endCol - fromCol;
		fromCol = topCol - fromCol;
		
		int fromRow = wrapsY ? topRow - topRow % tileMapHeight : 0;
		int toRow = endRow - fromRow;
		
		int rowLimit = toRow;	
		fromRow = topRow - fromRow;
		
		if(colCount == 1)
		{
			int drawY = startY;
			
			for(int row = fromRow; row < rowLimit; row++)
			{
				if(wrapsY && row == tileMapHeight)
				{
					row = 0;
					rowLimit -= tileMapHeight;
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
					if(wrapsX && col == tileMapWidth)
					{
						col = 0;
						toCol -= tileMapWidth;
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
					if(wrapsX && col == tileMapWidth)
					{
						col = 0;
						toCol -= tileMapWidth;
					}
	    			
	    			if(drawX >= 256)
	    				drawX -= 256;
	    			
	    			drawY = startY;
	    			// Copied for each column because the inner loop shortens its bound when rows
	    			// wrap.
	    			int columnRowLimit = rowLimit;
	    			for(int row = fromRow; row < columnRowLimit; row++)
	    			{
	    				if(wrapsY && row == tileMapHeight)
	    				{
	    					row = 0;
	    					columnRowLimit -= tileMapHeight;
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
		int sceneL = backRingX * 16;
		int sceneT = backRingY * 16;
		
		int viewX = (backRingX - backTileX) * 16 + viewPixelX;
		int viewY = (backRingY - backTileY) * 16 + viewPixelY;
		
		if(viewX > 256)
			viewX -= 256;
		
		if(viewY > 336)
			viewY -= 336;
		
		int top, left, clipHeight, clipWidth;
		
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
				offsetX = -viewX;
				offsetY = -viewY;
				
				clipHeight = 320;
				clipWidth = 240;
				
				left = 0;
				top = 0;
			}
			else
			{
				int cutTop = 336 - viewY;
				drawCachedPart(0, 0, 240, cutTop, -viewX, -viewY, g);
				
				offsetX = -viewX;
				offsetY = cutTop;
				
				clipHeight = 320 - cutTop;
				clipWidth = 240;
				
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
				drawCachedPart(0, 0, cutLeft, 320, -viewX, -viewY, g);
				
				offsetX = cutLeft;
				offsetY = -viewY;
				
				clipHeight = 320;
				clipWidth = 240 - cutLeft;
				
				left = cutLeft;
				top = 0;
			}
			else
			{
				int cutLeft = 256 - viewX;
				int cutTop = 336 - viewY;
				
				// When both axes wrap, the screen is pieced together from four parts of the
				// buffer, and the last part is drawn after the branch.
				drawCachedPart(0, 0, cutLeft, cutTop, -viewX, -viewY, g);
				
				drawCachedPart(cutLeft, 0, 240 - cutLeft, cutTop, cutLeft, -viewY, g);
				
				drawCachedPart(0, cutTop, cutLeft, 320 - cutTop, -viewX, cutTop, g);
				
				offsetX = cutLeft;
				offsetY = cutTop;
				
				clipHeight = 320 - cutTop;
				clipWidth = 240 - cutLeft;
				
				left = cutLeft;
				top = cutTop;
			}
		}
		
		drawCachedPart(left, top, clipWidth, clipHeight, offsetX, offsetY, g);
		
		// The full screen clip is restored so later drawing is not cut to the last piece.
		setClipRect(0, 0, 240, 320, g);
	}
	
	/**
	 * clipWidth and clipHeight are a width and a height, as setClip takes them, not edge coordinates.
	 */
	private static void drawCachedPart(int left, int top, int clipWidth, int clipHeight,
		int x, int y, Graphics g)
	{
		// A piece with no height is skipped. A cutTop of 320 leaves 0 for the lower part.
		if(clipHeight <= 0)
			return;		
		
		setClipRect(left, top, clipWidth, clipHeight, g);
		g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);		
	}
	
	private static void setClipRect(int left, int top, int clipWidth, int clipHeight, Graphics g)
	{
		g.setClip(left, top, clipWidth, clipHeight);
	}
	
	private static void clipBuffer(int left, int top, int clipWidth, int clipHeight)
	{
		backGraphics.setClip(left, top, clipWidth, clipHeight);
	}
    
	// Draws one 16 x 16 tile from the tile sheet
	private void drawTile(Graphics g, int col, int row, int x, int y)
    {
		int tile;
		
		// Cells outside the map show the tile picked from defaultTiles.
		if(col < 0 || row < 0 || col >= tileMapWidth || row >= tileMapHeight)
	    	tile = defaultTiles[GameState.playerData.mapId];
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
		g.drawImage(tileImages[GameState.playerData.floorLayer], leftX - anchorX, topY - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    private void loadMenuPanel() {
        // The sprite must be loaded between Resources.open and Resources.close.
        Resources.open("c", 28, GameState.RANGE_UI);
        menuIcons = GameState.loadPanel(70, 14, 15, 0);
        Resources.close();
    }

    // Advances the menu state machine by one frame and returns the next state; 12 closes the menu.
    private int updateInn(int step, int service, int priceRow) {
        // Only in states 1, 2, 10 and 11, and only on every tenth frame, this issues playSound(0,
        // 7), and only while neither sound 7 nor sound 19 of bank 0 is playing.
        if (keepMenuMusic && (step == 1 || step == 2 || step == 10 || step == 11) && MainCanvas.frameCounter % 10 == 0 && !GameState.isSoundPlaying(0, 7) && !GameState.isSoundPlaying(0, 19))
            GameState.playSound(0, 7);
        // A "break done" skips the shared setKeyLabels(leftLabel, rightLabel) call below. A plain "break" or "break
        // states" reaches it instead, so every such path must assign both leftSoftKey and rightSoftKey first.
        done: {
            // While inputLockTimer is nonzero, each call only counts it down and the state machine is
            // skipped. The tail of the method still runs.
            if (inputLockTimer == 0) {
                int leftSoftKey;
                int rightSoftKey;
                states: switch (step) {
                case 0:
                    GameState.stopSoundBank(0);
                    screenMode = 1;
                    updateMemberPoses(0);
                    lastDir = 0;
                    // choiceMenu is static, so the panels are built once and shared by every
                    // BattleMenu.
                    if (choiceMenu == null)
                        initShopMenus();
                    // A zero service takes the restore path. Any other value takes the revive list. service
                    // and priceRow also index the price in innPrices[priceRow][service].
                    if (service == 0) {
                        GameState.setKeyLabels(131, 72);
                        step = 1;
                        messageTimer = 0;
                        baseMessageId = 16;
                        choiceMenu.cells = new char[][] {
                            MainCanvas.getTextChars(71), MainCanvas.getTextChars(72)
                        };
                    } else {
                        GameState.loadEffectPanel(10);
                        revivableMembers = getRevivableMembers();
                        GameState.reviveCursor = 0;
                        step = 10;
                        if (revivableMembers != null) {
                            GameState.setKeyLabels(131, 72);
                            baseMessageId = 21;
                        } else {
                            GameState.setKeyLabels(-1, 72);
                            baseMessageId = 20;
                        }
                        choiceMenu.cells = new char[][] {
                            MainCanvas.getTextChars(19), MainCanvas.getTextChars(20)
                        };
                    }
                    layoutChoiceMenu();
                    choiceMenu.selected = 0;
                    choiceMenu.visibleRows = 0;
                    choiceMenu.relayout();
                    choiceMenu.active = true;
                    break done;

                case 1:
                    choiceMenu.pollInput();
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.playSound(1, 8);
                        step = 12;
                        returnToField();
                        break done;
                    }
                    if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                        if (choiceMenu.selected == 0) {
                            if (GameState.playerData.gold >= GameState.innPrices[priceRow][service]) {
                                borderSize = 0;
                                if (service == 0) {
                                    GameState.playSound(1, 1);
                                    baseMessageId = 17;
                                    choiceMenu.cells[0] = MainCanvas.getTextChars(19);
                                    choiceMenu.cells[1] = MainCanvas.getTextChars(20);
                                    GameState.setKeyLabels(131, 132);
                                    // This returns straight away, so the messageTimer/messageId
                                    // update at the end of the method does not run on this frame.
                                    return 2;
                                }
                                GameState.setKeyLabels(-2, -2);
                                baseMessageId = 22;
                                BattleCanvas.actionFrame = 0;
                                step = 11;
                            } else {
                                GameState.playSound(1, 2);
                                messageId = 10;
                                messageTimer = 10;
                                if (service == 0)
                                    baseMessageId = 16;
                                else
                                    baseMessageId = 17;
                            }
                        } else {
                            GameState.playSound(1, 1);
                            step = 12;
                            returnToField();
                        }
                    }
                    break done;

                case 2:
                    choiceMenu.pollInput();
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.playSound(1, 8);
                        baseMessageId = 16;
                        step = 1;
                        GameState.setKeyLabels(131, 72);
                        choiceMenu.cells[0] = MainCanvas.getTextChars(71);
                        choiceMenu.cells[1] = MainCanvas.getTextChars(72);
                        break done;
                    }
                    if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                        GameState.playSound(1, 1);
                        if (choiceMenu.selected == 0) {
                            // Gold is checked again right before it is deducted. Case 1 only
                            // checked it before offering the confirmation.
                            if (GameState.playerData.gold >= GameState.innPrices[priceRow][service]) {
                                needsRedraw = true;
                                baseMessageId = 18;
                                GameState.playerData.gold -= GameState.innPrices[priceRow][service];
                                restoreParty(0);
                                GameState.setKeyLabels(-1, -1);
                                step = 8;
                            } else {
                                messageId = 10;
                                messageTimer = 10;
                                baseMessageId = 16;
                            }
                        } else {
                            GameState.setKeyLabels(131, 72);
                            baseMessageId = 16;
                            choiceMenu.cells[0] = MainCanvas.getTextChars(71);
                            choiceMenu.cells[1] = MainCanvas.getTextChars(72);
                            step = 1;
                        }
                    }
                    break done;

                case 3:
                    GameState.setKeyLabels(131, 132);
                    GameState.dialogChoice = super.selectedIndex;
                    GameState.initSaveScreen();
                    GameState.yesNoMode = false;
                    GameState.compactView = false;
                    // Party slots are passed 1-based. Only slot 0 gets false as the last argument.
                    for (int slot = 0; slot < GameState.MAX_SLOTS; slot++)
                        GameState.setSlotParty(GameState.savedParties[slot], slot + 1, slot != 0);

                    GameState.setTitle(MainCanvas.getTextChars(64));
                    GameState.pushMessage(MainCanvas.getTextChars(65), false);
                    GameState.layoutPanel();
                    GameState.setSaveSlot(GameState.dialogChoice);
                    step = 4;
                    break done;

                case 4:
                    // A value of -2 closes the menu and drops savedParties. A value of -1 keeps
                    // state 4 and tracks the highlighted slot. Any other value moves on to state
                    // 5.
                    switch (GameState.pollSaveSlot()) {
                    case -2:
                        GameState.playSound(1, 8);
                        // savedParties is rebuilt only in state 8, so the later states must not be
                        // reached with it null.
                        GameState.savedParties = null;
                        step = 12;
                        returnToField();
                        break;

                    case -1:
                        GameState.dialogChoice = GameState.getSaveSlot();
                        break;

                    default:
                        super.selectedIndex = GameState.dialogChoice;
                        GameState.playSound(1, 1);
                        step = 5;
                        break;
                    }
                    break done;

                case 5:
                    GameState.refreshLocationCaption(GameState.playerData);
                    GameState.initSaveScreen();
                    GameState.yesNoMode = true;
                    GameState.compactView = false;
                    GameState.setSlotParty(GameState.playerData, -1, false);
                    GameState.setTitle(MainCanvas.getTextChars(64));
                    // The slot number is shown 1-based, so selectedIndex 0 is shown as 1.
                    GameState.pushMessage((new StringBuffer()).append(GameState.getText(66)).append(" ").append(1 + super.selectedIndex).toString().toCharArray(), false);
                    GameState.pushMessage(MainCanvas.getTextChars(67), true);
                    // This reads the cached copy of the chosen slot. That copy must be non-null,
                    // which state 8 or state 20 ensures.
                    if (GameState.savedParties[super.selectedIndex].units[0].maxHitPoints != 0)
                        GameState.pushMessage(MainCanvas.getTextChars(68), true);
                    GameState.layoutPanel();
                    GameState.setSaveSlot(0);
                    // The preselected option is 1, which returns to state 3. Only option 0 leads
                    // to saving in state 20.
                    GameState.yesNoMenu.selected = GameState.dialogChoice = 1;
                    step = 6;
                    break done;

                case 6:
                    // -2 goes back to state 3, and -1 means nothing was chosen yet this frame.
                    switch (GameState.yesNoMenu.pollInput()) {
                    case -2:
                        GameState.playSound(1, 8);
                        step = 3;
                        break;

                    case -1:
                        break;

                    default:
                        GameState.dialogChoice = GameState.yesNoMenu.selected;
                        if (GameState.dialogChoice == 0) {
                            GameState.playSound(1, 1);
                            step = 20;
                            leftSoftKey = -2;
                            rightSoftKey = -2;
                            break states;
                        }
                        GameState.playSound(1, 8);
                        step = 3;
                        break;
                    }
                    break done;

                case 7:
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.playSound(1, 1);
                        step = 3;
                    }
                    break done;

                case 8:
                    GameState.setKeyLabels(-1, -1);
                    borderSize = 0;
                    super.selectedIndex = GameState.lastSaveSlot;
                    GameState.savedParties = new PartyData[GameState.MAX_SLOTS];
                    for (int slot = 0; slot < GameState.savedParties.length; slot++)
                        GameState.savedParties[slot] = GameState.loadSaveData(slot);

                    GameState.playSound(0, 19);
                    step = 9;
                // fall through

                case 9:
                    borderSize++;
                    if (borderSize > 41)
                        step = 3;
                    break done;

                case 10:
                    if (revivableMembers != null) {
                        baseMessageId = 21;
                        if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                            GameState.playSound(1, 8);
                            step = 12;
                            returnToField();
                        } else if (MainCanvas.isKeyPressed(20512L, 20512L)) {
                            GameState.playSound(1, 1);
                            baseMessageId = 17;
                            step = 1;
                        } else if (MainCanvas.isKeyPressed(131076L, 131136L) || MainCanvas.isKeyPressed(32784L, 32772L)) {
                            GameState.playSound(1, 0);
                            if (GameState.reviveCursor > 0)
                                GameState.reviveCursor--;
                            else
                                GameState.reviveCursor = revivableMembers.length - 1;
                        } else if (MainCanvas.isKeyPressed(262400L, 262160L) || MainCanvas.isKeyPressed(65600L, 65792L)) {
                            GameState.playSound(1, 0);
                            if (GameState.reviveCursor < revivableMembers.length - 1)
                                GameState.reviveCursor++;
                            else
                                GameState.reviveCursor = 0;
                        } else if (MainCanvas.isKeyPressed(65600L, 65792L)) {
                            GameState.playSound(1, 0);
                            GameState.reviveCursor = 0;
                        } else if (MainCanvas.isKeyPressed(32784L, 32772L)) {
                            GameState.playSound(1, 0);
                            GameState.reviveCursor = revivableMembers.length - 1;
                        }
                        break done;
                    }
                    baseMessageId = 20;
                    if (MainCanvas.isKeyPressed(532480L, 532480L)) {
                        GameState.playSound(1, 1);
                        step = 12;
                        returnToField();
                    }
                    break done;

                case 11:
                    needsRedraw = true;
                    BattleCanvas.actionFrame++;
                    // The && short-circuits, so reviveMember runs, and gold is taken, only once
                    // the animation reports true. If reviveMember returns false, the state stays
                    // 11 and BattleCanvas.actionFrame keeps counting up.
                    if (GameState.effectPanel.isDone(1, BattleCanvas.actionFrame) && reviveMember(revivableMembers[GameState.reviveCursor])) {
                        revivableMembers = getRevivableMembers();
                        // This clamps the cursor after the list shrinks. For example, with three
                        // entries and reviveCursor 2, one revive leaves two entries and sets
                        // reviveCursor to 1. When the list becomes null, reviveCursor is left as it is
                        // and state 10 takes its null branch.
                        if (revivableMembers != null && GameState.reviveCursor >= revivableMembers.length)
                            GameState.reviveCursor = revivableMembers.length - 1;
                        updateMemberPoses(0);
                        needsRedraw = true;
                        step = 10;
                        leftSoftKey = revivableMembers == null ? -1 : 131;
                        rightSoftKey = 72;
                        break;
                    }
                    break done;

                case 20:
                    GameState.saveSaveData(GameState.playerData, super.selectedIndex);
                    // The cache is updated along with the save so that state 3 shows the new data
                    // without reloading it.
                    GameState.savedParties[super.selectedIndex] = GameState.playerData;
                    step = 7;
                    leftSoftKey = -1;
                    rightSoftKey = 132;
                    break;

                default:
                    break done;
                }
                GameState.setKeyLabels(leftSoftKey, rightSoftKey);
            } else {
                inputLockTimer--;
            }
        }
        // Closing always stops the bank-0 sounds and drops menuIcons. loadMenuPanel reloads the
        // sprite.
        if (step == 12) {
            GameState.stopSoundBank(0);
            menuIcons = null;
        }
        // A failed purchase sets messageId and messageTimer to 10. messageId then holds 10 for ten
        // more frames before it follows baseMessageId again.
        if (messageTimer <= 0)
            messageId = baseMessageId;
        else
            messageTimer--;
        return step;
    }

    /**
     * Mode 0 adds 1000 HP and 10 to each of 8 spell charges. Mode 1 adds 30 HP and mode 2 adds 60
     * HP, neither restoring spell charges. Mode 3 adds 999 HP and 10 spell charges. Each value is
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
            if ((GameState.playerData.units[i].statusBits & 1) == 0) {
                for (int j = 0; j < 8; j++) {
                    GameState.playerData.units[i].spellCharges[j] += mpRestore;
                    if (GameState.playerData.units[i].spellCharges[j] > GameState.playerData.units[i].maxSpellCharges[j])
                        GameState.playerData.units[i].spellCharges[j] = GameState.playerData.units[i].maxSpellCharges[j];
                }

                GameState.playerData.units[i].hitPoints += hpRestore;
                if (GameState.playerData.units[i].hitPoints > GameState.playerData.units[i].maxHitPoints)
                    GameState.playerData.units[i].hitPoints = GameState.playerData.units[i].maxHitPoints;
            }
    }

    /**
     * This returns null, never an empty array, when no member has bit 0 set. Indices are ascending
     * in the range 0..3, and callers test for null.
     */
    private static int[] getRevivableMembers() {
        int count = 0;
        for (int i = 0; i < 4; i++)
            if ((GameState.playerData.units[i].statusBits & 1) != 0)
                count++;
        if (count == 0)
            return null;
        int members[] = new int[count];
        int idx = 0;
        for (int i = 0; i < 4; i++)
            if ((GameState.playerData.units[i].statusBits & 1) != 0)
                members[idx++] = i;
        return members;
    }

    private boolean reviveMember(int characterId) {
        // Reviving clears every status bit and leaves the member at 1 HP.
        if ((GameState.playerData.units[characterId].statusBits & 1) != 0) {
            GameState.playerData.units[characterId].statusBits = 0;
            GameState.playerData.units[characterId].hitPoints = 1;

            // Gold is not checked here. The cost is read from menuListIndex and shopKind, not from the
            // service and priceRow used in updateInn.
            GameState.playerData.gold -= GameState.innPrices[menuListIndex][shopKind];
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
            screenEffect = 0;
            screenEffectStep = 0;
        }
    }

    // The travel mode just changed: updateFieldMusic leaves the music alone for the next 10 frames.
    private static void delayMusicCheck() {
        musicDelay = 10;
    }

    // Gate of script op 23 (set the map music). preloadSound already checks the music toggle.
    private boolean canSetMusic() {
        return true;
    }

    // Script op 20: moves the player by (dx, dy) tiles, each a signed byte, wrapping at the map edges.
    private void moveBy(int dx, int dy) {
        moveTo(playerPos[0] + (byte) dx + mapWidth, playerPos[1] + (byte) dy + mapHeight);
    }

    // Script op 21: puts the player on tile (x, y) of the current map; the view is redrawn in full.
    private void moveTo(int x, int y) {
        playerPos[0] = x % mapWidth;
        playerPos[1] = y % mapHeight;
        stepTargetX = lastX = playerPos[0];
        stepTargetY = lastY = playerPos[1];
        requestFullRedraw();
    }

    // State 25, before the load steps: makes the tile images and the ring buffer. createTileImages
    // also sets loadedTilesetId to -1, so loadTileset paints the first tileset.
    private static void prepareSceneBuffers() {
        createTileImages();
        initBuffer();
        System.gc();
    }

    // Rest-item step 2: readies the inn/save menu that updateInn(8, 0, 0) runs without its state 0.
    private void prepareRestMenu() {
        loadMenuPanel();
        if (choiceMenu == null)
            initShopMenus();
    }

    // Drawn instead of the field while a warp (op 6) has the curtain closed.
    private static void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }
}
