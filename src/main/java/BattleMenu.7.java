import javax.microedition.lcdui.Graphics;

/**
 * Battle menu screen. paintCurrentState draws the part of the screen owned by the current page
 * (m_curMenu 0 to 8), then draws the header strip over everything.
 */
public final class BattleMenu extends GameState {

    public MenuButton menuButton;
    public int[] characterFrames = new int[4];
    public int menuOption;
    public static GameMap gameMap;
    public int[] m_menuStats;
    public int[] m_data;
    public int[] menuOptions;
    public int[] slotFlags;
    public int m_curMenu;
    public int battleCount;
    public int choiceCount;
    public int m_state;
    public int crossFade;
    public int gaugeCount;
    public int frameCounter = 0;
    /**
     * Static, so every instance shares one flag. Each page paints its fixed parts only while the
     * flag is set, then clears it.
     */
    public static boolean needsRedraw;
    public static PagedGrid cursor;
    public static PagedGrid detailCursor;

    /**
     * Paints one frame for the current page. With L = Buffers.lineHeight, the shared geometry is:
     * the bottom bar starts at B = 290 - 2L, is 10 + 2L high and reaches row 299. The portrait box
     * is at x 59, y P = 19 + 2L, size 86 by 75. The right-hand panel is at x 160 and is 80 wide.
     * For L = 16, B = 258 and P = 51. A page draws only when m_state equals m_curMenu; otherwise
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
        switch(m_curMenu)
        {
        case 0:
            paintScreen(g);
            break;

        case 1:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    g.setColor(0);
                    int topBase;
                    int topExtra;
                    // The band top is the smaller of 281 - 4L and P + 75, so it sits just below
                    // the portrait box unless L is 32 or more. For L = 16 that is min(217, 126) =
                    // 126.
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * Buffers.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        heightExtra = 75;
                    }
                    // The height repeats the same choice so the band ends on row B inclusive. For
                    // L = 16 that gives 258 - 126 + 1 = 133 rows.
                    g.fillRect(0, top, 240, bottom - (heightBase + heightExtra) + 1);
                    // The right panel top is min(281 - 4L, 27 + 5L), and the panel runs down to
                    // row B. For L = 16 the top is y 107 and the height is 258 - 107 + 1 = 152.
                    // Pages 2 to 5 place their value rows from this same top.
                    GameState.drawFrame(g, 160,
                            299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1, 80,
                            299 - (10 + 2 * Buffers.lineHeight) + 1 - (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 1);
                    GameState.fillFrame(battleCount == 3 || battleCount == 4 ? g : g, 0, 299 - (10 + 2 * Buffers.lineHeight) + 1, 240, 10 + 2 * Buffers.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    // The portrait box is blacked out before the four sprites are painted, so each
                    // pose is drawn on a cleared background.
                    g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight), 86, 75);
                    // party, characterFrames and hitBoxes must each hold at least four entries.
                    // Each sprite is looked up in panelCache by the member's spriteId.
                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                    needsRedraw = false;
                }
                // Panels are painted outside the redraw block, so they are drawn every frame even
                // when the fixed parts are skipped.
                paintPanels(g, false);
            }
            break;

        case 2:
            if(m_state == m_curMenu)
            {
                GameState.fillFrameDefault(g, 160,
                        299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1, 80,
                        299 - (10 + 2 * Buffers.lineHeight) + 1 - (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 1);
                paintTitle(g);
                // This starts four rows down the right panel at offsets +5, +18, +31 and +44 from
                // its top (y 112, 125, 138 and 151 for L = 16). The rows are label box 69,
                // gaugeCount, label box 70, then the matching-slot count for the selected id. The
                // trailing 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, and the numbers are
                // placed at x 235.
                GameState.drawBox(g, 69, 165,
                        (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 0, 20);
                GameState.drawBox(g, 70, 165,
                        (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 26, 20);
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                // Comparisons are drawn only when battleCount is 0 or 1.
                if(battleCount < 2)
                {
                    drawComparisons(g, GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
                }

                GameState.drawText(g, (new StringBuffer()).append("").append(gaugeCount).toString(), 235,
                        (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 13, 24);
                GameState.drawText(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.mapTiles[battleCount][choiceCount][cursor.selected])).toString(), 235,
                        (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 39, 24);
                // Each id uses two slots starting at 1035, so id 3 uses 1041. Pages 6 to 8 use
                // base 847 with the same stride.
                paintFrame(g, 1035 + 2 * GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
            }
            break;

        case 3:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    int topBase;
                    int topExtra;
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * Buffers.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        heightExtra = 75;
                    }
                    // This clears x 0 to 160 inclusive, so it also covers the first column of the
                    // right panel, which starts at x 160.
                    GameState.fillFrameDefault(g, 0, top, 161, bottom - (heightBase + heightExtra) + 1);
                    GameState.drawBox(g, 69, 165,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 0, 20);
                    GameState.drawText(g, (new StringBuffer()).append("").append(gaugeCount).toString(), 235,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 13, 24);
                    GameState.drawBox(g, 70, 165,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 26, 20);
                    GameState.drawText(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.mapTiles[battleCount][choiceCount][cursor.selected])).toString(), 235,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 39, 24);
                    paintFrame(g, 1035 + 2 * GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
                    needsRedraw = false;
                }

                // drawValues and the portraits run on every call, while the rows above are drawn
                // once per redraw.
                drawValues(g, true, GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight), 86, 75);

                for(int member = 0; member < 4; member++)
                    GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                if(battleCount < 2)
                {
                    drawComparisons(g, GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
                }
            }
            break;

        case 4:
            if(m_state == m_curMenu)
            {
                g.setColor(0);
                // The right panel area is blacked out on every call, not only on redraw, before
                // paintPanels(g, true) draws.
                g.fillRect(160,
                        299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1, 80,
                        299 - (10 + 2 * Buffers.lineHeight) + 1 - (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                        ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                        : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 1);
                if(needsRedraw)
                {
                    paintTitle(g);
                    needsRedraw = false;
                }
                paintPanels(g, true);
                // Here the id comes from column 0 of the item under detailCursor, not from
                // mapTiles.
                paintFrame(g, 1035 + 2 * GameState.playerData.items[detailCursor.selected][0]);
            }
            break;

        case 5:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    g.setColor(0);
                    int topBase;
                    int topExtra;
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        topBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        topExtra = 1;
                    } else
                    {
                        topBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        topExtra = 75;
                    }
                    int top = topBase + topExtra;
                    int bottom = 299 - (10 + 2 * Buffers.lineHeight) + 1;
                    int heightBase;
                    int heightExtra;
                    if(299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75)
                    {
                        heightBase = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                        heightExtra = 1;
                    } else
                    {
                        heightBase = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                        heightExtra = 75;
                    }
                    g.fillRect(0, top, 240, bottom - (heightBase + heightExtra) + 1);
                    drawLayout(g);
                    // Four rows are spaced one line apart, each placed at its row middle (+ L/2).
                    // The trailing 6 and 10 equal Graphics VCENTER|LEFT and VCENTER|RIGHT. For L =
                    // 16 and panel top 107, the centres are 120, 136, 152 and 168. The second row
                    // shows column 1 of the selected item instead of gaugeCount.
                    GameState.drawBox(g, 69, 165,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 0 * Buffers.lineHeight
                            + Buffers.lineHeight / 2, 6);
                    GameState.drawText(g, (new StringBuffer()).append("").append(GameState.playerData.items[detailCursor.selected][1]).toString(), 235,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 1 * Buffers.lineHeight
                            + Buffers.lineHeight / 2, 10);
                    GameState.drawBox(g, 70, 165,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 2 * Buffers.lineHeight
                            + Buffers.lineHeight / 2, 6);
                    GameState.drawText(g, (new StringBuffer()).append("").append(GameState.countMatchingSlots(GameState.playerData.items[detailCursor.selected][0])).toString(), 235,
                            (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1
                            ? 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1
                            : 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 3 * Buffers.lineHeight) - 1) + 5 + 3 * Buffers.lineHeight
                            + Buffers.lineHeight / 2, 10);
                    paintFrame(g, 1035 + 2 * GameState.playerData.items[detailCursor.selected][0]);
                    needsRedraw = false;
                }
                paintPanels(g, true);
                drawValues(g, false, GameState.playerData.items[detailCursor.selected][0]);
            }
            break;

        case 6:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    // Pages 6 to 8 use a taller right panel starting at R = 27 + 4L. For L = 16, R
                    // is 91 and the height is 258 - 91 + 1 = 168.
                    GameState.drawFrame(g, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                            299 - (10 + 2 * Buffers.lineHeight) + 1
                            - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);
                    GameState.fillFrame(battleCount == 3 || battleCount == 4 ? g : g, 0, 299 - (10 + 2 * Buffers.lineHeight) + 1, 240, 10 + 2 * Buffers.lineHeight, 0xa0ab4);
                    g.setColor(0);
                    g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0, 86, 75);

                    for(int member = 0; member < 4; member++)
                        GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);

                    needsRedraw = false;
                }
                paintPanels(g, false);
            }
            break;

        case 7:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    GameState.drawFrame(g, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                            299 - (10 + 2 * Buffers.lineHeight) + 1
                            - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);
                    needsRedraw = false;
                }
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0, 86, 75);
                paintTitle(g);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                }

                // Page 7 repaints this panel and its icon list on every call; page 8 does so only
                // on redraw.
                GameState.fillFrameDefault(g, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                        299 - (10 + 2 * Buffers.lineHeight) + 1
                        - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);
                // each set bit in the low and the high byte adds one more icon line
                for(int bit = 0; bit < 6; bit++)
                {
                    // Row n of the icon list sits at R + 3 + n * L. The value is the same on every
                    // pass.
                    int top = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1 + 3;

                    // Bits 0 to 5 of column 9 select icons 7 to 12, and bits 8 to 13 select icons
                    // 13 to 18; bits 6, 7 and those above 13 are ignored. Low and high bits are
                    // interleaved per bit, and only set bits take a row. For example, 0x205 gives
                    // icon 7 on row 0, icon 14 on row 1 and icon 9 on row 2.
                    if((GameState.textLines[GameState.mapTiles[battleCount][choiceCount][cursor.selected]][9] & 1 << bit) != 0)
                    {
                        GameState.drawBox(g, 7 + bit, 200, top + Buffers.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }

                    if((GameState.textLines[GameState.mapTiles[battleCount][choiceCount][cursor.selected]][9] & 0x100 << bit) != 0)
                    {
                        GameState.drawBox(g, 7 + bit + 6, 200, top + Buffers.lineHeight * lineCount, 0x11);
                        lineCount++;
                    }
                }

                paintFrame(g, 847 + 2 * GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
            }
            break;

        case 8:
            if(m_state == m_curMenu)
            {
                if(needsRedraw)
                {
                    GameState.fillFrameDefault(g, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                            299 - (10 + 2 * Buffers.lineHeight) + 1
                            - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);

                    for(int bit = 0; bit < 6; bit++)
                    {
                        int top = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1 + 3;

                        // Same bit layout and row order as page 7.
                        if((GameState.textLines[GameState.mapTiles[battleCount][choiceCount][cursor.selected]][9] & 1 << bit) != 0)
                        {
                            GameState.drawBox(g, 7 + bit, 200, top + Buffers.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }

                        if((GameState.textLines[GameState.mapTiles[battleCount][choiceCount][cursor.selected]][9] & 256 << bit) != 0)
                        {
                            GameState.drawBox(g, 7 + bit + 6, 200, top + Buffers.lineHeight * lineCount, 0x11);
                            lineCount++;
                        }
                    }
                    // The title and the frame for the selected id belong to the fixed part here,
                    // so they are painted only while needsRedraw is set.
                    paintTitle(g);
                    paintFrame(g, 847 + 2 * GameState.mapTiles[battleCount][choiceCount][cursor.selected]);
                    needsRedraw = false;
                }
                paintPanels(g, false);
                g.setColor(0);
                g.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0, 86, 75);

                for(int member = 0; member < 4; member++) {
                    GameState.panelCache[GameState.playerData.party[member].spriteId].paint(g, characterFrames[member], frameCounter, hitBoxes[member][0], hitBoxes[member][1] + 0, true);
                }

                // The marker is drawn 12 pixels left of and 5 pixels below the hitBox of party
                // member fadeTarget, which must be in 0 to 3.
                GameState.fontPanel.draw(g, 0, hitBoxes[GameState.fadeTarget][0] - 12, hitBoxes[GameState.fadeTarget][1] + 0 + 5);
            }
            break;

        default:
            break;
        }
        // The header strip (240 wide, 10 + L high) and its box are drawn last on every call, so no
        // page can cover them. The box id is 41 plus crossFade, placed at y 5 + L/2.
        GameState.drawFrame(g, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
        GameState.drawBox(g, 41 + crossFade, 5, 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 6);
    }
}
