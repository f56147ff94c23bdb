/*
 * Lays out, draws and navigates a scrollable grid of text cells stored row-major in one array,
 * with optional row labels, right-aligned companion text, per-cell colours and icons. The caller
 * fills content with setContent, then runs layout (directly or through setBoundsAndLayout or
 * relayout), and may then call centerContent and computeColumnOffsets, which both read the
 * geometry layout produced. Each frame pollInput moves the selected index and keeps scrollRow in
 * step through clampScroll. paint then draws the window of rows starting at scrollRow. When a
 * storage slot is bound and option 2 is 1, the selection is saved to and restored from
 * GameState.savedSelections.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedGrid {
    // ── Layout fields ──────────────────────────────────────────────────
    public int left, top, width, height;
    public boolean hasBorder;
    public boolean focused;
    public boolean active;
    public boolean wrapping;
    /**
     * Set by pollInput only when an up or down press is blocked at the first or last row of a
     * non-wrapping grid. Both are cleared at the start of every poll.
     */
    public boolean atFirst, atLast;
    public boolean compact;
    /**
     * Either flag forces the matching scroll arrow to be drawn even when there is nothing further
     * to scroll to.
     */
    public boolean topLocked, bottomLocked;
    public boolean reserveIconSpace;
    public int borderColor = 0x0A0AB4;

    // ── Primary cell data ──
    public char[][] cells;
    /**
     * Drawn right-aligned against the right edge of the same cell's column, using the same index
     * as cells.
     */
    public char[][] rightCells;
    public char[][] labels;
    public int titleTextId;
    public int titleHeight;
    public int baseHeight;
    public Animation iconSet;
    /**
     * Parallel to cells, holding one iconSet frame per cell, where -1 means no icon for that cell.
     */
    public int[] icons;
    /**
     * Parallel to cells. A colour set for one cell stays in force for later cells until another
     * colour is set, and paint restores black afterwards.
     */
    public int[] cellColors;
    /**
     * Holds columns + 1 prefix sums of column widths, where entry c is the left edge of column c
     * and the last entry is the right edge of the last column. When null, paint falls back to
     * uniform columnWidth spacing.
     */
    public int[] columnOffsets;
    public int baseIndent;
    public int contentX;       // left offset of the cell area
    public int rightMargin;
    public int innerTop;       // top padding inside border
    public int extraLeft;      // extra indentation before first column (0 when there are no labels)
    public int visibleRows;
    public int columns;
    public int rowHeight;
    public int columnWidth;
    public int cellPadding;
    public int selected;       // primary selected index

    public int storageSlot;

    // ── Selection state ────────────────────────────────────────────────
    public int markedIndex;
    public boolean selectionChanged;

    /**
     * Index of the first visible row, so the first drawn cell is scrollRow * columns.
     */
    public int scrollRow;
    /**
     * Shared by every grid, so a key still held when a new grid is filled by setContent waits out
     * the 300 ms repeat delay before it acts there.
     */
    public static long lastKeyTime;

    public PagedGrid() {
        reserveIconSpace = true;
        compact = false;
        columnOffsets = null;
        titleTextId = -1;
        storageSlot = -1;
        // A titleTextId of -1 means no title, and a storageSlot of -1 means the selection is not
        // persisted.
        baseHeight = MainCanvas.lineHeight;
    }

    private boolean canScrollUp() {
        // Only single-column grids wrap (see layout), so both arrows stay visible whenever such a
        // grid has more rows than fit.
        boolean wrapped = wrapping && visibleRows < getRowCount();
        return wrapped || topLocked || scrollRow > 0;
    }

    private boolean canScrollDown() {
        boolean wrapped = wrapping && visibleRows < getRowCount();
        // In the non-wrapping case, a down arrow shows while the cells past the last visible row
        // are non-empty.
        return wrapped || bottomLocked || (scrollRow + visibleRows) * columns < cells.length;
    }

    private void applyBounds(int lft, int top, int wid, int hgt, boolean relayout) {
        this.left = lft;
        this.top = top;
        this.width = wid;
        this.height = hgt;
        // Zeroing visibleRows and rowHeight makes layout derive both afresh from the new height.
        // setBounds keeps them, so the old row settings survive a move.
        visibleRows = 0;
        rowHeight = 0;
        columnOffsets = null;
        layout(relayout);
    }

    public final void setBoundsAndLayout(int x, int y, int w, int h) {
        applyBounds(x, y, w, h, true);
    }

    // ── setBounds (keeps row and column settings) ──────────────────────
    public final void setBounds(int x, int y, int w, int h) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        columnOffsets = null;
    }

    // ── setContent (full init, no layout) ──────────────────────────────
    public final void setContent(int x, int y, int w, int h, boolean border,
                                  char[][] gridCells, char[][] labelArray) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.hasBorder = border;
        this.cells = gridCells;
        this.labels = labelArray;
        this.active = true;
        this.cellPadding = 5;
        this.markedIndex = -1;
        this.selected = 0;
        this.atFirst = false;
        this.atLast = false;
        this.topLocked = false;
        this.bottomLocked = false;
        lastKeyTime = System.currentTimeMillis();
        columnOffsets = null;
    }

    public final void selectIndex(int idx) {
        if (cells == null || idx < 0 || idx >= cells.length) return;
        this.selected = idx;
        clampScroll();
    }

    public final void relayout() {
        layout(true);
    }

    // ── layout() ───────────────────────────────────────────────────────
    // Computes titleHeight, contentX, rightMargin, innerTop, baseIndent, rowHeight,
    // visibleRows, columns and columnWidth, then clamps scrollRow.
    public final void layout(boolean center) {
        // Compute title height from the title text
        titleHeight = titleTextId != -1
                ? baseHeight + MainCanvas.lineHeight * MainCanvas.wrapCount(MainCanvas.getTextChars(titleTextId), width - 10)
                : 0;

        cellPadding = 0;
        contentX = hasBorder ? 5 : 0;
        rightMargin = hasBorder ? 5 : 0;
        innerTop = hasBorder ? 5 : 0;
        baseIndent = contentX;

        // Non-compact: add extraLeft indentation for first column
        if (labels == null) {
            extraLeft = 0;
        }
        if (!compact) {
            contentX += extraLeft;
        }

        if (iconSet == null) {
            iconSet = GameState.iconPanel;
        }

        if (reserveIconSpace || icons != null) {
            cellPadding = 18;
        }

        // visibleRows computation
        if (visibleRows != 0) {
            rowHeight = (height - titleHeight - innerTop * 2) / visibleRows;
        } else {
            // visibleRows == 0: need to compute rowHeight first
            if (rowHeight == 0) {
                rowHeight = MainCanvas.lineHeight;
                if (compact) rowHeight += MainCanvas.lineHeight;
            }
            visibleRows = (height - titleHeight - innerTop * 2) / rowHeight;
            if (visibleRows == 0) {
                // At least one row is always shown, even if a single row does not fit.
                visibleRows = 1;
            }
        }

        // columns / columnWidth
        if (columns == 0) {
            // With neither columns nor columnWidth set, the column spans the whole inner width,
            // which yields exactly one column. For example, an inner width of 110 and a preset
            // columnWidth of 50 gives 2 columns.
            if (columnWidth == 0) {
                columnWidth = width - contentX - rightMargin;
            }
            columns = (width - contentX - rightMargin) / columnWidth;
        } else {
            columnWidth = (width - contentX - rightMargin) / columns;
        }

        if (cells == null) {
            wrapping = false;
        } else {
            wrapping = columns == 1;
            // Only full rows count: 7 cells in 2 columns give 3 rows, so visibleRows is capped at
            // 3 and the seventh cell is never in the window.
            int maxVisible = cells.length / columns;
            visibleRows = maxVisible <= visibleRows ? maxVisible : visibleRows;
        }

        clampScroll();

        if (center && visibleRows == 1) {
            // Vertically centres a lone row. For example, a height of 40, no title and a rowHeight
            // of 18 give innerTop = 20 - 9 = 11.
            innerTop = (height - titleHeight) / 2 - rowHeight / 2;
        }
    }

    // ── centerContent() ────────────────────────────────────────────────
    // Centers a grid horizontally (columns==1 path) and vertically.
    // Either axis may be independently enabled.
    public int columnShift;

    /**
     * Must run after layout, because it reads visibleRows, rowHeight and columnWidth.
     * Horizontally, half of the unused width is added to contentX and taken from columnWidth. For
     * example, with 110 available and a widest cell of 60, the slack is 50, so contentX grows by
     * 25 and the stored columnShift ends up as 12. Vertically, innerTop grows by half of the
     * leftover height.
     */
    public final void centerContent(boolean centerY, boolean centerX) {
        if (centerX) {
            columnShift = 0;
            if (columns == 1 && cells != null) {
            int available = width - contentX - rightMargin;
                int maxW = 0;
                for (int i = 0; i < cells.length; i++) {
                    int w = MainCanvas.textWidth(cells[i]);
                    if (w > maxW) maxW = w;
                }
                if (reserveIconSpace) maxW += cellPadding;
                int slack = available - maxW;
                columnShift = slack / 2;
                contentX += columnShift;
                columnWidth -= columnShift;
                columnShift /= 2;
            }
        }
        if (centerY) {
            int availableHeight = height - innerTop * 2 - titleHeight;
            int rowHeightTotal = visibleRows * rowHeight;
            innerTop += (availableHeight - rowHeightTotal) / 2;
        }
    }

    // ── computeColumnOffsets() ─────────────────────────────────────────
    public final void computeColumnOffsets() {
        if (columns <= 1) return;
        if (columnOffsets == null || columnOffsets.length != columns + 1) {
            columnOffsets = new int[columns + 1];
        }
        int[] colWidths = new int[columns];
        for (int i = cells.length - 1; i >= 0; i--) {
            int col = i % columns;
            int w = MainCanvas.textWidth(cells[i]) + cellPadding;
            if (w > colWidths[col]) colWidths[col] = w;
        }
        int totalWidth = 0;
        for (int c = 0; c < columns; c++) totalWidth += colWidths[c];
        int gapCount = (rightCells != null) ? columns : columns - 1;
        int slack = (width - contentX - rightMargin - totalWidth) / gapCount;
        for (int c = 0; c < gapCount; c++) colWidths[c] += slack;
        for (int c = columns; c >= 1; c--) {
            columnOffsets[c] = 0;
            for (int col = 0; col < c; col++) {
                columnOffsets[c] += colWidths[col];
            }
        }
        columnOffsets[0] = 0;
    }

    // Keeps the selected row inside the visible window of rows.
    public final void clampScroll() {
        if (cells != null) {
            // The window may start no later than the row count minus visibleRows. For example,
            // with 10 rows and 4 visible, scrollRow is at most 6.
            if (scrollRow > cells.length / columns - visibleRows) {
                scrollRow = cells.length / columns - visibleRows;
            }
        } else {
            scrollRow = 0;
        }
        // A selection above the window pulls the window up so that the selected row becomes its
        // top line.
        if (selected < scrollRow * columns) {
            scrollRow = selected / columns;
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        if (selected >= (scrollRow + visibleRows) * columns) {
            // Places the selected row on the bottom line of the window; with 4 visible rows and
            // selected row 9 the window starts at row 6. A selection in a partial final row keeps
            // the window on the last full page.
            scrollRow = Math.min(selected / columns, getRowCount() - 1) - (visibleRows - 1);
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
    }

    // ── paint() ────────────────────────────────────────────────────────
    public final void paint(Graphics g) {
        if (!active) return;

        boolean flash = false;
        if (markedIndex != -1) {
            // The marker is visible for 2 of every 4 frames.
            flash = (MainCanvas.frameCounter % 4) < 2;
        }

        int rowHalf = rowHeight / 2;
        // Compact rows are taller, and their text sits a quarter of the row height down, after an
        // extra lineHeight offset added below.
        if (compact) rowHalf = rowHeight / 4;

        // Draw frame border
        if (hasBorder) {
            GameState.drawFrame(g, left, top, width, height, borderColor);
        }

        MainCanvas.setTextColor(0x000000);

        // Draw title text
        if (titleTextId != -1) {
            MainCanvas.drawTextBox(g, titleTextId, left + 5, top + innerTop, width - 10, titleHeight, 0, (1 << 0) | (1 << 4));
        }

        // Draw labels
        if (labels != null) {
            int labelX = left + baseIndent;
            int labelY = top + innerTop + titleHeight;
            for (int i = 0; i < visibleRows; i++) {
                // Labels are indexed by visible row plus scrollRow, so they scroll together with
                // the cells.
                MainCanvas.drawText(g, labels[scrollRow + i], labelX,
                        labelY + i * rowHeight + rowHalf, (1 << 2) | (1 << 1));
            }
        }

        // Draw cells + arrows + highlight
        int cellX = left + contentX + cellPadding;

        if (cells != null) {
            int upFrame = focused ? 16 : 27;
            int downFrame = focused ? 15 : 26;

            if (canScrollUp()) {
                // Both arrows sit at 90% of the width, with the up arrow on the top edge and the
                // down arrow 6 pixels above the bottom edge. The frame number depends on focus.
                GameState.iconPanel.draw(g, upFrame, left + (width * 9) / 10, top, 0, false);
            }
            if (canScrollDown()) {
                GameState.iconPanel.draw(g, downFrame, left + (width * 9) / 10, top + height - 6, 0, false);
            }

            // Cells are consumed in row-major order from the first visible cell, one index per
            // drawn slot.
            int cellIndex = columns * scrollRow;
            for (int row = 0; row < visibleRows; row++) {
                int cellY = top + innerTop + titleHeight + row * rowHeight
                        + (compact ? MainCanvas.lineHeight : 0);
                for (int col = 0; col < columns; col++) {
                    int colX = col * columnWidth;
                    int colRight = (col + 1) * columnWidth;
                    if (columnOffsets != null) {
                        colX = columnOffsets[col];
                        colRight = columnOffsets[col + 1];
                    }

                    if (cellColors != null) MainCanvas.setTextColor(cellColors[cellIndex]);

                    if (cells[cellIndex] != null) {
                        MainCanvas.drawText(g, cells[cellIndex],
                                cellX + colX, cellY + rowHalf, (1 << 2) | (1 << 1));
                    }
                    if (rightCells != null && rightCells[cellIndex] != null) {
                        int rightEdge = left + contentX + colRight;
                        MainCanvas.drawText(g, rightCells[cellIndex],
                                rightEdge, cellY + rowHalf, (1 << 3) | (1 << 1));
                    }
                    if (icons != null && icons[cellIndex] != -1) {
                        // The icon is drawn just left of the cell text, ending 1 pixel before it
                        // and vertically centred on the row, inside the space that cellPadding
                        // reserves.
                        iconSet.draw(g, icons[cellIndex],
                                cellX + colX - iconSet.frameWidth(icons[cellIndex]) - 1,
                                cellY + rowHalf - iconSet.frameHeight(icons[cellIndex]) / 2,
                                0, false);
                    }
                    cellIndex++;
                }
            }

            // Flashing marker on markedIndex
            if (flash) {
                // Rows are counted relative to the window, so a marked or selected cell outside
                // the window draws no cursor.
                int markedRow = markedIndex / columns - scrollRow;
                int markedCol = markedIndex % columns;
                int markedX = markedCol * columnWidth;
                if (columnOffsets != null) markedX = columnOffsets[markedCol];
                if (markedRow >= 0 && markedRow < visibleRows) {
                    int indent = left + contentX + markedX + 2;
                    int rowOffset = rowHalf + (compact ? MainCanvas.lineHeight : 0);
                    GameState.cursorPanel.draw(g, 0, indent,
                            top + innerTop + titleHeight + markedRow * rowHeight + rowOffset - 8, 0, false);
                }
            }

            // Focused selection indicator
            if (focused) {
                int selRow = selected / columns - scrollRow;
                int selCol = selected % columns;
                if (selRow >= 0 && selRow < visibleRows) {
                    int sx = selCol * columnWidth;
                    if (columnOffsets != null) sx = columnOffsets[selCol];
                    int indent = left + contentX + sx;
                    int rowOffset = rowHalf + (compact ? MainCanvas.lineHeight : 0);
                    GameState.cursorPanel.draw(g, 0, indent,
                            top + innerTop + titleHeight + selRow * rowHeight + rowOffset - 6, 0, false);
                }
            }

            MainCanvas.setTextColor(0x000000);
        }
    }

    // ── Navigation ─────────────────────────────────────────────────────
    // Return value:
    //   >= 0   → selected index when the confirm key is pressed
    //   == -2  → the second action key was pressed
    //   == -1  → nothing to report
    public final int pollInput() {
        if (cells == null) return -1;

        int result = -1;

        // Clearing the timestamp when no key is held lets a fresh press act at once. A held key
        // repeats only every 300 ms.
        if (!MainCanvas.anyKeyHeld()) {
            lastKeyTime = 0;
        }

        int oldSelected = selected;
        atFirst = false;
        atLast = false;
        int totalSize = cells.length;

        // The repeat check uses lastKeyTime, which any accepted key refreshes, so at most one move
        // happens per call.
        if (MainCanvas.isKeyHeld(131076L, 131136L)
                && System.currentTimeMillis() - lastKeyTime >= 300) {
            lastKeyTime = System.currentTimeMillis();
            GameState.playSound(1, 0);
            if (wrapping) {
                // Wrapping grids have one column, so this steps one cell back and wraps past the
                // start. For example, with 5 cells, 0 becomes -1 and then 4.
                selected -= columns;
                if (selected < 0) selected += totalSize;
            } else if (selected >= columns) {
                selected -= columns;
            } else {
                atFirst = true;
            }
            storeSelection();
            clampScroll();
        }
        if (MainCanvas.isKeyHeld(262400L, 262160L)
                && System.currentTimeMillis() - lastKeyTime >= 300) {
            lastKeyTime = System.currentTimeMillis();
            GameState.playSound(1, 0);
            if (wrapping) {
                selected += columns;
                if (selected >= totalSize) selected -= totalSize;
            } else if (selected < cells.length - columns) {
                selected += columns;
            } else {
                atLast = true;
            }
            storeSelection();
            clampScroll();
        }
        if (MainCanvas.isKeyHeld(32784L, 32772L) && columns > 1
                && System.currentTimeMillis() - lastKeyTime >= 300) {
            lastKeyTime = System.currentTimeMillis();
            GameState.playSound(1, 0);
            // Left and right never change the row, so they skip clampScroll.
            int rowStart = (selected / columns) * columns;
            selected--;
            // Left and right wrap within the current row, so from the first cell of a row left
            // moves to that row's last cell, which in a partial final row is the last cell.
            if (selected < rowStart) selected = Math.min(rowStart + columns, totalSize) - 1;
            storeSelection();
        }
        if (MainCanvas.isKeyHeld(65600L, 65792L) && columns > 1
                && System.currentTimeMillis() - lastKeyTime >= 300) {
            lastKeyTime = System.currentTimeMillis();
            GameState.playSound(1, 0);
            int rowEnd = Math.min((selected / columns + 1) * columns, totalSize) - 1;
            selected++;
            // Moving right from the last cell of a row wraps to that row's first cell. For
            // example, with 3 columns, 5 goes to 3.
            if (selected > rowEnd) selected = rowEnd / columns * columns;
            storeSelection();
        }

        // The flag compares against the value from the start of this call, so a move followed by a
        // wrap back to the same cell reads as unchanged.
        selectionChanged = selected != oldSelected;

        // Confirm key → report the selected index
        if (MainCanvas.isKeyPressed(20512L, 20512L)) result = selected;
        // Second action key
        if (MainCanvas.isKeyPressed(532480L, 532480L)) result = -2;

        return result;
    }

    // ── Accessors ──────────────────────────────────────────────────────

    public final void getRowAndColumn(int[] out) {
        // Converts the row-major index. For example, index 7 with 3 columns is row 2, column 1.
        out[0] = selected / columns;
        out[1] = selected % columns;
    }

    public final int getRow() {
        return selected / columns;
    }

    public final int getColumn() {
        return selected % columns;
    }

    public final int getRowCount() {
        if (cells == null) return 0;
        // Counts full rows only, so a partial last row is excluded.
        return cells.length / columns;
    }

    public final void bindSlot(int slot) {
        this.storageSlot = slot;
        // The restore goes through selectIndex, so a saved index outside the current cells is
        // ignored and the selection is left unchanged.
        if (GameState.optionValues[2] == 1 && storageSlot != -1) {
            selectIndex(GameState.savedSelections[storageSlot]);
        }
    }

    public final void storeSelection() {
        // Called after every accepted move, so the stored slot tracks the latest selection while
        // option 2 is 1.
        if (GameState.optionValues[2] == 1 && storageSlot != -1) {
            GameState.savedSelections[storageSlot] = selected;
        }
    }
}
