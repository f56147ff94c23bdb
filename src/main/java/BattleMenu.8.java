import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameState {
    public Controller controller;
    public int[] memberPoses = new int[4];
    public int baseX;
    public int baseY;
    public static Sprite cursor;
    public int borderSteps;
    public int rowHeight;
    public int[] firstTable;
    public int[] secondTable;
    public int[] thirdTable;
    public int[] fourthTable;
    public int[] fifthTable;
    public int[] sixthTable;
    public int[] seventhTable;
    public int stepCount;
    public static int sharedMode;
    public boolean firstFlag;
    public boolean secondFlag;
    public boolean thirdFlag;
    public int page;
    public int brightness;
    public int titleOffset;
    public Sprite pageIcons;
    public int[] availableMembers;
    public int frameCounter = 0;
    public static boolean needsRedraw;
    public static PagedGrid dialog;

    // Repaints the screen for the given mode.
    private void drawContent(Graphics graphics, int mode) {
        if (panelReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (page == 0) {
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
                        drawMenuContent(graphics);
                        break;
                }
            } else {
                drawBattleContent(graphics);
            }
            // panelReady triggers a single full repaint and is then cleared. After that, each mode
            // below repaints only its own parts every frame.
            panelReady = false;
        }
        frameCounter++;
        // frameCounter cycles 0..99 and is passed to drawPose as the animation frame.
        if (frameCounter >= 100) {
            frameCounter = 0;
        }
        switch (mode) {
            case 0:
                return;
            case 1:
                // needsRedraw is static and one-shot. Whichever mode consumes it clears it for
                // every BattleMenu.
                if (page == 0 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawMenuContent(graphics);
                    needsRedraw = false;
                }
                if (page != 0) {
                    graphics.setColor(0);
                    // Blanks the 86x75 box under the party poses, starting at the panel top, so
                    // the previous animation frame does not show through.
                    graphics.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        panelCache[playerData.members[i].spriteId].drawPose(graphics, memberPoses[i], frameCounter, memberPositions[i][0], memberPositions[i][1] + 0, true);
                    }
                    if (frameCounter % 2 == 0) {
                        // Drawing the marker on even frames only makes it blink. It flips each
                        // frame because frameCounter steps by one.
                        fontPanel.paintFrame(graphics, 0, memberPositions[availableMembers[fadeStep]][0] - 16, memberPositions[availableMembers[fadeStep]][1] + 0 + 5);
                    }
                }
                dialog.paint(graphics);
                if (page == 0) {
                    drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
                    drawBox(graphics, 41 + titleOffset, 5, 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 6);
                    return;
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
                Buffers.drawTextBlock(graphics, 41 + titleOffset, 5, 0, 230, 10 + 1 * Buffers.lineHeight, 0, 6);
                return;
            case 2:
                dialog.paint(graphics);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
                drawBox(graphics, 41 + titleOffset, 5, 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 6);
                return;
            case 4:
                drawHeaderScreen(graphics);
                drawFooterScreen(graphics);
                return;
            case 6:
            case 20:
                drawHeaderScreen(graphics);
                drawFooterScreen(graphics);
                return;
            case 7:
                if (needsRedraw) {
                    drawHeaderScreen(graphics);
                    needsRedraw = false;
                }
                drawFrameDefault(graphics, 0, 0, 160, panelBottom);
                // The selected index is shown 1-based, so selectedIndex 0 prints as 1.
                String str = getText(66) + " " + (1 + super.selectedIndex) + "\n" + getText(73);
                Buffers.drawCharsBlock(graphics, str.toCharArray(), 0, 0, 160, panelBottom, 0, 3);
                drawFrame(graphics, 160, 0 + (Buffers.lineHeight + 8), 80, 0 + panelBottom - (0 + (Buffers.lineHeight + 8)));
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
                graphics.fillRect(0, 0, 240, borderSteps * 4);
                graphics.fillRect(0, 320 - borderSteps * 4, 240, borderSteps * 4);
                // The side bars fill only the gap between the top and bottom bars, so the corners
                // are not painted twice. With borderSteps 5 each bar is 20 px thick and the sides
                // are 280 tall.
                graphics.fillRect(0, borderSteps * 4, borderSteps * 4, 320 - borderSteps * 8);
                graphics.fillRect(240 - borderSteps * 4, borderSteps * 4, borderSteps * 4, 320 - borderSteps * 8);
                // When busy, the status overlay replaces the title and the clip is left at full
                // screen.
                if (isBusy3()) {
                    drawStatus2(graphics);
                    graphics.setColor(packColor(255, 255, 255));
                    return;
                }
                // The title is drawn clipped to the area left open by the masking bars. The full
                // clip is restored right after, so later painting is not cut.
                graphics.setClip(borderSteps * 4, borderSteps * 4, 240 - borderSteps * 8, 320 - borderSteps * 4);
                drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
                drawBox(graphics, 41 + titleOffset, 5, 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 6);
                graphics.setClip(0, 0, 240, 320);
                return;
            case 10:
                if (page == 1 && needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawBattleContent(graphics);
                    needsRedraw = false;
                }
                drawTitle(graphics);
                graphics.setColor(0);
                graphics.fillRect(59, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0, 86, 75);
                for (int i2 = 0; i2 < 4; i2++) {
                    panelCache[playerData.members[i2].spriteId].drawPose(graphics, memberPoses[i2], frameCounter, memberPositions[i2][0], memberPositions[i2][1] + 0, true);
                }
                // Only this mode checks availableMembers for null before drawing the marker. Mode
                // 1 with page != 0, and mode 11, read it unchecked.
                if (availableMembers != null) {
                    fontPanel.paintFrame(graphics, 0, memberPositions[availableMembers[fadeStep]][0] - 12, memberPositions[availableMembers[fadeStep]][1] + 0 + 5);
                }
                drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
                Buffers.drawTextBlock(graphics, 41 + titleOffset, 5, 0, 230, 10 + 1 * Buffers.lineHeight, 0, 6);
                return;
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Requires availableMembers to be non-null and fadeStep to be a valid index into
                // it. The chosen value must also index memberPositions.
                int i3 = availableMembers[fadeStep];
                // Centres the pose horizontally: a 48 px wide frame gives x = (240 - 48) / 2 = 96.
                int a = (240 - panelCache[playerData.members[i3].spriteId].frameWidth(memberPoses[i3], 0)) / 2;
                panelCache[playerData.members[i3].spriteId].drawPose(graphics, memberPoses[i3], frameCounter, a, 80, true);
                helpPanel.drawAnimated(graphics, 1, Clock.actionFrame, 120, 104);
                break;
            default:
                break;
        }
    }

    private void drawBattleBackground(Graphics graphics) {
        drawFrameTinted(graphics, 0, 10 + 1 * Buffers.lineHeight - 1, 80, 10 + 1 * Buffers.lineHeight, 150, 10, 150);
        // The footer is filled with the single colour 658100 instead of the framed style used by
        // the other views.
        drawFrameColored(page != 3 && page != 4 ? graphics : graphics, 0, 299 - (10 + 2 * Buffers.lineHeight) + 1, 240, 10 + 2 * Buffers.lineHeight, 658100);
        drawTitle(graphics);
        pageIcons.paintFrame(graphics, page, 10, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 10 + 0);
        for (int i = 0; i < 4; i++) {
            panelCache[playerData.members[i].spriteId].drawPose(graphics, memberPoses[i], frameCounter, memberPositions[i][0], memberPositions[i][1] + 0, true);
        }
    }

    private void drawPageDetails(Graphics graphics) {
        drawBattleBackground(graphics);
        int top = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 8;
        int i;
        switch (page) {
            case 0:
                // The label text id is 79 plus the page, so pages 0..5 use texts 79..84.
                drawBox(graphics, 79, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top + 0, 200, 200, 200);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 1:
                drawBox(graphics, 80, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                drawSlot(graphics, 0, 43, top + 0, 220, 220, 100);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 2:
                drawBox(graphics, 81, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top + 0, 200, 100, 10);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 3:
                drawBox(graphics, 82, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                drawSlot(graphics, 1, 43, top + 0, 200, 150, 250);
                graphics.setColor(packColor(255, 255, 255));
                return;
            case 4:
                drawBox(graphics, 83, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                // Pages 4 and 5 fall through to one shared drawSlot call with the same tint; only
                // the slot index differs.
                i = 1;
                break;
            case 5:
                drawBox(graphics, 84, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
                i = 3;
                break;
            // A page outside 0..5 gets only the background, with no label or slot.
            default:
                graphics.setColor(packColor(255, 255, 255));
                return;
        }
        drawSlot(graphics, i, 43, top + 0, 220, 220, 250);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void openPageMenu() {
        char[][] cArr;
        int i;
        // Pages 3, 4 and any page above 5 get two entries; pages 0 to 2 and page 5 get three. Text
        // 72 always fills the last slot.
        if (page > 2 && page != 5) {
            cArr = new char[2][];
            cArr[0] = Buffers.getChars(77);
            i = 1;
        } else {
            cArr = new char[3][];
            cArr[0] = Buffers.getChars(77);
            cArr[1] = Buffers.getChars(78);
            i = 2;
        }
        cArr[i] = Buffers.getChars(72);
        // layoutPanels runs before the dialog receives its texts. relayout then sees the new list
        // with the selection and scroll reset to the top.
        layoutPanels();
        dialog.texts = cArr;
        dialog.selected = 0;
        dialog.visibleRows = 0;
        dialog.relayout();
    }

    private void drawMenuContent(Graphics graphics) {
        // While busy, the backdrop and status view replace the whole menu layout.
        if (!isBusy3()) {
            drawFrameTinted(graphics, 0, 10 + 1 * Buffers.lineHeight - 1, 80, 10 + 1 * Buffers.lineHeight, 150, 10, 150);
            int i;
            int i2;
            // The frame's top edge is the smaller of (footer top minus footer height plus one) and
            // (panel top plus 75). If lineHeight were 12, the header is 22 tall, the panel top is
            // 43, the footer top is 266 and its height is 34. That gives min(233, 118) = 118, so
            // this else branch applies.
            if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
                i = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                i2 = 1;
            } else {
                i = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                i2 = 75;
            }
            int i3 = i + i2;
            int i4 = 299 - (10 + 2 * Buffers.lineHeight) + 1;
            int i5;
            int i6;
            if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
                i5 = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                i6 = 1;
            } else {
                i5 = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                i6 = 75;
            }
            // The frame runs from i3 down to the footer top inclusive. With lineHeight 12 it
            // starts at y 118 and is 266 - 118 + 1 = 149 tall.
            drawFrame(graphics, 0, i3, 161, i4 - (i5 + i6) + 1);
            drawBox(graphics, 74, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
            drawTitle(graphics);
            drawFrame(graphics, 0, 299 - (10 + 2 * Buffers.lineHeight) + 1, 240, 10 + 2 * Buffers.lineHeight);
            // The right column starts one pixel above the panel top plus the footer height and
            // ends on the footer top. With lineHeight 12 that is y 75 with height 192, so it
            // overlaps the 161-wide left frame by one pixel at x 160.
            drawFrame(graphics, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                    299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);
            drawBox(graphics, 75, 5, 299 - (10 + 2 * Buffers.lineHeight) + 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 6);
            String str = GameState.equipSlots[brightness][page] + " " + getText(25);
            int i7;
            int i8;
            if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
                i7 = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
                i8 = 1;
            } else {
                i7 = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
                i8 = 75;
            }
            drawText(graphics, str, 156, i7 + i8 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 10);
            drawSlot(graphics, 1, 43, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 0 + 8, 250, 150, 100);
            for (int i9 = 0; i9 < 4; i9++) {
                panelCache[playerData.members[i9].spriteId].drawPose(graphics, memberPoses[i9], frameCounter, memberPositions[i9][0], memberPositions[i9][1] + 0, true);
            }
            // The icon frame is page + 6 here, while the battle background uses frame page.
            pageIcons.paintFrame(graphics, page + 6, 10, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 10 + 0);
            graphics.setColor(packColor(255, 255, 255));
            return;
        }
        // Anchor 20 is TOP|LEFT, so the backdrop's corner sits at the screen origin.
        graphics.drawImage(Buffers.backdrop, 0, 0, 20);
        graphics.setClip(0, 0, 240, 320);
        drawStatus2(graphics);
        graphics.setColor(packColor(255, 255, 255));
    }

    private void drawBattleContent(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 10 + 1 * Buffers.lineHeight);
        Buffers.drawTextBlock(graphics, 41 + titleOffset, 5, 0, 230, 10 + 1 * Buffers.lineHeight, 0, 6);
        drawFrameTinted(graphics, 0, 10 + 1 * Buffers.lineHeight - 1, 80, 10 + 1 * Buffers.lineHeight, 150, 10, 150);
        drawBox(graphics, 76, 40, 10 + 1 * Buffers.lineHeight - 1 + 5 + 0 * Buffers.lineHeight + Buffers.lineHeight / 2, 3);
        drawTitle(graphics);
        drawFrame(graphics, 0, 299 - (10 + 2 * Buffers.lineHeight) + 1, 240, 10 + 2 * Buffers.lineHeight);
        int i;
        int i2;
        if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
            i = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
            i2 = 1;
        } else {
            i = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
            i2 = 75;
        }
        int i3 = i + i2;
        int i4 = 299 - (10 + 2 * Buffers.lineHeight) + 1;
        int i5;
        int i6;
        if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
            i5 = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
            i6 = 1;
        } else {
            i5 = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
            i6 = 75;
        }
        drawFrame(graphics, 0, i3, 161, i4 - (i5 + i6) + 1);
        drawFrame(graphics, 160, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1, 80,
                299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) - 1 + (10 + 2 * Buffers.lineHeight) - 1) + 1);
        String str = GameState.equipSlots[brightness][page] + " " + getText(25);
        int i7;
        int i8;
        if (299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight) + 1 <= 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 75) {
            i7 = 299 - (10 + 2 * Buffers.lineHeight) + 1 - (10 + 2 * Buffers.lineHeight);
            i8 = 1;
        } else {
            i7 = 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight);
            i8 = 75;
        }
        // This label sits one text row lower than the matching label in drawMenuContent.
        drawText(graphics, str, 156, i7 + i8 + 5 + 1 * Buffers.lineHeight + Buffers.lineHeight / 2, 10);
        pageIcons.paintFrame(graphics, page + 6, 10, 10 + 1 * Buffers.lineHeight - 1 + (10 + 1 * Buffers.lineHeight) + 10 + 0);
        for (int i9 = 0; i9 < 4; i9++) {
            panelCache[playerData.members[i9].spriteId].drawPose(graphics, memberPoses[i9], frameCounter, memberPositions[i9][0], memberPositions[i9][1] + 0, true);
        }
    }
}
