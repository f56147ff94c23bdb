import javax.microedition.lcdui.Graphics;

/**
 * Battle menu screen on a 240x320 canvas. A right-aligned dialog sits under the title band, and
 * one of two lists sits in the lower area. activeState selects which panel has focus and what the
 * lists hold. The panels are static, so all instances share them.
 */
public final class BattleMenu extends GameState {
    public Overlay overlay;
    public static DataStore store;
    public int optionCount = 4;
    public int[] slotValues;
    public int[] slotLimits;
    public int[] slotOffsets;
    public int[] slotFlags;
    public int stepIndex;
    public static int sharedStep;
    public static int sharedMode;
    public int recordTag;
    public boolean pending;
    public int costCol;
    public int brightness;
    public int activeState;
    public int bossHp;
    public static PagedGrid dialog;
    public static PagedGrid cursor;
    public static PagedGrid detailCursor;

    private void initPanels() {
        dialog = new PagedGrid();
        dialog.columns = 1;
        dialog.active = true;
        if (this.costCol == 1) {
            // The dialog is right-aligned: its width is two glyphs plus 28, and its x is 240 minus
            // that width. Its top is the title band's bottom row. It is two rows tall for costCol
            // 1 and three rows otherwise.
            dialog.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * Buffers.scale, true, (char[][]) null, (char[][]) null);
        } else {
            dialog.setContent(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * Buffers.scale, true, (char[][]) null, (char[][]) null);
        }
        // The cursor gets no bounds here. States 1, 2, 6 and 7 of updateMenuState set them to a
        // 161-wide area.
        cursor = new PagedGrid();
        cursor.columns = 1;
        cursor.hasBorder = true;
        cursor.rowHeight = Buffers.scale;
        detailCursor = new PagedGrid();
        PagedGrid detailCursor2 = detailCursor;
        // top of the list area: the higher of the two candidate positions
        int i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75 ? 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 : 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
        // The height makes the list end on the first row of the bottom bar. With scale 12 that is
        // 266 - 118 + 1 = 149 pixels.
        detailCursor2.setContent(0, i2, 240, (299 - (10 + 2 * Buffers.scale) + 1) - i2 + 1, true, (char[][]) null, (char[][]) null);
        // The item list starts hidden and is only activated by state 4.
        detailCursor.active = false;
        detailCursor.columns = 2;
        detailCursor.rowHeight = Buffers.scale;
    }

    /**
     * The dialog is always drawn. Only one of the two lists is drawn, chosen by the flag.
     */
    private static void paintPanels(Graphics Gx, boolean paintStatusCursor) {
        dialog.paint(Gx);
        if (paintStatusCursor) {
            detailCursor.paint(Gx);
        } else {
            cursor.paint(Gx);
        }
    }

    private void updateMenuState() {
        int leftSoftKey;
        int _rightSoftKey;
        int i;
        int i2 = 0;
        int i3;
        // States 0, 1 and 6 always get badges 131/72. Otherwise, bossHp equal to 1 sets both
        // badges to -2.
        if (this.activeState == 1 || this.activeState == 6 || this.activeState == 0) {
            leftSoftKey = 131;
            _rightSoftKey = 72;
        } else if (this.bossHp == 1) {
            leftSoftKey = -2;
            _rightSoftKey = -2;
        } else {
            leftSoftKey = 131;
            _rightSoftKey = 132;
        }
        GameState.setBadges(leftSoftKey, _rightSoftKey);
        switch (this.activeState) {
            // State 0 changes only the badges and leaves all panel state as it was.
            case 0:
                return;
            case 1:
                dialog.hoverIndex = -1;
                dialog.focused = true;
                PagedGrid pagedGrid = cursor;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                int i5 = i;
                int i6 = (299 - (10 + 2 * Buffers.scale)) + 1;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                pagedGrid.setContent(0, i5, 161, i6 - i2 + 1, true, (char[][]) null, (char[][]) null);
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
                short b = GameState.mapTiles[this.costCol][this.brightness][5];
                char[][] cArr7 = new char[b][];
                char[][] cArr8 = new char[b][];
                for (int i7 = 0; i7 < cArr7.length; i7++) {
                    // Names are read from entry 1034 + id * 2, so id 3 reads entry 1040. The item
                    // list in state 4 uses the same base, while state 7 uses base 846.
                    cArr7[i7] = Buffers.readEntry(1034 + (GameState.mapTiles[this.costCol][this.brightness][i7] * 2));
                    cArr8[i7] = Buffers.encodeText(String.valueOf((int) GameState.labelLines[GameState.mapTiles[this.costCol][this.brightness][i7]][0]));
                }
                cursor.rightCells = cArr8;
                // visibleRows starts at 0 for each new list. The overflow check below then reads
                // the value after layout.
                cursor.visibleRows = 0;
                PagedGrid pagedGrid2 = cursor;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i3 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i3 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                int i8 = i3;
                int i9 = (299 - (10 + 2 * Buffers.scale)) + 1;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                pagedGrid2.setBounds(0, i8, 161, i9 - i2 + 1);
                cursor.hasBorder = true;
                cursor.cells = cArr7;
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
                char[][] cArr9 = new char[GameState.playerData.entries.length][];
                char[][] cArr10 = new char[cArr9.length][];
                int[] iArr2 = new int[cArr9.length];
                for (int i10 = 0; i10 < cArr9.length; i10++) {
                    iArr2[i10] = -1;
                    // An entry with quantity 0 still gets a row with empty text and no icon, so
                    // row indices stay equal to entry indices.
                    if (GameState.playerData.entries[i10][1] != 0) {
                        char mark = GameState.labelLines[GameState.playerData.entries[i10][0]][2];
                        if (mark != '\u00ff') {
                            iArr2[i10] = mark;
                        }
                        cArr9[i10] = Buffers.readEntry(1034 + (GameState.playerData.entries[i10][0] * 2));
                        cArr10[i10] = Buffers.encodeText(String.valueOf(GameState.playerData.entries[i10][1]));
                    } else {
                        cArr9[i10] = Buffers.encodeText("");
                        cArr10[i10] = Buffers.encodeText("");
                    }
                }
                detailCursor.cells = cArr9;
                detailCursor.rightCells = cArr10;
                detailCursor.icons = iArr2;
                detailCursor.visibleRows = 0;
                PagedGrid pagedGrid3 = cursor;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                int i11 = i2;
                int i12 = (299 - (10 + 2 * Buffers.scale)) + 1;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                pagedGrid3.setContent(0, i11, 161, i12 - i2 + 1, true, (char[][]) null, (char[][]) null);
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
                PagedGrid pagedGrid4 = cursor;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                int i13 = i;
                int i14 = (299 - (10 + 2 * Buffers.scale)) + 1;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                pagedGrid4.setContent(0, i13, 161, i14 - i2 + 1, true, (char[][]) null, (char[][]) null);
                detailCursor.active = false;
                return;
            case 7:
                dialog.focused = false;
                dialog.hoverIndex = dialog.selected;
                cursor.focused = true;
                cursor.hoverIndex = -1;
                short s2 = GameState.mapTiles[this.costCol][this.brightness][5];
                char[][] cArr11 = new char[s2][];
                char[][] cArr12 = new char[s2][];
                for (int i15 = 0; i15 < s2; i15++) {
                    cArr11[i15] = Buffers.readEntry(846 + (GameState.mapTiles[this.costCol][this.brightness][i15] * 2));
                    // The number after text 22 groups ids into blocks of 32, four per step, giving
                    // 1 to 8. For example, id 45 gives (44 % 32) / 4 + 1 = 4, and id 33 starts
                    // again at 1.
                    cArr12[i15] = Buffers.encodeText(new StringBuffer().append(GameState.getText(22)).append((((GameState.mapTiles[this.costCol][this.brightness][i15] - 1) % 32) / 4) + 1).append("   ").append(Integer.toString(GameState.textLines[GameState.mapTiles[this.costCol][this.brightness][i15]][10])).toString());
                }
                cursor.cells = cArr11;
                cursor.rightCells = cArr12;
                cursor.visibleRows = 0;
                PagedGrid pagedGrid7 = cursor;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                int i16 = i2;
                int i17 = (299 - (10 + 2 * Buffers.scale)) + 1;
                if (299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1 <= 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75) {
                    i2 = 299 - (10 + 2 * Buffers.scale) + 1 - (10 + 2 * Buffers.scale) + 1;
                } else {
                    i2 = 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) + 75;
                }
                pagedGrid7.setBounds(0, i16, 161, i17 - i2 + 1);
                cursor.hasBorder = true;
                cursor.cells = cArr11;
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

    private void paintTitle(Graphics Gx) {
        if (this.recordTag == 9 && this.costCol == 1) {
            GameState.fillFrameDefault(Gx, 160, 10 + 1 * Buffers.scale - 1, 240 / 3, 10 + 1 * Buffers.scale, 10, 120, 40);
            // Text is drawn 5 pixels inside the right edge of the 160..240 frame. Its y is the
            // band top plus half the band height of 10 + scale.
            GameState.drawText(Gx, new StringBuffer().append(GameState.playerData.heroName).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * Buffers.scale - 1 + 5 + (0 * Buffers.scale) + (Buffers.scale / 2), 10);
            return;
        }
        GameState.fillFrameDefault(Gx, 160, 10 + 1 * Buffers.scale - 1, 240 / 3, 10 + 1 * Buffers.scale, 10, 120, 40);
        GameState.drawText(Gx, new StringBuffer().append(GameState.playerData.heroName).append(" ").append(GameState.getText(25)).toString(), 235, 10 + 1 * Buffers.scale - 1 + 5 + (0 * Buffers.scale) + (Buffers.scale / 2), 10);
    }

    private void paintFrame(Graphics Gx, int _horizontalSoftKey) {
        if (this.costCol == 3 || this.costCol == 4) {
            // The bottom bar is 10 + 2*scale tall and ends at y 299. With scale 12 it starts at
            // 266.
            GameState.drawFrameColored(Gx, 0, (299 - (10 + 2 * Buffers.scale)) + 1, 240, 10 + 2 * Buffers.scale, 658100);
        } else {
            GameState.drawFrameColored(Gx, 0, (299 - (10 + 2 * Buffers.scale)) + 1, 240, 10 + 2 * Buffers.scale, 658100);
        }
        switch (this.costCol) {
            case 0:
            case 1:
            case 2:
            case 5:
                GameState.fillFrame(Gx, 0, (299 - (10 + 2 * Buffers.scale)) + 1, 240, 10 + 2 * Buffers.scale, 658100);
                // The bar text is inset 5 pixels on the left and drawn 230 wide.
                Buffers.drawPart(Gx, _horizontalSoftKey, 5, (299 - (10 + 2 * Buffers.scale)) + 1, 240 - 10, 10 + 2 * Buffers.scale, 0, 6);
                return;
            case 3:
            case 4:
                GameState.fillFrame(Gx, 0, (299 - (10 + 2 * Buffers.scale)) + 1, 240, 10 + 2 * Buffers.scale, 658100);
                Buffers.drawPart(Gx, _horizontalSoftKey, 5, (299 - (10 + 2 * Buffers.scale)) + 1, 240 - 10, 10 + 2 * Buffers.scale, 0, 6);
                return;
            default:
                return;
        }
    }

    private void paintScreen(Graphics Gx) {
        Gx.setColor(0);
        // The whole canvas is cleared to black before the frame and layout are drawn in white.
        Gx.fillRect(0, 0, 240, 320);
        Gx.setColor(16777215);
        drawDialogFrame(Gx);
        drawLayout(Gx);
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
                dialog.relayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * Buffers.scale);
                return;
            } else if (this.costCol == 0) {
                dialog.relayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * Buffers.scale);
                return;
            } else {
                dialog.relayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * Buffers.scale);
                return;
            }
        } else if (this.recordTag == 8) {
            if (this.costCol == 3 || this.costCol == 4) {
                dialog.relayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 2 * Buffers.scale);
                return;
            } else {
                dialog.relayout(240 - (Fonts.glyphWidth * 2 + 28), 10 + 1 * Buffers.scale - 1 + (10 + 1 * Buffers.scale) - 1, Fonts.glyphWidth * 2 + 28, 10 + 3 * Buffers.scale);
                return;
            }
        }
    }
}
